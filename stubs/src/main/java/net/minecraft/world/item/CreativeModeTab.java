// Stand-in for Minecraft's CreativeModeTab: a titled tab with an icon and the stacks put in it.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final List<ItemStack> displayItems = new ArrayList<>();

    public CreativeModeTab(Component displayName, Supplier<ItemStack> iconGenerator) { this.displayName = displayName; this.iconGenerator = iconGenerator; }
    public Component getDisplayName() { return displayName; }
    /**
     * The icon supplier runs on every call in this stub; Minecraft calls it once and keeps the
     * stack.
     */
    public ItemStack getIconItem() { return iconGenerator == null ? ItemStack.EMPTY : iconGenerator.get(); }
    public Collection<ItemStack> getDisplayItems() { return displayItems; }
    public void setDisplayItems(Collection<ItemStack> items) { displayItems.clear(); displayItems.addAll(items); }
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        public Builder title(Component title) { this.title = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { this.icon = icon; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(title, icon); }
    }
}

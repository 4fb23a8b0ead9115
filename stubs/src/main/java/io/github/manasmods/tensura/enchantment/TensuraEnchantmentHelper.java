// Stand-in for Tensura's TensuraEnchantmentHelper: an enchantment's level on an item, looked up by key.
package io.github.manasmods.tensura.enchantment;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

public final class TensuraEnchantmentHelper {
    private TensuraEnchantmentHelper() {}

    /**
     * The stand-in's item stacks keep enchantment levels in their custom data, under "Enchantments"
     * (enchantment id -> level); 0 when the enchantment is not on the stack.
     */
    public static int getEnchantmentLevel(Level level, ResourceKey<Enchantment> key, ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return data.getUnsafe().getCompound("Enchantments").getInt(key.location().toString());
    }
}

// Stand-in for Minecraft's Inventory: 36 main slots (0-8 hotbar), 4 armor, 1 offhand; add() merges then fills empty slots.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36, SLOT_OFFHAND = 40;
    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) { this.player = player; }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }
    public static int getSelectionSize() { return 9; }
    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }
    public int getFreeSlot() { for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i; return -1; }
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getSelected(), stack)) return selected;
        if (hasRemainingSpaceForItem(offhand.get(0), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }
    private boolean hasRemainingSpaceForItem(ItemStack dest, ItemStack stack) {
        return !dest.isEmpty() && ItemStack.isSameItemSameComponents(dest, stack) && dest.isStackable() && dest.getCount() < dest.getMaxStackSize();
    }
    /** Adds as much of the stack as fits (the stack's count goes down by what was taken); true when all of it went in. */
    public boolean add(ItemStack stack) { return add(-1, stack); }
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        // When nothing fits and the player has infinite materials, Minecraft empties the stack and
        // reports success, but this stub has no such creative case.
        if (slot == -1) {
            while (!stack.isEmpty()) {
                int s = getSlotWithRemainingSpace(stack);
                if (s == -1) s = getFreeSlot();
                if (s == -1) break;
                ItemStack dest = getItem(s);
                if (dest.isEmpty()) { int n = Math.min(stack.getCount(), stack.getMaxStackSize()); setItem(s, stack.split(n)); }
                else { int n = Math.min(stack.getCount(), dest.getMaxStackSize() - dest.getCount()); dest.grow(n); stack.shrink(n); }
            }
            setChanged();
            return stack.isEmpty();
        }
        if (getItem(slot).isEmpty()) { setItem(slot, stack.copyAndClear()); return true; }
        return false;
    }
    public void placeItemBackInInventory(ItemStack stack) { if (!add(stack) && !stack.isEmpty()) player.drop(stack, false); }
    public int findSlotMatchingItem(ItemStack stack) { for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i; return -1; }
    public boolean contains(ItemStack stack) { for (var c : compartments) for (ItemStack s : c) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true; return false; }
    public int countItem(Item item) { int n = 0; for (ItemStack s : items) if (s.is(item)) n += s.getCount(); return n; }
    public void removeItem(ItemStack stack) { for (var c : compartments) for (int i = 0; i < c.size(); i++) if (c.get(i) == stack) { c.set(i, ItemStack.EMPTY); return; } }
    public ItemStack getArmor(int i) { return armor.get(i); }

    private NonNullList<ItemStack> compartmentOf(int[] slot) {
        for (var c : compartments) { if (slot[0] < c.size()) return c; slot[0] -= c.size(); }
        return null;
    }
    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
    @Override public boolean isEmpty() { for (var c : compartments) for (ItemStack s : c) if (!s.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) { int[] s = {slot}; var c = compartmentOf(s); return c == null ? ItemStack.EMPTY : c.get(s[0]); }
    @Override public void setItem(int slot, ItemStack stack) { int[] s = {slot}; var c = compartmentOf(s); if (c != null) c.set(s[0], stack); }
    @Override public ItemStack removeItem(int slot, int amount) {
        int[] s = {slot}; var c = compartmentOf(s);
        if (c == null || c.get(s[0]).isEmpty()) return ItemStack.EMPTY;
        ItemStack out = c.get(s[0]).split(amount);
        if (c.get(s[0]).isEmpty()) c.set(s[0], ItemStack.EMPTY);
        return out;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) { int[] s = {slot}; var c = compartmentOf(s); if (c == null) return ItemStack.EMPTY; ItemStack out = c.get(s[0]); c.set(s[0], ItemStack.EMPTY); return out; }
    @Override public void setChanged() { timesChanged++; }
    public int getTimesChanged() { return timesChanged; }
    @Override public boolean stillValid(Player p) { return p == player && player.isAlive(); }
    @Override public void clearContent() { for (var c : compartments) c.clear(); }
    public void replaceWith(Inventory other) { for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i)); selected = other.selected; }
    public void dropAll() { for (var c : compartments) for (int i = 0; i < c.size(); i++) { ItemStack s = c.get(i); if (!s.isEmpty()) { player.drop(s, true); c.set(i, ItemStack.EMPTY); } } }

    public ListTag save(ListTag list) {
        var access = player.registryAccess();
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) { CompoundTag t = new CompoundTag(); t.putByte("Slot", (byte) i); list.add(items.get(i).save(access, t)); }
        for (int i = 0; i < armor.size(); i++) if (!armor.get(i).isEmpty()) { CompoundTag t = new CompoundTag(); t.putByte("Slot", (byte) (i + 100)); list.add(armor.get(i).save(access, t)); }
        if (!offhand.get(0).isEmpty()) { CompoundTag t = new CompoundTag(); t.putByte("Slot", (byte) 150); list.add(offhand.get(0).save(access, t)); }
        return list;
    }
    public void load(ListTag list) {
        clearContent();
        var access = player.registryAccess();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            int slot = t.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parseOptional(access, t);
            if (slot < items.size()) items.set(slot, stack);
            else if (slot >= 100 && slot < 100 + armor.size()) armor.set(slot - 100, stack);
            else if (slot == 150) offhand.set(0, stack);
        }
    }
}

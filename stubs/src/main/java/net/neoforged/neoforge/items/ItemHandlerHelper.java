// Stand-in for NeoForge's ItemHandlerHelper: inserts a stack into a handler, topping up matching stacks first.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() { }

    /** Returns the part of stack that did not fit. */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.isEmpty()) return stack;
        ItemStack remaining = stack;
        for (int i = 0; i < inventory.getSlots() && !remaining.isEmpty(); i++) {
            ItemStack inSlot = inventory.getStackInSlot(i);
            if (!inSlot.isEmpty() && ItemStack.isSameItemSameComponents(inSlot, remaining)) {
                remaining = inventory.insertItem(i, remaining, simulate);
            }
        }
        for (int i = 0; i < inventory.getSlots() && !remaining.isEmpty(); i++) {
            if (inventory.getStackInSlot(i).isEmpty()) remaining = inventory.insertItem(i, remaining, simulate);
        }
        return remaining;
    }
}

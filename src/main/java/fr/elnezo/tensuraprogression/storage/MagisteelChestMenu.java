/*
 * Shows a 9×6 scrolling window over a combined chest inventory, followed by the player's 36
 * inventory slots. On the server, storage is the live combined handler. On the client, fromNetwork
 * builds an empty handler of the same size, which the menu's slot synchronisation fills. The row
 * field is the scroll offset, and each VirtualSlot maps its fixed grid position to row * 9 +
 * position in storage. stillValid ends the menu when the chest is gone, the player is more than 8
 * blocks away, or the cluster's slot count has changed on the server.
 */
package fr.elnezo.tensuraprogression.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class MagisteelChestMenu extends AbstractContainerMenu {
    public static final int COLS = 9;
    public static final int ROWS = 6;
    public static final int VISIBLE = COLS * ROWS;

    /**
     * Zero-size container given to the Slot constructor; virtual slots override every access, so
     * it is never read.
     */
    private static final Container DUMMY = new SimpleContainer(0);

    public final BlockPos pos;
    public final int chests;
    private final IItemHandlerModifiable storage;
    /**
     * Scroll offset in rows, held within 0..maxRow() when set through setRow.
     */
    private int row;

    public MagisteelChestMenu(int id, Inventory inventory, BlockPos pos, int chests, IItemHandlerModifiable storage) {
        super(ModStorage.MAGISTEEL_CHEST_MENU.get(), id);
        this.pos = pos;
        this.chests = chests;
        this.storage = storage;
        // Menu slots 0–53 form the visible grid, laid out in 18-pixel steps.
        for (int i = 0; i < VISIBLE; i++) addSlot(new VirtualSlot(i, 8 + (i % COLS) * 18, 18 + (i / COLS) * 18));
        // Menu slots 54–80 are player inventory indices 9–35.
        for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, x + y * 9 + 9, 8 + x * 18, 140 + y * 18));
        // Menu slots 81–89 are the hotbar, inventory indices 0–8.
        for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, x, 8 + x * 18, 198));
    }

    public static MagisteelChestMenu fromNetwork(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        int chests = buffer.readVarInt();
        // The placeholder has chests * 108 slots, so index ranges and scroll limits match the
        // server's.
        return new MagisteelChestMenu(id, inventory, pos, chests, new ItemStackHandler(chests * MagisteelChestBlockEntity.SLOTS));
    }

    public int totalSlots() { return storage.getSlots(); }
    /**
     * Ceiling division: two chests give 216 slots, which is 24 rows.
     */
    public int totalRows() { return (totalSlots() + COLS - 1) / COLS; }
    /**
     * The last row that can sit at the top of the window. One chest has 12 rows, giving a maximum
     * of 6; fewer than 6 rows gives 0.
     */
    public int maxRow() { return Math.max(0, totalRows() - ROWS); }
    public int row() { return row; }
    /**
     * Clamps the offset: setRow(-3) gives 0, and setRow(100) with one chest gives 6.
     */
    public void setRow(int row) { this.row = Math.max(0, Math.min(maxRow(), row)); }
    /**
     * Row 2 with visible position 10 maps to storage index 28.
     */
    public int index(int visible) { return row * COLS + visible; }

    @Override public boolean stillValid(Player player) {
        Level level = player.level();
        if (!(level.getBlockEntity(pos) instanceof MagisteelChestBlockEntity chest)) return false;
        // 64.0 is 8 blocks squared. The slot-count check runs only on the server, where the
        // combined wrapper is fixed at open time. If a chest is added or removed from the cluster,
        // the count differs and the menu closes.
        return player.distanceToSqr(pos.getCenter()) <= 64.0 && (level.isClientSide || chest.cluster().size() * MagisteelChestBlockEntity.SLOTS == storage.getSlots());
    }

    @Override public ItemStack quickMoveStack(Player player, int slotId) {
        Slot source = slots.get(slotId);
        if (!source.hasItem()) return ItemStack.EMPTY;
        ItemStack original = source.getItem();
        ItemStack copy = original.copy();
        // Shift-click from the grid moves the stack into the player's slots. Filling runs from the
        // last slot backwards, so the hotbar comes first.
        if (slotId < VISIBLE) {
            ItemStack remaining = original.copy();
            // If nothing could be moved, EMPTY is returned and the source is left untouched.
            if (!moveItemStackTo(remaining, VISIBLE, this.slots.size(), true)) return ItemStack.EMPTY;
            source.set(remaining.isEmpty() ? ItemStack.EMPTY : remaining);
            return copy;
        }
        // Shift-click from the player inventory inserts into the whole combined storage, not only
        // the visible rows. It merges into matching stacks before using empty slots.
        ItemStack remaining = ItemHandlerHelper.insertItemStacked(storage, original, false);
        // An unchanged count means nothing fit; EMPTY is returned without touching the source.
        if (remaining.getCount() == original.getCount()) return ItemStack.EMPTY;
        source.set(remaining);
        return copy;
    }

    // Slot bound to the combined storage at the current scroll row instead of a real container.
    private final class VirtualSlot extends Slot {
        private final int visible;

        VirtualSlot(int visible, int x, int y) {
            super(DUMMY, visible, x, y);
            this.visible = visible;
        }

        /**
         * Grid positions that map past the end of storage report inactive and empty and refuse
         * placement.
         */
        private boolean inRange() { return index(visible) < storage.getSlots(); }
        @Override public boolean isActive() { return inRange(); }
        @Override public boolean mayPlace(ItemStack stack) { return inRange() && storage.isItemValid(index(visible), stack); }
        /**
         * Pickup is allowed only if extracting one item would succeed, checked as a simulation
         * that changes nothing.
         */
        @Override public boolean mayPickup(Player player) { return inRange() && !storage.extractItem(index(visible), 1, true).isEmpty(); }
        @Override public ItemStack getItem() { return inRange() ? storage.getStackInSlot(index(visible)) : ItemStack.EMPTY; }
        @Override public boolean hasItem() { return !getItem().isEmpty(); }
        @Override public void set(ItemStack stack) { if (inRange()) storage.setStackInSlot(index(visible), stack); setChanged(); }
        @Override public void setByPlayer(ItemStack newStack, ItemStack oldStack) { set(newStack); }
        /**
         * Left empty because the chest handlers mark their block entity changed on every slot
         * change.
         */
        @Override public void setChanged() { }
        /**
         * Falls back to 64 when the position maps past the end of storage.
         */
        @Override public int getMaxStackSize() { return inRange() ? storage.getSlotLimit(index(visible)) : 64; }
        @Override public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
        /**
         * Extracts from storage for real, returning at most the requested amount.
         */
        @Override public ItemStack remove(int amount) { return inRange() ? storage.extractItem(index(visible), amount, false) : ItemStack.EMPTY; }
    }
}

/*
 * Stores 108 item slots for one chest block and saves them under the "Items" key. cluster() walks
 * face-adjacent loaded chests of the same block, collecting at most 64, and sorts them by
 * position. combined() joins their handlers into one inventory in that order. open() sends the
 * chest's position and the cluster size to the client. createMenu() builds the server-side menu
 * over the combined handler.
 */
package fr.elnezo.tensuraprogression.storage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

public final class MagisteelChestBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Slot count per chest: a cluster of n chests exposes n * 108 slots, which the menu's
     * stillValid compares against its storage size.
     */
    public static final int SLOTS = 108;
    /**
     * Limits how many chests cluster() collects; the search stops once 64 are listed, so a larger
     * connected group yields the first 64 reached in breadth-first order.
     */
    public static final int MAX_CLUSTER = 64;

    /**
     * Every slot change calls setChanged, so edits made through the menu or the capability mark
     * the block entity for saving.
     */
    final ItemStackHandler items = new ItemStackHandler(SLOTS) {
            @Override protected void onContentsChanged(int slot) { setChanged(); }
        };

    public MagisteelChestBlockEntity(BlockPos pos, BlockState state) {
        super(ModStorage.MAGISTEEL_CHEST_ENTITY.get(), pos, state);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.put("Items", items.serializeNBT(provider));
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // A tag without "Items" leaves the handler unchanged, empty for a freshly created chest.
        if (tag.contains("Items")) items.deserializeNBT(provider, tag.getCompound("Items"));
    }

    // Flood-fills adjacent loaded chests, then orders them by Y, X, Z so the combined inventory is stable.
    public List<MagisteelChestBlockEntity> cluster() {
        List<MagisteelChestBlockEntity> list = new ArrayList<>();
        // With no level there are no neighbours to search, so the cluster is this chest alone.
        if (level == null) { list.add(this); return list; }
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(worldPosition);
        seen.add(worldPosition);
        // Breadth-first search from this chest, ending when the queue empties or the cap is
        // reached.
        while (!queue.isEmpty() && list.size() < MAX_CLUSTER) {
            BlockPos pos = queue.poll();
            // A position whose block entity is missing or of another type is dropped without
            // expanding its neighbours.
            if (!(level.getBlockEntity(pos) instanceof MagisteelChestBlockEntity chest)) continue;
            list.add(chest);
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                // seen.add returns false for a position already recorded, so each position is
                // queued at most once. Unloaded positions are never queued, so the cluster ends at
                // the edge of loaded chunks.
                if (!seen.add(next) || !level.isLoaded(next) || !level.getBlockState(next).is(ModStorage.MAGISTEEL_CHEST.get())) continue;
                queue.add(next);
            }
        }
        // Sorts by Y, then X, then Z. For chests at Y 64 and Y 65, the lower one comes first and
        // holds combined indices 0–107.
        list.sort(Comparator.comparingInt((MagisteelChestBlockEntity b) -> b.worldPosition.getY())
            .thenComparingInt(b -> b.worldPosition.getX())
            .thenComparingInt(b -> b.worldPosition.getZ()));
        return list;
    }

    public static IItemHandlerModifiable combined(List<MagisteelChestBlockEntity> chests) {
        // The wrapper concatenates handlers in list order. With two chests, combined index 150
        // maps to slot 42 of the second chest.
        return new CombinedInvWrapper(chests.stream().map(c -> c.items).toArray(IItemHandlerModifiable[]::new));
    }

    void open(ServerPlayer player) {
        // The position and cluster size are written in this order; fromNetwork reads them back in
        // the same order to size the client copy.
        player.openMenu(this, buffer -> {
            buffer.writeBlockPos(worldPosition);
            buffer.writeVarInt(cluster().size());
        });
    }

    /**
     * Drops each slot's stack at the chest's corner coordinates and then empties the slot, so the
     * handler no longer holds the dropped items.
     */
    void dropContents() {
        if (level == null) return;
        for (int slot = 0; slot < items.getSlots(); slot++) {
            Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), items.getStackInSlot(slot));
            items.setStackInSlot(slot, ItemStack.EMPTY);
        }
    }

    @Override public Component getDisplayName() { return Component.translatable("block.tensura_progression_addon.pure_magisteel_chest"); }

    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // Builds the menu over the live combined handler. The client instead receives only a size,
        // from open().
        List<MagisteelChestBlockEntity> cluster = cluster();
        return new MagisteelChestMenu(id, inventory, worldPosition, cluster.size(), combined(cluster));
    }
}

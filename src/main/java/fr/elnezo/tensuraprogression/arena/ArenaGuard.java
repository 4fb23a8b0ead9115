package fr.elnezo.tensuraprogression.arena;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Protects the arena dimension from block changes and, while a cell is active, keeps
 * regenerating its build from {@link ArenaArchitecture}: every tick a slice of the build volume
 * is compared with the blueprint and restored where it differs.
 */
public final class ArenaGuard {

    /** Blocks checked per tick per active arena. */
    private static final int BUDGET_PER_TICK = 6000;
    /** Send changes to clients without neighbour or shape updates. */
    private static final int FLAGS = 18;

    /**
     * cursor counts positions checked so far and only grows. It wraps through the volume by
     * modulo.
     */
    private static final class Cell {
        final BlockPos center;
        final int radius;
        /** Blueprint style ({@link ArenaArchitecture#COLOSSEUM} or {@link ArenaArchitecture#WALPURGIS}). */
        final int style;
        long cursor;

        Cell(BlockPos center, int radius, int style) {
            this.center = center;
            this.radius = radius;
            this.style = style;
        }
    }

    /**
     * Keyed by the id given to activate. Re-activating under the same id replaces the cell and
     * restarts its cursor at 0.
     */
    private static final Map<UUID, Cell> ACTIVE = new HashMap<>();

    private ArenaGuard() {}

    public static boolean isArena(LevelAccessor level) {
        return level instanceof Level l && l.dimension().equals(BossArenaManager.ARENA_LEVEL);
    }

    /** A creative-mode op may alter the build. */
    private static boolean exempt(Entity entity) {
        // Creative mode alone is not enough; gamemaster permission is also required.
        return entity instanceof Player player && player.isCreative() && player.hasPermissions(Commands.LEVEL_GAMEMASTERS);
    }

    /** Starts regenerating the build around {@code center}. */
    static void activate(UUID owner, BlockPos center, int radius) {
        activate(owner, center, radius, ArenaArchitecture.COLOSSEUM);
    }

    static void activate(UUID owner, BlockPos center, int radius, int style) {
        ACTIVE.put(owner, new Cell(center, radius, style));
    }

    /** Stops regenerating; the build stays as it is. */
    static void deactivate(UUID owner) {
        ACTIVE.remove(owner);
    }

    /** Places the entire build once, synchronously. */
    static void build(ServerLevel level, BlockPos center, int radius) {
        build(level, center, radius, ArenaArchitecture.COLOSSEUM);
    }

    static void build(ServerLevel level, BlockPos center, int radius, int style) {
        // Volume is (2·extent+1)² × 39 layers. With radius 20 that is 61·61·39 = 145,119
        // positions.
        int extent = ArenaArchitecture.extent(radius);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -extent; x <= extent; x++) {
            for (int z = -extent; z <= extent; z++) {
                for (int y = ArenaArchitecture.MIN_Y; y <= ArenaArchitecture.MAX_Y; y++) {
                    pos.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                    BlockState want = ArenaArchitecture.at(x, y, z, radius, style);
                    // Block states are shared instances, so reference comparison is enough.
                    if (level.getBlockState(pos) == want) continue;
                    // Only blocks that differ from the blueprint are written.
                    level.setBlock(pos, want, FLAGS);
                }
            }
        }
    }

    public static void tick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        ServerLevel level = event.getServer().getLevel(BossArenaManager.ARENA_LEVEL);
        if (level == null) return;

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Cell cell : ACTIVE.values()) {
            int extent = ArenaArchitecture.extent(cell.radius);
            // Computed in long. With radius 20 it is 145,119, so one full pass takes about 25
            // ticks at 6000 per tick.
            long area = (long) (extent * 2 + 1) * (extent * 2 + 1) * (ArenaArchitecture.MAX_Y - ArenaArchitecture.MIN_Y + 1);
            for (int i = 0; i < BUDGET_PER_TICK; i++) {
                long n = cell.cursor++ % area;
                // The index decodes with y fastest, then z, then x, matching the nesting order in
                // build.
                int y = (int) (n % (ArenaArchitecture.MAX_Y - ArenaArchitecture.MIN_Y + 1)) + ArenaArchitecture.MIN_Y;
                long rest = n / (ArenaArchitecture.MAX_Y - ArenaArchitecture.MIN_Y + 1);
                int z = (int) (rest % (extent * 2 + 1)) - extent;
                int x = (int) (rest / (extent * 2 + 1)) - extent;
                pos.set(cell.center.getX() + x, cell.center.getY() + y, cell.center.getZ() + z);
                // Unloaded positions are skipped: ticking must never load the world by itself.
                if (!level.isLoaded(pos)) continue;
                BlockState want = ArenaArchitecture.at(x, y, z, cell.radius, cell.style);
                if (level.getBlockState(pos) != want) level.setBlock(pos, want, FLAGS);
            }
        }
    }

    public static void onBreak(BlockEvent.BreakEvent event) {
        if (isArena(event.getLevel()) && !exempt(event.getPlayer())) event.setCanceled(true);
    }

    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (isArena(event.getLevel()) && !exempt(event.getEntity())) event.setCanceled(true);
    }

    /** Fluids cannot turn arena blocks into anything else: the original state is kept. */
    public static void onFluid(BlockEvent.FluidPlaceBlockEvent event) {
        // The event is not cancelled; its replacement state is reset to the block already there.
        if (isArena(event.getLevel())) event.setNewState(event.getOriginalState());
    }

    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (isArena(event.getLevel()))
            event.getAffectedBlocks().clear(); // explosions destroy no blocks
    }

    public static void onGriefing(EntityMobGriefingEvent event) {
        if (isArena(event.getEntity().level()))
            event.setCanGrief(false); // no mob griefing in the arena
    }

    public static void onLivingDestroy(LivingDestroyBlockEvent event) {
        if (isArena(event.getEntity().level()))
            event.setCanceled(true); // living entities cannot destroy arena blocks
    }

    /**
     * Right-click uses missed by {@link #onPlace}: buckets, flint and steel and fire charges are
     * cancelled for non-exempt players.
     */
    public static void onUseOnBlock(PlayerInteractEvent.RightClickBlock event) {
        // Exempt players keep every item use.
        if (!isArena(event.getLevel()) || exempt(event.getEntity())) return;
        ItemStack stack = event.getItemStack();
        if (stack.getItem() instanceof BucketItem || stack.getItem() instanceof FlintAndSteelItem
                || stack.getItem() instanceof FireChargeItem) event.setCanceled(true);
    }

    /** Stops regenerating the arena tracked under this player's id. */
    static void forget(ServerPlayer challenger) {
        // Matches only a cell activated with this player's UUID as its key.
        deactivate(challenger.getUUID());
    }
}

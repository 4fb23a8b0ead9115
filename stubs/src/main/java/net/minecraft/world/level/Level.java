// Stand-in for Minecraft's Level: keeps its block states, block entities and entities; answers queries over them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final Int2ObjectLinkedOpenHashMap<Entity> entitiesById = new Int2ObjectLinkedOpenHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private DamageSources damageSources;
    private GameRules gameRules;
    private Holder<Biome> biome = Holder.direct(new Biome(MobSpawnSettings.EMPTY));
    private BlockPos sharedSpawnPos = BlockPos.ZERO;
    private float sharedSpawnAngle;
    private Difficulty difficulty = Difficulty.NORMAL;
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    public RegistryAccess registryAccess() { return registryAccess; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RandomSource getRandom() { return random; }
    @Override public MinecraftServer getServer() { return null; }
    /** This level's own rules (a server level answers with its server's). */
    public GameRules getGameRules() {
        if (gameRules == null) gameRules = new GameRules();
        return gameRules;
    }
    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    @Override public long getGameTime() { return gameTime; }
    public Difficulty getDifficulty() { return difficulty; }
    /** The game's difficulty as this level sees it (MinecraftServer.setDifficulty sets it on every level). */
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    /**
     * The game passes the day time, the chunk's inhabited time and the moon brightness, while this
     * passes the game time and zero for the other two, so regional difficulty ignores time spent
     * in the chunk and the moon phase.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(difficulty, gameTime, 0L, 0.0F); }
    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }
    public void setDefaultSpawnPos(BlockPos pos, float angle) { this.sharedSpawnPos = pos.immutable(); this.sharedSpawnAngle = angle; }
    /**
     * One biome answers for every position of this level, while the game looks up the biome at the
     * position.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }
    public void setBiome(Holder<Biome> biome) { this.biome = biome; }

    // ---- height ----
    @Override public int getHeight() { return dimensionType.height(); }
    @Override public int getMinBuildHeight() { return dimensionType.minY(); }
    /**
     * Both x and z must lie strictly between -30000000 and 30000000 here, while the game also
     * accepts -30000000 itself.
     */
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000; }

    // ---- blocks ----
    /** Every chunk of the stand-in level is present: positions inside the world bounds count as loaded. */
    public boolean isLoaded(BlockPos pos) { return isInWorldBounds(pos); }
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    public LevelChunk getChunk(int chunkX, int chunkZ) { return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ))); }
    @Override public LevelChunk getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos.asLong());
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }


    /** Stores the state (air is not stored); the old block's onRemove and the new one's block entity and onPlace run as in the game. */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored: whatever the caller passes, no neighbour or shape updates run and
        // nothing is sent to clients, unlike in the game.
        if (!isInWorldBounds(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        BlockPos at = pos.immutable();
        if (state.isAir()) blocks.remove(at.asLong());
        else blocks.put(at.asLong(), state);
        if (!isClientSide) old.onRemove(this, at, state, false);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity be = getBlockEntity(at);
            if (be == null) {
                be = entityBlock.newBlockEntity(at, state);
                if (be != null) setBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        if (!isClientSide) state.onPlace(this, at, old, false);
        return true;
    }

    /**
     * Always leaves air, while the game places the block of the position's fluid, so a waterlogged
     * block becomes water there.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }
    /** Removes the block (no drops are made in the stand-in). */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return !getBlockState(pos).isAir() && removeBlock(pos, false); }
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) { return destroyBlock(pos, dropBlock); }

    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos.asLong());
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(BlockEntity be) {
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(be.getBlockPos().asLong(), be);
        if (old != null && old != be) old.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos.asLong());
        if (old != null) old.setRemoved();
    }

    /** The y just above the highest block in the column matching the heightmap; the bottom of the level if none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            BlockState s = blocks.get(BlockPos.asLong(x, y, z));
            if (s != null && type.isOpaque().test(s)) return y + 1;
        }
        return getMinBuildHeight();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }

    /** Steps the ray block by block; the first stored block that stops it (a collider, or a fluid when asked) is the hit. */
    public BlockHitResult clip(ClipContext ctx) {
        // Each cell counts as a full cube, so a hit lies where the ray enters the cell rather than
        // on the block's shape as in the game. Any fluid mode but NONE stops at any fluid, while
        // in the game SOURCE_ONLY stops only at sources and WATER only at water.
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        double len = d.length();
        if (len < 1.0E-7) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int stepX = d.x > 0 ? 1 : d.x < 0 ? -1 : 0, stepY = d.y > 0 ? 1 : d.y < 0 ? -1 : 0, stepZ = d.z > 0 ? 1 : d.z < 0 ? -1 : 0;
        double tDx = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.x), tDy = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.y), tDz = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.z);
        double tX = stepX == 0 ? Double.MAX_VALUE : tDx * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double tY = stepY == 0 ? Double.MAX_VALUE : tDy * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double tZ = stepZ == 0 ? Double.MAX_VALUE : tDz * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        double t = 0;
        Direction face = Direction.UP;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        while (t <= 1.0) {
            p.set(x, y, z);
            BlockState s = getBlockState(p);
            boolean stops = ctx.getBlockMode() == ClipContext.Block.COLLIDER ? s.blocksMotion() : !s.isAir() && s.getFluidState().isEmpty();
            if (!stops && ctx.getFluidMode() != ClipContext.Fluid.NONE && !s.getFluidState().isEmpty()) stops = true;
            if (stops) return new BlockHitResult(from.add(d.scale(t)), face, p.immutable(), t == 0);
            if (tX <= tY && tX <= tZ) { t = tX; tX += tDx; x += stepX; face = stepX > 0 ? Direction.WEST : Direction.EAST; }
            else if (tY <= tZ) { t = tY; tY += tDy; y += stepY; face = stepY > 0 ? Direction.DOWN : Direction.UP; }
            else { t = tZ; tZ += tDz; z += stepZ; face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH; }
        }
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }

    /** True when no stored block that blocks motion overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        // Only whole block cells are tested, while the game also tests block shapes, colliding
        // entities and the world border.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x < Mth.ceil(box.maxX); x++)
            for (int y = Mth.floor(box.minY); y < Mth.ceil(box.maxY); y++)
                for (int z = Mth.floor(box.minZ); z < Mth.ceil(box.maxZ); z++)
                    if (getBlockState(p.set(x, y, z)).blocksMotion()) return false;
        return true;
    }
    public boolean noCollision(AABB box) { return noCollision(null, box); }
    public boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }

    // ---- entities ----
    /** Adds the entity (posting EntityJoinLevelEvent; a cancelled event keeps it out). */
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved()) return false;
        Entity same = entitiesByUuid.get(entity.getUUID());
        if (same != null && same != entity && !same.isRemoved()) return false;
        if (entity.level() != this) entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        if (!isClientSide()) startTracking(entity);
        return true;
    }

    /** A player on the server starts tracking each entity of its level, and each player the new entity. */
    private void startTracking(Entity entity) {
        // Tracking starts at once for every pair, whatever the distance, and is never posted again
        // later, while the game starts it when an entity comes within a player's tracking range.
        for (Entity other : List.copyOf(entitiesById.values())) {
            if (other == entity || other.isRemoved()) continue;
            if (entity instanceof net.minecraft.world.entity.player.Player p)
                NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking(p, other));
            if (other instanceof net.minecraft.world.entity.player.Player p)
                NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking(p, entity));
        }
    }

    /** Takes the entity out of this level's lists (used when it moves to another level). */
    public void removeEntityFromLevel(Entity entity) {
        entitiesById.remove(entity.getId(), entity);
        entitiesByUuid.remove(entity.getUUID(), entity);
    }

    private void pruneRemoved() {
        entitiesById.values().removeIf(Entity::isRemoved);
        entitiesByUuid.values().removeIf(Entity::isRemoved);
    }

    /** All entities present (not removed), in the order they were added. */
    public List<Entity> getAllEntities() {
        pruneRemoved();
        return new ArrayList<>(entitiesById.values());
    }

    public Entity getEntity(int id) {
        Entity e = entitiesById.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    public Entity getEntityByUuid(UUID id) {
        Entity e = entitiesByUuid.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities())
            if (e != except && e.getBoundingBox().intersects(box) && (filter == null || filter.test(e))) out.add(e);
        return out;
    }
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> !e.isSpectator()); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities())
            if (clazz.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = clazz.cast(e);
                if (filter == null || filter.test(t)) out.add(t);
            }
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) { return getEntitiesOfClass(clazz, box, e -> !e.isSpectator()); }

    /** The players in this level. */
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeAndSpectatorCount) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : players()) {
            // The flag works the other way from the game: here false skips creative and spectator
            // players and true counts everyone, while in the game true skips both and false skips
            // only spectators.
            if (p.isRemoved() || (!creativeAndSpectatorCount && (p.isSpectator() || p.isCreative()))) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }
    public Player getNearestPlayer(Entity entity, double maxDistance) { return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, false); }

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    // ---- sounds and particles: not simulated ----
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}

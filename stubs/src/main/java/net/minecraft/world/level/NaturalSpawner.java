// Stand-in for Minecraft's NaturalSpawner: the stand-in spawns no mobs by itself; the spawn lists come from the biome.
package net.minecraft.world.level;

import java.util.Optional;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

public final class NaturalSpawner {
    private NaturalSpawner() {}

    /** Natural spawning is not simulated: nothing is spawned. */
    public static void spawnForChunk(ServerLevel level, LevelChunk chunk, SpawnState spawnState, boolean spawnFriendlies, boolean spawnEnemies, boolean spawnAnimals) {}

    /** Natural spawning is not simulated: nothing is spawned. */
    public static void spawnCategoryForChunk(MobCategory category, ServerLevel level, LevelChunk chunk, SpawnPredicate filter, AfterSpawnCallback callback) {}

    /**
     * Ignores the structure manager and generator; in Minecraft the generator is asked, so
     * structures such as a nether fortress can give their own monster list.
     */
    private static WeightedRandomList<MobSpawnSettings.SpawnerData> mobsAt(ServerLevel level, StructureManager structureManager, ChunkGenerator generator, MobCategory category, BlockPos pos, Holder<Biome> biome) {
        Holder<Biome> b = biome != null ? biome : level.getBiome(pos);
        return b.value().getMobSettings().getMobs(category);
    }

    /**
     * Always draws from the biome list; Minecraft returns empty for most water ambient draws in
     * biomes tagged for reduced water ambient spawns.
     */
    private static Optional<MobSpawnSettings.SpawnerData> getRandomSpawnMobAt(ServerLevel level, StructureManager structureManager, ChunkGenerator generator, MobCategory category, RandomSource random, BlockPos pos) {
        return mobsAt(level, structureManager, generator, category, pos, level.getBiome(pos)).getRandom(random);
    }

    @FunctionalInterface
    public interface SpawnPredicate { boolean test(EntityType<?> type, BlockPos pos, ChunkAccess chunk); }

    @FunctionalInterface
    public interface AfterSpawnCallback { void run(Mob mob, ChunkAccess chunk); }

    /** The mob counts per category and the number of spawnable chunks around the players. */
    public static class SpawnState {
        private final int spawnableChunkCount;
        private final Object2IntOpenHashMap<MobCategory> mobCategoryCounts;

        public SpawnState(int spawnableChunkCount, Object2IntOpenHashMap<MobCategory> mobCategoryCounts) {
            this.spawnableChunkCount = spawnableChunkCount;
            this.mobCategoryCounts = mobCategoryCounts;
        }

        public int getSpawnableChunkCount() { return spawnableChunkCount; }
        public Object2IntMap<MobCategory> getMobCategoryCounts() { return mobCategoryCounts; }

        /** No spawn-potential data is kept, so nothing limits a spawn here. */
        private boolean canSpawn(EntityType<?> type, BlockPos pos, ChunkAccess chunk) { return true; }

        private void afterSpawn(Mob mob, ChunkAccess chunk) { mobCategoryCounts.addTo(mob.getType().getCategory(), 1); }
    }
}

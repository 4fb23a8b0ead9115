// Stand-in for Minecraft's MobSpawnSettings: a biome's spawn entries per mob category.
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.random.WeightedEntry;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of());
    private final Map<MobCategory, WeightedRandomList<SpawnerData>> spawners;

    /**
     * Keeps only spawn lists; Minecraft's settings also hold a creature spawn probability and
     * per-type spawn costs.
     */
    public MobSpawnSettings(Map<MobCategory, List<SpawnerData>> spawners) {
        this.spawners = new EnumMap<>(MobCategory.class);
        spawners.forEach((c, list) -> this.spawners.put(c, WeightedRandomList.create(list)));
    }

    public WeightedRandomList<SpawnerData> getMobs(MobCategory category) { return spawners.getOrDefault(category, WeightedRandomList.create()); }

    public static class SpawnerData extends WeightedEntry.IntrusiveBase {
        public final EntityType<?> type;
        public final int minCount;
        public final int maxCount;

        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            super(weight);
            this.type = type;
            this.minCount = minCount;
            this.maxCount = maxCount;
        }

        @Override public String toString() { return type + "*(" + minCount + "-" + maxCount + "):" + getWeight().asInt(); }
    }
}

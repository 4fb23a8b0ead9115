/*
 * Supplies the numbers used to scale mob spawning and spawn weights by a nearby player's EP. It
 * finds the nearest non-spectator player within the epScaledSpawnRadius rule and reads that
 * player's EP. Fixed EP tiers then map that EP to density and spawn-weight multipliers. Base EP
 * and otherworlder status per entity type come from Tensura's data registries and are cached in
 * two maps. Both maps are emptied when the level's registry access object changes or the server
 * stops.
 */
package fr.elnezo.tensuraprogression.world;

import io.github.manasmods.tensura.data.existence.EntityExistenceData;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class SpawnScaling {
    /** Player EP below which spawns are left unscaled. */
    public static final double FIRST_SCALED_TIER_EP = 25_000.0D;

    private SpawnScaling() {
    }

    /**
     * Searches in three dimensions within the rule radius. It returns null when nobody is in range
     * or the nearest player is a spectator.
     */
    public static Player nearestProgressionPlayer(ServerLevel level, double x, double y, double z) {
        Player player = level.getNearestPlayer(x, y, z, ProgressionGameRules.spawnRadius(level), false);
        return player == null || player.isSpectator() ? null : player;
    }

    public static double playerEp(Player player) {
        // Negative EP is treated as 0.
        return Math.max(0.0D, TensuraStorages.getExistenceFrom(player).getEP());
    }

    /**
     * Measures horizontally from the chunk's middle block, ignoring height, and skips spectators.
     * Starting bestSquared at the radius squared (96 gives 9216) limits matches to that radius.
     * Because the test is <=, a later player at the same distance replaces an earlier one.
     */
    public static ServerPlayer nearestProgressionPlayer(ServerLevel level, ChunkPos chunk) {
        double x = chunk.getMiddleBlockX();
        double z = chunk.getMiddleBlockZ();
        double range = ProgressionGameRules.spawnRadius(level);
        double bestSquared = range * range;
        ServerPlayer best = null;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            double dx = player.getX() - x;
            double dz = player.getZ() - z;
            double distance = dx * dx + dz * dz;
            if (distance <= bestSquared) {
                bestSquared = distance;
                best = player;
            }
        }
        return best;
    }

    /**
     * A step function of player EP: 150,000 EP gives 1.35, and anything under 25,000 gives 1.0.
     */
    public static double densityMultiplier(double ep) {
        if (ep >= 2_000_000.0D) return 2.0D;
        if (ep >= 1_000_000.0D) return 1.85D;
        if (ep >= 500_000.0D) return 1.60D;
        if (ep >= 100_000.0D) return 1.35D;
        if (ep >= FIRST_SCALED_TIER_EP) return 1.15D;
        return 1.00D;
    }

    /**
     * Each player-EP tier sets three values. Mobs at or below weakMobEp keep weight 1, mobs at or
     * above strongMobEp get strongMultiplier, and mobs in between are interpolated linearly.
     */
    private record Tier(double weakMobEp, double strongMobEp, double strongMultiplier) {
        private static Tier forPlayerEp(double ep) {
            if (ep >= 2_000_000.0D) return new Tier(100_000.0D, 500_000.0D, 6.0D);
            if (ep >= 1_000_000.0D) return new Tier(75_000.0D, 200_000.0D, 5.0D);
            if (ep >= 500_000.0D) return new Tier(40_000.0D, 100_000.0D, 4.0D);
            if (ep >= 250_000.0D) return new Tier(20_000.0D, 60_000.0D, 4.0D);
            if (ep >= 100_000.0D) return new Tier(10_000.0D, 30_000.0D, 3.0D);
            if (ep >= 50_000.0D) return new Tier(2_500.0D, 10_000.0D, 2.0D);
            return new Tier(1_000.0D, 5_000.0D, 1.5D);
        }
    }

    /** Per-entity-type caches, cleared whenever the level's registry access changes. */
    private static final Map<EntityType<?>, Double> EP_CACHE = new ConcurrentHashMap<>();
    private static final Map<EntityType<?>, Boolean> OTHERWORLDER_CACHE = new ConcurrentHashMap<>();
    /**
     * Registry access the caches were filled for, compared by identity.
     */
    private static Object cacheOwner;

    private static void checkCache(ServerLevel level) {
        RegistryAccess registries = level.registryAccess();
        // A different RegistryAccess object may hold different Tensura data, so cached values are
        // dropped.
        if (registries != cacheOwner) {
            EP_CACHE.clear();
            OTHERWORLDER_CACHE.clear();
            cacheOwner = registries;
        }
    }

    /**
     * Clears the caches and the owner so nothing from a stopped server is reused by the next one.
     */
    public static void stop(ServerStoppedEvent event) {
        EP_CACHE.clear();
        OTHERWORLDER_CACHE.clear();
        cacheOwner = null;
    }

    /** Half the sum of Tensura's magicule and aura ranges; -1 when Tensura has no entry. */
    public static double baseEntityEp(ServerLevel level, EntityType<?> type) {
        checkCache(level);
        // Unknown types are also cached, as -1, so the registry is looked up once per type until
        // the next clear.
        return EP_CACHE.computeIfAbsent(type, candidate -> computeBaseEntityEp(level, candidate));
    }

    private static double computeBaseEntityEp(ServerLevel level,
                                              EntityType<?> type) {
        EntityExistenceData data = level.registryAccess()
                .registryOrThrow(TensuraCustomData.ENTITY_EXISTENCE)
                .get(EntityType.getKey(type));
        if (data == null) return -1.0D;
        // The cast makes the sum a double. With magicule 100 to 200 and aura 50 to 150, the result
        // is 250: the mean magicule plus the mean aura.
        return ((double) data.minMagicule() + data.maxMagicule() + data.minAura() + data.maxAura()) / 2.0D;
    }

    public static boolean isOtherworlder(ServerLevel level, EntityType<?> type) {
        checkCache(level);
        // A type counts as otherworlder when Tensura's otherworlder spawn distribution registry
        // has an entry under its id.
        return OTHERWORLDER_CACHE.computeIfAbsent(type, candidate -> computeOtherworlder(level, candidate));
    }

    private static boolean computeOtherworlder(ServerLevel level, EntityType<?> type) {
        ResourceLocation key = EntityType.getKey(type);
        return level.registryAccess()
                .registryOrThrow(TensuraCustomData.OTHERWORLDER_SPAWN_DISTRIBUTION)
                .containsKey(key);
    }

    /**
     * Spawn weight multiplier for a mob of the given EP near a player of the given EP. Returns 1.0 below
     * the first scaled tier or for unknown mobs; {@code fixedTable} uses a flat per-tier multiplier.
     */
    public static double spawnWeightMultiplier(double playerEp, double mobEp, boolean fixedTable) {
        // A negative mob EP is the -1 that baseEntityEp returns for types Tensura has no entry
        // for.
        if (playerEp < FIRST_SCALED_TIER_EP || mobEp < 0.0D) return 1.0D;
        if (fixedTable) {
            if (playerEp >= 1_000_000.0D) return 5.0D;
            if (playerEp >= 500_000.0D) return 4.0D;
            if (playerEp >= 100_000.0D) return 3.0D;
            if (playerEp >= 50_000.0D) return 2.0D;
            return 1.5D;
        }
        Tier tier = Tier.forPlayerEp(playerEp);
        if (mobEp >= tier.strongMobEp) return tier.strongMultiplier;
        if (mobEp <= tier.weakMobEp) return 1.0D;
        // For example, player EP 300,000 selects weak 20,000, strong 60,000 and multiplier 4. A
        // mob of 40,000 EP gives progress 0.5 and returns 1 + 0.5 * 3 = 2.5.
        double progress = (mobEp - tier.weakMobEp) / (tier.strongMobEp - tier.weakMobEp);
        return 1.0D + progress * (tier.strongMultiplier - 1.0D);
    }
}

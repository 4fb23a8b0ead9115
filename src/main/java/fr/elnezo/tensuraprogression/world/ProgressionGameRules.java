/*
 * Registers the addon's eight game rules once and reads them per level. Integer rules are clamped
 * on read to the same ranges the menu uses. The key fields stay null until register() runs, so it
 * must be called before any accessor.
 */
package fr.elnezo.tensuraprogression.world;

import net.minecraft.util.Mth;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public final class ProgressionGameRules {
    public static GameRules.Key<GameRules.BooleanValue> PREDATION_COPY_UNIQUE_SKILLS;
    public static GameRules.Key<GameRules.IntegerValue> PREDATION_UNIQUE_CHANCE;
    public static GameRules.Key<GameRules.IntegerValue> PREDATION_ENERGY_STEAL_PERCENT;
    public static GameRules.Key<GameRules.BooleanValue> EP_SCALED_TENSURA_SPAWNS;
    public static GameRules.Key<GameRules.IntegerValue> EP_SCALED_SPAWN_RADIUS;
    public static GameRules.Key<GameRules.BooleanValue> EP_SCALED_MOB_STATS;
    public static GameRules.Key<GameRules.BooleanValue> EP_SCALED_MOB_DENSITY;
    public static GameRules.Key<GameRules.BooleanValue> HIDDEN_UNIQUE_DESTINIES;

    /**
     * Guards register() so that repeat calls do not register the ids a second time.
     */
    private static boolean registered;

    private ProgressionGameRules() {
    }

    /**
     * Synchronized together with the flag so only one caller performs registration. The defaults
     * are: unique-skill copying on, unique chance 100, energy steal 10 percent, scaled spawns on,
     * spawn radius 96, scaled mob stats off, scaled density on, hidden unique destinies on.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        PREDATION_COPY_UNIQUE_SKILLS = GameRules.register("predationCopyUniqueSkills", GameRules.Category.MISC,
                GameRules.BooleanValue.create(true));
        PREDATION_UNIQUE_CHANCE = GameRules.register("predationUniqueChance", GameRules.Category.MISC,
                GameRules.IntegerValue.create(100));
        PREDATION_ENERGY_STEAL_PERCENT = GameRules.register("predationEnergyStealPercent", GameRules.Category.MISC,
                GameRules.IntegerValue.create(10));
        EP_SCALED_TENSURA_SPAWNS = GameRules.register("epScaledTensuraSpawns", GameRules.Category.MOBS,
                GameRules.BooleanValue.create(true));
        EP_SCALED_SPAWN_RADIUS = GameRules.register("epScaledSpawnRadius", GameRules.Category.MOBS,
                GameRules.IntegerValue.create(96));
        EP_SCALED_MOB_STATS = GameRules.register("epScaledMobStats", GameRules.Category.MOBS,
                GameRules.BooleanValue.create(false));
        EP_SCALED_MOB_DENSITY = GameRules.register("epScaledMobDensity", GameRules.Category.MOBS,
                GameRules.BooleanValue.create(true));
        HIDDEN_UNIQUE_DESTINIES = GameRules.register("hiddenUniqueDestinies", GameRules.Category.PLAYER,
                GameRules.BooleanValue.create(true));
    }

    public static boolean copyUniqueSkills(Level level) {
        return level.getGameRules().getBoolean(PREDATION_COPY_UNIQUE_SKILLS);
    }

    public static int uniqueCopyChance(Level level) {
        // The stored value can be set outside the menu's range, for example by command, so it is
        // clamped on each read: 150 reads as 100 and -3 as 0.
        return Mth.clamp(level.getGameRules().getInt(PREDATION_UNIQUE_CHANCE), 0, 100);
    }

    /** Percentage of energy drained by predation, clamped to 0-100; 0 disables the drain. */
    public static int predationEnergyStealPercent(Level level) {
        return Mth.clamp(level.getGameRules().getInt(PREDATION_ENERGY_STEAL_PERCENT), 0, 100);
    }

    public static boolean scaledSpawns(Level level) {
        return level.getGameRules().getBoolean(EP_SCALED_TENSURA_SPAWNS);
    }

    public static int spawnRadius(Level level) {
        // Clamped to 24 to 256 blocks, matching the menu's range. A stored 300 reads as 256 and a
        // stored 10 as 24.
        return Mth.clamp(level.getGameRules().getInt(EP_SCALED_SPAWN_RADIUS), 24, 256);
    }

    public static boolean scaledMobStats(Level level) {
        return level.getGameRules().getBoolean(EP_SCALED_MOB_STATS);
    }

    public static boolean scaledMobDensity(Level level) {
        return level.getGameRules().getBoolean(EP_SCALED_MOB_DENSITY);
    }

    /** Whether hidden unique destinies are enabled. */
    public static boolean uniqueDestinies(Level level) {
        return level.getGameRules().getBoolean(HIDDEN_UNIQUE_DESTINIES);
    }
}

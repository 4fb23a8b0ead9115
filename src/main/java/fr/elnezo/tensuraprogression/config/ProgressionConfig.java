/*
 * Declares the mod's progression settings as one NeoForge ModConfigSpec, built once in the static
 * initializer and exposed through public static value handles. The builder groups entries into
 * named sections with push and pop, queues descriptive text with comment, and bounds numbers with
 * defineInRange or accepts any boolean with define. Each handle is assigned exactly once before
 * SPEC is built. Later code gets a setting through its handle's get(), which returns the value
 * loaded against SPEC. The class keeps no instance state and cannot be instantiated.
 */
package fr.elnezo.tensuraprogression.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ProgressionConfig {
    /**
     * The finished specification, assigned as the very last step of the static block so that it
     * contains every entry defined before it. The handles below read their values from a config
     * file loaded against this spec.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Each IntValue handle below yields the loaded number after NeoForge range correction. A value
     * outside its bounds is clamped to the nearest bound, and a value of the wrong type falls back
     * to the default passed at its define call.
     */
    public static final ModConfigSpec.IntValue PROVIDE_COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue REBIRTH_WINDOW_SECONDS;
    public static final ModConfigSpec.IntValue REBIRTH_COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue REBIRTH_MAGICULE_COST;
    public static final ModConfigSpec.BooleanValue SYNTHESIS_ENABLED;
    public static final ModConfigSpec.IntValue COMMON_BASE_COST;
    public static final ModConfigSpec.IntValue EXTRA_BASE_COST;
    public static final ModConfigSpec.IntValue UNIQUE_BASE_COST;
    public static final ModConfigSpec.IntValue COMMON_COOLDOWN_MINUTES;
    public static final ModConfigSpec.IntValue EXTRA_COOLDOWN_MINUTES;
    public static final ModConfigSpec.IntValue UNIQUE_COOLDOWN_MINUTES;
    public static final ModConfigSpec.IntValue COMMON_SCANS;
    public static final ModConfigSpec.IntValue EXTRA_SCANS;
    public static final ModConfigSpec.IntValue UNIQUE_SCANS;
    public static final ModConfigSpec.IntValue COMMON_SEALS;
    public static final ModConfigSpec.IntValue EXTRA_SEALS;
    public static final ModConfigSpec.IntValue UNIQUE_SEALS;
    public static final ModConfigSpec.BooleanValue BOSS_ARENA_ENABLED;
    public static final ModConfigSpec.IntValue BOSS_ARENA_COOLDOWN_TICKS;
    public static final ModConfigSpec.IntValue BOSS_ARENA_MIN_EP;
    public static final ModConfigSpec.IntValue BOSS_ARENA_RADIUS;
    public static final ModConfigSpec.IntValue BOSS_ARENA_MAX_BOSSES;
    public static final ModConfigSpec.BooleanValue BOSS_ARENA_REWARDS;
    public static final ModConfigSpec.BooleanValue HORDE_ENABLED;
    public static final ModConfigSpec.IntValue HORDE_COOLDOWN_MINUTES;
    public static final ModConfigSpec.IntValue HORDE_MAX_MOBS;
    public static final ModConfigSpec.IntValue BOSS_ARENA_AUTO_RETURN_SECONDS;
    public static final ModConfigSpec.IntValue STRUCTURE_COMPASS_RADIUS_CHUNKS;
    public static final ModConfigSpec.IntValue STRUCTURE_COMPASS_COOLDOWN_TICKS;
    public static final ModConfigSpec.IntValue DISINTEGRATION_STAGE_COST;
    public static final ModConfigSpec.IntValue DISINTEGRATION_STAGE_TICKS;
    public static final ModConfigSpec.IntValue DISINTEGRATION_STAGE_TICKS_MASTERED;
    public static final ModConfigSpec.IntValue DISINTEGRATION_BASE_STAGES;
    public static final ModConfigSpec.IntValue DISINTEGRATION_MASTERED_STAGES;
    public static final ModConfigSpec.DoubleValue DISINTEGRATION_DAMAGE;
    public static final ModConfigSpec.IntValue DISINTEGRATION_RANGE;
    public static final ModConfigSpec.IntValue DISINTEGRATION_VOLLEY_RADIUS;
    public static final ModConfigSpec.IntValue DISINTEGRATION_COOLDOWN_BASE;
    public static final ModConfigSpec.IntValue DISINTEGRATION_COOLDOWN_PER_STAGE;
    public static final ModConfigSpec.IntValue DISINTEGRATION_ACQUIRE_EP;
    public static final ModConfigSpec.IntValue DISINTEGRATION_ACQUIRE_EP_STANDALONE;
    public static final ModConfigSpec.DoubleValue BREATH_DAMAGE;
    public static final ModConfigSpec.IntValue BREATH_MAGICULE_COST;
    public static final ModConfigSpec.IntValue BREATH_CHARGE_TICKS;
    public static final ModConfigSpec.IntValue BREATH_RANGE;
    public static final ModConfigSpec.IntValue BREATH_COOLDOWN_SECONDS;
    public static final ModConfigSpec.DoubleValue NOVA_DAMAGE;
    public static final ModConfigSpec.IntValue NOVA_MAGICULE_COST;
    public static final ModConfigSpec.IntValue NOVA_CHARGE_TICKS;
    public static final ModConfigSpec.IntValue NOVA_RANGE;
    public static final ModConfigSpec.IntValue NOVA_COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue NOVA_ACQUIRE_EP;
    public static final ModConfigSpec.BooleanValue DRAGON_FORM_ENABLED;
    public static final ModConfigSpec.IntValue BATTLE_ACQUIRE_EP;
    public static final ModConfigSpec.IntValue BATTLE_DRAIN_PERMILLE;
    public static final ModConfigSpec.DoubleValue BATTLE_HAKI_DAMAGE;
    public static final ModConfigSpec.DoubleValue BATTLE_BUSTER_DAMAGE;
    public static final ModConfigSpec.IntValue BATTLE_BUSTER_COST;
    public static final ModConfigSpec.IntValue BATTLE_BUSTER_COOLDOWN;
    public static final ModConfigSpec.BooleanValue NOVA_BREAKS_BLOCKS;
    public static final ModConfigSpec.IntValue NOVA_BLOCKS_PER_TICK;
    public static final ModConfigSpec.DoubleValue NOVA_POWER_MULTIPLIER;
    public static final ModConfigSpec.BooleanValue EVENTS_ENABLED;
    public static final ModConfigSpec.IntValue EVENTS_INTERVAL_MINUTES;
    public static final ModConfigSpec.IntValue EVENTS_CHANCE;
    public static final ModConfigSpec.IntValue HERO_DOUBLE_EP;
    public static final ModConfigSpec.IntValue HERO_DRAIN_PERMILLE;
    public static final ModConfigSpec.DoubleValue HERO_SLASH_DAMAGE;
    public static final ModConfigSpec.BooleanValue HERO_ALLOW_SEED;
    public static final ModConfigSpec.IntValue HERO_RITUAL_BOSSES;
    public static final ModConfigSpec.BooleanValue HERO_RITUAL_RAID;
    public static final ModConfigSpec.BooleanValue NOVA_SCORCH;
    public static final ModConfigSpec.IntValue NOVA_PROTECT_RESPAWN;
    public static final ModConfigSpec.IntValue NOVA_SUSTAIN_SECONDS;
    public static final ModConfigSpec.IntValue NOVA_FIVE_MIN_EP;
    public static final ModConfigSpec.DoubleValue DRAGON_FORM_BASE_SCALE;
    public static final ModConfigSpec.DoubleValue DRAGON_FORM_SCALE_PER_TIER;
    public static final ModConfigSpec.IntValue DRAGON_FORM_EP_BOOST_PER_TIER;
    public static final ModConfigSpec.IntValue DRAGON_FORM_DRAIN_PERMILLE;
    public static final ModConfigSpec.BooleanValue PREDATION_ANALYSIS;
    public static final ModConfigSpec.IntValue PREDATION_ANALYSIS_SECONDS;
    public static final ModConfigSpec.IntValue PREDATION_ANALYSIS_QUEUE;
    /**
     * List handles hold names as strings. The element validator given at definition decides which
     * entries are kept.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ABSOLUTE_DEFENSE_OWNERS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TIME_STOP_OWNERS;
    public static final ModConfigSpec.IntValue TIME_STOP_COST;
    public static final ModConfigSpec.BooleanValue UUA_RIMURU_GENESIS_GUARD;
    public static final ModConfigSpec.BooleanValue UUA_RIMURU_GENESIS_ONCE;

    static {
        // The builder is local and is not kept after SPEC is built, so every entry must be defined
        // inside this block.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // push opens a section, so the keys that follow live under that section's path. Each push
        // needs its pop before the next section starts, or later sections would nest inside this
        // one.
        builder.push("nativeSkillCompletion");
        // comment only stores text in the builder until the next define call takes it, so this
        // sentence is written above provideCooldownSeconds.
        builder.comment("Minecraft balancing values, not numerical rules from the light novel.");
        // 86_400 is one day in seconds. A lower bound of 1 means the loaded cooldown is never
        // zero.
        PROVIDE_COOLDOWN_SECONDS = builder.defineInRange("provideCooldownSeconds", 60, 1, 86_400);
        // Chaining comment into defineInRange attaches the text to this one entry. The accepted
        // window runs from ten seconds to ten minutes.
        REBIRTH_WINDOW_SECONDS = builder.comment("How long a body and soul remain available; requires loaded chunks.")
                .defineInRange("rebirthWindowSeconds", 60, 10, 600);
        REBIRTH_COOLDOWN_SECONDS = builder.defineInRange("rebirthCooldownSeconds", 300, 1, 86_400);
        // The 2_000_000_000 ceiling used throughout stays below Integer.MAX_VALUE (2,147,483,647),
        // so every bound and default fits in an int.
        REBIRTH_MAGICULE_COST = builder.defineInRange("rebirthMagiculeCost", 100_000, 1, 2_000_000_000);
        builder.pop();

        builder.push("greatSageSynthesis");
        // define takes no range, so any true or false in the file is accepted as is.
        SYNTHESIS_ENABLED = builder.comment(
                "Enables synthesis of skills that were successfully scanned with Great Sage.")
                .define("enabled", true);
        // Each tier's minimum is checked on its own. Defaults rise from 15,000 to 80,000 to
        // 500,000, but nothing here stops a Common cost from being set above an Extra or Unique
        // cost.
        COMMON_BASE_COST = builder.comment("Minimum EP consumed by a Common synthesis.")
                .defineInRange("commonBaseEpCost", 15_000, 1_000, 2_000_000_000);
        EXTRA_BASE_COST = builder.comment("Minimum EP consumed by an Extra synthesis.")
                .defineInRange("extraBaseEpCost", 80_000, 5_000, 2_000_000_000);
        UNIQUE_BASE_COST = builder.comment("Minimum EP consumed by a Unique synthesis.")
                .defineInRange("uniqueBaseEpCost", 500_000, 25_000, 2_000_000_000);
        // 10_080 minutes is one week (7 × 24 × 60). Zero is inside the accepted range.
        COMMON_COOLDOWN_MINUTES = builder.comment("Global synthesis cooldown after a Common skill.")
                .defineInRange("commonCooldownMinutes", 15, 0, 10_080);
        EXTRA_COOLDOWN_MINUTES = builder.comment("Global synthesis cooldown after an Extra skill.")
                .defineInRange("extraCooldownMinutes", 45, 0, 10_080);
        UNIQUE_COOLDOWN_MINUTES = builder.comment("Global synthesis cooldown after a Unique skill.")
                .defineInRange("uniqueCooldownMinutes", 180, 0, 10_080);
        // The lower bound of 1 keeps at least one distinct scan in every tier. The seal counts
        // below, by contrast, accept zero.
        COMMON_SCANS = builder.comment("Different scanned creatures required for a Common skill.")
                .defineInRange("commonDistinctScans", 1, 1, 20);
        EXTRA_SCANS = builder.comment("Different scanned creatures required for an Extra skill.")
                .defineInRange("extraDistinctScans", 2, 1, 20);
        UNIQUE_SCANS = builder.comment("Different scanned creatures required for a Unique skill.")
                .defineInRange("uniqueDistinctScans", 3, 1, 20);
        COMMON_SEALS = builder.comment("Basic quest seals consumed by a Common synthesis.")
                .defineInRange("commonBasicSeals", 2, 0, 100);
        EXTRA_SEALS = builder.comment("Medium quest seals consumed by an Extra synthesis.")
                .defineInRange("extraMediumSeals", 2, 0, 100);
        UNIQUE_SEALS = builder.comment("Hard quest seals consumed by a Unique synthesis.")
                .defineInRange("uniqueHardSeals", 4, 0, 100);
        builder.pop();

        builder.push("bossArena");
        BOSS_ARENA_ENABLED = builder.comment("Enables the private boss arena dimension and its selection menu.")
                .define("enabled", true);
        // At 24,000 ticks per day, the upper bound of 2_400_000 ticks equals one hundred Minecraft
        // days.
        BOSS_ARENA_COOLDOWN_TICKS = builder.comment(
                "Delay between arena fights for each player. 24000 ticks is one Minecraft day.")
                .defineInRange("cooldownTicks", 24_000, 0, 2_400_000);
        BOSS_ARENA_MIN_EP = builder.comment(
                "Entities with Tensura existence data at or above this EP are automatically listed.")
                .defineInRange("minimumBossEp", 25_000, 0, 2_000_000_000);
        // The radius is clamped to 12 through 32 whatever the file says, so the default 24 sits
        // inside that band.
        BOSS_ARENA_RADIUS = builder.comment("Interior radius of each private arena cell.")
                .defineInRange("arenaRadius", 24, 12, 32);
        BOSS_ARENA_MAX_BOSSES = builder.comment(
                "Maximum number of registry-discovered bosses sent to the selection menu.")
                .defineInRange("maximumListedBosses", 192, 16, 256);
        // Passing several strings to comment writes each one as its own comment line above the
        // entry in the file.
        BOSS_ARENA_REWARDS = builder.comment("Victory rewards: 1 quest seal (Basic/Medium/Hard from the boss EP: <100k / <1M / 1M+), 2 for the first",
                "victory against a boss type, plus experience.")
                .define("victoryRewards", true);
        HORDE_ENABLED = builder.comment("Horde arena: 10 waves of creatures scaled on your EP.")
                .define("hordeEnabled", true);
        // This bound is in real-time minutes, unlike the arena cooldown above, which is in game
        // ticks. Both have independent ranges.
        HORDE_COOLDOWN_MINUTES = builder.comment("Real-time minutes between two horde runs (counted even while offline).")
                .defineInRange("hordeCooldownMinutes", 60, 0, 10_080);
        // A wave size is kept between 3 and 60 creatures.
        HORDE_MAX_MOBS = builder.comment("Maximum creatures in one wave.")
                .defineInRange("hordeMaxMobsPerWave", 23, 3, 60);
        // The range includes 0, which the entry text uses to switch the automatic return off.
        BOSS_ARENA_AUTO_RETURN_SECONDS = builder.comment(
                "Seconds before the winner is sent home automatically. 0 disables it.")
                .defineInRange("autoReturnSeconds", 15, 0, 600);
        builder.pop();

        builder.push("structureCompass");
        // A chunk is 16 blocks wide, so the accepted 16 to 512 chunks span 256 to 8,192 blocks.
        STRUCTURE_COMPASS_RADIUS_CHUNKS = builder
                .comment("Maximum structure search radius in chunks. 128 chunks equals 2048 blocks.")
                .defineInRange("searchRadiusChunks", 128, 16, 512);
        // At 20 ticks per second, the bounds of 20 and 1,200 ticks mean one second to one minute.
        // The default 100 is five seconds.
        STRUCTURE_COMPASS_COOLDOWN_TICKS = builder
                .comment("Server-enforced delay between structure searches for each player.")
                .defineInRange("searchCooldownTicks", 100, 20, 1_200);
        builder.pop();

        builder.push("multiStageDisintegration");
        builder.comment("Addon adaptation of the multi-stage Disintegration seen in the series. Gameplay numbers only.");
        DISINTEGRATION_STAGE_COST = builder.comment("Magicules consumed for each stacked magic circle.")
                .defineInRange("magiculeCostPerStage", 200_000, 0, 2_000_000_000);
        DISINTEGRATION_STAGE_TICKS = builder.comment("Hold time in ticks needed to add one circle.")
                .defineInRange("ticksPerStage", 50, 10, 400);
        // The mastered hold time has its own 5 to 400 range. Nothing here keeps it at or below
        // ticksPerStage.
        DISINTEGRATION_STAGE_TICKS_MASTERED = builder.comment("Hold time in ticks per circle once the skill is mastered.")
                .defineInRange("ticksPerStageMastered", 30, 5, 400);
        // maxStages and maxStagesMastered are each clamped to 1 through 8 separately, so the file
        // may hold a mastered maximum below the unmastered one.
        DISINTEGRATION_BASE_STAGES = builder.comment("Maximum circles before mastery.")
                .defineInRange("maxStages", 3, 1, 8);
        DISINTEGRATION_MASTERED_STAGES = builder.comment("Maximum circles once mastered.")
                .defineInRange("maxStagesMastered", 5, 1, 8);
        // The D suffixes select the double overload of defineInRange, which returns a DoubleValue.
        // Plain int literals would create an IntValue instead.
        DISINTEGRATION_DAMAGE = builder.comment("Holy damage per damage tick of each pillar (Nightmares' Disintegration uses 350).")
                .defineInRange("holyDamagePerPillar", 300D, 0D, 1_000_000D);
        DISINTEGRATION_RANGE = builder.comment("Targeting distance in blocks.")
                .defineInRange("range", 32, 8, 64);
        DISINTEGRATION_VOLLEY_RADIUS = builder.comment(
                "Radius around the main target searched for extra hostile targets in volley mode.")
                .defineInRange("volleyRadius", 10, 2, 32);
        // Following the two entry texts, releasing three circles with the defaults gives 30 + 3 ×
        // 6 = 48 seconds of cooldown.
        DISINTEGRATION_COOLDOWN_BASE = builder.comment("Cooldown in seconds after a release.")
                .defineInRange("cooldownSeconds", 30, 0, 3_600);
        DISINTEGRATION_COOLDOWN_PER_STAGE = builder.comment("Extra cooldown in seconds per released circle.")
                .defineInRange("cooldownSecondsPerStage", 6, 0, 600);
        // Two thresholds are defined side by side. Which one applies depends on whether the other
        // Disintegration is installed, and that choice is not made in this spec.
        DISINTEGRATION_ACQUIRE_EP = builder.comment(
                "Maximum EP needed, together with a mastered Disintegration (Nightmares), to awaken the skill.")
                .defineInRange("acquireEp", 1_000_000, 0, 2_000_000_000);
        DISINTEGRATION_ACQUIRE_EP_STANDALONE = builder.comment(
                "Maximum EP needed when Nightmares' Disintegration is not installed.")
                .defineInRange("acquireEpWithoutNightmares", 5_000_000, 0, 2_000_000_000);
        builder.pop();

        // This section reuses key names such as range, damage and cooldownSeconds, which stays
        // valid because push gives them distinct paths, for example trueDragonBreath.range and
        // dragonNova.range.
        builder.push("trueDragonBreath");
        builder.comment("True Dragon Breath, intrinsic skill of the True Dragon race (addon adaptation; numbers are gameplay balancing).");
        BREATH_DAMAGE = builder.comment("Elemental damage of a fully charged breath on each creature in the cone.")
                .defineInRange("damage", 1_500D, 0D, 1_000_000D);
        BREATH_MAGICULE_COST = builder.comment("Magicules consumed when the breath is released.")
                .defineInRange("magiculeCost", 60_000, 0, 2_000_000_000);
        BREATH_CHARGE_TICKS = builder.comment("Hold time for a full charge (reduced by Sage, Great Sage, Raphael...).")
                .defineInRange("fullChargeTicks", 50, 5, 400);
        BREATH_RANGE = builder.comment("Length of the breath in blocks.")
                .defineInRange("range", 28, 6, 64);
        BREATH_COOLDOWN_SECONDS = builder.comment("Cooldown after a breath.")
                .defineInRange("cooldownSeconds", 25, 0, 3_600);
        builder.pop();

        builder.push("dragonNova");
        builder.comment("Dragon Nova, intrinsic skill of True Dragons and Dragonoids (addon adaptation of Milim's attack).");
        // The damage ceiling here is 10_000_000, ten times the ceiling used for the other damage
        // entries.
        NOVA_DAMAGE = builder.comment("Damage of a fully charged Dragon Nova at the Normal power level, on each creature in the beam",
                        "or the burst (the old default 2500 is read as the new default 6000).")
                .defineInRange("damage", 6_000D, 0D, 10_000_000D);
        // The multiplier is clamped to 0.1 through 10. Per the text, width scales with its square
        // root, so a multiplier of 4 doubles the width while multiplying damage by 4.
        NOVA_POWER_MULTIPLIER = builder.comment("Server-wide multiplier on Dragon Nova's power (damage, and width / trench size through",
                        "its square root). The player also picks a power level in game with the skill's modes:",
                        "Normal x1, Full power x1.6, Unleashed x2.5, Contained x0.5 (no terrain damage), x5 (cinematic, see fiveMinEp).")
                .defineInRange("powerMultiplier", 1D, 0.1D, 10D);
        NOVA_MAGICULE_COST = builder.comment("Magicules consumed on release at the Normal level (x1 / x1.6 / x2.5 / x0.4 for Contained).")
                .defineInRange("magiculeCost", 300_000, 0, 2_000_000_000);
        NOVA_CHARGE_TICKS = builder.comment("Hold time for a full charge (reduced by Sage, Great Sage, Raphael...).")
                .defineInRange("fullChargeTicks", 70, 10, 600);
        // With the default 112 blocks, the Unleashed factor described in the text gives 112 × 1.25
        // = 140 blocks, which is still under the stated 160 limit.
        NOVA_RANGE = builder.comment("Maximum length of the beam in blocks (Unleashed: x1.25, up to 160; the old default 96 is read as 112).")
                .defineInRange("range", 112, 8, 160);
        NOVA_COOLDOWN_SECONDS = builder.comment("Cooldown after a Dragon Nova.")
                .defineInRange("cooldownSeconds", 90, 0, 3_600);
        NOVA_BREAKS_BLOCKS = builder.comment("Dragon Nova carves a trench in the terrain (only where Tensura allows skill griefing, never in the arena;",
                        "unbreakable blocks and blocks with contents, like chests, are kept).")
                .define("breaksBlocks", true);
        // The per-tick budget is kept between 100 and 50,000 blocks.
        NOVA_BLOCKS_PER_TICK = builder.comment("Blocks removed per tick by the trench (spread over several ticks to avoid lag).")
                .defineInRange("blocksPerTick", 2500, 100, 50_000);
        // The radius is measured in blocks and clamped to 0 through 256. Zero is the value the
        // text reserves for turning protection off.
        NOVA_PROTECT_RESPAWN = builder.comment("Drago Nova never digs or burns within this many blocks (horizontally) of a player's",
                        "respawn point (bed, respawn anchor) or of the world spawn. 0 disables the protection.")
                .defineInRange("protectRespawnRadius", 24, 0, 256);
        NOVA_SCORCH = builder.comment("The rim of the trench burns: flammable blocks catch fire, ground turns to magma / blackstone in places.")
                .define("scorchTerrain", true);
        // Up to 30 seconds, which is 600 ticks at 20 ticks per second.
        NOVA_SUSTAIN_SECONDS = builder.comment("After a full charge, keeping the key held keeps the torrent firing for up to this many seconds",
                        "(it follows your gaze, drains magicules every pulse). 0 disables the sustained beam.")
                .defineInRange("sustainSeconds", 6, 0, 30);
        // Both EP gates in this section are plain thresholds, and each has its own 0 to
        // 2_000_000_000 range.
        NOVA_FIVE_MIN_EP = builder.comment("Base maximum EP needed to use the x5 power level (with its cinematic).")
                .defineInRange("fiveMinEp", 10_000_000, 0, 2_000_000_000);
        NOVA_ACQUIRE_EP = builder.comment("Base maximum EP needed (with a True Dragon or Dragonoid race) to awaken it.")
                .defineInRange("acquireEp", 3_000_000, 0, 2_000_000_000);
        builder.pop();

        builder.push("worldEvents");
        builder.comment("Random world events (addon adaptation of the novel's crises): Orc invasion, beast stampede,",
                "Charybdis awakening. They start near a random player in the Overworld, are announced to everyone, and",
                "reward every player who takes part. Operators can start one with /tpa event start <type>.");
        EVENTS_ENABLED = builder.comment("Random world events.")
                .define("enabled", true);
        // 1,440 minutes is one day, so the checks come at most once every 5 minutes and at least
        // once a day.
        EVENTS_INTERVAL_MINUTES = builder.comment("Minutes between two chances of an event.")
                .defineInRange("intervalMinutes", 75, 5, 1_440);
        // The percentage is clamped to 0 through 100. A value of 0 means no event ever starts by
        // chance.
        EVENTS_CHANCE = builder.comment("Chance (percent) that an event starts when the interval is reached.")
                .defineInRange("chancePercent", 60, 0, 100);
        builder.pop();

        builder.push("hero");
        builder.comment("Hero menu (F6 → Hero), only for True Heroes: second Hero Egg ritual (addon adaptation inspired by",
                "Chloe Aubert), Hero's Awakening skill and hero form.");
        HERO_DOUBLE_EP = builder.comment("Base maximum EP a True Hero needs for the second Hero Egg ritual.")
                .defineInRange("doubleEggEp", 2_000_000, 0, 2_000_000_000);
        // Per mille means thousandths of the maximum. With a maximum of 1,000,000 magicules, the
        // default 1 drains 1,000 per second, and 500 once halved by mastery.
        HERO_DRAIN_PERMILLE = builder.comment("Magicules drained per second by the hero and demon lord forms, in thousandths of the maximum.",
                        "Halved once the form's skill is mastered. The old default 2 is read as 1.")
                .defineInRange("formDrainPermille", 1, 0, 100);
        HERO_SLASH_DAMAGE = builder.comment("Damage of Hero's Radiant Slash.")
                .defineInRange("radiantSlashDamage", 900D, 0D, 1_000_000D);
        // The count may be 0 through 100, and zero is accepted.
        HERO_RITUAL_BOSSES = builder.comment("Bosses worthy of a hero (Tensura tag tensura:boss_for_hero) the True Hero must defeat before the ritual.")
                .defineInRange("ritualBossesNeeded", 1, 0, 100);
        HERO_RITUAL_RAID = builder.comment("The True Hero must also have protected a village (advancement Hero of the Village).")
                .define("ritualNeedsRaid", true);
        HERO_ALLOW_SEED = builder.comment("After the second Hero Egg, a True Hero may also accept a Demon Lord Seed (both at once).")
                .define("allowDemonLordSeed", true);
        builder.pop();

        builder.push("dragonBattleForm");
        builder.comment("Dragon Battle Form: Milim's fighting style (awakening, Milim Eye, Dragon Haki, Drago Buster). Addon adaptation.");
        BATTLE_ACQUIRE_EP = builder.comment("Base maximum EP needed (True Dragon or Dragonoid race).")
                .defineInRange("acquireEp", 1_000_000, 0, 2_000_000_000);
        // This drain uses the same per-mille scale and 0 to 100 bounds as the hero form drain.
        BATTLE_DRAIN_PERMILLE = builder.comment("Magicules drained each second while awakened, per mille of the max magicules.",
                        "Halved once the skill is mastered. The old default 3 is read as 1.")
                .defineInRange("drainPerMillePerSecond", 1, 0, 100);
        // The value stored here is the base damage. The awakened ×1.5 in the text is not applied
        // by this spec.
        BATTLE_HAKI_DAMAGE = builder.comment("Damage of Dragon Haki (x1.5 while awakened).")
                .defineInRange("hakiDamage", 300D, 0D, 1_000_000D);
        BATTLE_BUSTER_DAMAGE = builder.comment("Damage of each Drago Buster star.")
                .defineInRange("busterDamagePerStar", 900D, 0D, 1_000_000D);
        BATTLE_BUSTER_COST = builder.comment("Magicules consumed by Drago Buster.")
                .defineInRange("busterMagiculeCost", 150_000, 0, 2_000_000_000);
        BATTLE_BUSTER_COOLDOWN = builder.comment("Cooldown of Drago Buster in seconds.")
                .defineInRange("busterCooldownSeconds", 30, 0, 3_600);
        builder.pop();

        builder.push("dragonForm");
        builder.comment("Dragon form of the dragon races (addon adaptation). Tier = evolution stage of the race, 1 (lesser) to 5 (divine / True Dragon).");
        // This define has no comment of its own, so the section text set just before it ends up
        // attached to this key.
        DRAGON_FORM_ENABLED = builder.define("enabled", true);
        DRAGON_FORM_BASE_SCALE = builder.comment("Size multiplier of the dragon before the tier bonus.")
                .defineInRange("baseScale", 1.4D, 1.0D, 8.0D);
        // The defaults agree with a base scale plus scalePerTier for each tier: 1.4 + 0.45 × 1 =
        // 1.85 and 1.4 + 0.45 × 5 = 3.65.
        DRAGON_FORM_SCALE_PER_TIER = builder.comment("Extra size per evolution tier (tier 1 = 1.85x, tier 5 = 3.65x by default).")
                .defineInRange("scalePerTier", 0.45D, 0.0D, 4.0D);
        // At the default 10 percent per tier, a tier 5 form means a 50 percent bonus.
        DRAGON_FORM_EP_BOOST_PER_TIER = builder.comment("Max aura and magicule bonus in percent per tier while transformed.")
                .defineInRange("epBoostPercentPerTier", 10, 0, 200);
        DRAGON_FORM_DRAIN_PERMILLE = builder.comment("Magicules drained each second while transformed, in per mille of the max magicules.",
                        "Halved once the Dragon Form skill is mastered. The old default 2 is read as 1.")
                .defineInRange("drainPerMillePerSecond", 1, 0, 100);
        builder.pop();

        builder.push("predationAnalysis");
        builder.comment("Addon adaptation of the light novel: unique skills copied by predation are stored, then analysed over time.");
        PREDATION_ANALYSIS = builder.comment("Store devoured unique skills and analyse them progressively instead of learning them instantly.")
                .define("enabled", true);
        // Using the divisors in the text, the default 600 seconds becomes 600 / 2.4 = 250 seconds
        // with Great Sage, or 600 / 5 = 120 seconds with Raphael.
        PREDATION_ANALYSIS_SECONDS = builder.comment("Online seconds needed to analyse one unique skill without help. Thinking skills divide it",
                        "(about /1.6 with Sage, /2.4 with Great Sage, /5 with Raphael; Thought Acceleration stacks).")
                .defineInRange("analysisSeconds", 600, 10, 86_400);
        // The queue limit is kept between 1 and 32, so at least one stored skill is always
        // allowed.
        PREDATION_ANALYSIS_QUEUE = builder.comment("Maximum number of skills waiting in the stomach at once.")
                .defineInRange("maxStoredSkills", 8, 1, 32);
        builder.pop();

        builder.push("personalSkills");
        builder.comment("Personal Ultimate skills bound to player names (addon adaptation). Case-insensitive.");
        // defineListAllowEmpty accepts an empty list. Each element must pass the instanceof String
        // check, and the List.of default is immutable.
        ABSOLUTE_DEFENSE_OWNERS = builder.comment("Players who own Absolute Defense: 60 s of immortality, 3 min cooldown.")
                .defineListAllowEmpty("absoluteDefenseOwners", List.of("PlayerOne"), o -> o instanceof String);
        TIME_STOP_OWNERS = builder.comment("Players who own Time Stop: everything within 64 blocks freezes, no cooldown, 15 s max.")
                .defineListAllowEmpty("timeStopOwners", List.of("PlayerTwo"), o -> o instanceof String);
        // Magicules per second, clamped to 0 through 2_000_000_000. The same figure serves as the
        // activation cost.
        TIME_STOP_COST = builder.comment("Magicules per second while time is stopped (also the activation cost).")
                .defineInRange("timeStopMagiculesPerSecond", 20_000, 0, 2_000_000_000);
        builder.pop();

        builder.push("compatibility");
        // Both compatibility switches are plain booleans with defaults of true.
        UUA_RIMURU_GENESIS_GUARD = builder.comment("Ultimate Ultimate Addon: ignore cancelled (revived) Rimuru deaths and repeated death events of the same",
                "Rimuru, which otherwise create duplicate Gluttony Ultimate Vessels. Nothing is removed from existing saves.")
                .define("uuaRimuruGenesisGuard", true);
        UUA_RIMURU_GENESIS_ONCE = builder.comment("Ultimate Ultimate Addon: the Rimuru-slayer Ultimate Genesis can only succeed once per player.")
                .define("uuaRimuruGenesisOncePerPlayer", true);
        builder.pop();

        // build freezes the set of entries. Any define added after this call would not be part of
        // SPEC.
        SPEC = builder.build();
    }

    /**
     * The private constructor, together with final, leaves the class as a holder of static handles
     * only.
     */
    private ProgressionConfig() {
    }
}

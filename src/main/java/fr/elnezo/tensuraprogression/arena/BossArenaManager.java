/*
 * Runs per-player fights in a dedicated arena dimension: single boss fights picked from a catalog
 * built by scanning the entity registry, a three-boss Walpurgis chain, and a ten-wave horde mode.
 * Each player gets a fixed cell whose centre comes from their UUID, and per-player state (return
 * position, active boss, cooldowns, horde counters) lives in one compound inside the player's
 * progression data. Starting methods save the return point, build the cell through ArenaGuard and
 * teleport the player in. The event handlers advance waves and chains, grant rewards, schedule the
 * automatic return and tear the cell down. Static collections carry player deaths, overflow loot
 * and followers between ticks or steps.
 */
package fr.elnezo.tensuraprogression.arena;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.network.BossArenaStatePayload;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;
import fr.elnezo.tensuraprogression.quest.QuestDifficulty;
import fr.elnezo.tensuraprogression.skill.SkillFx;
import fr.elnezo.tensuraprogression.world.SpawnScaling;

import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Not instantiable; its state lives in static collections shared by every player and in each
 * player's arena compound.
 */
public final class BossArenaManager {
    /**
     * start and startHorde refuse with dimension_missing when the server has no level for this
     * key.
     */
    public static final ResourceKey<Level> ARENA_LEVEL = ResourceKey.create(
            Registries.DIMENSION, TensuraProgressionAddon.id("boss_arena"));
    /**
     * Key of the per-player compound under PlayerProgressData.root; tag() creates it on first use.
     */
    private static final String ARENA = "boss_arena";
    private static final String RETURN = "return";
    /**
     * Overworld game time at which another boss fight may start; remainingCooldownSeconds compares
     * it with the current overworld game time.
     */
    private static final String READY_AT = "ready_at_game_time";
    private static final String ACTIVE_BOSS = "active_boss";
    private static final String ACTIVE_BOSS_NAME = "active_boss_name";
    /**
     * Markers written on bosses by spawnBoss; onLivingDeath reads them to find the owning player.
     */
    private static final String ENTITY_ARENA_BOSS = "tpa_arena_boss";
    private static final String ENTITY_OWNER = "tpa_arena_owner";
    /**
     * Base height of every cell; all scan boxes span ARENA_Y + MIN_Y to ARENA_Y + MAX_Y.
     */
    private static final int ARENA_Y = 64;
    /**
     * Distance in blocks between neighbouring cell centres on each axis (see arenaCenter).
     */
    private static final int CELL_SPACING = 96;
    /**
     * Listed in the catalog whatever their EP, and kept out of the horde pool.
     */
    private static final Set<String> ALWAYS_ALLOWED = Set.of("minecraft:wither", "minecraft:warden");
    /**
     * Substrings checked against the full lowercase id "namespace:path". One match puts a type in
     * the boss catalog and keeps it out of the horde pool; for example "minecraft:ender_dragon"
     * matches "dragon".
     */
    private static final List<String> BOSS_HINTS = List.of("boss", "wither", "warden", "demon_lord",
            "orc_disaster", "charybdis", "veldora", "velgrynd", "velzard", "rimuru", "milim",
            "hinata", "clayman", "yuuki", "mariabell", "ifrit", "colossus", "leviathan",
            "harbinger", "monstrosity", "ancient_remnant", "ender_guardian", "maledictus",
            "aptrgangr", "scylla", "coralssus", "dragon", "guy_crimson", "diablo",
            "leon_cromwell", "benimaru", "shion", "carillon", "luminous");

    private BossArenaManager() {
    }

    /**
     * Builds the client snapshot. available is true when the player is inside, or when the arena
     * is enabled and its level exists (&& binds tighter than ||). The catalog is sent only to
     * players outside. The horde wave is reported as at least 1 while a horde runs, including the
     * countdown to the first wave, and as 0 when there is none.
     */
    public static BossArenaStatePayload state(ServerPlayer player, String message) {
        ServerLevel level = player.getServer().getLevel(ARENA_LEVEL);
        boolean inside = isInArena(player);
        boolean available = inside || ProgressionConfig.BOSS_ARENA_ENABLED.get() && level != null;
        CompoundTag data = tag(player);
        Entity active = activeBoss(player, level);
        // A boss UUID that no longer resolves to a living entity in the arena level is dropped
        // here, so the UI stops showing that fight.
        if (active == null && data.contains(ACTIVE_BOSS)) clearActive(data);
        // The whole entity registry is scanned again on each call.
        List<BossArenaStatePayload.BossView> bosses = available && !inside ? catalog(player.getServer().overworld())
                .stream().map(BossEntry::view).toList() : List.of();
        return new BossArenaStatePayload(available, inside, active != null, remainingCooldownSeconds(player),
                data.getString(ACTIVE_BOSS_NAME), bosses, hordeCooldownSeconds(player),
                data.contains(HORDE_WAVE) ? Math.max(1, data.getInt(HORDE_WAVE)) : 0,
                data.getInt(HORDE_BEST), HORDE_WAVES,
                Leaderboard.get(player.getServer()).top(5),
                message == null ? "" : message);
    }

    public static String start(ServerPlayer player, String id) {
        return start(player, id, ArenaArchitecture.COLOSSEUM);
    }

    /**
     * Checks run before anything is built or saved: enabled, not already inside, dimension
     * present, cooldown, and an id that matches a catalog entry. Ids cut by the EP filter or the
     * catalog limit therefore cannot be started. The player's data is only touched after the boss
     * has spawned, so a failed spawn leaves the cooldown and return point unchanged.
     */
    private static String start(ServerPlayer player, String id, int mode) {
        if (!ProgressionConfig.BOSS_ARENA_ENABLED.get()) return text("tensura_progression_addon.arena.disabled");
        if (isInArena(player)) return text("tensura_progression_addon.arena.already_inside");
        ServerLevel level = player.getServer().getLevel(ARENA_LEVEL);
        if (level == null) return text("tensura_progression_addon.arena.dimension_missing");
        long cooldown = remainingCooldownSeconds(player);
        if (cooldown > 0) {
            // formatDuration rounds up to whole minutes, so 30 seconds left shows as "1min".
            return Component.translatable("tensura_progression_addon.arena.cooldown_notice",
                    formatDuration(cooldown)).getString();
        }
        // tryParse gives null for a malformed id, which ends as invalid_boss.
        ResourceLocation typeId = ResourceLocation.tryParse(id);
        BossEntry entry = typeId == null ? null : catalog(player.getServer().overworld()).stream()
                .filter(candidate -> candidate.id().equals(typeId))
                .findFirst().orElse(null);
        if (entry == null) return text("tensura_progression_addon.arena.invalid_boss");
        BlockPos center = arenaCenter(player.getUUID());
        // The cell is cleared and rebuilt before the boss spawns, so leftovers from an earlier
        // visit are removed and the new boss is not discarded by that cleanup.
        prepareArena(level, center, mode);
        Mob boss = spawnBoss(level, player, entry.type(), center);
        if (boss == null) return text("tensura_progression_addon.arena.spawn_failed");

        CompoundTag data = tag(player);
        // Drops a leftover chain stage so a plain fight is not read as a Walpurgis stage;
        // startWalpurgis sets stage 1 after this method returns.
        data.remove(WALPURGIS);
        // Must run before the teleport below, because it records the player's current dimension
        // and position.
        saveReturn(player, data);
        data.putUUID(ACTIVE_BOSS, boss.getUUID());
        data.putString(ACTIVE_BOSS_NAME, entry.name());
        // The cooldown starts when the fight starts, not when it ends.
        data.putLong(READY_AT, player.getServer().overworld().getGameTime()
                + ProgressionConfig.BOSS_ARENA_COOLDOWN_TICKS.get());
        ArenaGuard.activate(player.getUUID(), center,
                ProgressionConfig.BOSS_ARENA_RADIUS.get(), mode);
        // The player stands 8 blocks west of the centre facing east (yaw -90), and spawnBoss
        // places the boss 8 blocks east facing west, so they start 16 blocks apart, face to face.
        BlockPos spawn = center.offset(-8, 1, 0);
        player.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, Set.of(), -90.0F, 0.0F);
        player.displayClientMessage(Component.translatable(
                "tensura_progression_addon.arena.started", entry.name()), false);
        return text("tensura_progression_addon.arena.started", entry.name());
    }

    /**
     * The order matters. collectLoot runs before cleanupEntities so items and experience are taken
     * and owned followers are recorded, and cleanup then skips those followers. teleportBack runs
     * before deliverAfterReturn so overflow items and followers arrive at the return point.
     * RETURN_AT is removed so a pending automatic return does not fire again.
     */
    public static String leave(ServerPlayer player) {
        if (!isInArena(player)) return text("tensura_progression_addon.arena.not_inside");
        CompoundTag data = tag(player);
        data.remove(RETURN_AT);
        endHorde(data, false);
        collectLoot(player, arenaCenter(player.getUUID()));
        // player.serverLevel() is the arena level here, because the isInArena check above passed.
        cleanupEntities(player.serverLevel(), arenaCenter(player.getUUID()));
        clearActive(data);
        ArenaGuard.deactivate(player.getUUID());
        teleportBack(player, data);
        deliverAfterReturn(player);
        String message = text("tensura_progression_addon.arena.left");
        player.displayClientMessage(Component.literal(message), false);
        return message;
    }

    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        LivingEntity dead = event.getEntity();
        // Horde kill credit goes to the mob's owner
        String hordeOwner = dead.getPersistentData().getString(ENTITY_HORDE);
        // Credit is counted for every death of a mob tagged with the owner's UUID, whoever dealt
        // the blow, and only while the owner is online. hordeTick compares this count with
        // HORDE_SPAWNED. A malformed UUID string lands in the catch and is ignored.
        if (!hordeOwner.isEmpty() && dead.getServer() != null) {
            try {
                ServerPlayer owner = dead.getServer().getPlayerList()
                        .getPlayer(UUID.fromString(hordeOwner));
                if (owner != null) {
                    CompoundTag horde = tag(owner);
                    horde.putInt(HORDE_KILLS, horde.getInt(HORDE_KILLS) + 1);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        // The owner's own death in the arena ends any horde or chain; their fight is cleared at
        // once, while the entity cleanup is deferred.
        if (dead instanceof ServerPlayer player && isInArena(player)) {
            if (tag(player).contains(HORDE_WAVE)) {
                player.displayClientMessage(Component.translatable(
                        "tensura_progression_addon.horde.defeat",
                        tag(player).getInt(HORDE_WAVE)).withStyle(ChatFormatting.RED), false);
            }
            endHorde(tag(player), false);
            // Death inside the arena ends the fight; the arena is cleaned up a few ticks later
            // (see PENDING_DEATHS)
            tag(player).remove(WALPURGIS);
            // The RETURN compound is copied so the queued entry keeps its own return point; it is
            // due two overworld ticks from now.
            PENDING_DEATHS.add(new PendingDeath(player.getUUID(), player.serverLevel(),
                    arenaCenter(player.getUUID()), tag(player).getCompound(RETURN).copy(),
                    player.getServer().overworld().getGameTime() + 2));
            clearActive(tag(player));
            ArenaGuard.deactivate(player.getUUID());
            // Returning here keeps a player's death from also being handled as a boss death below.
            return;
        }

        CompoundTag entityData = dead.getPersistentData();
        // Only mobs spawned through spawnBoss carry this flag.
        if (!entityData.getBoolean(ENTITY_ARENA_BOSS) || event.isCanceled()) return;
        UUID ownerId;
        try {
            ownerId = UUID.fromString(entityData.getString(ENTITY_OWNER));
        } catch (IllegalArgumentException ignored) {
            return;
        }
        ServerPlayer owner = dead.getServer() == null ? null : dead.getServer()
                .getPlayerList().getPlayer(ownerId);
        if (owner == null) return;
        CompoundTag data = tag(owner);
        // The dead mob must be the owner's current boss; a boss left over from an earlier fight
        // dies without reward.
        if (!data.hasUUID(ACTIVE_BOSS) || !data.getUUID(ACTIVE_BOSS).equals(dead.getUUID())) return;
        clearActive(data);
        owner.displayClientMessage(Component.translatable(
                "tensura_progression_addon.arena.victory", dead.getDisplayName()), false);
        // Read before walpurgisNext, which advances or removes the stage. With stage 1 (first boss
        // dead), wasFinal is false and walpurgisNext spawns the second boss, so intermediate kills
        // give no reward. With stage 3, wasFinal is true, walpurgisNext removes the stage and
        // returns false, and the normal reward plus the chain bonus (3 hard seals, 2000
        // experience) follow.
        boolean wasFinal = data.getInt(WALPURGIS) >= WALPURGIS_ORDER.size();
        if (walpurgisNext(owner, data)) return; // chain continues — the challenge is not over
        reward(owner, data, dead);
        if (wasFinal) {
            data.remove(WALPURGIS);
            data.putInt(WALPURGIS_WINS, data.getInt(WALPURGIS_WINS) + 1);
            PlayerProgressData.addSeals(owner, QuestDifficulty.HARD, 3);
            owner.giveExperiencePoints(2000);
            owner.displayClientMessage(Component.translatable(
                    "tensura_progression_addon.walpurgis.won", data.getInt(WALPURGIS_WINS))
                    .withStyle(ChatFormatting.GOLD), false);
        }
        // Seconds are turned into ticks at 20 per second; a value of 0 turns off the automatic
        // return.
        int returnDelay = ProgressionConfig.BOSS_ARENA_AUTO_RETURN_SECONDS.get();
        if (returnDelay > 0 && isInArena(owner)) {
            data.putLong(RETURN_AT, owner.getServer().overworld().getGameTime() + returnDelay * 20L);
        }
    }

    // ---- Walpurgis Night: three bosses fought in sequence ----

    private static final List<String> WALPURGIS_ORDER = List.of(
            "tensura_progression_addon:clayman",
            "tensura_progression_addon:carillon",
            "tensura_progression_addon:milim_nava");
    /**
     * 1-based position in WALPURGIS_ORDER of the boss being fought; absent or 0 means no chain is
     * running.
     */
    private static final String WALPURGIS = "walpurgis_stage";
    private static final String WINS = "wins";
    /**
     * String list of the distinct entity ids the player has beaten, used to spot first kills in
     * reward.
     */
    private static final String DEFEATED = "defeated";
    private static final String WALPURGIS_WINS = "walpurgis_wins";
    /**
     * Overworld game time at which onPlayerTick calls leave for the player.
     */
    private static final String RETURN_AT = "return_at";

    /**
     * level is the arena level, back a copy of the player's RETURN compound, and at the overworld
     * game time when the entry is due.
     */
    private record PendingDeath(UUID player, ServerLevel level, BlockPos center,
                                CompoundTag back, long at) {
    }

    /**
     * Shared by all players; filled by onLivingDeath and drained by serverTick.
     */
    private static final List<PendingDeath> PENDING_DEATHS = new ArrayList<>();

    /**
     * Handles each queued arena death once it is due. Dropped items and experience orbs in the
     * dead player's cell are moved to the saved return point, and then the rest of the cell is
     * emptied. The two-tick delay set in onLivingDeath lets entities dropped during the death be
     * present when the box is scanned.
     */
    public static void serverTick(ServerTickEvent.Post event) {
        if (PENDING_DEATHS.isEmpty()) return;
        long now = event.getServer().overworld().getGameTime();
        Iterator<PendingDeath> iterator = PENDING_DEATHS.iterator();
        while (iterator.hasNext()) {
            PendingDeath death = iterator.next();
            // Entries not yet due stay queued for a later tick.
            if (now < death.at()) continue;
            iterator.remove();
            // An unknown dimension falls back to the overworld, and a missing position to the
            // world spawn of the chosen level.
            ResourceLocation id = ResourceLocation.tryParse(death.back().getString("dimension"));
            ServerLevel target = id == null ? null
                    : event.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
            if (target == null) target = event.getServer().overworld();
            Vec3 backPos = death.back().contains("x")
                    ? new Vec3(death.back().getDouble("x"), death.back().getDouble("y"), death.back().getDouble("z"))
                    : Vec3.atBottomCenterOf(target.getSharedSpawnPos());
            int half = ArenaArchitecture.extent(ProgressionConfig.BOSS_ARENA_RADIUS.get());
            // This is the same box used by cleanupEntities: ARENA_Y+MIN_Y to ARENA_Y+MAX_Y, with +1 on
            // the max sides so the edge blocks are included.
            AABB area = new AABB(death.center().getX() - half, ARENA_Y + ArenaArchitecture.MIN_Y, death.center().getZ() - half,
                    death.center().getX() + half + 1, ARENA_Y + ArenaArchitecture.MAX_Y + 1, death.center().getZ() + half + 1);
            // Carry the dropped loot and experience back to the return position
            for (var entity : death.level().getEntities((Entity) null, area,
                    candidate -> candidate instanceof ItemEntity || candidate instanceof ExperienceOrb)) {
                // Moved with zero velocity and their current rotation.
                entity.changeDimension(new DimensionTransition(target,
                        backPos, Vec3.ZERO, entity.getYRot(), entity.getXRot(),
                        DimensionTransition.DO_NOTHING));
            }
            // Runs after the transfer, so it only discards what stayed behind, such as the boss or
            // horde mobs; recorded followers are kept.
            cleanupEntities(death.level(), death.center());
        }
    }
    /**
     * Current wave number, 0 during the countdown before the first wave; its presence is what
     * marks a running horde in onPlayerTick.
     */
    private static final String HORDE_WAVE = "horde_wave";
    /**
     * Horde mob deaths credited to the player in the current wave.
     */
    private static final String HORDE_KILLS = "horde_kills";
    /**
     * Mobs that actually entered the level in the current wave.
     */
    private static final String HORDE_SPAWNED = "horde_spawned";
    private static final String HORDE_BEST = "horde_best";
    /**
     * Overworld game time when the next wave spawns; present only during the pause between waves.
     */
    private static final String HORDE_NEXT_AT = "horde_next_at";
    /**
     * Wall-clock milliseconds rather than game ticks, so the horde cooldown also runs while the
     * server or player is offline.
     */
    private static final String HORDE_READY_AT_MS = "horde_ready_at_ms";
    /**
     * Owner UUID string written on each horde mob; it drives kill credit and hordeMobs.
     */
    private static final String ENTITY_HORDE = "tpa_horde_owner";
    public static final int HORDE_WAVES = 10;
    /**
     * Namespaces whose monsters are preferred for the horde pool.
     */
    private static final Set<String> HORDE_MODS = Set.of("tensura",
            "trnightmare", "mysticism", "tensuramoreskills", "traddon", "trorigins");

    /**
     * Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2; an absent key reads
     * as 0 and gives 0.
     */
    private static long hordeCooldownSeconds(ServerPlayer player) {
        long readyAt = tag(player).getLong(HORDE_READY_AT_MS);
        long remaining = readyAt - System.currentTimeMillis();
        return remaining <= 0 ? 0 : (remaining + 999) / 1000;
    }

    /**
     * Same gating as a boss fight, plus the horde's own cooldown, a non-Peaceful arena level and a
     * non-empty mob pool. Unlike the boss cooldown, this one is set as the horde begins.
     */
    public static String startHorde(ServerPlayer player) {
        if (!ProgressionConfig.BOSS_ARENA_ENABLED.get() || !ProgressionConfig.HORDE_ENABLED.get())
            return text("tensura_progression_addon.arena.disabled");
        if (isInArena(player)) return text("tensura_progression_addon.arena.already_inside");
        ServerLevel level = player.getServer().getLevel(ARENA_LEVEL);
        if (level == null) return text("tensura_progression_addon.arena.dimension_missing");
        long cooldown = hordeCooldownSeconds(player);
        if (cooldown > 0) return Component.translatable(
                "tensura_progression_addon.horde.cooldown", formatDuration(cooldown)).getString();
        if (level.getDifficulty() == Difficulty.PEACEFUL)
            return text("tensura_progression_addon.horde.peaceful");
        // Builds the whole pool only to check that at least one monster qualifies.
        if (hordePool(player).isEmpty()) return text("tensura_progression_addon.horde.no_mobs");

        BlockPos center = arenaCenter(player.getUUID());
        prepareArena(level, center);
        CompoundTag data = tag(player);
        clearActive(data); // no standing optional fight during a horde
        saveReturn(player, data);
        // Wave 0 with HORDE_NEXT_AT set makes hordeTick count down before spawning wave 1, here
        // 100 ticks (5 seconds) after the start.
        data.putInt(HORDE_WAVE, 0);
        data.putLong(HORDE_NEXT_AT, player.getServer().overworld().getGameTime() + 100);
        // The horde cooldown starts when the horde begins
        data.putLong(HORDE_READY_AT_MS, System.currentTimeMillis()
                + ProgressionConfig.HORDE_COOLDOWN_MINUTES.get() * 60_000L);
        ArenaGuard.activate(player.getUUID(), center,
                ProgressionConfig.BOSS_ARENA_RADIUS.get());
        // The player starts on the centre block; spawnWave places wave mobs on a ring around it.
        player.teleportTo(level, center.getX() + 0.5, center.getY() + 1, center.getZ() + 0.5, Set.of(), 0.0F, 0.0F);
        player.displayClientMessage(Component.translatable(
                "tensura_progression_addon.horde.started", HORDE_WAVES).withStyle(ChatFormatting.GOLD), false);
        return text("tensura_progression_addon.horde.started", HORDE_WAVES);
    }

    /**
     * Removes only the running counters; HORDE_BEST and HORDE_READY_AT_MS stay, so the record and
     * cooldown outlast the horde. Removing HORDE_WAVE is what stops onPlayerTick from ticking it.
     */
    private static void endHorde(CompoundTag data, boolean victory) {
        data.remove(HORDE_KILLS);
        data.remove(HORDE_SPAWNED);
        data.remove(HORDE_WAVE);
        data.remove(HORDE_NEXT_AT);
    }

    /**
     * A monster type with the base EP used to match it to a wave.
     */
    private record HordeType(EntityType<?> type, double ep) {
    }

    /**
     * Walks the entity registry for summonable MONSTER types and skips boss-like ids and ids
     * containing otherworlder, clone or dummy. A failed EP lookup gives -1: such modded types are
     * dropped, while vanilla ones are kept with EP 0. Types from any other namespace are never
     * used. The result is rebuilt on each call.
     */
    private static List<HordeType> hordePool(ServerPlayer player) {
        ServerLevel level = player.getServer().overworld();
        List<HordeType> modded = new ArrayList<>();
        List<HordeType> vanilla = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (type.getCategory() != MobCategory.MONSTER || !type.canSummon()) continue;
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            String path = id.toString().toLowerCase(Locale.ROOT);
            if (BOSS_HINTS.stream().anyMatch(path::contains) || ALWAYS_ALLOWED.contains(path)
                    || path.contains("otherworlder") || path.contains("clone") || path.contains("dummy")) continue;
            double ep;
            try {
                ep = SpawnScaling.baseEntityEp(level, type);
            } catch (RuntimeException exception) {
                ep = -1;
            }
            if (HORDE_MODS.contains(id.getNamespace())) {
                if (ep >= 0) modded.add(new HordeType(type, ep));
            } else if (id.getNamespace().equals("minecraft")) {
                vanilla.add(new HordeType(type, Math.max(0, ep)));
            }
        }
        // Fall back to vanilla monsters when fewer than four modded ones qualify
        List<HordeType> pool = modded.size() >= 4 ? modded : vanilla;
        // Ascending EP order is what lets spawnWave take the last qualifying type as the strongest
        // elite.
        pool.sort(Comparator.comparingDouble(HordeType::ep));
        return pool;
    }

    /**
     * Living entities in the player's cell box that carry this player's horde tag; mobs that
     * wandered out of the box are not counted.
     */
    private static List<Entity> hordeMobs(ServerPlayer player) {
        BlockPos center = arenaCenter(player.getUUID());
        int half = ArenaArchitecture.extent(ProgressionConfig.BOSS_ARENA_RADIUS.get());
        AABB area = new AABB(center.getX() - half, ARENA_Y + ArenaArchitecture.MIN_Y, center.getZ() - half,
                center.getX() + half + 1, ARENA_Y + ArenaArchitecture.MAX_Y + 1, center.getZ() + half + 1);
        String owner = player.getUUID().toString();
        return player.serverLevel().getEntities((Entity) null, area, entity -> entity.isAlive()
                && owner.equals(entity.getPersistentData().getString(ENTITY_HORDE)));
    }

    /**
     * Called every 20 ticks from onPlayerTick and acts as a small state machine. While tagged mobs
     * live it only re-aims them and shows the status. When the cell is empty right after a wave,
     * it settles that wave and either ends the horde or schedules the next one. During the pause
     * it shows a countdown, and when the pause ends it spawns the next wave.
     */
    private static void hordeTick(ServerPlayer player, CompoundTag data) {
        int wave = data.getInt(HORDE_WAVE);
        long now = player.getServer().overworld().getGameTime();
        List<Entity> mobs = hordeMobs(player);
        if (!mobs.isEmpty()) {
            for (Entity entity : mobs) {
                // Mobs that lost or never had a target are pointed back at the player.
                if (entity instanceof Mob mob && mob.getTarget() == null) mob.setTarget(player);
            }
            player.displayClientMessage(Component.translatable(
                    "tensura_progression_addon.horde.status", wave, HORDE_WAVES, mobs.size())
                    .withStyle(ChatFormatting.GOLD), true);
            return;
        }
        // Wave above 0 with no HORDE_NEXT_AT means a wave was running and has just emptied.
        // Setting HORDE_NEXT_AT below keeps the same wave from being settled again on the next
        // call.
        if (wave > 0 && !data.contains(HORDE_NEXT_AT)) {
            // Wave cleared — rewarded only if the player's kills cover every spawned mob
            if (data.getInt(HORDE_KILLS) >= data.getInt(HORDE_SPAWNED)) hordeReward(player, data, wave);
            else {
                player.displayClientMessage(Component.translatable(
                        "tensura_progression_addon.horde.no_reward", wave)
                        .withStyle(ChatFormatting.GRAY), false);
            }
            if (wave >= HORDE_WAVES) {
                endHorde(data, true);
                player.displayClientMessage(Component.translatable(
                        "tensura_progression_addon.horde.victory", HORDE_WAVES)
                        .withStyle(ChatFormatting.GOLD), false);
                // Schedule the automatic return after the final wave
                int returnAfter = ProgressionConfig.BOSS_ARENA_AUTO_RETURN_SECONDS.get();
                if (returnAfter > 0) data.putLong(RETURN_AT, now + returnAfter * 20L);
                return;
            }
            // A 5-second pause (100 ticks) before the next wave.
            data.putLong(HORDE_NEXT_AT, now + 5 * 20L);
        }
        long next = data.getLong(HORDE_NEXT_AT);
        if (now < next) {
            // Seconds are rounded up: 35 ticks left shows as (35 + 19) / 20 = 2.
            player.displayClientMessage(Component.translatable(
                    "tensura_progression_addon.horde.next", wave + 1, HORDE_WAVES, (next - now + 19) / 20)
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        // Counters are reset before spawning, and HORDE_SPAWNED is stored from the number of mobs
        // actually added.
        data.remove(HORDE_NEXT_AT);
        data.putInt(HORDE_WAVE, wave + 1);
        data.putInt(HORDE_KILLS, 0);
        int count = spawnWave(player, wave + 1);
        data.putInt(HORDE_SPAWNED, count);
        // A wave that could not be spawned ends the horde
        if (count == 0) {
            endHorde(data, false);
            player.displayClientMessage(Component.translatable(
                    "tensura_progression_addon.horde.no_mobs").withStyle(ChatFormatting.RED), false);
        }
    }

    /**
     * The target EP grows with the wave: target = max(1000, player max EP) × (0.05 + 0.10 × wave).
     * For a player with 20,000 EP on wave 3 that is 7,000, so types between 1,750 and 10,500 EP
     * qualify. The return value counts mobs actually added, including the elite, while the chat
     * line shows the planned ring count.
     */
    private static int spawnWave(ServerPlayer player, int wave) {
        List<HordeType> pool = hordePool(player);
        if (pool.isEmpty()) return 0;
        double playerEp = Math.max(1000.0, EnergyHelper.getMaxEP(player));
        double target = playerEp * (0.05 + 0.10 * wave);
        // Prefer mobs near this wave's target EP; otherwise take the four closest ones
        List<HordeType> wanted = pool.stream()
                .filter(type -> type.ep() >= target * 0.25 && type.ep() <= target * 1.5).toList();
        // With fewer than two types in the window, the four closest by log ratio are used, so a
        // type at twice the target is as close as one at half of it.
        if (wanted.size() < 2) {
            wanted = pool.stream()
                    .sorted(Comparator.comparingDouble(type -> Math.abs(
                            Math.log((type.ep() + 1) / (target + 1)))))
                    .limit(4).toList();
        }
        // 3 + 2 × wave mobs, capped by config: wave 1 gives 5, and wave 10 gives 23 before the
        // cap.
        int count = Math.min(ProgressionConfig.HORDE_MAX_MOBS.get(), 3 + 2 * wave);
        ServerLevel level = player.serverLevel();
        BlockPos center = arenaCenter(player.getUUID());
        // Mobs spawn this many blocks from the centre, e.g. 26 for a radius of 30.
        int ring = ProgressionConfig.BOSS_ARENA_RADIUS.get() - 4;
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            // Types are drawn at random with repeats, so a wave can hold several of the same
            // monster.
            HordeType type = wanted.get(player.getRandom().nextInt(wanted.size()));
            // Angles are spread evenly around the circle, each shifted by up to 0.3 radians of
            // jitter.
            double angle = Math.PI * 2 * i / count + player.getRandom().nextDouble() * 0.3;
            BlockPos spawn = center.offset((int) Math.round(Math.cos(angle) * ring), 1,
                    (int) Math.round(Math.sin(angle) * ring));
            if (spawnHordeMob(level, player, type.type(), spawn, false)) spawned++;
        }
        // Elites come on waves 5 and 10.
        if (wave == HORDE_WAVES || wave % 5 == 0) {
            // The elite spawns at the centre of the ring
            HordeType elite = pool.stream().filter(type -> type.ep() <= playerEp * 1.5)
                    .reduce((first, second) -> second).orElse(pool.getFirst());
            if (spawnHordeMob(level, player, elite.type(), center.offset(0, 1, 0), true)) spawned++;
        }
        if (spawned == 0) return 0;
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 1.5F, 1.0F);
        player.displayClientMessage(Component.translatable(
                "tensura_progression_addon.horde.wave", wave, HORDE_WAVES, count)
                .withStyle(ChatFormatting.RED), false);
        return spawned;
    }

    /**
     * Creates the entity at the block's centre with a random yaw and tags it with the owner before
     * it is added, so its death is credited. Mobs are made persistent so they do not despawn, and
     * they are aimed at the player. Exceptions from a type's constructor are logged at debug level
     * and count as a failed spawn.
     */
    private static boolean spawnHordeMob(ServerLevel level, ServerPlayer player, EntityType<?> type, BlockPos where, boolean elite) {
        try {
            Entity entity = type.create(level, instance -> {
            }, where, MobSpawnType.EVENT, false, false);
            if (entity == null) return false;
            entity.moveTo(where.getX() + 0.5, where.getY(), where.getZ() + 0.5,
                    player.getRandom().nextFloat() * 360.0F, 0.0F);
            entity.getPersistentData().putString(ENTITY_HORDE, player.getUUID().toString());
            if (entity instanceof Mob mob) {
                mob.setPersistenceRequired();
                mob.setTarget(player);
                if (elite) {
                    // Elite buffs last 12000 ticks (10 minutes); amplifier 1 is level II.
                    mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 12000, 0));
                    mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 12000, 1));
                    mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 12000, 1));
                    mob.setCustomName(Component.translatable(
                            "tensura_progression_addon.horde.elite", mob.getType().getDescription())
                            .withStyle(ChatFormatting.GOLD));
                }
            }
            // A refused add counts as a failure, so the caller's spawned count leaves it out.
            if (!level.addFreshEntity(entity)) return false;
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, where.getX() + 0.5,
                    where.getY() + 1, where.getZ() + 0.5, 20, 0.4, 0.8, 0.4, 0.02);
            return true;
        } catch (RuntimeException exception) {
            TensuraProgressionAddon.LOGGER.debug("Horde mob {} refused to spawn",
                    BuiltInRegistries.ENTITY_TYPE.getKey(type), exception);
            return false;
        }
    }

    /**
     * Pays 40 experience per wave number (400 on wave 10). Seals come on waves 3 and 5 (basic), 7
     * (medium) and 10 (hard plus one extra medium), and the best wave and leaderboard are updated
     * on every rewarded wave.
     */
    private static void hordeReward(ServerPlayer player, CompoundTag data, int wave) {
        data.putInt(HORDE_BEST, Math.max(data.getInt(HORDE_BEST), wave));
        Leaderboard.get(player.getServer())
                .recordHorde(player, wave);
        int xp = 40 * wave;
        player.giveExperiencePoints(xp);
        QuestDifficulty seal = switch (wave) {
            case 3, 5 -> QuestDifficulty.BASIC;
            case 7 -> QuestDifficulty.MEDIUM;
            case HORDE_WAVES -> QuestDifficulty.HARD;
            default -> null;
        };
        if (seal != null) {
            PlayerProgressData.addSeals(player, seal, 1);
            if (wave == HORDE_WAVES) PlayerProgressData.addSeals(player, QuestDifficulty.MEDIUM, 1);
            player.displayClientMessage(Component.translatable(
                    "tensura_progression_addon.horde.reward_seal", wave, xp,
                    Component.translatable("tensura_progression_addon.quest.difficulty." + seal.id()))
                    .withStyle(ChatFormatting.GOLD), false);
        } else {
            player.displayClientMessage(Component.translatable(
                    "tensura_progression_addon.horde.reward", wave, xp).withStyle(ChatFormatting.YELLOW), false);
        }
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.2F);
    }

    /**
     * Items that did not fit in the inventory during collectLoot, keyed by player, until
     * deliverAfterReturn drops them.
     */
    private static final Map<UUID, List<ItemStack>> PENDING_DROPS = new HashMap<>();
    // Arena followers (summons, tamed...) that were recalled out of it on leaving
    private static final Map<UUID, List<Entity>> FOLLOWERS = new HashMap<>();

    /**
     * Runs after the return teleport, so dropped stacks land at the player's new position. Only
     * followers still alive and in another level are moved; the entries are removed from both maps
     * either way.
     */
    private static void deliverAfterReturn(ServerPlayer player) {
        List<ItemStack> drops = PENDING_DROPS.remove(player.getUUID());
        if (drops != null) {
            for (ItemStack stack : drops) player.drop(stack, false);
        }
        List<Entity> follow = FOLLOWERS.remove(player.getUUID());
        if (follow == null) return;
        // Bring the recalled followers next to the player
        for (Entity entity : follow) {
            if (entity.isAlive() && entity.level() != player.level()) {
                entity.teleportTo(player.serverLevel(), player.getX(), player.getY(), player.getZ(),
                        Set.of(), entity.getYRot(), entity.getXRot());
            }
        }
    }

    /**
     * The stored stage is 1-based, so it also indexes the next boss: stage 1 picks the second
     * entry and becomes 2. Returns true only when the next boss spawned. Any failure (unknown
     * type, missing level, player gone, refused spawn) clears the chain and returns false, so the
     * caller rewards the kill as an ordinary win.
     */
    private static boolean walpurgisNext(ServerPlayer player, CompoundTag data) {
        int stage = data.getInt(WALPURGIS);
        if (stage <= 0) return false;
        if (stage >= WALPURGIS_ORDER.size()) {
            data.remove(WALPURGIS);
            return false;
        }
        ResourceLocation id = ResourceLocation.tryParse(WALPURGIS_ORDER.get(stage));
        EntityType<?> type = id == null ? null
                : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        ServerLevel level = player.getServer().getLevel(ARENA_LEVEL);
        if (type == null || level == null || !isInArena(player)) {
            data.remove(WALPURGIS);
            return false;
        }
        // The next boss spawns in the same cell without a rebuild or cleanup between stages.
        Mob next = spawnBoss(level, player, type, arenaCenter(player.getUUID()));
        if (next == null) {
            data.remove(WALPURGIS);
            return false;
        }
        data.putUUID(ACTIVE_BOSS, next.getUUID());
        data.putString(ACTIVE_BOSS_NAME, next.getDisplayName().getString());
        data.putInt(WALPURGIS, stage + 1);
        // Restores 30% of the player's maximum health between stages.
        player.heal(player.getMaxHealth() * 0.3F);
        player.displayClientMessage(Component.translatable(
                "tensura_progression_addon.walpurgis.next", stage + 1, WALPURGIS_ORDER.size(),
                next.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return true;
    }

    /**
     * start reports only a message, so success is judged afterwards from an active boss UUID and
     * the player being in the arena. Stage 1 is written after start returns, because start itself
     * removes the stage. The first boss must appear in the catalog for start to accept it.
     */
    public static String startWalpurgis(ServerPlayer player) {
        String result = start(player, WALPURGIS_ORDER.get(0), ArenaArchitecture.WALPURGIS);
        if (tag(player).hasUUID(ACTIVE_BOSS) && isInArena(player)) {
            tag(player).putInt(WALPURGIS, 1);
            player.displayClientMessage(Component.translatable("tensura_progression_addon.walpurgis.begin")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }
        return result;
    }

    /**
     * Spawns the boss 8 blocks east of the centre and 1 up, facing west, flags it as an arena boss
     * with the owner's UUID and makes it persistent. Returns null when the type is not a Mob, the
     * level refuses it, or construction throws.
     */
    private static Mob spawnBoss(ServerLevel level, ServerPlayer player, EntityType<?> type, BlockPos center) {
        BlockPos spawn = center.offset(8, 1, 0);
        try {
            Entity entity = type.create(level, instance -> {
            }, spawn, MobSpawnType.EVENT, false, false);
            if (!(entity instanceof Mob boss)) return null;
            boss.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 90.0F, 0.0F);
            boss.setPersistenceRequired();
            boss.getPersistentData().putBoolean(ENTITY_ARENA_BOSS, true);
            boss.getPersistentData().putString(ENTITY_OWNER, player.getUUID().toString());
            return level.addFreshEntity(boss) ? boss : null;
        } catch (RuntimeException exception) {
            TensuraProgressionAddon.LOGGER.warn("Boss {} refused arena spawning",
                    BuiltInRegistries.ENTITY_TYPE.getKey(type), exception);
            return null;
        }
    }

    /**
     * Wins and the leaderboard are updated even when rewards are turned off. EP is the larger of
     * the type's base EP and the dead mob's max EP; a failed lookup gives 0 and therefore basic
     * seals. The seal tier is hard from 1,000,000 EP and medium from 100,000. A first kill of a
     * type pays two seals and any later kill one.
     */
    private static void reward(ServerPlayer player, CompoundTag data, LivingEntity dead) {
        int wins = data.getInt(WINS) + 1;
        data.putInt(WINS, wins);
        Leaderboard.get(player.getServer()).recordBossWin(player);
        if (!ProgressionConfig.BOSS_ARENA_REWARDS.get()) return;
        double ep;
        try {
            ep = Math.max(SpawnScaling.baseEntityEp(
                    player.getServer().overworld(), dead.getType()), EnergyHelper.getMaxEP(dead));
        } catch (RuntimeException exception) {
            ep = 0;
        }
        QuestDifficulty seal = ep >= 1_000_000 ? QuestDifficulty.HARD
                : ep >= 100_000 ? QuestDifficulty.MEDIUM : QuestDifficulty.BASIC;
        String id = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(dead.getType()));
        // getList returns a fresh list when the key is absent, so the put below is what stores the
        // first entry.
        ListTag defeated = data.getList(DEFEATED, Tag.TAG_STRING);
        boolean first = true;
        for (int i = 0; i < defeated.size(); i++) {
            if (id.equals(defeated.getString(i))) first = false;
        }
        if (first && defeated.size() < 512) {
            defeated.add(StringTag.valueOf(id));
            data.put(DEFEATED, defeated);
        }
        int rewardCount = first ? 2 : 1;
        PlayerProgressData.addSeals(player, seal, rewardCount);
        // Experience is 60 + EP / 2000, capped at 1500: 200,000 EP gives 160, and the cap is
        // reached at 2,880,000 EP.
        int xp = (int) Math.min(1500, 60 + ep / 2000.0);
        player.giveExperiencePoints(xp);
        player.displayClientMessage(Component.translatable(
                first ? "tensura_progression_addon.arena.reward_first" : "tensura_progression_addon.arena.reward",
                rewardCount, Component.translatable("tensura_progression_addon.quest.difficulty." + seal.id()),
                xp, wins, defeated.size()).withStyle(ChatFormatting.GOLD), false);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1.0F, 1.0F);
        SkillFx.send(player,
                new SkillFxPayload(SkillFxPayload.ACQUIRE,
                        player.getId(), player.getId(), 1, 60, player.getRandom().nextLong(), 0, 0));
    }

    /**
     * Runs once every 20 ticks per player. A running horde is ticked only while the player is
     * alive and in the arena; otherwise it is ended. A pending automatic return is cancelled once
     * the player is out of the arena, counted down on the action bar while inside, and carried out
     * through leave when due.
     */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        // Reads through getCompound without tag(), so players who never used the arena do not get
        // an empty arena compound written for them.
        CompoundTag root = PlayerProgressData.root(player).getCompound(ARENA);
        if (root.contains(HORDE_WAVE)) {
            if (isInArena(player) && player.isAlive()) hordeTick(player, tag(player));
            else endHorde(tag(player), false);
        }
        if (!root.contains(RETURN_AT)) return;
        if (!isInArena(player)) {
            tag(player).remove(RETURN_AT);
            return;
        }
        // left is in ticks; the display rounds it up to seconds, so 21 ticks shows 2.
        long left = root.getLong(RETURN_AT) - player.getServer().overworld().getGameTime();
        if (left > 0) {
            player.displayClientMessage(Component.translatable(
                    "tensura_progression_addon.arena.returning", (left + 19) / 20)
                    .withStyle(ChatFormatting.GOLD), true);
            return;
        }
        tag(player).remove(RETURN_AT);
        leave(player);
    }

    /**
     * Empties the owner's cell without teleporting them, so RETURN stays saved.
     */
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isInArena(player)) return;
        // Clean up the arena instance when its owner logs out
        endHorde(tag(player), false);
        // As in leave, loot is collected and followers recorded before cleanup discards the rest.
        collectLoot(player, arenaCenter(player.getUUID()));
        cleanupEntities(player.serverLevel(), arenaCenter(player.getUUID()));
        clearActive(tag(player));
        ArenaGuard.deactivate(player.getUUID());
    }

    /**
     * Lists every summonable type except the player that is always allowed, reaches the configured
     * minimum EP, or has a boss-like id; an EP lookup failure gives -1. Entries are sorted by
     * namespace, then by name ignoring case, and then cut to the smaller of 256 and the configured
     * maximum, so namespaces late in the alphabet are the first to be cut.
     */
    private static List<BossEntry> catalog(ServerLevel level) {
        List<BossEntry> found = new ArrayList<>();
        double minimumEp = ProgressionConfig.BOSS_ARENA_MIN_EP.get();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (id == null || !type.canSummon() || id.equals(ResourceLocation.withDefaultNamespace("player"))) continue;
            double ep;
            try {
                ep = SpawnScaling.baseEntityEp(level, type);
            } catch (RuntimeException exception) {
                ep = -1.0;
            }
            String key = id.toString().toLowerCase(Locale.ROOT);
            boolean namedBoss = BOSS_HINTS.stream().anyMatch(key::contains);
            if (!ALWAYS_ALLOWED.contains(key) && ep < minimumEp && !namedBoss) continue;
            String name = type.getDescription().getString();
            // Types whose translated name is blank are shown by their id path.
            if (name.isBlank()) name = id.getPath();
            found.add(new BossEntry(id, type, name, id.getNamespace(), ep));
        }
        found.sort(Comparator.comparing(BossEntry::source)
                .thenComparing(BossEntry::name, String.CASE_INSENSITIVE_ORDER));
        int limit = Math.min(256, ProgressionConfig.BOSS_ARENA_MAX_BOSSES.get());
        return found.size() <= limit ? found : List.copyOf(found.subList(0, limit));
    }

    private static void prepareArena(ServerLevel level, BlockPos center) {
        prepareArena(level, center, ArenaArchitecture.COLOSSEUM);
    }

    /**
     * Entities are cleared before ArenaGuard builds the structure, so nothing left from a previous
     * visit remains inside.
     */
    private static void prepareArena(ServerLevel level, BlockPos center, int style) {
        int radius = ProgressionConfig.BOSS_ARENA_RADIUS.get();
        cleanupEntities(level, center);
        ArenaGuard.build(level, center, radius, style);
    }

    /**
     * Deterministic, so a player gets the same cell in every session. Two 16-bit signed slices of
     * the mixed UUID bits give x and z in -32768..32767, so cell centres run from -3,145,728 to
     * 3,145,632 on each axis in steps of 96.
     */
    private static BlockPos arenaCenter(UUID player) {
        long mixed = player.getMostSignificantBits() ^ Long.rotateLeft(player.getLeastSignificantBits(), 23);
        int x = (short) (mixed & 0xFFFF);
        int z = (short) ((mixed >>> 16) & 0xFFFF);
        return new BlockPos(x * CELL_SPACING, ARENA_Y, z * CELL_SPACING);
    }

    /**
     * Discards every non-player entity in the cell box, including items and the boss, except
     * entities recorded in FOLLOWERS. The box adds 1 on each max side so the edge blocks are
     * included.
     */
    private static void cleanupEntities(ServerLevel level, BlockPos center) {
        int half = ArenaArchitecture.extent(ProgressionConfig.BOSS_ARENA_RADIUS.get());
        AABB area = new AABB(center.getX() - half, ARENA_Y + ArenaArchitecture.MIN_Y, center.getZ() - half,
                center.getX() + half + 1, ARENA_Y + ArenaArchitecture.MAX_Y + 1, center.getZ() + half + 1);
        Set<Entity> keep = new HashSet<>();
        FOLLOWERS.values().forEach(keep::addAll); // recalled summons must not be deleted
        for (Entity entity : level.getEntities((Entity) null, area,
                candidate -> !(candidate instanceof ServerPlayer) && !keep.contains(candidate))) {
            entity.discard();
        }
    }

    /**
     * Copies each item stack into the inventory. Inventory.add shrinks the stack by what fits, so
     * a non-empty remainder goes to PENDING_DROPS, and the item entity is discarded in both cases.
     * Experience orbs turn straight into points. The player's owned entities are only recorded
     * here; deliverAfterReturn moves them.
     */
    private static void collectLoot(ServerPlayer player, BlockPos center) {
        int half = ArenaArchitecture.extent(ProgressionConfig.BOSS_ARENA_RADIUS.get());
        AABB area = new AABB(center.getX() - half, ARENA_Y + ArenaArchitecture.MIN_Y, center.getZ() - half,
                center.getX() + half + 1, ARENA_Y + ArenaArchitecture.MAX_Y + 1, center.getZ() + half + 1);
        for (Entity entity : player.serverLevel().getEntities((Entity) null, area,
                other -> !(other instanceof ServerPlayer))) {
            if (entity instanceof ItemEntity item && item.isAlive()) {
                ItemStack stack = item.getItem().copy();
                if (!player.getInventory().add(stack) && !stack.isEmpty()) {
                    // Inventory full: the rest is delivered right after the return teleport
                    PENDING_DROPS.computeIfAbsent(player.getUUID(), key -> new ArrayList<>()).add(stack);
                }
                item.discard();
            } else if (entity instanceof ExperienceOrb orb && orb.isAlive()) {
                player.giveExperiencePoints(orb.getValue());
                orb.discard();
            } else if (entity instanceof OwnableEntity owned
                    && player.getUUID().equals(owned.getOwnerUUID())) {
                // The player's own summons and tame companions follow them out
                FOLLOWERS.computeIfAbsent(player.getUUID(), key -> new ArrayList<>()).add(entity);
            }
        }
    }

    /**
     * Rounds remaining ticks up to seconds: 30 ticks gives (30 + 19) / 20 = 2; an absent key reads
     * as 0 and gives 0.
     */
    private static long remainingCooldownSeconds(ServerPlayer player) {
        long ready = tag(player).getLong(READY_AT);
        long now = player.getServer().overworld().getGameTime();
        return (Math.max(0, ready - now) + 19) / 20;
    }

    /**
     * Records dimension id, position and rotation, overwriting any earlier return point.
     */
    private static void saveReturn(ServerPlayer player, CompoundTag data) {
        CompoundTag back = new CompoundTag();
        back.putString("dimension", player.level().dimension().location().toString());
        back.putDouble("x", player.getX());
        back.putDouble("y", player.getY());
        back.putDouble("z", player.getZ());
        back.putFloat("yaw", player.getYRot());
        back.putFloat("pitch", player.getXRot());
        data.put(RETURN, back);
    }

    /**
     * Falls back to one block above the overworld's shared spawn when the saved dimension no
     * longer resolves, then removes RETURN in both cases.
     */
    private static void teleportBack(ServerPlayer player, CompoundTag data) {
        CompoundTag back = data.getCompound(RETURN);
        ResourceLocation dimensionId = ResourceLocation.tryParse(back.getString("dimension"));
        ServerLevel level = dimensionId == null ? null : player.getServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, dimensionId));
        if (level == null) {
            // Unknown return dimension: fall back to the world spawn
            ServerLevel overworld = player.getServer().overworld();
            BlockPos spawn = overworld.getSharedSpawnPos();
            player.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY() + 1.0, spawn.getZ() + 0.5,
                    Set.of(), player.getYRot(), player.getXRot());
        } else {
            player.teleportTo(level, back.getDouble("x"), back.getDouble("y"),
                    back.getDouble("z"), Set.of(), back.getFloat("yaw"), back.getFloat("pitch"));
        }
        data.remove(RETURN);
    }

    /**
     * Null when the level is missing, no boss is recorded, or the UUID no longer points to a
     * living entity in the arena level.
     */
    private static Entity activeBoss(ServerPlayer player, ServerLevel level) {
        CompoundTag data = tag(player);
        if (level == null || !data.hasUUID(ACTIVE_BOSS)) return null;
        Entity entity = level.getEntity(data.getUUID(ACTIVE_BOSS));
        return entity != null && entity.isAlive() ? entity : null;
    }

    private static void clearActive(CompoundTag data) {
        data.remove(ACTIVE_BOSS);
        data.remove(ACTIVE_BOSS_NAME);
    }

    /**
     * True in any cell of the arena dimension, not only in the player's own cell.
     */
    private static boolean isInArena(ServerPlayer player) {
        return player.level().dimension().equals(ARENA_LEVEL);
    }

    /**
     * getCompound returns a detached empty tag when the key is absent, so it is stored in the root
     * first; otherwise writes to it would be lost.
     */
    private static CompoundTag tag(ServerPlayer player) {
        CompoundTag save = PlayerProgressData.root(player);
        CompoundTag data = save.getCompound(ARENA);
        if (!save.contains(ARENA)) save.put(ARENA, data);
        return data;
    }

    /**
     * Resolves the translation on the server into a plain string.
     */
    private static String text(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /**
     * Rounds up to whole minutes: 61 seconds gives "2min", 3700 seconds gives 62 minutes, shown as
     * "1h 02min", and 0 gives "0min".
     */
    private static String formatDuration(long seconds) {
        long totalMinutes = (seconds + 59) / 60;
        long hours = totalMinutes / 60;
        long minutes = totalMinutes % 60;
        return hours > 0
                ? "%dh %02dmin".formatted(hours, minutes)
                : "%dmin".formatted(minutes);
    }

    /**
     * source is the id's namespace and is the first sort key; ep is -1 when the lookup failed.
     */
    private record BossEntry(ResourceLocation id, EntityType<?> type, String name,
                             String source, double ep) {
        private BossArenaStatePayload.BossView view() {
            return new BossArenaStatePayload.BossView(id.toString(), name, source, ep);
        }
    }
}

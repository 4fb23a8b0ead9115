/*
 * Runs at most one world event at a time in the overworld. Once per second, the server tick either
 * advances the running event or, when none is running, rolls a configured chance at a configured
 * interval to start a random kind near a random eligible player. Starting fills the single shared
 * Active state, spawns the first wave and announces it. Later checks prune lost mobs, refresh a
 * boss bar, and advance waves until the last wave is cleared, which rewards killers, or the
 * deadline passes, which discards the leftovers. Death events feed kill counts, and server stop
 * resets the static state.
 */
package fr.elnezo.tensuraprogression.world;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;
import fr.elnezo.tensuraprogression.quest.QuestDifficulty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Événements monde : déclenchement aléatoire périodique, vagues de mobs Tensura près d'un joueur
 * (overworld uniquement), barre de boss, et récompense en scellés pour les participants.
 */
public final class WorldEventManager {

    /**
     * Declaration order matters: Kind.values() drives both the random pick in tick and the
     * subcommands registered under start.
     */
    private enum Kind {
        ORC_INVASION, STAMPEDE, CHARYBDIS
    }

    /**
     * Types are cycled by spawn index, so a stampede wave of 10 with two types spawns 5 of each,
     * alternating.
     */
    private record Wave(List<String> types, int count) {
    }

    /**
     * Each kind maps to its ordered wave list, indexed by Active.wave, and the last entry is the
     * final wave. Every type id listed must exist in the entity registry, or known() blocks that
     * kind.
     */
    private static final Map<Kind, List<Wave>> WAVES = Map.of(
            Kind.ORC_INVASION, List.of(
                    new Wave(List.of("tensura:orc"), 8),
                    new Wave(List.of("tensura:orc"), 12),
                    new Wave(List.of("tensura:orc_lord"), 1)),
            Kind.STAMPEDE, List.of(
                    new Wave(List.of("tensura:direwolf", "tensura:hound_dog"), 10),
                    new Wave(List.of("tensura:direwolf", "tensura:hound_dog"), 14)),
            Kind.CHARYBDIS, List.of(new Wave(List.of("tensura:charybdis"), 1)));

    /**
     * Holds the state of the one running event. mobs holds the still-counted mobs of the current
     * wave, and lastPos holds their last seen block positions, used to tell an unloaded mob from a
     * dead one.
     */
    private static final class Active {
        Kind kind;
        ServerLevel level;
        BlockPos center;
        int wave;
        /**
         * Absolute game time after which the event expires, covering all waves together.
         */
        long deadline;
        final Set<UUID> mobs = new HashSet<>();
        final java.util.Map<UUID, BlockPos> lastPos = new java.util.HashMap<>();
        /**
         * True when the last spawn attempt produced no mob; the wave is then retried on each
         * check.
         */
        boolean pendingWave;
        /**
         * Kills per player UUID, accumulated across all waves by onDeath.
         */
        final Map<UUID, Integer> kills = new HashMap<>();
        ServerBossEvent bar;
    }

    /**
     * Null when idle; static state shared by tick, onDeath and the commands.
     */
    private static Active active;
    /**
     * Absolute game time of the next chance roll; -1 means not yet scheduled.
     */
    private static long nextRoll = -1L;

    private WorldEventManager() {
    }

    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % 20 != 0) {
            return; // ne vérifie qu'une fois par seconde
        }
        ServerLevel overworld = server.overworld();
        long time = overworld.getGameTime();
        if (active != null) {
            // While an event runs, no roll happens and nextRoll is left unchanged.
            activeTick(server, time);
            return;
        }
        if (!ProgressionConfig.EVENTS_ENABLED.get() || overworld.getDifficulty() == Difficulty.PEACEFUL) {
            return;
        }
        // There are 1200 ticks per minute, so an interval of 30 minutes gives 36000 ticks.
        long intervalTicks = ProgressionConfig.EVENTS_INTERVAL_MINUTES.get() * 1200L;
        // Schedules one interval ahead when unset, or when the stored roll lies farther out than
        // one interval, e.g. after the configured interval shrinks.
        if (nextRoll < 0 || nextRoll - time > intervalTicks) {
            nextRoll = time + intervalTicks;
        }
        if (time < nextRoll) {
            return;
        }
        // The roll is consumed whatever its outcome, so a failed chance waits a full interval.
        nextRoll = time + intervalTicks;
        // nextInt(100) yields 0–99, so a chance of 25 passes on 0–24, i.e. 25%; 0 never passes and
        // 100 always does.
        if (overworld.getRandom().nextInt(100) >= ProgressionConfig.EVENTS_CHANCE.get()) {
            return;
        }
        Kind[] kinds = Kind.values();
        start(server, kinds[overworld.getRandom().nextInt(kinds.length)], null);
    }

    /**
     * Eligible targets are overworld players who are alive and neither spectator nor creative.
     */
    private static List<ServerPlayer> candidates(MinecraftServer server) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : server.overworld().players()) {
            if (!player.isSpectator() && !player.isCreative() && player.isAlive()) {
                out.add(player);
            }
        }
        return out;
    }

    /** L'événement n'apparaît que si tous ses types de mobs sont présents dans cette pack. */
    private static boolean known(Kind kind) {
        for (Wave wave : WAVES.get(kind)) {
            for (String id : wave.types()) {
                ResourceLocation rl = ResourceLocation.tryParse(id);
                // tryParse returns null for a malformed id.
                if (rl == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** {@code target} null = joueur aléatoire parmi les candidats. Retourne la clé de message. */
    private static String start(MinecraftServer server, Kind kind, ServerPlayer target) {
        if (active != null) {
            return "tensura_progression_addon.event.busy";
        }
        if (!known(kind)) {
            return "tensura_progression_addon.event.missing";
        }
        // The filtered list is used only for a random pick, so an explicit target is not checked
        // for mode or life.
        List<ServerPlayer> candidates = candidates(server);
        if (target == null) {
            if (candidates.isEmpty()) {
                return "tensura_progression_addon.event.no_player";
            }
            target = candidates.get(server.overworld().getRandom().nextInt(candidates.size()));
        }
        // An explicit target may be in another dimension, so this check is still needed after the
        // random pick.
        if (target.level().dimension() != Level.OVERWORLD) {
            return "tensura_progression_addon.event.overworld_only";
        }
        ServerLevel level = target.serverLevel();
        // Center lies in a random direction 24–33 blocks away, e.g. angle 0 and dist 30 put it 30
        // blocks toward +x. The casts truncate toward zero.
        double angle = level.getRandom().nextDouble() * Math.PI * 2;
        int dist = 24 + level.getRandom().nextInt(10);
        int x = (int) (target.getX() + Math.cos(angle) * dist);
        int z = (int) (target.getZ() + Math.sin(angle) * dist);
        // Y comes from the surface heightmap, ignoring leaves.
        BlockPos center = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));

        Active a = new Active();
        a.kind = kind;
        a.level = level;
        a.center = center;
        a.wave = 0;
        // 20 × 60 × 12 = 14400 ticks, i.e. twelve minutes from the start.
        a.deadline = level.getGameTime() + 20L * 60 * 12;
        // Only the initial title; activeTick replaces it with the wave name on its first check.
        a.bar = new ServerBossEvent(Component.translatable("tensura_progression_addon.event." + key(kind) + ".bar"),
                kind == Kind.CHARYBDIS ? BossEvent.BossBarColor.BLUE : BossEvent.BossBarColor.RED,
                BossEvent.BossBarOverlay.PROGRESS);
        // Set before spawning so that, even if no mob appears, the event stays active and the wave
        // is retried via pendingWave.
        active = a;

        spawnWave(a);
        server.getPlayerList().broadcastSystemMessage(Component.translatable(
                "tensura_progression_addon.event." + key(kind) + ".start",
                target.getDisplayName(), center.getX(), center.getZ()).withStyle(ChatFormatting.GOLD), false);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Charybdis gets a lower pitch of 0.6 on the horn.
            p.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 1.0F,
                    kind == Kind.CHARYBDIS ? 0.6F : 1.0F);
        }
        // Only the command reports this key; tick ignores the returned value.
        return "tensura_progression_addon.event.started";
    }

    private static String key(Kind kind) {
        return switch (kind) {
            case ORC_INVASION -> "orc_invasion";
            case STAMPEDE -> "stampede";
            case CHARYBDIS -> "charybdis";
        };
    }

    private static void spawnWave(Active a) {
        Wave wave = WAVES.get(a.kind).get(a.wave);
        for (int i = 0; i < wave.count(); i++) {
            String typeId = wave.types().get(i % wave.types().size());
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(typeId));
            // nextInt(13) - 6 gives an offset of -6..6 on each axis around the center.
            int x = a.center.getX() + a.level.getRandom().nextInt(13) - 6;
            int z = a.center.getZ() + a.level.getRandom().nextInt(13) - 6;
            // Offsetting from the center gives column (x, z); the heightmap then supplies its
            // surface Y.
            BlockPos pos = a.level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, a.center.offset(x - a.center.getX(), 0, z - a.center.getZ()));
            // Charybdis apparaît 18 blocs au-dessus du sol
            if (a.kind == Kind.CHARYBDIS) {
                pos = pos.above(18);
            }
            // Skipped mobs are never counted, so the bar can start below full.
            if (!a.level.isLoaded(pos)) {
                continue; // zone non chargée : ce mob n'apparaît pas
            }
            // Entities that are not Mobs are created but never added or counted.
            Entity entity = type.create(a.level, e -> {
            }, pos, MobSpawnType.EVENT, false, false);
            if (entity instanceof Mob mob) {
                // Persistence keeps the mobs from despawning when players move away, and the tag
                // marks them as event mobs in their persistent data.
                mob.setPersistenceRequired();
                mob.getPersistentData().putBoolean("tpa_world_event", true);
                // A UUID is recorded only when the level actually accepts the entity.
                if (a.level.addFreshEntity(mob)) {
                    a.mobs.add(mob.getUUID());
                    a.lastPos.put(mob.getUUID(), mob.blockPosition());
                }
            }
        }
        // aucun mob apparu : la vague sera retentée au prochain passage
        a.pendingWave = a.mobs.isEmpty();
        // The horn sounds on every attempt, including each retry of a pending wave.
        a.level.playSound(null, a.center, SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 4.0F, 1.0F);
    }

    private static void activeTick(MinecraftServer server, long time) {
        Active a = active;
        ServerLevel level = a.level;
        // niveau déchargé ou remplacé : l'événement est abandonné
        if (server.getLevel(level.dimension()) != level) {
            clear();
            return;
        }

        // The wave is retried once per check until the deadline; the bar is not refreshed while a
        // retry is pending.
        if (a.pendingWave) {
            if (time > a.deadline) {
                expire(server, a);
                return;
            }
            spawnWave(a);
            return;
        }
        // A mob found in the level refreshes its last position and is dropped only once dead.
        a.mobs.removeIf(id -> {
            Entity mob = level.getEntity(id);
            if (mob != null) {
                a.lastPos.put(id, mob.blockPosition());
                return !mob.isAlive();
            }
            // absent de l'index = mort, ou chunk déchargé (joueur écarté) ; la dernière
            // position dit lequel : seul le second cas peut répondre "vivant"
            BlockPos last = a.lastPos.get(id);
            // A missing mob whose last position is loaded counts as gone; one whose last chunk is
            // unloaded stays counted.
            return last != null && level.isLoaded(last);
        });
        // Progress is remaining over configured count, e.g. 5 of 12 left gives about 0.42;
        // Math.max(1, total) guards against a zero count.
        int total = WAVES.get(a.kind).get(a.wave).count();
        a.bar.setProgress(Math.max(0.0F, Math.min(1.0F, (float) a.mobs.size() / Math.max(1, total))));
        a.bar.setName(Component.translatable("tensura_progression_addon.event." + key(a.kind) + ".bar_wave",
                a.wave + 1, WAVES.get(a.kind).size(), a.mobs.size()));
        // Iterates over a copy because removePlayer changes the bar's player set.
        for (ServerPlayer p : List.copyOf(a.bar.getPlayers())) {
            if (p.level() != level) {
                a.bar.removePlayer(p);
            }
        }
        for (ServerPlayer p : level.players()) {
            // 128 × 128 = 16384, so players within 128 blocks of the center see the bar and
            // farther ones lose it.
            if (p.blockPosition().distSqr(a.center) < 128 * 128) {
                a.bar.addPlayer(p);
            } else {
                a.bar.removePlayer(p);
            }
        }

        // The deadline is checked before advancing, so a last wave cleared after the deadline
        // still expires without rewards.
        if (time > a.deadline) {
            expire(server, a);
            return;
        }
        if (!a.mobs.isEmpty()) {
            return;
        }
        if (a.wave + 1 < WAVES.get(a.kind).size()) {
            a.wave++;
            // spawnWave may set pendingWave, which the next check handles.
            spawnWave(a);
            for (ServerPlayer p : a.bar.getPlayers()) {
                // The true flag shows the message in the action bar, to bar viewers only.
                p.displayClientMessage(Component.translatable("tensura_progression_addon.event.next_wave",
                        a.wave + 1, WAVES.get(a.kind).size()).withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // Victoire : récompense de chaque participant ayant tué au moins un mob
        QuestDifficulty tier = switch (a.kind) {
            case STAMPEDE -> QuestDifficulty.MEDIUM;
            default -> QuestDifficulty.HARD;
        };
        // Every rewarded player gets the same seals; only the XP depends on kills.
        int seals = a.kind == Kind.CHARYBDIS ? 3 : 2;
        for (Map.Entry<UUID, Integer> kill : a.kills.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(kill.getKey());
            // Offline killers receive nothing, but they still count in the cleared message.
            if (player == null) {
                continue;
            }
            PlayerProgressData.addSeals(player, tier, seals);
            // 5 kills give 200 + 5 × 40 = 400 XP.
            int xp = 200 + kill.getValue() * 40;
            player.giveExperiencePoints(xp);
            player.displayClientMessage(Component.translatable("tensura_progression_addon.event.reward",
                    seals, Component.translatable("tensura_progression_addon.quest.difficulty." + tier.id()), xp)
                    .withStyle(ChatFormatting.GOLD), false);
        }
        // a.kills.size() is the number of distinct killers.
        server.getPlayerList().broadcastSystemMessage(Component.translatable(
                "tensura_progression_addon.event.cleared",
                Component.translatable("tensura_progression_addon.event." + key(a.kind) + ".name"),
                a.kills.size()).withStyle(ChatFormatting.GREEN), false);
        clear();
    }

    private static void expire(MinecraftServer server, Active a) {
        server.getPlayerList().broadcastSystemMessage(Component.translatable(
                "tensura_progression_addon.event.expired",
                Component.translatable("tensura_progression_addon.event." + key(a.kind) + ".name"))
                .withStyle(ChatFormatting.GRAY), false);
        // Leftover mobs are removed before the state is cleared.
        discardRemaining(a);
        clear();
    }

    /**
     * Only mobs still found in the level's entity index are discarded; mobs in unloaded chunks
     * stay in the world.
     */
    private static void discardRemaining(Active a) {
        for (UUID id : a.mobs) {
            Entity entity = a.level.getEntity(id);
            if (entity != null) {
                entity.discard();
            }
        }
    }

    private static void clear() {
        // Hides the bar from every viewer before the state is dropped.
        if (active != null && active.bar != null) {
            active.bar.removeAllPlayers();
        }
        active = null;
    }

    public static void onDeath(LivingDeathEvent event) {
        // Cancelled deaths and non-event mobs are ignored.
        if (active == null || event.isCanceled() || !active.mobs.contains(event.getEntity().getUUID())) {
            return;
        }
        active.mobs.remove(event.getEntity().getUUID());
        // Kills are credited only when the damage source's entity is a player; the mob is removed
        // from the set either way.
        if (event.getSource().getEntity() instanceof ServerPlayer killer) {
            active.kills.merge(killer.getUUID(), 1, Integer::sum);
        }
    }

    /**
     * Resetting nextRoll makes the next server run schedule its first roll afresh.
     */
    public static void stop(ServerStoppedEvent event) {
        clear();
        nextRoll = -1L;
    }

    public static void commands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> start = Commands.literal("start");
        for (Kind kind : Kind.values()) {
            start.then(Commands.literal(key(kind)).executes(ctx -> {
                // From the console getPlayer() returns null, so start picks a random eligible
                // player.
                ServerPlayer target = ctx.getSource().getPlayer();
                String message = start(ctx.getSource().getServer(), kind, target);
                // Every result key, including busy or missing, is sent as a success message.
                ctx.getSource().sendSuccess(() -> Component.translatable(message), true);
                return 1;
            }));
        }
        event.getDispatcher().register(Commands.literal("tpa")
                .then(Commands.literal("event").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(start)
                        .then(Commands.literal("stop").executes(ctx -> {
                            // Stop discards the remaining mobs and is valid even when idle.
                            if (active != null) {
                                discardRemaining(active);
                            }
                            clear();
                            ctx.getSource().sendSuccess(
                                    () -> Component.translatable("tensura_progression_addon.event.stopped"), true);
                            return 1;
                        }))));
    }
}

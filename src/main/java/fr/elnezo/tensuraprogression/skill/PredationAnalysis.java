/*
 * Keeps a per-player queue of absorbed skills in the player's progression data, each entry a
 * compound holding the skill id, the ticks needed, the ticks done and the last milestone shown.
 * enqueue appends entries, tick advances only the head entry once per second, scaled by speed, and
 * teaches the skill when it completes, and views turns the queue into overlay rows. A second group
 * shares thread-local state: begin records the acting predator mist's remove time and the game
 * time, and end or endOfTick clears it. currentMist and inPermanentPredation read that state in
 * between. uniqueSkillOverride decides from a gamerule and the source skill whether a unique skill
 * copy is forced.
 */
package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;
import fr.elnezo.tensuraprogression.world.ProgressionGameRules;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Timed analysis of skills absorbed by predation: each absorbed skill is queued, milestones are shown,
 * and the player learns the skill once the time elapses. Cast speed shortens the analysis.
 */
public final class PredationAnalysis {

    private PredationAnalysis() {
    }

    public static boolean enabled() {
        return ProgressionConfig.PREDATION_ANALYSIS.get();
    }

    /**
     * When the key is absent, getList returns a new list that is not attached to the root, so
     * every caller that changes the queue calls save afterwards.
     */
    private static ListTag queue(ServerPlayer player) {
        return PlayerProgressData.root(player).getList(KEY, Tag.TAG_COMPOUND);
    }

    private static void save(ServerPlayer player, ListTag list) {
        PlayerProgressData.root(player).put(KEY, list);
    }

    /**
     * A temporary instance of the skill does not count, so a skill held only temporarily can still
     * be analysed and learned.
     */
    private static boolean ownsPermanently(ServerPlayer player, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(player).getSkill(skill)
                .filter(instance -> !instance.isTemporarySkill()).isPresent();
    }

    /**
     * Lower bound for the squared cast speed factor.
     */
    private static final float MIN_FACTOR = 0.10F;

    /**
     * Time multiplier from cast / thinking speed (shorter analysis = efficient player).
     */
    public static float speed(ServerPlayer player) {
        // The factor is squared, floored at MIN_FACTOR and inverted. A factor of 0.5 gives 1 /
        // 0.25 = 4, so analysis runs four times as fast. Any factor below about 0.316 hits the
        // floor, which caps the multiplier at 10.
        float boost = CastSpeed.bonus(player).factor();
        return 1F / Math.max(MIN_FACTOR, boost * boost);
    }

    /**
     * Enqueue a newly absorbed skill. Very short skills are nevertheless fixed at a minimum of one second.
     */
    public static boolean enqueue(ServerPlayer player, ManasSkill skill, Component name) {
        var registryId = SkillAPI.getSkillRegistry().getId(skill);
        // An unregistered skill returns false, which tells the caller that nothing was queued.
        if (registryId == null) {
            return false;
        }
        if (ownsPermanently(player, skill)) {
            return false; // already owned permanently
        }
        ListTag queue = queue(player);
        // Duplicates are matched by the registry id string and report true, so the caller treats
        // the skill as handled.
        for (int i = 0; i < queue.size(); i++) {
            if (registryId.toString().equals(queue.getCompound(i).getString("skill"))) {
                return true; // already queued
            }
        }
        // A full queue still returns true, but the skill is dropped after the red message.
        if (queue.size() >= ProgressionConfig.PREDATION_ANALYSIS_QUEUE.get()) {
            player.displayClientMessage(Component.translatable(
                            "tensura_progression_addon.analysis.full", skill.getName())
                    .withStyle(ChatFormatting.RED), false);
            return true; // queue full
        }
        CompoundTag entry = new CompoundTag();
        entry.putString("skill", registryId.toString());
        // The need is stored in ticks with a floor of 20. For example, 90 configured seconds give
        // 1800 ticks, and 0 seconds still give 20.
        entry.putInt("need", Math.max(20, ProgressionConfig.PREDATION_ANALYSIS_SECONDS.get() * 20));
        entry.putInt("done", 0);
        entry.putInt("milestone", 0);
        queue.add(entry);
        save(player, queue);
        // The displayed estimate uses the current speed. For example, 1800 ticks at speed 4 give
        // 1800 / 20 / 4 = 22.5, which rounds to 23 and shows as "23s".
        int seconds = Math.round(entry.getInt("need") / 20F / speed(player));
        player.displayClientMessage(Component.translatable(
                        "tensura_progression_addon.analysis.stored", skill.getName(), name,
                        formatTime(seconds))
                .withStyle(ChatFormatting.DARK_AQUA), false);
        // Reports the number of entries ahead of the new one.
        if (queue.size() > 1) {
            player.displayClientMessage(Component.translatable(
                            "tensura_progression_addon.analysis.queued", queue.size() - 1)
                    .withStyle(ChatFormatting.GRAY), false);
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1F, 0.6F);
        // The start effect plays only when the new entry is at the head, meaning its analysis
        // begins on the next pass of tick.
        if (queue.size() == 1) {
            fx(player, 0F, false);
        }
        return true;
    }

    public static void tick(PlayerTickEvent.Post event) {
        // Runs on the server once every 20 ticks of the player's own tick counter, and only while
        // the player is alive.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0 || !player.isAlive()) {
            return;
        }
        ListTag queue = queue(player);
        if (queue.isEmpty()) {
            return;
        }
        // Only the head entry progresses, so entries behind it wait in order.
        CompoundTag current = queue.getCompound(0);
        ResourceLocation id = ResourceLocation.tryParse(current.getString("skill"));
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        // Dropping an entry uses up this pass, and the next entry starts progressing one second
        // later.
        if (skill == null || ownsPermanently(player, skill)) {
            queue.remove(0); // invalid entry or skill already owned permanently
            save(player, queue);
            return;
        }
        int need = Math.max(20, current.getInt("need"));
        // The increment is rounded per pass. At speed 0.444, round(8.88) adds 9 ticks each second.
        int done = current.getInt("done") + Math.round(20 * speed(player)); // one second of analysis
        if (done < need) {
            current.putInt("done", done);
            // The value is computed in long so that done * 4 cannot overflow, and it is capped at
            // 3 so that 100% is never announced here. For example, done 900 and need 1800 give
            // 3600 / 1800 = 2, shown as 50%. If a large increment skips a quarter, only the latest
            // one is announced.
            int milestone = Math.min(3, (int) ((long) done * 4 / need)); // 25 / 50 / 75 percent
            if (milestone > current.getInt("milestone")) {
                current.putInt("milestone", milestone);
                player.displayClientMessage(Component.translatable(
                                "tensura_progression_addon.analysis.progress", skill.getName(), milestone * 25)
                        .withStyle(ChatFormatting.AQUA), true);
                fx(player, (float) done / need, false);
            }
            // Saved even without a new milestone, because done has changed.
            save(player, queue);
            return;
        }
        // The entry is removed and saved before learning, so a refused skill is not retried.
        queue.remove(0);
        save(player, queue);
        // The boolean result chooses between the done and the refused feedback.
        boolean learned = SkillHelper.learnSkill(player, skill, -1);
        if (learned) {
            player.displayClientMessage(Component.translatable(
                            "tensura_progression_addon.analysis.done", skill.getName())
                    .withStyle(ChatFormatting.GREEN), false);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1F, 1.2F);
            fx(player, 1F, true);
        } else {
            player.displayClientMessage(Component.translatable(
                            "tensura_progression_addon.analysis.refused", skill.getName())
                    .withStyle(ChatFormatting.RED), false);
        }
        // Announce next skill, if any.
        if (!queue.isEmpty()) {
            // The next skill is announced only if its id resolves. An unresolvable head is removed
            // on the next pass.
            ResourceLocation nextId = ResourceLocation.tryParse(queue.getCompound(0).getString("skill"));
            ManasSkill next = nextId == null ? null : SkillAPI.getSkillRegistry().get(nextId);
            if (next != null) {
                player.displayClientMessage(Component.translatable(
                                "tensura_progression_addon.analysis.next", next.getName())
                        .withStyle(ChatFormatting.DARK_AQUA), false);
            }
        }
    }

    /**
     * A single overlay row: the registry id, the display name, the fraction done from 0 to 1, and
     * the cumulative seconds until this entry finishes.
     */
    public record View(String id, String name, float progress, int secondsLeft) {
    }

    /**
     * Entries for the display overlay. Seconds left include the time of the preceding entries.
     */
    public static List<View> views(ServerPlayer player) {
        List<View> list = new ArrayList<>();
        ListTag queue = queue(player);
        float boost = speed(player);
        int remaining = 0;
        // At most 16 rows are produced. Unresolvable entries are skipped and neither add to the
        // time nor count toward the limit.
        for (int i = 0; i < queue.size() && list.size() < 16; i++) {
            CompoundTag current = queue.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(current.getString("skill"));
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            if (skill == null) {
                continue;
            }
            int need = Math.max(20, current.getInt("need"));
            // done is clamped so that progress never exceeds 1.
            int done = Math.min(need, current.getInt("done"));
            // The total accumulates, with each entry rounded on its own. At speed 1, an entry with
            // need 1800 and done 900 adds 45 seconds, and a fresh 1800 entry after it shows 45 +
            // 90 = 135.
            remaining += Math.round((need - done) / 20F / boost);
            list.add(new View(id.toString(), skill.getName().getString(), (float) done / need, remaining));
        }
        return list;
    }

    // Visual feedback for analysis progress.
    private static void fx(ServerPlayer player, float progress, boolean done) {
        // The player's id fills both entity fields. The done flag switches the two integer fields,
        // and the progress fraction goes in the first float.
        SkillFx.send(player, new SkillFxPayload(
                SkillFxPayload.ANALYSIS, player.getId(), player.getId(),
                done ? 1 : 0, done ? 40 : 50, player.getRandom().nextLong(), progress, 0F));
    }

    /**
     * Examples: 3725 gives "1h 2m", 125 gives "2m 5s", and 0 gives "1s" because of the floor.
     */
    static String formatTime(int seconds) {
        if (seconds >= 3600) {
            return (seconds / 3600) + "h " + (seconds % 3600 / 60) + "m";
        }
        if (seconds >= 60) {
            return (seconds / 60) + "m " + (seconds % 60) + "s";
        }
        return Math.max(1, seconds) + "s";
    }

    private static final String KEY = "predation_analysis";

    /**
     * Holds two values for the current thread: index 0 is the mist skill's remove time and index 1
     * is the game time when begin ran.
     */
    private static final ThreadLocal<long[]> CONTEXT = new ThreadLocal<>();

    // Mist projectile currently acting.
    private static final ThreadLocal<PredatorMistProjectile> MIST = new ThreadLocal<>();

    /**
     * Mist projectile set by begin; null outside that scope.
     */
    public static PredatorMistProjectile currentMist() {
        return MIST.get();
    }

    /**
     * Records the mist skill's remove time (-1 when permanent) and the current game time.
     */
    public static void begin(PredatorMistProjectile mist) {
        ManasSkillInstance instance = mist.getSkill();
        // A missing skill instance stores 0, which never matches the -1 that marks a permanent
        // mist.
        CONTEXT.set(new long[]{instance == null ? 0L : instance.getRemoveTime(), mist.level().getGameTime()});
        MIST.set(mist);
    }

    /**
     * Clears the mist scope.
     */
    public static void end() {
        CONTEXT.remove();
        MIST.remove();
    }

    /**
     * Clears the mist scope at the end of each server tick, so state left by a begin without a
     * matching end does not persist into later ticks.
     */
    public static void endOfTick(ServerTickEvent.Post event) {
        end();
    }

    /**
     * Returns TRUE to allow copying a permanent unique skill other than the target when the gamerule allows it,
     * otherwise null for the default behavior.
     */
    public static Boolean uniqueSkillOverride(ManasSkillInstance source, ManasSkill target, Level level) {
        // Returning null leaves the decision to the calling mod's default rules, and only
        // Boolean.TRUE overrides them.
        if (level == null || !ProgressionGameRules.copyUniqueSkills(level)) {
            return null; // default mod behavior
        }
        if (source.isTemporarySkill() || source.getMastery() < 0 || source.is(TensuraSkillTags.NO_PLUNDERING)) {
            return null; // temporary, unmastered or protected skills use the default behavior
        }
        if (source.is(TensuraSkillTags.BATTLEWILL)) {
            return null;
        }
        if (target == null || source.getSkill() == target) {
            return null; // no target or same skill
        }
        // Of the sources that pass every check above, only those whose skill type is UNIQUE are
        // forced through.
        if (source.getSkill() instanceof Skill sk && sk.getType() == Skill.SkillType.UNIQUE) {
            return Boolean.TRUE;
        }
        return null; // other permanent skills follow normal rules
    }

    /**
     * True while a permanent predator mist (remove time -1) acts in the current game tick.
     */
    public static boolean inPermanentPredation(Level level) {
        long[] ctx = CONTEXT.get();
        // Comparing ctx[1] with the level's current game time keeps a context recorded in an
        // earlier tick from counting.
        return ctx != null && ctx[0] == -1L && ctx[1] == level.getGameTime();
    }

}

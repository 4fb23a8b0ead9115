/*
 * Keeps one quest per difficulty in each player's progress tag, advances it from kill and devour
 * events, and pays out seals and possibly a skill when it is claimed. Public entry points call
 * ensureQuests first, which regenerates any slot whose stored template is missing, unknown, of
 * another difficulty or has a different objective. Progress stops at the target, and a finished
 * quest waits for claim. Claiming starts a 24-hour cooldown, stored as an absolute millisecond
 * deadline, and rolls a fresh quest. A per-difficulty history of recent template ids steers
 * generation away from repeats.
 */
package fr.elnezo.tensuraprogression.quest;

import fr.elnezo.tensuraprogression.destiny.UniqueDestinyManager;
import fr.elnezo.tensuraprogression.network.QuestStatePayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;
import fr.elnezo.tensuraprogression.world.SpawnScaling;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class QuestManager {
    private static final String QUESTS = "quests";
    /**
     * pushHistory keeps this many ids, counting the newly chosen one, so a template is avoided for
     * the next two generations of its difficulty.
     */
    private static final int HISTORY_SIZE = 3;
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, added to the claim time to form the ready-at
     * deadline.
     */
    private static final long DAILY_COOLDOWN_MILLIS = 24L * 60L * 60L * 1000L;

    private QuestManager() {
    }

    /**
     * Builds or repairs the quest slots as soon as a server-side player joins, so state() and
     * claim() find valid data.
     */
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) ensureQuests(player);
    }

    /**
     * One kill is tested against every difficulty slot, so a single victim can advance up to three
     * quests at once.
     */
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        // Kills by non-players, deaths outside a server level and self-inflicted deaths are
        // ignored.
        if (!(event.getEntity().level() instanceof ServerLevel level) || event.getEntity() == player) return;
        LivingEntity victim = event.getEntity();
        // A canceled death reaches neither the chronicle nor any quest.
        if (event.isCanceled()) return;
        ChronicleManager.onKill(player, victim, level);
        // Runs before the loop so quest(player, d) returns a generated quest rather than an empty
        // tag with no target.
        ensureQuests(player);
        for (QuestDifficulty d : QuestDifficulty.values()) {
            CompoundTag q = quest(player, d);
            // Les objectifs DEVOUR ne progressent que via onDevour, pas par un kill
            if (remainingSeconds(player, d) > 0 || q.getInt("progress") >= q.getInt("target")) continue;
            QuestObjective o = objective(q);
            boolean match = switch (o) {
                case KILL_HOSTILE -> victim instanceof Monster;
                // Any victim type for which SpawnScaling.baseEntityEp returns a non-negative value
                // counts.
                case KILL_TENSURA -> SpawnScaling.baseEntityEp(level, victim.getType()) >= 0;
                // The threshold was copied from the template at generation, e.g. 25,000 for
                // medium_elite_hunt, and is compared with the victim's max EP.
                case KILL_POWERFUL -> EnergyHelper.getMaxEP(victim) >= q.getDouble("threshold");
                case KILL_OTHERWORLDER -> SpawnScaling.isOtherworlder(level, victim.getType());
                case KILL_TYPE -> entityMatches(q, victim);
                case DEVOUR -> false;
            };
            if (match) {
                // advance clamps at the target, so the notification below reads at most
                // target/target.
                advance(q, 1);
                notifyProgress(player, q);
            }
        }
    }

    /**
     * Player UUIDs already credited for each devoured entity; the map holds its keys weakly, so
     * entries can be dropped once an entity is no longer referenced elsewhere.
     */
    private static final Map<LivingEntity, Set<UUID>> DEVOURED = new WeakHashMap<>();
    /**
     * Holding any one of these skills counts as predation, which is what lets generate offer
     * DEVOUR templates.
     */
    private static final List<ResourceLocation> PREDATION_SKILLS = List.of(
            ResourceLocation.fromNamespaceAndPath("tensura", "predator"),
            ResourceLocation.fromNamespaceAndPath("tensura", "gluttony"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "beelzebuth"));

    private static boolean hasPredation(ServerPlayer player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        return PREDATION_SKILLS.stream().anyMatch(id -> skills.getSkill(id).isPresent());
    }

    /** Appelé quand un joueur dévore une créature. Un seul crédit par couple (joueur, créature). */
    public static void onDevour(ServerPlayer player, LivingEntity target) {
        if (target == player) return;
        // add returns false when this player was already credited for this target, so devouring
        // the same creature again gives nothing.
        if (!DEVOURED.computeIfAbsent(target, k -> new HashSet<>()).add(player.getUUID())) return;
        ensureQuests(player);
        for (QuestDifficulty d : QuestDifficulty.values()) {
            CompoundTag q = quest(player, d);
            // Same gate as kills: cooldown or finished slots take no devour credit.
            if (remainingSeconds(player, d) > 0 || q.getInt("progress") >= q.getInt("target")) continue;
            if (objective(q) == QuestObjective.DEVOUR) {
                advance(q, 1);
                notifyProgress(player, q);
            }
        }
    }

    /**
     * Compares the victim's registry key string, such as tensura:orc, with the template's entity
     * list; an unknown template id never matches.
     */
    private static boolean entityMatches(CompoundTag q, LivingEntity victim) {
        QuestTemplate t = QuestTemplate.byId(q.getString("template"));
        if (t == null) return false;
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString();
        return t.entities().contains(id);
    }

    /**
     * Shown in the action bar, in green with the done key once progress reaches the target and in
     * aqua otherwise.
     */
    private static void notifyProgress(ServerPlayer player, CompoundTag q) {
        int progress = q.getInt("progress");
        int target = q.getInt("target");
        player.displayClientMessage(Component.translatable(
                        progress >= target ? "tensura_progression_addon.quest.progress_done" : "tensura_progression_addon.quest.progress", progress, target)
                .withStyle(progress >= target ? ChatFormatting.GREEN : ChatFormatting.AQUA), true);
    }

    /**
     * Passes the player and target on to UniqueDestinyManager.
     */
    public static void onSuccessfulScan(ServerPlayer player, LivingEntity target, List<String> skillIds) {
        UniqueDestinyManager.onSuccessfulScan(player, target);
    }

    /**
     * Returns the message to show; nothing is granted while the slot is on cooldown or short of
     * its target, and the checks run in that order.
     */
    public static String claim(ServerPlayer player, QuestDifficulty difficulty) {
        ensureQuests(player);
        CompoundTag q = quest(player, difficulty);
        long remaining = remainingSeconds(player, difficulty);
        if (remaining > 0) return Component.translatable("tensura_progression_addon.quest.daily_limit", formatDuration(remaining)).getString();
        if (q.getInt("progress") < q.getInt("target")) return Component.translatable("tensura_progression_addon.quest.not_complete").getString();
        QuestTemplate t = QuestTemplate.byId(q.getString("template"));
        CompoundTag data = PlayerProgressData.root(player);
        String streakKey = "quest_streak_" + difficulty.id();
        // The streak for this difficulty grows by one on every successful claim.
        int streak = data.getInt(streakKey) + 1;
        data.putInt(streakKey, streak);
        // Worked example: a story (ln_) quest claimed as the 5th of its streak gives 1 + 1 + 1 = 3
        // seals; an ordinary quest on streak 7 gives 1.
        int bonus = 1 + (t != null && t.story() ? 1 : 0) + (streak % 5 == 0 ? 1 : 0);
        PlayerProgressData.addSeals(player, difficulty, bonus);
        // The bonus message appears only when at least one bonus seal was added.
        if (bonus > 1) player.displayClientMessage(Component.translatable("tensura_progression_addon.quest.bonus_seals",
                bonus, Component.translatable("tensura_progression_addon.quest.difficulty." + difficulty.id()), streak).withStyle(ChatFormatting.GOLD), false);
        if (difficulty == QuestDifficulty.HARD) UniqueDestinyManager.onHardQuestCompleted(player);
        // An empty string means no skill was learned, which picks the seal-only message.
        String skill = SkillReward.grant(player, difficulty);
        String result = skill.isEmpty()
                ? Component.translatable("tensura_progression_addon.quest.reward_seal").getString()
                : Component.translatable("tensura_progression_addon.quest.reward_skill", skill).getString();
        player.displayClientMessage(Component.literal(result), false);
        // Stored as an absolute wall-clock deadline that remainingSeconds compares against the
        // current time.
        PlayerProgressData.root(player).putLong(readyAtKey(difficulty), System.currentTimeMillis() + DAILY_COOLDOWN_MILLIS);
        // The new quest exists at once but cannot progress or be claimed until the cooldown ends;
        // passing false gives it a fresh reroll.
        generate(player, difficulty, false);
        return result;
    }

    /**
     * One reroll per quest, refused once the target is reached; the cooldown is not checked, so a
     * quest waiting out its cooldown can still be rerolled.
     */
    public static String reroll(ServerPlayer player, QuestDifficulty difficulty) {
        ensureQuests(player);
        CompoundTag q = quest(player, difficulty);
        if (q.getInt("progress") >= q.getInt("target"))
            return Component.translatable("tensura_progression_addon.quest.reroll_complete").getString();
        if (q.getBoolean("rerolled"))
            return Component.translatable("tensura_progression_addon.quest.reroll_used").getString();
        // Passing true marks the replacement as rerolled, so it cannot be rerolled again until a
        // claim generates a new quest.
        generate(player, difficulty, true);
        return Component.translatable("tensura_progression_addon.quest.rerolled").getString();
    }

    /**
     * Builds the client view: one entry per difficulty plus seal counts, chronicle chapter data
     * and a note, with null turned into an empty string.
     */
    public static QuestStatePayload state(ServerPlayer player, String note) {
        ensureQuests(player);
        List<QuestStatePayload.QuestView> views = new ArrayList<>();
        for (QuestDifficulty d : QuestDifficulty.values()) {
            CompoundTag q = quest(player, d);
            long remaining = remainingSeconds(player, d);
            views.add(new QuestStatePayload.QuestView(d.ordinal(), q.getString("template"), q.getString("objective"),
                    q.getInt("target"), q.getInt("progress"), q.getDouble("threshold"), remaining,
                    !q.getBoolean("rerolled") && q.getInt("progress") < q.getInt("target")));
        }
        return new QuestStatePayload(PlayerProgressData.seals(player, QuestDifficulty.BASIC),
                PlayerProgressData.seals(player, QuestDifficulty.MEDIUM),
                PlayerProgressData.seals(player, QuestDifficulty.HARD),
                views, ChronicleManager.chapter(player), ChronicleManager.CHAPTERS.size(),
                ChronicleManager.id(ChronicleManager.chapter(player)), ChronicleManager.progress(player),
                ChronicleManager.target(ChronicleManager.chapter(player)), note == null ? "" : note);
    }

    /**
     * A missing slot reads as an empty compound whose blank template id finds no template, so the
     * same test covers absent and corrupt slots.
     */
    public static void ensureQuests(ServerPlayer player) {
        CompoundTag quests = quests(player);
        for (QuestDifficulty d : QuestDifficulty.values()) {
            CompoundTag q = quests.getCompound(d.id());
            QuestTemplate t = QuestTemplate.byId(q.getString("template"));
            // The objective check regenerates a slot whose stored objective no longer equals its
            // template's objective.
            if (!quests.contains(d.id(), Tag.TAG_COMPOUND) || t == null || t.difficulty() != d || !t.objective().name().equals(q.getString("objective"))) {
                generate(player, d, false);
            }
        }
    }

    /**
     * Candidates are this difficulty's templates not in recent history, with DEVOUR ones kept only
     * for players with predation.
     */
    private static void generate(ServerPlayer player, QuestDifficulty difficulty, boolean reroll) {
        CompoundTag data = PlayerProgressData.root(player);
        Set<String> history = history(data, difficulty);
        boolean predation = hasPredation(player);
        List<QuestTemplate> choices = QuestTemplate.ALL.stream()
                .filter(t -> t.difficulty() == difficulty && !history.contains(t.id()))
                .filter(t -> predation || t.objective() != QuestObjective.DEVOUR)
                .toList();
        // Every difficulty in ALL has non-DEVOUR templates, so the fallback list is never empty
        // and the draw below cannot fail; the cleared set is only the local copy.
        if (choices.isEmpty()) {
            history.clear();
            choices = QuestTemplate.ALL.stream().filter(t -> t.difficulty() == difficulty)
                    .filter(t -> predation || t.objective() != QuestObjective.DEVOUR).toList();
        }
        // Uniform pick among the remaining candidates.
        QuestTemplate chosen = choices.get(player.getRandom().nextInt(choices.size()));
        CompoundTag q = new CompoundTag();
        q.putString("template", chosen.id());
        q.putString("objective", chosen.objective().name());
        q.putInt("target", chosen.rollTarget(player.getRandom()));
        q.putInt("progress", 0);
        q.putDouble("threshold", chosen.epThreshold());
        q.putBoolean("rerolled", reroll);
        // Replaces the whole slot, so progress restarts at 0.
        quests(player).put(difficulty.id(), q);
        pushHistory(data, difficulty, chosen.id());
    }

    /**
     * getCompound yields a new empty tag when the key is absent; attaching it here keeps later
     * writes from being lost.
     */
    private static CompoundTag quests(ServerPlayer player) {
        CompoundTag data = PlayerProgressData.root(player);
        CompoundTag quests = data.getCompound(QUESTS);
        if (!data.contains(QUESTS)) data.put(QUESTS, quests);
        return quests;
    }

    private static CompoundTag quest(ServerPlayer player, QuestDifficulty difficulty) {
        return quests(player).getCompound(difficulty.id());
    }

    /**
     * An unknown or empty objective name falls back to KILL_HOSTILE.
     */
    private static QuestObjective objective(CompoundTag q) {
        try {
            return QuestObjective.valueOf(q.getString("objective"));
        } catch (IllegalArgumentException ignored) {
            return QuestObjective.KILL_HOSTILE;
        }
    }

    /**
     * Worked example: progress 17, target 18, amount 1 gives min(18, 18) = 18; amounts of zero or
     * below change nothing.
     */
    private static void advance(CompoundTag q, int amount) {
        if (amount <= 0) return;
        q.putInt("progress", Math.min(q.getInt("target"), q.getInt("progress") + amount));
    }

    private static long remainingSeconds(ServerPlayer player, QuestDifficulty difficulty) {
        long millis = PlayerProgressData.root(player).getLong(readyAtKey(difficulty)) - System.currentTimeMillis();
        // Rounds up, so 1,500 ms left reads as 2 s; an absent key reads as 0, leaving a
        // never-claimed slot ready.
        return millis <= 0 ? 0 : (millis + 999) / 1000;
    }

    private static String readyAtKey(QuestDifficulty difficulty) {
        return "quest_ready_at_" + difficulty.id();
    }

    /**
     * Minutes round up: 3,601 s gives 1h 01min, and 3,599 s gives 60 minutes, carried into 1h
     * 00min.
     */
    private static String formatDuration(long totalSeconds) {
        long hours = totalSeconds / 3600;
        long minutes = ((totalSeconds % 3600) + 59) / 60;
        if (minutes == 60) {
            hours++;
            minutes = 0;
        }
        return "%dh %02dmin".formatted(hours, minutes);
    }

    /**
     * Reads the stored list into a set; an absent key yields an empty set.
     */
    private static Set<String> history(CompoundTag data, QuestDifficulty difficulty) {
        ListTag tags = data.getList("quest_history_" + difficulty.id(), Tag.TAG_STRING);
        Set<String> out = new HashSet<>();
        for (int i = 0; i < tags.size(); i++) out.add(tags.getString(i));
        return out;
    }

    /**
     * Keeps the last HISTORY_SIZE − 1 old ids and appends the new one, e.g. [a, b, c] starts
     * copying at max(0, 3 − 3 + 1) = 1 and becomes [b, c, new].
     */
    private static void pushHistory(CompoundTag data, QuestDifficulty difficulty, String id) {
        String key = "quest_history_" + difficulty.id();
        ListTag old = data.getList(key, Tag.TAG_STRING);
        ListTag updated = new ListTag();
        for (int i = Math.max(0, old.size() - HISTORY_SIZE + 1); i < old.size(); i++) updated.add(StringTag.valueOf(old.getString(i)));
        updated.add(StringTag.valueOf(id));
        data.put(key, updated);
    }
}

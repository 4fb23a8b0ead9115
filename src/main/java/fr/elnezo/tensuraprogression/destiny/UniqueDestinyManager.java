/*
 * Gives each player a "destiny": a random unique skill they lack, plus six randomly sized goals,
 * all kept in a DESTINY compound inside PlayerProgressData. Death, scan and hard-quest hooks raise
 * the stored counters only while the destiny is not completed. state turns the counters into
 * percentages and reveals more of the target skill as the average rises. claim teaches the skill
 * once every goal is met and a real 24-hour cooldown has passed, then marks the destiny completed.
 * newDestiny can then replace it. Recent targets are kept in a history list so generation avoids
 * repeating them.
 */
package fr.elnezo.tensuraprogression.destiny;

import dev.architectury.registry.registries.Registrar;

import fr.elnezo.tensuraprogression.network.UniqueDestinyStatePayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;
import fr.elnezo.tensuraprogression.world.ProgressionGameRules;
import fr.elnezo.tensuraprogression.world.SpawnScaling;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.registry.TensuraStats;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class UniqueDestinyManager {
    private static final String DESTINY = "unique_destiny";
    private static final String HISTORY = "unique_destiny_history";
    /**
     * At most this many recent target IDs are kept in HISTORY.
     */
    private static final int HISTORY_SIZE = 8;
    /**
     * Kills of entities whose max EP is at least this value count as powerful kills.
     */
    private static final long POWERFUL_EP = 100_000L;
    private static final long SCAN_EP = 50_000L;
    private static final long REAL_DAY_MILLIS = 86_400_000L;
    /**
     * Kept in the progress root rather than in the DESTINY compound, so the cooldown survives
     * generate replacing that compound.
     */
    private static final String LAST_CLAIM_EPOCH = "unique_destiny_last_claim_epoch";

    private UniqueDestinyManager() {}

    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Logging in creates a destiny if the player has none and the game rule allows it.
        if (event.getEntity() instanceof ServerPlayer player && ProgressionGameRules.uniqueDestinies(player.level()))
            ensure(player);
    }

    public static void onLivingDeath(LivingDeathEvent event) {
        // The killer is taken from the damage source's entity, self-kills are excluded, and one
        // kill can raise both counters when it is powerful and an otherworlder.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
                || !(event.getEntity().level() instanceof ServerLevel level)
                || event.getEntity() == player || !ProgressionGameRules.uniqueDestinies(level)) return;
        CompoundTag tag = active(player);
        if (tag == null) return;
        LivingEntity entity = event.getEntity();
        if (EnergyHelper.getMaxEP(entity) >= POWERFUL_EP)
            increment(tag, "powerful_kills", 1, tag.getInt("powerful_kills_target"));
        if (SpawnScaling.isOtherworlder(level, entity.getType()))
            increment(tag, "otherworlder_kills", 1, tag.getInt("otherworlder_kills_target"));
    }

    public static void onSuccessfulScan(ServerPlayer player, LivingEntity target) {
        // Scans are stored by target UUID, so rescanning the same entity does not count twice.
        if (!ProgressionGameRules.uniqueDestinies(player.level()) || EnergyHelper.getMaxEP(target) < SCAN_EP) return;
        CompoundTag tag = active(player);
        if (tag == null) return;
        remember(tag, "powerful_scans", target.getUUID().toString(), tag.getInt("powerful_scans_target"));
    }

    public static void onHardQuestCompleted(ServerPlayer player) {
        if (!ProgressionGameRules.uniqueDestinies(player.level())) return;
        CompoundTag tag = active(player);
        if (tag != null) increment(tag, "hard_quests", 1, tag.getInt("hard_quests_target"));
    }

    public static UniqueDestinyStatePayload state(ServerPlayer player, String requestId) {
        if (!ProgressionGameRules.uniqueDestinies(player.level())) return empty(false, requestId);
        CompoundTag tag = ensure(player);
        if (tag == null || !tag.contains("target_skill")) return empty(true, requestId);
        ManasSkill skill = targetSkill(tag);
        // If the stored skill no longer resolves, one new destiny is generated; if that also
        // fails, an empty enabled payload is returned.
        if (skill == null) { generate(player); tag = tag(player); skill = targetSkill(tag); }
        if (skill == null) return empty(true, requestId);

        List<ProgressValue> values = progressValues(player, tag);
        // values always has six entries, so the average is safe; for example, percents 100, 50, 0,
        // 20, 40, 10 sum to 220, and 220/6 rounds to 37, which gives clue stage 2.
        int globalProgress = Math.round((float) values.stream().mapToInt(ProgressValue::percent).sum() / values.size());
        boolean completed = tag.getBoolean("completed");
        int clueStage = clueStage(globalProgress, completed);
        ResourceLocation skillId = skill.getRegistryName();
        String displayName = skill.getName().getString();

        // Each condition reveals more detail as its own and the overall progress grow
        List<UniqueDestinyStatePayload.ConditionView> conditions = new ArrayList<>();
        for (ProgressValue value : values) {
            // A condition shows nothing at under 12% while the overall progress is under 25%; for
            // example, 10% at global 20 gives stage 0, 30% at global 40 gives stage 1, and 60%, or
            // any condition once global reaches 65, gives stage 2, the only stage that sends the
            // actual counts.
            int revealedStage = value.percent() < 50 && globalProgress < 65 ? (value.percent() < 12 && globalProgress < 25 ? 0 : 1) : 2;
            conditions.add(new UniqueDestinyStatePayload.ConditionView(value.type(), value.percent(), revealedStage,
                    revealedStage >= 2 ? value.current() : 0, revealedStage >= 2 ? value.target() : 0));
        }

        // Clues build up by stage: namespace, then the name's code point count, then initials,
        // then the masked name, then the full name; a completed destiny always reaches stage 5.
        return new UniqueDestinyStatePayload(true, true, completed, globalProgress, clueStage,
                remainingCooldownSeconds(player),
                clueStage >= 1 && skillId != null ? skillId.getNamespace() : "",
                clueStage >= 2 ? Integer.toString(displayName.codePointCount(0, displayName.length())) : "",
                clueStage >= 3 ? initials(displayName) : "",
                clueStage >= 4 ? maskedName(displayName) : "",
                clueStage >= 5 ? displayName : "",
                conditions, requestId == null ? "" : requestId);
    }

    public static String claim(ServerPlayer player) {
        if (!ProgressionGameRules.uniqueDestinies(player.level()))
            return Component.translatable("tensura_progression_addon.destiny.disabled").getString();
        CompoundTag tag = ensure(player);
        if (tag == null) return Component.translatable("tensura_progression_addon.destiny.no_skills").getString();
        if (tag.getBoolean("completed"))
            return Component.translatable("tensura_progression_addon.destiny.already_claimed").getString();
        // Readiness is checked before the cooldown, so an unready player never sees the cooldown
        // message.
        if (!isReady(player, tag))
            return Component.translatable("tensura_progression_addon.destiny.not_ready").getString();
        int cooldown = remainingCooldownSeconds(player);
        if (cooldown > 0)
            return Component.translatable("tensura_progression_addon.destiny.daily_limit", formatDuration(cooldown)).getString();
        ManasSkill skill = targetSkill(tag);
        if (skill == null) { generate(player); return Component.translatable("tensura_progression_addon.destiny.changed").getString(); }
        // If the player already owns the target, generate replaces the whole compound, which
        // resets every counter and the boss baseline.
        if (SkillAPI.getSkillsFrom(player).getSkill(skill.getRegistryName()).isPresent()) {
            generate(player);
            return Component.translatable("tensura_progression_addon.destiny.changed").getString();
        }
        // A failed learn leaves the destiny uncompleted and sets no cooldown, so the claim can be
        // retried.
        if (!SkillHelper.learnSkill(player, skill))
            return Component.translatable("tensura_progression_addon.destiny.learn_failed").getString();
        tag.putBoolean("completed", true);
        tag.putString("reward_name", skill.getName().getString());
        PlayerProgressData.root(player).putLong(LAST_CLAIM_EPOCH, System.currentTimeMillis());
        player.displayClientMessage(Component.translatable("tensura_progression_addon.destiny.success", skill.getName()), false);
        return Component.translatable("tensura_progression_addon.destiny.success", skill.getName()).getString();
    }

    public static String newDestiny(ServerPlayer player) {
        // tag(player) yields an empty compound when no destiny exists, so that case also reads as
        // not complete.
        if (!tag(player).getBoolean("completed"))
            return Component.translatable("tensura_progression_addon.destiny.not_complete").getString();
        if (!generate(player)) return Component.translatable("tensura_progression_addon.destiny.no_skills").getString();
        return Component.translatable("tensura_progression_addon.destiny.new").getString();
    }

    private static UniqueDestinyStatePayload empty(boolean enabled, String requestId) {
        return new UniqueDestinyStatePayload(enabled, false, false, 0, 0, 0, "", "", "", "", "", List.of(),
                requestId == null ? "" : requestId);
    }

    /**
     * Returns null only when no destiny exists and generation finds no candidate.
     */
    private static CompoundTag ensure(ServerPlayer player) {
        CompoundTag root = PlayerProgressData.root(player);
        if (!root.contains(DESTINY) && !generate(player)) return null;
        return root.getCompound(DESTINY);
    }

    /**
     * getCompound returns a detached empty compound when the key is missing, so writes to that
     * result are not stored.
     */
    private static CompoundTag tag(ServerPlayer player) { return PlayerProgressData.root(player).getCompound(DESTINY); }

    /**
     * Returns null when there is no destiny or it is completed, which stops all counting after a
     * claim.
     */
    private static CompoundTag active(ServerPlayer player) {
        CompoundTag root = PlayerProgressData.root(player);
        if (!root.contains(DESTINY)) return null;
        CompoundTag tag = root.getCompound(DESTINY);
        return tag.getBoolean("completed") ? null : tag;
    }

    private static boolean generate(ServerPlayer player) {
        List<ManasSkill> pool = candidates(player, true);
        // The first pass skips recent targets; if that leaves nothing, the second pass allows them
        // again.
        if (pool.isEmpty()) pool = candidates(player, false);
        if (pool.isEmpty()) return false;
        ResourceLocation selectedId = pool.get(player.getRandom().nextInt(pool.size())).getRegistryName();
        if (selectedId == null) return false;
        CompoundTag tag = new CompoundTag();
        tag.putString("target_skill", selectedId.toString());
        // Mth.nextInt includes both bounds, so the EP target falls between 1,000,000 and 2,000,000
        // inclusive.
        tag.putLong("ep_target", randomBetween(player, 1_000_000, 2_000_000));
        tag.putInt("powerful_kills_target", randomBetween(player, 80, 140));
        tag.putInt("otherworlder_kills_target", randomBetween(player, 25, 45));
        tag.putInt("powerful_scans_target", randomBetween(player, 20, 30));
        tag.putInt("hard_quests_target", randomBetween(player, 10, 16));
        tag.putInt("boss_target", randomBetween(player, 12, 20));
        // The current boss count is recorded as a baseline, so only bosses defeated after this
        // point count toward the goal.
        tag.putInt("boss_baseline", TensuraStats.getBossDefeated(player));
        tag.putLong("created_game_time", player.level().getGameTime());
        PlayerProgressData.root(player).put(DESTINY, tag);
        pushHistory(player, selectedId.toString());
        return true;
    }

    private static List<ManasSkill> candidates(ServerPlayer player, boolean avoidRecent) {
        List<String> history = history(player);
        Registrar<?> registry = SkillAPI.getSkillRegistry();
        List<ManasSkill> pool = new ArrayList<>();
        for (ResourceLocation id : registry.getIds()) {
            ManasSkill skill = (ManasSkill) registry.get(id);
            if (skill == null || skill.getRegistryName() == null) continue;
            if (SkillAPI.getSkillsFrom(player).getSkill(id).isPresent()) continue;
            if (avoidRecent && history.contains(id.toString())) continue;
            ManasSkillInstance instance = skill.createDefaultInstance();
            // A skill counts as unique by tag or by Tensura type; a default instance is created
            // only to test its tags.
            boolean unique = instance.is(TensuraSkillTags.UNIQUE_SKILLS)
                    || skill instanceof Skill tensuraSkill && tensuraSkill.getType() == Skill.SkillType.UNIQUE;
            // Ultimate and no-plundering skills are excluded even when they are unique.
            if (unique && !instance.is(TensuraSkillTags.ULTIMATE_SKILLS) && !instance.is(TensuraSkillTags.NO_PLUNDERING))
                pool.add(skill);
        }
        return pool;
    }

    private static ManasSkill targetSkill(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("target_skill"));
        return id == null ? null : SkillAPI.getSkillRegistry().get(id);
    }

    private static List<ProgressValue> progressValues(ServerPlayer player, CompoundTag tag) {
        long epTarget = Math.max(1L, tag.getLong("ep_target"));
        // EP progress reads base max EP, rounded to a whole number.
        long currentEp = Math.round(EnergyHelper.getBaseMaxEP(player));
        long powerfulKillsTarget = Math.max(1, tag.getInt("powerful_kills_target"));
        long otherworlderKillsTarget = Math.max(1, tag.getInt("otherworlder_kills_target"));
        long powerfulScansTarget = Math.max(1, tag.getInt("powerful_scans_target"));
        long hardQuestsTarget = Math.max(1, tag.getInt("hard_quests_target"));
        long bossTarget = Math.max(1, tag.getInt("boss_target"));
        // Clamped at zero in case the stat is lower than the stored baseline.
        long bosses = Math.max(0, TensuraStats.getBossDefeated(player) - tag.getInt("boss_baseline"));
        return List.of(
                value("ep", currentEp, epTarget),
                value("powerful_kills", tag.getInt("powerful_kills"), powerfulKillsTarget),
                value("bosses", bosses, bossTarget),
                value("otherworlders", tag.getInt("otherworlder_kills"), otherworlderKillsTarget),
                value("scans", tag.getList("powerful_scans", Tag.TAG_STRING).size(), powerfulScansTarget),
                value("hard_quests", tag.getInt("hard_quests"), hardQuestsTarget));
    }

    private static ProgressValue value(String type, long current, long target) {
        // Integer division floors and the result is capped at 100; for example, 45 of 120 gives
        // 4500/120 = 37.
        int percent = (int) Math.min(100L, current * 100L / Math.max(1L, target));
        return new ProgressValue(type, current, target, percent);
    }

    private static boolean isReady(ServerPlayer player, CompoundTag tag) {
        // Ready only when all six conditions reach 100%.
        return progressValues(player, tag).stream().allMatch(value -> value.percent() >= 100);
    }

    private static int clueStage(int globalProgress, boolean completed) {
        if (completed || globalProgress >= 85) return 5;
        if (globalProgress >= 65) return 4;
        if (globalProgress >= 45) return 3;
        if (globalProgress >= 30) return 2;
        if (globalProgress >= 15) return 1;
        return 0;
    }

    private static int remainingCooldownSeconds(ServerPlayer player) {
        long last = PlayerProgressData.root(player).getLong(LAST_CLAIM_EPOCH);
        // getLong gives 0 when no claim was ever stored, which means no cooldown.
        if (last <= 0L) return 0;
        // If the clock moves backwards, elapsed clamps to 0 and the full day remains.
        long elapsed = Math.max(0L, System.currentTimeMillis() - last);
        long remaining = Math.max(0L, REAL_DAY_MILLIS - elapsed);
        // Milliseconds round up to seconds, so 1,500 ms left reports 2 s, with a ceiling of
        // 86,400.
        return (int) Math.min(24L * 3600L, (remaining + 999L) / 1000L);
    }

    private static String formatDuration(int seconds) {
        // Leftover seconds are dropped; for example, 3,725 gives "01h 02min".
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        return String.format(Locale.ROOT, "%02dh %02dmin", hours, minutes);
    }

    private static String initials(String value) {
        StringBuilder initials = new StringBuilder();
        // Words are split on runs of whitespace; "Great Sage" becomes "G… S…".
        for (String word : value.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            if (!initials.isEmpty()) initials.append(' ');
            initials.appendCodePoint(word.codePointAt(0)).append('…');
        }
        return initials.toString();
    }

    /** Keeps every third letter or digit visible and masks the rest. */
    private static String maskedName(String value) {
        StringBuilder result = new StringBuilder();
        int letterIndex = 0;
        for (int index = 0; index < value.length();) {
            int code = value.codePointAt(index);
            index += Character.charCount(code);
            if (!Character.isLetterOrDigit(code)) { result.appendCodePoint(code); continue; }
            if (letterIndex++ % 3 == 0) result.appendCodePoint(code);
            else result.append('•');
        }
        return result.toString();
    }

    private static int randomBetween(ServerPlayer player, int min, int max) {
        return Mth.nextInt(player.getRandom(), min, max);
    }

    private static void increment(CompoundTag tag, String key, int amount, int cap) {
        // The cap is raised to at least 1, so a missing target of 0 still allows a count of 1; the
        // stored value never exceeds the cap.
        tag.putInt(key, Math.min(Math.max(1, cap), tag.getInt(key) + amount));
    }

    private static void remember(CompoundTag tag, String key, String value, int cap) {
        // Once the list reaches the cap no more entries are added; the put below is needed because
        // getList can return a new detached list.
        ListTag list = tag.getList(key, Tag.TAG_STRING);
        if (list.size() >= cap) return;
        for (int index = 0; index < list.size(); index++) if (list.getString(index).equals(value)) return;
        list.add(StringTag.valueOf(value));
        tag.put(key, list);
    }

    private static List<String> history(ServerPlayer player) {
        ListTag list = PlayerProgressData.root(player).getList(HISTORY, Tag.TAG_STRING);
        List<String> values = new ArrayList<>();
        for (int index = 0; index < list.size(); index++) values.add(list.getString(index));
        return values;
    }

    private static void pushHistory(ServerPlayer player, String value) {
        ListTag old = PlayerProgressData.root(player).getList(HISTORY, Tag.TAG_STRING);
        ListTag list = new ListTag();
        // Copies at most the last HISTORY_SIZE-1 old entries before adding the new one; with 8
        // stored, copying starts at index 1, so 7 are kept plus the new one, for 8.
        for (int index = Math.max(0, old.size() - HISTORY_SIZE + 1); index < old.size(); index++)
            list.add(StringTag.valueOf(old.getString(index)));
        list.add(StringTag.valueOf(value));
        PlayerProgressData.root(player).put(HISTORY, list);
    }

    /**
     * One goal's raw count, its target and the capped percent computed by value.
     */
    private record ProgressValue(String type, long current, long target, int percent) {}
}

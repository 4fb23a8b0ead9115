/*
 * Keeps per-player scan records in the progress data and turns them into synthesis options that
 * let a player learn a scanned skill for EP, quest seals and a cooldown. Scans and rejected
 * plunders feed the records, option derives tier, cost, seal cost, scan requirement and cooldown
 * from the skill type and config, and status checks the gates in a fixed order. synthesize uses
 * both to teach the skill and charge its costs, while state builds the client payload from the
 * same options and the predation analyses.
 */
package fr.elnezo.tensuraprogression.synthesis;

import dev.dedek.greatsage.GreatSageGameRules;
import dev.dedek.greatsage.server.SageProgress;

import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.network.SynthesisStatePayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;
import fr.elnezo.tensuraprogression.quest.QuestDifficulty;
import fr.elnezo.tensuraprogression.skill.PredationAnalysis;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class SynthesisManager {
    /**
     * Key of a list of compounds in the progress root; each entry holds "skill", a "targets" list
     * of target UUID strings and a "deferred" flag.
     */
    private static final String SCANS = "great_sage_scans";
    /**
     * Absolute game time, in ticks, before which another synthesis is blocked.
     */
    private static final String COOLDOWN = "synthesis_ready_at";

    private SynthesisManager() {
    }

    /**
     * Ids are stored in the parsed form, so "foo" and "minecraft:foo" share one entry. Each target
     * UUID counts once per skill, so scanning the same mob again adds nothing.
     */
    public static void recordSuccessfulScan(ServerPlayer player, LivingEntity target, List<String> skillIds) {
        ListTag scans = scans(player);
        String targetId = target.getUUID().toString();
        for (String skillId : skillIds) {
            ResourceLocation id = ResourceLocation.tryParse(skillId);
            if (id == null) {
                continue;
            }
            CompoundTag skill = findOrCreate(scans, id.toString());
            ListTag targets = skill.getList("targets", Tag.TAG_STRING);
            boolean exists=false;
            for (int index = 0; index < targets.size(); index++) {
                if (targetId.equals(targets.getString(index))) {
                    exists=true;
                    break;
                }
            }
            // At most 20 targets are kept per skill, so the scan count from scans alone never
            // exceeds 20.
            if (!exists&&targets.size()<20) {
                targets.add(StringTag.valueOf(targetId));
                // getList hands back a detached empty list when the key is absent, so the list is
                // put back to keep the first target.
                skill.put("targets", targets);
            }
        }
        // The scans list may itself be a fresh detached list, so it is stored again for new
        // entries to persist.
        PlayerProgressData.root(player).put(SCANS, scans);
    }

    /**
     * Only a COMMON, EXTRA or UNIQUE skill the player does not own, without the no-plundering or
     * ultimate tags, is marked deferred. A deferred skill then counts as fully scanned.
     */
    public static void recordRejectedSkill(ServerPlayer player, ManasSkillInstance instance) {
        ResourceLocation id = instance.getSkillId();
        if (id == null || SkillAPI.getSkillsFrom(player).getSkill(id).isPresent()
                || !(instance.getSkill() instanceof Skill skill)
                || skill.getType() == null
                || (skill.getType() != Skill.SkillType.COMMON
                        && skill.getType() != Skill.SkillType.EXTRA
                        && skill.getType() != Skill.SkillType.UNIQUE)
                || instance.is(TensuraSkillTags.NO_PLUNDERING)
                || instance.is(TensuraSkillTags.ULTIMATE_SKILLS)) {
            return;
        }
        ListTag scans = scans(player);
        CompoundTag plunderedSkill = findOrCreate(scans, id.toString());
        // Already deferred: returning here keeps the chat message from repeating.
        if (plunderedSkill.getBoolean("deferred")) {
            return;
        }
        plunderedSkill.putBoolean("deferred", true);
        PlayerProgressData.root(player).put(SCANS, scans);
        player.displayClientMessage(Component.translatable("tensura_progression_addon.synthesis.deferred",
                skill.getName()), false);
    }

    /**
     * Failures come back as translated text rather than exceptions, and the checks run cheapest
     * first, before the shared status gates.
     */
    public static String synthesize(ServerPlayer player, String rawSkillId) {
        if (!ProgressionConfig.SYNTHESIS_ENABLED.get()) {
            return Component.translatable("tensura_progression_addon.synthesis.disabled").getString();
        }
        if (!GreatSageGameRules.tools(player)) {
            return Component.translatable("tensura_progression_addon.synthesis.requires_sage").getString();
        }
        ResourceLocation id = ResourceLocation.tryParse(rawSkillId);
        SynthesisOption option = id == null ? null : option(player, id);
        if (option == null) {
            return Component.translatable("tensura_progression_addon.synthesis.unknown").getString();
        }
        // An empty reason means every gate passed; otherwise it is the suffix of the blocked
        // message key.
        String blockReason = status(player, option);
        if (!blockReason.isEmpty()) {
            return Component.translatable("tensura_progression_addon.synthesis.blocked." + blockReason).getString();
        }
        IExistence ep = TensuraStorages.getExistenceFrom(player);
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        // The skill is learned before any cost is charged, so a failed learn leaves EP, seals and
        // cooldown untouched.
        if (skill == null || !SkillHelper.learnSkill(player, skill)) {
            return Component.translatable("tensura_progression_addon.synthesis.learn_failed").getString();
        }
        double maximum = ep.getEP();
        // Aura and magicule are both scaled by the share of EP left after the cost. For example,
        // EP 10000 and cost 4000 give a ratio of 0.6. A cost above the current EP clamps the ratio
        // to 0, and zero EP avoids dividing by zero.
        double remainingRatio = maximum <= 0 ? 0 : Math.max(0, (maximum - option.cost) / maximum);
        ep.setAura(ep.getAura() * remainingRatio);
        ep.setMagicule(ep.getMagicule() * remainingRatio);
        ep.markDirty();
        PlayerProgressData.consumeSeals(player, option.difficulty, option.sealCost);
        // Minutes become ticks at 20 per second, so 5 minutes sets the cooldown 6000 ticks ahead.
        PlayerProgressData.root(player).putLong(COOLDOWN,
                player.serverLevel().getGameTime() + option.cooldownMinutes * 60L * 20L);
        String message = Component.translatable("tensura_progression_addon.synthesis.success", skill.getName()).getString();
        // The same text is shown in chat and returned to the caller.
        player.displayClientMessage(Component.literal(message), false);
        return message;
    }

    /**
     * Lists only scanned skills the player does not yet own that still yield an option. The list
     * stays empty when synthesis is disabled or the sage tools are off, while EP, seals and
     * analyses are filled in either way.
     */
    public static SynthesisStatePayload state(ServerPlayer player, String message) {
        IExistence ep = TensuraStorages.getExistenceFrom(player);
        List<SynthesisStatePayload.SkillView> skills = new ArrayList<>();
        if (ProgressionConfig.SYNTHESIS_ENABLED.get() && GreatSageGameRules.tools(player)) {
            for (CompoundTag scan : scanEntries(player)) {
                ResourceLocation id = ResourceLocation.tryParse(scan.getString("skill"));
                if (id == null || SkillAPI.getSkillsFrom(player).getSkill(id).isPresent()) {
                    continue;
                }
                SynthesisOption option = option(player, id);
                if (option == null) {
                    continue;
                }
                ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
                // option only returns non-null for a registered Skill, so the registry lookup here
                // is not null.
                skills.add(new SynthesisStatePayload.SkillView(id.toString(), skill.getName().getString(), option.tier,
                        option.cost, option.scanCount, option.scanRequirement, option.difficulty.ordinal(),
                        option.sealCost, cooldownSeconds(player), status(player, option)));
            }
        }
        // Sorted by seal difficulty (basic, medium, hard order) and then by display name.
        skills.sort(Comparator.comparingInt(SynthesisStatePayload.SkillView::difficulty)
                .thenComparing(SynthesisStatePayload.SkillView::name));
        return new SynthesisStatePayload(Math.round(ep.getEP()), Math.round(EnergyHelper.getMaxEP(player)),
                PlayerProgressData.seals(player, QuestDifficulty.BASIC),
                PlayerProgressData.seals(player, QuestDifficulty.MEDIUM),
                PlayerProgressData.seals(player, QuestDifficulty.HARD), skills,
                PredationAnalysis.views(player).stream().map(analysis -> new SynthesisStatePayload.AnalysisView(
                        analysis.name(), analysis.progress(), analysis.secondsLeft())).toList(),
                message == null ? "" : message);
    }

    /**
     * Returns null for ids that are not a registered Skill, have no type, carry the no-plundering
     * or ultimate tags, or are outside the three supported types.
     */
    private static SynthesisOption option(ServerPlayer player, ResourceLocation id) {
        ManasSkill registered = SkillAPI.getSkillRegistry().get(id);
        if (!(registered instanceof Skill skill) || skill.getType() == null) {
            return null;
        }
        ManasSkillInstance defaults = skill.createDefaultInstance();
        if (defaults.is(TensuraSkillTags.NO_PLUNDERING) || defaults.is(TensuraSkillTags.ULTIMATE_SKILLS)) {
            return null;
        }
        String tier;
        int baseCost;
        int costMultiplier;
        int scanRequirement;
        QuestDifficulty difficulty;
        int sealCost;
        int cooldown;
        switch (skill.getType()) {
            case COMMON -> {
                tier = "common";
                baseCost = ProgressionConfig.COMMON_BASE_COST.get();
                costMultiplier = 6;
                scanRequirement = ProgressionConfig.COMMON_SCANS.get();
                difficulty = QuestDifficulty.BASIC;
                sealCost = ProgressionConfig.COMMON_SEALS.get();
                cooldown = ProgressionConfig.COMMON_COOLDOWN_MINUTES.get();
            }
            case EXTRA -> {
                tier = "extra";
                baseCost = ProgressionConfig.EXTRA_BASE_COST.get();
                costMultiplier = 8;
                scanRequirement = ProgressionConfig.EXTRA_SCANS.get();
                difficulty = QuestDifficulty.MEDIUM;
                sealCost = ProgressionConfig.EXTRA_SEALS.get();
                cooldown = ProgressionConfig.EXTRA_COOLDOWN_MINUTES.get();
            }
            case UNIQUE -> {
                tier = "unique";
                baseCost = ProgressionConfig.UNIQUE_BASE_COST.get();
                costMultiplier = 12;
                scanRequirement = ProgressionConfig.UNIQUE_SCANS.get();
                difficulty = QuestDifficulty.HARD;
                sealCost = ProgressionConfig.UNIQUE_SEALS.get();
                cooldown = ProgressionConfig.UNIQUE_COOLDOWN_MINUTES.get();
            }
            default -> {
                return null;
            }
        }
        // The acquiring magicule cost, clamped at 0, is multiplied by the tier factor. For
        // example, an EXTRA skill with cost 500 gives 4000. A base cost of 5000 would then raise
        // it to 5000, and the result never exceeds 2,000,000,000.
        long calculatedCost = Math.round(Math.max(0, skill.getAcquiringMagiculeCost(defaults)) * costMultiplier);
        long cost = Math.min(2_000_000_000L, Math.max(baseCost, calculatedCost));
        int scans = scanCount(player, id);
        // A deferred skill is lifted to the requirement so the scan gate passes without further
        // scans.
        if (isDeferred(player, id)) {
            scans = Math.max(scans, scanRequirement);
        }
        return new SynthesisOption(id, tier, cost, scans, scanRequirement, difficulty, sealCost, cooldown);
    }

    /**
     * The first failing gate wins, in the order owned, rank, scans, seals, cooldown, ep, so the
     * player sees one reason at a time.
     */
    private static String status(ServerPlayer player, SynthesisOption option) {
        if (SkillAPI.getSkillsFrom(player).getSkill(option.id).isPresent()) {
            return "owned";
        }
        if (!SageProgress.rankAllowed(player, option.tier)) {
            return "rank";
        }
        if (option.scanCount < option.scanRequirement) {
            return "scans";
        }
        if (PlayerProgressData.seals(player, option.difficulty) < option.sealCost) {
            return "seals";
        }
        if (cooldownSeconds(player) > 0) {
            return "cooldown";
        }
        double maximum = EnergyHelper.getMaxEP(player);
        // Current EP must cover the cost, and max EP must be at least 1.5 times it. A cost of 4000
        // needs 4000 EP now and a max of 6000.
        if (TensuraStorages.getExistenceFrom(player).getEP() < option.cost || maximum < option.cost * 1.5) {
            return "ep";
        }
        return "";
    }

    private static int cooldownSeconds(ServerPlayer player) {
        // A missing key reads as 0, which yields no cooldown.
        long remaining=Math.max(0, PlayerProgressData.root(player).getLong(COOLDOWN) - player.serverLevel().getGameTime());
        // Ticks round up to whole seconds: 1 tick left shows 1 second, and 21 ticks show 2.
        return (int)Math.min(Integer.MAX_VALUE,(remaining +19)/20);
    }

    /**
     * Uses the first entry whose skill matches; the count is its number of distinct targets.
     */
    private static int scanCount(ServerPlayer player, ResourceLocation id) {
        for (CompoundTag scan : scanEntries(player)) {
            if (id.toString().equals(scan.getString("skill"))) {
                return scan.getList("targets", Tag.TAG_STRING).size();
            }
        }
        return 0;
    }

    /**
     * The flag is read from the first matching entry only, so duplicate entries for one skill
     * would not be consulted.
     */
    private static boolean isDeferred(ServerPlayer player, ResourceLocation id) {
        for (CompoundTag scan : scanEntries(player)) {
            if (id.toString().equals(scan.getString("skill"))) {
                return scan.getBoolean("deferred");
            }
        }
        return false;
    }

    /**
     * Copies the entries into a plain list so callers can iterate with for-each.
     */
    private static List<CompoundTag> scanEntries(ServerPlayer player) {
        List<CompoundTag> entries = new ArrayList<>();
        ListTag scans = scans(player);
        for (int index = 0; index < scans.size(); index++) {
            entries.add(scans.getCompound(index));
        }
        return entries;
    }

    /**
     * When the key is absent this is a detached empty list; writers must put it back into the
     * root.
     */
    private static ListTag scans(ServerPlayer player) {
        return PlayerProgressData.root(player).getList(SCANS, Tag.TAG_COMPOUND);
    }

    /**
     * A new entry is appended to the given list, so the caller must store that list to persist it.
     */
    private static CompoundTag findOrCreate(ListTag scans, String skillId) {
        for (int index = 0; index < scans.size(); index++) {
            CompoundTag candidate = scans.getCompound(index);
            if (skillId.equals(candidate.getString("skill"))) {
                return candidate;
            }
        }
        CompoundTag created = new CompoundTag();
        created.putString("skill", skillId);
        scans.add(created);
        return created;
    }

    /**
     * The scan count here already includes the deferred override from option.
     */
    private record SynthesisOption(ResourceLocation id, String tier, long cost, int scanCount, int scanRequirement,
            QuestDifficulty difficulty, int sealCost, int cooldownMinutes) {
    }
}

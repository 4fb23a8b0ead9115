/*
 * Lends a player temporary copies of another entity's skills for Mimicry. snapshot records
 * eligible, non-temporary learned skills as skill-id-to-mastery entries in a tag; grant turns such
 * a tag into marked temporary instances; refresh must keep running to renew their removal timer;
 * revoke releases and removes them. Cooldowns survive between loans in a compound in the player's
 * progress data, keyed by skill id and then mode index, stored as absolute game-time ticks so the
 * wait keeps counting while no loan is held.
 */
package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.mixin.MimicSkillStorageAccessor;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Temporary skill loans used by Mimicry. */
public final class MimicBorrowedSkills {
    /**
     * Tag key on a loaned instance holding the source string; its presence alone is what marks an
     * instance as a loan.
     */
    private static final String MARK = "tpa_mimic_loan";
    private static final String COOLDOWNS = "mimic_borrow_cooldowns";
    /**
     * Per skill class result of the reflective lifecycle check, computed once per class.
     */
    private static final Map<Class<?>, Boolean> SAFE_LIFECYCLE = new HashMap<>();

    private MimicBorrowedSkills() {}

    private static boolean eligible(ManasSkillInstance instance) {
        // Only regular Skill subclasses qualify, and ultimate, no-plundering and battlewill skills
        // are excluded by type or tag, as are non-finite or negative mastery values.
        return instance.getSkill() instanceof Skill skill
                && skill.getType() != Skill.SkillType.ULTIMATE
                && Double.isFinite(instance.getMastery()) && instance.getMastery() >= 0
                && !instance.is(TensuraSkillTags.ULTIMATE_SKILLS)
                && !instance.is(TensuraSkillTags.NO_PLUNDERING)
                && !instance.is(TensuraSkillTags.BATTLEWILL) && safeLifecycle(skill);
    }

    /** Reject skills whose lifecycle hooks are overridden below ManasSkill/TensuraSkill. */
    private static boolean safeLifecycle(ManasSkill skill) {
        return SAFE_LIFECYCLE.computeIfAbsent(skill.getClass(), skillClass -> {
            try {
                for (String hook : List.of("onLearnSkill", "onForgetSkill", "onSkillMastered")) {
                    // getMethod resolves public methods through inheritance, so the declaring
                    // class is the most derived override; any subclass override rejects the skill.
                    var declaringClass = skillClass.getMethod(hook,
                            ManasSkillInstance.class, LivingEntity.class).getDeclaringClass();
                    if (declaringClass != ManasSkill.class && declaringClass != TensuraSkill.class) return false;
                }
                return true;
            } catch (ReflectiveOperationException e) {
                // A missing hook counts as unsafe rather than failing the whole lookup.
                return false;
            }
        });
    }

    public static CompoundTag snapshot(LivingEntity entity) {
        CompoundTag tag = new CompoundTag();
        // Sorting by id before the 128 cap makes the kept set deterministic: with 200 eligible
        // skills, the 128 alphabetically first ids are kept.
        SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .filter(instance -> !instance.isTemporarySkill() && eligible(instance))
                .sorted(Comparator.comparing(instance -> instance.getSkillId().toString()))
                .limit(128).forEach(instance ->
                        tag.putDouble(instance.getSkillId().toString(), instance.getMastery()));
        return tag;
    }

    /** Adds temporary, marked copies of snapshot skills the player does not already know. */
    public static int grant(ServerPlayer player, String source, CompoundTag snapshot) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        int granted = 0;
        // Same order and cap as snapshot, so an oversized or foreign tag cannot grant more.
        for (String key : snapshot.getAllKeys().stream().sorted().limit(128).toList()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            // Skills the player already knows are skipped, so a loan never replaces an owned
            // instance.
            if (id == null || storage.getSkill(id).isPresent()) continue;
            ManasSkill manaSkill = SkillAPI.getSkillRegistry().get(id);
            if (!(manaSkill instanceof Skill skill)) continue;
            try {
                ManasSkillInstance instance = manaSkill.createDefaultInstance();
                double mastery = snapshot.getDouble(key);
                if (!Double.isFinite(mastery) || mastery < 0) continue;
                // Mastery is capped at the skill's maximum before eligibility is checked on the
                // new instance.
                instance.setMastery(Math.min(mastery, instance.getMaxMastery()));
                if (!eligible(instance) || !skill.canLearnSkill(instance, player)) continue;
                // Same value refresh restores; without refresh calls the loan expires by itself.
                instance.setRemoveTime(80);
                instance.getOrCreateTag().putString(MARK, source);
                var cds = cooldowns(player).getCompound(key);
                long now = player.serverLevel().getGameTime();
                // Converts the stored expiry tick back to whole seconds, rounding up: expiry 1000
                // at game time 941 gives (59 + 19) / 20 = 3. Expired or absent modes give a
                // negative value, clamped to 0.
                for (int mode = 0; mode < Math.min(32, instance.getModes()); mode++) {
                    instance.setCoolDown(Math.clamp(
                            (cds.getLong(Integer.toString(mode)) - now + 19) / 20,
                            0, Integer.MAX_VALUE), mode);
                }
                storage.updateSkill(instance, true);
                granted++;
            } catch (RuntimeException e) {
                TensuraProgressionAddon.LOGGER.warn("Mimicry: cannot borrow {} from {}", id, source, e);
            }
        }
        return granted;
    }

    private static boolean marked(ManasSkillInstance instance) {
        return instance.getTag() != null && instance.getTag().contains(MARK);
    }

    /** Extends the removal timer of temporary loans and unmarks loans that are no longer temporary. */
    public static void refresh(ServerPlayer player) {
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (!marked(instance)) continue;
            if (instance.isTemporarySkill()) {
                instance.setRemoveTime(80);
            } else {
                instance.getOrCreateTag().remove(MARK);
                instance.markDirty();
            }
        }
    }

    public static void revoke(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // Iterates a copy because forgetting or removing instances changes the learned set.
        for (ManasSkillInstance instance : List.copyOf(storage.getLearnedSkills())) {
            if (!marked(instance)) continue;
            if (!instance.isTemporarySkill()) {
                instance.getOrCreateTag().remove(MARK);
                instance.markDirty();
                continue;
            }
            ResourceLocation id = instance.getSkillId();
            CompoundTag cds = new CompoundTag();
            long now = player.serverLevel().getGameTime();
            for (int mode = 0; mode < Math.min(32, instance.getModes()); mode++) {
                // Each mode is released in its own try so one failure cannot skip saving that
                // mode's cooldown.
                try {
                    storage.handleSkillRelease(instance, 0, mode, true);
                    instance.removeAttributeModifiers(player, mode);
                } catch (RuntimeException e) {
                    logCleanup(id, e);
                }
                // Stores the cooldown as an absolute expiry tick: 3 seconds at game time 1000
                // becomes 1060, which grant converts back.
                cds.putLong(Integer.toString(mode), now + Math.max(0, instance.getCoolDown(mode)) * 20L);
            }
            cooldowns(player).put(id.toString(), cds);
            try {
                if (instance.isToggled()) instance.onToggleOff(player);
                instance.setToggled(false);
                instance.removeAttributeModifiers(player, -1);
            } catch (RuntimeException e) {
                logCleanup(id, e);
            }
            try {
                storage.forgetSkill(id, null);
            } catch (RuntimeException e) {
                logCleanup(id, e);
            }
            // Runs when forgetSkill threw or still left this same instance stored, removing it
            // from ability presets and the learned set by hand.
            if (storage.getSkill(id).orElse(null) == instance) {
                // Forgetting left the instance in place: remove it from presets and storage directly.
                IAbility ability = TensuraStorages.getAbilityFrom(player);
                if (ability.removeSkillFromPresets(instance.getSkill())) ability.markDirty();
                storage.getLearnedSkills().remove(instance);
                ((MimicSkillStorageAccessor) storage).tpa$setHasRemovedSkills(true);
                storage.markDirty();
            }
        }
    }

    /**
     * Creates the cooldown compound on first use and returns the stored one, so writes to it
     * persist.
     */
    private static CompoundTag cooldowns(ServerPlayer player) {
        CompoundTag data = PlayerProgressData.root(player);
        if (!data.contains(COOLDOWNS)) data.put(COOLDOWNS, new CompoundTag());
        return data.getCompound(COOLDOWNS);
    }

    private static void logCleanup(ResourceLocation id, RuntimeException e) {
        TensuraProgressionAddon.LOGGER.warn("Mimicry: cleanup callback failed for {}", id, e);
    }
}

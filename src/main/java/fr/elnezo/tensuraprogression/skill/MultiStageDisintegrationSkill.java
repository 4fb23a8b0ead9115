/*
 * Implements a two-mode charged skill. While the key is held, onHeld raises a stage count stored
 * in the skill instance's tag, charges magicules each time that count rises, and plays sound,
 * particle and charge-effect feedback. onRelease reads and resets that tag state, then fires
 * either a volley or a multidirectional attack sized by the stage count. If nothing is fired, the
 * magicules recorded in SPENT are refunded and no cooldown is set; otherwise the cooldown grows
 * with the stage count and mastery is awarded. Acquisition depends on max EP, and also on
 * mastering the registered Nightmare disintegration skill when that skill exists.
 */
package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class MultiStageDisintegrationSkill extends Skill {
    /**
     * Tag keys on the skill instance: STAGES and SPENT hold the current charge, LAST_TICK holds
     * the game time of the last held tick so a re-cast can be detected, and SENT holds the stage
     * count last sent as a charge effect. CIRCLE is a prefix for per-slot keys that onRelease
     * clears.
     */
    static final String STAGES = "tpa_mdis_stages";
    static final String SPENT = "tpa_mdis_spent";
    private static final String LAST_TICK = "tpa_mdis_tick";
    private static final String SENT = "tpa_mdis_sent";
    private static final String CIRCLE = "tpa_mdis_circle_";

    /**
     * Looked up in the skill registry at call time; when it is absent, acquisition falls back to
     * the standalone EP threshold.
     */
    public static final ResourceLocation NIGHTMARE_DISINTEGRATION =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "disintegration");

    public MultiStageDisintegrationSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return TensuraProgressionAddon.id("textures/skill/multi_stage_disintegration.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    /**
     * With exactly two modes, any step in either direction toggles between 0 and 1, so movingUp is
     * ignored.
     */
    @Override
    public int nextMode(LivingEntity living, ManasSkillInstance instance, int currentMode, boolean movingUp) {
        return currentMode == 0 ? 1 : 0;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == 1
                ? "multi_stage_disintegration.volley"
                : "multi_stage_disintegration.multidirectional";
    }

    /**
     * The same configured cost applies in both modes; onHeld adds it to SPENT once per rise in the
     * stage count, not once per stage gained.
     */
    @Override
    public double getMagiculeCost(LivingEntity living, ManasSkillInstance instance, int mode) {
        return ProgressionConfig.DISINTEGRATION_STAGE_COST.get();
    }

    static @Nullable ManasSkill nightmareDisintegration() {
        return SkillAPI.getSkillRegistry().get(NIGHTMARE_DISINTEGRATION);
    }

    /**
     * If the Nightmare skill is registered, maxEp must reach DISINTEGRATION_ACQUIRE_EP and the
     * entity must also have mastered that skill; otherwise only the standalone EP threshold
     * decides.
     */
    static boolean meetsPath(LivingEntity player, double maxEp) {
        ManasSkill nightmare = nightmareDisintegration();
        // With Nightmare's Disintegration present, it must also be mastered
        if (nightmare != null) {
            return maxEp >= ProgressionConfig.DISINTEGRATION_ACQUIRE_EP.get()
                    && SkillUtils.isSkillMastered(player, nightmare);
        }
        return maxEp >= ProgressionConfig.DISINTEGRATION_ACQUIRE_EP_STANDALONE.get();
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double maxEp) {
        return meetsPath(player, maxEp);
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity living) {
        // Passes the entity's base max EP, so learning follows the same path rule as acquisition.
        return super.canLearnSkill(instance, living) && meetsPath(living, EnergyHelper.getBaseMaxEP(living));
    }

    /**
     * Mastery switches the stage cap from the base config value to the mastered one.
     */
    private static int maxStages(ManasSkillInstance instance, LivingEntity living) {
        return instance.isMastered(living)
                ? ProgressionConfig.DISINTEGRATION_MASTERED_STAGES.get()
                : ProgressionConfig.DISINTEGRATION_BASE_STAGES.get();
    }

    /**
     * Takes the mastered or base tick count from config, then lets CastSpeed.apply adjust it for
     * this entity.
     */
    private static int ticksPerStage(ManasSkillInstance instance, LivingEntity living) {
        return CastSpeed.apply(living, instance.isMastered(living)
                ? ProgressionConfig.DISINTEGRATION_STAGE_TICKS_MASTERED.get()
                : ProgressionConfig.DISINTEGRATION_STAGE_TICKS.get());
    }

    /**
     * Called on each tick the key is held. Charge state is only touched on the server; a
     * client-side call returns true at once.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int heldTime, int mode) {
        if (!(living.level() instanceof ServerLevel level)) {
            return true;
        }
        CompoundTag tag = instance.getOrCreateTag();
        int stages = tag.getInt(STAGES);
        int maxStages = maxStages(instance, living);
        long now = level.getGameTime();

        // A fresh charge (first tick, or a gap > 2 ticks since the last one = a re-cast)
        // starts from zero.
        if (heldTime == 0 || now - tag.getLong(LAST_TICK) > 2L) {
            stages = 0;
            tag.putInt(STAGES, 0);
            tag.putDouble(SPENT, 0.0);
        }
        // Written on every server call, so the next tick can tell a continuous hold from a new
        // cast.
        tag.putLong(LAST_TICK, now);

        // Example: with 20 ticks per stage and a cap of 5, heldTime 0 gives 1, heldTime 45 gives 1
        // + 2 = 3, and heldTime 200 is capped at 5.
        int target = Math.min(maxStages, 1 + heldTime / ticksPerStage(instance, living));
        if (target > stages) {
            // Without enough energy the stage does not advance, and the method returns false only
            // if no stage has been reached yet.
            if (EnergyHelper.isOutOfEnergy(living, instance, mode)) {
                return stages > 0;
            }
            // After a reset from a tick gap, target can exceed stages by more than one, yet the
            // cost below is charged only once.
            stages = target;
            tag.putInt(STAGES, stages);
            // SPENT is what onRelease refunds when the release fires nothing.
            tag.putDouble(SPENT, tag.getDouble(SPENT) + getMagiculeCost(living, instance, mode));
            instance.markDirty();
            // Pitch climbs with the stage: stage 1 gives 0.85 and stage 4 gives 1.3.
            float pitch = 0.7F + 0.15F * stages;
            level.playSound(null, living.getX(), living.getY(), living.getZ(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2F, pitch);
            level.playSound(null, living.getX(), living.getY(), living.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, pitch);
            Vec3 chest = living.getEyePosition();
            // Particle count grows with the stage; for example, stage 3 sends 18 + 18 = 36.
            level.sendParticles(ParticleTypes.END_ROD, chest.x, chest.y, chest.z, 18 + 6 * stages, 1.4, 1.0, 1.4, 0.02);
            if (living instanceof Player player) {
                var message = Component.translatable("tensura_progression_addon.disintegration.stage",
                        stages, maxStages).withStyle(stages >= maxStages ? ChatFormatting.GOLD : ChatFormatting.YELLOW);
                CastSpeed.Bonus cast = CastSpeed.bonus(living);
                // The reduction is shown only when CastSpeed shortens stages beyond a rounding
                // margin; a factor of 0.75 is shown as 25.
                if (cast.factor() < 0.999f) {
                    message = message.copy().append(Component.translatable(
                            "tensura_progression_addon.cast.reduced",
                            Math.round((1f - cast.factor()) * 100f),
                            Component.translatable(cast.sourceKey())).withStyle(ChatFormatting.AQUA));
                }
                player.displayClientMessage(message, true);
            }
        }
        // Resends the charge effect whenever the stage differs from the last one sent, and every
        // 20 held ticks otherwise to keep it alive.
        if (stages > 0 && (tag.getInt(SENT) != stages || heldTime % 20 == 0)) {
            tag.putInt(SENT, stages);
            SkillFx.send(living, new SkillFxPayload(SkillFxPayload.CHARGE, living.getId(), 0, stages, 40, 0L, 0, 0));
        }
        // Awards one mastery point every masteryHoldTick held ticks; the heldTime > 0 check skips
        // the first tick.
        if (heldTime > 0 && heldTime % BASE_CONFIG.Mastery.masteryHoldTick == 0) {
            instance.addMasteryPoint(living);
        }
        return true;
    }

    /**
     * Clears all charge state before any early return, so the next hold always starts fresh. A
     * stage-0 charge effect is sent to end the visual.
     */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity living, int heldTime, int keyNumber, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        int stages = tag.getInt(STAGES);
        double spent = tag.getDouble(SPENT);
        tag.putInt(STAGES, 0);
        tag.putDouble(SPENT, 0.0);
        tag.remove(LAST_TICK);
        tag.remove(SENT);
        SkillFx.send(living, new SkillFxPayload(SkillFxPayload.CHARGE, living.getId(), 0, 0, 1, 0L, 0, 0));
        // Per-slot keys under the CIRCLE prefix are removed for slots 0 through 7.
        for (int slot = 0; slot < 8; slot++) {
            tag.remove(CIRCLE + slot);
        }
        instance.markDirty();
        // With no stage reached, or on the client, nothing is fired, refunded or put on cooldown.
        if (stages <= 0 || !(living.level() instanceof ServerLevel level)) {
            return;
        }
        // Mode 1 fires a volley and mode 0 fires in several directions. The returned count decides
        // between the refund branch and the cooldown branch, and it also appears in the result
        // message.
        int fired = mode == 1
                ? DisintegrationVolleys.launch(level, living, instance, mode, stages)
                : DisintegrationVolleys.launchMultidirectional(level, living, instance, mode, stages);
        if (fired <= 0) {
            // nothing was hit: give back what the charge spent, without exceeding the maximum
            IExistence existence = TensuraStorages.getExistenceFrom(living);
            // The cap is the larger of max magicules and the current amount, so a pool already
            // above max is never lowered. Example: max 1000, current 950, spent 200 gives 1000;
            // current 1200 stays 1200.
            existence.setMagicule(Math.min(Math.max(living.getAttributeValue(TensuraAttributes.MAX_MAGICULE),
                    existence.getMagicule()), existence.getMagicule() + spent));
            existence.markDirty();
            if (living instanceof ServerPlayer player) {
                player.displayClientMessage(Component.translatable(
                        "tensura_progression_addon.disintegration.no_target").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // Cooldown is base plus per-stage times stages. For example, base 10, per stage 5 and 3
        // stages give 25.
        instance.setCoolDown(ProgressionConfig.DISINTEGRATION_COOLDOWN_BASE.get()
                + ProgressionConfig.DISINTEGRATION_COOLDOWN_PER_STAGE.get() * stages, mode);
        instance.addMasteryPoint(living);
        instance.markDirty();
        if (living instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable(
                    mode == 1
                            ? "tensura_progression_addon.disintegration.released_volley"
                            : "tensura_progression_addon.disintegration.released_multidirectional",
                    fired).withStyle(ChatFormatting.GOLD), true);
        }
    }
}

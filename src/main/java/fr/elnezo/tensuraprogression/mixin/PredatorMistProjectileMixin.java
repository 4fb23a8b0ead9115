/*
 * Wraps Predator Mist's devourTarget: at its head, energy is stolen, predation analysis starts for
 * this mist and the devour effect plays. At its tail, the analysis ends, the consumed form is
 * recorded for mimicry and the finishing effect plays. The canDevour hook lets unique skills be
 * taken when the copy rule is on.
 */
package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.skill.DevourFx;
import fr.elnezo.tensuraprogression.skill.MimicryManager;
import fr.elnezo.tensuraprogression.skill.PredationAnalysis;
import fr.elnezo.tensuraprogression.world.PredationEnergyStealHandler;
import fr.elnezo.tensuraprogression.world.ProgressionGameRules;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PredatorMistProjectile.class, remap = false)
public abstract class PredatorMistProjectileMixin {
	@Inject(method = "devourTarget", at = @At("HEAD"), remap = false)
	private void stealTargetEnergy(LivingEntity owner, LivingEntity target, CallbackInfo ci) {
		// Runs before the native drain call, which replaceNativeMagiculeDrain sets to zero while
		// the steal percent is above 0, so while that rule is on only this handler moves energy.
		PredationEnergyStealHandler.trySteal(owner, target);
		// Start predation analysis for this mist before the devour runs; ended at TAIL.
		PredationAnalysis.begin((PredatorMistProjectile)(Object)this);
		DevourFx.devour(owner, target, 0);
	}

	// Zero the native magicule drain amount while predation energy stealing is enabled.
	@ModifyArg(
			method = "devourTarget",
			at = @At(
					value = "INVOKE",
					target = "Lio/github/manasmods/tensura/util/EnergyHelper;drainEnergy(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/Entity;DZLio/github/manasmods/tensura/util/EnergyHelper$DrainType;Lio/github/manasmods/tensura/util/EnergyHelper$GainType;)Z"
			),
			index = 2,
			remap = false
	)
	private double replaceNativeMagiculeDrain(double magicule) {
		// Index 2 is the double amount argument of drainEnergy; a percent of 0 or less keeps the
		// native amount.
		return ProgressionGameRules.predationEnergyStealPercent(((Entity)(Object)this).level()) > 0 ? 0.0D : magicule;
	}

	@Inject(
			method = "devourTarget",
			at = @At("TAIL"),
			remap = false
	)
	private void captureConsumedForm(LivingEntity owner, LivingEntity target, CallbackInfo ci) {
		PredationAnalysis.end();
		MimicryManager.consumed(owner, target);
		DevourFx.devoured(owner, target);
	}

	@Inject(method = "canDevour", at = @At("HEAD"), cancellable = true, remap = false)
	private void allowUniqueSkills(ManasSkillInstance skillInstance, float power, CallbackInfoReturnable<Boolean> cir) {
		// Any of these conditions leaves the original decision in place: the rule is off, the
		// skill is temporary, its mastery is negative, or it is tagged no-plundering or
		// battlewill.
		if (!ProgressionGameRules.copyUniqueSkills(((Entity)(Object)this).level())
				|| skillInstance.isTemporarySkill()
				|| skillInstance.getMastery() < 0.0D
				|| skillInstance.is(TensuraSkillTags.NO_PLUNDERING)
				|| skillInstance.is(TensuraSkillTags.BATTLEWILL)) {
			return;
		}

		ManasSkillInstance shooterInstance = ((PredatorMistProjectile)(Object)this).getSkill();
		ManasSkill shooterSkill = shooterInstance == null ? null : shooterInstance.getSkill();
		// A mist with no skill, or a target skill equal to the mist's own skill, is never forced.
		if (shooterSkill == null || skillInstance.getSkill() == shooterSkill) {
			return;
		}
		// Only unique-type skills are forced to true; every other type falls through to the
		// original check.
		if (skillInstance.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.UNIQUE) {
			cir.setReturnValue(true);
		}
	}
}

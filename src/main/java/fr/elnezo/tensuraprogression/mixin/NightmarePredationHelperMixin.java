/*
 * Acts only while PredationAnalysis holds a current mist, which PredatorMistProjectileMixin sets
 * at the start of devourTarget and clears at its tail. At any other time the helper's own
 * canDevour result stands. @Pseudo together with require = 0 lets the game load when the target
 * class or method is absent.
 */
package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.skill.PredationAnalysis;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;

import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets TRNightmare's devour-permission check use this mod's unique-skill
 * override while a Predator Mist devour is being resolved.
 */
@Pseudo
@Mixin(targets = "com.github.hvnbael.trnightmare.util.NightmarePredationHelper", remap = false)
public abstract class NightmarePredationHelperMixin {
	@Inject(method = "canDevour", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private static void allowUniqueSkills(
			ManasSkillInstance skillInstance,
			ManasSkill mistSkill,
			float power,
			RandomSource random,
			boolean ignoreAttribute,
			CallbackInfoReturnable<Boolean> cir) {
		PredatorMistProjectile mist = PredationAnalysis.currentMist();
		if (mist == null) {
			return;
		}
		// A null override means no decision, so the original check runs; true or false replaces
		// its result outright.
		Boolean override = PredationAnalysis.uniqueSkillOverride(skillInstance, mistSkill, mist.level());
		if (override != null) {
			cir.setReturnValue(override);
		}
	}
}

/*
 * Hooks the devour step shared by two external predation entities. At its start it tries the
 * energy steal, opens a PredationAnalysis session when the entity is a PredatorMistProjectile, and
 * plays devour effects with a value of 2. At its end it closes the session, records the consumed
 * form and plays the finish effects. canDevour may be overridden by PredationAnalysis. All three
 * injections use require = 0, so a target lacking a method is skipped instead of failing.
 */
package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.skill.DevourFx;
import fr.elnezo.tensuraprogression.skill.MimicryManager;
import fr.elnezo.tensuraprogression.skill.PredationAnalysis;
import fr.elnezo.tensuraprogression.world.PredationEnergyStealHandler;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
        "com.github.hvnbael.trnightmare.main.entity.beam.BeelzebuthMistProjectile",
        "com.github.hvnbael.trnightmare.main.entity.beam.BeelzebuthBlackHoleEntity"},
        remap = false)
public abstract class BeelzebuthConsumedFormMixin {
    @Inject(method = "devourTarget", at = @At("TAIL"), remap = false, require = 0)
    private void recordConsumedForm(LivingEntity owner, LivingEntity target, CallbackInfo ci) {
        // end is called whether or not begin ran, since begin is skipped for entities that are not
        // PredatorMistProjectile.
        PredationAnalysis.end();
        MimicryManager.consumed(owner, target);
        DevourFx.devoured(owner, target);
    }

    @Inject(method = "devourTarget", at = @At("HEAD"), remap = false, require = 0)
    private void devourEffect(LivingEntity owner, LivingEntity target, CallbackInfo ci) {
        PredationEnergyStealHandler.trySteal(owner, target);
        // The cast to Object lets the instanceof test compile, because the mixin class is
        // unrelated to the projectile type at compile time.
        if ((Object) this instanceof PredatorMistProjectile predator) {
            PredationAnalysis.begin(predator);
        }
        DevourFx.devour(owner, target, 2);
    }

    @Inject(method = "canDevour", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void allowUniqueSkills(ManasSkillInstance instance, float current, CallbackInfoReturnable<Boolean> cir) {
        if ((Object) this instanceof PredatorMistProjectile predator) {
            ManasSkillInstance source = predator.getSkill();
            Boolean unique = PredationAnalysis.uniqueSkillOverride(
                    instance, source == null ? null : source.getSkill(), predator.level());
            // A null answer leaves the original canDevour to decide, while true or false replaces
            // its result. A projectile with no skill passes null as the source skill.
            if (unique != null) {
                cir.setReturnValue(unique);
            }
        }
    }
}

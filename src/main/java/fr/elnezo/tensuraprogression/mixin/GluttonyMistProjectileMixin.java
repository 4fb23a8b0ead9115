/*
 * Hooks devourTarget of the Gluttony mist projectile. At its start the energy steal is tried, a
 * PredationAnalysis session is opened and devour effects are played with a value of 1. At its end
 * the session is closed, the consumed form is recorded and finish effects are played. When the
 * steal percentage game rule is positive, the multiplier passed to the native magicule drain
 * inside devourTarget is set to zero.
 */
package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.skill.DevourFx;
import fr.elnezo.tensuraprogression.skill.MimicryManager;
import fr.elnezo.tensuraprogression.skill.PredationAnalysis;
import fr.elnezo.tensuraprogression.world.PredationEnergyStealHandler;
import fr.elnezo.tensuraprogression.world.ProgressionGameRules;

import io.github.manasmods.tensura.entity.magic.beam.GluttonyMistProjectile;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GluttonyMistProjectile.class, remap = false)
public abstract class GluttonyMistProjectileMixin {
    @Inject(method = "devourTarget", at = @At("TAIL"), remap = false)
    private void captureConsumedForm(LivingEntity owner, LivingEntity target, CallbackInfo ci) {
        PredationAnalysis.end();
        MimicryManager.consumed(owner, target);
        DevourFx.devoured(owner, target);
    }

    @Inject(method = "devourTarget", at = @At("HEAD"), remap = false)
    private void stealTargetEnergy(LivingEntity owner, LivingEntity target, CallbackInfo ci) {
        PredationEnergyStealHandler.trySteal(owner, target);
        // Opened after trySteal and before the native body, so the session spans the whole devour
        // until the TAIL hook closes it.
        PredationAnalysis.begin((PredatorMistProjectile) (Object) this);
        DevourFx.devour(owner, target, 1);
    }

    /**
     * index = 2 selects the double argument of drainEnergy, its third parameter counting from
     * zero.
     */
    @ModifyArg(method = "devourTarget",
            at = @At(value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/util/EnergyHelper;drainEnergy(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/Entity;DZLio/github/manasmods/tensura/util/EnergyHelper$DrainType;Lio/github/manasmods/tensura/util/EnergyHelper$GainType;)Z"),
            index = 2,
            remap = false)
    private double replaceNativeMagiculeDrain(double originalMultiplier) {
        // Example: a rule value of 25 makes the multiplier 0.0, while a value of 0 or below keeps
        // the original. The rule is read from the projectile's own level on each call.
        return ProgressionGameRules.predationEnergyStealPercent(((Entity) (Object) this).level()) > 0
                ? 0.0D : originalMultiplier;
    }
}

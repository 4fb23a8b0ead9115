/*
 * Redirects the energy check inside an external skill's onPressed. Calls with a nonzero cost keep
 * the normal EnergyHelper behaviour, while a zero-cost call activates RebirthManager instead.
 */
package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.skill.RebirthManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.github.hvnbael.trnightmare.main.ultimates.AsmodeusSkill", remap = false)
public abstract class AsmodeusRebirthMixin {
    /**
     * Without an ordinal this replaces every matching isOutOfEnergy call in onPressed, and the
     * boolean returned here is what onPressed receives as its out-of-energy answer.
     */
    @Redirect(method = "onPressed",
            at = @At(value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/util/EnergyHelper;isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;I)Z"),
            remap = false)
    private boolean rebirthAfterNativeEgoCheck(LivingEntity entity, ManasSkillInstance source, int magiculeCost) {
        // Example: a cost of 50 goes straight to EnergyHelper as before, while a cost of 0
        // activates rebirth and returns true, so onPressed is told the entity is out of energy.
        if (magiculeCost != 0) {
            return EnergyHelper.isOutOfEnergy(entity, source, magiculeCost);
        }
        RebirthManager.activate(entity, source, magiculeCost);
        return true;
    }
}

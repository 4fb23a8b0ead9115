/*
 * Takes over mode 4 of an external skill's onPressed. The native code is stopped just before its
 * first getOrCreateTag call, and server players are sent to NativeSkillManager's mimic flow
 * instead.
 */
package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.skill.NativeSkillManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.github.hvnbael.trnightmare.main.ultimates.BeelzebuthSkill", remap = false)
public abstract class BeelzebuthMimicryMixin {
    /**
     * ordinal = 0 places the hook at the first getOrCreateTag call, so whatever onPressed does
     * before that still runs for every mode.
     */
    @Inject(method = "onPressed",
            at = @At(value = "INVOKE", ordinal = 0, target = "Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;getOrCreateTag()Lnet/minecraft/nbt/CompoundTag;"),
            cancellable = true,
            remap = false)
    private void completeMimicry(ManasSkillInstance beelzebuth, LivingEntity living, int keyNumber, int mode, CallbackInfo ci) {
        if (mode != 4) {
            return;
        }
        // Cancelled for every mode-4 press, including non-player entities, which then get no
        // effect at all.
        ci.cancel();

        if (living instanceof ServerPlayer player) {
            NativeSkillManager.open(player, beelzebuth, mode, "mimic");
        }
    }
}

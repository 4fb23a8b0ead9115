/*
 * Reshapes mode 5 of an external skill around the Named Amnesiac requirement. getModes is raised
 * so that mode 5 is reachable. getModeName shows a locked label until a flag is set in the skill
 * instance's tag. onPressed is stopped for server players lacking the requirement, who get an
 * action-bar message.
 */
package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.compat.NightmareMemoryRequirements;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.github.hvnbael.trnightmare.main.ultimates.AstralLightSkill", remap = false)
public abstract class AstralLightMemoryMixin {
    @Inject(method = "getModes", at = @At("RETURN"), cancellable = true, remap = false)
    private void keepLockedModeDiscoverable(ManasSkillInstance instance, CallbackInfoReturnable<Integer> cir) {
        // Never lowers the count: a native 4 becomes 6, while a native 8 stays 8.
        cir.setReturnValue(Math.max(6, cir.getReturnValue()));
    }

    @Inject(method = "getModeName", at = @At("RETURN"), cancellable = true, remap = false)
    private void labelLockedMemory(ManasSkillInstance instance, int mode, CallbackInfoReturnable<Component> cir) {
        // A missing flag reads as false, so mode 5 shows the locked label until the flag is
        // written, and every other mode keeps its native name.
        if (mode == 5 && !instance.getOrCreateTag().getBoolean("AstralMemoryModeUnlocked")) {
            cir.setReturnValue(Component.translatable("tensura_progression_addon.memory.locked_mode"));
        }
    }

    @Inject(method = "onPressed", at = @At("HEAD"), cancellable = true, remap = false)
    private void explainMissingRequirement(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode, CallbackInfo ci) {
        // Non-player entities and other modes pass through to the original onPressed. Only a
        // server player on mode 5 without the requirement is stopped before the native code runs.
        if (mode == 5 && entity instanceof ServerPlayer player
                && !NightmareMemoryRequirements.hasNamedAmnesiac(player)) {
            player.displayClientMessage(Component.translatable("tensura_progression_addon.memory.requires_ego"), true);
            ci.cancel();
        }
    }
}

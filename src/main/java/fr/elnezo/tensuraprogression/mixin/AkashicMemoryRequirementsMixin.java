/*
 * Injects at the start of two static methods of an external Akashic records helper. @Pseudo lets
 * loading go on if that class is absent. Both injections depend on
 * NightmareMemoryRequirements.hasNamedAmnesiac for the given player. The first method's boolean
 * result is replaced outright, and the second runs only when the check passes.
 */
package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.compat.NightmareMemoryRequirements;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.github.hvnbael.trnightmare.util.AkashicRecordsHelper", remap = false)
public abstract class AkashicMemoryRequirementsMixin {
    /**
     * Always sets a return value, so the original body never runs and the answer is exactly what
     * hasNamedAmnesiac returns.
     */
    @Inject(method = "zaganPlaceholderMet", at = @At("HEAD"), cancellable = true, remap = false)
    private static void checkRealMemoryRequirement(ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {
        // The requirement checked here is Named Amnesiac.
        cir.setReturnValue(NightmareMemoryRequirements.hasNamedAmnesiac(player));
    }

    @Inject(method = "grantMemoryWeapon", at = @At("HEAD"), cancellable = true, remap = false)
    private static void validateMemoryRestoration(ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {
        // On failure the player gets an action-bar message (second argument true) and false is
        // returned, skipping the grant. On success the original method runs unchanged.
        if (!NightmareMemoryRequirements.hasNamedAmnesiac(player)) {
            player.displayClientMessage(Component.translatable("tensura_progression_addon.memory.requires_ego"), true);
            cir.setReturnValue(false);
        }
    }
}

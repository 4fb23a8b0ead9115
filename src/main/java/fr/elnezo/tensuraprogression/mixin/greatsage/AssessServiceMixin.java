/*
 * Wraps every call to AssessService.assess in a scan-capture window. The player and target entity
 * id go to ScanCaptureContext.begin before the original body runs, and ScanCaptureContext.end is
 * called when it returns, so calls made during the assessment fall between the two.
 */
package fr.elnezo.tensuraprogression.mixin.greatsage;

import dev.dedek.greatsage.server.AssessService;

import fr.elnezo.tensuraprogression.synthesis.ScanCaptureContext;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AssessService.class, remap = false)
public abstract class AssessServiceMixin {
    @Inject(method = "assess", at = @At("HEAD"), remap = false)
    private static void beginScanCapture(ServerPlayer player, int entityId, CallbackInfo callbackInfo) {
        ScanCaptureContext.begin(player, entityId);
    }

    /**
     * RETURN injects at the method's return points, so end runs after the original body has
     * finished its work.
     */
    @Inject(method = "assess", at = @At("RETURN"), remap = false)
    private static void endScanCapture(ServerPlayer player, int entityId, CallbackInfo callbackInfo) {
        ScanCaptureContext.end();
    }
}

/*
 * Runs at the start of SageProgress.sawSkills and passes the player and skill id list to
 * ScanCaptureContext.capture before the original method continues. AssessServiceMixin calls begin
 * and end around assess, so a sawSkills call made inside assess happens between them.
 */
package fr.elnezo.tensuraprogression.mixin.greatsage;

import dev.dedek.greatsage.server.SageProgress;

import fr.elnezo.tensuraprogression.synthesis.ScanCaptureContext;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SageProgress.class, remap = false)
public abstract class SageProgressMixin {
    @Inject(method = "sawSkills", at = @At("HEAD"), remap = false)
    private static void recordSuccessfulAssessment(ServerPlayer player, List<String> skillIds, CallbackInfo callbackInfo) {
        ScanCaptureContext.capture(player, skillIds);
    }
}

/*
 * Overrides the client camera after its normal setup each frame, whenever NovaCinematic reports a
 * shot for the current partial tick. It then forces a detached view and applies the shot's
 * position and rotation.
 */
package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.client.NovaCinematic;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Place la caméra sur le plan cinématique Nova en cours, s'il y en a un. */
@Mixin(Camera.class)
public abstract class CinematicCameraMixin {
    /**
     * Setting this marks the camera as detached, as in third person, so the viewing entity is
     * rendered like any other.
     */
    @Shadow private boolean detached;

    @Shadow protected abstract void setRotation(float yRot, float xRot);
    @Shadow protected abstract void setPosition(Vec3 position);

    @Inject(method = "setup", at = @At("TAIL"), require = 0)
    private void tpa$cinematic(BlockGetter level, Entity entity, boolean detachedCamera,
                               boolean mirrored, float partialTick, CallbackInfo ci) {
        var shot = NovaCinematic.shot(partialTick);
        // A null shot means no cinematic is active, and the camera computed by setup stays
        // untouched.
        if (shot == null) return;
        this.detached = true;
        // Injected at TAIL so these values overwrite whatever setup computed, and require = 0 lets
        // loading continue if the hook cannot be applied.
        this.setPosition(shot.position());
        this.setRotation(shot.yaw(), shot.pitch());
    }
}

package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.client.SkillFxRenderer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Overrides the humanoid model's arm pose when a skill-FX pose is active;
 * no-op when no pose is set.
 */
@Mixin(HumanoidModel.class)
public abstract class PlayerPoseMixin {
	@Shadow @Final public ModelPart rightArm;
	@Shadow @Final public ModelPart leftArm;
	@Shadow @Final public ModelPart head;

	/**
	 * Runs at TAIL so these rotations overwrite what setupAnim just set for this frame.
	 */
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
			at = @At("TAIL"), require = 0)
	private void tpa$skillPose(LivingEntity entity, float limbSwing, float limbSwingAmount,
							   float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
		int pose = SkillFxRenderer.poseOf(entity);
		// Pose 0 leaves the vanilla animation untouched.
		if (pose == 0) return;
		float h = head.xRot; // aim at the look pitch already set this frame
		switch (pose) {
			case 1 -> { // DEVOUR — shove right arm forward at the look point
				// Rotations are in radians. Adding the head pitch makes the arm follow the look
				// direction.
				rightArm.xRot = -1.75F + h;
				rightArm.yRot = -0.25F;
				rightArm.zRot = 0.0F;
				leftArm.xRot = -0.5F;
				leftArm.yRot = 0.3F;
			}
			case 2 -> { // COVER/WALL — both arms held out in front
				// -1.5708 is about -π/2, which holds the arm straight out before the pitch is
				// added.
				rightArm.xRot = -1.5708F + h;
				rightArm.yRot = -0.18F;
				rightArm.zRot = 0.0F;
				leftArm.xRot = -1.5708F + h;
				leftArm.yRot = 0.18F;
				leftArm.zRot = 0.0F;
			}
			case 3 -> { // LAUNCH — arms flung up & out
				rightArm.xRot = -2.95F;
				rightArm.yRot = 0.0F;
				rightArm.zRot = 0.3F;
				leftArm.xRot = -2.95F;
				leftArm.yRot = 0.0F;
				leftArm.zRot = -0.3F;
			}
			// Only the right arm is set, so the left arm keeps its vanilla pose.
			case 4 -> { // SWING — right arm raised overhead
				rightArm.xRot = -2.9F;
				rightArm.yRot = 0.0F;
				rightArm.zRot = 0.15F;
			}
			// Unknown pose values leave the vanilla pose in place.
			default -> { }
		}
	}
}

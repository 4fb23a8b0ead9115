// Stand-in for Minecraft's Camera: a position, a rotation and its axes, set from an entity.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private boolean detached;
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, -1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(-1, 0, 0);

    /** Puts the camera at the entity's eyes with its look angles (mixin target). */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.detached = detached;
        this.setRotation(entity.getYRot() + (mirrored ? 180 : 0), mirrored ? -entity.getXRot() : entity.getXRot());
        this.setPosition(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    /** Yaw turns about the up axis, then pitch about the camera's side axis (degrees). */
    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0);
        forwards.set(0, 0, 1).rotate(rotation);
        up.set(0, 1, 0).rotate(rotation);
        left.set(1, 0, 0).rotate(rotation);
    }

    protected void setPosition(double x, double y, double z) { setPosition(new Vec3(x, y, z)); }
    protected void setPosition(Vec3 position) { this.position = position; }

    public Vec3 getPosition() { return position; }
    public Vector3f getUpVector() { return up; }
    public Vector3f getLeftVector() { return left; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public boolean isDetached() { return detached; }
}

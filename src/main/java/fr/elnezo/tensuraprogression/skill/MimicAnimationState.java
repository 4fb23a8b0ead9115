package fr.elnezo.tensuraprogression.skill;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.WalkAnimationState;
import net.minecraft.world.entity.player.Player;

/**
 * Mirrors a player's pose onto the mob drawn in its place by an independent mimic form. The
 * proxy never ticks, so everything the renderer interpolates is copied, current and previous
 * values alike.
 */
public final class MimicAnimationState {
    private MimicAnimationState() {
    }

    /**
     * Copies the player's pose onto the proxy. Called every frame; returns true only on the frame
     * a new swing starts, so an attack animation is triggered once per swing.
     */
    public static boolean copy(Mob proxy, Player player) {
        // The proxy still holds last frame's swing state: a swing is new when the proxy was not
        // swinging yet, or when the player's swing time went back because the swing restarted.
        boolean started = player.swinging && (!proxy.swinging || player.swingTime < proxy.swingTime);

        proxy.setPos(player.getX(), player.getY(), player.getZ());
        proxy.xo = player.xo;
        proxy.yo = player.yo;
        proxy.zo = player.zo;
        proxy.xOld = player.xOld;
        proxy.yOld = player.yOld;
        proxy.zOld = player.zOld;

        proxy.setYRot(player.getYRot());
        proxy.yRotO = player.yRotO;
        proxy.setXRot(player.getXRot());
        proxy.xRotO = player.xRotO;
        proxy.yBodyRot = player.yBodyRot;
        proxy.yBodyRotO = player.yBodyRotO;
        proxy.yHeadRot = player.yHeadRot;
        proxy.yHeadRotO = player.yHeadRotO;

        copyWalk(proxy.walkAnimation, player.walkAnimation);

        proxy.setOnGround(player.onGround());
        boolean crouching = player.isCrouching();
        proxy.setShiftKeyDown(crouching);
        proxy.setPose(crouching ? Pose.CROUCHING : Pose.STANDING);

        proxy.swinging = player.swinging;
        proxy.swingTime = player.swingTime;
        proxy.swingingArm = player.swingingArm;
        proxy.oldAttackAnim = player.oldAttackAnim;
        proxy.attackAnim = player.attackAnim;
        proxy.tickCount = player.tickCount;
        return started;
    }

    /**
     * The walk state keeps its values private, so they are set through update(target, 1), which
     * moves the old speed to the current one, sets the speed to target and adds it to the
     * position. Two steps leave the proxy with the player's old speed, speed and position.
     */
    private static void copyWalk(WalkAnimationState to, WalkAnimationState from) {
        // speed(0) is the old speed, since speed(partialTick) lerps from it.
        float speedOld = from.speed(0.0F);
        float speed = from.speed();
        float shift = from.position() - speed - to.position();
        to.setSpeed(shift);
        to.update(shift, 1.0F);
        to.setSpeed(speedOld);
        to.update(speed, 1.0F);
    }
}

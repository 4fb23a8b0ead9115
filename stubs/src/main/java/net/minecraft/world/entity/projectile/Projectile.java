// Stand-in for Minecraft's Projectile: an entity with an owner (kept by UUID, resolved in its level).
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }
    public void setOwner(Entity owner) { cachedOwner = owner; ownerUUID = owner == null ? null : owner.getUUID(); }
    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID != null && level() instanceof ServerLevel sl) cachedOwner = sl.getEntity(ownerUUID);
        return cachedOwner;
    }
    /**
     * The inaccuracy argument is ignored in this stub, so the shot flies exactly along (x, y, z);
     * Minecraft adds random spread scaled by it.
     */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        var v = new net.minecraft.world.phys.Vec3(x, y, z).normalize().scale(velocity);
        setDeltaMovement(v);
        double h = v.horizontalDistance();
        setYRot((float) (Math.atan2(v.x, v.z) * 180.0 / Math.PI));
        setXRot((float) (Math.atan2(v.y, h) * 180.0 / Math.PI));
        yRotO = getYRot(); xRotO = getXRot();
    }
    /**
     * The shooter's own movement is not added to the velocity here, unlike Minecraft.
     */
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float z, float velocity, float inaccuracy) {
        float f = -net.minecraft.util.Mth.sin(yRot * ((float) Math.PI / 180F)) * net.minecraft.util.Mth.cos(xRot * ((float) Math.PI / 180F));
        float g = -net.minecraft.util.Mth.sin((xRot + z) * ((float) Math.PI / 180F));
        float h = net.minecraft.util.Mth.cos(yRot * ((float) Math.PI / 180F)) * net.minecraft.util.Mth.cos(xRot * ((float) Math.PI / 180F));
        shoot(f, g, h, velocity, inaccuracy);
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { if (ownerUUID != null) tag.putUUID("Owner", ownerUUID); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { if (tag.hasUUID("Owner")) { ownerUUID = tag.getUUID("Owner"); cachedOwner = null; } }
}

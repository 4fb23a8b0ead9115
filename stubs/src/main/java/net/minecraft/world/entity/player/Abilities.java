// Stand-in for Minecraft's Abilities: a player's flight/build/invulnerability flags and speeds.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
    private float flyingSpeed = 0.05F, walkingSpeed = 0.1F;

    public float getFlyingSpeed() { return flyingSpeed; }
    public void setFlyingSpeed(float v) { flyingSpeed = v; }
    public float getWalkingSpeed() { return walkingSpeed; }
    public void setWalkingSpeed(float v) { walkingSpeed = v; }
    public void addSaveData(CompoundTag tag) {
        CompoundTag t = new CompoundTag();
        t.putBoolean("invulnerable", invulnerable); t.putBoolean("flying", flying); t.putBoolean("mayfly", mayfly);
        t.putBoolean("instabuild", instabuild); t.putBoolean("mayBuild", mayBuild);
        t.putFloat("flySpeed", flyingSpeed); t.putFloat("walkSpeed", walkingSpeed);
        tag.put("abilities", t);
    }
    /**
     * Every key is read unconditionally, so a missing mayBuild gives false and missing speeds give
     * 0, whereas Minecraft keeps the current values when those keys are absent.
     */
    public void loadSaveData(CompoundTag tag) {
        if (!tag.contains("abilities")) return;
        CompoundTag t = tag.getCompound("abilities");
        invulnerable = t.getBoolean("invulnerable"); flying = t.getBoolean("flying"); mayfly = t.getBoolean("mayfly");
        instabuild = t.getBoolean("instabuild"); mayBuild = t.getBoolean("mayBuild");
        flyingSpeed = t.getFloat("flySpeed"); walkingSpeed = t.getFloat("walkSpeed");
    }
    public void copyFrom(Abilities o) {
        invulnerable = o.invulnerable; flying = o.flying; mayfly = o.mayfly; instabuild = o.instabuild; mayBuild = o.mayBuild;
        flyingSpeed = o.flyingSpeed; walkingSpeed = o.walkingSpeed;
    }
}

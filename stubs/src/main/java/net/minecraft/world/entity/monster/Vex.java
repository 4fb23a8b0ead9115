// Stand-in for Minecraft's Vex: a summoned monster with an owner mob and a limited life.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Vex extends Monster {
    private Mob owner;
    private boolean hasLimitedLife;
    private int limitedLifeTicks;

    public Vex(EntityType<? extends Vex> type, Level level) { super(type, level); this.xpReward = 3; }
    public Mob getOwner() { return owner; }
    public void setOwner(Mob owner) { this.owner = owner; }
    public void setLimitedLife(int ticks) { hasLimitedLife = true; limitedLifeTicks = ticks; }
    /**
     * Moves like any mob here, whereas Minecraft's vex passes through blocks and ignores gravity
     * on each tick.
     */
    @Override public void tick() {
        super.tick();
        if (hasLimitedLife && --limitedLifeTicks <= 0 && !isRemoved()) { limitedLifeTicks = 20; hurt(damageSources().starve(), 1.0F); }
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); if (hasLimitedLife) tag.putInt("life_ticks", limitedLifeTicks); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); if (tag.contains("life_ticks")) setLimitedLife(tag.getInt("life_ticks")); }
}

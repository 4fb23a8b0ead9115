// Stand-in for Minecraft's ArmorStand: a living entity that holds equipment and does nothing.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    /**
     * Plain fields that are neither saved nor synced here, whereas Minecraft keeps these flags in
     * synced entity data and writes them to the save.
     */
    private boolean invisibleStand, noBasePlate, showArms, small, marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
    public ArmorStand(Level level, double x, double y, double z) { this(EntityType.ARMOR_STAND, level); setPos(x, y, z); }
    public boolean isShowArms() { return showArms; }
    public void setShowArms(boolean v) { showArms = v; }
    public boolean isSmall() { return small; }
    public void setSmall(boolean v) { small = v; }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean v) { marker = v; }
    public boolean isNoBasePlate() { return noBasePlate; }
    public void setNoBasePlate(boolean v) { noBasePlate = v; }
}

// Stand-in for Minecraft's PathNavigation: no pathfinding; keeps only whether a move was requested.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private double speed;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }
    /**
     * Always false with no path, whereas Minecraft searches for a path and returns whether it
     * found one.
     */
    public boolean moveTo(double x, double y, double z, double speed) { return false; }
    public boolean moveTo(Entity e, double speed) { return false; }
    public void setSpeedModifier(double speed) { this.speed = speed; }
    public boolean isDone() { return true; }
    public boolean isInProgress() { return false; }
    public void stop() { }
    public void tick() { }
}

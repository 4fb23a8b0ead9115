// Stand-in for Minecraft's RandomLookAroundGoal: holds its mob; not run.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
    protected final Mob mob;
    public RandomLookAroundGoal(Mob mob) { this.mob = mob; }
}

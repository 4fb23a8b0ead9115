// Stand-in for Minecraft's FloatGoal: holds its mob; not run.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    protected final Mob mob;
    public FloatGoal(Mob mob) { this.mob = mob; }
}

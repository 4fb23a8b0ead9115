// Stand-in for Tensura's WarpPoint: a named position in a dimension a player can warp to.
package io.github.manasmods.tensura.storage.player;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class WarpPoint {
    private final String name;
    private final double x, y, z;
    private final ResourceKey<Level> dimension;

    public WarpPoint(String name, double x, double y, double z, ResourceKey<Level> dimension) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
        this.dimension = dimension;
    }

    public String getName() { return name; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public ResourceKey<Level> getDimension() { return dimension; }
}

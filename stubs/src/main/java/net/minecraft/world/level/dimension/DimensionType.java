// Stand-in for Minecraft's DimensionType: a dimension's sky, ceiling and vertical range.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height) {
}

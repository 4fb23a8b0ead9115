// Stand-in for Minecraft's ChunkGenerator: no terrain is generated; heights are read from a level's stored blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import com.mojang.datafixers.util.Pair;

public class ChunkGenerator {
    private final int seaLevel;

    public ChunkGenerator(int seaLevel) { this.seaLevel = seaLevel; }

    public int getSeaLevel() { return seaLevel; }

    /** The y just above the top block of the column that matches the heightmap (the bottom of the level if none). */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        return height instanceof Level level ? level.getHeight(type, x, z) : height.getMinBuildHeight();
    }

    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        return getBaseHeight(x, z, type, height, random) - 1;
    }

    /** The nearest start (within the radius in chunks) of one of the structures that the level's StructureManager holds; null if none. */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures, BlockPos pos, int searchRadius, boolean skipKnownStructures) {
        Pair<BlockPos, Holder<Structure>> best = null;
        double bestDist = Double.MAX_VALUE;
        for (Holder<Structure> holder : structures) {
            for (StructureStart start : level.structureManager().startsForStructure(holder.value())) {
                BlockPos center = start.getBoundingBox().getCenter();
                if (Math.max(Math.abs((center.getX() >> 4) - (pos.getX() >> 4)), Math.abs((center.getZ() >> 4) - (pos.getZ() >> 4))) > searchRadius) continue;
                double dx = center.getX() - pos.getX(), dz = center.getZ() - pos.getZ(), d = dx * dx + dz * dz;
                if (d < bestDist) {
                    bestDist = d;
                    best = Pair.of(new BlockPos(center.getX(), pos.getY(), center.getZ()), holder);
                }
            }
        }
        return best;
    }
}

/*
 * Decides for each chunk whether the Tempest piece may generate, by sampling worldgen heightmaps
 * around the chunk's middle block. On level, dry land it returns a stub that adds one TempestPiece
 * at that middle, with its origin at mid-ground height.
 */
package fr.elnezo.tensuraprogression.structure;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Tempest Capital placement: samples the ground on a 3x3 grid around the
 * chunk centre and only generates on fairly level land above sea level.
 */
public final class TempestStructure extends Structure {

    public static final MapCodec<TempestStructure> CODEC = simpleCodec(TempestStructure::new);

    public TempestStructure(final StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(final GenerationContext context) {
        final ChunkPos chunkPos = context.chunkPos();
        final int x = chunkPos.getMiddleBlockX();
        final int z = chunkPos.getMiddleBlockZ();
        int floorLow = Integer.MAX_VALUE;
        int floorHigh = Integer.MIN_VALUE;
        // Samples nine points at offsets -20, 0 and 20 on each axis, four blocks inside the
        // piece's ±24 footprint, and tracks the lowest and highest ocean-floor heights.
        for (int dx = -20; dx <= 20; dx += 20) {
            for (int dz = -20; dz <= 20; dz += 20) {
                final int y = context.chunkGenerator().getFirstOccupiedHeight(
                        x + dx, z + dz, Heightmap.Types.OCEAN_FLOOR_WG,
                        context.heightAccessor(), context.randomState());
                floorLow = Math.min(floorLow, y);
                floorHigh = Math.max(floorHigh, y);
            }
        }
        final int seaLevel = context.chunkGenerator().getSeaLevel();
        // the surface at the centre (including water and plants) must sit
        // close to the lowest ground sample
        final int surfaceHere = context.chunkGenerator().getFirstOccupiedHeight(
                x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState());
        // Accepts only when the nine samples differ by at most 9, all lie above sea level, and the
        // centre surface, which counts water and plants, is within 3 of the lowest sample.
        if (floorHigh - floorLow <= 9 && floorLow > seaLevel && surfaceHere - floorLow <= 3) {
            // Origin Y is the midpoint rounded up: samples 64 and 69 give (64+69+1)/2 = 67.
            final BlockPos origin = new BlockPos(x, (floorLow + floorHigh + 1) / 2, z);
            return Optional.of(new GenerationStub(origin, builder -> builder.addPiece(new TempestPiece(origin))));
        }
        return Optional.empty();
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.TEMPEST_TYPE.get();
    }
}

// Stand-in for Minecraft's ChunkAccess: a 16x16 column; keeps the positions marked for post-processing.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    private final Set<BlockPos> postProcessing = new LinkedHashSet<>();

    protected ChunkAccess(ChunkPos chunkPos) { this.chunkPos = chunkPos; }

    public ChunkPos getPos() { return chunkPos; }
    public void markPosForPostprocessing(BlockPos pos) { postProcessing.add(pos.immutable()); }
    /**
     * Returns the marked positions as one set of BlockPos. Minecraft keeps them as packed short
     * lists, one per section.
     */
    public Set<BlockPos> getPostProcessing() { return postProcessing; }
}

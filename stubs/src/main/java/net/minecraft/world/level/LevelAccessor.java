// Stand-in for Minecraft's LevelAccessor: read/write access to a level's blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.material.Fluid;

public interface LevelAccessor extends BlockGetter {
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    boolean isClientSide();
    RandomSource getRandom();
    MinecraftServer getServer();
    ChunkAccess getChunk(BlockPos pos);
    long getGameTime();
    /** Fluids do not flow in the stand-in, so a scheduled fluid tick does nothing. */
    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}
}

// Stand-in for Minecraft's FenceBlock: a fence (its connection shape is not modelled).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class FenceBlock extends Block {
    public FenceBlock(Properties properties) { super(properties); }

    @Override protected boolean isShapeFullBlock(BlockState state) { return false; }
}

// Stand-in for Minecraft's WallBlock: a wall (its connection shape is not modelled).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class WallBlock extends Block {
    public WallBlock(Properties properties) { super(properties); }

    @Override protected boolean isShapeFullBlock(BlockState state) { return false; }
}

// Stand-in for Minecraft's CarpetBlock: a thin layer on the floor.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class CarpetBlock extends Block {
    public CarpetBlock(Properties properties) { super(properties); }

    @Override protected boolean isShapeFullBlock(BlockState state) { return false; }
}

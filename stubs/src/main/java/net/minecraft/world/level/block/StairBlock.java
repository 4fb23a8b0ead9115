// Stand-in for Minecraft's StairBlock: stairs facing a horizontal direction.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class StairBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Only facing; Minecraft's stairs also have half, shape, waterlogged.
     */
    public StairBlock(Properties properties) { super(properties, FACING); }

    @Override protected boolean isShapeFullBlock(BlockState state) { return false; }
}

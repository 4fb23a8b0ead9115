// Stand-in for Minecraft's LanternBlock: a lantern that may hang.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LanternBlock extends Block {
    public static final BooleanProperty HANGING = BlockStateProperties.HANGING;

    public LanternBlock(Properties properties) {
        // Minecraft's lantern also carries a waterlogged property, which these states lack.
        super(properties, HANGING);
        registerDefaultState(defaultBlockState().setValue(HANGING, false));
    }

    @Override protected boolean isShapeFullBlock(BlockState state) { return false; }
}

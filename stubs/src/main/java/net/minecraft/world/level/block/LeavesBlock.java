// Stand-in for Minecraft's LeavesBlock: leaves that may be persistent.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LeavesBlock extends Block {
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;

    public LeavesBlock(Properties properties) {
        // Minecraft's leaves also carry distance and waterlogged.
        super(properties, PERSISTENT);
        registerDefaultState(defaultBlockState().setValue(PERSISTENT, false));
    }
}

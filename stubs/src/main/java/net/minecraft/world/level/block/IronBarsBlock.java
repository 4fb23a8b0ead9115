// Stand-in for Minecraft's IronBarsBlock: iron bars and glass panes (its connection shape is not modelled).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class IronBarsBlock extends Block {
    public IronBarsBlock(Properties properties) { super(properties); }

    @Override protected boolean isShapeFullBlock(BlockState state) { return false; }
}

package fr.elnezo.tensuraprogression.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The pure magisteel chest block. Its storage lives in a {@link MagisteelChestBlockEntity}; using
 * the block opens the combined view of the chest cluster, and breaking it drops this chest's own
 * contents.
 */
public final class MagisteelChestBlock extends Block implements EntityBlock {
    public MagisteelChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MagisteelChestBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu is opened by the server only; the client just reports the use as handled.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof MagisteelChestBlockEntity chest) {
            chest.open(serverPlayer);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A state change that keeps the block (same block, other properties) must not empty it.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof MagisteelChestBlockEntity chest) {
            chest.dropContents();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}

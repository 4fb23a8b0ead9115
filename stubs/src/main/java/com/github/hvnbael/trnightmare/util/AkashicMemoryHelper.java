// Stand-in for TRNightmare's AkashicMemoryHelper: whether a player holds a valid memory item.
package com.github.hvnbael.trnightmare.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class AkashicMemoryHelper {
    private AkashicMemoryHelper() {}

    /** Whether the stack is a memory item; the stand-in has no memory items. */
    public static boolean isValidServerMemory(ItemStack stack, ServerLevel level) { return false; }

    public static boolean playerHasValidMemory(ServerPlayer player) { return isValidServerMemory(player.getMainHandItem(), player.serverLevel()); }
}

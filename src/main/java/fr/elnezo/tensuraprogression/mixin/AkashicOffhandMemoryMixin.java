/*
 * Widens an external memory check so that a stack held in the offhand also counts. After the
 * original playerHasValidMemory returns, a false result is re-tested against the offhand item. The
 * re-test uses the target class's own isValidServerMemory, reached through a shadow.
 */
package fr.elnezo.tensuraprogression.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.github.hvnbael.trnightmare.util.AkashicMemoryHelper", remap = false)
public abstract class AkashicOffhandMemoryMixin {
    /**
     * Shadow stub: at runtime calls bind to the target class's method, so this body is never
     * executed.
     */
    @Shadow(remap = false)
    public static boolean isValidServerMemory(ItemStack stack, ServerLevel level) {
        throw new AssertionError();
    }

    @Inject(method = "playerHasValidMemory", at = @At("RETURN"), cancellable = true, remap = false)
    private static void includeOffhand(ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {
        // A true result is left alone and only a false one can be upgraded, so the offhand test
        // runs only when the native answer was negative.
        if (!cir.getReturnValue() && isValidServerMemory(player.getOffhandItem(), player.serverLevel())) {
            cir.setReturnValue(true);
        }
    }
}

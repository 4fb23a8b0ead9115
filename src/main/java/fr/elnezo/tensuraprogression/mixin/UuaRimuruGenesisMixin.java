/*
 * Wraps the UUA onRimuruDeath handler so it runs only when RimuruGenesisGuard.letUuaRun() returns
 * true. @Pseudo and require = 0 let the game load even if the target class or method does not
 * exist.
 */
package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.compat.RimuruGenesisGuard;

import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Cancels UUA's "onRimuruDeath" handler from inside unless RimuruGenesisGuard lets it run.
@Pseudo
@Mixin(targets = "jj.ultiamte.com.ultimateultimateaddon", remap = false)
public abstract class UuaRimuruGenesisMixin {

    /**
     * Cancels at HEAD, so when the guard says no, none of the handler body runs for that death
     * event.
     */
    @Inject(method = "onRimuruDeath", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void tpa$guardGenesis(LivingDeathEvent event, CallbackInfo ci) {
        if (!RimuruGenesisGuard.letUuaRun()) {
            ci.cancel();
        }
    }
}

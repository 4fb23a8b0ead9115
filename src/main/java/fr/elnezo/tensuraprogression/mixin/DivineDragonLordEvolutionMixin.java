/*
 * Adds a fallback evolution to an external race. When its getNextEvolutions returns null or an
 * empty list, the race from DragonEvolution.targetRace is offered as the only option.
 */
package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.dragon.DragonEvolution;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.github.hvnbael.trnightmare.main.races.dragonrace.DivineDragonLordRace", remap = false)
public abstract class DivineDragonLordEvolutionMixin {
    @Inject(method = "getNextEvolutions(Lio/github/manasmods/manascore/race/api/ManasRaceInstance;Lnet/minecraft/world/entity/LivingEntity;)Ljava/util/List;",
            at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void tensuraProgression$addTrueDragon(ManasRaceInstance instance, LivingEntity living,
                                                  CallbackInfoReturnable<List<ManasRace>> cir) {
        List<ManasRace> evolutions = cir.getReturnValue();
        // A non-empty native list is returned untouched, so the extra race appears only where the
        // native race offers nothing.
        if (evolutions != null && !evolutions.isEmpty()) return;
        ManasRace trueDragon = DragonEvolution.targetRace();
        // With no target race available, the native result is left as it was, null or empty.
        if (trueDragon == null) return;
        List<ManasRace> amended = new ArrayList<>(evolutions == null ? List.of() : evolutions);
        amended.add(trueDragon);
        // Example: a native empty list becomes an unmodifiable one-element list holding the target
        // race, so callers cannot add to it.
        cir.setReturnValue(List.copyOf(amended));
    }
}

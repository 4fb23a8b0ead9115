package fr.elnezo.tensuraprogression.mixin;

import fr.elnezo.tensuraprogression.dragon.DragonEvolution;
import fr.elnezo.tensuraprogression.dragon.TrueDragonRequirements;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Overrides the true dragon race's evolution requirements when coming from the Divine Dragon Lord,
// and skips its race-set hook while a dragon evolution is in progress.
@Pseudo
@Mixin(
    targets = "io.github.dranyas.trorigins.race.true_dragon.TrueDragonRace",
    remap = false)
public abstract class TrueDragonRaceMixin extends DefaultRace {

    /**
     * Never runs, since mixin constructors are not applied to the target. The Difficulty argument
     * only satisfies DefaultRace.
     */
    protected TrueDragonRaceMixin() {
        super(ManasRace.Difficulty.EASY);
    }

    /**
     * The previous race is matched by its registry name string, so no trnightmare class is needed.
     * With a null name, String.valueOf yields "null", which never matches.
     */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(
            ManasRaceInstance race, LivingEntity entity) {
        // Divine Dragon Lord: this mod's own requirement set.
        if (race != null
                && "trnightmare:divine_dragon_lord"
                        .equals(String.valueOf(race.getRace().getRegistryName()))) {
            return TrueDragonRequirements.fromDivineDragonLord();
        }
        // A null instance or any other race gets DefaultRace's requirements.
        return super.getEvolutionRequirements(race, entity);
    }

    // Skip the race's own onRaceSet while a dragon evolution is running.
    @Inject(
            method = "onRaceSet(Lio/github/manasmods/manascore/race/api/ManasRaceInstance;Lnet/minecraft/world/entity/LivingEntity;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0) // the target method may be absent
    private void tensuraProgression$chosenElement(
            ManasRaceInstance race, LivingEntity entity, CallbackInfo ci) {
        // Outside an evolution the race's own onRaceSet runs unchanged.
        if (DragonEvolution.isEvolving(entity)) {
            ci.cancel();
        }
    }
}

// Stand-in for TrOrigins' TrueDragonRace: the True Dragon race, with the hook run when it is set.
package io.github.dranyas.trorigins.race.true_dragon;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.template.DefaultRace;
import net.minecraft.world.entity.LivingEntity;

public class TrueDragonRace extends DefaultRace {
    public TrueDragonRace() { super(Difficulty.EXTREME); }

    @Override
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {}
}

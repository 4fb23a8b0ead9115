// Stand-in for TRNightmare's DivineDragonLordRace: the Divine Dragon Lord race.
package com.github.hvnbael.trnightmare.main.races.dragonrace;

import java.util.List;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.template.DefaultRace;
import net.minecraft.world.entity.LivingEntity;

public class DivineDragonLordRace extends DefaultRace {
    public DivineDragonLordRace() { super(Difficulty.EXTREME); }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) { return super.getNextEvolutions(instance, entity); }
}

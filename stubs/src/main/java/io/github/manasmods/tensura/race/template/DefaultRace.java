// Stand-in for Tensura's DefaultRace: a Tensura race template whose evolution requirements are kept in a map.
package io.github.manasmods.tensura.race.template;

import java.util.LinkedHashMap;
import java.util.Map;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.TensuraRace;
import net.minecraft.world.entity.LivingEntity;

public class DefaultRace extends TensuraRace {
    private final Map<EvolutionRequirement, Float> evolutionRequirements = new LinkedHashMap<>();

    public DefaultRace(Difficulty difficulty) { super(difficulty); }

    /** The stored requirements (the live map: the host puts the race's requirements in it). */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance from, LivingEntity entity) { return evolutionRequirements; }
}

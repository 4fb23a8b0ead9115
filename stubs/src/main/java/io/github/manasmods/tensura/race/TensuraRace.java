// Stand-in for Tensura's TensuraRace: a race whose evolution into it is weighed by requirements.
package io.github.manasmods.tensura.race;

import java.util.Map;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import net.minecraft.world.entity.LivingEntity;

public class TensuraRace extends ManasRace {
    public TensuraRace(Difficulty difficulty) { super(difficulty); }

    /** What an entity of race {@code from} must meet to evolve into this race, each with its weight (weights add up to 100). */
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance from, LivingEntity entity) { return Map.of(); }

    /** Sum of weight × progress (progress capped at 1) over the requirements; 100 when there are none. */
    @Override
    public float getEvolutionProgress(ManasRaceInstance from, LivingEntity entity) {
        Map<EvolutionRequirement, Float> requirements = getEvolutionRequirements(from, entity);
        if (requirements.isEmpty()) return 100F;
        float total = 0F;
        for (Map.Entry<EvolutionRequirement, Float> e : requirements.entrySet())
            total += e.getValue() * Math.max(0F, Math.min(1F, e.getKey().getProgress(from, entity)));
        return total;
    }
}

// Stand-in for Tensura's DefaultRace: a Tensura race template whose evolution requirements are kept in a map.
package io.github.manasmods.tensura.race.template;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.TensuraRace;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class DefaultRace extends TensuraRace {
    private final Map<EvolutionRequirement, Float> evolutionRequirements = new LinkedHashMap<>();
    private final List<String> nextEvolutions;

    public DefaultRace(Difficulty difficulty) { this(difficulty, new String[0]); }

    /** {@code nextEvolutions}: the ids of the races this one evolves into. */
    public DefaultRace(Difficulty difficulty, String... nextEvolutions) {
        super(difficulty);
        this.nextEvolutions = List.of(nextEvolutions);
    }

    /** The stored requirements (the live map: the host puts the race's requirements in it). */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance from, LivingEntity entity) { return evolutionRequirements; }

    /** The registered races among the next evolution ids. */
    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return nextEvolutions.stream().map(id -> RaceAPI.getRaceRegistry().get(ResourceLocation.parse(id))).filter(Objects::nonNull).toList();
    }
}

// Stand-in for Tensura's RaceHelper: evolving an entity into a race.
package io.github.manasmods.tensura.race;

import java.util.Optional;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import net.minecraft.world.entity.LivingEntity;

public final class RaceHelper {
    private RaceHelper() {}

    public static boolean evolveRace(LivingEntity entity, ManasRace race, boolean dragonTypeEvolution) {
        return evolveRace(entity, race, dragonTypeEvolution, false);
    }

    /**
     * Sets the race. Unless conditions are ignored, the race must be one of the current race's next evolutions;
     * the evolution progress toward it is not weighed here.
     */
    public static boolean evolveRace(LivingEntity entity, ManasRace race, boolean dragonTypeEvolution, boolean ignoreConditions) {
        if (entity == null || race == null) return false;
        Optional<ManasRaceInstance> current = RaceAPI.getRaceFrom(entity).getRace();
        if (!ignoreConditions) {
            if (current.isEmpty() || !current.get().getNextEvolutions(entity).contains(race)) return false;
        }
        RaceAPI.getRaceFrom(entity).setRace(race.createDefaultInstance());
        return true;
    }
}

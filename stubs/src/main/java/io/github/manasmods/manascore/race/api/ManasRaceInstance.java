// Stand-in for ManasCore's ManasRaceInstance: an entity's copy of its race.
package io.github.manasmods.manascore.race.api;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public class ManasRaceInstance {
    private final ManasRace race;

    public ManasRaceInstance(ManasRace race) { this.race = race; }

    public ManasRace getRace() { return race; }
    public List<ManasRace> getNextEvolutions(LivingEntity entity) { return race.getNextEvolutions(this, entity); }
    public float getEvolutionProgress(LivingEntity entity, ManasRace target) { return target.getEvolutionProgress(this, entity); }
    public void onRaceSet(LivingEntity entity) { race.onRaceSet(this, entity); }
}

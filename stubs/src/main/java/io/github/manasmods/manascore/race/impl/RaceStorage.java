// Stand-in for ManasCore's race storage: the race one entity has.
package io.github.manasmods.manascore.race.impl;

import java.util.Optional;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public class RaceStorage {
    private Entity owner;
    private @Nullable ManasRaceInstance race;
    private boolean dirty;

    public RaceStorage(Entity owner) { this.owner = owner; }
    public void setOwner(Entity owner) { this.owner = owner; }

    public Optional<ManasRaceInstance> getRace() { return Optional.ofNullable(race); }

    /** Sets the race and runs its onRaceSet hook. */
    public void setRace(@Nullable ManasRaceInstance race) {
        this.race = race;
        if (race != null && owner instanceof LivingEntity living) race.onRaceSet(living);
        markDirty();
    }

    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
}

// Stand-in for ManasCore's ManasRace: a registered race with its evolutions and the hook run when it is set.
package io.github.manasmods.manascore.race.api;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public class ManasRace {
    private final Difficulty difficulty;

    public ManasRace(Difficulty difficulty) { this.difficulty = difficulty; }

    public enum Difficulty {
        EASY, INTERMEDIATE, HARD, EXTREME;

        public Component asText() { return Component.translatableWithFallback("manascore.race.difficulty." + name().toLowerCase(Locale.ROOT), name().toLowerCase(Locale.ROOT)); }
    }

    public Difficulty getDifficulty() { return difficulty; }
    public ManasRaceInstance createDefaultInstance() { return new ManasRaceInstance(this); }
    public @Nullable ResourceLocation getRegistryName() { return RaceAPI.getRaceRegistry().getId(this); }

    public @Nullable MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return id == null ? null : Component.translatableWithFallback(id.getNamespace() + ".race." + id.getPath(), id.toString());
    }

    public Component getRaceDescription() {
        ResourceLocation id = getRegistryName();
        return id == null ? Component.empty() : Component.translatableWithFallback(id.getNamespace() + ".race." + id.getPath() + ".description", "");
    }

    /** The races an entity of this race can evolve into (none unless a race lists some). */
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }

    /** Progress (0-100) of an entity of race {@code from} toward this race; a race without requirements is complete. */
    public float getEvolutionProgress(ManasRaceInstance from, LivingEntity entity) { return 100F; }

    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {}
}

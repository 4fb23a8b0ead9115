/*
 * Builds the requirement map for the true-dragon evolution step, with two requirements weighted 50
 * each. One measures current EP against DragonEvolution.MIN_EP. The other takes the best essence
 * progress across DragonEvolution.BRANCHES. Each requirement reports its own progress and a
 * translated line that names the target.
 */
package fr.elnezo.tensuraprogression.dragon;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class TrueDragonRequirements {
    private TrueDragonRequirements() {}

    public static Map<EvolutionRequirement, Float> fromDivineDragonLord() {
        // LinkedHashMap keeps the EP requirement ahead of the essences requirement whenever the
        // map is iterated.
        Map<EvolutionRequirement, Float> requirements = new LinkedHashMap<>();
        requirements.put(new CurrentEp(), 50F);
        requirements.put(new Essences(), 50F);
        return requirements;
    }

    public static final class CurrentEp extends EvolutionRequirement {
        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            double current = TensuraStorages.getExistenceFrom(entity).getEP();
            // Ratio capped at 1. With current EP at half of MIN_EP the progress is 0.5, and at
            // twice MIN_EP it is 1. A NaN or infinite EP yields 0.
            return Double.isFinite(current) ? (float) Math.min(1D, current / DragonEvolution.MIN_EP) : 0F;
        }

        @Override
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.translatable("tensura_progression_addon.dragon.requirement.ep",
                    NumberFormat.getIntegerInstance(Locale.ROOT).format((long) DragonEvolution.MIN_EP));
        }
    }

    public static final class Essences extends EvolutionRequirement {
        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            // Entities that are not players report no progress.
            if (!(entity instanceof Player player)) return 0F;
            float best = 0F;
            // Keeps the maximum over branches rather than a sum, so the closest branch alone sets
            // this value. Starting from 0 floors any negative progress to 0.
            for (DragonEvolution.Branch branch : DragonEvolution.BRANCHES)
                best = Math.max(best, DragonEvolution.progress(player, branch));
            return best;
        }

        @Override
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.translatable("tensura_progression_addon.dragon.requirement.essences", DragonEvolution.DRAGON_ESSENCES);
        }
    }
}

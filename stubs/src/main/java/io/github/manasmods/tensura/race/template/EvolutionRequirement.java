// Stand-in for Tensura's EvolutionRequirement: one condition of a race evolution, with its progress (0-1) and text.
package io.github.manasmods.tensura.race.template;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.TensuraStats;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public abstract class EvolutionRequirement {
    public abstract float getProgress(ManasRaceInstance instance, LivingEntity entity);
    public abstract Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity);

    private static float ratio(double have, double need) { return need <= 0 ? 1F : (float) Math.min(1D, have / need); }

    /** Eat {@code requirement} of the item; the count eaten is read from the entity's persistent data (tensura_consumed). */
    public static class ItemConsumeRequirement extends EvolutionRequirement {
        private final Item item;
        private final int requirement;

        public ItemConsumeRequirement(Item item, int requirement) { this.item = item; this.requirement = requirement; }

        public Item getRequirementItem() { return item; }
        public int getRequirement() { return requirement; }

        @Override public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            String id = String.valueOf(BuiltInRegistries.ITEM.getKey(item));
            return ratio(entity.getPersistentData().getCompound("tensura_consumed").getInt(id), requirement);
        }
        @Override public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.translatableWithFallback("tensura.evolution.requirement.consume", "Consume %s %s", requirement, item.getDescription());
        }
    }

    /** Carry {@code requirement} of the item. */
    public static class ItemCarryingRequirement extends EvolutionRequirement {
        private final Item item;
        private final int requirement;

        public ItemCarryingRequirement(Item item, int requirement) { this.item = item; this.requirement = requirement; }

        public Item getRequirementItem() { return item; }
        public int getRequirement() { return requirement; }

        @Override public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            return entity instanceof Player player ? ratio(player.getInventory().countItem(item), requirement) : 0F;
        }
        @Override public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.translatableWithFallback("tensura.evolution.requirement.carry", "Carry %s %s", requirement, item.getDescription());
        }
    }

    /** Reach {@code requirement} max EP. */
    public static class EPRequirement extends EvolutionRequirement {
        private final double requirement;

        public EPRequirement(double requirement) { this.requirement = requirement; }

        public double getRequirement() { return requirement; }

        @Override public float getProgress(ManasRaceInstance instance, LivingEntity entity) { return ratio(EnergyHelper.getMaxEP(entity), requirement); }
        @Override public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.translatableWithFallback("tensura.evolution.requirement.ep", "Reach %s EP", requirement);
        }
    }

    /** Defeat {@code requirement} bosses. */
    public static class BossRequirement extends EvolutionRequirement {
        private final int requirement;

        public BossRequirement(int requirement) { this.requirement = requirement; }

        public int getRequirement() { return requirement; }

        @Override public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            return entity instanceof Player player ? ratio(TensuraStats.getBossDefeated(player), requirement) : 0F;
        }
        @Override public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.translatableWithFallback("tensura.evolution.requirement.boss", "Defeat %s bosses", requirement);
        }
    }

    /** Have (or, when mastered is set, have mastered) the skill. */
    public static class AbilityRequirement extends EvolutionRequirement {
        private final ManasSkill ability;
        private final boolean mastered;

        public AbilityRequirement(ManasSkill ability, boolean mastered) { this.ability = ability; this.mastered = mastered; }

        public ManasSkill getRequirementAbility() { return ability; }
        public boolean isMastered() { return mastered; }

        @Override public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            return SkillAPI.getSkillsFrom(entity).getSkill(ability).map(i -> !mastered || i.isMastered(entity)).orElse(false) ? 1F : 0F;
        }
        @Override public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return mastered ? Component.translatableWithFallback("tensura.evolution.requirement.ability_mastered", "Master %s", ability.getName())
                    : Component.translatableWithFallback("tensura.evolution.requirement.ability", "Have %s", ability.getName());
        }
    }
}

// Stand-in for Tensura's SkillHelper: learning a skill onto an entity's skill storage.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public final class SkillHelper {
    private SkillHelper() {}

    public static boolean learnSkill(LivingEntity entity, ManasSkill skill) { return learnSkill(entity, skill.createDefaultInstance()); }

    /** removeTime -1 learns it for good; any other value makes it a temporary skill. */
    public static boolean learnSkill(LivingEntity entity, ManasSkill skill, int removeTime) {
        return learnSkill(entity, skill.createDefaultInstance(), removeTime, acquired(skill));
    }

    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance) {
        return learnSkill(entity, instance, instance.getRemoveTime(), acquired(instance.getSkill()));
    }

    /** Learns the instance (with that remove time); the owner is told the message when it is learned. */
    public static boolean learnSkill(LivingEntity entity, ManasSkillInstance instance, int removeTime, @Nullable MutableComponent message) {
        if (entity == null || instance == null) return false;
        instance.setRemoveTime(removeTime);
        return SkillAPI.getSkillsFrom(entity).learnSkill(instance, message);
    }

    private static MutableComponent acquired(ManasSkill skill) {
        return Component.translatableWithFallback("tensura.skill.acquire", "Acquired %s", skill.getName());
    }
}

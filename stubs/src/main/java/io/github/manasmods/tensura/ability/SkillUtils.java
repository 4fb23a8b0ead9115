// Stand-in for Tensura's SkillUtils: skill checks on an entity.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class SkillUtils {
    private SkillUtils() {}

    /** Skill keys do nothing for a dead or spectating player. */
    public static boolean shouldCancelInteraction(Player player) { return !player.isAlive() || player.isSpectator(); }

    public static boolean isSkillMastered(LivingEntity entity, ManasSkill skill) {
        return skill != null && SkillAPI.getSkillsFrom(entity).getSkill(skill).map(i -> i.isMastered(entity)).orElse(false);
    }
}

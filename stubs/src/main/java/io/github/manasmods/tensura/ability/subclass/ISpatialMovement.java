// Stand-in for Tensura's ISpatialMovement: skills that can warp their user.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.LivingEntity;

public interface ISpatialMovement {
    boolean canWarp(ManasSkillInstance instance, LivingEntity entity);
}

// Stand-in for Tensura's Spatial Motion: an extra skill that can warp its user (ISpatialMovement) while not on cooldown.
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialMovement;
import net.minecraft.world.entity.LivingEntity;

public class SpatialMotionSkill extends Skill implements ISpatialMovement {
    public SpatialMotionSkill() { super(SkillType.EXTRA); }

    @Override public boolean canWarp(ManasSkillInstance instance, LivingEntity entity) { return !instance.onCoolDown(0); }
}

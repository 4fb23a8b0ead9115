// Stand-in for Tensura's GourmetSkill: the unique skill, with the callback the addon's mixins hook.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.world.entity.LivingEntity;

public class GourmetSkill extends Skill {
    public GourmetSkill() { super(SkillType.UNIQUE); }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {}
}

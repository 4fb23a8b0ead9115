// Stand-in for Tensura's StarvedSkill: the unique skill, with the callback and check the addon's mixins hook.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import net.minecraft.world.entity.LivingEntity;

public class StarvedSkill extends Skill {
    public StarvedSkill() { super(SkillType.UNIQUE); }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {}

    /** Whether Starved may take this skill: not tagged no-plundering, and not a unique or ultimate skill. */
    public static boolean canGain(ManasSkillInstance instance) {
        if (instance.is(TensuraSkillTags.NO_PLUNDERING)) return false;
        return !(instance.getSkill() instanceof Skill skill)
                || skill.getType() != SkillType.UNIQUE && skill.getType() != SkillType.ULTIMATE;
    }
}

// Stand-in for TRNightmare's BeelzebuthSkill: the ultimate skill; a press records the mode used in the skill tag.
package com.github.hvnbael.trnightmare.main.ultimates;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.entity.LivingEntity;

public class BeelzebuthSkill extends Skill {
    public BeelzebuthSkill() { super(SkillType.ULTIMATE); }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        instance.getOrCreateTag().putInt("LastMode", mode);
        instance.markDirty();
    }
}

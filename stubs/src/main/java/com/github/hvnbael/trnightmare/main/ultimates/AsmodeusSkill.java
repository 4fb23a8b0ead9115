// Stand-in for TRNightmare's AsmodeusSkill: the ultimate skill, whose press pays its magicule cost.
package com.github.hvnbael.trnightmare.main.ultimates;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.entity.LivingEntity;

public class AsmodeusSkill extends Skill {
    public AsmodeusSkill() { super(SkillType.ULTIMATE); }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        instance.addMasteryPoint(entity);
    }
}

// Stand-in for TRNightmare's AstralLightSkill: the ultimate skill with its modes.
package com.github.hvnbael.trnightmare.main.ultimates;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class AstralLightSkill extends Skill {
    public AstralLightSkill() { super(SkillType.ULTIMATE); }

    @Override
    public int getModes(ManasSkillInstance instance) { return super.getModes(instance); }

    public Component getModeName(ManasSkillInstance instance, int mode) { return Component.literal(getModeId(instance, mode)); }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        instance.addMasteryPoint(entity);
    }
}

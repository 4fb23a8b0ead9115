// Stand-in for TRNightmare's NightmarePredationHelper: whether a devouring skill may take a skill.
package com.github.hvnbael.trnightmare.util;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import net.minecraft.util.RandomSource;

public final class NightmarePredationHelper {
    private NightmarePredationHelper() {}

    /** Permanent skills with non-negative mastery, not protected, not the mist's own skill, not ultimate. */
    public static boolean canDevour(ManasSkillInstance instance, ManasSkill mistSkill, float power, RandomSource random, boolean ignoreAttribute) {
        if (instance.isTemporarySkill() || instance.getMastery() < 0 || instance.getSkill() == mistSkill
                || instance.is(TensuraSkillTags.NO_PLUNDERING)) return false;
        return !(instance.getSkill() instanceof Skill skill) || skill.getType() != Skill.SkillType.ULTIMATE;
    }
}

// Stand-in for Tensura's Skill: a Tensura skill with its type (common, extra, unique...).
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.tensura.ability.TensuraSkill;

public class Skill extends TensuraSkill {
    private final SkillType type;

    public Skill(SkillType type) { this.type = type; }

    public SkillType getType() { return type; }

    public enum SkillType { INTRINSIC, COMMON, EXTRA, RESISTANCE, UNIQUE, ULTIMATE }
}

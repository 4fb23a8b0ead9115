/*
 * Registers nine skills in the ManasCore skill registry under the namespace given to SKILLS. Each
 * holder resolves to its skill instance only after SKILLS has been attached to the event bus and
 * registration has run.
 */
package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.hero.DemonLordAwakeningSkill;
import fr.elnezo.tensuraprogression.hero.HeroAwakeningSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registre tous les skills natifs.
 */
public final class ModSkills {
    /**
     * Every skill id below is this namespace plus the path passed to register.
     */
    public static final DeferredRegister<ManasSkill> SKILLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "tensura_progression_addon");

    /**
     * Registration makes a new skill instance from the constructor reference; the holder must not
     * be dereferenced before registration has completed.
     */
    public static final DeferredHolder<ManasSkill, MultiStageDisintegrationSkill> MULTI_STAGE_DISINTEGRATION =
            SKILLS.register("multi_stage_disintegration", MultiStageDisintegrationSkill::new);

    public static final DeferredHolder<ManasSkill, TrueDragonBreathSkill> TRUE_DRAGON_BREATH =
            SKILLS.register("true_dragon_breath", TrueDragonBreathSkill::new);

    public static final DeferredHolder<ManasSkill, DragonNovaSkill> DRAGON_NOVA =
            SKILLS.register("dragon_nova", DragonNovaSkill::new);

    public static final DeferredHolder<ManasSkill, DragonFormSkill> DRAGON_FORM =
            SKILLS.register("dragon_form", DragonFormSkill::new);

    public static final DeferredHolder<ManasSkill, DragonBattleFormSkill> DRAGON_BATTLE_FORM =
            SKILLS.register("dragon_battle_form", DragonBattleFormSkill::new);

    public static final DeferredHolder<ManasSkill, HeroAwakeningSkill> HERO_AWAKENING =
            SKILLS.register("hero_awakening", HeroAwakeningSkill::new);

    public static final DeferredHolder<ManasSkill, DemonLordAwakeningSkill> DEMON_LORD_AWAKENING =
            SKILLS.register("demon_lord_awakening", DemonLordAwakeningSkill::new);

    public static final DeferredHolder<ManasSkill, AbsoluteDefenseSkill> ABSOLUTE_DEFENSE =
            SKILLS.register("absolute_defense", AbsoluteDefenseSkill::new);
    public static final DeferredHolder<ManasSkill, TimeStopSkill> TIME_STOP =
            SKILLS.register("time_stop", TimeStopSkill::new);

    private ModSkills() {
    }
}

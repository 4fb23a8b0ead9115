// Stand-in for Tensura's PredatorMistProjectile: the Predator mist that devours the living entities it reaches.
package io.github.manasmods.tensura.entity.magic.beam;

import java.util.List;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

/**
 * Registers a 1×1 misc entity type on class load. devourTarget drains magicule by the drain
 * fraction, then walks a copy of the target's learned skills, so changes during the loop do not
 * disturb it; each skill canDevour accepts and SKILL_PLUNDER does not refuse, possibly swapped by
 * a listener, is learned by the owner unless it has it already.
 */
public class PredatorMistProjectile extends TensuraProjectile {
    public static final EntityType<PredatorMistProjectile> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("tensura", "predator_mist"),
            EntityType.Builder.<PredatorMistProjectile>of(PredatorMistProjectile::new, MobCategory.MISC).sized(1F, 1F).build("predator_mist"));

    private float attackingRange;
    /** Fraction of the target's magicule taken by a devour. */
    private double magiculeDrain;

    public PredatorMistProjectile(EntityType<? extends PredatorMistProjectile> type, Level level) { super(type, level); }

    public float getAttackingRange() { return attackingRange; }
    public void setAttackingRange(float range) { this.attackingRange = range; }
    public double getMagiculeDrain() { return magiculeDrain; }
    public void setMagiculeDrain(double drain) { this.magiculeDrain = drain; }

    /** Devours the target: takes its magicule, then plunders each skill canDevour allows (SKILL_PLUNDER may refuse). */
    public void devourTarget(LivingEntity target, LivingEntity owner) {
        EnergyHelper.drainEnergy(target, owner, magiculeDrain, true, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
        for (ManasSkillInstance instance : List.copyOf(SkillAPI.getSkillsFrom(target).getLearnedSkills())) {
            if (!canDevour(instance, getDamage())) continue;
            Changeable<ManasSkill> skill = Changeable.of(instance.getSkill());
            if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, owner, false, skill).isFalse()) continue;
            if (skill.get() != null && SkillAPI.getSkillsFrom(owner).getSkill(skill.get()).isEmpty())
                SkillHelper.learnSkill(owner, skill.get());
        }
    }

    /** Permanent, non-negative-mastery skills that are not protected, battlewill, unique or ultimate. */
    public boolean canDevour(ManasSkillInstance instance, float power) {
        if (instance.isTemporarySkill() || instance.getMastery() < 0 || instance.is(TensuraSkillTags.NO_PLUNDERING)
                || instance.is(TensuraSkillTags.BATTLEWILL)) return false;
        return !(instance.getSkill() instanceof Skill skill)
                || skill.getType() != Skill.SkillType.UNIQUE && skill.getType() != Skill.SkillType.ULTIMATE;
    }
}

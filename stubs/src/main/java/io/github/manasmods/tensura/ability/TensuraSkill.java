// Stand-in for Tensura's TensuraSkill: the Tensura skill base (costs, acquiring, damage sources).
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Gives Tensura skills fixed answers: no icon, the mode number as mode id, zero magicule costs,
 * acquiring requirements never met and learning always allowed; createSource makes the user the
 * cause.
 */
public class TensuraSkill extends ManasSkill {
    public static final SoundSource ABILITY_SOUND = SoundSource.PLAYERS;
    /** Tensura's skill settings read by skills. */
    public static final Config BASE_CONFIG = new Config();

    public static final class Config {
        public final MasteryConfig Mastery = new MasteryConfig();
    }

    public static final class MasteryConfig {
        public int masteryHoldTick = 20;
    }

    @Override
    public TensuraSkillInstance createDefaultInstance() { return new TensuraSkillInstance(this); }

    public @Nullable ResourceLocation getSkillIcon() { return null; }

    public String getModeId(ManasSkillInstance instance, int mode) { return String.valueOf(mode); }
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0; }
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) { return 0; }
    public boolean checkAcquiringRequirement(Player player, double amount) { return false; }
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) { return true; }

    /** A damage source of the given type caused by the entity using this skill. */
    public DamageSource createSource(ManasSkillInstance instance, LivingEntity entity, ResourceKey<DamageType> type, int mode) {
        return entity.damageSources().source(type, entity);
    }
}

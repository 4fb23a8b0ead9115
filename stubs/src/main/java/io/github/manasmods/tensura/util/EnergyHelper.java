// Stand-in for Tensura's EnergyHelper: magicule / aura / EP of an entity, read from its existence data and max attributes.
package io.github.manasmods.tensura.util;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

public final class EnergyHelper {
    private EnergyHelper() {}

    public enum DrainType { MAGICULE, AURA, EP }

    public enum GainType { NORMAL }

    private static double value(LivingEntity entity, Holder<Attribute> attribute, boolean base) {
        AttributeInstance instance = entity.getAttribute(attribute);
        return instance == null ? 0 : base ? instance.getBaseValue() : instance.getValue();
    }

    public static double getMaxMagicule(LivingEntity entity) { return value(entity, TensuraAttributes.MAX_MAGICULE, false); }
    public static double getMaxAura(LivingEntity entity) { return value(entity, TensuraAttributes.MAX_AURA, false); }
    public static double getMaxEP(LivingEntity entity) { return getMaxMagicule(entity) + getMaxAura(entity); }
    /** Max EP from the attributes' base values, without modifiers. */
    public static double getBaseMaxEP(LivingEntity entity) {
        return value(entity, TensuraAttributes.MAX_MAGICULE, true) + value(entity, TensuraAttributes.MAX_AURA, true);
    }

    /** Multiplies the base max magicule and max aura. */
    public static void multiplyMaxEP(LivingEntity entity, double factor) {
        for (Holder<Attribute> attribute : java.util.List.of(TensuraAttributes.MAX_MAGICULE, TensuraAttributes.MAX_AURA)) {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) instance.setBaseValue(instance.getBaseValue() * factor);
        }
    }

    /** Adds magicule, up to the entity's max magicule. */
    public static void gainMagicule(LivingEntity entity, double amount, GainType type) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(Math.min(getMaxMagicule(entity), existence.getMagicule() + amount));
        existence.markDirty();
    }

    public static void gainAura(LivingEntity entity, double amount, GainType type) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setAura(Math.min(getMaxAura(entity), existence.getAura() + amount));
        existence.markDirty();
    }

    /**
     * Pays the magicule cost of the skill's mode (none with the NoMagiculeCost tag or for creative players).
     * Returns true, and tells a player, when the entity has too little magicule; nothing is paid then.
     */
    public static boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double cost = instance.getSkill() instanceof TensuraSkill skill ? skill.getMagiculeCost(entity, instance, mode) : 0;
        if (instance.getTag() != null && instance.getTag().getBoolean("NoMagiculeCost")) cost = 0;
        if (entity instanceof Player player && player.isCreative()) cost = 0;
        if (cost <= 0) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getMagicule() < cost) {
            if (entity instanceof Player player)
                player.displayClientMessage(Component.translatableWithFallback("tensura.skill.lack_magicule", "Not enough magicule"), true);
            return true;
        }
        existence.setMagicule(existence.getMagicule() - cost);
        existence.markDirty();
        return false;
    }

    /**
     * Takes the fraction {@code multiplier} of the target's energy: current magicule and/or aura for MAGICULE / AURA,
     * the base max magicule and max aura for EP. With {@code gain} the drainer receives what was taken
     * (current energy up to its maxima, or base maxima for EP). Returns whether anything was taken.
     */
    public static boolean drainEnergy(LivingEntity target, Entity drainer, double multiplier, boolean gain, DrainType drainType, GainType gainType) {
        if (multiplier <= 0) return false;
        LivingEntity receiver = gain && drainer instanceof LivingEntity living && living != target ? living : null;
        if (drainType == DrainType.EP) {
            double taken = 0;
            for (Holder<Attribute> attribute : java.util.List.of(TensuraAttributes.MAX_MAGICULE, TensuraAttributes.MAX_AURA)) {
                AttributeInstance from = target.getAttribute(attribute);
                if (from == null || from.getBaseValue() <= 0) continue;
                double amount = from.getBaseValue() * Math.min(1, multiplier);
                from.setBaseValue(from.getBaseValue() - amount);
                taken += amount;
                AttributeInstance to = receiver == null ? null : receiver.getAttribute(attribute);
                if (to != null) to.setBaseValue(to.getBaseValue() + amount);
            }
            IExistence existence = TensuraStorages.getExistenceFrom(target);
            existence.setMagicule(Math.min(existence.getMagicule(), getMaxMagicule(target)));
            existence.setAura(Math.min(existence.getAura(), getMaxAura(target)));
            existence.markDirty();
            return taken > 0;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        boolean magicule = drainType == DrainType.MAGICULE;
        double current = magicule ? existence.getMagicule() : existence.getAura();
        double amount = Math.max(0, current) * Math.min(1, multiplier);
        if (amount <= 0) return false;
        if (magicule) existence.setMagicule(current - amount); else existence.setAura(current - amount);
        existence.markDirty();
        if (receiver != null) {
            if (magicule) gainMagicule(receiver, amount, gainType); else gainAura(receiver, amount, gainType);
        }
        return true;
    }
}

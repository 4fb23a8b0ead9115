/*
 * Moves EP from victim to attacker after damage lands, in two independent ways. Energy steal adds
 * up enchantment levels from both hands and the armor into a percentage capped at 25%. It is gated
 * by a 20-tick cooldown kept in each attacker's persistent data. Energy drain depends on the
 * main-hand enchantment, applies only to direct hits and drains a fixed 8% on a coin flip. One
 * drain sound plays if either effect drains.
 */
package fr.elnezo.tensuraprogression.enchantment;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public final class EnergyStealHandler {
    private static final ResourceKey<Enchantment> ENERGY_DRAIN =
            ResourceKey.create(Registries.ENCHANTMENT, TensuraProgressionAddon.id("energy_drain"));
    private static final String LAST_DRAIN_TICK = "tensura_progression_addon.energy_steal_last_tick";
    private static final int COOLDOWN_TICKS = 20;
    /**
     * Cap on the summed steal fraction, i.e. at most 25% per steal.
     */
    private static final double MAX_TOTAL_PERCENTAGE = 0.25D;
    private static final double ENERGY_DRAIN_PERCENTAGE = 0.08D;
    /**
     * Indexed by enchantment level, with values in percent; levels above 5 use the last entry. A
     * level 3 weapon plus a level 2 chestplate gives 4 + 3 = 7, so 0.07.
     */
    private static final int[] PERCENT_BY_LEVEL = {0, 1, 3, 4, 6, 8};

    private EnergyStealHandler() {}

    public static void onLivingDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Runs only on the server, and only for damage that actually landed on a living victim.
        if (victim.level().isClientSide() || event.getNewDamage() <= 0F || !victim.isAlive()) return;
        Entity sourceEntity = event.getSource().getEntity();
        // Skips sources with no living entity and damage the victim dealt to itself.
        if (!(sourceEntity instanceof LivingEntity attacker) || sourceEntity == victim) return;

        boolean drained = applyEnergySteal(victim, attacker);
        // Compound |= always evaluates the right side, so energy drain is still tried when the
        // steal already drained.
        drained |= applyEnergyDrain(event, victim, attacker);
        if (drained) playDrainSound(attacker);
    }

    private static boolean applyEnergySteal(LivingEntity victim, LivingEntity attacker) {
        double percentage = getEquippedPercentage(attacker);
        if (percentage <= 0D) return false;

        long currentTick = victim.level().getGameTime();
        CompoundTag attackerData = attacker.getPersistentData();
        if (attackerData.contains(LAST_DRAIN_TICK)) {
            long elapsed = currentTick - attackerData.getLong(LAST_DRAIN_TICK);
            // The cooldown is per attacker, not per victim. A negative elapsed value does not
            // block the steal.
            if (elapsed >= 0 && elapsed < COOLDOWN_TICKS) return false;
        }
        // The timestamp is written before draining, so the cooldown starts even if the drain
        // returns false.
        attackerData.putLong(LAST_DRAIN_TICK, currentTick);
        return drain(victim, attacker, percentage);
    }

    private static boolean applyEnergyDrain(LivingDamageEvent.Post event, LivingEntity victim, LivingEntity attacker) {
        // Requiring the direct entity to be the attacker excludes hits dealt through another
        // entity, such as a projectile the attacker owns.
        if (event.getSource().getDirectEntity() != attacker || getEnergyDrainLevel(attacker) <= 0) return false;
        // The drain runs only when nextBoolean returns false, so on about half of qualifying hits.
        return !attacker.getRandom().nextBoolean() && drain(victim, attacker, ENERGY_DRAIN_PERCENTAGE);
    }

    private static int getEnergyDrainLevel(LivingEntity attacker) {
        return enchantmentLevel(attacker, ENERGY_DRAIN, attacker.getMainHandItem());
    }

    private static boolean drain(LivingEntity victim, LivingEntity attacker, double percentage) {
        return EnergyHelper.drainEnergy(victim, attacker, percentage, true,
                EnergyHelper.DrainType.EP, EnergyHelper.GainType.NORMAL);
    }

    private static void playDrainSound(LivingEntity attacker) {
        SoundEvent soundEvent = TensuraSoundEvents.ENERGY_DRAIN.get();
        if (attacker instanceof Player player)
            player.playNotifySound(soundEvent, TensuraSkill.ABILITY_SOUND, 1F, 1F);
        else
            attacker.playSound(soundEvent);
    }

    static double getEquippedPercentage(LivingEntity attacker) {
        int percent = percentageFor(attacker, attacker.getMainHandItem())
                + percentageFor(attacker, attacker.getOffhandItem());
        for (ItemStack armor : attacker.getArmorSlots())
            percent += percentageFor(attacker, armor);
        // The percent sum is turned into a fraction and then capped. A total of 30 becomes 0.30,
        // then 0.25.
        return Math.min(MAX_TOTAL_PERCENTAGE, percent / 100D);
    }

    private static int percentageFor(LivingEntity attacker, ItemStack stack) {
        int level = enchantmentLevel(attacker, TensuraEnchantments.ENERGY_STEAL, stack);
        // Clamps the level to 0..5 so the array lookup cannot go out of bounds.
        int bounded = Math.max(0, Math.min(level, PERCENT_BY_LEVEL.length - 1));
        return PERCENT_BY_LEVEL[bounded];
    }

    private static int enchantmentLevel(LivingEntity attacker, ResourceKey<Enchantment> enchantment, ItemStack stack) {
        if (stack.isEmpty()) return 0;
        try {
            return TensuraEnchantmentHelper.getEnchantmentLevel(attacker.level(), enchantment, stack);
        } catch (RuntimeException ignored) {
            return 0;
        }
    }
}

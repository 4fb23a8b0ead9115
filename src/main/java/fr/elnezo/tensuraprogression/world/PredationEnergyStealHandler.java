/*
 * Drains magicules from a living target into a living source on the server, plus EP when Tensura's
 * rules allow, at the fraction set by predationEnergyStealPercent. The predator's persistent data
 * keeps a compound mapping prey UUID to the game time of the last drain. This limits each target
 * to one drain per 20 ticks, and the compound is pruned on each call.
 */
package fr.elnezo.tensuraprogression.world;

import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Drains the configured energy fraction from a target, with a per-target cooldown. */
public final class PredationEnergyStealHandler {
    /**
     * Key of the compound in the predator's persistent data that maps prey UUID strings to the
     * game tick of the last drain.
     */
    private static final String COOLDOWNS = "tensura_progression_addon.predation_energy_cooldowns";
    private static final int SAME_TARGET_COOLDOWN_TICKS = 20;

    private PredationEnergyStealHandler() {
    }

    public static void trySteal(Entity source, Entity target) {
        if (!(source instanceof LivingEntity predator) || !(target instanceof LivingEntity prey)) return;
        // Self-predation and client-side calls do nothing, so only the server changes energy.
        if (predator == prey || predator.level().isClientSide()) return;
        int stealPercent = ProgressionGameRules.predationEnergyStealPercent(predator.level());
        if (stealPercent <= 0 || predator.getType().is(TensuraEntityTags.NO_ENERGY_DRAIN)) return;

        long now = predator.level().getGameTime();
        CompoundTag data = predator.getPersistentData();
        CompoundTag cooldowns = data.getCompound(COOLDOWNS);
        String targetKey = prey.getUUID().toString();
        if (cooldowns.contains(targetKey)) {
            long elapsed = now - cooldowns.getLong(targetKey);
            // A negative elapsed time, as when game time moves backwards, does not block the
            // drain.
            if (elapsed >= 0L && elapsed < SAME_TARGET_COOLDOWN_TICKS) return;
        }
        // Drop stale or future-dated cooldown entries
        for (String key : List.copyOf(cooldowns.getAllKeys())) {
            long elapsed = now - cooldowns.getLong(key);
            if (elapsed < 0L || elapsed > 200L) cooldowns.remove(key);
        }
        cooldowns.putLong(targetKey, now);
        // Written back so the compound is stored even when getCompound returned a new empty one.
        data.put(COOLDOWNS, cooldowns);

        // A rule value of 10 gives a multiplier of 0.1.
        double multiplier = stealPercent / 100.0D;
        boolean changed = EnergyHelper.drainEnergy(predator, prey, multiplier, true,
                EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
        // EP is taken only if the predator type lacks NO_EP_PLUNDER. For players, Tensura's EP
        // steal rule must also be on; non-player predators skip that rule check.
        boolean canSteal = !predator.getType().is(TensuraEntityTags.NO_EP_PLUNDER)
                && (!(predator instanceof Player)
                || TensuraGameRules.canEpSteal(predator.level()));
        if (canSteal) {
            changed |= EnergyHelper.drainEnergy(predator, prey, multiplier, true,
                    EnergyHelper.DrainType.EP, EnergyHelper.GainType.NORMAL);
        }
        // One sound covers both drains and plays only if at least one of them reported a change.
        if (changed) playDrainSound(prey);
    }

    private static void playDrainSound(LivingEntity victim) {
        SoundEvent sound = TensuraSoundEvents.ENERGY_DRAIN.get();
        // A player victim hears the sound through playNotifySound, which sends it to that player
        // alone. Other victims play it at their own position.
        if (victim instanceof Player player) {
            player.playNotifySound(sound, TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        } else {
            victim.playSound(sound);
        }
    }
}

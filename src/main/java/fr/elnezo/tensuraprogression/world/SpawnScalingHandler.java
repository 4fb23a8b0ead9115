/*
 * When a new mob joins a server level, raises its EP, aura, magicules, attack damage and max
 * health. This happens only if epScaledMobStats is on, the mob spawned naturally, and a nearby
 * player has more EP. The boost grows with the base-10 log of the player-to-mob EP ratio and is
 * capped. A persistent marker keeps a mob from being scaled twice.
 */
package fr.elnezo.tensuraprogression.world;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public final class SpawnScalingHandler {
    private static final String SCALED_MARKER = "tensura_progression_ep_scaled";

    private SpawnScalingHandler() {
    }

    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Entities loaded from disk are skipped, so only fresh joins are scaled.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (!ProgressionGameRules.scaledMobStats(level)
                || mob.getPersistentData().getBoolean(SCALED_MARKER)) {
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(mob);
        if (existence.getSpawnType() != MobSpawnType.NATURAL) return;
        Player player = SpawnScaling.nearestProgressionPlayer(level, mob.getX(), mob.getY(), mob.getZ());
        if (player == null) return;
        double playerEp = SpawnScaling.playerEp(player);
        // Mob EP is floored at 1 so the ratio below never divides by zero.
        double mobEp = Math.max(1.0D, existence.getEP());
        // No scaling happens below the first EP tier or when the mob's EP matches or exceeds the
        // player's.
        if (playerEp < SpawnScaling.FIRST_SCALED_TIER_EP || playerEp <= mobEp) return;
        double ratio = playerEp / mobEp;
        // A ratio of 1,000 (player 1,000,000, mob 1,000) gives log 3: EP x2, health x1.5 and
        // attack x1.25, all at their caps. A ratio of 10 gives EP x1.33, health x1.17 and attack
        // x1.08.
        double maxEpBoost = 1.0D + Math.min(1.0D, Math.log10(ratio) / 3.0D);
        double healthBoost = 1.0D + Math.min(0.5D, Math.log10(ratio) / 6.0D);
        EnergyHelper.multiplyMaxEP(mob, maxEpBoost);
        existence.setAura(existence.getAura() * maxEpBoost);
        existence.setMagicule(existence.getMagicule() * maxEpBoost);
        existence.markDirty();
        AttributeInstance attackDamage = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.setBaseValue(attackDamage.getBaseValue()
                    * (1.0D + Math.min(0.25D, Math.log10(ratio) / 12.0D)));
        }
        AttributeInstance maxHealth = mob.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(maxHealth.getBaseValue() * healthBoost);
            // Refills health to the raised maximum so the mob does not spawn damaged.
            mob.setHealth(mob.getMaxHealth());
        }
        // Set last so a mob that rejoins is not boosted again.
        mob.getPersistentData().putBoolean(SCALED_MARKER, true);
    }
}

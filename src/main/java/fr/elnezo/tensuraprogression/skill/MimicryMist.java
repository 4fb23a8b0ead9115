/*
 * Keeps one short-lived mist cloud per player in memory to show a mimic transition. begin stores
 * the cloud, sends a client effect payload and a sound, and emits particles at once. tick then
 * ages the cloud and emits server particles on even ages until it ends. A cloud ends after 20
 * ticks, on death, in spectator mode, when the player changes dimension, or through clear.
 */
package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.network.SkillFxPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Short black mist shown around a player during a mimic transition.
 */
public final class MimicryMist {
    /**
     * Near-black dust at scale 2.
     */
    private static final DustParticleOptions BLACK =
            new DustParticleOptions(new Vector3f(0.015F, 0.012F, 0.022F), 2.0F);
    private static final Map<UUID, Cloud> CLOUDS = new HashMap<>();

    private static final class Cloud {
        final ResourceKey<Level> dimension;
        final double radius;
        final double height;
        int age;

        /**
         * The dimension is recorded so tick can drop the cloud once the player leaves it.
         */
        Cloud(ServerPlayer player, double width, double height) {
            this.dimension = player.level().dimension();
            // Radius is 0.6 of width clamped to 0.55..2.4, so a 0.6-wide player gets 0.55. Height
            // is clamped to 1.4..6.0, and non-finite sizes fall back to 0.55 and 1.8.
            this.radius = Double.isFinite(width) ? Math.clamp(width * 0.6, 0.55, 2.4) : 0.55;
            this.height = Double.isFinite(height) ? Math.clamp(height, 1.4, 6.0) : 1.8;
        }
    }

    private MimicryMist() {
    }

    /**
     * Replaces any running cloud, which restarts its age at 0.
     */
    public static void begin(ServerPlayer player, double width, double height) {
        if (!player.isAlive() || player.isSpectator()) {
            clear(player);
            return;
        }
        Cloud cloud = new Cloud(player, width, height);
        CLOUDS.put(player.getUUID(), cloud);
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.MIST, player.getId(),
                0, 0, 30, player.getRandom().nextLong(),
                (float) cloud.radius, (float) cloud.height));
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 0.6F, 1.6F);
        emit(player, cloud);
    }

    public static void tick(ServerPlayer player) {
        Cloud cloud = CLOUDS.get(player.getUUID());
        if (cloud == null) {
            return;
        }
        // Age rises before the check, so emits happen at ages 2, 4 through 18 and the cloud is
        // gone on the twentieth tick.
        if (!player.isAlive() || player.isSpectator()
                || !cloud.dimension.equals(player.level().dimension()) || ++cloud.age >= 20) {
            clear(player);
            return;
        }
        if ((cloud.age % 2) == 0) {
            emit(player, cloud);
        }
    }

    private static void emit(ServerPlayer player, Cloud cloud) {
        // Spread shrinks linearly with age: at age 18 it is 0.55 of the radius.
        double spread = cloud.radius * (1.0D - cloud.age / 40.0D);
        for (int i = 0; i < 6; i++) {
            // Six points 60 degrees apart, turning 0.38 radians per tick.
            double angle = Math.PI * i / 3.0 + cloud.age * 0.38;
            double x = player.getX() + Math.cos(angle) * spread;
            // Each point sits in one of six evenly spaced height bands, and the bands shift by one
            // every two ticks.
            double y = player.getY() + (((i + cloud.age / 2) % 6) + 0.5) / 6.0 * cloud.height;
            double z = player.getZ() + Math.sin(angle) * spread;
            player.serverLevel().sendParticles(
                    BLACK, x, y, z, 2, 0.17, 0.15, 0.17, 0.02);
            player.serverLevel().sendParticles(
                    ParticleTypes.SQUID_INK, x, y, z, 1, 0.08, 0.12, 0.08, 0.01);
        }
    }

    public static void clear(ServerPlayer player) {
        CLOUDS.remove(player.getUUID());
    }

    static boolean active(ServerPlayer player) {
        return CLOUDS.containsKey(player.getUUID());
    }
}

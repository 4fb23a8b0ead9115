/*
 * Runs three dragon-form attacks for a server player, chosen by mode: mode 1 is a short breath
 * burst in front, mode 2 a knockback sweep around the player, and any other mode a dive that ends
 * in a ground slam. Sizes scale with DragonForm.scale, floored at 1, and damage is built from the
 * player's attack attribute, floored at 4. A dive stores its state in DIVES keyed by player UUID.
 * tick resolves the landing, and logout drops the entry of a player who leaves.
 */
package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.dragon.DragonForm;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class DragonAttacks {
    
    private DragonAttacks() {}
    
    /**
     * Attack attribute with a floor of 4; an attribute of 2 gives 4, and 10 gives 10.
     */
    private static float baseDamage(ServerPlayer player) {
        return (float) Math.max(4.0, player.getAttributeValue(Attributes.ATTACK_DAMAGE));
    }
    
    /**
     * Starts from a box of half-size radius around a point, then keeps entities within radius plus
     * half their width of the center. The player, dead entities, allies, spectators and armor
     * stands are excluded.
     */
    private static List<LivingEntity> around(ServerLevel level, ServerPlayer player, Vec3 center, double radius) {
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius),
                entity -> entity != player && entity.isAlive() && !entity.isAlliedTo(player) && !entity.isSpectator()
                        && !(entity instanceof ArmorStand) && entity.position().distanceTo(center) <= radius + entity.getBbWidth() * 0.5);
    }
    
    /**
     * Casts a ray from eye to eye against block collision shapes, ignoring fluids; the result is
     * true only if nothing blocks it.
     */
    private static boolean visible(ServerLevel level, ServerPlayer player, LivingEntity target) {
        HitResult hit = level.clip(new ClipContext(player.getEyePosition(), target.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS;
    }
    
    /**
     * fall is the player's fall distance at launch; tick uses it to stop the dive from adding fall
     * distance.
     */
    private record Dive(long start, float damage, double radius, ManasSkillInstance instance, int mode, Skill skill, float fall) {
    }
    
    /**
     * Holds one active dive per player; casting again replaces the previous entry.
     */
    private static final Map<UUID, Dive> DIVES = new HashMap<>();
    static void perform(Skill skill, ManasSkillInstance instance, ServerPlayer player, int mode) {
        ServerLevel level = player.serverLevel();
        float scale = Math.max(1.0F, DragonForm.scale(player));
        Vec3 facing = player.getLookAngle();
        switch (mode) {
            case 1 -> {
                // The breath sphere sits 1.2 × scale ahead of the eyes with radius 1.6 × scale;
                // scale 2 gives 2.4 ahead and radius 3.2.
                Vec3 breathCenter = player.getEyePosition().add(facing.scale(1.2 * scale));
                int scorched = 0;
                for (LivingEntity target : around(level, player, breathCenter, 1.6 * scale)) {
                    // Targets behind blocks are skipped.
                    if (!visible(level, player, target)) continue;
                    target.invulnerableTime = 0;
                    // Only targets that actually took damage get Slowness III for 40 ticks and
                    // count toward the particle burst.
                    if (target.hurt(skill.createSource(instance, player, DamageTypes.PLAYER_ATTACK, mode), baseDamage(player) * 4.0F)) {
                        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2), player);
                        scorched++;
                    }
                }
                level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.PLAYERS, 2.0F, 0.5F);
                level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 0.8F, 1.5F);
                SkillFx.send(player, new SkillFxPayload(SkillFxPayload.SLASH, player.getId(), 0, 5, 14,
                        player.getRandom().nextLong(), 2.0F * scale, 1.2F * scale));
                // 20 particles plus 10 per hit target; three hits give 50.
                level.sendParticles(ParticleTypes.CRIT, breathCenter.x, breathCenter.y, breathCenter.z,
                        20 + scorched * 10, 0.6 * scale, 0.4 * scale, 0.6 * scale, 0.2);
            }
            case 2 -> {
                Vec3 center = player.position().add(0.0, 0.5, 0.0);
                double radius = 3.2 * scale;
                for (LivingEntity target : around(level, player, center, radius)) {
                    target.invulnerableTime = 0;
                    // Knockback applies only to targets that took damage.
                    if (!target.hurt(skill.createSource(instance, player, DamageTypes.PLAYER_ATTACK, mode), baseDamage(player) * 2.5F)) continue;
                    Vec3 away = target.position().subtract(player.position()).multiply(1.0, 0.0, 1.0).normalize();
                    // Horizontal push is 1.4 + 0.2 × scale, which gives 1.6 at scale 1. A target
                    // straight above has a zero horizontal offset, so it is only lifted.
                    target.push(away.x * (1.4 + 0.2 * scale), 0.5, away.z * (1.4 + 0.2 * scale));
                    // Marks the velocity for syncing so the client sees the push.
                    target.hurtMarked = true;
                }
                level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 2.0F, 0.4F);
                level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 2.0F, 0.8F);
                SkillFx.send(player, new SkillFxPayload(SkillFxPayload.HAKI, player.getId(), 0, 0, 20,
                        player.getRandom().nextLong(), (float) radius, 0.0F));
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, player.getX(), player.getY() + 0.5, player.getZ(),
                        8, radius * 0.5, 0.2, radius * 0.5, 0.0);
            }
            default -> {
                // Force a downward angle unless already looking steeply down
                Vec3 dive = facing.y > -0.2 ? new Vec3(facing.x, -0.5, facing.z).normalize() : facing;
                // Looking level along (1,0,0) becomes (1,-0.5,0) normalized, about (0.89,-0.45,0),
                // then about (2.15,-1.07,0) blocks per tick after scaling.
                player.setDeltaMovement(dive.scale(2.4));
                player.hurtMarked = true;
                DIVES.put(player.getUUID(), new Dive(level.getGameTime(), baseDamage(player) * 5.0F,
                        3.5 * scale, instance, mode, skill, player.fallDistance));
                level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 2.0F, 0.6F);
            }
        }
    }
    
    /**
     * Returns early for the common case of no active dives and for non-server players.
     */
    public static void tick(PlayerTickEvent.Post event) {
        if (DIVES.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) return;
        Dive dive = DIVES.get(player.getUUID());
        if (dive == null) return;
        ServerLevel level = player.serverLevel();
        long elapsed = level.getGameTime() - dive.start();
        // Keeps fall distance from growing past its launch value, so the fast descent does not add
        // fall damage.
        player.fallDistance = Math.min(player.fallDistance, dive.fall());
        // A two-tick grace period stops the dive ending on the launch tick, while the player may
        // still be on the ground.
        if (elapsed < 2) return;
        // The dive ends on landing, on entering water, after 60 ticks or on death. The slam runs
        // only if the player is alive and grounded or in water, so a mid-air timeout deals
        // nothing.
        if (player.onGround() || player.isInWater() || elapsed >= 60 || !player.isAlive()) {
            DIVES.remove(player.getUUID());
            if (!player.isAlive() || !(player.onGround() || player.isInWater())) return;
            for (LivingEntity target : around(level, player, player.position(), dive.radius())) {
                target.invulnerableTime = 0;
                // Slam damage uses the light-elemental type, with the damage and radius fixed at
                // launch.
                if (!target.hurt(dive.skill().createSource(dive.instance(), player, TensuraDamageTypes.LIGHT_ELEMENTAL, dive.mode()), dive.damage())) continue;
                Vec3 away = target.position().subtract(player.position()).multiply(1.0, 0.0, 1.0).normalize();
                // Targets that took damage are thrown 1.2 outward and 0.8 upward.
                target.push(away.x * 1.2, 0.8, away.z * 1.2);
                target.hurtMarked = true;
            }
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.5F, 0.6F);
            level.sendParticles(ParticleTypes.EXPLOSION, player.getX(), player.getY(), player.getZ(), 6, dive.radius() * 0.4, 0.2, dive.radius() * 0.4, 0.0);
            level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.2, player.getZ(), 40, dive.radius() * 0.5, 0.1, dive.radius() * 0.5, 0.05);
            SkillFx.send(player, new SkillFxPayload(SkillFxPayload.HAKI, player.getId(), 0, 1, 24,
                    player.getRandom().nextLong(), (float) dive.radius() * 1.4F, 0.0F));
        }
    }
    
    /**
     * Removes the departing player's entry so a dive does not outlive the session.
     */
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        DIVES.remove(event.getEntity().getUUID());
    }
}

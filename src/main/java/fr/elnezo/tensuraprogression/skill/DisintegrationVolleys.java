/*
 * Schedules disintegration attacks to run on later server ticks and carries them out when they
 * come due. Both launch paths validate an aimed target, then add timed Pending entries to the
 * shared PENDING list, which is synchronized on itself and capped at MAX_PENDING. tick, driven by
 * ServerTickEvent.Post, pulls out due entries under the lock and fires them after releasing it.
 * Each fired entry looks up owner and target again by UUID and does nothing if either is gone,
 * dead, or farther apart than 1.5 times the configured range.
 */
package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class DisintegrationVolleys {
    
    /**
     * Persistent-data flag set to true on every projectile spawned by fire; it is public so other
     * classes can check for it.
     */
    public static final String MARK = "tensura_progression_addon_multi_stage";
    /**
     * Delay in ticks from a multidirectional launch to its first volley strike.
     */
    static final int LEAD = 30;
    /**
     * Ticks between volley strikes; volley i lands at now + LEAD + i * INTERVAL.
     */
    static final int INTERVAL = 6;
    /**
     * Extra ticks added after the last volley slot before the final strike. With count 16, volleys
     * land at now+30 through now+120 and the final strike at now+134.
     */
    static final int FINAL_GAP = 8;
    /**
     * Cap on queued entries across all owners and levels; it bounds memory if casts pile up.
     */
    private static final int MAX_PENDING = 256;
    // kind: 0 spawns a disintegration beam, 1 is a volley strike, 2 is the final strike
    private record Pending(ServerLevel level, UUID owner, UUID target, long at,float damage, ManasSkillInstance instance, int index, int kind, int mode) {
    }
    
    /**
     * Holds entries from every level and caster; any access must synchronize on this list.
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    /**
     * Returns targets.size(), which equals charges once padded. charges must be at least 1,
     * because Stream.limit rejects the negative size that charges 0 would give.
     */
    static int launch(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode, int charges) {
        double range = ProgressionConfig.DISINTEGRATION_RANGE.get();
        LivingEntity primary = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, owner, range, 2.5, true, true, true);
        // The primary-rule check lets any non-allied, non-creative living target through, not only
        // hostiles.
        if (primary == null || !valid(owner, primary, true)) return 0;
        // Mastery raises damage by a quarter; a configured 20 becomes 25.
        float damage = (float) (ProgressionConfig.DISINTEGRATION_DAMAGE.get() * (instance.isMastered(owner) ? 1.25 : 1.0));
        List<LivingEntity> targets = new ArrayList<>();
        targets.add(primary);
        double spread = ProgressionConfig.DISINTEGRATION_VOLLEY_RADIUS.get();
        // Extra targets come from a box around the primary, pass the stricter secondary rules, and
        // are taken nearest-first to the primary, up to charges - 1.
        level.getEntitiesOfClass(LivingEntity.class, primary.getBoundingBox().inflate(spread), candidate -> candidate != primary && valid(owner, candidate, false)).stream()
                .sorted(Comparator.comparingDouble(primary::distanceToSqr)).limit(charges - 1L).forEach(targets::add);
        while (targets.size() < charges) targets.add(primary);
        // Beams are queued as kind 0, spaced 8 ticks apart from now+4; the fourth (i=3) comes due
        // at now+28.
        int gap = INTERVAL + 2;
        long now = level.getGameTime();
        synchronized (PENDING) {
            // Once the cap is reached, the remaining targets are dropped without being queued.
            for (int i = 0; i < targets.size() && PENDING.size() < MAX_PENDING; i++) {
                PENDING.add(new Pending(level, owner.getUUID(), targets.get(i).getUUID(),
                        now + 4L + i * (long) gap, damage, instance, i, 0, mode));
            }
        }
        level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 2.0F, 0.6F);
        return targets.size();
    }
    
    /**
     * count is twice capacity, capped at 16; capacity 3 gives 6 volleys and projectileLife 30 + 36
     * + 8 = 74. With capacity 0 only the final strike is queued, and the method returns 0.
     */
    static int launchMultidirectional(ServerLevel level, LivingEntity owner, ManasSkillInstance instance, int mode, int capacity) {
        double range = ProgressionConfig.DISINTEGRATION_RANGE.get();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, owner, range, 2.5, true, true, true);
        if (target == null || !valid(owner, target, true)) return 0;
        int count = Math.min(16, capacity * 2);
        float damage = (float) (ProgressionConfig.DISINTEGRATION_DAMAGE.get() * (instance.isMastered(owner) ? 1.25 : 1.0));
        long now = level.getGameTime();
        int projectileLife = LEAD + count * INTERVAL + FINAL_GAP;
        synchronized (PENDING) {
            // All-or-nothing: refuses the cast if the volleys plus the final strike would overflow
            // the cap.
            if (PENDING.size() + count + 1 > MAX_PENDING) return 0;
            for (int i = 0; i < count; i++) {
                PENDING.add(new Pending(level, owner.getUUID(), target.getUUID(), now + LEAD + i * (long) INTERVAL, damage, instance, i, 1, mode));
            }
            // The final strike is kind 2 and deals double damage.
            PENDING.add(new Pending(level, owner.getUUID(), target.getUUID(), now + projectileLife, damage * 2.0F, instance, count, 2, mode));
        }
        // Amplifier-9 hindrance, with no particles or icon, lasting 10 ticks past the final
        // strike.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), projectileLife + 10, 9, false, false, false));
        // The client effect gets the volley count and a duration 24 ticks past the final strike,
        // plus a random seed.
        SkillFx.send(target, owner, new SkillFxPayload(SkillFxPayload.DISINTEGRATION, owner.getId(), target.getId(), count, projectileLife + 24, level.getRandom().nextLong(), 6.0F, 30.0F));
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 2.0F, 0.5F);
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 2.0F, 0.6F);
        return count;
    }
    
    /**
     * Both kinds of target exclude the owner, dead or spectating entities, allies, creative
     * players and entities linked to a player owner. A non-primary target must also not be a
     * player, and must be an Enemy or a Mob currently targeting the owner.
     */
    private static boolean valid(LivingEntity owner, LivingEntity candidate, boolean primary) {
        if (candidate == owner || !candidate.isAlive() || candidate.isSpectator() || candidate.isAlliedTo(owner)) return false;
        if (candidate instanceof Player candidatePlayer && (candidatePlayer.isCreative() || !primary)) return false;
        if (owner instanceof ServerPlayer player && NativeSkillManager.linked(player, candidate)) return false;
        return primary || candidate instanceof Enemy || (candidate instanceof Mob mob && mob.getTarget() == owner);
    }
    
    /**
     * Entries whose level belongs to another server instance are discarded. The rest come due once
     * their own level's game time reaches at.
     */
    public static void tick(ServerTickEvent.Post event) {
        List<Pending> due = new ArrayList<>();
        synchronized (PENDING) {
            if (PENDING.isEmpty()) return;
            var iterator = PENDING.iterator();
            while (iterator.hasNext()) {
                Pending pending = iterator.next();
                if (pending.level.getServer() != event.getServer()) {
                    iterator.remove();
                } else if (pending.level.getGameTime() >= pending.at) {
                    due.add(pending);
                    iterator.remove();
                }
            }
        }
        // Firing happens outside the lock, so it is not held while entities spawn or take damage.
        for (Pending pending : due) fire(pending);
    }
    /**
     * Kind 0 spawns a beam entity at the target; volley and final strikes go to strike.
     */
    private static void fire(Pending request) {
        if (request.kind != 0) {
            strike(request);
            return;
        }
        Entity ownerEntity = request.level.getEntity(request.owner);
        Entity targetEntity = request.level.getEntity(request.target);
        if (!(ownerEntity instanceof LivingEntity owner) || !owner.isAlive()) return;
        if (!(targetEntity instanceof LivingEntity target) || !target.isAlive()) return;
        // Squared-distance comparison against 1.5 times the range; a range of 20 allows up to 30
        // blocks, compared as 900.
        if (owner.distanceToSqr(target) > Math.pow(ProgressionConfig.DISINTEGRATION_RANGE.get() * 1.5, 2)) return;
        
        DisintegrationEntity projectile = new DisintegrationEntity(request.level, owner);
        // Tags the projectile with MARK so it can be recognized later.
        projectile.getPersistentData().putBoolean(MARK, true);
        projectile.setSkill(request.instance);
        projectile.setSize(3.0F);
        projectile.setHeight(30.0F);
        projectile.setLife(310);
        projectile.setDamage(request.damage);
        projectile.setOwner(owner);
        projectile.setMpCost(0.0);
        projectile.setPos(target.getX(), target.getY(), target.getZ());
        // The hindrance lasts 320 ticks, 10 longer than the projectile's 310-tick life.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 320, 9, false, false, false));
        request.level.addFreshEntity(projectile);
        request.level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + target.getBbHeight() / 2.0F, target.getZ(),
                40, 0.6, 1.2, 0.6, 0.08);
        request.level.sendParticles(ParticleTypes.FLASH, target.getX(), target.getY() + 1.0, target.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        // Pitch climbs by 0.08 per index, so successive beams sound higher.
        request.level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 1.4F, 1.3F + 0.08F * request.index);
    }
    
    /**
     * Applies damage directly, with no projectile. The source uses the disintegration type when
     * the instance holds a Skill, and plain magic damage otherwise.
     */
    private static void strike(Pending request) {
        Entity ownerEntity = request.level.getEntity(request.owner);
        Entity targetEntity = request.level.getEntity(request.target);
        if (!(ownerEntity instanceof LivingEntity owner) || !owner.isAlive()) return;
        if (!(targetEntity instanceof LivingEntity target) || !target.isAlive()) return;
        if (owner.distanceToSqr(target) > Math.pow(ProgressionConfig.DISINTEGRATION_RANGE.get() * 1.5, 2)) return;
        
        DamageSource source = request.instance.getSkill() instanceof Skill skill ? skill.createSource(request.instance, owner, TensuraDamageTypes.DISINTEGRATION, request.mode) : request.level.damageSources().magic();
        // Clearing the hurt cooldown lets strikes a few ticks apart each apply instead of being
        // absorbed.
        target.invulnerableTime = 0;
        target.hurt(source, request.damage);
        double bodyY = target.getY() + target.getBbHeight() / 2.0F;
        if (request.kind == 2) {
            request.level.sendParticles(ParticleTypes.END_ROD, target.getX(), bodyY, target.getZ(), 120, 0.8, 2.5, 0.8, 0.25);
            request.level.sendParticles(ParticleTypes.FLASH, target.getX(), bodyY, target.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
            request.level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.6F, 1.4F);
            request.level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 2.0F, 0.7F);
            // One mastery point per final strike, awarded whether or not hurt succeeded.
            request.instance.addMasteryPoint(owner);
        } else {
            request.level.sendParticles(ParticleTypes.END_ROD, target.getX(), bodyY, target.getZ(), 14, 0.3, 0.5, 0.3, 0.12);
            // Volley pitch rises with index, 0.05 per strike here and 0.06 for the resonance
            // sound.
            request.level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.9F, 1.5F + 0.05F * request.index);
            request.level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2F, 1.2F + 0.06F * request.index);
        }
    }
}

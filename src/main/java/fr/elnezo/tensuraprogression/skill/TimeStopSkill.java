package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Ultimate skill that stops, slows or manipulates time around its owner.
 *
 * <p>It has nine modes: the world (freeze everything around), instant (a short
 * freeze), stored strike, rewind, slow bubble, frozen drag, projectiles,
 * acceleration and flux (magicule regeneration).
 */
public final class TimeStopSkill extends Skill {

    /** The wielder, their level and how and until when the stop lasts. */
    private static final class Stop {
        /**
         * The UUID of the player whose skill cast this stop; that player is never inside it.
         */
        final UUID owner;
        final ServerLevel level;
        final long startedAt;
        final int mode;
        /** How long the stop lasts, in ticks. */
        final int maxTicks;
        final int radius;
        /** Where everything was, re-enforced every tick. */
        final Map<UUID, Vec3> positions = new HashMap<>();
        /** AI must be restored when the stop ends. */
        final Map<UUID, Boolean> hadAi = new HashMap<>();
        /** Damage stored, released when the stop ends. */
        final Map<UUID, Float> stored = new HashMap<>();
        /** When the stored strike last landed on each one. */
        final Map<UUID, Long> lastHit = new HashMap<>();
        /** Entities dragged to the wielder, stunned when the stop ends. */
        final Set<UUID> dragged = new HashSet<>();
        /** Speed every projectile had when arrested, to give back when it ends. */
        final Map<UUID, Vec3> projectileSpeed = new HashMap<>();
        /**
         * Built only by onPressed, after the flux, rewind and acceleration branches have returned,
         * so mode here is never REWIND, ACCELERATION or REGEN.
         */
        Stop(UUID owner, ServerLevel level, long startedAt, int mode, int maxTicks, int radius) {
            this.owner = owner;
            this.level = level;
            this.startedAt = startedAt;
            this.mode = mode;
            this.maxTicks = maxTicks;
            this.radius = radius;
        }

        /**
         * Every stop mode except the slow bubble pins what it touches; the projectile form pins
         * only projectiles, which affected() checks.
         */
        boolean freezes() {
            return mode != SLOW_BUBBLE;
        }

        /** Whether every entity in range is frozen, not only projectiles or slowed ones. */
        boolean freezesEverything() {
            return mode != SLOW_BUBBLE && mode != PROJECTILES;
        }
    }

    /** A past position of the wielder, kept for five seconds. */
    private record Snapshot(long time, Vec3 pos, float health, ServerLevel level) {
    }

    /** Keyed by the wielder's UUID — one stop per owner. */
    private static final Map<UUID, Stop> ACTIVE = new HashMap<>();
    /** Each owner's recent positions, oldest first. */
    private static final Map<UUID, ArrayDeque<Snapshot>> HISTORY = new HashMap<>();
    /** When each owner's acceleration runs out. */
    private static final Map<UUID, Long> ACCELERATED = new HashMap<>();
    /** Owners with flux regeneration turned on. */
    private static final Set<UUID> FLUX = new HashSet<>();

    /** Mode ids. */
    public static final int THE_WORLD = 0;
    public static final int INSTANT = 1;
    public static final int STORED_STRIKE = 2;
    /**
     * Declared out of numeric order. Mode cycling follows the numeric value, so frozen drag (5)
     * comes after slow bubble (4).
     */
    public static final int FROZEN_DRAG = 5;
    public static final int REWIND = 3;
    public static final int SLOW_BUBBLE = 4;
    public static final int PROJECTILES = 6;
    public static final int ACCELERATION = 7;
    public static final int REGEN = 8;
    /** Fraction of the maximum magicule flux restores every second. */
    public static final double REGEN_PER_SECOND = 0.02;

    /**
     * nextMode wraps over 0 to MODES - 1, so the ids must run 0 to 8 without gaps and this must be
     * the highest id plus one.
     */
    public static final int MODES = 9;

    /** Radius of a full stop. */
    public static final int RADIUS = 64;
    /** Duration of a full stop, in ticks. */
    public static final int MAX_TICKS = 300;
    /** Duration of the instant stop: three seconds. */
    public static final int INSTANT_TICKS = 60;
    /** Radius of the slow bubble. */
    public static final int SLOW_RADIUS = 24;
    /** Duration of the slow bubble, in ticks. */
    public static final int SLOW_MAX = 600;
    /** Radius of the projectile stop. */
    public static final int PROJECTILE_RADIUS = 32;
    /** Duration of the projectile stop, in ticks. */
    public static final int PROJECTILE_MAX = 200;
    /** Five seconds of history kept for the rewind. */
    public static final int REWIND_TICKS = 100;
    /** Fifteen seconds of acceleration. */
    public static final int ACCEL_TICKS = 300;
    /** Two seconds of immobility for whoever you bring within reach. */
    public static final int STUN_TICKS = 40;

    /**
     * Persistent-data key holding a frozen mob's AI state from before the freeze, so it can be
     * restored when the mob loads again.
     */
    private static final String FROZEN_TAG = "tpa_time_frozen";

    public static boolean isFluxing(Player player) {
        return FLUX.contains(player.getUUID());
    }

    public TimeStopSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return TensuraProgressionAddon.id("textures/skill/time_stop.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity self, ManasSkillInstance instance, int current, boolean shiftPressed) {
        // floorMod keeps the wrap positive: from 0 with shift held, -1 becomes 8.
        return Math.floorMod(current + (shiftPressed ? -1 : 1), MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case INSTANT -> "time_stop.instant";
            case STORED_STRIKE -> "time_stop.stored_strike";
            case FROZEN_DRAG -> "time_stop.frozen_drag";
            case REWIND -> "time_stop.rewind";
            case SLOW_BUBBLE -> "time_stop.slow_bubble";
            case PROJECTILES -> "time_stop.projectiles";
            case ACCELERATION -> "time_stop.acceleration";
            case REGEN -> "time_stop.flux";
            // Mode 0 and any unknown id both fall back to the world.
            default -> "time_stop.the_world";
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity self, ManasSkillInstance instance, int mode) {
        double base = ProgressionConfig.TIME_STOP_COST.get();
        return switch (mode) {
            case REWIND -> base * 5;
            case INSTANT -> base * 3;
            case ACCELERATION -> base * 5;
            case STORED_STRIKE, FROZEN_DRAG -> base;
            case PROJECTILES -> base * 0.5;
            case SLOW_BUBBLE -> base * 0.5;
            // Flux costs no magicule.
            case REGEN -> 0;
            default -> base;
        };
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double exp) {
        return player instanceof ServerPlayer sp && OwnerSkills.ownsTimeStop(sp);
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity cause) {
        return cause instanceof ServerPlayer sp && OwnerSkills.ownsTimeStop(sp);
    }

    /** Is this wielder locking their surroundings? */
    public static boolean isActive(Player player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    // ------------------------------------------------------------------
    //  Casting
    // ------------------------------------------------------------------

    private static boolean inside(Stop stop, Entity entity) {
        // The level is compared by reference. The owner is left out, so a wielder is never caught
        // by their own stop.
        if (stop.level != entity.level() || entity.getUUID().equals(stop.owner)) {
            return false;
        }
        Entity caster = stop.level.getEntity(stop.owner);
        // If the caster is not loaded in that level, nothing counts as inside. Example: radius 64
        // gives a limit of 4096 squared blocks.
        return caster != null && caster.distanceToSqr(entity) <= (double) stop.radius * stop.radius;
    }

    /**
     * Does this form act on this entity? The projectile form only touches projectiles, and no form
     * holds the wielder's own projectiles, which keep moving.
     */
    private static boolean affected(Stop stop, Entity entity) {
        if (entity instanceof Projectile shot && shot.getOwner() != null
                && shot.getOwner().getUUID().equals(stop.owner)) {
            return false;
        }
        return stop.mode != PROJECTILES || entity instanceof Projectile;
    }

    /** Is this entity standing frozen inside any running stop? */
    public static boolean isFrozen(Entity entity) {
        // Client-side entities are never frozen, so only the server cancels ticks and actions.
        if (ACTIVE.isEmpty() || !(entity.level() instanceof ServerLevel)) {
            return false;
        }
        for (Stop stop : ACTIVE.values()) {
            // Any player's stop counts, so one wielder can be frozen by another wielder's stop.
            if (stop.freezes() && affected(stop, entity) && inside(stop, entity)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSlowed(Entity entity) {
        for (Stop stop : ACTIVE.values()) {
            if (stop.mode == SLOW_BUBBLE && inside(stop, entity)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        if (!OwnerSkills.ownsTimeStop(player)) {
            return;
        }
        // A second press while a stop runs ends it, whatever mode is selected now.
        if (isActive(player)) {
            end(player, "tensura_progression_addon.time_stop.resume");
            return;
        }

        // Flux toggles regeneration without stopping time.
        if (mode == REGEN) {
            // remove() returns true only if flux was on, which turns the press into a toggle.
            if (FLUX.remove(player.getUUID())) {
                player.displayClientMessage(Component.translatable(
                        "tensura_progression_addon.time_stop.flux_off").withStyle(ChatFormatting.AQUA), true);
                SkillFx.send(player, new SkillFxPayload(SkillFxPayload.TIME_STOP, player.getId(),
                        0, 0, 10, 0, 3.0F, 0.0F));
                return;
            }
            FLUX.add(player.getUUID());
            instance.addMasteryPoint(player);
            instance.markDirty();
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_AMBIENT,
                    SoundSource.PLAYERS, 1.5F, 1.4F);
            player.displayClientMessage(Component.translatable(
                    "tensura_progression_addon.time_stop.flux_on").withStyle(ChatFormatting.AQUA), true);
            SkillFx.send(player, new SkillFxPayload(SkillFxPayload.TIME_STOP, player.getId(),
                    0, 6, 1200, player.getRandom().nextLong(), 3.0F, 0.0F));
            return;
        }
        // Casting any other mode switches flux off first.
        if (FLUX.remove(player.getUUID())) {
            player.displayClientMessage(Component.translatable(
                    "tensura_progression_addon.time_stop.flux_off").withStyle(ChatFormatting.AQUA), true);
        }

        if (mode == REWIND) {
            // rewind() checks and deducts its own magicule cost, and does nothing if the history
            // is empty or recorded in another level.
            rewind(player, instance, false);
            return;
        }

        if (mode == ACCELERATION) {
            // A running acceleration cannot be recast or extended. It ends only through tick().
            if (ACCELERATED.containsKey(player.getUUID())) {
                return;
            }
            if (EnergyHelper.isOutOfEnergy(player, instance, mode)) {
                return;
            }
            // Stored as an absolute game time. Cast at 1000, it runs out at 1300.
            ACCELERATED.put(player.getUUID(), level.getGameTime() + ACCEL_TICKS);
            instance.addMasteryPoint(player);
            instance.markDirty();
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.PLAYERS, 1.5F, 1.6F);
            player.displayClientMessage(Component.translatable(
                    "tensura_progression_addon.time_stop.accelerate").withStyle(ChatFormatting.AQUA), true);
            SkillFx.send(player, new SkillFxPayload(SkillFxPayload.TIME_STOP, player.getId(),
                    0, 2, ACCEL_TICKS, player.getRandom().nextLong(), 3.0F, 0.0F));
            return;
        }

        // Out of mana, there is nothing to cast it with.
        if (EnergyHelper.isOutOfEnergy(player, instance, mode)) {
            return;
        }

        // Instant lasts 60 ticks; the slow bubble 600; projectiles 200; the world, stored strike
        // and frozen drag 300.
        int maxTicks;
        if (mode == INSTANT) {
            maxTicks = INSTANT_TICKS;
        } else if (mode == SLOW_BUBBLE) {
            maxTicks = SLOW_MAX;
        } else if (mode == PROJECTILES) {
            maxTicks = PROJECTILE_MAX;
        } else {
            maxTicks = MAX_TICKS;
        }
        int radius;
        if (mode == SLOW_BUBBLE) {
            radius = SLOW_RADIUS;
        } else if (mode == PROJECTILES) {
            radius = PROJECTILE_RADIUS;
        } else {
            radius = RADIUS;
        }
        // Created only after energy was available, so a stop never exists unpaid. put() keeps one
        // stop per owner.
        Stop stop = new Stop(player.getUUID(), level, level.getGameTime(), mode, maxTicks, radius);
        ACTIVE.put(player.getUUID(), stop);
        instance.addMasteryPoint(player);
        instance.markDirty();

        boolean slow = mode == SLOW_BUBBLE;
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BELL_RESONATE,
                SoundSource.PLAYERS, 2.0F, slow ? 0.8F : 0.5F);
        String key = "tensura_progression_addon.time_stop." + (slow ? "slow" : mode == PROJECTILES ? "projectiles" : "stop");
        // Players within radius + 16 are told: 80 blocks for a full stop, 40 for the slow bubble,
        // 48 for projectiles.
        for (ServerPlayer around : level.getEntitiesOfClass(ServerPlayer.class,
                player.getBoundingBox().inflate(radius + 16))) {
            around.displayClientMessage(Component.translatable(key, player.getDisplayName())
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
        }
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.TIME_STOP, player.getId(),
                0, slow ? 3 : 1, maxTicks, player.getRandom().nextLong(), radius, 0.0F));
    }

    /** Lift the stop. Released blows are meted out at 150%. */
    private static void end(ServerPlayer player, String messageKey) {
        // Removed before releasing anything. The stored-strike hits below therefore no longer see
        // this stop and are not stored again, and a call with no running stop does nothing.
        Stop stop = ACTIVE.remove(player.getUUID());
        if (stop == null) {
            return;
        }
        for (Map.Entry<UUID, Boolean> entry : stop.hadAi.entrySet()) {
            if (stop.level.getEntity(entry.getKey()) instanceof Mob mob) {
                // Restores the AI recorded at the first freeze. Mobs not loaded now keep their
                // tag, and join() restores them.
                mob.setNoAi(!entry.getValue());
                mob.getPersistentData().remove(FROZEN_TAG);
            }
        }
        for (Map.Entry<UUID, Float> entry : stop.stored.entrySet()) {
            if (stop.level.getEntity(entry.getKey()) instanceof LivingEntity target && target.isAlive()) {
                // Clears the invulnerability window so that earlier hits cannot swallow the
                // released blow.
                target.invulnerableTime = 0;
                // Stored 10 is released as 15.
                target.hurt(player.damageSources().playerAttack(player), entry.getValue() * 1.5F);
                SkillFx.send(target, new SkillFxPayload(SkillFxPayload.SLASH, player.getId(),
                        target.getId(), 3, 16, player.getRandom().nextLong(), 3.0F, 1.2F));
            }
        }
        for (UUID uuid : stop.dragged) {
            if (stop.level.getEntity(uuid) instanceof LivingEntity stunned && stunned.isAlive()) {
                // Amplifier 9 is Slowness X and amplifier 4 is Weakness V, each for 40 ticks.
                stunned.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, STUN_TICKS, 9, false, false), player);
                stunned.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, STUN_TICKS, 4, false, false), player);
                if (stunned instanceof ServerPlayer sp) {
                    sp.displayClientMessage(Component.translatable(
                            "tensura_progression_addon.time_stop.stunned").withStyle(ChatFormatting.RED), true);
                }
            }
        }
        // Give arrested projectiles their motion back. Under the projectile form
        // they are turned back toward their shooter at a minimum of 0.6 blocks
        // per tick, keeping their speed if already faster.
        for (Map.Entry<UUID, Vec3> entry : stop.projectileSpeed.entrySet()) {
            if (!(stop.level.getEntity(entry.getKey()) instanceof Projectile shot) || !shot.isAlive()) {
                continue;
            }
            // Other stop forms give back exactly the velocity each projectile had when first
            // arrested.
            if (stop.mode != PROJECTILES) {
                shot.setDeltaMovement(entry.getValue());
                shot.hasImpulse = true;
                continue;
            }
            Entity thrower = shot.getOwner();
            // Arrested at 0.2 blocks per tick, it returns at 0.6; arrested at 1.5, it keeps 1.5.
            double speed = Math.max(0.6D, entry.getValue().length());
            // With no shooter, it goes back the way it came. A zero velocity normalizes to zero,
            // which the check below catches.
            Vec3 heading = thrower != null
                    ? thrower.getEyePosition().subtract(shot.position()).normalize()
                    : entry.getValue().normalize().scale(-1);
            if (heading.lengthSqr() < 1.0E-6) {
                heading = new Vec3(0, 1, 0); // Standing on it: up.
            }
            // The wielder becomes the owner of the reflected projectile.
            shot.setOwner(player);
            shot.setDeltaMovement(heading.scale(speed));
            shot.hasImpulse = true;
        }
        stop.level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BELL_RESONATE,
                SoundSource.PLAYERS, 2.0F, 1.2F);
        for (ServerPlayer around : stop.level.getEntitiesOfClass(ServerPlayer.class,
                player.getBoundingBox().inflate(stop.radius + 16))) {
            around.displayClientMessage(Component.translatable(messageKey).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.TIME_STOP, player.getId(),
                0, 0, 10, 0, stop.radius, 0.0F));
    }

    // ------------------------------------------------------------------
    //  Rewind
    // ------------------------------------------------------------------

    /**
     * Brings the wielder back to the oldest recorded position, with the health
     * they had then. Fails if the history is empty, was recorded in another
     * level, or the magicule cost cannot be paid.
     */
    private static boolean rewind(ServerPlayer player, ManasSkillInstance instance, boolean involuntary) {
        ArrayDeque<Snapshot> history = HISTORY.get(player.getUUID());
        if (history == null || history.isEmpty()) {
            return false;
        }
        // Only rewind within the same level.
        Snapshot past = history.peekFirst();
        // Levels are compared by reference, so a rewind across dimensions is refused.
        if (past.level != player.level()) {
            return false;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Five times the configured base. The cost is free if the instance does not belong to this
        // skill.
        double cost = instance.getSkill() instanceof TimeStopSkill ts
                ? ts.getMagiculeCost(player, instance, REWIND) : 0;
        // Creative players rewind without paying. Otherwise a shortfall cancels the whole rewind.
        if (!player.isCreative()) {
            if (existence.getMagicule() < cost) {
                return false;
            }
            existence.setMagicule(existence.getMagicule() - cost);
        }
        player.teleportTo(past.pos.x, past.pos.y, past.pos.z);
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        player.fallDistance = 0;
        // At least 1 HP.
        player.setHealth(Math.max(1.0F, past.health));
        player.clearFire();
        existence.markDirty();
        // Emptied so that the next rewind needs fresh snapshots; the first one comes within five
        // ticks.
        history.clear();
        instance.addMasteryPoint(player);
        instance.markDirty();

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 1.5F, 0.6F);
        player.displayClientMessage(Component.translatable(involuntary
                ? "tensura_progression_addon.time_stop.rewind_death"
                : "tensura_progression_addon.time_stop.rewind").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.TIME_STOP, player.getId(),
                0, 4, 20, player.getRandom().nextLong(), 4.0F, 0.0F));
        return true;
    }

    /**
     * The wielder dies: rewind instead, if there is history to rewind to.
     * The history is cleared by the rewind, so a second death right after
     * is final.
     */
    public static void death(LivingDeathEvent event) {
        // A death rewind still costs magicule; if the cost cannot be paid, the death goes through.
        if (!(event.getEntity() instanceof ServerPlayer player) || !OwnerSkills.ownsTimeStop(player)) {
            return;
        }
        // Killing commands and falling into the void are not reversed.
        if (event.getSource().is(DamageTypes.GENERIC_KILL)
                || event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)) {
            return;
        }
        ManasSkillInstance instance = OwnerSkills.instance(player, ModSkills.TIME_STOP.get());
        if (instance != null && rewind(player, instance, true)) {
            // Cancelling is what keeps the player alive. rewind() has already set their health.
            event.setCanceled(true);
        }
    }

    // ------------------------------------------------------------------
    // Stored strike
    // ------------------------------------------------------------------

    /**
     * Under the stored strike the wielder's melee hits are cancelled and
     * their damage stored, to be dealt at 150% when the stop ends.
     *
     * <p>Hits on the same target within ten ticks of the last stored one are
     * cancelled without being stored.
     */
    public static void damage(LivingIncomingDamageEvent event) {
        // Cheap exits first: no stop running, or the attacker is not a server player.
        if (ACTIVE.isEmpty() || !(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Stop stop = ACTIVE.get(player.getUUID());
        if (stop == null || stop.mode != STORED_STRIKE || event.getEntity() == player
                || !inside(stop, event.getEntity())) {
            return;
        }
        // Only the wielder's direct attacks are stored.
        if (!event.getSource().is(DamageTypes.PLAYER_ATTACK)) {
            return;
        }
        long now = stop.level.getGameTime();
        Long previous = stop.lastHit.get(event.getEntity().getUUID());
        // Cancelled before the cooldown check, so hits inside the window are lost. Hits at 100,
        // 105 and 110 store only the first and the last.
        event.setCanceled(true);
        if (previous != null && now - previous < 10) {
            return;
        }
        stop.lastHit.put(event.getEntity().getUUID(), now);
        // Stored hits add up. 8 + 6 = 14 is shown as 21, the amount released.
        stop.stored.merge(event.getEntity().getUUID(), event.getAmount(), Float::sum);
        player.displayClientMessage(Component.translatable(
                "tensura_progression_addon.time_stop.stored",
                Math.round(stop.stored.get(event.getEntity().getUUID()) * 1.5F))
                .withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    // ------------------------------------------------------------------
    //  The enforcer
    // ------------------------------------------------------------------

    /** Records the wielder's path and governs the running stop. */
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer owner)) {
            return;
        }
        long now = owner.level().getGameTime();

        // Every five ticks, record the wielder's position, health and level,
        // dropping entries older than the rewind window.
        if (OwnerSkills.ownsTimeStop(owner) && owner.level() instanceof ServerLevel here
                && now % 5L == 0 && owner.isAlive()) {
            ArrayDeque<Snapshot> history = HISTORY.computeIfAbsent(owner.getUUID(), id -> new ArrayDeque<>());
            history.addLast(new Snapshot(now, owner.position(), owner.getHealth(), here));
            while (!history.isEmpty() && now - history.peekFirst().time > REWIND_TICKS) {
                history.pollFirst();
            }
        }

        // Acceleration: keep the modifiers while it lasts, remove them when it ends.
        Long accelerated = ACCELERATED.get(owner.getUUID());
        if (accelerated != null) {
            // Expiry and death both remove the modifiers. Logout does the same in logout().
            if (now >= accelerated || !owner.isAlive()) {
                ACCELERATED.remove(owner.getUUID());
                accelerate(owner, false);
                owner.displayClientMessage(Component.translatable(
                        "tensura_progression_addon.time_stop.accelerate_end").withStyle(ChatFormatting.AQUA), true);
            } else {
                // Applied every tick, but hasModifier() keeps a single copy. A modifier lost while
                // the player is alive is put back.
                accelerate(owner, true);
                // Shows once per whole second left: 300 shows 15, and 280 shows 14.
                if ((accelerated - now) % 20 == 0) {
                    owner.displayClientMessage(Component.translatable(
                            "tensura_progression_addon.time_stop.accelerate_left",
                            (accelerated - now) / 20).withStyle(ChatFormatting.AQUA), true);
                }
            }
        }

        // Flux: restore a fraction of the maximum magicule every second.
        if (FLUX.contains(owner.getUUID())) {
            // Flux drops on death or when the skill is no longer owned.
            if (!owner.isAlive() || !OwnerSkills.ownsTimeStop(owner)) {
                FLUX.remove(owner.getUUID());
            } else if (now % 20L == 0) {
                // Two percent a second: a maximum of 10000 gives 200 per second, so an empty pool
                // refills in 50 seconds.
                EnergyHelper.gainMagicule(owner, EnergyHelper.getMaxMagicule(owner) * REGEN_PER_SECOND,
                        EnergyHelper.GainType.NORMAL);
                // Renews the 1200-tick effect at the moment the previous one runs out.
                if (now % 1200L == 0) {
                    SkillFx.send(owner, new SkillFxPayload(SkillFxPayload.TIME_STOP, owner.getId(),
                            0, 6, 1200, owner.getRandom().nextLong(), 3.0F, 0.0F));
                }
            }
        }

        Stop stop = ACTIVE.get(owner.getUUID());
        if (stop == null) {
            return;
        }
        // The stop ends if the wielder dies or leaves its level.
        if (owner.level() != stop.level || !owner.isAlive()) {
            end(owner, "tensura_progression_addon.time_stop.resume");
            return;
        }
        long elapsed = stop.level.getGameTime() - stop.startedAt;
        if (elapsed >= stop.maxTicks) {
            end(owner, "tensura_progression_addon.time_stop.resume");
            return;
        }
        // Every second the stop costs energy again; when it cannot be paid, it breaks.
        if (elapsed % 20 == 0 && elapsed > 0 && stop.mode != INSTANT) {
            ManasSkillInstance drained = OwnerSkills.instance(owner, ModSkills.TIME_STOP.get());
            if (drained == null || EnergyHelper.isOutOfEnergy(owner, drained, stop.mode)) {
                end(owner, "tensura_progression_addon.time_stop.exhausted");
                return;
            }
            owner.displayClientMessage(Component.translatable(
                    "tensura_progression_addon.time_stop.left", (stop.maxTicks - elapsed) / 20)
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        }
        // Skips the owner, dead entities and spectators. The box is a cube of the radius on each
        // side.
        for (Entity entity : stop.level.getEntities(owner, owner.getBoundingBox().inflate(stop.radius),
                e -> e != owner && e.isAlive() && !(e instanceof ServerPlayer sp && sp.isSpectator()))) {
            if (!affected(stop, entity)) {
                continue;
            }
            if (stop.mode == SLOW_BUBBLE) {
                // Only players are slowed here; every other entity is slowed in entityTick.
                slow(owner, entity);
            } else {
                freeze(stop, entity);
            }
        }
    }

    // ------------------------------------------------------------------
    //  Acceleration
    // ------------------------------------------------------------------

    private static final ResourceLocation ACCEL_ID = TensuraProgressionAddon.id("time_acceleration");

    /**
     * Doubles movement speed, attack speed and block breaking speed while on,
     * and removes the modifiers when off.
     */
    private static void accelerate(ServerPlayer player, boolean on) {
        for (var attribute : List.of(Attributes.MOVEMENT_SPEED, Attributes.ATTACK_SPEED,
                Attributes.BLOCK_BREAK_SPEED)) {
            AttributeInstance instance = player.getAttribute(attribute);
            if (instance == null) {
                continue;
            }
            if (!on) {
                instance.removeModifier(ACCEL_ID);
            } else if (!instance.hasModifier(ACCEL_ID)) {
                instance.addTransientModifier(new AttributeModifier(ACCEL_ID, 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    /** Neutralize this entity's motion for the tick, without touching another. */
    private static void freeze(Stop stop, Entity entity) {
        // The first position seen is kept, so every later tick pulls the entity back to it.
        Vec3 at = stop.positions.computeIfAbsent(entity.getUUID(), k -> entity.position());
        // Projectiles keep their original speed to get it back when the stop ends.
        if (entity instanceof Projectile) {
            // Only the first speed is recorded. Later ticks would read the zero set below.
            stop.projectileSpeed.computeIfAbsent(entity.getUUID(), k -> entity.getDeltaMovement());
        }
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0;

        if (entity instanceof Mob mob) {
            // Recorded once, so the NoAi forced below is never taken for the mob's own state.
            stop.hadAi.computeIfAbsent(mob.getUUID(), k -> mob.getPersistentData().contains(FROZEN_TAG)
                    ? mob.getPersistentData().getBoolean(FROZEN_TAG) : !mob.isNoAi());
            // Written to persistent data so that a mob unloaded mid-stop gets its AI back in
            // join().
            mob.getPersistentData().putBoolean(FROZEN_TAG, stop.hadAi.get(mob.getUUID()));
            mob.setNoAi(true);
            mob.getNavigation().stop();
        }

        if (entity instanceof ServerPlayer sp) {
            // A player does not lose their AI: they are held in place instead.
            sp.teleportTo(at.x, at.y, at.z);
            sp.setDeltaMovement(Vec3.ZERO);
            sp.hurtMarked = true;
        } else if (entity.position().distanceToSqr(at) > 0.01) {
            entity.setPos(at);
        }
    }

    /** Players in the slow bubble get effects; other entities are slowed in {@link #entityTick}. */
    private static void slow(ServerPlayer caster, Entity entity) {
        if (!(entity instanceof ServerPlayer sp)) {
            return;
        }
        // Short effects, renewed every tick, so they fade soon after the bubble ends.
        sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 4, false, false), caster);
        sp.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 10, 2, false, false), caster);
        sp.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 10, 1, false, false), caster);
    }

    // ------------------------------------------------------------------
    //  Refusals — each entity is asked once, here
    // ------------------------------------------------------------------

    /** Cancels the ticks of frozen entities and most ticks of slowed ones; players are handled elsewhere. */
    public static void entityTick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        // Players are never tick-cancelled. freeze() holds them, and the event handlers below
        // block their actions.
        if (entity instanceof ServerPlayer || ACTIVE.isEmpty()) {
            return;
        }
        if (isFrozen(entity)) {
            event.setCanceled(true);
            return;
        }
        // Slowed entities only tick once every four ticks.
        if (entity.level() instanceof ServerLevel && entity.level().getGameTime() % 4 != 0 && isSlowed(entity)) {
            event.setCanceled(true);
        }
    }

    /** Restores the AI of a mob that was saved while frozen. */
    public static void join(EntityJoinLevelEvent event) {
        // Server only. Once read, the tag is removed, so the restore happens once.
        if (event.getEntity() instanceof Mob mob && !event.getLevel().isClientSide()
                && mob.getPersistentData().contains(FROZEN_TAG)) {
            boolean hadAi = mob.getPersistentData().getBoolean(FROZEN_TAG);
            mob.getPersistentData().remove(FROZEN_TAG);
            mob.setNoAi(!hadAi);
        }
    }

    /**
     * A frozen player cannot attack. Under the frozen drag, the wielder's
     * attack on a living entity in range is cancelled and the target is
     * dragged in front of them instead.
     */
    public static void attack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (isFrozen(player)) {
            event.setCanceled(true);
            return;
        }
        Stop stop = ACTIVE.get(player.getUUID());
        if (stop == null || stop.mode != FROZEN_DRAG || !(event.getTarget() instanceof LivingEntity target)
                || !inside(stop, target)) {
            return;
        }
        event.setCanceled(true);
        // Looking straight up or down gives a zero heading, and the target is placed on the
        // wielder.
        Vec3 side = player.getLookAngle().multiply(1, 0, 1).normalize();
        Vec3 spot = player.position().add(side.scale(1.5));
        // If the spot in front is blocked, the target goes to the wielder's own position.
        if (!stop.level.noCollision(target, target.getBoundingBox().move(spot.subtract(target.position())))) {
            spot = player.position();
        }
        if (target instanceof ServerPlayer sp) {
            sp.teleportTo(spot.x, spot.y, spot.z);
        } else {
            target.setPos(spot);
        }
        // Updates the pinned position so freeze() holds the target at its new spot rather than
        // pulling it back.
        stop.positions.put(target.getUUID(), spot);
        // Every dragged target is stunned when the stop ends.
        stop.dragged.add(target.getUUID());
        stop.level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS,
                1.0F, 1.4F);
        SkillFx.send(target, new SkillFxPayload(SkillFxPayload.TIME_STOP, player.getId(),
                target.getId(), 5, 12, player.getRandom().nextLong(), 1.5F, 0.0F));
    }

    /** A frozen player cannot use items or interact. */
    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player && isFrozen(player)) {
            event.setCanceled(true);
        }
    }

    public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isFrozen(player)) {
            event.setCanceled(true);
        }
    }

    public static void useEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player && isFrozen(player)) {
            event.setCanceled(true);
        }
    }

    public static void leftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isFrozen(player)) {
            event.setCanceled(true);
        }
    }

    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && isFrozen(player)) {
            event.setCanceled(true);
        }
    }

    /** Leaving the game must never freeze the rest of the world for everybody. */
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Ends the stop first, so frozen mobs get their AI back and stored hits are released
        // before the player leaves.
        if (event.getEntity() instanceof ServerPlayer player) {
            end(player, "tensura_progression_addon.time_stop.resume");
            HISTORY.remove(player.getUUID());
            if (ACCELERATED.remove(player.getUUID()) != null) {
                accelerate(player, false);
            }
            FLUX.remove(player.getUUID());
        }
    }

    /**
     * Clears state without releasing anything. Frozen mobs keep their tag and get their AI back
     * through join() when they load again.
     */
    public static void stop(ServerStoppedEvent event) {
        ACTIVE.clear();
        HISTORY.clear();
        ACCELERATED.clear();
        FLUX.clear();
    }
}

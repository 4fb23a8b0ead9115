/*
 * When a player or a linked mob dies, death stores its body on an invisible, named armor stand
 * near a holder of a permanent Asmodeus skill. The body data holds the target UUID, an optional
 * caster UUID, an expiry game time, a player flag, and for mobs a full save of the mob. tick
 * discards stands whose window closed or whose player no longer qualifies, and activate lets a
 * caster revive the nearest eligible body for magicules and then puts the skill on cooldown.
 * Expired mob bodies go through releaseMobBody, which reloads the mob, flags it with RELEASE and
 * kills it, and death then lets that second death happen normally.
 */
package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Asmodeus rebirth: keeps the body of a dead player or linked mob for a limited time so it can be revived. */
public final class RebirthManager {

    private RebirthManager() {
    }

    /**
     * Damage types in the prevents_rebirth tag never leave a body.
     */
    public static boolean irrecoverable(DamageSource source) {
        return source.is(DESTROYS);
    }

    private static final String BODY = "tpa_rebirth_body";
    private static final String RELEASE = "tpa_rebirth_release";
    private static final ResourceLocation ASMODEUS =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "asmodeus");
    private static final TagKey<DamageType> DESTROYS =
            TagKey.create(Registries.DAMAGE_TYPE, TensuraProgressionAddon.id("prevents_rebirth"));

    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level) || event.isCanceled()) {
            return;
        }
        LivingEntity entity = event.getEntity();
        // When a body stand itself dies and its mob cannot be recreated, the death is cancelled
        // and the stand is kept at 1 health so the stored data is not lost. A player body is
        // always released, so its stand dies.
        if (entity instanceof ArmorStand body && body.getPersistentData().contains(BODY)) {
            if (!releaseMobBody(body)) {
                event.setCanceled(true);
                body.setHealth(1.0F);
            }
            return;
        }
        // Without this check, a released mob could be stored again as a new body.
        if (entity.getPersistentData().getBoolean(RELEASE)) {
            // A body released after its window closed dies normally.
            entity.getPersistentData().remove(RELEASE);
            return;
        }
        if (SkillAPI.getSkillRegistry().get(ASMODEUS) == null) {
            return; // Asmodeus not registered
        }
        // Entities that ride or are ridden by others are excluded.
        if (irrecoverable(event.getSource()) || entity.isPassenger() || entity.isVehicle()) {
            return;
        }
        // Only players and mobs keep a body.
        if (!(entity instanceof ServerPlayer) && !(entity instanceof Mob)) {
            return;
        }
        if (entity instanceof ServerPlayer) {
            if (!NativeSkillRules.named(TensuraStorages.getExistenceFrom(entity).getName())) {
                return;
            }
        }

        // Picks the nearest living Asmodeus holder within 32 blocks (1024 is 32 squared). For a
        // dead mob, the holder must also be linked to that mob.
        ServerPlayer caster = level.players().stream()
                .filter(player -> player != entity && player.isAlive()
                        && player.distanceToSqr(entity) <= 1024.0
                        && hasAsmodeus(player)
                        && (entity instanceof ServerPlayer || NativeSkillManager.linked(player, entity)))
                .min(Comparator.comparingDouble(entity::distanceToSqr))
                .orElse(null);
        // Players keep a body even when no caster is near, while mobs need one.
        if (caster == null && !(entity instanceof ServerPlayer)) {
            return;
        }

        CompoundTag data = new CompoundTag();
        data.putUUID("target", entity.getUUID());
        if (caster != null) {
            data.putUUID("caster", caster.getUUID());
        }
        // The window is stored as an absolute game time. For example, a 60-second window adds 1200
        // ticks.
        data.putLong("until", level.getGameTime()
                + ProgressionConfig.REBIRTH_WINDOW_SECONDS.get() * 20L);
        data.putBoolean("player", entity instanceof ServerPlayer);
        if (entity instanceof Mob) {
            CompoundTag mob = new CompoundTag();
            // If the save fails, no body is made and the mob dies normally, because the event is
            // not cancelled.
            if (!entity.save(mob)) {
                return;
            }
            // Passengers are not stored with the body.
            mob.remove("Passengers");
            // The stored copy is reset to full health with cleared death and hurt timers before it
            // is kept.
            mob.putFloat("Health", entity.getMaxHealth());
            mob.putShort("DeathTime", (short) 0);
            mob.putShort("HurtTime", (short) 0);
            data.put("mob", mob);
        }
        // An invisible armor stand holds the body data until it is revived or expires.
        ArmorStand body = new ArmorStand(level, entity.getX(), entity.getY(), entity.getZ());
        body.setInvisible(true);
        body.setNoGravity(true);
        body.setCustomName(Component.translatable("tensura_progression_addon.native.body",
                entity.getName()));
        body.setCustomNameVisible(true);
        body.getPersistentData().put(BODY, data);
        // If the stand cannot be added, the entity dies normally.
        if (!level.addFreshEntity(body)) {
            return;
        }
        // The death is cancelled and the mob is removed without dying, so from here on it exists
        // only as the stand's data.
        if (entity instanceof Mob) {
            // The mob is kept as data only; remove it without dying.
            event.setCanceled(true);
            entity.discard();
        }
        if (caster != null) {
            NativeSkillManager.message(caster, "body_available", entity.getName(),
                    ProgressionConfig.REBIRTH_WINDOW_SECONDS.get());
        }
        if (entity instanceof ServerPlayer player) {
            NativeSkillManager.message(player, "await_rebirth",
                    ProgressionConfig.REBIRTH_WINDOW_SECONDS.get());
        }
    }

    /**
     * Only a non-temporary instance with mastery of at least 0 counts.
     */
    private static boolean hasAsmodeus(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ASMODEUS)
                .filter(skill -> skill.getMastery() >= 0 && !skill.isTemporarySkill())
                .isPresent();
    }

    /** Expires bodies whose window closed and shows soul particles on the others. */
    public static void tick(EntityTickEvent.Post event) {
        // Acts only on server-side armor stands that carry body data.
        if (!(event.getEntity() instanceof ArmorStand body)
                || !(body.level() instanceof ServerLevel level)
                || !body.getPersistentData().contains(BODY)) {
            return;
        }
        CompoundTag data = body.getPersistentData().getCompound(BODY);
        // After expiry, a stand is discarded only once its release succeeds, so a failed mob
        // release is retried on every tick. Player bodies always release.
        if (!NativeSkillRules.windowOpen(level.getGameTime(), data.getLong("until"))) {
            if (releaseMobBody(body)) {
                body.discard();
            }
            return;
        }
        // A player body lasts only while that player is online, dead and in the stand's level.
        if (data.getBoolean("player")) {
            ServerPlayer incarnation = level.getServer().getPlayerList()
                    .getPlayer(data.getUUID("target"));
            // Drop the body if the player left, respawned or is in another level.
            if (incarnation == null || incarnation.isAlive() || incarnation.level() != level) {
                body.discard();
                return;
            }
        }
        // Particles appear once per second, based on the stand's own tick count.
        if (body.tickCount % 20 == 0) {
            level.sendParticles(ParticleTypes.SOUL, body.getX(), body.getY() + 0.6, body.getZ(),
                    4, 0.15, 0.25, 0.15, 0.01);
        }
    }

    /**
     * Searches every loaded level for an entity with the given UUID.
     */
    private static boolean uuidPresent(ServerLevel current, UUID id) {
        for (ServerLevel level : current.getServer().getAllLevels()) {
            if (level.getEntity(id) != null) {
                return true;
            }
        }
        return false;
    }

    /** Recreates the stored mob, unless an entity with its UUID already exists in any level. */
    private static Mob loadMob(ServerLevel level, CompoundTag data) {
        // Prevents a second copy of the mob from appearing while an entity with its UUID still
        // exists.
        if (uuidPresent(level, data.getUUID("target"))) {
            return null;
        }
        // Loads from a copy so the stored tag stays unchanged. The entity is only built here, and
        // callers add it to the level.
        Entity loaded = EntityType.loadEntityRecursive(data.getCompound("mob").copy(),
                level, entity -> entity);
        return loaded instanceof Mob mob ? mob : null;
    }

    private static boolean releaseMobBody(ArmorStand body) {
        if (!(body.level() instanceof ServerLevel level)) {
            return false;
        }
        CompoundTag data = body.getPersistentData().getCompound(BODY);
        // Player or empty data has nothing to recreate, so clearing the key counts as a successful
        // release.
        if (data.isEmpty() || data.getBoolean("player")) {
            body.getPersistentData().remove(BODY);
            return true;
        }
        Mob mob = loadMob(level, data);
        if (mob == null) {
            return false;
        }
        mob.moveTo(body.getX(), body.getY(), body.getZ(), body.getYRot(), 0F);
        mob.getPersistentData().putBoolean(RELEASE, true);
        if (!level.addFreshEntity(mob)) {
            return false;
        }
        // Body data is cleared only after the mob has spawned. The mob then dies from generic
        // damage, and its RELEASE flag makes death let that death proceed.
        body.getPersistentData().remove(BODY);
        mob.setHealth(0.0F);
        mob.die(level.damageSources().generic());
        return true;
    }

    /**
     * The order of the checks matters: the skill and its slot, then the cooldown, the nearest
     * body, the magicule cost and the revival itself. Magicules and cooldown are charged only
     * after the revival succeeds, so every earlier return costs nothing.
     */
    public static void activate(LivingEntity living, ManasSkillInstance instance, int slot) {
        if (!(living instanceof ServerPlayer caster) || !hasAsmodeus(caster)
                || !NativeSkillManager.usable(caster, instance, slot)) {
            return;
        }
        // rebirth_until is an absolute game time in ticks, stored in the caster's progression
        // data.
        if (PlayerProgressData.root(caster).getLong("rebirth_until")
                > caster.serverLevel().getGameTime()) {
            NativeSkillManager.message(caster, "cooldown");
            return;
        }
        // Candidates are body stands inside the caster's bounding box grown by 8 blocks, in line
        // of sight and passing eligible. The nearest one wins.
        ArmorStand body = caster.serverLevel().getEntitiesOfClass(ArmorStand.class,
                        caster.getBoundingBox().inflate(8.0),
                        stand -> stand.getPersistentData().contains(BODY)
                                && caster.hasLineOfSight(stand)).stream()
                .filter(stand -> eligible(caster, stand))
                .min(Comparator.comparingDouble(caster::distanceToSqr))
                .orElse(null);
        if (body == null) {
            NativeSkillManager.message(caster, "no_body");
            return;
        }

        IExistence storage = TensuraStorages.getExistenceFrom(caster);
        double cost = ProgressionConfig.REBIRTH_MAGICULE_COST.get();
        // The cost is only checked here and is subtracted after the revival.
        if (storage.getMagicule() < cost) {
            NativeSkillManager.message(caster, "energy", (int) cost);
            return;
        }
        CompoundTag data = body.getPersistentData().getCompound(BODY);
        LivingEntity revived;
        if (data.getBoolean("player")) {
            ServerPlayer old = caster.server.getPlayerList().getPlayer(data.getUUID("target"));
            if (old == null || old.isAlive()) {
                return;
            }
            if (!NativeSkillRules.named(TensuraStorages.getExistenceFrom(old).getName())) {
                return;
            }
            // The dead player is respawned through the player list, and the respawned instance is
            // then the one that gets moved.
            ServerPlayer player = caster.server.getPlayerList().respawn(
                    old, false, Entity.RemovalReason.KILLED);
            // Bind the connection to the respawned player instance.
            player.connection.player = player;
            // The revived player is placed at the stand in the caster's level, facing level (pitch
            // 0).
            player.teleportTo(caster.serverLevel(), body.getX(), body.getY(), body.getZ(),
                    player.getYRot(), 0F);
            player.setHealth(player.getMaxHealth());
            revived = player;
        } else {
            Mob mob = loadMob(caster.serverLevel(), data);
            if (mob == null) {
                NativeSkillManager.message(caster, "incompatible");
                return;
            }
            mob.moveTo(body.getX(), body.getY(), body.getZ(), body.getYRot(), 0F);
            mob.setHealth(mob.getMaxHealth());
            // If the mob cannot be added, the body stays and nothing is charged.
            if (!caster.serverLevel().addFreshEntity(mob)) {
                return;
            }
            revived = mob;
        }
        body.getPersistentData().remove(BODY);
        body.discard();
        // The magicule total is clamped at zero.
        storage.setMagicule(Math.max(0.0D, storage.getMagicule() - cost));
        storage.markDirty();
        // The cooldown is recorded twice: in ticks in the progression data, and in seconds on the
        // skill slot.
        int cooldown = ProgressionConfig.REBIRTH_COOLDOWN_SECONDS.get() * 20;
        PlayerProgressData.root(caster).putLong("rebirth_until",
                caster.serverLevel().getGameTime() + cooldown);
        instance.setCoolDown(ProgressionConfig.REBIRTH_COOLDOWN_SECONDS.get(), slot);
        instance.addMasteryPoint(caster);
        instance.markDirty();
        NativeSkillManager.message(caster, "revived", revived.getName());
        // The effect goes to players tracking the revived entity and, if the caster is more than
        // 64 blocks away, to the caster as well.
        SkillFx.send(revived, caster, new SkillFxPayload(
                SkillFxPayload.REVIVE, revived.getId(), 0, 0, 60, 0, 0, 0));
    }

    /**
     * A mob body can be revived only by the caster recorded at death. A player body can be revived
     * by any caster other than the target, but only while the target is online, dead, in the
     * caster's level and passes NativeSkillRules.named.
     */
    private static boolean eligible(ServerPlayer caster, ArmorStand body) {
        CompoundTag data = body.getPersistentData().getCompound(BODY);
        if (!data.hasUUID("target")
                || !NativeSkillRules.windowOpen(caster.serverLevel().getGameTime(),
                data.getLong("until"))) {
            return false;
        }
        if (!data.getBoolean("player")) {
            return data.hasUUID("caster") && caster.getUUID().equals(data.getUUID("caster"));
        }
        ServerPlayer target = caster.server.getPlayerList()
                .getPlayer(data.getUUID("target"));
        return target != null && target != caster && !target.isAlive()
                && target.level() == caster.level()
                && NativeSkillRules.named(
                        TensuraStorages.getExistenceFrom(target).getName());
    }

}

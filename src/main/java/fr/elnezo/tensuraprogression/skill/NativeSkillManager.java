/*
 * Serves two server-side menu actions. Provide teaches one of the player's learned skills to a
 * linked subordinate the player is aiming at; mimic is passed to MimicryManager. open checks that
 * the cast is usable, builds the menu entries, stores a per-player Session (skill, mode, kind,
 * target, expiry 600 ticks ahead, dimension) and sends the menu to the client. select removes that
 * session and acts only if it is still valid. For provide, select rechecks the target, consent,
 * offer, cooldown and energy before teaching the skill, then charges magicules and sets cooldowns.
 */
package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.network.NativeSkillMenuPayload;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeSkillManager {
    /**
     * Target is null for mimic sessions. Until is an absolute game time, and dimension is the
     * level id in string form, compared again in select.
     */
    private record Session(ResourceLocation skill, int mode, String kind, UUID target, long until, String dimension) {}

    /**
     * Keyed by player UUID, so each player has at most one pending menu; a new open replaces the
     * older session.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Skill ids whose learning callback threw during select. Nothing in this class removes them,
     * so the exclusion lasts while the server runs, and canProvide rejects them for every player.
     */
    private static final Set<ResourceLocation> INCOMPATIBLE_ADDONS = new HashSet<>();

    private NativeSkillManager() {
    }

    public static void clear(ServerPlayer player) {
        SESSIONS.remove(player.getUUID());
    }

    /**
     * Prefixes the key with the addon's native namespace and sends it as a system chat message.
     */
    public static void message(LivingEntity player, String key, Object... args) {
        player.sendSystemMessage(Component.translatable("tensura_progression_addon.native." + key, args));
    }

    /**
     * Every condition must hold; a negative mastery value, a cooldown for this mode, or a
     * cancelled interaction all block the cast.
     */
    public static boolean usable(ServerPlayer player, ManasSkillInstance instance, int mode) {
        return player.isAlive()
                && !player.isSpectator()
                && instance.getMastery() >= 0.0
                && !instance.onCoolDown(mode)
                && instance.canInteractSkill(player)
                && instance.canActivateSkill(player, mode)
                && !SkillUtils.shouldCancelInteraction(player);
    }

    /**
     * A target counts as linked if the player is its permanent owner in Tensura's existence
     * storage, or its owner as an OwnableEntity. The player is never linked to itself.
     */
    public static boolean linked(ServerPlayer player, LivingEntity target) {
        if (target == player) {
            return false;
        }
        UUID permanentOwner = TensuraStorages.getExistenceFrom(target).getPermanentOwner();
        return player.getUUID().equals(permanentOwner)
                || target instanceof OwnableEntity ownable && player.getUUID().equals(ownable.getOwnerUUID());
    }

    /**
     * Searches within 8 blocks of the player's box for living, linked, visible entities whose box,
     * grown by 0.4, is crossed by an 8-block ray along the look direction. Returns the nearest
     * match, or null.
     */
    public static LivingEntity aimedSubordinate(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 reach = eye.add(player.getLookAngle().scale(8.0));
        return player.serverLevel().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(8.0),
                        entity -> entity.isAlive() && linked(player, entity) && player.hasLineOfSight(entity)
                                && entity.getBoundingBox().inflate(0.4).clip(eye, reach).isPresent())
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    /**
     * Does nothing if the cast is not usable or the kind is neither provide nor mimic; in those
     * cases no session is stored and no menu is sent.
     */
    public static void open(ServerPlayer player, ManasSkillInstance instance, int mode, String kind) {
        if (!usable(player, instance, mode)) {
            return;
        }
        LivingEntity target = null;
        List<NativeSkillMenuPayload.Entry> entries;
        if (kind.equals("provide")) {
            target = aimedSubordinate(player);
            if (target == null) {
                message(player, "need_subordinate");
                return;
            }
            // A targeted player gives consent only by sneaking at that moment; select checks this
            // again.
            if (target instanceof Player targetPlayer && !targetPlayer.isShiftKeyDown()) {
                message(player, "consent");
                return;
            }
            // provide_until is an absolute game time set by a successful select; it is checked
            // here so a menu is not offered during the cooldown.
            if (PlayerProgressData.root(player).getLong("provide_until") > player.serverLevel().getGameTime()) {
                message(player, "cooldown");
                return;
            }
            entries = new ArrayList<>();
            for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
                if (!canProvide(learned, target)) {
                    continue;
                }
                Skill skill = (Skill) learned.getSkill();
                // The shown price comes from the acquiring cost of a fresh default instance,
                // clamped by provideCost, which is the same formula select charges.
                double cost = NativeSkillRules.provideCost(skill.getAcquiringMagiculeCost(skill.createDefaultInstance()));
                entries.add(new NativeSkillMenuPayload.Entry(learned.getSkillId().toString(), skill.getName().getString(),
                        Component.translatable("tensura_progression_addon.native.cost", Math.round(cost)).getString()));
                // The menu lists at most 256 skills.
                if (entries.size() == 256) {
                    break;
                }
            }
        } else if (kind.equals("mimic")) {
            entries = MimicryManager.entries(player);
        } else {
            return;
        }
        // The session expires 600 ticks (30 seconds at 20 ticks per second) after opening. Mimic
        // menus carry a null target and an empty target name.
        SESSIONS.put(player.getUUID(), new Session(instance.getSkillId(), mode, kind,
                target == null ? null : target.getUUID(), player.serverLevel().getGameTime() + 600L,
                player.level().dimension().location().toString()));
        PacketDistributor.sendToPlayer(player, new NativeSkillMenuPayload(kind, target == null ? "" : target.getName().getString(), entries));
    }

    /**
     * Rejects skills that failed before, non-Skill skills, ultimate, temporary or negative-mastery
     * skills, skills with the no-plunder, ultimate or battlewill tags, and skills the target
     * already has. Otherwise it asks the skill whether a fresh instance can be learned by the
     * target, and treats an exception as no.
     */
    private static boolean canProvide(ManasSkillInstance instance, LivingEntity target) {
        if (INCOMPATIBLE_ADDONS.contains(instance.getSkillId())
                || !(instance.getSkill() instanceof Skill skill)
                || skill.getType() == Skill.SkillType.ULTIMATE
                || instance.isTemporarySkill()
                || instance.getMastery() < 0.0
                || instance.is(TensuraSkillTags.NO_PLUNDERING)
                || instance.is(TensuraSkillTags.ULTIMATE_SKILLS)
                || instance.is(TensuraSkillTags.BATTLEWILL)
                || SkillAPI.getSkillsFrom(target).getSkill(instance.getSkillId()).isPresent()) {
            return false;
        }
        try {
            return skill.canLearnSkill(skill.createDefaultInstance(), target);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static void select(ServerPlayer player, String choice) {
        // Removing the session first means a menu can be answered once; any rejection below still
        // uses it up.
        Session session = SESSIONS.remove(player.getUUID());
        // Expiry is checked with windowOpen; changing dimension after opening also voids the
        // selection.
        if (session == null || !NativeSkillRules.windowOpen(player.serverLevel().getGameTime(), session.until)
                || !session.dimension.equals(player.level().dimension().location().toString())) {
            return;
        }
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(session.skill).orElse(null);
        if (instance == null || !usable(player, instance, session.mode)) {
            return;
        }
        if (session.kind.equals("mimic")) {
            MimicryManager.select(player, instance, session.mode, choice);
            return;
        }
        // The target is looked up again by UUID in the player's current level; 64.0 is 8 blocks
        // squared, matching the aiming range.
        LivingEntity target = player.serverLevel().getEntity(session.target) instanceof LivingEntity living ? living : null;
        if (target == null || !target.isAlive() || !linked(player, target)
                || player.distanceToSqr(target) > 64.0 || !player.hasLineOfSight(target)
                || target instanceof Player targetPlayer && !targetPlayer.isShiftKeyDown()) {
            message(player, "consent");
            return;
        }
        // The choice is client-supplied text; it must parse as an id and name a skill the player
        // has learned, and canProvide is checked again for that skill.
        ResourceLocation id = ResourceLocation.tryParse(choice);
        ManasSkillInstance offered = id == null ? null : SkillAPI.getSkillsFrom(player).getSkill(id).orElse(null);
        if (offered == null || !canProvide(offered, target)) {
            message(player, "incompatible");
            return;
        }
        // The cooldown is checked again at selection; here it fails without a message.
        if (PlayerProgressData.root(player).getLong("provide_until") > player.serverLevel().getGameTime()) {
            return;
        }
        Skill skill = (Skill) offered.getSkill();
        double cost = NativeSkillRules.provideCost(skill.getAcquiringMagiculeCost(skill.createDefaultInstance()));
        IExistence energy = TensuraStorages.getExistenceFrom(player);
        if (energy.getMagicule() < cost) {
            message(player, "energy", Math.round(cost));
            return;
        }
        boolean learned;
        try {
            // Learning may run the skill's own callback, so an exception is caught instead of
            // aborting the provide.
            learned = SkillHelper.learnSkill(target, skill);
        } catch (RuntimeException exception) {
            // a skill whose learning callback throws is excluded from further offers
            INCOMPATIBLE_ADDONS.add(offered.getSkillId());
            TensuraProgressionAddon.LOGGER.warn("Provide: addon skill {} failed its learning callback for {}; excluded until restart",
                    offered.getSkillId(), target.getType(), exception);
            // After a failed callback, success is decided by whether the target ended up with the
            // skill anyway.
            learned = SkillAPI.getSkillsFrom(target).getSkill(offered.getSkillId()).isPresent();
        }
        if (!learned) {
            message(player, "incompatible");
            return;
        }
        // Charged only after learning succeeds, and clamped so magicules never go below 0.
        energy.setMagicule(Math.max(0.0, energy.getMagicule() - cost));
        energy.markDirty();
        int cooldownSeconds = ProgressionConfig.PROVIDE_COOLDOWN_SECONDS.get();
        // Seconds are turned into ticks: for example, 60 seconds gives 1200 ticks from now.
        PlayerProgressData.root(player).putLong("provide_until",
                player.serverLevel().getGameTime() + cooldownSeconds * 20);
        // the cast itself also goes on cooldown
        instance.setCoolDown(ProgressionConfig.PROVIDE_COOLDOWN_SECONDS.get(), session.mode);
        instance.addMasteryPoint(player);
        instance.markDirty();
        message(player, "provided", skill.getName(), target.getName());
        // Sends a link effect joining the player and the target.
        SkillFx.send(target, player, new SkillFxPayload(SkillFxPayload.LINK,
                player.getId(), target.getId(), 0, 30, 0L, 0, 0));
    }

}

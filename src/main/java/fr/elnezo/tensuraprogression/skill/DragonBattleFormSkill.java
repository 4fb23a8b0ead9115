/*
 * Implements a four-mode dragon skill: a toggled awakened form that adds attribute bonuses and
 * drains magicule each second, an EP read-out of nearby entities, a fear-damage shockwave, and a
 * delayed barrage of hits on nearby hostiles. onPressed checks eligibility and energy, runs the
 * chosen mode, then sets its cooldown, while toggleFromMenu gives a second path into the same
 * activate and deactivate pair. Whether the form is on is kept as a boolean in the player's
 * progress data, which the tick, login and death handlers read to keep the modifiers in step with
 * it. Barrage hits wait in a static list until serverTick fires them at their scheduled game time.
 */
package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.dragon.DragonLine;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Dragon's Battle Form: a toggled awakening for true dragons and dragonoids that
 * costs magicule to enter and drains magicule every second while active.
 *
 * Modes (one skill, 4 modes): 0 Awaken (toggle the form), 1 Milim Eye (lists the
 * strongest nearby living entities by EP), 2 Dragon Haki (FEAR wave, stronger while
 * awakened), 3 Dragon Buster (delayed star barrage on nearby hostiles).
 */
public final class DragonBattleFormSkill extends Skill {

    /**
     * Serves as both the progress-data flag name and the path of this skill's own id, built in
     * this_skill.
     */
    private static final String KEY = "dragon_battle_form";

    /**
     * Fixed ids let removeModifier find the exact modifiers that apply added, across repeated
     * applies and after login.
     */
    private static final ResourceLocation DAMAGE       = TensuraProgressionAddon.id("battle_form_damage");
    private static final ResourceLocation SPEED        = TensuraProgressionAddon.id("battle_form_speed");
    private static final ResourceLocation ATTACK_SPEED = TensuraProgressionAddon.id("battle_form_attack_speed");
    private static final ResourceLocation ARMOR        = TensuraProgressionAddon.id("battle_form_armor");
    private static final ResourceLocation KNOCKBACK    = TensuraProgressionAddon.id("battle_form_knockback");
    private static final ResourceLocation FLIGHT       = TensuraProgressionAddon.id("battle_form_flight");

    /**
     * One attribute bonus: which attribute, the modifier id, its amount and how it combines.
     */
    private record Mod(Holder<Attribute> attribute,
                       ResourceLocation id, double amount, AttributeModifier.Operation op) {}

    // Flat attribute bonuses applied while the form is active.
    private static final List<Mod> MODS = List.of(
            new Mod(Attributes.ATTACK_DAMAGE, DAMAGE, 0.6, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),       // +60%
            new Mod(Attributes.MOVEMENT_SPEED, SPEED, 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),       // +30%
            new Mod(Attributes.ATTACK_SPEED, ATTACK_SPEED, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), // +25%
            new Mod(Attributes.ARMOR, ARMOR, 10.0, AttributeModifier.Operation.ADD_VALUE),                          // +10
            new Mod(Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK, 0.6, AttributeModifier.Operation.ADD_VALUE),
            new Mod(NeoForgeMod.CREATIVE_FLIGHT, FLIGHT, 1.0, AttributeModifier.Operation.ADD_VALUE));              // flight

    /**
     * Registered as an intrinsic skill type.
     */
    public DragonBattleFormSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return TensuraProgressionAddon.id("textures/skill/dragon_battle_form.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean scrollUp) {
        // Wraps around the four modes: scrolling up from 0 gives floorMod(-1, 4) = 3, and
        // scrolling down from 3 gives floorMod(4, 4) = 0.
        return Math.floorMod(current + (scrollUp ? -1 : 1), 4);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any mode number outside 1 to 3 falls back to the awaken id, which matches the dispatch
        // in onPressed.
        return switch (mode) {
            case 1 -> "dragon_battle_form.eye";
            case 2 -> "dragon_battle_form.haki";
            case 3 -> "dragon_battle_form.buster";
            default -> "dragon_battle_form.awaken";
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Awaken is free here because its entry cost is charged inside activate, scaled to the
        // live drain rather than a fixed number.
        return switch (mode) {
            case 1 -> 5000;
            case 2 -> 60000;
            case 3 -> ProgressionConfig.BATTLE_BUSTER_COST.get();
            default -> 0;
        };
    }

    /**
     * The one eligibility test, used for acquiring, learning, pressing, menu toggling, the
     * per-second tick and login.
     */
    public static boolean eligible(LivingEntity entity) {
        return DragonLine.isTrueDragon(entity) || DragonLine.isDragonoid(entity);
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double ep) {
        // Acquisition compares the EP passed in, while canLearnSkill reads the entity's base max
        // EP; both use the same configured threshold.
        return eligible(player) && ep >= ProgressionConfig.BATTLE_ACQUIRE_EP.get();
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return super.canLearnSkill(instance, entity) && eligible(entity)
                && EnergyHelper.getBaseMaxEP(entity) >= ProgressionConfig.BATTLE_ACQUIRE_EP.get();
    }

    // -- mode dispatch ------------------------------------------------------------

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity living, int keyId, int mode) {
        // Does nothing on the client or for non-player users; every effect below needs a server
        // player and server level.
        if (!(living instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
        if (!eligible(player)) {
            player.displayClientMessage(Component.translatable("tensura_progression_addon.battle.not_eligible").withStyle(ChatFormatting.RED), true);
            return;
        }

        // The awaken toggle skips isOutOfEnergy, since its cost is 0, and gives no mastery point.
        // It only sets the short toggle cooldown.
        if (mode == 0) {
            if (isActive(player)) deactivate(player, "tensura_progression_addon.battle.calm");
            else activate(player);
            instance.setCoolDown(2, mode);
            instance.markDirty();
            return;
        }

        // Buster with nothing to aim at -> no-op (and no cost)
        List<LivingEntity> targets = mode == 3 ? busterTargets(player, level) : List.of();
        if (mode == 3 && targets.isEmpty()) {
            player.displayClientMessage(Component.translatable("tensura_progression_addon.battle.no_target").withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // Placed after the target check so that a buster press with no targets costs nothing; any
        // mode the helper reports as unaffordable stops here with no cooldown.
        if (EnergyHelper.isOutOfEnergy(player, instance, mode)) return;

        switch (mode) {
            case 1 -> milimEye(player, level);
            case 2 -> dragonHaki(instance, player, level, mode);
            case 3 -> dragoBuster(instance, player, level, mode, targets);
        }

        // Eye gets 8 and haki 20. Mode 3 is the only other value that reaches this point, so the
        // default is the configured buster cooldown.
        int cooldown = switch (mode) {
            case 1 -> 8;
            case 2 -> 20;
            default -> ProgressionConfig.BATTLE_BUSTER_COOLDOWN.get();
        };
        instance.setCoolDown(cooldown, mode);
        // A mastery point is granted only after a mode 1 to 3 effect has actually run.
        instance.addMasteryPoint(player);
        instance.markDirty();
    }

    private static ResourceLocation this_skill() {
        return TensuraProgressionAddon.id(KEY);
    }

    // -- awaken -------------------------------------------------------------------

    public static boolean isActive(ServerPlayer player) {
        // deactivate removes the key rather than writing false, and activate is the only place
        // that sets it true.
        return PlayerProgressData.root(player).getBoolean(KEY);
    }

    /** Toggle from the menu. Returns a translation key to show, or "" to stay silent on cooldown. */
    public static String toggleFromMenu(ServerPlayer player) {
        // Turning the form off from the menu ignores eligibility, skill presence and cooldown.
        if (isActive(player)) {
            deactivate(player, "tensura_progression_addon.battle.calm");
            return "tensura_progression_addon.battle.calm";
        }
        if (!eligible(player)) return "tensura_progression_addon.battle.not_eligible";
        if (!BattleFormLook.hasSkill(player)) return "tensura_progression_addon.battle_look.no_skill";
        // The skill instance is still needed, both to check that it can be used and to set its
        // cooldown.
        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(player).getSkill(this_skill());
        if (instance.isEmpty() || !instance.get().canInteractSkill(player)) return "tensura_progression_addon.battle_look.sealed";
        if (instance.get().onCoolDown(0)) return ""; // still on the 2-tick toggle cooldown -> silent
        activate(player);
        instance.ifPresent(skill -> {
            skill.setCoolDown(2, 0);
            skill.markDirty();
        });
        // activate can return without setting the flag when magicule is short, so the flag is read
        // back to pick the message. The toggle cooldown is set either way.
        return isActive(player) ? "tensura_progression_addon.battle.awakened" : "tensura_progression_addon.dragon_form.low_magicule";
    }

    private static void activate(ServerPlayer player) {
        // one-shot entry cost: five seconds of upkeep
        double toll = drain(player) * 5.0;
        IExistence ep = TensuraStorages.getExistenceFrom(player);
        // When magicule is short, nothing else changes: no flag, no modifiers, no broadcast.
        if (ep.getMagicule() < toll) {
            player.displayClientMessage(Component.translatable("tensura_progression_addon.dragon_form.low_magicule").withStyle(ChatFormatting.RED), true);
            return;
        }
        ep.setMagicule(ep.getMagicule() - toll);
        ep.markDirty();

        // The flag is written before apply, the broadcast and the effects, so isActive already
        // reads true for anything they call.
        PlayerProgressData.root(player).putBoolean(KEY, true);

        apply(player);
        BattleFormLook.broadcast(player);
        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 2.5F, 1.4F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.0F, 0.6F);
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.HAKI, player.getId(), 0, 1, 40, player.getRandom().nextLong(), 10.0F, 0.0F));
        aura(player);

        player.displayClientMessage(Component.translatable("tensura_progression_addon.battle.awakened").withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    private static void apply(ServerPlayer player) {
        for (Mod mod : MODS) {
            AttributeInstance attribute = player.getAttribute(mod.attribute());
            // An entity without this attribute simply skips that bonus.
            if (attribute == null) continue;
            // Removing first lets apply run again on login or from the tick re-check; adding a
            // modifier whose id is already present would throw.
            attribute.removeModifier(mod.id());
            attribute.addTransientModifier(new AttributeModifier(mod.id(), mod.amount(), mod.op()));
        }
    }

    private static void remove(ServerPlayer player) {
        for (Mod mod : MODS) {
            AttributeInstance attribute = player.getAttribute(mod.attribute());
            if (attribute != null) attribute.removeModifier(mod.id());
        }
        // Once the flight bonus is gone, a survival player still airborne is made to stop flying
        // unless they may fly by other means, and onUpdateAbilities sends the change to the
        // client.
        if (!player.isCreative() && !player.isSpectator() && !player.mayFly() && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }

    public static void deactivate(ServerPlayer player, @Nullable String messageKey) {
        // Calling this while inactive does nothing, so death, tick and menu paths send no extra
        // broadcast or message.
        if (!isActive(player)) return;
        PlayerProgressData.root(player).remove(KEY);
        remove(player);
        BattleFormLook.broadcast(player);
        if (messageKey != null) {
            player.displayClientMessage(Component.translatable(messageKey).withStyle(ChatFormatting.GRAY), true);
        }
    }

    private static double drain(ServerPlayer player) {
        // The per-second upkeep comes from FormUpkeep, using the configured permille drain and
        // this skill. activate and tick both call it, so the entry toll always stays at five times
        // the current upkeep.
        return FormUpkeep.perSecond(player, FormUpkeep.permille(ProgressionConfig.BATTLE_DRAIN_PERMILLE.get(), 3),
                ModSkills.DRAGON_BATTLE_FORM.get());
    }

    /**
     * Sends a short aura visual for this player, pulsed by tick while the form is on.
     */
    private static void aura(ServerPlayer player) {
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.AURA, player.getId(), 0, 0, 34, player.getRandom().nextLong(), 0.0F, 0.0F));
    }

    // -- upkeep tick --------------------------------------------------------------

    public static void tick(PlayerTickEvent.Post event) {
        // Only server players with the form active are processed.
        if (!(event.getEntity() instanceof ServerPlayer player) || !isActive(player)) return;
        // aura pulse every 30 ticks while the form is active
        if (player.tickCount % 30 == 0) aura(player);
        // Everything below runs once per 20 ticks, once a second, which is why drain is a
        // per-second amount.
        if (player.tickCount % 20 != 0) return;

        // The form ends if the player is no longer eligible, becomes a spectator, or no longer has
        // this skill.
        if (!eligible(player) || player.isSpectator()
                || SkillAPI.getSkillsFrom(player).getSkill(this_skill()).isEmpty()) {
            deactivate(player, "tensura_progression_addon.battle.calm");
            return;
        }
        // Creative players pay no upkeep, but FormUpkeep.after still runs for them.
        if (!player.isCreative()) {
            IExistence ep = TensuraStorages.getExistenceFrom(player);
            double upkeep = drain(player);
            // When a second's upkeep can't be paid, the form ends instead of draining to a partial
            // amount.
            if (ep.getMagicule() < upkeep) {
                deactivate(player, "tensura_progression_addon.dragon_form.exhausted");
                return;
            }
            ep.setMagicule(ep.getMagicule() - upkeep);
            ep.markDirty();
        }
        FormUpkeep.after(player, FormUpkeep.BATTLE, drain(player), ModSkills.DRAGON_BATTLE_FORM.get());

        // The damage modifier acts as a marker: if it is missing, for example after something
        // cleared the transient modifiers, all bonuses are applied again.
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null && attack.getModifier(DAMAGE) == null) apply(player);
    }

    /** Transient modifiers are lost on logout: reapply them, or drop the form if no longer eligible. */
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isActive(player)) return;
        // Runs silently; a player who lost eligibility while offline is dropped from the form with
        // no message.
        if (eligible(player)) apply(player);
        else deactivate(player, null);
    }

    /** Death ends the form. */
    public static void death(LivingDeathEvent event) {
        // A canceled death leaves the form running.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        deactivate(player, null);
    }

    // -- mode 1 — Milim Eye (EP read-out) ----

    private static void milimEye(ServerPlayer player, ServerLevel level) {
        // Unlike haki and buster, this scan includes allies, and it uses a 32-block box rather
        // than a distance check.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(32),
                l -> l != player && l.isAlive() && !l.isSpectator());
        for (LivingEntity target : targets) {
            // Glowing lasts 200 ticks with no particles or icon and is credited to the caster.
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false), player);
        }
        // strongest first
        targets.sort((a, b) -> Double.compare(-EnergyHelper.getMaxEP(a), -EnergyHelper.getMaxEP(b)));
        // Locale.ROOT gives the same grouping on every server: an EP of 1234567.4 rounds and shows
        // as 1,234,567.
        var nf = NumberFormat.getIntegerInstance(Locale.ROOT);
        // The message counts every entity found, but at most the top three are listed by name.
        var msg = Component.translatable("tensura_progression_addon.battle.eye", targets.size());
        for (int i = 0; i < Math.min(3, targets.size()); i++) {
            LivingEntity t = targets.get(i);
            msg.append(Component.literal("  " + t.getDisplayName().getString() + " "
                    + nf.format(Math.round(EnergyHelper.getMaxEP(t))) + " EP"));
        }
        player.displayClientMessage(msg.withStyle(ChatFormatting.LIGHT_PURPLE), true);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.5F, 0.6F);
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.EYE, player.getId(), 0, 0, 30,
                0L, 32.0F, 0.0F));
    }

    // -- mode 2 — Dragon Haki (FEAR wave; stronger while awakened) --

    private void dragonHaki(ManasSkillInstance instance, ServerPlayer player, ServerLevel level, int mode) {
        double radius = 16;
        double myEp = EnergyHelper.getMaxEP(player);
        double base = ProgressionConfig.BATTLE_HAKI_DAMAGE.get();
        // With a configured base of 100, the hit deals 150 while awakened and 100 otherwise.
        float damage = (float) (base * (isActive(player) ? 1.5 : 1.0));

        // The inflated box is a cube, so the distance test cuts its corners down to a sphere of
        // the radius.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(radius),
                l -> l != player && l.isAlive() && !l.isAlliedTo(player) && !l.isSpectator()
                        && l.distanceTo(player) <= radius);
        for (LivingEntity target : targets) {
            // Clearing the invulnerability window lets the wave land even on a target hit moments
            // earlier.
            target.invulnerableTime = 0;
            // If the hurt is rejected, the target gets no knockback and no debuffs.
            if (!target.hurt(createSource(instance, player, TensuraDamageTypes.FEAR, mode), damage)) continue;
            // The push is outward from the caster, 1.8 strong horizontally with a fixed 0.5 upward
            // lift. hurtMarked makes the new velocity reach clients.
            Vec3 push = target.position().subtract(player.position()).normalize().scale(1.8);
            target.push(push.x, 0.5, push.z);
            target.hurtMarked = true;
            // below half your EP: slowness and weakness as well
            if (EnergyHelper.getMaxEP(target) < myEp * 0.5) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 120, 3), player);
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 2), player);
            }
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 3.0F, 0.7F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2.0F, 1.3F);
        // the radius is passed in the payload's float field
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.HAKI, player.getId(), 0, 0, 40,
                player.getRandom().nextLong(), (float) radius, 0.0F));
    }

    // -- mode 3 — Dragon Buster (owner-attributed star barrage) --

    private static final List<Star> STARS = new ArrayList<>();

    /**
     * The 28-block box has no distance trim, so targets in its corners qualify too.
     */
    private static List<LivingEntity> busterTargets(ServerPlayer player, ServerLevel level) {
        // only monsters, or whoever you last hit or were last hit by; nearest first
        List<LivingEntity> targets = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(28), l -> l != player && l.isAlive()
                        && !l.isAlliedTo(player) && !l.isSpectator()
                        && (l instanceof Enemy
                        || l == player.getLastHurtMob()
                        || l == player.getLastHurtByMob())));
        // Sorted nearest first, so the star loop cycles over the closest targets.
        targets.sort((a, b) -> Double.compare(a.distanceToSqr(player), b.distanceToSqr(player)));
        return targets;
    }

    private void dragoBuster(ManasSkillInstance instance, ServerPlayer player, ServerLevel level, int mode,
                             List<LivingEntity> targets) {
        double base = ProgressionConfig.BATTLE_BUSTER_DAMAGE.get();
        float damage = (float) base;
        // 8 to 24 stars per press, and at most 512 pending stars overall
        long now = level.getGameTime();
        // The star count is twice the target count, clamped from 8 to 24: one target gets 8 stars,
        // 5 get 10, and 15 get 24.
        int stars = Math.min(24, Math.max(8, targets.size() * 2));
        for (int i = 0; i < stars && STARS.size() < 512; i++) {
            // cycle through the 12 nearest targets
            LivingEntity target = targets.get(i % Math.min(12, targets.size()));
            // Impacts are staggered two ticks apart from six ticks out, so star 0 lands at now+6
            // and star 23 at now+52.
            long impact = now + 6L + i * 2L;
            // Owner and target are stored as UUIDs and looked up again at impact, so a target that
            // dies or unloads in the meantime is skipped.
            STARS.add(new Star(level, player.getUUID(), target.getUUID(), impact, damage, instance, mode));
            // The visual is given the flight time in ticks, plus 12 more ticks of duration.
            SkillFx.send(target, player, new SkillFxPayload(SkillFxPayload.STARFALL, player.getId(),
                    target.getId(), 0, (int) (impact - now) + 12,
                    level.getRandom().nextLong(), (float) (impact - now), 0.0F));
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.PLAYERS, 2.0F, 0.6F);
        player.displayClientMessage(Component.translatable("tensura_progression_addon.battle.buster", stars).withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /**
     * Clears pending stars so none outlive the levels and skill instances they refer to.
     */
    public static void stop(ServerStoppedEvent event) {
        STARS.clear();
    }

    public static void serverTick(ServerTickEvent.Post event) {
        // Most ticks have no pending stars and return here.
        if (STARS.isEmpty()) return;
        event.getServer().overworld().getGameTime();
        // Stars are collected and fired after removeIf finishes, so STARS is not being iterated
        // while damage and its side effects run.
        List<Star> fire = new ArrayList<>();
        STARS.removeIf(star -> {
            // A star whose level is no longer the server's current level for that dimension is
            // dropped without firing.
            if (event.getServer().getLevel(star.level().dimension()) != star.level()) return true;
            if (star.level().getGameTime() >= star.at()) { fire.add(star); return true; }
            // drop stars scheduled too far ahead
            return star.at() - star.level().getGameTime() > 400;
        });
        for (Star star : fire) {
            // A star is spent even when skipped: it has already left STARS, so a dead or absent
            // owner or target just wastes it.
            if (!(star.level().getEntity(star.owner()) instanceof LivingEntity owner) || !owner.isAlive()) continue;
            if (!(star.level().getEntity(star.target()) instanceof LivingEntity target) || !target.isAlive()) continue;
            target.invulnerableTime = 0;
            // The damage source is built from the stored skill instance with the owner as
            // attacker, so the hit is credited to the caster.
            target.hurt(((Skill) star.instance().getSkill()).createSource(star.instance(), owner, TensuraDamageTypes.LIGHT_ELEMENTAL, star.mode()), star.damage());
            Vec3 loc = target.position().add(0, target.getBbHeight() * 0.5, 0);
            star.level().sendParticles(ParticleTypes.END_ROD, loc.x, loc.y, loc.z, 14, 0.4, 0.4, 0.4, 0.15);
            star.level().playSound(null, loc.x, loc.y, loc.z, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.PLAYERS, 1.2F, 0.8F);
        }
    }

    /**
     * Holds one pending hit: at is the level game time of impact, and the instance and mode are
     * kept to build the damage source then.
     */
    private record Star(ServerLevel level, UUID owner, UUID target, long at, float damage,
                        ManasSkillInstance instance, int mode) {}
}

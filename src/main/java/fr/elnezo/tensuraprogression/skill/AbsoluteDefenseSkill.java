package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import fr.elnezo.tensuraprogression.progress.PlayerProgressData;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Absolute Defense</b> — one minute of near-total immunity. While active:
 * <ul>
 *   <li>All incoming damage is cancelled, except generic_kill and fell_out_of_world.</li>
 *   <li>Every 10 ticks all harmful status effects are stripped, remaining fire is extinguished, air is
 *       refilled, and health is bumped to at least 2.</li>
 * </ul>
 * The end time is stored in the player's progress data; an actionbar counts down the remaining seconds.
 */
public final class AbsoluteDefenseSkill extends Skill {
    /**
     * Holds the game time at which the shield ends. A missing key reads as 0, so a player who
     * never cast it counts as inactive.
     */
    private static final String UNTIL = "absolute_defense_until";
    /** Active duration in ticks (1 min). */
    public static final int DURATION = 1200;
    /** Cooldown in ticks (3 min). */
    public static final int COOLDOWN = 3600;

    public AbsoluteDefenseSkill() { super(SkillType.ULTIMATE); }

    @Override @Nullable public ResourceLocation getSkillIcon() {
        return TensuraProgressionAddon.id("textures/skill/absolute_defense.png");
    }

    @Override public String getModeId(ManasSkillInstance instance, int modeIndex) { return "absolute_defense.invoke"; }

    @Override public double getMagiculeCost(LivingEntity player, ManasSkillInstance instance, int mode) { return 0; }

    // Gated to actual owners only.
    @Override public boolean checkAcquiringRequirement(Player player, double magicule) {
        return player instanceof ServerPlayer sp && OwnerSkills.ownsAbsoluteDefense(sp);
    }
    @Override public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return entity instanceof ServerPlayer sp && OwnerSkills.ownsAbsoluteDefense(sp);
    }

    public static boolean isActive(ServerPlayer player) {
        // The check is strictly less-than, so the shield covers exactly DURATION ticks from the
        // cast, up to until - 1.
        return player.level().getGameTime() < PlayerProgressData.root(player).getLong(UNTIL);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        if (!OwnerSkills.ownsAbsoluteDefense(player)) return; // double-check — only the owner can use it
        // Casting again while the shield is up is refused, so it cannot be extended and the
        // cooldown is not restarted mid-effect.
        if (isActive(player)) return;   // already up
        if (instance.onCoolDown(mode)) return;
        // For example, a cast at game time 5000 stores 6200.
        long until = player.level().getGameTime() + DURATION;
        PlayerProgressData.root(player).putLong(UNTIL, until);
        instance.setCoolDown(180, mode); // cooldown starts now
        instance.addMasteryPoint(player);
        instance.markDirty();
        // Activation sound, message and FX.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.5F, 1.4F);
        player.displayClientMessage(Component.translatable("tensura_progression_addon.absolute_defense.on")
            .withStyle(ChatFormatting.GOLD), true);
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.SHIELD, player.getId(), 0, 0, DURATION, player.getRandom().nextLong(), 0f, 0f));
    }

    /** Cancel all damage while active; only generic kill and falling out of the world get through. */
    public static void damage(LivingIncomingDamageEvent event) {
        // Non-players and players without an active shield are left to normal damage handling.
        if (!(event.getEntity() instanceof ServerPlayer player) || !isActive(player)) return;
        var src = event.getSource();
        // These two damage types pass through so commands and the void can still kill a shielded
        // player.
        if (src.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL)
            || src.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD)) return;
        event.setCanceled(true);
    }

    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        long until = PlayerProgressData.root(player).getLong(UNTIL);
        // A value of 0 means the shield was never cast or was already cleared, so there is nothing
        // to maintain.
        if (until <= 0) return;
        long now = player.level().getGameTime();
        if (now >= until) {
            // Removing the key makes the next tick read 0, so the "off" message is shown only
            // once.
            PlayerProgressData.root(player).remove(UNTIL);
            player.displayClientMessage(Component.translatable("tensura_progression_addon.absolute_defense.off")
                .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // This cadence follows the player's own tickCount rather than game time, so each player
        // keeps their own phase.
        if (player.tickCount % 10 == 0) { // cheap ~2/sec maintenance
            // The holders are collected into a list before any are removed, so removeEffect never
            // changes the effect collection while it is being streamed.
            player.getActiveEffects().stream()
                .filter(e -> !e.getEffect().value().isBeneficial())
                .map(e -> e.getEffect()).toList()            // collect holders, then strip them
                .forEach(player::removeEffect);
            if (player.getHealth() < 2f) player.setHealth(2f);
            player.setRemainingFireTicks(0);
            player.setAirSupply(player.getMaxAirSupply());
        }
        if (player.tickCount % 20 == 0) {
            // Integer division rounds down. For example, 1190 ticks left shows 59.
            long left = (until - now) / 20;
            player.displayClientMessage(Component.translatable(
                "tensura_progression_addon.absolute_defense.left", left).withStyle(ChatFormatting.GOLD), true);
        }
    }
}

/*
 * Intrinsic skill that only true demon lords can learn or use, with four modes cycled in either
 * direction. Mode 0 toggles the awakened state through DemonLordManager and costs nothing. Modes 1
 * to 3 spend magicules and then strike hostile living entities near the caster: fear damage on
 * weaker foes, a black-flame cone, or finishing off near-dead foes. Each of those three then sets
 * its own cooldown and adds mastery. While awakened, haki and flame damage are multiplied by 1.5.
 * All three attack modes choose targets through the same foes filter.
 */
package fr.elnezo.tensuraprogression.hero;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.network.Notice;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import fr.elnezo.tensuraprogression.skill.SkillFx;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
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
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** True Demon Lord skill: awaken toggle, haki, black flame and harvest modes. */
public final class DemonLordAwakeningSkill extends Skill {
    public DemonLordAwakeningSkill() {
        super(SkillType.INTRINSIC);
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return TensuraProgressionAddon.id("textures/skill/demon_lord_awakening.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod wraps in both directions: mode 0 reversed gives 3, and mode 3 forward gives 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), 4);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 1 -> "demon_lord_awakening.haki";
            case 2 -> "demon_lord_awakening.flame";
            case 3 -> "demon_lord_awakening.harvest";
            // The default branch covers mode 0 and any out-of-range mode, all treated as the
            // awaken toggle.
            default -> "demon_lord_awakening.awaken";
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 1 -> 50_000D;
            case 2 -> 60_000D;
            case 3 -> 30_000D;
            default -> 0D;
        };
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double amount) {
        // This check never passes, so the skill cannot be obtained through the amount-based
        // acquiring path.
        return false;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning needs the parent checks plus a server player who is a true demon lord;
        // non-server entities fail the instanceof test.
        return super.canLearnSkill(instance, entity) && entity instanceof ServerPlayer serverPlayer
                && DemonLordManager.isTrueDemonLord(serverPlayer);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyType, int mode) {
        if (!(entity instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
        if (!DemonLordManager.isTrueDemonLord(player)) {
            player.displayClientMessage(Component.translatable("tensura_progression_addon.demon.not_true_demon_lord")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // The toggle returns before the energy check, so it spends nothing and sets no cooldown or
        // mastery. An empty message means nothing is shown.
        if (mode == 0) { // awaken toggle
            String message = DemonLordManager.toggle(player);
            if (!message.isEmpty())
                player.displayClientMessage(Notice.component(message).copy().withStyle(ChatFormatting.DARK_RED), true);
            return;
        }
        // If energy is short, the method returns with no effect and no cooldown.
        if (EnergyHelper.isOutOfEnergy(player, instance, mode)) return;

        // Applies only to haki and flame: 250 becomes 375 and 700 becomes 1050 while awakened.
        // Harvest ignores it.
        float awakenBonus = DemonLordManager.isActive(player) ? 1.5F : 1F;
        switch (mode) {
            case 1 -> haki(instance, player, level, mode, awakenBonus);
            case 2 -> flame(instance, player, level, mode, awakenBonus);
            // Mode 3 and any other mode above 2 run harvest.
            default -> harvest(instance, player, level, mode);
        }
        // Cooldown is 20 for haki, 8 for flame and 30 for harvest. It and mastery apply even when
        // no target was hit.
        instance.setCoolDown(mode == 1 ? 20 : mode == 2 ? 8 : 30, mode);
        instance.addMasteryPoint(player);
        instance.markDirty();
    }

    private static List<LivingEntity> foes(ServerLevel level, ServerPlayer player, double radius) {
        // The inflated box is a coarse query, and distanceTo then trims its corners to a sphere.
        // The filter excludes the caster, dead entities, allies, spectators and armor stands.
        return level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(radius),
                candidate -> candidate != player && candidate.isAlive() && !candidate.isAlliedTo(player)
                        && !candidate.isSpectator() && !(candidate instanceof ArmorStand)
                        && candidate.distanceTo(player) <= radius);
    }

    private void haki(ManasSkillInstance instance, ServerPlayer player, ServerLevel level, int mode, float awaken) {
        double myMaxEp = EnergyHelper.getMaxEP(player);
        int affected = 0;
        for (LivingEntity target : foes(level, player, 16D)) {
            // Only targets with at most half the caster's max EP are affected.
            if (EnergyHelper.getMaxEP(target) > myMaxEp * 0.5D) continue;
            // Clearing invulnerableTime lets the hit land even if the target took damage within
            // its invulnerability window.
            target.invulnerableTime = 0;
            // Weakness and slowness (amplifiers 2 and 3, 200 ticks) and the count apply only when
            // hurt accepts the damage.
            if (!target.hurt(createSource(instance, player, TensuraDamageTypes.FEAR, mode), 250F * awaken)) continue;
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 2), player);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 3), player);
            affected++;
        }
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.HAKI, player.getId(), 0, 1, 0x24,
                player.getRandom().nextLong(), 16F, 0F));
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_ROAR, SoundSource.PLAYERS, 2F, 0.7F);
        player.displayClientMessage(Component.translatable("tensura_progression_addon.demon.haki_hits", affected)
                .withStyle(ChatFormatting.DARK_RED), true);
    }

    private void flame(ManasSkillInstance instance, ServerPlayer player, ServerLevel level, int mode, float awaken) {
        Vec3 eye = player.getEyePosition();
        Vec3 dir = player.getLookAngle().normalize();
        for (LivingEntity target : foes(level, player, 14D)) {
            // Cone test: a dot product of at least 0.82 means the target lies within about 35
            // degrees of the look direction.
            if (target.getEyePosition().subtract(eye).normalize().dot(dir) < 0.82D) continue;
            // Any block collider between the two eye positions hides the target; fluids do not
            // block.
            if (level.clip(new ClipContext(eye, target.getEyePosition(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS) continue;
            target.invulnerableTime = 0;
            // The target is set on fire for 10 seconds only if it accepted the damage.
            if (target.hurt(createSource(instance, player, TensuraDamageTypes.BLACK_FLAME, mode), 700F * awaken))
                target.igniteForSeconds(10F);
        }
        // Black-flame particles spread along the aim cone.
        for (int i = 0; i < 40; i++) {
            // Particles fall 1 to 14 blocks out, and their spread grows with distance. At 8 blocks
            // the Gaussian offset is 2 horizontally and 1.2 vertically.
            double boxDist = 1D + player.getRandom().nextDouble() * 13D;
            Vec3 at = eye.add(dir.scale(boxDist)).add(player.getRandom().nextGaussian() * boxDist * 0.25D,
                    player.getRandom().nextGaussian() * boxDist * 0.15D, player.getRandom().nextGaussian() * boxDist * 0.25D);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, 2, 0.1D, 0.1D, 0.1D, 0.02D);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 1, 0.1D, 0.1D, 0.1D, 0.01D);
        }
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.BREATH, player.getId(), 0, 4, 30,
                player.getRandom().nextLong(), 14F, 1F));
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 2F, 0.4F);
    }

    private void harvest(ManasSkillInstance instance, ServerPlayer player, ServerLevel level, int mode) {
        int killed = 0;
        for (LivingEntity target : foes(level, player, 10D)) {
            // 15% threshold: a target with 20 max health qualifies at 3 health or less.
            if (target.getHealth() > target.getMaxHealth() * 0.15F) continue; // only the near-dead
            target.invulnerableTime = 0;
            // Damage equals current health plus 20. A target counts as killed when hurt returns
            // true, whether or not it actually died.
            if (!target.hurt(createSource(instance, player, TensuraDamageTypes.SOUL_CONSUMED, mode),
                    target.getHealth() + 20F)) continue;
            killed++;
            level.sendParticles(ParticleTypes.SCULK_SOUL, target.getX(), target.getY() + 1D, target.getZ(),
                    10, 0.3D, 0.5D, 0.3D, 0.05D);
        }
        if (killed > 0)
            player.heal(player.getMaxHealth() * 0.05F * killed);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 1.5F, 0.6F);
        player.displayClientMessage(Component.translatable("tensura_progression_addon.demon.harvest", killed)
                .withStyle(ChatFormatting.DARK_PURPLE), true);
    }
}

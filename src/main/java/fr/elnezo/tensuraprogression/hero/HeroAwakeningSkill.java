/*
 * Server-side intrinsic skill with three modes that the player cycles through. onPressed first
 * requires a server player who passes HeroManager.isTrueHero. Awaken mode then only calls
 * HeroManager.toggle and returns at once, so it has no energy check, cooldown or mastery gain. The
 * slash and courage modes first pass the energy check, then run radiantSlash or courage. After
 * that they share one tail that sets the cooldown, adds mastery and marks the instance dirty. Both
 * active modes send a SkillFxPayload and play sounds at the player.
 */
package fr.elnezo.tensuraprogression.hero;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.network.Notice;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import fr.elnezo.tensuraprogression.skill.SkillFx;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * "Hero Awakening" — the true hero's intrinsic skill with three modes.
 * <ul>
 *   <li>Awaken — toggles the Hero passive.</li>
 *   <li>Radiant Slash — holy damage along the look direction,
 *       amplified while Hero is active.</li>
 *   <li>Courage — allied buffs around the hero and purge of own
 *       harmful effects.</li>
 * </ul>
 */
public final class HeroAwakeningSkill extends Skill {

    /**
     * These indices must agree with getModes returning 3 and with the modulo in nextMode;
     * getModeId and getMagiculeCost treat any other value as awaken.
     */
    private static final int MODE_AWAKEN = 0;
    private static final int MODE_SLASH = 1;
    private static final int MODE_COURAGE = 2;

    public HeroAwakeningSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return TensuraProgressionAddon.id("textures/skill/hero_awakening.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod wraps in both directions, so reversing from 0 gives floorMod(-1, 3) = 2 rather
        // than -1, and stepping forward from 2 gives 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), 3);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SLASH -> "hero_awakening.slash";
            case MODE_COURAGE -> "hero_awakening.courage";
            default -> "hero_awakening.awaken";
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Awaken returns in onPressed before the energy check, so only the slash and courage costs
        // are ever checked there.
        return switch (mode) {
            case MODE_SLASH -> 40000.0;
            case MODE_COURAGE -> 25000.0;
            default -> 0.0; // toggling costs nothing
        };
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double acquiringLevel) {
        return false; // never acquired on its own
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // A living entity that is not a ServerPlayer never passes, so learning is decided only on
        // the server.
        return super.canLearnSkill(instance, entity)
                && entity instanceof ServerPlayer player && HeroManager.isTrueHero(player);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int mode) {
        // Client-side calls and non-player entities are ignored without any feedback.
        if (!(entity instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        if (!HeroManager.isTrueHero(player)) {
            player.displayClientMessage(Component.translatable("tensura_progression_addon.hero.not_true_hero")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (mode == MODE_AWAKEN) {
            // Only a non-empty result from toggle is turned into a gold action-bar notice.
            String message = HeroManager.toggle(player);
            if (!message.isEmpty()) {
                player.displayClientMessage(Notice.component(message).copy().withStyle(ChatFormatting.GOLD), true);
            }
            return;
        }
        // Only slash and courage reach this point, because awaken has already returned.
        if (EnergyHelper.isOutOfEnergy(player, instance, mode)) {
            return;
        }
        if (mode == MODE_SLASH) {
            radiantSlash(instance, player, level, mode);
        } else {
            courage(player, level);
        }
        // Slash gets a short cooldown of 6 and courage a long one of 30, both set on the mode that
        // was used.
        instance.setCoolDown(mode == MODE_SLASH ? 6 : 30, mode);
        instance.addMasteryPoint(player);
        instance.markDirty();
    }

    private void radiantSlash(ManasSkillInstance instance, ServerPlayer player, ServerLevel level, int mode) {
        Vec3 origin = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        // The configured damage is scaled by 1.5 while Hero is active; a config value of 20 deals
        // 30.
        float damage = (float) (double) ProgressionConfig.HERO_SLASH_DAMAGE.get()
                * (HeroManager.isActive(player) ? 1.5F : 1F);

        double range = 24.0;
        double radius = 3.0;
        int hits = 0;
        // This box spans from the eye to 24 blocks along the look and is grown by 4 on every side,
        // so it only pre-filters; the cylinder test below makes the real choice.
        var candidates = new AABB(origin, origin.add(look.scale(range))).inflate(radius + 1.0);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, candidates,
                t -> t != player && t.isAlive() && !t.isAlliedTo(player)
                        && !t.isSpectator() && !(t instanceof ArmorStand))) {
            // Aims at the target's mid-height. For a point 10 blocks ahead and 2 to the side,
            // along is 10 and the lateral length is 2, which is within 3 plus half the target's
            // width, so the target is hit.
            Vec3 toTarget = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(origin);
            double along = toTarget.dot(look);
            if (along <= 0 || along > range) {
                continue;
            }
            Vec3 lateral = toTarget.subtract(look.scale(along));
            // Within the slash radius, widened by half the target's width..
            if (lateral.length() > radius + target.getBbWidth() * 0.5) {
                continue;
            }
            // ..but not through intervening blocks.
            if (level.clip(new ClipContext(origin, target.getEyePosition(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS) {
                continue;
            }
            // Clearing invulnerableTime lets recently damaged targets still take this hit; hits
            // counts only targets where hurt returned true.
            target.invulnerableTime = 0;
            if (target.hurt(createSource(instance, player, TensuraDamageTypes.HOLY_DAMAGE, mode), damage)) {
                hits++;
            }
        }

        // The visual and the sounds play even when nothing was hit.
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.SLASH, player.getId(), 0, 4,
                22, player.getRandom().nextLong(), (float) range, 3.2F));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 2.0F, 0.7F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 2.0F, 1.4F);
        if (hits > 0) {
            player.displayClientMessage(Component.translatable("tensura_progression_addon.hero.slash_hits", hits)
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Harmful effects are collected into a list before removal so that the active-effect
     * collection is not changed while it is being streamed.
     */
    private void courage(ServerPlayer player, ServerLevel level) {
        int buffed = 0;
        // The box is the hero's bounding box grown by 16. It takes the hero, entities allied by
        // team, and ownable entities whose owner UUID is the hero's.
        for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(16.0),
                e -> e.isAlive() && (e == player || e.isAlliedTo(player)
                        || (e instanceof OwnableEntity owned && player.getUUID().equals(owned.getOwnerUUID()))))) {
            ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 300, 1), player);
            ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 300, 0), player);
            ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1), player);
            buffed++;
        }
        // Purge the hero's own harmful effects.
        player.getActiveEffects().stream()
                .filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
                .map(MobEffectInstance::getEffect)
                .toList()
                .forEach(player::removeEffect);

        level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1.0, player.getZ(),
                80, 4.0, 1.5, 4.0, 0.05);
        SkillFx.send(player, new SkillFxPayload(SkillFxPayload.HAKI, player.getId(), 0, 2,
                30, player.getRandom().nextLong(), 16.0F, 0.0F));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.5F, 1.2F);
        // The reported count includes the hero whenever it was found in the box.
        player.displayClientMessage(Component.translatable("tensura_progression_addon.hero.courage", buffed)
                .withStyle(ChatFormatting.GOLD), true);
    }
}

/*
 * Defines an intrinsic skill that only true dragons can learn: hold the key to charge it, release
 * it to fire an elemental cone. While the key is held, onHeld stores the hold time and the last
 * tick in the instance tag. It sends a charge effect and a growl on each tier change, and every 20
 * ticks, and shows the charge percentage in the action bar. onRelease clears those tag keys and
 * stops the client charge effect. It then scales damage and cone width by the charge ratio, hits
 * the living entities inside the cone, and sends the breath effect, sounds and particles. Cooldown
 * and mastery follow. The dragon's element chooses the damage type, the bonus, the secondary
 * effect and the particles.
 */
package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.dragon.DragonEvolution;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Vrai souffle de dragon, élémental selon l'élément du dragon.
 *
 * <p><b>Charge sur le vrai temps tenu</b> : la charge est lue via {@code onHeld}.
 * Au relâchement, dégâts et ouverture du cône scalent sur la charge
 * ({@code CastSpeed} réduit le temps de montée). La progression s'affiche
 * dans la barre d'action.</p>
 */
public final class TrueDragonBreathSkill extends Skill {

    /**
     * Game time of the last onHeld call. A gap of more than 2 ticks marks the start of a new
     * charge.
     */
    private static final String LAST_TICK = "tpa_breath_tick";
    private static final String HELD = "tpa_breath_held";
    private static final String SENT = "tpa_breath_sent";  // dernier palier envoyé (style 2)

    /** Éléments possibles ; l'index est envoyé au client. */
    public static final List<String> ELEMENTS = List.of("storm", "scorch", "frost", "earth", "abyss", "star");

    public TrueDragonBreathSkill() {
        super(SkillType.INTRINSIC);
    }

    @Nullable
    public ResourceLocation getSkillIcon() {
        return TensuraProgressionAddon.id("textures/skill/true_dragon_breath.png");
    }

    /**
     * Every mode uses the same mode id.
     */
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "true_dragon_breath.breath";
    }

    /**
     * The cost comes from config and does not depend on the mode.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return ProgressionConfig.BREATH_MAGICULE_COST.get();
    }

    // --- Acquisition : réservé aux vrais dragons ---

    public boolean checkAcquiringRequirement(Player player, double remainingExp) {
        // Acquisition depends only on true-dragon status; remainingExp is ignored.
        return DragonEvolution.isTrueDragon(player);
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning requires the base Skill rules and true-dragon status.
        return super.canLearnSkill(instance, entity) && DragonEvolution.isTrueDragon(entity);
    }

    /**
     * Returns "storm" when the entity is not a server player or its element is not in ELEMENTS.
     * The other switches send storm to their default, wind branch.
     */
    private static String element(LivingEntity entity) {
        String el = entity instanceof ServerPlayer p ? DragonEvolution.elementOf(p) : "";
        return ELEMENTS.contains(el) ? el : "storm";
    }

    /** Ticks de pleine charge (accélérés par Cast Speed). */
    private static int fullCharge(LivingEntity entity) {
        // Config charge ticks, adjusted by CastSpeed.apply. Both the tier and the ratio divide by
        // this value.
        return CastSpeed.apply(entity, ProgressionConfig.BREATH_CHARGE_TICKS.get());
    }

    /**
     * Charge côté serveur : la touche maintenue fait monter {@code held}.
     * On joue le grognement de charge par paliers.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int held, int mode) {
        // On the client nothing is stored, and the method still returns true.
        if (!(entity.level() instanceof ServerLevel level)) return true;

        CompoundTag tag = instance.getOrCreateTag();
        long now = level.getGameTime();
        // SENT is reset when held starts again at 0 or when more than 2 ticks have passed since
        // the last call. That way tier 1 is sent again for a new charge. Example: last tick 1000,
        // now 1004, gap 4, so reset.
        if (held == 0 || now - tag.getLong(LAST_TICK) > 2) tag.putInt(SENT, 0);  // nouvelle charge
        tag.putLong(LAST_TICK, now);
        tag.putInt(HELD, held);

        int full = fullCharge(entity);
        // Example with full = 60: held 0 gives 1, held 20 gives 2, held 40 gives 3, and held 60
        // gives 4, capped to 3. Math.max(1, full) prevents division by zero when full is 0.
        int tier = Math.min(3, 1 + (held * 3) / Math.max(1, full));   // 1..3
        // Sends on a tier change and again every 20 held ticks, even when the tier stays the same.
        if (tag.getInt(SENT) != tier || held % 20 == 0) {
            tag.putInt(SENT, tier);
            SkillFx.send(entity, new SkillFxPayload(SkillFxPayload.CHARGE,
                    entity.getId(), 0, tier, /*life*/ 40, 0, 1f, 0));
            // Volume and pitch rise with the tier. Tier 1 gives 0.6 and 0.75; tier 3 gives 1.0 and
            // 1.05.
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 0.4f + 0.2f * tier, 0.6f + 0.15f * tier);
        }

        // Feedback chiffré.
        if (entity instanceof Player p && held % 5 == 0) {
            // Updated every 5 held ticks. Example: held 30 with full 60 gives 50%. The value is
            // capped at 100, where the text turns gold.
            int pct = Math.min(100, held * 100 / Math.max(1, full));
            p.displayClientMessage(Component.translatable("tensura_progression_addon.breath.charging",
                    pct, Component.translatable("tensura_progression_addon.dragon.element." + element(entity)))
                    .withStyle(pct >= 100 ? ChatFormatting.GOLD : ChatFormatting.YELLOW), true);
        }
        return true;
    }

    // --- Tir ---

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int charge, int keyNumber, int mode) {
        // Stoppe la charge côté client (style 2, life=1).
        // On reset aussi le compteur de charge pour la prochaine utilisation.
        var tag = instance.getOrCreateTag();
        // This cleanup runs before any early return, so a tap, a non-dragon or a client-side
        // release also resets the charge state. The CHARGE payload with tier 0 and life 1 ends the
        // client charge effect.
        tag.remove(LAST_TICK);
        tag.remove(HELD);
        tag.remove(SENT);
        SkillFx.send(entity, new SkillFxPayload(SkillFxPayload.CHARGE,
                entity.getId(), 0, 0, 1, 0, 0f, 0));

        if (!(entity.level() instanceof ServerLevel level)) return;
        // Checked again when firing. A non-dragon gets a red message and no cooldown, because the
        // return comes before setCoolDown.
        if (!DragonEvolution.isTrueDragon(entity)) {
            if (entity instanceof Player p) {
                p.displayClientMessage(Component.translatable("tensura_progression_addon.breath.not_dragon")
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // Under 5 ticks of charge, nothing happens: no damage, no cooldown, no mastery.
        if (charge < 5) return;                                          // tap = pas de souffle
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        // Charge ratio, capped at 1. Example: charge 30 with full 60 gives 0.5; charge 90 gives 1.
        float r = Math.min(1f, (float) charge / Math.max(1, fullCharge(entity)));   // ratio 0..1
        String element = element(entity);
        int range = ProgressionConfig.BREATH_RANGE.get();
        Vec3 eye = entity.getEyePosition();
        Vec3 look = entity.getLookAngle().normalize();

        double cfg = ProgressionConfig.BREATH_DAMAGE.get();
        // Example with cfg 20: r 0.5 gives 20 × 0.675 = 13.5, r 0 gives 7, and r 1 gives 20.
        float totalDamage = (float) (cfg * (0.35 + 0.65 * r));   // plein charge = base, faible = ~35%
        // The half-angle goes from 14° at no charge to 24° at full charge.
        double coneHalf = Math.toRadians(14 + 10 * r);           // ouverture qui s'élargit avec la charge

        // Coarse prefilter: the box from the eye to the end of range, widened by the cone radius
        // at full range plus 2 blocks. Example: range 16 and 24° give 16 × 0.445 + 2 ≈ 9.1.
        AABB box = new AABB(eye, eye.add(look.scale(range))).inflate(range * Math.tan(coneHalf) + 2.0);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != entity && e.isAlive() && !e.isAlliedTo(entity) && !e.isSpectator());

        int hits = 0;
        for (LivingEntity target : targets) {
            // The vector goes from the eye to the target's mid-height, not to its feet.
            Vec3 toTarget = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(eye);
            double along = toTarget.dot(look);
            // The projection onto the look direction; targets behind the eye or beyond range are
            // skipped.
            if (along <= 0 || along > range) continue;
            Vec3 perp = toTarget.subtract(look.scale(along));
            // Compares the perpendicular distance with the cone radius at that depth, plus half
            // the target's width and a 0.6 margin. A wide mob whose centre is just outside the
            // cone is still hit.
            if (perp.length() > along * Math.tan(coneHalf) + target.getBbWidth() * 0.5 + 0.6) continue;
            if (!entity.hasLineOfSight(target)) continue;   // pas de souffle à travers les murs
            // Every target takes the same totalDamage, with no falloff for distance or for the
            // number of targets.
            apply(instance, entity, target, element, totalDamage, mode);
            hits++;
        }

        // FX client (style 10) : portée et ratio de charge (r = 0..1).
        SkillFx.send(entity, new SkillFxPayload(SkillFxPayload.BREATH,
                entity.getId(), 0, ELEMENTS.indexOf(element), /*life*/ 34,
                level.getRandom().nextLong(), range, r));

        // Sons du souffle, audibles des joueurs proches.
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 2.5f, 0.7f);
        // The second growl's pitch rises from 0.55 at no charge to 0.75 at full charge.
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 2.0f, 0.55f + 0.2f * r);
        ParticleOptions part = particle(element);
        // Particle bursts every 2 blocks, from 2 up to just before range. Their spread is 60% of
        // the cone radius at that distance.
        for (int d = 2; d < range; d += 2) {
            Vec3 p = eye.add(look.scale(d));
            double spread = Math.tan(coneHalf) * d * 0.6;
            level.sendParticles(part, p.x, p.y, p.z, 4, spread, spread, spread, 0.02);
        }

        // Cooldown, mastery and the dirty flag only happen once the breath has fired, even if it
        // hit nothing.
        instance.setCoolDown(ProgressionConfig.BREATH_COOLDOWN_SECONDS.get(), mode);
        instance.addMasteryPoint(entity);
        instance.markDirty();

        if (entity instanceof ServerPlayer player) {
            // Shows the charge percentage and the hit count. Example: r 0.5 with 3 targets shows
            // 50 and 3.
            player.displayClientMessage(Component.translatable("tensura_progression_addon.breath.released",
                    Math.round(r * 100), hits).withStyle(ChatFormatting.GOLD), true);
        }
    }

    private void apply(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
                       String element, float damage, int mode) {
        // Storm, or any unlisted element, deals wind damage.
        ResourceKey<DamageType> type = switch (element) {
            case "scorch" -> TensuraDamageTypes.FIRE_ELEMENTAL;
            case "frost" -> TensuraDamageTypes.ICE_ELEMENTAL;
            case "earth" -> TensuraDamageTypes.EARTH_ELEMENTAL;
            case "abyss" -> TensuraDamageTypes.SPACE_ELEMENTAL;
            case "star" -> TensuraDamageTypes.LIGHT_ELEMENTAL;
            default -> TensuraDamageTypes.WIND_ELEMENTAL;
        };
        float dealt = damage;
        // Earth multiplies damage by 1.2. Star multiplies it by 1.5 against targets with inverted
        // heal and harm. Example: 13.5 becomes 16.2, or 20.25.
        if (element.equals("earth")) dealt *= 1.2f;
        if (element.equals("star") && target.isInvertedHealAndHarm()) dealt *= 1.5f; // undead

        // i-frames à 0 : les dégâts ne sont pas absorbés par l'invulnérabilité.
        target.invulnerableTime = 0;
        // The result of hurt is not checked, so the secondary effect below applies either way.
        target.hurt(createSource(instance, entity, type, mode), dealt);

        // Effet secondaire par élément.
        switch (element) {
            // Sets the target on fire for 8 seconds.
            case "scorch" -> target.igniteForSeconds(8f);
            case "frost" -> {
                // Slowness with amplifier 3 for 120 ticks, attributed to the caster.
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 120, 3), entity);
                // Math.max keeps a higher freeze value the target already has.
                target.setTicksFrozen(Math.max(target.getTicksFrozen(), 300));     // jusqu'à gel complet
            }
            // Weakness with amplifier 1 for 120 ticks.
            case "earth" -> target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1), entity);
            // Wither with amplifier 1 for 80 ticks.
            case "abyss" -> target.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 1), entity);
            // Glowing for 160 ticks.
            case "star" -> target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 160, 0), entity);
            default -> {
                // wind : grand recul (léger air)
                Vec3 away = target.position().subtract(entity.position()).normalize().scale(1.6);
                target.push(away.x, 0.45, away.z);
                // Marks the velocity change so that it is sent to clients.
                target.hurtMarked = true;
            }
        }
    }

    /**
     * Chooses the particles for each element, following the same element cases as the damage
     * switch. Storm uses clouds.
     */
    private static ParticleOptions particle(String element) {
        return switch (element) {
            case "scorch" -> ParticleTypes.FLAME;
            case "frost" -> ParticleTypes.SNOWFLAKE;
            case "earth" -> ParticleTypes.CAMPFIRE_COSY_SMOKE;
            case "abyss" -> ParticleTypes.REVERSE_PORTAL;
            case "star" -> ParticleTypes.END_ROD;
            default -> ParticleTypes.CLOUD;
        };
    }
}

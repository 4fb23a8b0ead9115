package fr.elnezo.tensuraprogression.skill;

import dev.architectury.event.EventResult;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;
import fr.elnezo.tensuraprogression.dragon.DragonLine;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Dragon Nova — a charged breath beam for true dragons and dragonoids.
 *
 * <p>While the key is held the skill charges and sends a charge signal to the client. At full charge the
 * breath fires automatically; while still held it keeps firing a weaker sustained beam, draining a little
 * magicule each cycle. Releasing early fires a partial-charge shot. The server applies damage and carving.
 *
 * <p>Five modes, cycled with the skill mode key. Mode five needs a minimum base EP, plays a cinematic and
 * charges twice as long.
 */
public final class DragonNovaSkill extends Skill {

    /** Game time of the last held tick. */
    private static final String LAST_TICK = "tpa_nova_tick";
    /** Last charge stage sent to the client. */
    private static final String SENT = "tpa_nova_sent";

    public DragonNovaSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return TensuraProgressionAddon.id("textures/skill/dragon_nova.png");
    }

    // ---- modes --------------------------------------------------------------------------------

    /** Power / cost / cooldown scale per mode. */
    private static final float[] POWER = {1.0F, 1.6F, 2.5F, 0.5F, 5.0F};
    private static final float[] COST = {1.0F, 1.6F, 2.5F, 0.4F, 5.0F};
    private static final float[] COOLDOWN = {1.0F, 1.3F, 2.0F, 0.5F, 4.0F};

    /** Mode indices with special handling. */
    private static final int UNLEASHED = 2;
    private static final int CONTAINED = 3;
    private static final int FIVE = 4;
    private static final int MODES = 5;

    private static final String FIRED = "tpa_nova_fired";
    private static final String FIRE_TICK = "tpa_nova_fire_tick";
    private static final String STOPPED = "tpa_nova_stopped";
    private static final String HOLD_MODE = "tpa_nova_hold_mode";
    private static final String RELEASED = "tpa_nova_released";
    private static final String KEY_UP = "tpa_nova_key_up";

    /** Marks the key as released on the skill tag so later onHeld calls stop. */
    public static void registerReleaseHook() {
        // The flag is written on the skill tag rather than kept in memory, so onHeld can see the
        // release even if onRelease has not run yet. Returning pass leaves the event open to other
        // listeners.
        SkillEvents.RELEASE_SKILL.register((instanceRef, owner, keyNumber, mode, heldTicks) -> {
            ManasSkillInstance instance = instanceRef.get();
            if (instance != null && instance.getSkill() instanceof DragonNovaSkill) {
                instance.getOrCreateTag().putBoolean(KEY_UP, true);
            }
            return EventResult.pass();
        });
    }

    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod wraps both ways: mode 4 forward gives 0, and mode 0 in reverse gives 4.
        return Math.floorMod(mode + (reverse ? -1 : 1), MODES);
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return "dragon_nova.power" + Math.floorMod(mode, MODES);
    }

    /** Magicule cost of a cast in the given mode. */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) {
        // Wrapping the mode keeps the index inside the five-entry tables even for a negative or
        // out-of-range mode. Example: a configured cost of 1000 in mode 2 costs 2500.
        return ProgressionConfig.NOVA_MAGICULE_COST.get() * COST[Math.floorMod(mode, MODES)];
    }

    /** Base beam damage. */
    static double baseDamage() {
        double v = ProgressionConfig.NOVA_DAMAGE.get();
        return v == 2500.0 ? 6000.0 : v; // a config still holding 2500 gets 6000
    }

    /** Base block range of the beam. */
    static int baseRange() {
        int v = ProgressionConfig.NOVA_RANGE.get();
        return v == 96 ? 112 : v; // a config still holding 96 gets 112
    }

    // ---- gating -------------------------------------------------------------------------------

    /** True dragons and dragonoids. */
    public static boolean eligibleRace(LivingEntity entity) {
        return DragonLine.isTrueDragon(entity) || DragonLine.isDragonoid(entity);
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double possessedPoints) {
        // Acquiring checks the points passed in, while learning checks base max EP, so both paths
        // use the same threshold.
        return eligibleRace(player) && possessedPoints >= ProgressionConfig.NOVA_ACQUIRE_EP.get();
    }

    /** Needs an eligible race and enough base max EP. */
    @Override
    public boolean canLearnSkill(ManasSkillInstance skill, LivingEntity living) {
        return super.canLearnSkill(skill, living) && eligibleRace(living)
                && EnergyHelper.getBaseMaxEP(living) >= ProgressionConfig.NOVA_ACQUIRE_EP.get();
    }

    // ---- cast ---------------------------------------------------------------------------------

    /** Full-charge hold duration for a mode, shortened by cast speed. */
    private static int fullCharge(LivingEntity entity, int mode) {
        // Only mode index 4 doubles the charge. Example: 40 ticks after cast speed becomes 80
        // ticks for mode five.
        return CastSpeed.apply(entity, ProgressionConfig.NOVA_CHARGE_TICKS.get()) * (mode == FIVE ? 2 : 1);
    }

    /** Mode five needs at least the configured base max EP. */
    private static boolean fiveAllowed(LivingEntity entity) {
        return EnergyHelper.getBaseMaxEP(entity) >= ProgressionConfig.NOVA_FIVE_MIN_EP.get();
    }

    @Override
    public boolean onHeld(ManasSkillInstance skill, LivingEntity entity, int heldTicks, int mode) {
        // On the client the hold is kept alive but no state changes; all tag bookkeeping happens
        // on the server.
        if (!(entity.level() instanceof ServerLevel level)) return true;
        CompoundTag tag = skill.getOrCreateTag();
        long now = level.getGameTime();
        int modeIdx = Math.floorMod(mode, MODES);

        // Stop once the key was released, seen either by onRelease or by the release hook.
        if (heldTicks > 0 && (tag.getBoolean(RELEASED) || tag.getBoolean(KEY_UP))) return false;

        // heldTicks 0 marks a new press. The per-cast flags are reset here, so nothing from the
        // previous cast carries over.
        if (heldTicks == 0) {
            // a new press while a fired beam is still running ends that cast instead
            if (tag.getBoolean(FIRED) && !tag.getBoolean(STOPPED)) {
                // This finishes with the stored mode, so the cooldown lands on the mode that
                // actually fired, not the one now selected.
                finish(skill, entity, tag.getInt(HOLD_MODE), tag);
                tag.remove(FIRED);
                return false;
            }
            tag.putInt(SENT, 0);
            tag.remove(FIRED);
            tag.remove(STOPPED);
            tag.remove(RELEASED);
            tag.remove(KEY_UP);
            // the mode this cast runs at
            tag.putInt(HOLD_MODE, mode);

            // Mode five is refused with a message when the caster is not eligible or lacks the EP.
            if (modeIdx == FIVE) {
                if (!eligibleRace(entity) || !fiveAllowed(entity)) {
                    tag.putBoolean(STOPPED, true); // never cast, never sustain
                    if (entity instanceof Player locked) {
                        locked.displayClientMessage(Component.translatable(
                                "tensura_progression_addon.nova.five_locked",
                                String.format(Locale.ROOT, "%,d", ProgressionConfig.NOVA_FIVE_MIN_EP.get()))
                                .withStyle(ChatFormatting.RED), true);
                    }
                } else {
                    // Cinematic lasting 60 ticks past the charge time, capped at 1200 ticks.
                    SkillFx.send(entity, new SkillFxPayload(SkillFxPayload.CINEMATIC, entity.getId(),
                            0, 1, Math.min(1200, fullCharge(entity, modeIdx) + 60), level.getRandom().nextLong(),
                            fullCharge(entity, modeIdx), 0.0F));
                    level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                            SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.PLAYERS, 2.0F, 0.5F);
                }
            }
        }
        // Written on every held tick, including refused or ended casts.
        tag.putLong(LAST_TICK, now);
        if (tag.getBoolean(STOPPED)) return true; // cast refused or already ended
        if (tag.getBoolean(FIRED)) {
            sustain(skill, entity, level, tag.getInt(HOLD_MODE), tag, now);
            return true;
        }

        int full = fullCharge(entity, modeIdx);
        if (modeIdx == FIVE) {
            // a heavy slowdown holds the caster in place during the wind-up
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, 6, false, false));
            if (heldTicks % 10 == 0) {
                // portal swirls and a hum whose pitch rises with the charge
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, entity.getX(), entity.getY() + 1.0,
                        entity.getZ(), 40, 6.0, 3.0, 6.0, 0.6);
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 2.5F,
                        0.5F + heldTicks / (float) full);
            }
        }
        // charge signal in 3 stages, resent on a stage change or every 20 ticks
        int stage = Math.min(3, 1 + heldTicks * 3 / Math.max(1, full));
        if (tag.getInt(SENT) != stage || heldTicks % 20 == 0) {
            tag.putInt(SENT, stage);
            // The preview tests the caster's own position, while fire() tests the beam midpoint,
            // so the preview and the shot can disagree.
            boolean carves = modeIdx != CONTAINED && NovaCarver.allowed(level, entity, skill, entity.position());
            int previewRange = rangeFor(modeIdx);
            // the size value carries +100000 when the shot will carve
            SkillFx.send(entity, new SkillFxPayload(SkillFxPayload.CHARGE, entity.getId(),
                    previewRange, stage, 40,
                    (carves ? 100_000L : 0L) + Math.round(sizeFor(modeIdx) * 100), 2.0F,
                    modeIdx == FIVE ? 2.0F : 0.0F));
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.6F + 0.3F * stage, 0.5F + 0.2F * stage);
            // charge sound grows louder and higher with each stage
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    NovaSounds.CHARGE.get(), SoundSource.PLAYERS, 1.5F + stage * 0.5F, 0.8F + 0.15F * stage);
        }
        if (entity instanceof Player player && heldTicks % 5 == 0) {
            // Example: 30 of 60 ticks shows 50%. The value is capped at 100 while the key stays
            // held past full charge.
            int percent = Math.min(100, heldTicks * 100 / Math.max(1, full));
            player.displayClientMessage(
                    Component.translatable("tensura_progression_addon.nova.charging", percent)
                            .append(" · ")
                            .append(Component.translatable("tensura_progression_addon.skill.mode." + getModeId(skill, mode)))
                            .withStyle(percent >= 100 ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.DARK_PURPLE),
                    true); // action bar
        }
        // This fires only once per cast, because the fired flag routes every later tick to
        // sustain().
        if (heldTicks >= full) {
            // full charge: end the client's charge effect, then fire
            SkillFx.send(entity, new SkillFxPayload(
                    SkillFxPayload.CHARGE, entity.getId(), 0, 0, 1, 0L, 0.0F, 0.0F));
            // Refusing here also ends the mode-five cinematic started at the press.
            if (!eligibleRace(entity) || (modeIdx == FIVE && !fiveAllowed(entity))
                    || EnergyHelper.isOutOfEnergy(entity, skill, mode)) {
                tag.putBoolean(STOPPED, true); // "stopped" so onRelease does not fire either
                endCinematic(entity);
                return true;
            }
            fire(skill, entity, level, mode, 1.0F, false);
            tag.putBoolean(FIRED, true);
            // The mode that fired is the one the sustained beam and the cooldown use.
            tag.putInt(HOLD_MODE, mode);
            tag.putLong(FIRE_TICK, now);
            // A sustain time of zero or less skips the sustained phase and arms the cooldown right
            // away.
            if (ProgressionConfig.NOVA_SUSTAIN_SECONDS.get() <= 0) finish(skill, entity, mode, tag);
        }
        return true;
    }

    /** Held-after-fire phase: a weaker beam every 4 ticks, paid in magicule, until the sustain time runs out. */
    private void sustain(ManasSkillInstance skill, LivingEntity entity, ServerLevel level, int mode,
                         CompoundTag tag, long now) {
        long elapsed = now - tag.getLong(FIRE_TICK);
        // Seconds are converted to ticks. Example: 5 seconds ends the beam once more than 100
        // ticks have passed since firing.
        if (elapsed > ProgressionConfig.NOVA_SUSTAIN_SECONDS.get() * 20L) {
            finish(skill, entity, mode, tag);
            return;
        }
        // The first sustained cycle is at elapsed 8, the first multiple of 4 that is at least 6.
        // Later cycles follow at 12, 16, and so on.
        if (elapsed < 6 || elapsed % 4 != 0) return; // only every 4th tick, after a short delay
        // Example: a 1000-magicule mode-0 cast drains 50 per cycle, or about 12.5 per tick.
        double cost = getMagiculeCost(entity, skill, mode) * 0.05; // 5% of a fire's cost, per 4-tick cycle
        // Creative players sustain for free.
        if (!(entity instanceof Player player && player.isCreative())) {
            IExistence ep = TensuraStorages.getExistenceFrom(entity);
            if (ep.getMagicule() < cost) {
                if (entity instanceof Player empty) {
                    empty.displayClientMessage(Component.translatable(
                            "tensura_progression_addon.dragon_form.exhausted").withStyle(ChatFormatting.GRAY), true);
                }
                finish(skill, entity, mode, tag);
                return;
            }
            ep.setMagicule(ep.getMagicule() - cost);
            ep.markDirty();
        }
        fire(skill, entity, level, mode, 1.0F, true);
        // 20 is a multiple of 4, so this runs on cycles 20, 40, 60, and so on.
        if (elapsed % 20 == 0) {
            // beam sound once a second; pitch climbs a touch per mode
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    NovaSounds.BEAM.get(), SoundSource.PLAYERS, 3.0F, 0.8F + 0.05F * Math.floorMod(mode, MODES));
        }
    }

    /** Beam is over: arm the cooldown (scaled per mode) and grant the mastery point — once per cast. */
    private void finish(ManasSkillInstance skill, LivingEntity entity, int mode, CompoundTag tag) {
        // Setting "stopped" before doing any work makes finish() act at most once per cast,
        // whichever path calls it first.
        if (tag.getBoolean(STOPPED)) return;
        tag.putBoolean(STOPPED, true);
        int modeIdx = Math.floorMod(mode, MODES);
        // The configured seconds are scaled per mode. Example: 30 becomes 120 in mode five and 15
        // in Contained.
        skill.setCoolDown(Math.round(ProgressionConfig.NOVA_COOLDOWN_SECONDS.get() *
                COOLDOWN[modeIdx]), mode);
        skill.addMasteryPoint(entity);
        skill.markDirty();
        endCinematic(entity);
    }

    /** Ends the mode-five cinematic on the client. */
    private static void endCinematic(LivingEntity entity) {
        SkillFx.send(entity, new SkillFxPayload(SkillFxPayload.CINEMATIC, entity.getId(),
                0, 0, 1, 0L, 0.0F, 0.0F));
    }

    // ---- release ------------------------------------------------------------------------------

    @Override
    public void onRelease(ManasSkillInstance skill, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        CompoundTag tag = skill.getOrCreateTag();
        // The released flag is cleared only by the next press, so repeated release calls for one
        // cast do nothing.
        if (tag.getBoolean(RELEASED)) return; // this cast's release was already handled
        // the cast runs at its stored mode; the given mode is the fallback
        int holdMode = tag.contains(HOLD_MODE) ? tag.getInt(HOLD_MODE) : mode;
        boolean wasFired = tag.getBoolean(FIRED);
        boolean wasStopped = tag.getBoolean(STOPPED);
        // This is set before the side checks, so onHeld stops on both sides.
        tag.putBoolean(RELEASED, true);
        tag.remove(LAST_TICK);
        tag.remove(SENT);
        // tell the client the charge effect ends now
        SkillFx.send(entity, new SkillFxPayload(
                SkillFxPayload.CHARGE, entity.getId(), 0, 0, 1, 0L, 0.0F, 0.0F));
        // Everything below needs the server level; the flags above are already set on either side.
        if (!(entity.level() instanceof ServerLevel level)) return;

        if (wasFired) {
            // The fired flag is removed after finish(), so a later press starts a fresh cast.
            finish(skill, entity, holdMode, tag); // ends the sustained beam
            tag.remove(FIRED);
            return;
        }
        endCinematic(entity);
        if (wasStopped || heldTicks < 10) return; // refused, already ended, or held too briefly
        // switching away from the charged mode cancels it — you must stay on the mode to fire
        if (holdMode != mode) return;
        // a shot that cannot fire says why
        if (!eligibleRace(entity)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "tensura_progression_addon.nova.not_eligible").withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, skill, holdMode)) return;
        // Example: releasing at 30 of 60 ticks gives charge 0.5, which is a damage factor of 0.3 +
        // 0.7 × 0.5 = 0.65.
        float charge = Math.min(1.0F, (float) heldTicks / Math.max(1, fullCharge(entity, Math.floorMod(holdMode, MODES))));
        fire(skill, entity, level, holdMode, charge, false);
        // clear "stopped" so finish() arms the cooldown and grants the mastery for this shot
        tag.remove(STOPPED);
        finish(skill, entity, holdMode, tag);
    }

    // ---- effect -------------------------------------------------------------------------------

    /** Size factor for a mode: grows with the square root of the power, clamped. */
    private static float sizeFor(int modeIdx) {
        // With a multiplier of 1: Contained gives sqrt(0.5) ≈ 0.71, Unleashed gives ≈ 1.58, and
        // Five gives sqrt(5) × 1.35 ≈ 3.02, inside its 1.2–3.2 bounds.
        float power = POWER[modeIdx] * ProgressionConfig.NOVA_POWER_MULTIPLIER.get().floatValue();
        // Five is 35% larger and has its own bounds
        return modeIdx == FIVE ? Mth.clamp((float) Math.sqrt(power) * 1.35F, 1.2F, 3.2F)
                : Mth.clamp((float) Math.sqrt(power), 0.6F, 2.2F);
    }

    /** Range of the beam for a mode: Unleashed +25%, Five +60%; capped at 220 blocks for Five, 160 otherwise. */
    private static int rangeFor(int modeIdx) {
        // With a base range of 112: Unleashed gets 140 and Five gets 179, both under their caps.
        // The caps only apply to larger configured ranges.
        int byTier = modeIdx == UNLEASHED ? Math.round(baseRange() * 1.25F)
                : modeIdx == FIVE ? Math.round(baseRange() * 1.6F) : baseRange();
        return Math.min(modeIdx == FIVE ? 220 : 160, byTier);
    }

    private void fire(ManasSkillInstance skill, LivingEntity entity, ServerLevel level, int mode, float charge, boolean sustained) {
        int modeIdx = Math.floorMod(mode, MODES);
        float power = POWER[modeIdx] * ProgressionConfig.NOVA_POWER_MULTIPLIER.get().floatValue();
        float size = sizeFor(modeIdx);
        int range = rangeFor(modeIdx);
        Vec3 origin = entity.getEyePosition();
        Vec3 look = entity.getLookAngle().normalize();
        // This starts one block ahead of the eyes, so the carve does not begin inside the caster's
        // head.
        Vec3 muzzle = origin.add(look.scale(1.0)); // start point of the carve
        Vec3 end = origin.add(look.scale(range));
        // Carving shots pass through blocks; any other shot stops at the first block hit.
        boolean carves = modeIdx != CONTAINED && NovaCarver.allowed(level, entity, skill, origin.add(look.scale(range * 0.5)));
        if (!carves) {
            // Fluids are ignored, so a beam through water stops only at solid collision shapes.
            HitResult hit = level.clip(new ClipContext(origin, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, entity));
            if (hit.getType() != HitResult.Type.MISS) end = hit.getLocation();
        }
        // the actual reach of this shot
        double travel = end.distanceTo(origin);
        // Example: base 6000, power 1 and full charge give 6000; a sustained cycle gives 720. Even
        // zero charge keeps a 30% floor.
        float damage = (float) (baseDamage() * (0.3 + 0.7 * charge) * power * (sustained ? 0.12 : 1.0));

        // Example: at size 1 and full charge, the beam radius is 12 and the impact radius is 24. A
        // sustained cycle uses an impact radius of 9.6.
        double beamRadius = (5.0 + 7.0 * charge) * size;
        double impactRadius = (sustained ? beamRadius * 0.8 : (10.0 + 14.0 * charge) * size);
        // A set, so a target caught by both the beam and the blast is hurt only once per shot.
        Set<LivingEntity> burned = new HashSet<>();

        // beam: everything within beamRadius of the line from the eyes to the end point
        AABB beamBox = new AABB(origin, end).inflate(beamRadius + 1.0);
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, beamBox,
                candidate -> candidate != entity && candidate.isAlive() && !candidate.isAlliedTo(entity) && !candidate.isSpectator())) {
            Vec3 center = candidate.position().add(0.0, candidate.getBbHeight() * 0.5, 0.0);
            Vec3 rel = center.subtract(origin);
            // Entities up to one body width behind the eyes still count, so anything touching the
            // caster from behind is not skipped.
            if (rel.dot(look) < -candidate.getBbWidth()) continue; // behind the caster
            // distance to the nearest point on the beam segment
            double along = Math.max(0.0, Math.min(travel, rel.dot(look)));
            if (rel.subtract(look.scale(along)).length() <= beamRadius + candidate.getBbWidth() * 0.5) burned.add(candidate);
        }
        // impact blast around the end point, sparing anything within 3 blocks of the caster
        Vec3 blastCenter = end;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(blastCenter, blastCenter).inflate(impactRadius),
                candidate -> candidate != entity && candidate.isAlive() && !candidate.isAlliedTo(entity) && !candidate.isSpectator())) {
            // The 3-block rule applies only to the blast, so a point-blank shot does not hit
            // things beside the caster; the beam pass above has no such rule.
            if (candidate.distanceTo(entity) > 3.0F && candidate.position().distanceTo(blastCenter) <= impactRadius) burned.add(candidate);
        }
        for (LivingEntity target : burned) {
            target.invulnerableTime = 0; // repeated sustained hits must not be eaten by the hurt cooldown
            if (target.hurt(createSource(skill, entity, TensuraDamageTypes.LIGHT_ELEMENTAL, mode), damage)) {
                // Burn time rises with mode: 6 seconds in mode 0 and 14 in mode five.
                target.igniteForSeconds(6 + 2 * Math.min(modeIdx, FIVE));
                // knockback away from the impact point; much weaker while sustained
                Vec3 pushDir = target.position().subtract(blastCenter).normalize();
                // Example: a full-charge shot at size 1 pushes 2.2 horizontally; the size factor
                // never more than doubles it.
                double knock = (sustained ? 0.4 : 1.2 + charge) * Math.min(2.0, size);
                target.push(pushDir.x * knock, sustained ? 0.1 : 0.4 + 0.3 * charge, pushDir.z * knock);
                target.hurtMarked = true;
            }
        }
        if (carves) {
            // carve a hole along the beam, plus a wider crater at the end for full shots
            double holeRadius = (4.0 + 6.0 * charge) * size * (sustained ? 0.6 : 1.0);
            double corridorRadius = sustained ? 0.0 : (8.0 + 10.0 * charge) * size;
            // While sustained, carving runs on about one cycle in five, chosen at random.
            if (!sustained || level.getRandom().nextInt(5) == 0) // while sustained, carve on 1 cycle in 5
                NovaCarver.carve(level, entity, skill, muzzle, end, holeRadius, corridorRadius,
                        modeIdx == FIVE ? NovaCarver.MAX_BLOCKS_FIVE : sustained ? 60_000 : NovaCarver.MAX_BLOCKS, entity.position());
        }

        // beam effect on the client: short for sustained cycles, longer for full shots
        int roarTicks = sustained ? 8 : 50 + (modeIdx == CONTAINED ? 0 : Math.min(modeIdx, FIVE) * 10);
        SkillFx.send(entity, new SkillFxPayload(SkillFxPayload.NOVA, entity.getId(),
                sustained ? 1 : 0, Math.round(size * 25), roarTicks,
                level.getRandom().nextLong(),
                (float) travel, modeIdx == FIVE ? 1.5F + charge : charge));

        if (sustained) {
            // occasional flames at the end point
            if (level.getRandom().nextInt(3) == 0) {
                level.sendParticles(ParticleTypes.FLAME, end.x, end.y, end.z, 30,
                        beamRadius * 0.5, beamRadius * 0.3, beamRadius * 0.5, 0.1);
            }
            return;
        }

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 3.0F + POWER[modeIdx], 0.65F - 0.04F * POWER[modeIdx]);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), NovaSounds.FIRE.get(),
                SoundSource.PLAYERS, 4.0F + POWER[modeIdx], 1.0F);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 4.0F + POWER[modeIdx], 0.6F);
        level.playSound(null, end.x, end.y, end.z, NovaSounds.IMPACT.get(),
                SoundSource.PLAYERS, 5.0F + POWER[modeIdx], 1.0F);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS, 3.0F, 0.6F);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.ENDER_DRAGON_GROWL,
                SoundSource.PLAYERS, 2.0F, 1.3F);

        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, end.x, end.y, end.z,
                1 + Math.round(POWER[modeIdx] * 2.0F),
                impactRadius * 0.3, impactRadius * 0.2, impactRadius * 0.3, 0.0);
        level.sendParticles(ParticleTypes.DRAGON_BREATH,
                end.x, end.y, end.z, 160,
                impactRadius * 0.4, impactRadius * 0.4, impactRadius * 0.4, 0.05);
        level.sendParticles(ParticleTypes.LAVA, end.x, end.y, end.z, 60,
                impactRadius * 0.4, impactRadius * 0.2, impactRadius * 0.4, 0.3);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, end.x, end.y + impactRadius * 0.4, end.z, 120,
                impactRadius * 0.5, impactRadius * 0.4, impactRadius * 0.5, 0.05);

        // Only server players get the summary, which shows the charge percent and the number of
        // targets hit.
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable(
                            "tensura_progression_addon.nova.released",
                            Math.round(charge * 100), burned.size())
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true); // action bar
        }
    }
}

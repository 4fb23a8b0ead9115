/*
 * Draws client-side skill effects as camera-facing sprites, textured discs, beams and star flares,
 * and every effect is computed from scratch each frame from a few stored inputs. renderMists walks
 * the MISTS table of projectile ids and builds a vortex around each live Predator Mist, while nova
 * and aimPreview read their parameters from a SkillFxPayload. Animation time comes from the shared
 * ticks counter plus the partial tick, so motion stays smooth between ticks. Each frame's Ctx
 * carries the pose, buffers and camera that all drawing helpers share. Random sources are reseeded
 * every frame from stable seeds, so sprites keep their layout from frame to frame instead of
 * jittering.
 */
package fr.elnezo.tensuraprogression.client;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionClientConfig;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Renders the addon's skill visual effects.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "tensura_progression_addon")
public final class SkillFxRenderer {
    /**
     * Texture ids used by the drawing helpers: GLOW for glints and flashes, SMOKE for mist puffs
     * and RING for every disc.
     */
    static final ResourceLocation GLOW = TensuraProgressionAddon.id("textures/fx/glow.png");
    static final ResourceLocation SMOKE = TensuraProgressionAddon.id("textures/fx/smoke.png");
    static final ResourceLocation RING = TensuraProgressionAddon.id("textures/fx/ring.png");

    /** A live FX; last holds the captured emitter origin and direction. */
    record Fx(SkillFxPayload p, long start, Vec3[] last) {
    }

    /**
     * Shared animation clock in ticks; mist ages and nova timing are measured against it with the
     * partial tick added.
     */
    static long ticks;

    /** Per-frame context shared by the drawing helpers. */
    record Ctx(PoseStack.Pose pose, MultiBufferSource.BufferSource buffers, Vec3 cam, Camera camera) {
    }

    /** Predator Mist projectile id -> tick at which it was first seen (local age for the growth animation). */
    private static final Map<Integer, Long> MISTS = new HashMap<>();

    /** Mist kind: 0 default, 1 Gluttony, 2 Beelzebuth, 3 Gourmet. */
    private static float[] mistColor(Entity owner, boolean bright) {
        // The registry path is matched by substring, so any entity type whose id contains
        // "gluttony" or "gourmet" is classified even without an exact match.
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(owner.getType()).getPath();
        // The class-name test runs first, so a Beelzebuth class is kind 2 even if its registry
        // path also contains one of the other words.
        int kind = owner.getClass().getSimpleName().toLowerCase(Locale.ROOT).contains("beelzebuth") ? 2
                : path.contains("gluttony") ? 1 : path.contains("gourmet") ? 3 : 0;
        // Gourmet uses a fixed warm palette.
        if (kind == 3) return bright ? new float[]{1.0f, 0.8f, 0.35f} : new float[]{0.10f, 0.06f, 0.02f};
        // Kinds 0 to 2 share the devour palette; renderMists passes the projectile itself as
        // owner, so the projectile's own type decides the colour.
        return devourColor(kind, bright);
    }

    /**
     * Predator Mist vortex: particles drawn toward the origin, feeler helices and rings along the axis.
     */
    private static void renderMists(Ctx ctx, float pt) {
        Minecraft client = Minecraft.getInstance();
        // Density scales only the particle count below; the feeler and ring counts are fixed.
        float d = ProgressionClientConfig.density();
        // Entries whose id no longer resolves to a PredatorMistProjectile in the client level are
        // skipped for this frame.
        for (var entry : MISTS.entrySet()) {
            Entity projectile = client.level.getEntity(entry.getKey());
            if (!(projectile instanceof PredatorMistProjectile mist)) continue;
            // Age counts from the tick the id was first recorded, not from the projectile's own
            // age, so growth always starts at zero on this client.
            float localAge = ticks - entry.getValue() + pt;
            Vec3 origin = projectile.getPosition(pt).add(0, projectile.getBbHeight() * 0.5, 0);
            Vec3 look = projectile.getViewVector(pt);
            // Anchor on the caster when there is one.
            Entity owner = mist.getOwner();
            if (owner != null) {
                // With an owner, both position and direction follow the caster, so the vortex
                // turns with their view rather than with the projectile.
                origin = owner.getPosition(pt).add(0, owner.getBbHeight() * 0.6, 0);
                look = owner.getViewVector(pt);
            }
            // A near-zero look vector cannot be normalized into a usable axis, so nothing is drawn
            // for that frame.
            if (look.lengthSqr() < 1.0E-4) continue;
            Vec3 dir = look.normalize();
            // Fades out over the end of the projectile's life.
            float lifeT = clamp01((Math.max(1, mist.getLife()) - mist.getAge()) / 29.0F);
            float inflate = clamp01(localAge / 10.0F);
            // Reach is at least 3 and shrinks to 30 percent as life runs out; with range 8, full
            // inflation and lifeT 1 it is 8, and at lifeT 0 it is 2.4.
            float reach = Math.max(3.0f, mist.getAttackingRange()) * inflate * (0.3f + 0.7f * lifeT);
            // In first person, pieces close to the camera fade out.
            boolean dissolve = (owner == client.player || hideNativeMist(projectile))
                    && client.options.getCameraType().isFirstPerson();
            float[] dark = mistColor(projectile, false);
            float[] bright = mistColor(projectile, true);
            // Side and up form a basis around the axis; crossing with world up degenerates when
            // looking straight up or down, so a fixed X axis is used instead.
            Vec3 side0 = dir.cross(new Vec3(0, 1, 0));
            if (side0.lengthSqr() < 1.0E-4) side0 = new Vec3(1, 0, 0);
            Vec3 side = side0.normalize();
            Vec3 up = side.cross(dir).normalize();
            // Seeding from the entity id gives each mist the same particle layout every frame,
            // which keeps the per-particle phases stable.
            RandomSource rnd = RandomSource.create(entry.getKey() * 31L);
            // Swirling smoke and glints streaming back toward the origin.
            int particles = Math.max(16, Math.round(70.0f * d));
            for (int k = 0; k < particles; k++) {
                float phase = rnd.nextFloat();
                float ang = rnd.nextFloat() * Mth.TWO_PI;
                float spread = 0.3f + 0.7f * rnd.nextFloat();
                boolean glint = rnd.nextFloat() < 0.22f;
                // t falls from 1 to 0 over time and wraps, so each particle travels from the far
                // end back to the origin; phase staggers them along the axis.
                float t = 1.0f - (localAge * 0.035f + phase) % 1.0f;
                float off = reach * t;
                float r = (0.35f + off * 0.42f) * spread;
                float swirl = ang + localAge * 0.18f * (1.2f - t);
                Vec3 p = origin.add(dir.scale(off)).add(side.scale(Mth.cos(swirl) * r))
                        .add(up.scale(Mth.sin(swirl) * r));
                // When dissolving, pieces closer than 2.2 blocks to the camera are invisible and
                // reach full opacity at 5.2 blocks.
                float b = dissolve ? clamp01((float) (p.distanceTo(ctx.cam) - 2.2) / 3.0f) : 1f;
                // The sine makes particles fade in at the far end and out at the origin, since it
                // is zero at t 0 and t 1.
                float a = Mth.sin(t * Mth.PI) * lifeT * b;
                if (a <= 0.01f) continue;
                if (glint)
                    billboard(ctx, GLOW, true, p, 0.1f + 0.12f * a, 0, bright[0], bright[1], bright[2], 0.9f * a);
                else
                    billboard(ctx, SMOKE, false, p, 0.5f + off * 0.16f, swirl, dark[0], dark[1], dark[2], 0.6f * a);
            }
            // Helices of feelers along the axis.
            for (int arm = 0; arm < 4; arm++) {
                Vec3 prev = null;
                // Seventeen points give sixteen segments; the first point only seeds prev.
                for (int j = 0; j <= 16; j++) {
                    float t = j / 16f;
                    float off = reach * t;
                    // The four arms are offset by about a quarter turn each, twist along the axis
                    // by t and spin over time.
                    float ang = arm * 1.571f + t * 7.0f - localAge * 0.25f;
                    float r = (0.25f + off * 0.38f);
                    Vec3 c = origin.add(dir.scale(off)).add(side.scale(Mth.cos(ang) * r)).add(up.scale(Mth.sin(ang) * r));
                    if (prev != null) {
                        float b = dissolve ? clamp01((float) (c.distanceTo(ctx.cam) - 2.5) / 3.0f) : 1f;
                        beam(ctx, prev, c, 0.09f + 0.05f * t, bright[0], bright[1], bright[2], 0.5f * lifeT * b * (1 - t * 0.5f));
                    }
                    prev = c;
                }
            }
            // Rings rolling along the axis toward the origin.
            for (int i = 0; i < 5; i++) {
                // Five rings spaced a fifth of the cycle apart, each moving from reach back to the
                // origin like the particles.
                float t = 1 - ((localAge * 0.03f + i / 5f) % 1f);
                float off = reach * t;
                Vec3 c = origin.add(dir.scale(off));
                float b = dissolve ? clamp01((float) (c.distanceTo(ctx.cam) - 3.0) / 3.0f) : 1f;
                float a = Mth.sin(t * Mth.PI) * lifeT * b;
                // Each ring is drawn twice, a dark base and a slightly larger bright layer
                // spinning the other way.
                disc(ctx, RING, false, c, dir, 0.4f + off * 0.42f, localAge * 0.1f + i, dark[0], dark[1], dark[2], 0.65f * a);
                disc(ctx, RING, true, c, dir, 0.42f + off * 0.43f, -localAge * 0.12f + i, bright[0], bright[1], bright[2], 0.35f * a);
            }
        }
    }

    /** Aim preview: rings along the look vector and at the target point, sized by the charge. */
    private static void aimPreview(Ctx ctx, Entity caster, SkillFxPayload fx, float pt, float time) {
        Vec3 eye = caster.getEyePosition(pt);
        Vec3 look = caster.getViewVector(pt);
        // The seed carries two values; for example 100050 gives chargeRatio 0.5 with aiming true,
        // and 250 gives 2.5 with aiming false.
        float chargeRatio = (fx.seed() % 100_000L) / 100.0f;
        boolean aiming = fx.seed() >= 100_000L;
        Vec3 hit = eye.add(look.scale(fx.target()));
        // Only when not aiming is the preview point pulled back to the first solid block along the
        // ray; when aiming it stays at the full target distance.
        if (!aiming) {
            BlockHitResult ray = caster.level().clip(new ClipContext(eye, hit, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster));
            if (ray.getType() != HitResult.Type.MISS) hit = ray.getLocation();
        }
        double range = hit.distanceTo(eye);
        float chargedRadius = 12.0f * chargeRatio;
        // The aiming radius grows with charge but is capped at 40, reached once chargeRatio is
        // about 2.22.
        float fullRadius = Math.min(40.0f, 18.0f * chargeRatio);
        float pulse = 0.5f + 0.5f * Mth.sin(time * 0.3f);
        float red = 1.0f, green = aiming ? 0.30f : 0.60f, blue = aiming ? 0.35f : 0.90f;
        // Guide rings start 6 blocks from the eye and repeat every 8 blocks until just short of
        // the target point.
        for (double depth = 6.0; depth < range; depth += 8.0)
            disc(ctx, RING, true, eye.add(look.scale(depth)), look, chargedRadius, (float) depth * 0.1f,
                    red, green, blue, 0.12f + 0.08f * pulse);
        // Two rings mark the target: a flat horizontal one and one facing along the look
        // direction, turning in opposite directions.
        disc(ctx, RING, true, hit, new Vec3(0, 1, 0), aiming ? fullRadius : chargedRadius * 1.5f, time * 0.05f,
                red, green, blue, 0.35f + 0.2f * pulse);
        disc(ctx, RING, true, hit, look, aiming ? fullRadius * 0.8f : chargedRadius, -time * 0.05f,
                red, green, blue, 0.25f + 0.15f * pulse);
    }

    /**
     * Nova beam: layered column, sparks, corkscrews, star flares and the final blast at the tip.
     */
    private static void nova(Ctx ctx, Fx live, float localAge, float partialTick) {
        SkillFxPayload fx = live.p;
        Minecraft client = Minecraft.getInstance();
        boolean hit = fx.target() == 1;
        boolean ex = fx.b() > 1.4f;
        // Emitter origin and direction are captured once, on the first frame the caster is loaded.
        if (live.last[0] == null) {
            Entity caster = client.level.getEntity(fx.source());
            if (caster == null) return;
            Vec3 capturedLook = caster.getViewVector(partialTick);
            boolean first = caster == client.player && client.options.getCameraType().isFirstPerson()
                    && !NovaCinematic.active();
            live.last[1] = capturedLook;
            // In the caster's own first-person view the origin is pushed 3 blocks ahead instead of
            // 1, keeping the column out of the camera.
            live.last[0] = caster.getEyePosition(partialTick).add(capturedLook.scale(first ? 3.0 : 1.0)).subtract(0, 0.2, 0);
        }
        // The caster is looked up again every frame and may be null here, which limits only the
        // parts that check for it.
        Entity caster = client.level.getEntity(fx.source());
        float[] base = auraRgb(caster);
        // Lighter variant of the aura palette.
        float[] glow = lighten(base, 0.55f);
        // Darker shade for the outer corona.
        float[] glowDeep = {base[0] * 0.70f, base[1] * 0.35f, Math.min(1.0f, base[2] * 0.9f + 0.10f)};
        Vec3 origin = live.last[0];
        Vec3 dir = live.last[1];
        float len = Math.max(4.0f, fx.a());
        // When ex is set, b above 1.5 maps to charge, so b 2.0 gives c01 0.5; between 1.4 and 1.5
        // c01 is 0.
        float c01 = ex ? clamp01(fx.b() - 1.5f) : clamp01(fx.b());
        float ttl = fx.duration();
        // A hit fades over its last 3 ticks, otherwise over 14; for example ttl 40 at local age 33
        // gives 7/14, so fade is 0.5.
        float fade = hit ? clamp01((ttl - localAge) / 3.0f) : clamp01((ttl - localAge) / 14.0f);
        // The column extends over the first ticks, or is drawn whole on a hit.
        float deploy = hit ? 1f : clamp01(localAge / (ex ? 8.0f : 5.0f));
        // The tip grows with deploy, reaching full length after 5 ticks, or 8 when ex is set.
        Vec3 tip = origin.add(dir.scale(len * deploy));
        // Scale factor from count().
        float apo = fx.count() > 0 ? Mth.clamp(fx.count() / 25.0f, 0.5f, 3.5f) : 1f;
        // apo is count/25 clamped to 0.5..3.5, so count 50 gives 2.0 and count 10 gives 0.5; with
        // c01 0.5 and apo 1 baseR is 8.5.
        float baseR = (5.0f + 7.0f * c01) * apo;
        float time = ticks + partialTick;
        float pulse = 1.0f + 0.08f * Mth.sin(time * 1.4f) + 0.04f * Mth.sin(time * 3.7f);
        float amp = hit ? 0.5f : 1.0f;
        float d = ProgressionClientConfig.density();
        // Column: from the outer corona to a white core.
        beam(ctx, origin, tip, baseR * 2.6f * pulse * fade, glowDeep[0], glowDeep[1], glowDeep[2], 0.30f * fade * amp);
        // The five layers go from widest and faintest to narrowest and most opaque, and only the
        // outer two pulse in width.
        beam(ctx, origin, tip, baseR * 1.75f * pulse * fade, base[0], base[1] * 0.80f, base[2], 0.55f * fade * amp);
        beam(ctx, origin, tip, baseR * 1.05f * fade, base[0], base[1], base[2], 0.75f * fade * amp);
        beam(ctx, origin, tip, baseR * 0.55f * fade, glow[0], glow[1], glow[2], 0.90f * fade * amp);
        beam(ctx, origin, tip, baseR * 0.22f * fade, 1f, 1f, 1f, fade * amp);
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0E-4) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up = side.cross(dir).normalize();
        // The same seed is used every frame; sparks use four draws each and flares continue on the
        // same stream, so changing the spark count or density shifts the flare positions.
        RandomSource rnd = RandomSource.create(fx.seed());
        // Thin sparks streaming along the column.
        int rays = Math.round((ex ? 22 : 12) * d);
        for (int k = 0; k < rays; k++) {
            float ang = rnd.nextFloat() * Mth.TWO_PI;
            float off = baseR * (0.3f + rnd.nextFloat() * 0.55f);
            // Each spark slides along the column at its own speed and wraps back to the origin.
            float t0 = (rnd.nextFloat() + time * (0.09f + rnd.nextFloat() * 0.05f)) % 1f;
            float t1 = Math.min(1f, t0 + 0.14f);
            // Sparks past the current tip are skipped, and the end point is capped at deploy so no
            // spark passes the tip.
            if (t0 > deploy) continue;
            Vec3 rt = side.scale(Mth.cos(ang) * off).add(up.scale(Mth.sin(ang) * off));
            beam(ctx, origin.add(dir.scale(len * t0)).add(rt), origin.add(dir.scale(len * Math.min(t1, deploy))).add(rt),
                    0.12f * apo, glow[0], glow[1], glow[2], 0.8f * fade * amp);
        }
        // Tight energy corkscrews wrapped around the axis.
        int arms = ex ? 4 : 2;
        for (int arm = 0; arm < arms; arm++) {
            Vec3 prev = origin;
            for (int j = 1; j <= 48; j++) {
                // t is scaled by deploy, so the corkscrew always ends at the current tip as the
                // column grows.
                float t = j / 48f * deploy;
                // Arms are spread evenly around the axis, twist with distance and rotate over
                // time.
                float ang = arm * Mth.TWO_PI / arms + t * len * 0.5f - time * 0.55f;
                float r = baseR * (0.95f + 0.10f * Mth.sin(t * 20f + time));
                Vec3 c = origin.add(dir.scale(len * t)).add(side.scale(Mth.cos(ang) * r)).add(up.scale(Mth.sin(ang) * r));
                beam(ctx, prev, c, 0.22f * apo * (1f + c01) * fade, glow[0], glow[1], glow[2], 0.6f * fade * amp);
                prev = c;
            }
        }
        // Small star flares scattered along the column.
        int flareCount = Math.round((ex ? 16 : 9) * d);
        for (int k = 0; k < flareCount; k++) {
            // Flares drift slowly along the column and are skipped beyond the deployed length.
            float t = (rnd.nextFloat() + time * 0.03f) % 1f;
            if (t > deploy) continue;
            float ang = rnd.nextFloat() * Mth.TWO_PI;
            float r = baseR * (1.1f + rnd.nextFloat() * 0.8f);
            float twinkle = 0.5f + 0.5f * Mth.sin(time * 0.8f + k * 1.9f);
            Vec3 c = origin.add(dir.scale(len * t)).add(side.scale(Mth.cos(ang) * r)).add(up.scale(Mth.sin(ang) * r));
            starFlare(ctx, c, (0.5f + 0.6f * twinkle) * Math.min(2f, apo), time * 0.05f + k, glow[0], glow[1], glow[2],
                    0.8f * twinkle * fade * amp);
        }
        // Own first person view: a smaller, fainter emitter flare.
        boolean fp = caster == client.player && client.options.getCameraType().isFirstPerson()
                && !NovaCinematic.active();
        // In the first-person case the flare is capped at 2.5 and drawn at lower alpha so it does
        // not fill the view.
        float emitterFp = baseR * (hit ? 0.9f : 1.5f) * pulse;
        if (fp) {
            starFlare(ctx, origin, Math.min(emitterFp, 2.5f), time * 0.03f, glow[0], glow[1], glow[2], 0.25f * fade * amp);
        } else {
            starFlare(ctx, origin, emitterFp, time * 0.03f, glow[0], glow[1], glow[2], 0.85f * fade * amp);
        }
        if (!hit && !fp) {
            // Propagating shock waves sliding along the axis.
            for (int r = 0; r < 8; r++) {
                // Eight rings spaced an eighth of a cycle apart, limited to the deployed part of
                // the column.
                float off = ((localAge * 0.06f + r / 8f) % 1f) * deploy;
                disc(ctx, RING, true, origin.add(dir.scale(len * off)), dir, baseR * (1.2f + 0.5f * off), localAge * 0.2f,
                        base[0], base[1] + 0.1f, base[2], 0.55f * fade);
            }
            // Launch waves: concentric rings that expand and fade one after another.
            for (int r = 0; r < (ex ? 5 : 3); r++) {
                // Ring r starts 3r ticks in and lives for 14 ticks, moving out from 2 to 12
                // blocks; ring 2 shows from age 6 to 20, and both ends are excluded.
                float phaseR = clamp01((localAge - r * 3.0f) / 14.0f);
                if (phaseR <= 0 || phaseR >= 1) continue;
                disc(ctx, RING, true, origin.add(dir.scale(2.0f + phaseR * 10.0f)), dir, baseR * (0.8f + 2.2f * phaseR), 0,
                        glow[0], glow[1], glow[2], 0.8f * (1f - phaseR));
            }
        }
        // Crackling arcs around the column for the extended or highly charged variants.
        if (ex || c01 > 0.6f) {
            // Reseeding from time/2 changes the arc layout every two ticks while staying fixed in
            // between, which produces the flicker.
            RandomSource tu = RandomSource.create(fx.seed() + (long) (time / 2f));
            int puffs = ex ? 7 : 3;
            for (int p = 0; p < puffs; p++) {
                float ph = tu.nextFloat() * deploy;
                float ang = tu.nextFloat() * Mth.TWO_PI;
                Vec3 c = origin.add(dir.scale(len * ph)).add(side.scale(Mth.cos(ang) * baseR * 1.1f))
                        .add(up.scale(Mth.sin(ang) * baseR * 1.1f));
                for (int s = 0; s < 8; s++) {
                    Vec3 n = c.add(dir.scale(2.0f + tu.nextFloat() * 3.0f))
                            .add(side.scale((tu.nextFloat() - 0.5) * baseR * 0.6)).add(up.scale((tu.nextFloat() - 0.5) * baseR * 0.6));
                    beam(ctx, c, n, 0.12f * apo, glow[0], glow[1], glow[2], 0.85f * fade);
                    c = n;
                }
            }
        }
        // Expanding ground rings under the caster.
        if (!hit && caster != null) {
            // Ground rings grow and fade over the first 20 ticks, ending 16 blocks wide, or 40
            // when ex is set.
            float land = clamp01(localAge / 20.0f);
            Vec3 feet = caster.getPosition(partialTick).add(0, 0.15, 0);
            disc(ctx, RING, true, feet, new Vec3(0, 1, 0), 2f + (ex ? 40f : 16f) * land, localAge * 0.05f,
                    base[0], base[1] + 0.2f, base[2], 0.7f * (1f - land));
            disc(ctx, RING, false, feet, new Vec3(0, 1, 0), 1.5f + (ex ? 34f : 13f) * land, 0f,
                    0.10f, 0.05f, 0.08f, 0.5f * (1f - land));
        }
        // Hit: a smaller flash at the tip only.
        if (hit) {
            billboard(ctx, GLOW, true, tip, baseR * 1.6f, time * 0.05f, base[0], base[1], base[2], 0.5f * fade);
            starFlare(ctx, tip, baseR * 1.4f, -time * 0.04f, glow[0], glow[1], glow[2], 0.5f * fade);
            return;
        }
        // Fully deployed: explosion at the tip.
        if (deploy >= 1f) {
            // The blast starts 5 ticks in and runs its course over 25 ticks, or 40 when ex is set;
            // a hit returned above and never reaches this.
            float boom = clamp01((localAge - 5f) / (ex ? 40f : 25f));
            float boomR = (12f + 28f * c01) * apo;
            billboard(ctx, GLOW, true, tip, boomR * (0.4f + 0.8f * boom), localAge * 0.05f, base[0], base[1], base[2], 0.75f * (1f - boom));
            billboard(ctx, GLOW, true, tip, boomR * 0.35f, 0f, 1f, 0.95f, 0.95f, 0.8f * (1f - boom));
            starFlare(ctx, tip, boomR * (0.6f + 0.6f * boom), localAge * 0.02f, glow[0], glow[1], glow[2], 0.9f * (1f - boom));
            disc(ctx, RING, true, tip, new Vec3(0, 1, 0), boomR * (0.3f + boom), 0f, base[0], base[1] + 0.15f, base[2], 0.8f * (1f - boom));
            disc(ctx, RING, true, tip, dir, boomR * (0.25f + 0.9f * boom), 0f, glow[0], glow[1], glow[2], 0.7f * (1f - boom));
            disc(ctx, RING, true, tip, side, boomR * (0.2f + 0.8f * boom), 0f, base[0], base[1] + 0.25f, base[2], 0.6f * (1f - boom));
            // XOR with a constant gives the blast its own random stream, separate from the spark
            // and flare sequence.
            RandomSource blast = RandomSource.create(fx.seed() ^ 0x5DEECE66DL);
            for (int k = 0; k < Math.round((ex ? 18 : 10) * d); k++) {
                Vec3 bd = new Vec3(blast.nextFloat() - 0.5, blast.nextFloat() * 0.8 - 0.1, blast.nextFloat() - 0.5).normalize();
                float len2 = boomR * (0.3f + 1.1f * boom) * (0.6f + 0.4f * blast.nextFloat());
                beam(ctx, tip.add(bd.scale(len2 * 0.35)), tip.add(bd.scale(len2)), 0.35f * apo * (1f - boom),
                        glow[0], glow[1], glow[2], 0.8f * (1f - boom));
            }
            if (ex) {
                // Rising stack of glows above the tip.
                for (int k = 0; k < 6; k++) {
                    // Glow k rises at most k/5 of 1.2 boomR above the tip; each starts slightly
                    // later as k grows and stops once its clamp reaches 1.
                    Vec3 c = tip.add(0, boomR * 1.2f * clamp01(boom * 1.4f - k * 0.08f) * (k / 5f), 0);
                    billboard(ctx, GLOW, true, c, boomR * (0.35f + 0.25f * k / 5f), time * 0.02f,
                            base[0], base[1] + 0.2f, base[2], 0.45f * (1f - boom));
                }
                // Rising horizontal shock ring.
                disc(ctx, RING, true, tip.add(0, boomR * 1.1f * boom, 0), new Vec3(0, 1, 0), boomR * (0.6f + 1.4f * boom), 0f,
                        glow[0], glow[1], glow[2], 0.6f * (1f - boom));
            }
        }
    }

}

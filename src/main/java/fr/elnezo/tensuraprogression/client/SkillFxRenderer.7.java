/*
 * Draws the client-side visuals for skill effects described by a SkillFxPayload, one static
 * routine per effect style. Each routine takes a Ctx holding the pose, buffers and camera, an Fx
 * wrapping the payload, the effect's age in ticks and the partial tick pt. It resolves world
 * positions through anchor, returns early when that yields null, and then composes the picture
 * from billboard, disc, beam and starFlare calls. Animation reads age for the effect's own
 * timeline and the shared ticks counter plus pt for continuous motion. Random layouts are reseeded
 * from the payload seed every frame, so the same shapes reappear on each redraw.
 */
package fr.elnezo.tensuraprogression.client;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Client-side renderer for skill effects.
 */
@EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT)
public final class SkillFxRenderer {

    /**
     * Texture locations built through TensuraProgressionAddon.id: GLOW is drawn as soft sprites
     * and RING as flat discs.
     */
    static final ResourceLocation GLOW = TensuraProgressionAddon.id("textures/fx/glow.png");
    static final ResourceLocation RING = TensuraProgressionAddon.id("textures/fx/ring.png");

    /**
     * Per-effect state: the payload p plus the start and last values held alongside it.
     */
    record Fx(SkillFxPayload p, long start, Vec3[] last) {}

    /**
     * Shared tick counter that, with pt added, drives motion that keeps going regardless of an
     * effect's age, such as spins, flutter and bobbing.
     */
    static long ticks;

    /**
     * Bundles the per-frame render targets so every draw helper receives the same pose, buffer
     * source, camera position and camera.
     */
    record Ctx(PoseStack.Pose pose, MultiBufferSource.BufferSource buffers, Vec3 cam, Camera camera) {}

    /**
     * Rising spiral column over the source, with a ground ring and an upward beam, all fading out
     * as age nears the payload duration.
     */
    private static void transform(Ctx ctx, Fx fx, float age, float pt) {
        SkillFxPayload p = fx.p;
        Vec3 base = anchor(fx, 1, p.source(), pt, false);
        if (base == null) return;
        // A count of exactly 1 selects the cool blue-white palette below, and any other count the
        // warm gold one.
        boolean zephex = p.count() == 1;
        float radius = Math.max(1f, p.a());
        float hold = p.duration();
        // Fades out over the last ten ticks: with a duration of 40 and an age of 35, alpha is (40
        // - 35) / 10 = 0.5.
        float alpha = clamp01((hold - age) / 10f);
        float spin = clamp01(age / hold);

        float[] rgb = zephex ? new float[]{0.7f, 0.85f, 1f} : new float[]{1f, 0.8f, 0.35f};

        // Rising particle column spiralling up a narrowing funnel.
        int n = 28;
        for (int i = 0; i < n; i++) {
            float sq = i / (float) n;
            // Each particle's phase is offset by its index and wraps with % 1, so it restarts at
            // the ground. For example, sq = 0.5 and spin = 0.5 give 0.8 + 0.5 = 1.3, which wraps
            // to 0.3.
            float rise = ((spin * 1.6f) + sq) % 1f;
            float height = rise * radius * 1.8f;
            float a = sq * Mth.TWO_PI * 3f + age * 0.35f;
            // Narrows the funnel with height: with radius 2, sway is 0.9 * 2 = 1.8 at the base and
            // 0.6 * 2 = 1.2 at the top height of 3.6.
            float sway = radius * (0.9f - 0.3f * (height / (radius * 1.8f)));
            Vec3 point = base.add(Mth.cos(a) * sway, height, Mth.sin(a) * sway);
            billboard(ctx, GLOW, true, point, 0.25f + 0.1f * radius, 0f,
                    rgb[0], rgb[1], rgb[2], 0.8f * alpha);
        }

        // Expanding ground disc + upward beam.
        float grow = 0.5f + 2.5f * spin;
        disc(ctx, RING, true, base.add(0, 0.08, 0), new Vec3(0, 1, 0), radius * grow, 0f,
                rgb[0], rgb[1], rgb[2], 0.8f * (1f - spin));
        beam(ctx, base, base.add(0, radius * 2.2, 0), radius * 1.2f * alpha * (1f - spin),
                rgb[0], rgb[1], rgb[2], 0.4f * alpha);
    }

    /**
     * Aura: streaks sweeping back and up from behind the holder's shoulders,
     * following the body's yaw.
     */
    private static void aura(Ctx ctx, Fx fx, float age, float pt) {
        SkillFxPayload p = fx.p;
        Vec3 base = anchor(fx, 1, p.source(), pt, false);
        if (base == null) return;
        var minecraft = Minecraft.getInstance();
        Entity holder = minecraft.level.getEntity(p.source());

        float height = holder == null ? 1.8f : holder.getBbHeight();
        // Fades in over the first 4 ticks and out over the last 6 of the duration.
        float alpha = clamp01(age / 4f) * clamp01((p.duration() - age) / 6f);
        RandomSource rng = RandomSource.create(p.seed());
        int tint = BattleFormRenderer.auraColor(holder);
        float rr = tint < 0 ? 1f : ((tint >> 16) & 0xFF) / 255f;
        float gg = tint < 0 ? 0.4f : ((tint >> 8) & 0xFF) / 255f;
        float bb = tint < 0 ? 0.85f : (tint & 0xFF) / 255f;

        // Only drawn while the holder is present and not awakened.
        if (holder == null || BattleFormRenderer.isAwakened(holder.getUUID())) return;

        // Interpolates between the previous and current body yaw by pt so the streaks turn
        // smoothly between ticks. Living entities use their body rotation and other entities fall
        // back to their plain yaw.
        float bodyYaw = (float) Math.toRadians(-Mth.rotLerp(pt,
                holder instanceof LivingEntity l1 ? l1.yBodyRotO : holder.yRotO,
                holder instanceof LivingEntity l2 ? l2.yBodyRot : holder.getYRot()));
        Vec3 fwd = new Vec3(Mth.cos(bodyYaw), 0, -Mth.sin(bodyYaw));
        // side is perpendicular to fwd in the horizontal plane. After the -0.25 scale it points a
        // quarter block along (sin, 0, cos) of the yaw.
        Vec3 side = new Vec3(-Mth.sin(bodyYaw), 0, -Mth.cos(bodyYaw)).scale(-0.25);

        // Four streaks per shoulder, each swept back and fanned out, with a
        // gentle shared flutter.
        Vec3 shoulder = base.add(0, height * 0.72, 0).add(side);
        float flutter = Mth.sin((ticks + pt) * 0.25f) * 0.25f;
        // sign takes only the values -1 and +1, so each set of four streaks is mirrored along the
        // fwd axis from the same shoulder origin.
        for (int sign = -1; sign <= 1; sign += 2) {
            Vec3 origin = shoulder;
            for (int i = 0; i < 4; i++) {
                float back = 1.2f + 0.15f * i;
                // Streaks droop further with each index: sink runs from 0.9 for i = 0 down to
                // -0.45 for i = 3, all shifted together by flutter in the range ±0.25.
                float sink = 0.9f - 0.45f * i + flutter;
                float parting = 0.45f + 0.32f * i;
                Vec3 flame = origin.add(fwd.scale(sign * back))
                        .add(0, sink, 0).add(side.scale(parting * 2));
                beam(ctx, origin, flame, 0.14f, 1f, 0.45f, 0.85f, 0.55f * alpha);
                // Glow at the tip of each streak.
                billboard(ctx, GLOW, true, flame, 0.18f, 0,
                        1f, 0.75f, 0.95f, 0.7f * alpha);
            }
        }
    }

    /** Conqueror's Haki: a violet burst plus expanding rings. */
    private static void haki(Ctx ctx, Fx fx, float age, float pt) {
        SkillFxPayload p = fx.p;
        Vec3 base = anchor(fx, 1, p.source(), pt, false);
        if (base == null) return;
        float radius = Math.max(4f, p.a());
        float hold = p.duration();

        for (int wave = 0; wave < 4; wave++) {
            // Waves start 3 ticks apart and each spans 70% of the duration. With a duration of 40,
            // wave 2 at age 20 has phase (20 - 6) / 28 = 0.5.
            float phase = clamp01((age - wave * 3f) / (hold * 0.7f));
            // Rings are drawn only while a wave is strictly between its start and its end.
            if (phase <= 0 || phase >= 1) continue;
            float inv = 1f - phase;
            disc(ctx, RING, true, base.add(0, 0.1 + wave * 0.03, 0), new Vec3(0, 1, 0),
                    0.8f + radius * phase, age * 0.05f, 1f, 0.35f, 0.8f, 0.85f * inv);
            disc(ctx, RING, false, base.add(0, 0.12, 0), new Vec3(0, 1, 0),
                    0.6f + radius * 0.95f * phase, 0f, 0.25f, 0.05f, 0.2f, 0.6f * inv);
            // Tilted ring around the body.
            disc(ctx, RING, true, base.add(0, 1.2, 0),
                    new Vec3(0, 1, 0).add(Mth.sin(wave) * 0.4, 0, Mth.cos(wave) * 0.4),
                    0.6f + radius * 0.7f * phase, 0f, 1f, 0.6f, 0.9f, 0.5f * inv);
        }
        // The central glow grows and fades over the first ten ticks.
        float glow = clamp01(1f - age / 10f);
        billboard(ctx, GLOW, true, base.add(0, 1.0, 0), 2f + 3f * (1f - glow), 0f,
                1f, 0.5f, 0.9f, 0.6f * glow);
    }

    /**
     * Starfall: a comet arcs from the caster over a raised control point
     * and falls onto the target, then bursts there.
     */
    private static void starfall(Ctx ctx, Fx fx, float age, float pt) {
        SkillFxPayload p = fx.p;
        Vec3 caster = anchor(fx, 0, p.source(), pt, true);
        // Both ends of the arc use the shown anchor call with slots 0 and 1. The comet is skipped
        // if either end cannot be resolved.
        Vec3 dup = anchor(fx, 1, p.target(), pt, true);
        if (caster == null || dup == null) return;
        var minecraft = Minecraft.getInstance();
        Entity holder = minecraft.level.getEntity(p.source());
        float[] rgb = auraRgb(holder);
        float[] lite = lighten(rgb, 0.55f);

        float fall = Math.max(2f, p.a());
        // Flight progress. With fall = 10 and age = 5, h is 0.5 and the comet is halfway along the
        // curve. The strike branch begins once h reaches 1.
        float h = clamp01(age / fall);
        float time = ticks + pt;
        RandomSource rng = RandomSource.create(p.seed());

        // This is the first draw from the seeded generator. The strike branch's five directions
        // come from the draws after it, so changing the draw order moves every spark.
        float bend = (rng.nextFloat() - 0.5f) * 6f;
        // The control point sits above the midpoint, raised 6 plus 30% of the span: two ends 20
        // apart lift it 12 blocks. bend shifts x and z in opposite directions by the same amount.
        Vec3 hang = caster.add(dup).scale(0.5)
                .add(bend, 6 + caster.distanceTo(dup) * 0.3, -bend);
        Vec3 star = arc(caster, hang, dup, h);

        if (h < 1f) {
            // Heading taken from two samples a hair apart along the curve,
            // with a local frame (u, v) built around it.
            Vec3 ahead = arc(caster, hang, dup, Math.min(1f, h + 0.02f));
            Vec3 tail = ahead.subtract(star);
            // Falls back to straight down when the two samples coincide, which would otherwise
            // normalize a near-zero vector.
            if (tail.lengthSqr() < 1e-6) tail = new Vec3(0, -1, 0);
            Vec3 down = tail.normalize();
            Vec3 u = down.cross(new Vec3(0, 1, 0));
            // A near-vertical heading crossed with the up axis gives almost nothing, so the x axis
            // is used instead to keep the frame (u, v) valid.
            if (u.lengthSqr() < 1e-4) u = new Vec3(1, 0, 0);
            u = u.normalize();
            Vec3 v = u.cross(down).normalize();
            // Two spiral arms trailing the comet along the curve.
            for (int arm = 0; arm < 2; arm++) {
                Vec3 prev = star;
                for (int s = 1; s <= 10; s++) {
                    // Clamped at the start of the curve, so early in the flight the trail points
                    // bunch up at the caster.
                    float behind = Math.max(0, h - s * 0.03f);
                    // Adding arm * PI puts the two arms on opposite sides of the curve.
                    float spin = time * 0.6f + s * 0.7f + arm * Mth.PI;
                    // The spiral tightens along the trail: wind is 0.35 * 10 / 11 ≈ 0.32 at s = 1
                    // and 0.35 / 11 ≈ 0.03 at s = 10.
                    float wind = 0.35f * (1f - s / 11f);
                    Vec3 pos = arc(caster, hang, dup, behind)
                            .add(u.scale(Mth.cos(spin) * wind))
                            .add(v.scale(Mth.sin(spin) * wind));
                    beam(ctx, prev, pos, 0.28f * (1f - s / 11f), rgb[0], rgb[1], rgb[2],
                            0.8f * (1f - s / 11f));
                    prev = pos;
                }
            }
            // White core trail, orbiting flares and a bright star at the head.
            Vec3 prev = star;
            for (int s = 1; s <= 8; s++) {
                Vec3 pos = arc(caster, hang, dup, Math.max(0, h - s * 0.035f));
                beam(ctx, prev, pos, 0.12f * (1f - s / 9f), 1f, 1f, 1f,
                        0.9f * (1f - s / 9f));
                prev = pos;
            }
            for (int i = 0; i < 3; i++) {
                float a = time * 0.5f + i * Mth.TWO_PI / 3f;
                starFlare(ctx, star.add(u.scale(Mth.cos(a) * 0.8)).add(v.scale(Mth.sin(a) * 0.8)),
                        0.35f, time * 0.1f, lite[0], lite[1], lite[2], 0.8f);
            }
            billboard(ctx, GLOW, true, star, 1.1f, age * 0.3f, rgb[0], rgb[1], rgb[2], 0.75f);
            starFlare(ctx, star, 1.3f + 0.15f * Mth.sin(time * 1.3f), time * 0.08f,
                    lite[0], lite[1], lite[2], 0.95f);
        } else {
            // Strike.
            float k = clamp01((age - fall) / 12f);
            float inv = 1f - k;
            billboard(ctx, GLOW, true, dup, 1.4f + 3f * k, 0,
                    rgb[0], rgb[1], rgb[2], 0.9f * inv);
            billboard(ctx, GLOW, true, dup, 0.8f + 0.8f * k, 0,
                    1f, 1f, 1f, inv);
            starFlare(ctx, dup, 2.2f + 3.5f * k, k * 0.6f, lite[0], lite[1], lite[2], inv);
            disc(ctx, RING, true, dup, new Vec3(0, 1, 0), 0.5f + 3.5f * k, 0,
                    lite[0], lite[1], lite[2], 0.8f * inv);
            disc(ctx, RING, true, dup, new Vec3(1, 0.4, 0), 0.4f + 2.6f * k, 0,
                    rgb[0], rgb[1] + 0.2f, rgb[2], 0.6f * inv);
            disc(ctx, RING, true, dup, new Vec3(-0.4, 0.3, 1), 0.4f + 2.6f * k, 0,
                    rgb[0], rgb[1] + 0.2f, rgb[2], 0.6f * inv);
            for (int i = 0; i < 5; i++) {
                // A y component between 0 and 0.9 keeps every spark direction at or above the
                // horizontal.
                Vec3 d = new Vec3(rng.nextFloat() - 0.5, rng.nextFloat() * 0.9,
                        rng.nextFloat() - 0.5).normalize();
                Vec3 end = dup.add(d.scale(0.5 + 3.5 * k));
                beam(ctx, dup.add(d.scale(0.3 + 2.4 * k)), end, 0.14f * inv,
                        lite[0], lite[1], lite[2], 0.8f * inv);
                starFlare(ctx, end, 0.4f * inv, k * 2f + i, lite[0], lite[1], lite[2], 0.9f * inv);
            }
            beam(ctx, dup, dup.add(0, 2f + 6f * k, 0), (1.2f + 0.8f * k) * inv,
                    rgb[0], rgb[1], rgb[2], 0.5f * inv);
        }
    }

    /**
     * Golden hexagonal shield around the caster.
     */
    private static void shield(Ctx ctx, Fx fx, float age, float pt) {
        SkillFxPayload p = fx.p;
        Vec3 center = anchor(fx, 0, p.source(), pt, true);
        if (center == null) return;
        var minecraft = Minecraft.getInstance();
        Entity holder = minecraft.level.getEntity(p.source());
        if (holder == null) return;

        float hold = p.duration();
        // Fades in over 8 ticks and out over the last 20 of the duration.
        float fade = clamp01(age / 8f) * clamp01((hold - age) / 20f);
        float t = ticks + pt;
        float radius = 1.25f + 0.05f * Mth.sin(t * 0.15f);
        // Half-height of the prism. For a holder 1.8 tall, h = 1.5, so the prism spans 3 blocks
        // centred on the anchor.
        float h = holder.getBbHeight() * 0.5f + 0.6f;

        // Six-sided prism around the body, slowly turning: posts, rims and a
        // drifting mid band, with a faint glow on each face.
        for (int i = 0; i < 6; i++) {
            float a0 = i * Mth.TWO_PI / 6f + t * 0.02f;
            float a1 = (i + 1) * Mth.TWO_PI / 6f + t * 0.02f;
            Vec3 low0 = center.add(Mth.cos(a0) * radius, -h, Mth.sin(a0) * radius);
            Vec3 low1 = center.add(Mth.cos(a1) * radius, -h, Mth.sin(a1) * radius);
            Vec3 high0 = low0.add(0, 2f * h, 0);
            Vec3 high1 = low1.add(0, 2f * h, 0);
            float twinkle = 0.55f + 0.45f * Mth.sin(t * 0.3f + i);
            beam(ctx, low0, high0, 0.1f, 1f, 0.85f, 0.4f, 0.7f * fade);
            beam(ctx, low0, low1, 0.08f, 1f, 0.9f, 0.5f, 0.6f * fade);
            beam(ctx, high0, high1, 0.08f, 1f, 0.9f, 0.5f, 0.6f * fade);
            // The mid band drifts between 0.4h and 1.6h above the lower rim, with each face offset
            // in phase by its index.
            beam(ctx, low0.add(0, h * (1f + 0.6f * Mth.sin(t * 0.1f + i)), 0),
                    low1.add(0, h * (1f + 0.6f * Mth.sin(t * 0.1f + i)), 0), 0.05f, 1f, 1f, 0.8f,
                    0.5f * fade * twinkle);
            // Midpoint of the lower edge raised by h, which puts each face glow at the prism's mid
            // height.
            Vec3 face = low0.add(low1).scale(0.5).add(0, h, 0);
            billboard(ctx, GLOW, true, face, 0.9f, 0f, 1f, 0.8f, 0.3f, 0.12f * fade);
        }

        // Turning ground ring under the prism.
        disc(ctx, RING, true, center.add(0, -h + 0.05, 0), new Vec3(0, 1, 0),
                radius * 1.6f, t * 0.05f, 1f, 0.85f, 0.4f, 0.6f * fade);

        // Three flares orbiting the prism, bobbing up and down.
        int motes = 3;
        for (int i = 0; i < motes; i++) {
            float a = t * 0.08f + i * Mth.TWO_PI / motes;
            float rr = radius * 1.1f;
            Vec3 mp = center.add(Mth.cos(a) * rr, Mth.sin(t * 0.12f + i) * h * 0.6f, Mth.sin(a) * rr);
            starFlare(ctx, mp, 0.35f, t * 0.1f, 1f, 0.9f, 0.5f, 0.8f * fade);
        }

        // Opening flash: an expanding ring and glow over the first ten ticks.
        if (age < 10f) {
            float k = age / 10f;
            disc(ctx, RING, true, center, new Vec3(0, 1, 0), 0.5f + 5f * k, 0,
                    1f, 0.9f, 0.5f, 0.9f * (1f - k));
            billboard(ctx, GLOW, true, center, 1f + 2f * k, 0, 1f, 0.85f, 0.4f, 0.8f * (1f - k));
        }
    }

    /**
     * Time stop: a violet field opens around the caster with a wavering
     * boundary, clock hands and frozen shards inside.  Other modes are
     * handed to {@link ChampionFx}.
     */
    private static void timeStop(Ctx ctx, Fx fx, float age, float pt) {
        SkillFxPayload p = fx.p;
        // Only a count of exactly 1 is drawn here. Every other count is handled entirely by
        // ChampionFx.timeMode.
        if (p.count() != 1) {
            ChampionFx.timeMode(ctx, fx, age, pt);
            return;
        }
        Vec3 center = anchor(fx, 0, p.source(), pt, true);
        if (center == null) return;
        float radius = Math.max(8f, p.a());
        float time = ticks + pt;
        float open = clamp01(age / 12f);
        float fade = clamp01((p.duration() - age) / 10f);
        // The square root makes the field open fast and then slow down: at open = 0.25, spread is
        // already half the radius.
        float spread = radius * (float) Math.sqrt(open);
        disc(ctx, RING, true, center.add(0, -0.9, 0), new Vec3(0, 1, 0), spread, 0f,
                0.65f, 0.45f, 1f, 0.7f * (1f - open) + 0.25f * fade);

        // Once fully open, a wavering ring marks the field's edge.
        if (open >= 1f) {
            int segs = 48;
            Vec3 prev = null;
            // The loop runs to i == segs so that the last segment returns to angle 2π and closes
            // the ring.
            for (int i = 0; i <= segs; i++) {
                float a = (float) i / segs * Mth.TWO_PI;
                Vec3 pos = center.add(Mth.cos(a) * radius, -0.8 + 0.3 * Mth.sin(time * 0.05f + i),
                        Mth.sin(a) * radius);
                if (prev != null) {
                    beam(ctx, prev, pos, 0.25f, 0.6f, 0.4f, 1f, 0.35f * fade);
                }
                prev = pos;
            }
        }

        // Clock hands: a slow hour hand and a faster minute hand.
        for (int i = 0; i < 2; i++) {
            float a = i == 0 ? time * 0.004f : time * 0.05f;
            float len = i == 0 ? 0.9f : 1.3f;
            beam(ctx, center, center.add(Mth.cos(a) * len, 0, Mth.sin(a) * len),
                    0.06f, 0.8f, 0.7f, 1f, 0.6f * fade);
        }
        disc(ctx, RING, true, center, new Vec3(0, 1, 0), 1.5f, -time * 0.01f,
                0.7f, 0.5f, 1f, 0.5f * fade);

        // Frozen shards scattered inside the field, appearing one by one.
        RandomSource rng = RandomSource.create(p.seed());
        for (int i = 0; i < 40; i++) {
            // Shards are scattered over ±0.7 radius horizontally and from 2 below to 6 above the
            // centre.
            Vec3 shard = center.add((rng.nextDouble() - 0.5) * radius * 1.4, rng.nextDouble() * 8.0 - 2.0,
                    (rng.nextDouble() - 0.5) * radius * 1.4);
            Vec3 dir = new Vec3(rng.nextDouble() - 0.5, rng.nextDouble() - 0.5, rng.nextDouble() - 0.5)
                    .normalize().scale(0.4 + rng.nextDouble() * 0.8);
            // Shards appear 0.3 ticks apart, each over 6 ticks, so shard 39 starts at age 11.7.
            float show = clamp01((age - i * 0.3f) / 6f) * fade;
            // Shards outside the radius are skipped only after all six random draws. Each index
            // therefore keeps the same shard on every frame.
            if (shard.distanceTo(center) > radius) continue;
            beam(ctx, shard, shard.add(dir), 0.05f, 0.85f, 0.75f, 1f, 0.5f * show);
            billboard(ctx, GLOW, true, shard, 0.25f, 0f, 0.7f, 0.5f, 1f, 0.35f * show);
        }
    }

    /** Quadratic bezier. */
    private static Vec3 arc(Vec3 a, Vec3 m, Vec3 b, float h) {
        // Two nested lerps give the curve point: h = 0 returns a, h = 1 returns b, and h = 0.5
        // returns 0.25a + 0.5m + 0.25b.
        Vec3 x = a.lerp(m, h);
        Vec3 y = m.lerp(b, h);
        return x.lerp(y, h);
    }

    /**
     * Single expanding ring over the source.
     */
    private static void eye(Ctx ctx, Fx fx, float age, float pt) {
        SkillFxPayload p = fx.p;
        Vec3 base = anchor(fx, 1, p.source(), pt, false);
        if (base == null) return;
        // Progress over the whole duration: the ring grows from radius 1 to 1 + max(8, a) while
        // fading out linearly.
        float frac = clamp01(age / p.duration());
        disc(ctx, RING, true, base.add(0, 0.2, 0), new Vec3(0, 1, 0),
                1f + Math.max(8f, p.a()) * frac, 0f, 1f, 0.5f, 0.9f, 0.7f * (1f - frac));
    }

}

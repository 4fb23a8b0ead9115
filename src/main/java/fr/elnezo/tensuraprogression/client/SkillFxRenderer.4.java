/*
 * Draws client-side skill effects described by SkillFxPayload: each routine takes an Fx, its age
 * in ticks and the partial tick pt, resolves world positions through anchor, then emits textured
 * discs, camera-facing billboards and beams into the shared Ctx buffers. Payload fields are reused
 * differently per effect: count picks a palette or variant, a and b scale sizes, seed feeds a
 * RandomSource so scattered motes land identically every frame, and duration fixes when the
 * fade-out ends. Entities are looked up in the client level on every call, so each routine falls
 * back to fixed heights or skips a part when an entity is absent.
 */
package fr.elnezo.tensuraprogression.client;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionClientConfig;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Registered on the mod's event bus for the client distribution only, so this class is never
 * loaded on a dedicated server.
 */
@EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT)
public final class SkillFxRenderer {

    /**
     * Texture locations shared by every routine; the boolean passed beside them is chosen per
     * call, not per texture, and RING appears with both values.
     */
    static final ResourceLocation CIRCLE = TensuraProgressionAddon.id("textures/fx/magic_circle.png");
    static final ResourceLocation GLOW = TensuraProgressionAddon.id("textures/fx/glow.png");
    static final ResourceLocation SMOKE = TensuraProgressionAddon.id("textures/fx/smoke.png");
    static final ResourceLocation RING = TensuraProgressionAddon.id("textures/fx/ring.png");

    /**
     * Fx bundles the payload with a start value and a Vec3 array; anchor always receives the whole
     * Fx plus slot 0 with true for the near end of two-ended effects, or slot 1 with false for the
     * main anchor.
     */
    record Fx(SkillFxPayload p, long start, Vec3[] last) {
    }

    /**
     * Shared counter that analysis turns into its ring spin; adding pt gives smooth rotation
     * between ticks regardless of the effect's own age.
     */
    static long ticks;

    /**
     * Per-frame drawing context passed unchanged to every disc, billboard and beam call.
     */
    record Ctx(PoseStack.Pose pose, MultiBufferSource.BufferSource buffers, Vec3 cam, Camera camera) {
    }

    /** Skill cast: magic circles + column of motes (+ a rune disc in front of the caster's eyes for count >= 2). */
    private static void cast(Ctx ctx, Fx fx, float age, float pt) {
        SkillFxPayload m = fx.p();
        Vec3 c = anchor(fx, 1, m.source(), pt, false);
        if (c == null) return;
        float[] col = typeColor(m.count());
        // p runs from 0 toward 1 over the duration; e.g. duration 30 at age 15 gives p 0.5, so
        // fade is 0.5 and the rising ring's radius is 0.6 + 2.2 * 0.5 = 1.7.
        float p = clamp01(age / m.duration());
        float fade = 1.0F - p;
        // The argument reaches 1 at age 6, so the circle's pop-in finishes within the first 6
        // ticks.
        float grow = easeOutBack(clamp01(age / 6.0F));
        // The same count also selects the colour through typeColor, so ritual casts share a
        // palette index of at least 2.
        boolean ritual = m.count() >= 2;

        disc(ctx, CIRCLE, true, c.add(0, 0.05, 0), new Vec3(0, 1, 0), (ritual ? 1.6F : 1.1F) * grow, age * 0.15F, col[0], col[1], col[2], 0.85F * fade);
        disc(ctx, RING, true, c.add(0, 0.06, 0), new Vec3(0, 1, 0), 0.6F + 2.2F * p, 0, col[0], col[1], col[2], 0.7F * fade);

        // Seeding from the payload yields the same sequence each frame, so every mote keeps its
        // angle, radius, climb and size; each iteration draws four values in a fixed order, and
        // reordering them would make motes jump.
        RandomSource rng = RandomSource.create(m.seed());
        int motes = ritual ? 10 : 6;
        for (int i = 0; i < motes; i++) {
            float ang = rng.nextFloat() * Mth.TWO_PI;
            float rad = 0.4F + rng.nextFloat() * 0.6F;
            // Each mote orbits by p * 2 radians over the effect while rising from 0.2 to between
            // 1.7 and 2.7 above the anchor.
            Vec3 at = c.add(Mth.cos(ang + p * 2.0F) * rad, 0.2 + p * (1.5 + rng.nextFloat()), Mth.sin(ang + p * 2.0F) * rad);
            billboard(ctx, GLOW, true, at, 0.12F + 0.08F * rng.nextFloat(), 0, col[0], col[1], col[2], fade);
        }

        if (ritual) {
            // a runic circle facing where the caster looks
            Entity caster = Minecraft.getInstance().level.getEntity(m.source());
            if (caster != null) {
                Vec3 look = caster.getViewVector(pt);
                // The rune sits one block along the view vector from the eyes, and the same vector
                // is its normal so it faces where the caster looks.
                Vec3 head = caster.getEyePosition(pt).add(look.scale(1.0));
                disc(ctx, CIRCLE, true, head, look, 0.7F * grow, -age * 0.25F, col[0], col[1], col[2], 0.8F * fade);
            }
        }
    }

    /** Skill acquired: rising rings, light column, flash above and a ground ripple. */
    private static void acquire(Ctx ctx, Fx fx, float age, float pt) {
        SkillFxPayload m = fx.p();
        Vec3 c = anchor(fx, 1, m.source(), pt, false);
        if (c == null) return;
        float[] col = typeColor(m.count());
        // Fade stays full until the last 10 ticks; e.g. duration 40 at age 35 gives 0.5.
        float fade = clamp01((m.duration() - age) / 10.0F);

        for (int i = 0; i < 4; i++) {
            // Ring i starts 4 ticks after the previous one; ring 2 starts at age 8 and reaches d 1
            // at age 30, 2.65 above the anchor, while rings with d still at zero are skipped.
            float d = clamp01((age - i * 4.0F) / 22.0F);
            if (d <= 0) continue;
            // Radii shrink 1.6, 1.35, 1.1, 0.85 by index and spin direction alternates with
            // parity.
            disc(ctx, RING, true, c.add(0, 0.05 + d * 2.6F, 0), new Vec3(0, 1, 0),
                    (1.6F - 0.25F * i) * easeOutBack(clamp01(d * 3.0F)), age * 0.12F * (i % 2 == 0 ? 1 : -1),
                    col[0], col[1], col[2], 0.8F * fade * (1.0F - d * 0.5F));
        }
        beam(ctx, c, c.add(0, 3.5, 0), 0.9F * fade, col[0], col[1], col[2], 0.6F * fade);
        // The argument is positive only between ages 12 and 28 and equals 1 at age 20, so the
        // white flash peaks there.
        float flash = clamp01(1.0F - Math.abs(age - 20.0F) / 8.0F);
        billboard(ctx, GLOW, true, c.add(0, 2.8, 0), 1.2F + 1.5F * flash, age * 0.1F, 1, 1, 1, flash);
        // The ground ripple grows from 0.8 to 4.8 over 18 ticks while its alpha falls to zero.
        disc(ctx, RING, true, c.add(0, 0.06, 0), new Vec3(0, 1, 0), 0.8F + 4.0F * clamp01(age / 18.0F), 0,
                col[0], col[1], col[2], 0.7F * (1.0F - clamp01(age / 18.0F)));
    }

    /** A beam + motes streaming source -> target, both ends glowing. */
    private static void link(Ctx ctx, Fx fx, float age, float pt) {
        SkillFxPayload m = fx.p();
        Vec3 a = anchor(fx, 0, m.source(), pt, true);
        Vec3 b = anchor(fx, 1, m.target(), pt, false);
        // Either end missing cancels the whole link for this frame.
        if (a == null || b == null) return;
        Entity target = Minecraft.getInstance().level.getEntity(m.target());
        // The beam aims at half the target's bounding-box height, or 0.9 above b when the target
        // is not in the level.
        Vec3 mid = b.add(0, target == null ? 0.9 : target.getBbHeight() * 0.5, 0);
        float fade = clamp01((m.duration() - age) / 8.0F);
        float pull = clamp01(age / 6.0F);               // beam extends over first 6 ticks
        // head moves from a toward mid by pull; at age 3 pull is 0.5 and the beam reaches halfway.
        Vec3 head = a.add(mid.subtract(a).scale(pull));

        // Both beams share one path: a wide tinted pass followed by a narrow white core.
        beam(ctx, a, head, 0.7F * fade, 0.56F, 0.91F, 0.75F, 0.8F * fade);
        beam(ctx, a, head, 0.25F * fade, 1, 1, 1, fade);
        for (int i = 0; i < 4; i++) {
            // Four motes a quarter apart cycle along the beam; at age 10 they sit at 0.6, 0.85,
            // 0.1 after wrapping, and 0.35, all scaled by pull so they stay on the drawn part.
            float t = (age * 0.06F + i / 4.0F) % 1.0F;
            billboard(ctx, GLOW, true, a.add(mid.subtract(a).scale(t * pull)), 0.35F, 0, 1, 0.95F, 0.7F, fade);
        }
        billboard(ctx, GLOW, true, a, 0.8F, 0, 0.56F, 0.91F, 0.75F, 0.8F * fade);
        // Impact ring and flash appear only once the beam is fully extended at age 6, their timers
        // counted from there; the flash is gone by age 16.
        if (pull >= 1.0F) {
            disc(ctx, RING, true, b.add(0, 0.05, 0), new Vec3(0, 1, 0),
                    1.4F * easeOutBack(clamp01((age - 6.0F) / 8.0F)), -age * 0.15F, 1, 0.85F, 0.45F, 0.85F * fade);
            billboard(ctx, GLOW, true, mid, 1.4F * clamp01(1.0F - (age - 6.0F) / 10.0F), 0,
                    1, 0.95F, 0.8F, clamp01(1.0F - (age - 6.0F) / 10.0F));
        }
    }

    /** Revive: tall light beams, ground rings, ascending motes. */
    private static void revive(Ctx ctx, Fx fx, float age, float pt) {
        SkillFxPayload m = fx.p();
        Vec3 c = anchor(fx, 1, m.source(), pt, false);
        if (c == null) return;
        // Ramps in over 4 ticks and out over the last 14; e.g. age 2 halves the alpha on top of
        // the end fade.
        float fade = clamp01((m.duration() - age) / 14.0F) * clamp01(age / 4.0F);

        // Both beams span from one block below to 14 above the anchor: a wide tinted outer pass
        // and a thin bright core.
        beam(ctx, c.add(0, -1, 0), c.add(0, 14, 0), 2.2F * fade, 0.55F, 0.85F, 1.0F, 0.6F * fade);
        beam(ctx, c.add(0, -1, 0), c.add(0, 14, 0), 0.8F * fade, 0.9F, 0.97F, 1, 0.9F * fade);
        disc(ctx, RING, true, c.add(0, 0.05, 0), new Vec3(0, 1, 0), 2.2F * easeOutBack(clamp01(age / 10.0F)),
                age * 0.1F, 0.6F, 0.9F, 1, 0.85F * fade);
        // This ring climbs 2.4 blocks over the first 30 ticks, then stays put.
        disc(ctx, RING, true, c.add(0, 0.1 + clamp01(age / 30.0F) * 2.4, 0), new Vec3(0, 1, 0), 1.3F, -age * 0.2F,
                0.85F, 0.95F, 1, 0.7F * fade);
        for (int i = 0; i < 8; i++) {
            // Eight motes are 1/8 of a cycle apart in height and 0.785 radians apart in angle on a
            // 0.9 radius, rising 3 blocks while alpha falls as 1 - t.
            float t = (age * 0.03F + i / 8.0F) % 1.0F;
            float ang = i * 0.785F + age * 0.05F;
            billboard(ctx, GLOW, true, c.add(Mth.cos(ang) * 0.9, t * 3.0, Mth.sin(ang) * 0.9), 0.2F, 0,
                    0.7F, 0.9F, 1, fade * (1.0F - t));
        }
    }

    /** Per-type vortex palette: dark matter, or the lit highlight. */
    private static float[] devourColor(int type, boolean highlight) {
        // Any type other than 1 or 2, including 0, takes the default palette; every call returns a
        // new array.
        return switch (type) {
            case 1 -> highlight ? new float[]{0.95F, 0.25F, 0.3F} : new float[]{0.09F, 0.01F, 0.03F};
            case 2 -> highlight ? new float[]{0.45F, 0.9F, 0.35F} : new float[]{0.02F, 0.05F, 0.015F};
            default -> highlight ? new float[]{0.7F, 0.35F, 1.0F} : new float[]{0.03F, 0.02F, 0.06F};
        };
    }

    /**
     * Devour: a swirling vortex in front of the eater, three tethers reaching toward the prey,
     * smoke wisps and glow motes spiralling from the prey into the vortex, ground rings at the
     * prey and a closing flare. {@code a} and {@code b} scale the prey height and width;
     * {@code count} picks the palette.
     */
    private static void devour(Ctx ctx, Fx fx, float age, float pt) {
        SkillFxPayload m = fx.p();
        Vec3 eater = anchor(fx, 0, m.source(), pt, true);
        Vec3 prey = anchor(fx, 1, m.target(), pt, false);
        if (eater == null || prey == null) return;
        Entity eaterEnt = Minecraft.getInstance().level.getEntity(m.source());

        // Floors of 0.5 and 0.4 keep the effect visible when a or b is zero or negative.
        float maxR = Math.max(0.5F, m.a());
        float spread = Math.max(0.4F, m.b());

        // Direction from the eater to the middle of the prey.
        Vec3 toward = prey.add(0, maxR * 0.5, 0).subtract(eater);
        double len = toward.length();
        // Guards against dividing by a near-zero length when eater and prey coincide, falling back
        // to +Z.
        Vec3 fwd = len < 0.001 ? new Vec3(0, 0, 1) : toward.scale(1.0 / len);
        // The vortex sits at 35% of the distance, capped at 1.4; e.g. length 2 gives 0.7 and
        // length 6 gives the cap.
        Vec3 gullet = eater.add(fwd.scale(Math.min(1.4, len * 0.35)));
        if (eaterEnt != null) {
            gullet = gullet.add(0, eaterEnt.getBbHeight() * 0.15, 0);
        }

        float dur = m.duration();
        float pop = easeOutBack(clamp01(age / 7.0F));
        float fade = clamp01((dur - age) / 8.0F);
        float[] c = devourColor(m.count(), false);            // dark smoke/matter
        float[] h = devourColor(m.count(), true);             // lit highlight (rims, motes, beams)
        // Density scales tether segments and soul count, each with its own floor.
        float dens = ProgressionClientConfig.density();

        // e.g. a 2 and b 1 give (0.9 + 0.7) * pop = 1.6 at full pop.
        float vortexScale = (0.9F + 0.35F * Math.max(maxR, spread)) * pop;

        // ---- Vortex: counter-rotating smoke planes + highlight rings + bloom --
        disc(ctx, SMOKE, false, gullet, fwd, vortexScale * 1.5F, age * 0.25F, c[0], c[1], c[2], 0.95F * fade);
        // The 0.05, 0.08 and -0.04 offsets along fwd stack the layers at distinct depths.
        disc(ctx, SMOKE, false, gullet.add(fwd.scale(0.05)), fwd, vortexScale * 1.1F, -age * 0.4F, c[0], c[1], c[2], 0.95F * fade);
        disc(ctx, RING, true, gullet.add(fwd.scale(0.08)), fwd, vortexScale * 1.25F, age * 0.3F, h[0], h[1], h[2], 0.75F * fade);
        disc(ctx, RING, true, gullet.add(fwd.scale(-0.04)), fwd, vortexScale * 0.9F, -age * 0.2F, h[0], h[1], h[2], 0.45F * fade);
        billboard(ctx, GLOW, true, gullet, vortexScale * 0.6F, 0, h[0], h[1], h[2], 0.5F * fade);

        float in = clamp01(age / 6.0F);                       // tethers extend
        // swirl stays 0 until age 8 and reaches 1 at age 28.
        float swirl = clamp01((age - 8.0F) / 20.0F);          // tethers tighten and pull back

        // ---- Tethers: three spiralling beam chains from the vortex toward the prey --------
        Vec3 side = fwd.cross(new Vec3(0, 1, 0));
        // The cross product vanishes when fwd is vertical, e.g. prey straight below; the X
        // fallback keeps sideN and upN a valid basis perpendicular to fwd.
        if (side.lengthSqr() < 1.0E-4) side = new Vec3(1, 0, 0);
        Vec3 sideN = side.normalize();
        Vec3 upN = sideN.cross(fwd).normalize();
        // Density 1 gives 18 segments; density 0.2 rounds to 4 and is raised to the floor of 6.
        int curveSteps = Math.max(6, Math.round(18.0F * dens));
        for (int t = 0; t < 3; t++) {
            Vec3 prev = gullet;
            for (int s = 1; s <= curveSteps; s++) {
                // u tops out at in, so while tethers extend each chain covers only part of the
                // path.
                float u = (float) s / curveSteps * in;
                // An offset of 2.094 radians spaces the three tethers evenly; each twists 9
                // radians along its length and turns with age.
                float ang = t * 2.094F + u * 9.0F - age * 0.35F;
                float arc = (0.15F + 0.55F * u) * (1.0F - swirl * 0.5F) * (0.6F + 0.4F * Math.max(maxR, spread));
                // At full swirl the tips pull back to 15% of toward while the arc halves.
                Vec3 seg = gullet.add(toward.scale(u * (1.0F - swirl * 0.85F)))
                        .add(sideN.scale(Mth.cos(ang) * arc))
                        .add(upN.scale(Mth.sin(ang) * arc));
                // Each segment starts where the previous ended, and width tapers from 0.22 near
                // the vortex to 0.12 at the tip.
                beam(ctx, prev, seg, 0.12F + 0.1F * (1.0F - u), h[0], h[1], h[2], 0.6F * fade);
                prev = seg;
            }
        }

        // ---- Souls: glow motes + smoke wisps drawn from the prey into the vortex -----------
        RandomSource rng = RandomSource.create(m.seed());
        // Density 1 gives 46 souls, never fewer than 12.
        int souls = Math.max(12, Math.round(46.0F * dens));
        for (int i = 0; i < souls; i++) {
            // All six random values are drawn before the range check, so skipping a soul never
            // shifts the values later souls receive; lift starts after up to 14 ticks and takes 14
            // to 20 ticks to finish.
            float lift = (age - rng.nextFloat() * 14.0F) / (14.0F + rng.nextFloat() * 6.0F);
            float ox = (rng.nextFloat() - 0.5F) * spread * 1.4F;
            float oy = rng.nextFloat() * maxR;
            float oz = (rng.nextFloat() - 0.5F) * spread * 1.4F;
            float ph = rng.nextFloat() * Mth.TWO_PI;
            // About 30% become glow motes; the rest are smoke wisps.
            boolean grief = rng.nextFloat() < 0.3F;
            if (lift <= 0 || lift >= 1) continue;
            // Squaring keeps souls slow near the prey and fast near the vortex; lift 0.5 covers
            // only 25% of the way.
            float t2 = lift * lift;                           // accelerate into the vortex
            Vec3 start = prey.add(ox, oy, oz);
            Vec3 pos = start.add(gullet.subtract(start).scale(t2));
            // Helix spiral that tightens as it nears the vortex.
            float coil = (1.0F - t2) * 0.6F;
            pos = pos.add(sideN.scale(Mth.cos(ph + lift * 8.0F) * coil)).add(upN.scale(Mth.sin(ph + lift * 8.0F) * coil));
            // pulse is 0 at both ends and 1 midway, so souls fade in and out.
            float pulse = Mth.sin(lift * 3.1415927F);
            if (grief) {
                billboard(ctx, GLOW, true, pos, 0.12F + 0.1F * pulse, 0, h[0], h[1], h[2], pulse * fade);
            } else {
                billboard(ctx, SMOKE, false, pos, (0.35F + 0.5F * pulse) * (1.0F - t2 * 0.6F),
                        ph + age * 0.1F, c[0], c[1], c[2], 0.85F * pulse * fade);
            }
        }

        // ---- Prey: stacked dark rings around the body + a ground ring --------
        float groundFade = clamp01(1.0F - age / 22.0F) * fade;
        for (int i = 0; i < 3; i++) {
            // Rings sit at 0.2, 0.5 and 0.8 of maxR and shrink by up to 60% as swirl rises.
            disc(ctx, RING, false, prey.add(0, maxR * (0.2 + 0.3 * i), 0), new Vec3(0, 1, 0),
                    (spread * 0.9F + 0.3F) * (1.0F - swirl * 0.6F), age * 0.2F * (i % 2 == 0 ? 1 : -1),
                    c[0], c[1], c[2], 0.8F * groundFade);
        }
        disc(ctx, RING, true, prey.add(0, 0.05, 0), new Vec3(0, 1, 0), (1.2F + spread) * pop, -age * 0.12F,
                h[0], h[1], h[2], 0.55F * groundFade);

        // ---- Flare at the vortex around tick 26
        float burst = clamp01(1.0F - Math.abs(age - 26.0F) / 5.0F);
        if (burst > 0) {
            billboard(ctx, GLOW, true, gullet, vortexScale * (1.2F + burst), age * 0.2F, h[0], h[1], h[2], burst * 0.9F);
            disc(ctx, RING, true, gullet, fwd, vortexScale * (1.0F + 2.5F * (1.0F - burst)), 0, h[0], h[1], h[2], burst * 0.8F);
        }
    }

    /**
     * Analysis: a ring unfolds above the user's head with a dot-matrix of cells lit by
     * {@code a}; {@code count=1} adds a bright vertical strike with a wide flash.
     */
    private static void analysis(Ctx ctx, Fx fx, float age, float pt) {
        SkillFxPayload m = fx.p();
        Vec3 c = anchor(fx, 1, m.source(), pt, false);
        if (c == null) return;
        Entity ent = Minecraft.getInstance().level.getEntity(m.source());
        // Uses the full bounding-box height, or 1.8 when the entity is missing; brow then floats
        // 0.45 above that.
        float eye = ent == null ? 1.8F : ent.getBbHeight();
        float fade = clamp01((m.duration() - age) / 10.0F) * clamp01(age / 5.0F);
        // e.g. a 0.5 lights the first 8 of 16 cells; values outside 0 to 1 clamp to none or all.
        float amount = clamp01(m.a());
        // Only count exactly 1 adds the strike.
        boolean dissect = m.count() == 1;

        Vec3 brow = c.add(0, eye + 0.45, 0);
        // Spin follows the global counter rather than age, so its phase does not restart with each
        // effect.
        float spin = (ticks + pt) * 0.06F;
        // ring floating above the head
        disc(ctx, RING, true, brow, new Vec3(0, 1, 0), 0.85F, spin, 0.56F, 0.91F, 0.75F, 0.7F * fade);
        disc(ctx, RING, true, brow.add(0, 0.02, 0), new Vec3(0, 1, 0), 0.55F + 0.5F * amount, -spin * 2, 0.85F, 1, 0.92F, 0.6F * fade);
        // dot matrix: 16 glowing cells around the ring; a share of them lights up by amount
        int cells = 16;
        int lit = Math.round(amount * cells);
        for (int i = 0; i < cells; i++) {
            float ang = i * Mth.TWO_PI / cells + spin * 0.5F;
            // Each cell bobs 0.04 up and down, phased by its index.
            Vec3 cell = brow.add(Mth.cos(ang) * 1.05, Mth.sin(age * 0.2F + i) * 0.04, Mth.sin(ang) * 1.05);
            boolean on = i < lit;
            billboard(ctx, GLOW, true, cell, on ? 0.13F : 0.07F, 0, on ? 0.6F : 0.3F, on ? 1.0F : 0.5F, on ? 0.8F : 0.45F, (on ? 0.95F : 0.4F) * fade);
        }
        if (dissect) {
            // brief vertical beam + ground ripple + flash on the head
            float jolt = clamp01(1.0F - Math.abs(age - 6.0F) / 8.0F);
            beam(ctx, c, c.add(0, eye + 2.5, 0), 1.2F * jolt, 0.56F, 0.91F, 0.75F, 0.7F * jolt);
            disc(ctx, RING, true, c.add(0, 0.05, 0), new Vec3(0, 1, 0), 0.8F + 4.0F * clamp01(age / 16.0F), 0, 0.56F, 0.91F, 0.75F, 0.8F * (1.0F - clamp01(age / 16.0F)));
            billboard(ctx, GLOW, true, brow, 0.8F + 1.4F * jolt, 0, 0.9F, 1, 0.95F, jolt);
        }
    }

    /** Element palette; the light variant blends each channel halfway to white. */
    private static float[] elementColor(int type, boolean light) {
        // Type 0 and unknown values take the default colour.
        float[] base = switch (type) {
            case 1 -> new float[]{1.0F, 0.42F, 0.08F};
            case 2 -> new float[]{0.62F, 0.88F, 1.0F};
            case 3 -> new float[]{0.85F, 0.6F, 0.25F};
            case 4 -> new float[]{0.55F, 0.18F, 0.9F};
            case 5 -> new float[]{1.0F, 0.93F, 0.62F};
            default -> new float[]{0.45F, 0.95F, 0.85F};
        };
        // e.g. type 1 light gives 1.0, 0.71, 0.54.
        return light ? new float[]{0.5F + base[0] * 0.5F, 0.5F + base[1] * 0.5F, 0.5F + base[2] * 0.5F} : base;
    }
}

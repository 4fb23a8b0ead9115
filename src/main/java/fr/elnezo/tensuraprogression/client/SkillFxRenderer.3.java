/*
 * Draws the client-side visuals for the three skill effects, chosen by payload type, as
 * camera-facing geometry each frame. No draw method keeps state between frames. Every position,
 * size and alpha is recomputed from the payload fields and the effect's age. Random layouts come
 * from generators re-created from the payload seed or from fixed inputs, so the same payload draws
 * the same pattern on every frame and every client. Entities are looked up by id in the client
 * level, and an effect draws nothing while its subject cannot be resolved. All geometry goes
 * through the shared disc, billboard and beam helpers, which take a Ctx.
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Special FX for active skills:
 *
 *   1  disintegration — magic circles under the victim, a ring of slivers around it, a beam
 *      per sliver, then one large final beam. Parameters ride the payload (a=gap, b=first
 *      offset, count=slivers, seed); {@link #finalAt} derives the final beam time from them,
 *      so every client schedules it without a further signal.
 *   2  charge — a held orb in front of the caster (a > 0.5), or a ground circle plus one
 *      circle per count at chest height.
 *   3  mist — expanding dark ground rings plus smoke puffs and glow motes drifting upward
 *      (a=range, b=height).
 *
 * Everything is drawn as camera-facing quads, discs and beams.
 */
@EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT)
public final class SkillFxRenderer {

    /**
     * Texture ids shared by all three effects; each layer picks one and tints it with its own
     * RGBA.
     */
    static final ResourceLocation CIRCLE = TensuraProgressionAddon.id("textures/fx/magic_circle.png");
    static final ResourceLocation GLOW = TensuraProgressionAddon.id("textures/fx/glow.png");
    static final ResourceLocation SMOKE = TensuraProgressionAddon.id("textures/fx/smoke.png");
    static final ResourceLocation RING = TensuraProgressionAddon.id("textures/fx/ring.png");

    /**
     * One running effect. The draw methods read all their parameters through p, so two equal
     * payloads at the same age render identically.
     */
    record Fx(SkillFxPayload p, long start, Vec3[] last) {
    }

    /**
     * Shared counter that charge adds partialTick to, so its circle spin keeps turning
     * independently of the effect's own age.
     */
    static long ticks;

    /**
     * Per-frame drawing context bundling the pose, the buffer source and the camera with its
     * position, so the helpers need only geometry and colour arguments.
     */
    record Ctx(PoseStack.Pose pose, MultiBufferSource.BufferSource buffers, Vec3 cam, Camera camera) {
    }

    /** Time of the final beam: right after the last sliver's beam. */
    static float finalAt(SkillFxPayload payload) {
        // With b=20, count=5, a=6 this gives 20 + 5*6 + 8 = 58. A count of 0 or less is treated as
        // 1, so the final beam still comes one gap after the first sliver's beat.
        return payload.b() + Math.max(1, payload.count()) * payload.a() + 8F;
    }

    // === 1. Disintegration ============================================================== //

    private static void disintegration(Ctx ctx, Fx fx, float age, float partialTick) {
        SkillFxPayload p = fx.p;
        Vec3 anchor = anchor(fx, 0, p.target(), partialTick, true);
        // Without a resolvable anchor there is nothing to aim at, so the whole effect is skipped
        // for this frame.
        if (anchor == null) return;
        // The circles sit on the ground under the victim's feet (anchor is the body's middle).
        Entity target = Minecraft.getInstance().level.getEntity(p.target());
        // The 1.8 fallback keeps the foot point and sizes defined when the victim is not loaded on
        // this client.
        float bbH = target == null ? 1.8F : target.getBbHeight();
        Vec3 foot = anchor.subtract(0.0, bbH * 0.5, 0.0);
        int count = Math.max(1, p.count());
        float gap = p.a();
        float startOffset = p.b();
        float endAt = finalAt(p);
        float spin = age * 0.12F;
        boolean finalStarted = age > endAt;
        // Fades in over the first 8 ticks. Once age passes endAt, it drops linearly to zero over
        // 10 ticks; at endAt+5 the factor is 0.5.
        float fade = clamp01(age / 8F) * (finalStarted ? clamp01(1F - (age - endAt) / 10F) : 1F);
        // For a 1.8-tall victim the ground circle is 2.6 + 1.26 = 3.86 across.
        float dia = 2.6F + (float) bbH * 0.7F;

        // --- magic circles: two ground rings under the victim's feet ---
        float circleIn = easeOutBack(clamp01(age / 12F));
        // The outer ring scales up from nothing over the first 12 ticks. The inner one is drawn at
        // a fixed 62% size, counter-rotating 1.7 times faster.
        disc(ctx, CIRCLE, true, foot.add(0, 0.05, 0), new Vec3(0, 1, 0), dia * circleIn, spin,
                1F, 0.82F, 0.40F, 0.9F * fade);
        disc(ctx, CIRCLE, true, foot.add(0, 0.07, 0), new Vec3(0, 1, 0), dia * 0.62F,
                -spin * 1.7F, 1F, 0.95F, 0.75F, 0.65F * fade);

        // --- three bobbing seal circles stacked along the body ---
        float cut = clamp01((age - 6F) / 14F) * fade;   // resolves with the final beam
        for (int e = 0; e < 3; e++) {
            // For e=0,1,2 the circles sit at 25%, 65% and 105% of the body height, each bobbing by
            // up to 0.15 with its own phase offset.
            float y = (float) (bbH * (0.25 + 0.4 * e)) + Mth.sin(age * 0.08F + e) * 0.15F;
            disc(ctx, CIRCLE, true, foot.add(0, y, 0), new Vec3(0, 1, 0),
                    (1.1F + 0.15F * e) * cut, spin * (e % 2 == 0 ? 2F : -2F),
                    1F, 0.9F, 0.6F, 0.45F * cut);
        }

        // --- the slivers: `count` circles spawning around the victim, glowing near their beat,
        //     firing a beam at it, then pulled in towards the victim before the final beam ---
        RandomSource rng = RandomSource.create(p.seed());
        // For a 1.8-tall victim each sliver orbits 7.4 blocks from the anchor.
        float detail = 6.5F + (float) bbH * 0.5F;       // sliver orbit distance off the mid body
        for (int k = 0; k < count; k++) {
            // Heights are spread evenly over the body. With count=4, k=0 gives u≈0.019 and k=3
            // gives u≈0.731. Because rad is sqrt(1-u²), dirK stays a unit vector.
            float u = -0.10F + 0.95F * (k + 0.5F) / count;        // height across the body
            float rad = Mth.sqrt(Math.max(0F, 1F - u * u));
            // The random draw comes before the spawn check's continue. This way every sliver
            // consumes its value each frame, and the angles stay the same as slivers appear.
            float ang = k * 2.39996F + rng.nextFloat() * 0.6F;
            Vec3 dirK = new Vec3(Mth.cos(ang) * rad, u, Mth.sin(ang) * rad);
            // Appearances are staggered by 0.7*b/count ticks each and take 7 ticks. With b=20 and
            // count=4, sliver 2 starts at age 7 and is fully shown at 14.
            float spawn = clamp01((age - k * (startOffset * 0.7F / count)) / 7F);
            if (spawn <= 0F) continue;
            // Sliver k fires at b + k*a; the last one fires at finalAt minus a minus 8.
            float at = startOffset + k * gap;
            // all slivers close in together shortly before the final beam
            float rises = clamp01((age - (endAt - 6F)) / 6F);
            // Over the 6 ticks before endAt, rises goes from 0 to 1. Its square pulls every sliver
            // in to 10% of its orbit distance.
            Vec3 pos = anchor.add(dirK.scale(detail * (1F - rises * rises * 0.9F)));
            // Nonzero only from at-4 to at+6. It jumps in at 1/3 four ticks early, peaks at 1 on
            // the beat and falls to 0 six ticks after.
            float charge = (age >= at - 4F && age <= at + 6F)
                    ? 1F - Math.abs(age - at) / 6F : 0F;               // starts glowing before its beat
            // Slivers dim to 55% after their own shot and vanish outright when the final beam
            // starts.
            float quadFade = Math.min(spawn * 1.4F, 1F) * (age > at + 7F ? 0.55F : 1F)
                    * (finalStarted ? 0F : 1F);
            float size = 2.4F * easeOutBack(spawn) * (1F + 0.3F * Math.max(0F, charge)) * (1F - rises * 0.6F);
            Vec3 faceTo = dirK.scale(-1);
            // spawn glow fading out as the sliver appears
            if (spawn < 1F) {
                billboard(ctx, GLOW, true, pos, 2.2F * (1F - spawn), 0F, 1F, 0.9F, 0.6F, 1F - spawn);
            }
            // the sliver itself (+ brighter core)
            disc(ctx, CIRCLE, true, pos, faceTo, size, spin * (k % 2 == 0 ? 1 : -1) + k,
                    1F, 0.84F, 0.42F, quadFade);
            disc(ctx, CIRCLE, true, pos.add(dirK.scale(-0.1)), faceTo, size * 0.55F,
                    -spin * 2F + k, 1F, 0.97F, 0.8F, quadFade * 0.85F);
            disc(ctx, RING, true, pos.add(dirK.scale(0.05)), faceTo, size * 1.25F, 0F,
                    1F, 0.8F, 0.4F, quadFade * 0.5F);     // rune ring

            // the flare around the charge peak
            if (charge > 0F) {
                billboard(ctx, GLOW, true, pos, size * 2.0F, 0F, 1F, 0.9F, 0.6F, charge);
            }

            // the beam, per sliver: a thin aiming line first, then the shot itself
            float cutP = (age - (at - 10F)) / 10F;
            if (cutP > 0F && cutP < 1F) {
                beam(ctx, pos, anchor, 0.06F + 0.06F * cutP, 1F, 0.9F, 0.6F, 0.35F + 0.5F * cutP);
            }
            // The shot lasts 10 ticks from the beat. env falls as 1-fire², e.g. 0.75 halfway, and
            // swell adds 60% width at fire 0, easing off by fire 0.25.
            float fire = (age - at) / 10F;
            if (fire >= 0F && fire <= 1F) {
                float env = 1F - fire * fire;                 // flash then fade
                float swell = 1F + 0.6F * clamp01(1F - fire * 4F);   // extra width right at the shot
                // Four stacked beams go from widest and dimmest orange to thinnest and near-white
                // at full alpha, which gives a soft-edged core.
                beam(ctx, pos, anchor, (6.5F * env + 0.8F) * swell, 1F, 0.62F, 0.20F, 0.55F * env);
                beam(ctx, pos, anchor, (4.2F * env + 0.6F) * swell, 1F, 0.72F, 0.28F, 0.80F * env);
                beam(ctx, pos, anchor, (2.4F * env + 0.4F) * swell, 1F, 0.88F, 0.50F, 0.95F * env);
                beam(ctx, pos, anchor, (1.1F * env + 0.2F) * swell, 1F, 1F, 0.97F, env);
                // energy rings racing victim-ward
                Vec3 axis = anchor.subtract(pos);
                for (int r = 0; r < 3; r++) {
                    // The three rings are a third of the axis apart and loop along it 2.2 times
                    // during the shot, shrinking as they near the victim.
                    float rp = (fire * 2.2F + r / 3F) % 1F;
                    disc(ctx, RING, true, pos.add(axis.scale(rp)), axis, (2.8F - 1F * rp) * swell,
                            0F, 1F, 0.92F, 0.65F, 0.8F * env);
                }
                billboard(ctx, GLOW, true, anchor, (4.5F + 5.0F * env) * swell,
                        age * 0.3F, 1F, 0.95F, 0.8F, env);
                billboard(ctx, GLOW, true, pos, (2.5F + 3.0F * env) * swell, 0F, 1F, 0.9F, 0.6F, 0.8F * env);
                // impact ring at the target
                disc(ctx, RING, true, anchor, axis, 2.5F + 6.0F * fire, 0F,
                        1F, 0.85F, 0.5F, 0.8F * (1F - fire));
            }
        }

        // --- the final beam: a vertical column of light from the victim's feet to the sky,
        //     held for a while, then gone
        float fT = age - endAt;
        // Starts two ticks before endAt. At fT=-2 open and holdF clamp to 1 and flare to 1.5, so
        // the column appears at full width.
        if (fT >= -2F) {
            // The flash at the victim grows from 6 to 20 across while fading to zero over 12
            // ticks.
            float open = clamp01(1F - fT / 12F);
            // growing, fading flash at the victim
            billboard(ctx, GLOW, true, anchor, 6F + 14F * (1F - open), fT * 0.2F, 1F, 0.97F, 0.85F, open);
            // the column is held for fT=[0,~22]; layered from wide and dim to thin and bright
            float holdF = clamp01(1F - fT / 22F);
            float flare = 1F + 0.5F * clamp01(1F - fT / 4F);      // first-frame punch
            // The column runs from just below the feet to 60 blocks above them, in four layers,
            // wide and dim to thin and bright.
            beam(ctx, foot.add(0, -3, 0), foot.add(0, 60, 0), (11F * holdF + 1F) * flare,
                    1F, 0.66F, 0.25F, 0.6F * holdF);
            beam(ctx, foot.add(0, -2, 0), foot.add(0, 60, 0), (7F * holdF + 0.8F) * flare,
                    1F, 0.75F, 0.32F, 0.8F * holdF);
            beam(ctx, foot.add(0, -2, 0), foot.add(0, 60, 0), (4F * holdF + 0.4F) * flare,
                    1F, 0.9F, 0.60F, 0.9F * holdF);
            beam(ctx, foot.add(0, -2, 0), foot.add(0, 60, 0), (1.8F * holdF + 0.2F) * flare,
                    1F, 1F, 0.97F, holdF);
            // expanding light rings on the ground
            for (int r = 0; r < 4; r++) {
                // Ring r starts 2.5*r ticks after endAt and expands from 4 to 22 across over 16
                // ticks. The last one ends at fT=23.5, and rings alternate the circle and ring
                // textures.
                float rp = clamp01((fT - r * 2.5F) / 16F);
                if (rp <= 0F || rp >= 1F) continue;
                disc(ctx, r % 2 == 0 ? CIRCLE : RING, true, foot.add(0, 0.1 + r * 0.02, 0),
                        new Vec3(0, 1, 0), 4F + 18F * rp, fT * 0.05F, 1F, 0.85F, 0.45F, 0.9F * (1F - rp));
            }
            // the impact burst: six vertical rings around the struck point
            float burst = clamp01(fT / 10F);
            // Six rings 60° apart around the vertical axis grow from 3.5 to 15.5 and fade out
            // during the first 10 ticks of the final beam.
            if (burst > 0F && burst < 1F) {
                for (int s = 0; s < 6; s++) {
                    double a = s * Math.PI / 3.0;
                    disc(ctx, RING, true, anchor, new Vec3(Math.cos(a), 0, Math.sin(a)),
                            3.5F + 12F * burst, 0F, 1F, 0.9F, 0.6F, 0.55F * (1F - burst));
                }
            }
        }
    }

    // === 2. Charge ====================================================================== //

    private static void charge(Ctx ctx, Fx fx, float age, float partialTick) {
        SkillFxPayload p = fx.p;
        Entity caster = Minecraft.getInstance().level.getEntity(p.source());
        // Every variant is placed relative to the caster, so nothing is drawn while it is not
        // loaded.
        if (caster == null) return;
        Vec3 base = caster.getPosition(partialTick);
        // The interpolated body yaw is negated and converted to radians, so forward = (sin, 0,
        // cos) points the way the caster faces.
        float bodyYaw = (float) Math.toRadians(-Mth.lerp(partialTick, caster.yRotO, caster.getYRot()));
        Vec3 forward = new Vec3(Mth.sin(bodyYaw), 0, Mth.cos(bodyYaw));
        int mult = p.count();
        // quick fade in, fade out before the payload duration ends
        float in = clamp01(age / 4F + 0.4F);
        float out = clamp01((p.duration() - age) / 6F);
        float life = in * out;
        float spin = (ticks + partialTick) * 0.1F;
        // a selects the variant: 0.5 or less gives the circle layout, above 0.5 an orb, and above
        // 1.5 the dual-hand orb.
        boolean hold = p.a() > 0.5F;
        if (hold) {
            // one held orb in front of the caster; a > 1.5 switches to the dual-hand variant
            boolean dual = p.a() > 1.5F;
            // These colours tint only the converging motes and the core glow drawn after this
            // branch.
            float cr = 1F, cg = dual ? 0.45F : 0.95F, cb = dual ? 0.85F : 0.75F;
            Vec3 palm = caster.getEyePosition(partialTick).add(caster.getViewVector(partialTick).scale(0.9));
            if (dual) {
                Minecraft mc = Minecraft.getInstance();
                // Counts as first person only for the local player's own caster, in a first-person
                // camera, while NovaCinematic.active() is false.
                boolean firstPerson = caster == mc.player && mc.options.getCameraType().isFirstPerson()
                        && !NovaCinematic.active();
                Vec3 look = caster.getViewVector(partialTick);
                // in 1st person the orb sits further out and lower so it stays in view
                palm = caster.getEyePosition(partialTick).add(look.scale(firstPerson ? 3.2 : 1.3))
                        .subtract(0, firstPerson ? 1.3 : 0.35, 0);
                // b > 1.5: a much larger orb raised above the caster, with lightning and
                // converging wisps
                boolean elongate = p.b() > 1.5F;
                // The raised position only applies outside first person. In first person the
                // lowered, pushed-out palm is kept so the orb stays in view.
                if (elongate && !firstPerson) palm = caster.getEyePosition(partialTick)
                        .add(look.scale(2.2)).add(0, 1.2 + 0.0, 0);
                // With count=2 the base size is 0.35 + 0.8 = 1.15, pulsing by ±0.06. The elongated
                // form multiplies it by 3.2, and first person scales it by 0.6.
                float orb = (firstPerson ? 0.6F : 1.0F)
                        * (0.35F + 0.4F * mult + 0.06F * Mth.sin(age * 0.9F))
                        * (elongate ? 3.2F : 1F);
                if (elongate) {
                    // jittered zig-zag arcs out of the orb, reseeded every two ticks
                    RandomSource zr = RandomSource.create(
                            (long) (age / 2F) * 31L + caster.getId());
                    for (int zc = 0; zc < 5; zc++) {
                        Vec3 prev = palm;
                        Vec3 axis = new Vec3(zr.nextFloat() - 0.5, zr.nextFloat() - 0.5, zr.nextFloat() - 0.5)
                                .normalize();
                        for (int seg = 0; seg < 6; seg++) {
                            Vec3 nxt = prev.add(axis.scale(orb * 0.45))
                                    .add((zr.nextFloat() - 0.5) * orb * 0.4, (zr.nextFloat() - 0.5) * orb * 0.4,
                                            (zr.nextFloat() - 0.5) * orb * 0.4);
                            beam(ctx, prev, nxt, 0.08F,
                                    1F, 0.85F, 1F, 0.9F * life);
                            prev = nxt;
                        }
                    }
                    // wisps spiralling up from a wide ring around the caster into the orb
                    Vec3 footPt = caster.getPosition(partialTick);
                    for (int wn = 0; wn < 40; wn++) {
                        // Each wisp's phase advances 0.02 per tick, a 50-tick cycle. It moves from
                        // radius 14 at feet height to the orb's axis at orb height, and alpha
                        // grows with u so the wrap back outward happens invisibly.
                        float u = (age * 0.02F + wn * 0.0731F) % 1F;
                        float ang = wn * 2.399F;
                        float rad = 14.0F * (1F - u);          // converge toward the orb
                        Vec3 at = footPt.add(Mth.cos(ang) * rad, u * (palm.y - footPt.y), Mth.sin(ang) * rad);
                        billboard(ctx, GLOW, true, at, 0.25F, 0F, 0.6F, 0.35F, 0.5F, 0.6F * life * u);
                    }
                    // ring on the ground under the caster
                    disc(ctx, RING, true, footPt.add(0, 0.1, 0), new Vec3(0, 1, 0),
                            6F + 4F * Mth.sin(age * 0.2F), age * 0.05F, 1F, 0.4F, 0.8F, 0.5F * life);
                }
                // In first person the glow layers are dimmed to 35% so they do not flood the view.
                // The ring and star flare are not dimmed.
                float f = firstPerson ? 0.35F : 1.0F;
                billboard(ctx, GLOW, true, palm, orb * 2.4F, age * 0.05F, 1F, 0.35F, 0.8F, 0.45F * life * f);
                billboard(ctx, GLOW, true, palm, orb * 1.5F, -age * 0.08F, 0.6F, 0.75F, 1F, 0.7F * life * f);
                billboard(ctx, GLOW, true, palm, orb * 0.7F, 0F, 1F, 1F, 1F, 0.95F * life * f);
                disc(ctx, RING, true, palm, look, orb * 2.0F, age * 0.3F, 1F, 0.55F, 0.9F, 0.6F * life);
                float[] accent = lighten(auraRgb(caster), 0.5F);
                // star flare tinted with the caster's lightened aura colour
                starFlare(ctx, palm, orb * (2.4F + 0.3F * Mth.sin(age * 0.7F)),
                        age * 0.04F, accent[0], accent[1], accent[2], 0.75F * life * f);
                // the aim preview, for the local caster while a target is held
                if (caster == Minecraft.getInstance().player && p.target() > 0) {
                    aimPreview(ctx, caster, p, partialTick, age);
                }
            }
            // glow motes converging on the orb, denser for higher counts
            int quads = 6 + mult * 4;
            for (int k = 0; k < quads; k++) {
                // Each mote cycles every 12.5 ticks from radius 2.4 into the orb. Alpha equals the
                // phase, so motes brighten as they arrive and reappear outside at zero alpha.
                float ph = (age * 0.08F + k * 0.137F) % 1F;   // converge toward the orb
                float ang = k * 2.399F + age * 0.05F;
                float rad = 2.4F * (1F - ph);
                Vec3 at = palm.add(Mth.cos(ang) * rad, Mth.sin(ang * 1.3F) * rad * 0.6F, Mth.sin(ang) * rad);
                billboard(ctx, GLOW, true, at, 0.15F + 0.2F * ph, 0F, cr, cg, cb, life * ph);
            }
            // The same first-person test as the dual branch, applied here to every orb variant,
            // cuts the core glow from 0.85 to 0.3.
            boolean isPlayerSelf = caster == Minecraft.getInstance().player && Minecraft.getInstance().options.getCameraType().isFirstPerson() && !NovaCinematic.active();
            float w = 0.5F + 0.35F * mult + 0.1F * Mth.sin(age * 0.6F);
            // Returning here keeps the orb variants from also drawing the circle layout below.
            billboard(ctx, GLOW, true, palm, w, 0F, cr, cg, cb, (isPlayerSelf ? 0.3F : 0.85F) * life);
            return;
        }
        // one circle below the caster + one circle per count at chest height
        disc(ctx, CIRCLE, true, base.add(0, 0.05, 0), new Vec3(0, 1, 0),
                1.6F + 0.25F * mult, spin, 1F, 0.84F, 0.42F, 0.8F * life);
        for (int i = 0; i < mult; i++) {
            // fanned out side by side behind the caster
            float sideYaw = bodyYaw + Mth.PI + (i - (mult - 1) / 2F) * 0.75F;
            Vec3 sideDir = new Vec3(Mth.sin(sideYaw), 0, Mth.cos(sideYaw));
            // chest height, alternating a touch higher for a layered look when stacked
            Vec3 hand = base.add(sideDir.scale(1.5))
                    .add(0, caster.getBbHeight() * 0.6 + 0.35 * (i % 2), 0);
            // Each later circle is 0.08 larger, and each scales in over 6 ticks.
            float grow = (0.85F + 0.08F * i) * easeOutBack(clamp01((age - i * 0.0F) / 6F));
            // Tilting the facing by 0.3 toward forward angles the circles slightly toward the
            // caster's front instead of straight out sideways.
            Vec3 faceView = sideDir.add(forward.scale(0.3));
            disc(ctx, CIRCLE, true, hand, faceView, grow, spin * (i % 2 == 0 ? 1 : -1) + i,
                    1F, 0.84F, 0.42F, 0.9F * life);
            // brighter inner circle
            disc(ctx, CIRCLE, true, hand, faceView, grow * 0.5F, -spin * 2F + i, 1F, 0.97F, 0.82F, 0.7F * life);
        }
    }

    // === 3. Mist ======================================================================== //

    private static void mist(Ctx ctx, Fx fx, float age, float partialTick) {
        SkillFxPayload p = fx.p;
        // The mist is centred on the source; without a resolved ground point nothing is drawn.
        Vec3 ground = anchor(fx, 1, p.source(), partialTick, false);
        if (ground == null) return;
        // Minimums of 0.6 spread and 1.4 height keep the effect visible when the payload carries
        // zero or small values.
        float spread = Math.max(0.6F, p.a());
        float rise = Math.max(1.4F, p.b());
        RandomSource rng = RandomSource.create(p.seed());
        // The first ring grows to 0.6 + 3.2*spread and fades out over 12 ticks. The second,
        // smaller and violet, takes 16 ticks.
        float t = clamp01(age / 12F);
        // two expanding, fading dark rings on the ground
        disc(ctx, RING, false, ground.add(0, 0.06, 0), new Vec3(0, 1, 0),
                0.6F + spread * 3.2F * t, 0F, 0.03F, 0.02F, 0.05F, 0.85F * (1F - t));
        disc(ctx, RING, false, ground.add(0, 0.08, 0), new Vec3(0, 1, 0),
                0.4F + spread * 2.2F * clamp01(age / 16F), 0F, 0.2F, 0.05F, 0.28F, 0.5F * (1F - clamp01(age / 16F)));
        // smoke puffs spiralling inward and upward; every puff draws its random values
        // even when not visible so the sequence stays stable
        for (int k = 0; k < 60; k++) {
            // Each puff waits up to 10 ticks and lives 16, so all 60 puffs are gone by age 26.
            float delay = rng.nextFloat() * 10F;
            float ang0 = rng.nextFloat() * 6.2831855F;
            float h = rng.nextFloat();
            float scale = 0.75F + rng.nextFloat() * 0.6F;
            boolean violet = rng.nextFloat() < 0.25F;
            float dir = rng.nextBoolean() ? 1F : -1F;
            float puff = (age - delay) / 16F;
            if (puff <= 0F || puff >= 1F) continue;
            // Over its life each puff turns 3.6 rad and moves in from 1.3*spread to 0.5*spread,
            // rising by a quarter of rise above its random base height.
            float ang = ang0 + puff * 3.6F;
            float rad = spread * (1.3F - 0.8F * puff);
            Vec3 at = ground.add(Mth.cos(ang) * rad, rise * (h * 0.85 + 0.25 * puff), Mth.sin(ang) * rad);
            // The envelope is zero at birth and death and peaks mid-life, so size and alpha swell
            // and shrink together; about a quarter of the puffs are violet.
            float env = Mth.sin(puff * Mth.PI);
            float size = (0.45F + 0.85F * env) * scale * (0.7F + spread * 0.35F);
            float r = violet ? 0.2F : 0.035F;
            float g = violet ? 0.05F : 0.025F;
            float b = violet ? 0.28F : 0.055F;
            billboard(ctx, SMOKE, false, at, size, dir * (age * 0.05F) + ang0, r, g, b, 0.88F * env);
        }
        // twinkling glow motes spiralling upward
        for (int s = 0; s < 12; s++) {
            // Motes start 0.8 ticks apart and rise over 18 ticks, so the last finishes at 26.8.
            // Each closes to 40% of spread as it climbs the full height, twinkling with its own
            // phase.
            float m = clamp01((age - s * 0.8F) / 18F);
            if (m <= 0F || m >= 1F) continue;
            float ang = s * 0.52F + m * 6F;
            Vec3 mote = ground.add(Mth.cos(ang) * spread * (1F - m * 0.6F), rise * m,
                    Mth.sin(ang) * spread * (1F - m * 0.6F));
            float twinkle = 0.5F + 0.5F * Mth.sin(age * 1.7F + s);
            billboard(ctx, GLOW, true, mote, 0.18F + 0.1F * twinkle, 0F, 0.75F, 0.35F, 1F,
                    Mth.sin(m * Mth.PI) * twinkle);
        }
    }

    // === Helpers ======================================================================== //

    /** RGB per type index; unknown indices fall back to a pale cyan. */
    private static float[] typeColor(int type) {
        // Types 0 to 3 have fixed colours; every other index, negatives included, takes the
        // default.
        return switch (type) {
            case 0 -> new float[]{0.56F, 0.91F, 0.75F};
            case 1 -> new float[]{1F, 0.88F, 0.42F};
            case 2 -> new float[]{1F, 0.70F, 0.28F};
            case 3 -> new float[]{0.78F, 0.42F, 1F};
            default -> new float[]{0.55F, 0.92F, 1F};
        };
    }
}

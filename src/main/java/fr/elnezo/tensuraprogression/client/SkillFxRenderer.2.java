/*
 * Draws client-side skill effects as quads placed relative to the camera, so every world point has
 * the camera position subtracted before it reaches a vertex. The quad, disc, billboard, beam and
 * starFlare helpers share a Ctx holding the pose, buffers, camera position and Camera. They fade
 * alpha near the viewer and skip almost invisible geometry. milimAuras scans the shared ACTIVE
 * list and reduces each supported effect kind to a strength per source entity, keeping the
 * maximum. It then draws one aura per entity through milimAura, timing everything from the shared
 * ticks counter plus the partial tick.
 */
package fr.elnezo.tensuraprogression.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionClientConfig;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT)
public final class SkillFxRenderer {

    /**
     * GLOW serves soft billboards and discs, BEAM every ribbon drawn by beam, and RING the
     * expanding ground rings.
     */
    static final ResourceLocation GLOW = TensuraProgressionAddon.id("textures/fx/glow.png");
    static final ResourceLocation BEAM = TensuraProgressionAddon.id("textures/fx/beam.png");
    static final ResourceLocation RING = TensuraProgressionAddon.id("textures/fx/ring.png");

    /**
     * One live effect: its payload, the tick it began at (compared with ticks to get its age), and
     * a per-slot cache of last known anchor positions that anchor fills in so the effect keeps a
     * position when its entity is missing.
     */
    record Fx(SkillFxPayload p, long start, Vec3[] last) {}

    /**
     * Live effects read by milimAuras; when the list is empty no aura work is done at all.
     */
    private static final List<Fx> ACTIVE = new ArrayList<>();
    /**
     * Tick counter that ages effects: age = ticks - start + partial tick.
     */
    static long ticks;


    /** Reference frame for one pass of the camera-relative transform (world - cam). */
    record Ctx(PoseStack.Pose pose, MultiBufferSource.BufferSource buffers, Vec3 cam, Camera camera) {}

    /** Double-sided quad around a centre, spanned by two half-extent vectors. */
    private static void quad(Ctx c, VertexConsumer vc, Vec3 center, Vector3f u, Vector3f v, float r, float g, float b, float a) {
        // Fade out as the quad gets close to the camera.
        double dCam = center.distanceTo(c.cam);
        // Worked example: at 1.45 blocks (1.45 - 0.7) / 1.5 = 0.5 halves alpha; at 0.7 or nearer
        // it is 0, and at the 2.2 cutoff the factor would reach exactly 1, so there is no jump.
        if (dCam < 2.2) a *= clamp01((float) (dCam - 0.7) / 1.5f);
        Vector3f o = new Vector3f(
                (float) (center.x - c.cam.x), (float) (center.y - c.cam.y), (float) (center.z - c.cam.z));
        // Second fade uses the distance to the quad's nearer edge (centre distance minus half the
        // larger half-extent), so big quads fade before the camera reaches them.
        a *= nearFade(o.length() - Math.max(u.length(), v.length()) * 0.5f);
        // Both fades can drive alpha to zero; below this threshold no vertices are emitted.
        if (a <= 0.003f) return;
        // Corners are centre ± u ± v, so u and v are half-extents and the quad measures 2|u| by
        // 2|v|.
        Vector3f v0 = new Vector3f(o).sub(u).sub(v);
        Vector3f v1 = new Vector3f(o).add(u).sub(v);
        Vector3f v2 = new Vector3f(o).add(u).add(v);
        Vector3f v3 = new Vector3f(o).sub(u).add(v);
        // The four corners go out in one winding and then again in reverse, so the face shows from
        // both sides.
        vertex(vc, c.pose, v0, 0, 1, r, g, b, a);
        vertex(vc, c.pose, v1, 1, 1, r, g, b, a);
        vertex(vc, c.pose, v2, 1, 0, r, g, b, a);
        vertex(vc, c.pose, v3, 0, 0, r, g, b, a);
        vertex(vc, c.pose, v3, 0, 0, r, g, b, a);
        vertex(vc, c.pose, v2, 1, 0, r, g, b, a);
        vertex(vc, c.pose, v1, 1, 1, r, g, b, a);
        vertex(vc, c.pose, v0, 0, 1, r, g, b, a);
    }

    /** Flat disc quad lying in the plane perpendicular to {@code axis}, spun by {@code rot} (radians). */
    static void disc(Ctx c, ResourceLocation tex, boolean eyes, Vec3 center, Vec3 axis,
                     float radius, float rot, float r, float g, float b, float a) {
        // Only the axis direction matters; a near-zero axis falls back to world up so normalize
        // never works on a zero vector.
        Vector3f up = new Vector3f((float) axis.x, (float) axis.y, (float) axis.z);
        if (up.lengthSquared() < 1.0e-6f) up.set(0, 1, 0);
        up.normalize();
        // The reference must not be parallel to up or the cross product collapses, so when up is
        // within about 18 degrees of vertical the X axis is used instead.
        Vector3f ref = Math.abs(up.y) > 0.95f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f u = new Vector3f(ref).cross(up).normalize();
        Vector3f v = new Vector3f(up).cross(u).normalize();
        float cos = Mth.cos(rot); float sin = Mth.sin(rot);
        // Rotating the in-plane basis u, v by rot and scaling by radius gives the half-extents, so
        // the disc quad is 2 * radius across.
        Vector3f du = new Vector3f(u).mul(cos).add(new Vector3f(v).mul(sin)).mul(radius);
        Vector3f dv = new Vector3f(v).mul(cos).sub(new Vector3f(u).mul(sin)).mul(radius);
        RenderType type = eyes ? RenderType.eyes(tex) : RenderType.entityTranslucent(tex);
        quad(c, c.buffers.getBuffer(type), center, du, dv, r, g, b, a);
    }

    /** Camera-facing billboard quad centred at a world point. {@code rot} spins it (radians). */
    static void billboard(Ctx c, ResourceLocation tex, boolean eyes, Vec3 center, float size, float rot,
                          float r, float g, float b, float a) {
        // Camera left and up span the screen plane; u negates left so it points right, and both
        // axes are rotated by rot and scaled by size, giving a square 2 * size across that faces
        // the camera.
        Vector3f left = c.camera.getLeftVector();
        Vector3f up = c.camera.getUpVector();
        float cos = Mth.cos(rot); float sin = Mth.sin(rot);
        Vector3f u = new Vector3f(left).mul(-cos).add(new Vector3f(up).mul(sin)).mul(size);
        Vector3f v = new Vector3f(up).mul(cos).add(new Vector3f(left).mul(sin)).mul(size);
        RenderType type = eyes ? RenderType.eyes(tex) : RenderType.entityTranslucent(tex);
        quad(c, c.buffers.getBuffer(type), center, u, v, r, g, b, a);
    }

    /** A camera-facing ribbon from p1 to p2 (width perpendicular to both the segment and the view). */
    static void beam(Ctx c, Vec3 p1, Vec3 p2, float width, float r, float g, float b, float a) {
        // Fades by the camera's distance to the nearest point of the segment, not its midpoint, so
        // a long beam passing close to the eye fades even when its ends are far.
        a *= nearFade((float) segmentDistance(c.cam, p1, p2) - width * 0.35f);
        if (a <= 0.003f) return;
        Vec3 mid = p1.add(p2).scale(0.5);
        Vector3f dir = new Vector3f((float) (p2.x - p1.x), (float) (p2.y - p1.y), (float) (p2.z - p1.z));
        Vector3f toCam = new Vector3f((float) (c.cam.x - mid.x), (float) (c.cam.y - mid.y), (float) (c.cam.z - mid.z));
        // Width runs perpendicular to both the segment and the direction to the camera so the
        // ribbon faces the viewer; when the camera lies on the segment's line the cross product is
        // near zero and nothing is drawn.
        Vector3f perp = new Vector3f(dir).cross(toCam);
        if (perp.lengthSquared() < 1.0e-6f) return;
        perp.normalize().mul(width * 0.5f);
        Vector3f seg = new Vector3f(dir).mul(0.5f); // half segment
        VertexConsumer vc = c.buffers.getBuffer(RenderType.eyes(BEAM)); // additive
        Vector3f ctr = new Vector3f((float) (mid.x - c.cam.x), (float) (mid.y - c.cam.y), (float) (mid.z - c.cam.z));
        Vector3f v0 = new Vector3f(ctr).sub(seg).sub(perp);
        Vector3f v1 = new Vector3f(ctr).add(seg).sub(perp);
        Vector3f v2 = new Vector3f(ctr).add(seg).add(perp);
        Vector3f v3 = new Vector3f(ctr).sub(seg).add(perp);
        // Texture u runs along the segment and v across it; both windings are emitted for
        // two-sided visibility.
        vertex(vc, c.pose, v0, 0, 0, r, g, b, a);
        vertex(vc, c.pose, v1, 1, 0, r, g, b, a);
        vertex(vc, c.pose, v2, 1, 1, r, g, b, a);
        vertex(vc, c.pose, v3, 0, 1, r, g, b, a);
        vertex(vc, c.pose, v3, 0, 1, r, g, b, a);
        vertex(vc, c.pose, v2, 1, 1, r, g, b, a);
        vertex(vc, c.pose, v1, 1, 0, r, g, b, a);
        vertex(vc, c.pose, v0, 0, 0, r, g, b, a);
    }

    /** A star flare at a point: four crossed camera-plane ribbons plus a bright double-layer core. */
    static void starFlare(Ctx c, Vec3 center, float size, float rot, float r, float g, float b, float a) {
        if (a <= 0.003f || size <= 0.01f) return;
        Vector3f left = c.camera.getLeftVector();
        Vector3f up = c.camera.getUpVector();
        for (int i = 0; i < 4; i++) {
            float ang = rot + i * Mth.PI / 4f;             // spokes 45 degrees apart, alternating length
            // Even spokes use full length and width 0.075 * size, odd ones 0.42 of the length and
            // 0.05 * size; each spoke spans -len to +len through the centre, so four spokes make
            // eight rays.
            float len = (i % 2 == 0 ? 1.0f : 0.42f) * size;
            float cos = Mth.cos(ang); float sin = Mth.sin(ang);
            Vec3 dir = new Vec3(
                    left.x * cos + up.x * sin,
                    left.y * cos + up.y * sin,
                    left.z * cos + up.z * sin);
            Vec3 p1 = center.add(dir.scale(-len));
            Vec3 p2 = center.add(dir.scale(len));
            beam(c, p1, p2, size * (i % 2 == 0 ? 0.075f : 0.05f), r, g, b, a);
        }
        // Core: a tinted glow at 0.32 * size under a smaller pure white glow.
        billboard(c, GLOW, true, center, size * 0.32f, 0, r, g, b, a * 0.9f);
        billboard(c, GLOW, true, center, size * 0.12f, 0, 1f, 1f, 1f, a);
    }


    /** Aura tint of an entity as RGB, or the default pink when it has none. */
    private static float[] auraRgb(Entity e) {
        // A negative colour means no aura; otherwise 0xRRGGBB is unpacked, so 0xFF8000 gives 1.0,
        // 0.502, 0.0.
        int c = BattleFormRenderer.auraColor(e);
        if (c < 0) return new float[]{1.0f, 0.36f, 0.82f};
        return new float[]{(c >> 16 & 0xFF) / 255f, (c >> 8 & 0xFF) / 255f, (c & 0xFF) / 255f};
    }

    /**
     * Moves each channel t of the way toward white; t = 0.55 on 0.2 gives 0.2 + 0.55 * 0.8 = 0.64.
     */
    private static float[] lighten(float[] rgb, float t) {
        return new float[]{Mth.lerp(t, rgb[0], 1f), Mth.lerp(t, rgb[1], 1f), Mth.lerp(t, rgb[2], 1f)};
    }

    /** Collects the strongest aura strength per source entity from the active effects and draws each aura. */
    private static void milimAuras(Ctx c, float pt) {
        if (ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // Keyed by source entity id; merging with max keeps the strongest effect when several
        // share a source.
        Map<Integer, Float> strengths = new HashMap<>();
        for (Fx fx : ACTIVE) {
            // Includes the partial tick so fades move smoothly between ticks.
            float age = ticks - fx.start + pt;
            SkillFxPayload p = fx.p;
            float strength;
            switch (p.kind()) {
                case 2:
                    // Kind 2 counts only when a exceeds 1.5; with count 2 and b 2 strength is 0.55
                    // + 0.3 + 0.3 = 1.15.
                    if (p.a() <= 1.5f) continue;
                    strength = 0.55f + 0.15f * p.count() + (p.b() > 1.5f ? 0.3f : 0f);
                    break;
                case 11:
                    // Fades over the last 12 ticks; with duration 40 at age 34 the factor is 6 /
                    // 12 = 0.5, giving 0.7 when b exceeds 1.4.
                    strength = (p.b() > 1.4f ? 1.4f : 1.0f) * clamp01((p.duration() - age) / 12f);
                    break;
                case 13:
                    // Ramps in over the first 4 ticks and out over the last 6.
                    strength = 0.6f * clamp01(age / 4f) * clamp01((p.duration() - age) / 6f);
                    break;
                case 15:
                    // a is capped at 14, so strength stays 0.85 until age 12 and falls to 0 at age
                    // 20: at age 16, (14 + 6 - 16) / 8 = 0.5 gives 0.425.
                    strength = 0.85f * clamp01((Math.min(p.a(), 14f) + 6f - age) / 8f);
                    break;
                default:
                    continue;
            }
            // Near-zero strengths are dropped so almost finished effects draw nothing.
            if (strength > 0.01f) strengths.merge(p.source(), strength, Math::max);
        }
        for (Map.Entry<Integer, Float> e : strengths.entrySet()) {
            Entity ent = mc.level.getEntity(e.getKey());
            // Unknown, unloaded or invisible entities get no aura, and neither do players in
            // dragon form.
            if (ent == null || ent.isInvisible()) continue;
            if (ent instanceof Player pl && DragonFormRenderer.isTransformed(pl)) continue;
            // Strength is capped at 1.6; alpha terms clamp it again to 1, while sizes and counts
            // use the larger value.
            milimAura(c, ent, Math.min(1.6f, e.getValue()), pt);
        }
    }

    /**
     * Aura around one entity: glow billboards, rising flame ribbons, orbiting star flares, crackling arcs and
     * ground rings. In first person only a single ground ring is drawn.
     */
    private static void milimAura(Ctx c, Entity entity, float strength, float pt) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 pos = entity.getPosition(pt);
        float height = entity.getBbHeight();
        float width = Math.max(0.6f, entity.getBbWidth());
        float t = ticks + pt;
        float density = ProgressionClientConfig.density();
        // For the local player in first person, outside a NovaCinematic, only a ground ring is
        // drawn.
        boolean firstPerson = entity == mc.player && mc.options.getCameraType().isFirstPerson()
                && !NovaCinematic.active();
        float[] rgb = auraRgb(entity);
        float[] light = lighten(rgb, 0.55f);
        float fpAlpha = firstPerson ? 0.3f : 1f;
        if (!firstPerson) {
            // Glow size breathes by ±6% over time.
            float pulse = 1f + 0.06f * Mth.sin(t * 0.35f);
            billboard(c, GLOW, true, pos.add(0, height * 0.55, 0), height * (0.85f + 0.25f * strength) * pulse,
                    t * 0.01f, rgb[0], rgb[1], rgb[2], 0.3f * Math.min(1f, strength));
            billboard(c, GLOW, true, pos.add(0, height * 0.6, 0), height * 0.45f * pulse, 0, light[0],
                    light[1], light[2], 0.22f * Math.min(1f, strength));
        }
        // Seeded per entity so the flame and spark layout stays stable between frames.
        RandomSource rand = RandomSource.create(entity.getId() * 341873128712L);
        if (firstPerson) {
            // ringT cycles from 0 to 1 every 25 ticks; the radius grows from 1.2 to 3.8 widths
            // while alpha falls to zero, so the ring expands and vanishes.
            float ringT = t * 0.04f % 1f;
            disc(c, RING, true, pos.add(0, 0.06, 0), new Vec3(0, 1, 0),
                    width * (1.2f + 2.6f * ringT) * (0.7f + 0.3f * strength), 0, rgb[0], rgb[1], rgb[2],
                    0.45f * (1f - ringT) * Math.min(1f, strength));
            return;
        }
        // Rising flame tongues: three tapering ribbon segments each, with a lighter inner core.
        int flames = Math.max(8, Math.round((14f + 10f * strength) * density));
        for (int i = 0; i < flames; i++) {
            // Keep the number and order of draws per flame unchanged: the seeded generator ties
            // each layout to its index, and one extra draw would shift every later flame and
            // spark.
            float ang = rand.nextFloat() * 6.2831855f;
            float radius = width * (0.45f + rand.nextFloat() * 0.35f);
            float speed = 0.035f + rand.nextFloat() * 0.03f;
            float phase = rand.nextFloat();
            float tall = 0.45f + rand.nextFloat() * 0.55f;
            // life loops 0 to 1 at the flame's own speed; sin(life * pi) fades it in and out, and
            // near either end (fade below 0.05) the flame is skipped.
            float life = (phase + t * speed) % 1f;
            float fade = Mth.sin(life * 3.1415927f);
            if (fade < 0.05f) continue;
            float len = height * tall * (0.55f + 0.45f * strength) * (0.6f + 0.4f * fade);
            float sway = Mth.sin(t * 0.18f + i * 1.7f) * 0.18f;
            float rise = life * height * 0.55f;
            Vec3 out = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
            // side is out turned 90 degrees in the horizontal plane and carries the sway.
            Vec3 side = new Vec3(-out.z, 0, out.x);
            // Each tongue is a three-segment polyline rising and leaning outward, bending further
            // sideways at each joint.
            Vec3 p0 = pos.add(out.scale(radius)).add(0, height * 0.04 + rise, 0);
            Vec3 p1 = p0.add(out.scale(0.12 + 0.1 * strength)).add(side.scale(sway)).add(0, len * 0.45, 0);
            Vec3 p2 = p1.add(out.scale(0.1 + 0.15 * strength)).add(side.scale(sway * 1.6)).add(0, len * 0.4, 0);
            Vec3 p3 = p2.add(side.scale(sway * 2.2)).add(0, len * 0.25, 0);
            // Outer ribbons taper to 1, 0.7 and 0.38 of w; two narrower light-tinted ribbons on
            // the lower segments form the core.
            float w = (0.32f + 0.18f * strength) * fade;
            float a = 0.55f * fade * Math.min(1f, strength) * fpAlpha;
            beam(c, p0, p1, w, rgb[0], rgb[1], rgb[2], a);
            beam(c, p1, p2, w * 0.7f, rgb[0], rgb[1], rgb[2], a * 0.85f);
            beam(c, p2, p3, w * 0.38f, rgb[0], rgb[1], rgb[2], a * 0.6f);
            beam(c, p0, p1, w * 0.38f, light[0], light[1], light[2], a);
            beam(c, p1, p2, w * 0.22f, light[0], light[1], light[2], a * 0.8f);
        }
        // Star flares spiralling upward around the body.
        int sparks = Math.max(4, Math.round((8f + 8f * strength) * density));
        for (int i = 0; i < sparks; i++) {
            float ang = rand.nextFloat() * 6.2831855f;
            float radius = width * (0.6f + rand.nextFloat() * 0.9f);
            float life = (rand.nextFloat() + t * 0.022f) % 1f;
            float twinkle = 0.5f + 0.5f * Mth.sin(t * 0.9f + i * 2.1f);
            // Sparks climb 1.7 body heights per life while their angle advances by life radians,
            // so they trace a spiral.
            Vec3 at = pos.add(Mth.cos(ang + life) * radius, life * height * 1.7f, Mth.sin(ang + life) * radius);
            float a = Mth.sin(life * 3.1415927f) * twinkle * Math.min(1f, strength) * fpAlpha;
            starFlare(c, at, 0.22f + 0.18f * twinkle, t * 0.04f + i, light[0], light[1], light[2], 0.85f * a);
        }
        // Jagged crackle arcs, reseeded every 2.5 ticks.
        if (strength > 0.5f && !firstPerson) {
            // The seed includes floor(t / 2.5), so arc shapes hold for 2.5 ticks and then jump to
            // a new pattern.
            RandomSource arcRand = RandomSource.create(entity.getId() * 7919L + (long) (t / 2.5f));
            // One arc above strength 0.5, three above 1.1; each arc chains five jittered segments,
            // and the -0.3 offset on y biases them upward.
            int arcs = strength > 1.1f ? 3 : 1;
            for (int i = 0; i < arcs; i++) {
                float ang = arcRand.nextFloat() * 6.2831855f;
                Vec3 at = pos.add(Mth.cos(ang) * width * 0.8, height * (0.2 + arcRand.nextFloat() * 0.7),
                        Mth.sin(ang) * width * 0.8);
                for (int k = 0; k < 5; k++) {
                    Vec3 next = at.add((arcRand.nextFloat() - 0.5) * 0.7, (arcRand.nextFloat() - 0.3) * 0.6,
                            (arcRand.nextFloat() - 0.5) * 0.7);
                    beam(c, at, next, 0.06f, light[0], light[1], light[2], 0.9f);
                    at = next;
                }
            }
        }
        // Same 25-tick expanding ring as in first person, a little brighter, over a static glow
        // disc under the feet.
        float ringT = t * 0.04f % 1f;
        disc(c, RING, true, pos.add(0, 0.06, 0), new Vec3(0, 1, 0),
                width * (1.2f + 2.6f * ringT) * (0.7f + 0.3f * strength), 0, rgb[0], rgb[1], rgb[2],
                0.55f * (1f - ringT) * Math.min(1f, strength));
        disc(c, GLOW, true, pos.add(0, 0.05, 0), new Vec3(0, 1, 0), width * (1.4f + 0.6f * strength), 0,
                rgb[0], rgb[1], rgb[2], 0.35f * Math.min(1f, strength));
    }

    /**
     * Position of the entity {@code entityId} (optionally at half its height), cached in {@code fx.last[slot]};
     * when the entity is not loaded the last known position is returned.
     */
    static Vec3 anchor(Fx fx, int slot, int entityId, float pt, boolean center) {
        Minecraft mc = Minecraft.getInstance();
        Entity entity = mc.level == null ? null : mc.level.getEntity(entityId);
        // When the entity is found the slot is refreshed before the return, so the result is the
        // newest known position.
        if (entity != null) {
            Vec3 pos = entity.getPosition(pt);
            // center lifts the point by half the bounding-box height.
            fx.last[slot] = center ? pos.add(0, entity.getBbHeight() * 0.5, 0) : pos;
            if (slot == 1 && !center) {
                fx.last[slot] = pos;
            }
        }
        return fx.last[slot];
    }

    static float clamp01(float v) {
        return Mth.clamp(v, 0f, 1f);
    }

    /** Alpha factor by distance from the camera: 0 within 0.6 blocks, 1 from 3.5 blocks on. */
    static float nearFade(float dist) {
        // Example: at 2.05 blocks, (2.05 - 0.6) / 2.9 = 0.5.
        return clamp01((dist - 0.6f) / 2.9f);
    }

    /** Distance from {@code point} to the segment a-b. */
    private static double segmentDistance(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double lenSqr = ab.lengthSqr();
        // The projection parameter, clamped to [0, 1], picks the nearest point on the segment, and
        // a degenerate segment uses a; for point (1,1,0), a at the origin and b (2,0,0): t = 2 / 4
        // = 0.5, nearest point (1,0,0), distance 1.
        return point.distanceTo(a.add(ab.scale(lenSqr < 1.0e-6 ? 0.0
                : Mth.clamp(point.subtract(a).dot(ab) / lenSqr, 0.0, 1.0))));
    }

    /** Ease-out curve that overshoots slightly before settling at 1. */
    private static float easeOutBack(float t) {
        float c1 = 1.7f;
        float c3 = c1 + 1f;
        float x = t - 1f;
        // With x = t - 1 the result is 1 + 2.7x³ + 1.7x², which gives 0 at t = 0 and 1 at t = 1
        // and rises above 1 in between; t = 0.8 gives 1 - 0.0216 + 0.068 = 1.046.
        return 1f + c3 * x * x * x + c1 * x * x;
    }
}

/*
 * Draws skill visual effects on the client as textured billboards, beams and discs sent through
 * the shared Ctx, which carries the pose, buffers and camera position. Entity-attached fields live
 * in FIELDS, keyed by entity id, and are redrawn every frame around the entity's interpolated
 * bounding box, timed by the static ticks counter. Slash effects fix their origin and direction
 * into Fx.last on the first frame they draw, then animate from the elapsed time alone. Both paths
 * derive all motion from a time value plus seeded randoms, so a frame can be redrawn the same way
 * at any moment.
 */
package fr.elnezo.tensuraprogression.client;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionClientConfig;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Registers the class with the mod's event bus on the client side only.
 */
@EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT)
public final class SkillFxRenderer {

    /**
     * Texture ids shared by every effect; GLOW and RING are always drawn with the true flag and
     * SMOKE with false.
     */
    static final ResourceLocation GLOW = TensuraProgressionAddon.id("textures/fx/glow.png");
    static final ResourceLocation SMOKE = TensuraProgressionAddon.id("textures/fx/smoke.png");
    static final ResourceLocation RING = TensuraProgressionAddon.id("textures/fx/ring.png");

    /**
     * The last array holds the slash origin at index 0 and its direction at index 1, both null
     * until slash fills them.
     */
    record Fx(SkillFxPayload p, long start, Vec3[] last) {}
    /**
     * Field life is computed as ticks minus start plus the partial tick, so this must advance once
     * per game tick in the same units as Field.start.
     */
    static long ticks;

    record Ctx(PoseStack.Pose pose, MultiBufferSource.BufferSource buffers, Vec3 cam, Camera camera) {}

    // Entity-attached fields (id -> style + color), animated every frame.
    private record Field(long start, int style, float[] color) {}
    /**
     * Entries whose entity is not loaded are skipped by renderFields but never removed there.
     */
    private static final Map<Integer, Field> FIELDS = new HashMap<>();

    /**
     * Runs once per frame for all fields; pt is the partial tick, used both for the interpolated
     * position and for smooth timing.
     */
    private static void renderFields(Ctx ctx, float pt) {
        Minecraft mc = Minecraft.getInstance();
        float density = ProgressionClientConfig.density();
        for (var entry : FIELDS.entrySet()) {
            // Assumes a loaded level; a missing entity skips its field for this frame only.
            Entity e = mc.level.getEntity(entry.getKey());
            if (e == null) continue;
            Field f = entry.getValue();
            // Example: ticks 110, start 100, pt 0.5 gives life 10.5.
            float life = (ticks - f.start()) + pt;
            AABB box = e.getBoundingBox();
            // Shift the box center to the entity's partial-tick position.
            Vec3 ctr = box.getCenter().add(e.getPosition(pt).subtract(e.position()));
            // Half the wider horizontal side, clamped to 0.6..24; a box 0.6 wide gives 0.3, which
            // is raised to 0.6.
            float radius = Mth.clamp((float) Math.max(box.getXsize(), box.getZsize()) * 0.5f, 0.6f, 24f);
            float eh = Mth.clamp((float) box.getYsize(), 0.5f, 40f);
            // Feet level of the box, moved by the same interpolation offset that was applied to
            // ctr.
            Vec3 ground = new Vec3(ctr.x, box.minY + (ctr.y - box.getCenter().y), ctr.z);
            float[] c = f.color();
            // Fades in over the first 8 ticks, e.g. life 4 gives life/8 = 0.5.
            float fade = clamp01(life / 8f);
            // Seeded from the entity id, so every frame replays the same random sequence; motion
            // comes from adding life to these fixed values, so the order of nextFloat calls must
            // not change.
            RandomSource live = RandomSource.create(entry.getKey() * 7919L);
            // At least 8 particles: density 0.1 gives round(3.6) = 4, which is raised to 8.
            int n = Math.max(8, Math.round(36 * density));
            switch (f.style()) {
                case 0 -> { // flame field
                    // && binds tighter than ||, so the hell variant is chosen by a blue-heavy
                    // color or by an entity type path containing "hell_flare".
                    boolean hell = c[0] < 0.7f && c[2] > 0.5f
                            || BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().contains("hell_flare");
                    for (int i = 0; i < n; i++) {
                        float ang = live.nextFloat() * Mth.TWO_PI;
                        // Each particle rises at its own phase and wraps back to the bottom,
                        // taking about 33 ticks per cycle.
                        float lift = (live.nextFloat() + life * 0.03f) % 1f;
                        float radial = radius * (0.6f + 0.4f * live.nextFloat());
                        float hgt = lift * Math.max(eh, radius);
                        // With h = hgt / max(eh, radius), spread is sqrt(1 - h²), so the flames
                        // draw in to the axis at the top; lift 0.6 gives spread 0.8.
                        float spread = Mth.sqrt(Math.max(0f, 1f - (hgt / Math.max(eh, radius)) * (hgt / Math.max(eh, radius))));
                        Vec3 p = ground.add(Mth.cos(ang + lift) * radial * spread, hgt,
                                Mth.sin(ang + lift) * radial * spread);
                        // Zero at the bottom and the top of the climb, 1 halfway, so particles
                        // appear and vanish smoothly.
                        float tt = Mth.sin(lift * Mth.PI);
                        if (hell) {
                            billboard(ctx, SMOKE, false, p, 0.4f + radius * 0.08f, ang, 0.05f, 0.01f, 0.08f, 0.80f * tt * fade);
                            billboard(ctx, GLOW, true, p, 0.25f + radius * 0.04f, 0f, 0.6f, 0.2f, 0.9f, 0.60f * tt * fade);
                        } else {
                            billboard(ctx, GLOW, true, p, 0.3f + radius * 0.06f, 0f, 1f, 0.5f + 0.3f * lift, 0.15f, 0.7f * tt * fade);
                        }
                    }
                    // Raised 0.08 above the ground and pulsing its radius by ±5%.
                    disc(ctx, RING, true, ground.add(0, 0.08, 0), new Vec3(0, 1, 0),
                            radius * (1f + 0.05f * Mth.sin(life * 0.3f)), life * 0.03f,
                            hell ? 0.6f : 1f, hell ? 0.2f : 0.5f, hell ? 0.9f : 0.15f, 0.7f * fade);
                }
                case 1 -> { // three spiral strands + rising smoke
                    for (int strand = 0; strand < 3; strand++) {
                        Vec3 prev = null;
                        // 21 points make 20 segments; strands are 2.094 rad (a third of a turn)
                        // apart and each twists 9 rad from bottom to top.
                        for (int s = 0; s <= 20; s++) {
                            float tt = s / 20f;
                            float ang = strand * 2.094f + tt * 9f - life * 0.4f;
                            float r = radius * (0.3f + 0.7f * tt);
                            Vec3 p = ground.add(Mth.cos(ang) * r, tt * Math.max(eh, radius * 2f), Mth.sin(ang) * r);
                            // The first point of a strand only seeds prev, so no beam starts from
                            // null.
                            if (prev != null) beam(ctx, prev, p, 0.25f + radius * 0.05f, c[0], c[1], c[2], 0.5f * fade);
                            prev = p;
                        }
                    }
                    // Integer division: n = 8 gives 4 smoke puffs.
                    for (int i = 0; i < n / 2; i++) {
                        float tt = (live.nextFloat() + life * 0.05f) % 1f;
                        float ang = live.nextFloat() * Mth.TWO_PI + life * 0.3f;
                        Vec3 p = ground.add(Mth.cos(ang) * radius * (0.3f + 0.7f * tt), tt * Math.max(eh, radius * 2f),
                                Mth.sin(ang) * radius * (0.3f + 0.7f * tt));
                        billboard(ctx, SMOKE, false, p, 0.4f + radius * 0.1f, ang, c[0] * 0.6f, c[1] * 0.6f, c[2] * 0.6f,
                                0.5f * Mth.sin(tt * Mth.PI) * fade);
                    }
                }
                case 2 -> { // shockwave rings + dark core
                    // The five rings are a fifth of a cycle apart, and one cycle takes 25 ticks,
                    // so a new ring starts every 5 ticks.
                    for (int r = 0; r < 5; r++) {
                        float tt = 1f - ((life * 0.04f) + r / 5f) % 1f; // shrinks from 1 to 0 as the ring contracts
                        // Alpha is 1 - tt, so each ring brightens as it shrinks toward the center;
                        // the next call draws a matching vertical ring.
                        disc(ctx, RING, true, ctr, new Vec3(0, 1, 0), 0.3f + radius * 1.3f * tt, life * 0.1f, 0.6f, 0.3f, 1f, 0.6f * (1f - tt) * fade);
                        disc(ctx, RING, true, ctr, new Vec3(1, 0, 0), 0.3f + radius * 1.1f * tt, 0f, 0.45f, 0.2f, 0.9f, 0.4f * (1f - tt) * fade);
                    }
                    billboard(ctx, SMOKE, false, ctr, 0.6f + radius * 0.35f, life * 0.05f, 0.02f, 0f, 0.05f, 0.85f * fade);
                }
                case 3 -> { // light columns + ground ring + motes
                    for (int k = 0; k < 6; k++) {
                        // Six columns 1.047 rad (a sixth of a turn) apart, slowly orbiting at 70%
                        // of the radius.
                        float ang = k * 1.047f + life * 0.02f;
                        Vec3 base = ground.add(Mth.cos(ang) * radius * 0.7f, 0, Mth.sin(ang) * radius * 0.7f);
                        float pulse = 0.6f + 0.4f * Mth.sin(life * 0.2f + k);
                        beam(ctx, base, base.add(0, 12f + eh, 0), 0.5f + radius * 0.08f, 1f, 0.92f, 0.6f, 0.35f * pulse * fade);
                    }
                    disc(ctx, RING, true, ground.add(0, 0.08, 0), new Vec3(0, 1, 0), radius, -life * 0.02f, 1f, 0.9f, 0.55f, 0.7f * fade);
                    for (int i = 0; i < n / 2; i++) {
                        float tt = (live.nextFloat() + life * 0.02f) % 1f;
                        float ang = live.nextFloat() * Mth.TWO_PI;
                        // The x and z offsets use separate random scales, so motes scatter across
                        // the disc area instead of sitting on one circle.
                        Vec3 p = ground.add(Mth.cos(ang) * radius * live.nextFloat(), tt * (eh + 4f),
                                Mth.sin(ang) * radius * live.nextFloat());
                        billboard(ctx, GLOW, true, p, 0.12f, 0f, 1f, 0.95f, 0.7f, Mth.sin(tt * Mth.PI) * fade);
                    }
                }
                case 4 -> { // light pillar + expanding ground ring
                    // Flicker factor between 0.2 and 1.0; the pillar is at least 30 tall and fades
                    // to nothing by life 30, and this style ignores fade.
                    float lift = 0.6f + 0.4f * Mth.sin(life * 2.3f);
                    beam(ctx, ground, ground.add(0, Math.max(eh, 30f), 0), 1.2f + radius * 0.2f,
                            c[0], c[1], c[2], 0.45f * lift * clamp01(1f - life / 30f));
                    // The ring grows from 0.8 to 4.8 over 12 ticks while fading; at life 6 it has
                    // radius 2.8 and alpha 0.4.
                    disc(ctx, RING, true, ground.add(0, 0.1, 0), new Vec3(0, 1, 0), 0.8f + 4f * clamp01(life / 12f),
                            0f, c[0], c[1], c[2], 0.8f * clamp01(1f - life / 12f));
                }
                case 5 -> { // rotating tilted rings
                    for (int l = 0; l < 3; l++) {
                        // Each ring's normal has a fixed z tilt per index while its x tilt sways
                        // with life, so the three rings wobble out of step.
                        disc(ctx, RING, true, ctr, new Vec3(Mth.sin(l * 1.3f + life * 0.03f), 1, Mth.cos(l * 1.3f)),
                                radius * 1.05f, life * 0.05f, c[0], c[1], c[2], 0.45f * fade);
                    }
                }
                // Unknown styles draw nothing.
                default -> { }
            }
        }
    }

    /** Base color for the slash visuals of the given kind; {@code bright} lifts it toward white. */
    private static float[] slashColor(int kind, boolean bright) {
        // Kind 3 and any unlisted kind use the default light blue.
        float[] c = switch (kind) {
            case 0 -> new float[]{1f, 0.30f, 0.12f};   // crimson
            case 1 -> new float[]{0.85f, 0.95f, 1f};   // white-blue
            case 2 -> new float[]{0.7f, 0.35f, 1f};    // violet
            case 4 -> new float[]{1f, 0.85f, 0.35f};   // golden
            case 5 -> new float[]{1f, 0.55f, 0.2f};    // orange
            default -> new float[]{0.35f, 0.8f, 1f};
        };
        // Moves each channel to 0.6 + 0.4c, e.g. 0.30 becomes 0.72; a new array is built, so the
        // base color is left unchanged.
        if (bright) c = new float[]{0.6f + c[0] * 0.4f, 0.6f + c[1] * 0.4f, 0.6f + c[2] * 0.4f};
        return c;
    }

    /** Per-kind slash visuals, driven by the elapsed time. */
    private static void slash(Ctx ctx, Fx fx, float elapsed, float pt) {
        SkillFxPayload p = fx.p;
        Minecraft mc = Minecraft.getInstance();
        // The payload's count field selects the slash kind.
        int kind = p.count();
        // Anchors only once; if the caster is missing on the first frame nothing is drawn and
        // anchoring is tried again next frame.
        if (fx.last[0] == null) {
            Entity e = mc.level.getEntity(p.source());
            if (e == null) return;
            // Kinds 1 and 2 anchor at the caster's feet along the payload angle; the others at the eyes along the view.
            boolean ground = kind == 1 || kind == 2;
            fx.last[0] = ground ? e.getPosition(pt) : e.getEyePosition(pt).subtract(0, 0.3, 0);
            // Ground kinds use p.b() as a horizontal angle in radians; the others use the caster's
            // view direction.
            fx.last[1] = ground ? new Vec3(Mth.cos(p.b()), 0, Mth.sin(p.b())) : e.getViewVector(pt);
        }
        Vec3 origin = fx.last[0];
        Vec3 look = fx.last[1].normalize();
        float len = p.duration();
        // Fades out over the last 6 ticks of the duration; len 20 and elapsed 17 give 0.5.
        float fade = clamp01((len - elapsed) / 6f);
        float[] base = slashColor(kind, false);
        float[] hot = slashColor(kind, true);
        // A straight up or down look makes the cross product near zero, so the x axis is used
        // instead.
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        if (right.lengthSqr() < 1.0E-4) right = new Vec3(1, 0, 0);
        right = right.normalize();

        switch (kind) {
            case 1 -> { // bolt: colored shell + white core + forks
                // The bolt is at least 1 block long and raised 1 block above the anchor.
                Vec3 tip = origin.add(look.scale(Math.max(1f, p.a()))).add(0, 1, 0);
                Vec3 start = origin.add(0, 1, 0);
                beam(ctx, start, tip, 0.6f * fade, base[0], base[1], base[2], 0.6f * fade);   // shell
                beam(ctx, start, tip, 0.18f * fade, 1f, 1f, 1f, 0.95f * fade);                // white core
                for (int i = 0; i < 4; i++) { // forks
                    Vec3 mid = start.add(look.scale(p.a() * (0.2f + 0.2f * i)));
                    Vec3 fork = mid.add(right.scale(1.2)).add(0, 0.9, 0);
                    // Each fork grows across the bolt to its mirrored point over 4 ticks, starting
                    // 1.5 ticks after the previous one; fork 2 starts at elapsed 3 and is complete
                    // at 7.
                    beam(ctx, fork, fork.lerp(mid.subtract(right.scale(1.2)).subtract(0, 0.9, 0),
                            clamp01((elapsed - i * 1.5f) / 4f)), 0.12f, 1f, 1f, 1f, 0.9f * fade);
                }
            }
            case 2 -> { // shockwave: expanding rings + flash + spark beams
                Vec3 center = origin.add(look.scale(2.5));
                for (int w = 0; w < 3; w++) {
                    // Three rings start 2 ticks apart and each grows to 0.5 + p.a() over 14 ticks;
                    // a ring is skipped before it starts and once it has finished.
                    float t = clamp01((elapsed - w * 2f) / 14f);
                    if (t <= 0f || t >= 1f) continue;
                    disc(ctx, RING, true, center.add(0, 0.1, 0), new Vec3(0, 1, 0),
                            0.5f + p.a() * t, 0f, base[0], base[1], base[2], 0.85f * (1f - t));
                }
                for (int i = 0; i < 10; i++) { // radial spark beams
                    // Ten beams 0.628 rad apart cover a full circle, move out to 0.6·p.a() over 10
                    // ticks, and shrink in height between elapsed 8 and 20.
                    float ang = i * 0.628f;
                    float t = clamp01(elapsed / 10f);
                    Vec3 a = center.add(Mth.cos(ang) * p.a() * 0.6f * t, 0, Mth.sin(ang) * p.a() * 0.6f * t);
                    Vec3 b = a.add(0, 1.6f * (1f - clamp01((elapsed - 8f) / 12f)), 0);
                    beam(ctx, a, b, 0.30f, hot[0], hot[1], hot[2], 0.7f * fade);
                }
                // The flash shrinks from size 3.0 to 0.5 and fades out over the first 8 ticks.
                billboard(ctx, GLOW, true, center.add(0, 0.5, 0), 2.5f * clamp01(1f - elapsed / 8f) + 0.5f,
                        0f, base[0], base[1], base[2], 0.7f * clamp01(1f - elapsed / 8f));
            }
            default -> { // two-tone blade ribbon
                // The blade reaches its full length, at least 2 blocks, after 60% of the duration.
                float reach = Math.max(2f, p.a()) * clamp01(elapsed / (len * 0.6f));
                float halfWidth = Math.max(1f, p.b()) * 1.3f;
                // Perpendicular to both right and look, giving the ribbon a slight tilt.
                Vec3 up = right.cross(look).normalize();
                Vec3 tip = origin.add(look.scale(reach + 1.0));
                Vec3 px = null;
                for (int s = 0, sn = 16; s <= sn; s++) {
                    // off runs from -1 to 1 over 17 samples; pulling points back by off² bends the
                    // ribbon into an arc whose middle leads, and w makes it thickest at the
                    // center.
                    float off = (s / (float) sn) * 2f - 1f;
                    Vec3 pnt = tip.add(right.scale(off * halfWidth))
                            .add(look.scale(-(off * off) * halfWidth * 0.45))
                            .add(up.scale(off * 0.25));
                    // Sample 0 only seeds px, since a segment needs two points.
                    if (s > 0) {
                        float w = 1f - Math.abs(off);
                        beam(ctx, px, pnt, 0.25f + 0.5f * w, base[0], base[1], base[2], 0.65f * fade);   // outer
                        beam(ctx, px, pnt, 0.08f + 0.18f * w, hot[0], hot[1], hot[2], 0.95f * fade);     // core
                    }
                    px = pnt;
                }
                if (kind == 0) {
                    // Seeded from the payload, so the sparks keep the same places on every frame.
                    RandomSource lrng = RandomSource.create(p.seed());
                    for (int i = 0; i < 10; i++) {
                        float off = lrng.nextFloat() * 2f - 1f;
                        Vec3 s = tip.add(right.scale(off * halfWidth))
                                .add(look.scale(-(off * off) * halfWidth * 0.45 - lrng.nextFloat()));
                        billboard(ctx, GLOW, true, s, 0.3f, 0f, 1f, 0.5f, 0.15f, 0.7f * fade);
                    }
                }
            }
        }
    }

}

/*
 * Client-only effect layer that keeps a capped list of active skill effects, fed from incoming
 * payloads through add, and turns them into camera shake, a full-screen flash, HUD titles, a
 * time-stop overlay and world geometry. The client tick advances a shared tick counter, drops
 * expired entries, decays shake and flash, and raises shake or flash on chosen ticks of each
 * effect. The view, HUD and level-render handlers then read the same list and counters, measuring
 * each effect's age from its start tick plus the partial tick. poseOf lets other rendering code
 * ask which pose an entity should take while one of its effects runs.
 */
package fr.elnezo.tensuraprogression.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionClientConfig;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Client-side skill effects: world geometry, screen shake, screen flash and HUD titles.
 */
@EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT)
public final class SkillFxRenderer {

    private static final Map<Integer, Trail> TRAILS = new HashMap<>();

    private static final Map<Integer, Long> PILLARS = new HashMap<>();
    private static final Map<Integer, Long> MISTS = new HashMap<>();

    private static final Map<Integer, Field> FIELDS = new HashMap<>();

    static final ResourceLocation CIRCLE = TensuraProgressionAddon.id("textures/fx/magic_circle.png");
    static final ResourceLocation GLOW = TensuraProgressionAddon.id("textures/fx/glow.png");
    static final ResourceLocation BEAM = TensuraProgressionAddon.id("textures/fx/beam.png");
    static final ResourceLocation SMOKE = TensuraProgressionAddon.id("textures/fx/smoke.png");
    static final ResourceLocation RING = TensuraProgressionAddon.id("textures/fx/ring.png");

    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * When the list is full, add evicts the oldest entry, so a 49th effect pushes out the first
     * one.
     */
    private static final int MAX_EFFECTS = 48;
    /** An active effect with the tick it started at. */
    record Fx(SkillFxPayload p, long start, Vec3[] last) {}

    private static final List<Fx> ACTIVE = new ArrayList<>();
    /**
     * Advances only while a level exists and the game is not paused, so every effect age freezes
     * during a pause.
     */
    static long ticks;
    static float shake;
    static float flash;

    // ── Screen shake as a camera-angle offset.
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        // The three axes use different frequencies (3.1, 2.3, 4.7) so they never move in lockstep;
        // roll gets 60% of the amplitude.
        if (shake < 0.01f || !ProgressionClientConfig.shake()) return;
        double t = (ticks + event.getPartialTick()) * 1.7;
        event.setPitch(event.getPitch() + (float) (Math.sin(t * 3.1) * shake));
        event.setYaw(event.getYaw() + (float) (Math.cos(t * 2.3) * shake));
        event.setRoll(event.getRoll() + (float) (Math.sin(t * 4.7) * shake * 0.6));
    }

    /** Burst-start cinematic title, drawn in 2D: big name + underline that bloom in. */
    @SubscribeEvent
    public static void novaTitle(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        for (Fx f : ACTIVE) {
            if (f.p.kind() != 11) continue;
            // target 1: no title
            if (f.p.target() == 1) continue;
            // A b value above 1.4 selects the larger 4.4 scale and the extra subtitle line.
            boolean power = f.p.b() > 1.4f;
            Entity src = mc.level.getEntity(f.p.source());
            if (src == null || mc.player.distanceToSqr(src) > 64 * 64) continue;
            float age = (ticks - f.start) + event.getPartialTick().getGameTimeDeltaPartialTick(false);
            int hold = 40;
            if (age > hold) continue;
            // Fades in over 5 ticks and out over the last 10; at age 2.5, in is 0.5 and fade is
            // 0.5, giving alpha 128, scale 3.5 without power, and a 30 px shift right that slides
            // back to centre.
            float in = clamp01(age / 5f), out = clamp01((hold - age) / 10f), fade = in * out;
            GuiGraphics g = event.getGuiGraphics();
            Font font = mc.font;
            int w = g.guiWidth(), h = g.guiHeight();
            var title = Component.translatable("tensura_progression_addon.nova.title");
            // Bloom in big, settle to size.
            float scale = (power ? 4.4f : 3.2f) + (1f - in) * 0.6f;
            g.pose().pushPose();
            g.pose().translate(w / 2f + (1f - in) * 60f, h * 0.30f, 0);
            g.pose().scale(scale, scale, 1f);
            int tw = font.width(title);
            int a = Math.round(fade * 255);
            if (a > 8) {
                // The darker copy drawn one pixel down and right acts as a drop shadow under the
                // main text.
                g.drawString(font, title, -tw / 2 + 1, 1, (a << 24) | 0x4A0E3A, false);
                g.drawString(font, title, -tw / 2, 0, (a << 24) | 0xFFB6E6, false);
            }
            g.pose().popPose();
            // Underline grows with the title.
            int ua = Math.round(fade * 180);
            if (ua > 8) {
                // Places the underline 12 scaled units below the title; its half-width grows with
                // the fade-in to 32% of the screen width.
                int y = Math.round(h * 0.30f) + Math.round(12 * scale);
                int half = Math.round(w * 0.32f * in);
                g.fill(w / 2 - half, y, w / 2 + half, y + 1, (ua << 24) | 0xFF7AD9);
                if (power) { // extra subtitle line
                    g.pose().pushPose();
                    var sub = Component.literal("—  × 5  —");
                    g.pose().translate(w / 2f, y + 6, 0);
                    g.pose().scale(2.0f, 2.0f, 1f);
                    g.drawString(font, sub, -font.width(sub) / 2, 0, (ua << 24) | 0xFFE6F6, false);
                    g.pose().popPose();
                }
            }
            // Only the first qualifying entry in list order, which is the oldest, gets a title.
            break; // only one title at a time
        }
    }

    // ── Time Stop: a tint plus graduated dark margins while a time stop is near.
    private static long timeStopEnd = -100L;

    @SubscribeEvent
    public static void overlay(RenderGuiEvent.Post event) {
        GuiGraphics g = event.getGuiGraphics();
        timeStopOverlay(g, event.getPartialTick().getGameTimeDeltaPartialTick(false));
        // The time-stop overlay is drawn first, so the flash fill lands on top of it.
        if (flash < 0.01f || !ProgressionClientConfig.flash()) return;
        // A flash of 0.75 gives alpha 150; values above 1 are clamped to 200.
        int a = Math.round(Mth.clamp(flash, 0f, 1f) * 200f);
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), (a << 24) | 0xFFF2D8);
    }

    private static void timeStopOverlay(GuiGraphics g, float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        float intensity = 0f; Entity nearest = null; float nearAge = 0f; boolean over = false;
        for (Fx f : ACTIVE) {
            // Only kind 20 entries with count 1 or 3 count here; in add, those are the counts that
            // mark a time stop as open.
            if (f.p.kind() != 20
                    || (f.p.count() != 1 && f.p.count() != 3)) continue;
            Entity e = mc.level.getEntity(f.p.source());
            if (e == null) continue;
            float d = (float) Math.sqrt(mc.player.distanceToSqr(e));
            float reach = f.p.a() + 12f;
            // Full strength within a reach of a + 12 blocks, fading over the last 12; with a = 8
            // and distance 14, ia is 0.5, and at age 3 the ramp also gives 0.5, so intensity is
            // 0.25.
            float ia = clamp01((reach - d) / 12f);
            if (ia <= 0) continue;
            float age = (ticks - f.start) + pt;
            intensity = Math.max(intensity, ia * clamp01(age / 6f));
            // Intensity is the maximum over all entries, but nearest, nearAge and over come from
            // the last qualifying entry in list order.
            nearest = e; nearAge = age; over = f.p.count() == 3;
        }
        // after a time stop ends, the tint fades out briefly
        float unfroze = clamp01(1f - ((ticks + pt) - timeStopEnd) / 8f);
        if (intensity <= 0 && unfroze <= 0) return;
        if (intensity <= 0) intensity = unfroze * 0.6f;
        int w = g.guiWidth(), h = g.guiHeight();
        // Count 3 uses a weaker, different tint; intensity 0.25 gives alpha 18 with the count-1
        // colour.
        g.fill(0, 0, w, h, Math.round(intensity * (over ? 45 : 70)) << 24 | (over ? 0x1E3A6A : 0x3A1E6A));
        int black = Math.round(intensity * 120f);
        for (int i = 0; i < 6; i++) { // graduated margins, not a hard bar
            // Band i is 4% of the shorter screen side times (i + 1) with alpha falling by sixths,
            // so the outermost strip, covered by all six fills, ends up darkest.
            int a = Math.round(black * (1f - i / 6f)) << 24;
            int band = (int) (Math.min(w, h) * 0.04 * (i + 1));
            g.fill(0, 0, w, band, a);
            g.fill(0, h - band, w, h, a);
            g.fill(0, 0, band, h, a);
            g.fill(w - band, 0, w, h, a);
        }
        // The title shows only to the player who is the source, for the first 30 ticks of a
        // count-1 stop, fading in over 5 ticks and out over the last 8.
        if (nearest == mc.player && nearAge < 30f && !over) {
            float a = clamp01(nearAge / 5f) * clamp01((30f - nearAge) / 8f);
            var t = Component.translatable("tensura_progression_addon.time_stop.title");
            Font f = mc.font;
            g.pose().pushPose();
            g.pose().translate(w / 2f, h * 0.28f, 0);
            float s = 3.4f + (1f - clamp01(nearAge / 5f)) * 1.2f;
            g.pose().scale(s, s, 1f);
            int ta = Math.round(a * 255);
            if (ta > 8) {
                g.drawString(f, t, -f.width(t) / 2 + 1, 1, (ta << 24) | 0x1A0A33, false);
                g.drawString(f, t, -f.width(t) / 2, 0, (ta << 24) | 0xC9A6FF, false);
            }
            g.pose().popPose();
        }
    }
    private SkillFxRenderer() {}

    /** Pose index for an entity under an active effect; 0 for none. */
    public static int poseOf(Entity e) {
        if (e == null || ACTIVE.isEmpty()) return 0;
        Minecraft mc = Minecraft.getInstance();
        // In first person the local player gets no pose, so effects never change its own view.
        if (e == mc.player && !mc.gameRenderer.getMainCamera().isDetached()) return 0;
        int src = e.getId();
        int best = 0;
        for (Fx f : ACTIVE) {
            if (f.p.source() != src) continue;
            long age = ticks - f.start;
            switch (f.p.kind()) {
                case 2 -> {
                    if (f.p.a() > 1.5f) best = Math.max(best, f.p.b() > 1.5f ? 3 : 1);
                }
                case 11 -> {
                    // Kind 11 returns at once and overrides any other match: pose 2 for 24 ticks,
                    // or 10 ticks when target is 1.
                    if (age < (f.p.target() == 1 ? 10 : 24)) return 2;
                }
                case 15 -> {
                    if (age < 24) best = Math.max(best, 4);
                }
                default -> {}
            }
        }
        return best;
    }

    /**
     * Call order matters: kind 18 never enters the list, and kind 11 is also passed to
     * NovaCinematic before the config checks can reject it.
     */
    static void add(SkillFxPayload p) {
        if (p.kind() == 18) { NovaCinematic.handle(p); return; }
        if (p.kind() == 11) NovaCinematic.fired(p);
        if (!ProgressionClientConfig.worldFx()) return;
        if (p.kind() == 4 && !ProgressionClientConfig.castFx()) return;
        // Only one kind 9 entry per source is kept; a new one replaces the old.
        if (p.kind() == 9)
            ACTIVE.removeIf(f -> f.p.kind() == 9
                    && f.p.source() == p.source());
        // Counts 4 and 5 skip the replacement and are added like any other effect.
        if (p.kind() == 20 && p.count() != 4 && p.count() != 5) {
            // time stop: replace this source's previous entries
            boolean open = ACTIVE.stream().anyMatch(f -> f.p.kind() == 20
                    && f.p.source() == p.source()
                    && (f.p.count() == 1 || f.p.count() == 3));
            ACTIVE.removeIf(f -> f.p.kind() == 20
                    && f.p.source() == p.source() && f.p.count() != 4 && f.p.count() != 5);
            // A count of 0 or less only clears entries; the fade-out timer starts only if an open
            // stop (count 1 or 3) existed.
            if (p.count() <= 0) { if (open) timeStopEnd = ticks; return; }
        }
        if (p.kind() == 2) {
            // replace this source's charge; a count of 0 or less cancels it
            ACTIVE.removeIf(f -> f.p.kind() == 2
                    && f.p.source() == p.source());
            if (p.count() <= 0) return;
        }
        // removeFirst is a List method from Java 21 onward; it drops the oldest entry.
        if (ACTIVE.size() >= MAX_EFFECTS) ACTIVE.removeFirst();
        ACTIVE.add(new Fx(p, ticks, new Vec3[]{null, null}));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving the world clears all effects so none survive into the next level.
        if (mc.level == null) { ACTIVE.clear(); return; }
        // Effect timelines freeze while paused.
        if (mc.isPaused()) return;
        ticks++;
        trackProjectiles(mc);
        // An entry lives two ticks past its duration; with duration 40 it is removed when its age
        // reaches 43.
        ACTIVE.removeIf(f -> ticks - f.start > f.p.duration() + 2);
        // Decay per tick: a shake of 0.9 falls below the 0.01 cutoff after about 21 ticks.
        shake *= 0.80f;
        flash *= 0.82f;
        if (mc.player == null) return;
        for (Fx f : ACTIVE) {
            if (f.p.kind() == 8 && ticks - f.start == 2) {
                Entity tgt = mc.level.getEntity(f.p.source());
                if (tgt != null && mc.player.distanceToSqr(tgt) < 20 * 20)
                    shake = Math.max(shake, 0.25f * (float) (1 - Math.sqrt(mc.player.distanceToSqr(tgt)) / 20));
            }
            // target 1: one soft tremor only
            if (f.p.kind() == 11 && f.p.target() == 1) {
                if (ticks - f.start == 1) {
                    Entity src = mc.level.getEntity(f.p.source());
                    if (src != null && mc.player.distanceToSqr(src) < 64 * 64)
                        shake = Math.max(shake, 0.3f);
                }
                // Skips the stronger kind 11 shakes and the flash below for this entry.
                continue;
            }
            if (f.p.kind() == 11 && ticks - f.start == 1) {
                Entity src = mc.level.getEntity(f.p.source());
                if (src != null && mc.player.distanceToSqr(src) < 64 * 64)
                    shake = Math.max(shake, 0.9f * (float) (1 - Math.sqrt(mc.player.distanceToSqr(src)) / 64));
            }
            if (f.p.kind() == 11 && (ticks - f.start == 1 || ticks - f.start == 6)) {
                Entity src = mc.level.getEntity(f.p.source());
                if (src != null && mc.player.distanceToSqr(src) < 96 * 96) {
                    float pw = Math.min(2.5f, f.p.b());
                    shake = Math.max(shake, (0.8f + 1.2f * pw) * (float) (1 - Math.sqrt(mc.player.distanceToSqr(src)) / 96));
                }
            }
            if (f.p.kind() == 11 && f.p.b() > 1.4f && ticks - f.start == 2) {
                Entity src = mc.level.getEntity(f.p.source());
                if (src != null && mc.player.distanceToSqr(src) < 128 * 128)
                    flash = Math.max(flash, 0.9f);
            }
            if (f.p.kind() == 21) ChampionFx.tick(f, ticks - f.start);
            if (f.p.kind() == 14 && ticks - f.start == 1) {
                Entity src = mc.level.getEntity(f.p.source());
                if (src != null && mc.player.distanceToSqr(src) < 32 * 32) shake = Math.max(shake, 0.6f);
            }
            if (f.p.kind() == 10 && ticks - f.start == 1) {
                Entity src = mc.level.getEntity(f.p.source());
                if (src != null && mc.player.distanceToSqr(src) < 40 * 40)
                    shake = Math.max(shake, (0.5f + f.p.b()) * (float) (1 - Math.sqrt(mc.player.distanceToSqr(src)) / 40));
            }
            if (f.p.kind() != 1) continue;
            // Kind 1 looks up its entity through target, not source.
            Entity src = mc.level.getEntity(f.p.target());
            if (src == null) continue;
            double dist = Math.sqrt(mc.player.distanceToSqr(src));
            if (dist > 48) continue;
            float near = (float) (1 - dist / 48);
            long age = ticks - f.start;
            for (int pulse = 0; pulse < f.p.count(); pulse++) {
                // Pulses fall at tick b + pulse × a; with b = 10, a = 5 and count 3, the small
                // shakes land at ages 10, 15 and 20.
                long at = Math.round(f.p.b() + pulse * f.p.a());
                if (age == at) shake = Math.max(shake, 0.35f * near);
            }
            // The final shake and flash land on the tick finalAt rounds to, both scaled by
            // nearness within 48 blocks.
            if (age == Math.round(finalAt(f.p))) {
                shake = Math.max(shake, 1.6f * near);
                flash = Math.max(flash, 0.75f * near);
            }
        }
    }

    /** Draws all active world effects after the particle stage. */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Returns early when there is nothing to draw, before fetching buffers or building a Ctx.
        if (ACTIVE.isEmpty() && TRAILS.isEmpty() && PILLARS.isEmpty() && MISTS.isEmpty()
                && FIELDS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();
        // Without a supplied pose stack, a fresh identity stack is used.
        if (pose == null) pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Ctx ctx = new Ctx(pose.last(), buffers, cam, camera);
        try {
            renderProjectiles(ctx, pt);
            renderPillars(ctx, pt);
            renderMists(ctx, pt);
            renderFields(ctx, pt);
        } catch (RuntimeException ignored) {
            // on failure, drop the pooled effect groups
            TRAILS.clear();
            PILLARS.clear();
            MISTS.clear();
            FIELDS.clear();
        }
        try {
            milimAuras(ctx, pt);
        } catch (RuntimeException ignored) {
        }
        // An explicit iterator is used so a failing effect can be removed mid-loop without a
        // ConcurrentModificationException.
        for (Iterator<Fx> it = ACTIVE.iterator(); it.hasNext(); ) {
            Fx f = it.next();
            float age = (ticks - f.start) + pt;
            try {
            switch (f.p.kind()) {
                case 1 -> disintegration(ctx, f, age, pt);
                case 11 -> nova(ctx, f, age, pt);
                case 12 -> transform(ctx, f, age, pt);
                case 10 -> breath(ctx, f, age, pt);
                case 16 -> eye(ctx, f, age, pt);
                case 15 -> starfall(ctx, f, age, pt);
                case 3 -> mist(ctx, f, age, pt);
                case 17 -> slash(ctx, f, age, pt);
                case 8 -> devour(ctx, f, age, pt);
                case 13 -> aura(ctx, f, age, pt);
                case 7 -> revive(ctx, f, age, pt);
                case 2 -> charge(ctx, f, age, pt);
                case 6 -> link(ctx, f, age, pt);
                case 4 -> cast(ctx, f, age, pt);
                case 9 -> analysis(ctx, f, age, pt);
                case 5 -> acquire(ctx, f, age, pt);
                case 14 -> haki(ctx, f, age, pt);
                case 19 -> shield(ctx, f, age, pt);
                case 20 -> timeStop(ctx, f, age, pt);
                case 21 -> ChampionFx.render(ctx, f, age, pt);
                default -> {}
            }
            } catch (RuntimeException ignored) {
                it.remove(); // one broken effect must not drop the whole frame
            }
        }
        // Flush the effect render types in this stage.
        buffers.endBatch(RenderType.entityTranslucent(SMOKE));
        buffers.endBatch(RenderType.entityTranslucent(RING));
        buffers.endBatch(RenderType.eyes(RING));
        buffers.endBatch(RenderType.eyes(CIRCLE));
        buffers.endBatch(RenderType.eyes(BEAM));
        buffers.endBatch(RenderType.eyes(GLOW));
    }

    /**
     * Bundles the per-frame pose, buffers and camera so each effect renderer takes one argument
     * instead of four.
     */
    record Ctx(PoseStack.Pose pose, MultiBufferSource.BufferSource buffers,
                       Vec3 cam, Camera camera) {}

    /** One full-bright vertex. */
    private static void vertex(VertexConsumer c, PoseStack.Pose pose, Vector3f p,
                               float u, float v, float r, float g, float b, float a) {
        // Fixed full-bright light and an upward normal make effects ignore world lighting and face
        // shading.
        c.addVertex(pose, p.x, p.y, p.z).setColor(r, g, b, a).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT).setNormal(pose, 0f, 1f, 0f);
    }

}

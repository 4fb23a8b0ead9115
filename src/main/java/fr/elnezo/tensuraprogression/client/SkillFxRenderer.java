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

import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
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
            if (f.p.kind() != SkillFxPayload.NOVA) continue;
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
            if (f.p.kind() != SkillFxPayload.TIME_STOP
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
                case SkillFxPayload.CHARGE -> {
                    if (f.p.a() > 1.5f) best = Math.max(best, f.p.b() > 1.5f ? 3 : 1);
                }
                case SkillFxPayload.NOVA -> {
                    // Kind 11 returns at once and overrides any other match: pose 2 for 24 ticks,
                    // or 10 ticks when target is 1.
                    if (age < (f.p.target() == 1 ? 10 : 24)) return 2;
                }
                case SkillFxPayload.STARFALL -> {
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
        if (p.kind() == SkillFxPayload.CINEMATIC) { NovaCinematic.handle(p); return; }
        if (p.kind() == SkillFxPayload.NOVA) NovaCinematic.fired(p);
        if (!ProgressionClientConfig.worldFx()) return;
        if (p.kind() == SkillFxPayload.CAST && !ProgressionClientConfig.castFx()) return;
        // Only one kind 9 entry per source is kept; a new one replaces the old.
        if (p.kind() == SkillFxPayload.ANALYSIS)
            ACTIVE.removeIf(f -> f.p.kind() == SkillFxPayload.ANALYSIS
                    && f.p.source() == p.source());
        // Counts 4 and 5 skip the replacement and are added like any other effect.
        if (p.kind() == SkillFxPayload.TIME_STOP && p.count() != 4 && p.count() != 5) {
            // time stop: replace this source's previous entries
            boolean open = ACTIVE.stream().anyMatch(f -> f.p.kind() == SkillFxPayload.TIME_STOP
                    && f.p.source() == p.source()
                    && (f.p.count() == 1 || f.p.count() == 3));
            ACTIVE.removeIf(f -> f.p.kind() == SkillFxPayload.TIME_STOP
                    && f.p.source() == p.source() && f.p.count() != 4 && f.p.count() != 5);
            // A count of 0 or less only clears entries; the fade-out timer starts only if an open
            // stop (count 1 or 3) existed.
            if (p.count() <= 0) { if (open) timeStopEnd = ticks; return; }
        }
        if (p.kind() == SkillFxPayload.CHARGE) {
            // replace this source's charge; a count of 0 or less cancels it
            ACTIVE.removeIf(f -> f.p.kind() == SkillFxPayload.CHARGE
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
            if (f.p.kind() == SkillFxPayload.DEVOUR && ticks - f.start == 2) {
                Entity tgt = mc.level.getEntity(f.p.source());
                if (tgt != null && mc.player.distanceToSqr(tgt) < 20 * 20)
                    shake = Math.max(shake, 0.25f * (float) (1 - Math.sqrt(mc.player.distanceToSqr(tgt)) / 20));
            }
            // target 1: one soft tremor only
            if (f.p.kind() == SkillFxPayload.NOVA && f.p.target() == 1) {
                if (ticks - f.start == 1) {
                    Entity src = mc.level.getEntity(f.p.source());
                    if (src != null && mc.player.distanceToSqr(src) < 64 * 64)
                        shake = Math.max(shake, 0.3f);
                }
                // Skips the stronger kind 11 shakes and the flash below for this entry.
                continue;
            }
            if (f.p.kind() == SkillFxPayload.NOVA && ticks - f.start == 1) {
                Entity src = mc.level.getEntity(f.p.source());
                if (src != null && mc.player.distanceToSqr(src) < 64 * 64)
                    shake = Math.max(shake, 0.9f * (float) (1 - Math.sqrt(mc.player.distanceToSqr(src)) / 64));
            }
            if (f.p.kind() == SkillFxPayload.NOVA && (ticks - f.start == 1 || ticks - f.start == 6)) {
                Entity src = mc.level.getEntity(f.p.source());
                if (src != null && mc.player.distanceToSqr(src) < 96 * 96) {
                    float pw = Math.min(2.5f, f.p.b());
                    shake = Math.max(shake, (0.8f + 1.2f * pw) * (float) (1 - Math.sqrt(mc.player.distanceToSqr(src)) / 96));
                }
            }
            if (f.p.kind() == SkillFxPayload.NOVA && f.p.b() > 1.4f && ticks - f.start == 2) {
                Entity src = mc.level.getEntity(f.p.source());
                if (src != null && mc.player.distanceToSqr(src) < 128 * 128)
                    flash = Math.max(flash, 0.9f);
            }
            if (f.p.kind() == SkillFxPayload.CHAMPION) ChampionFx.tick(f, ticks - f.start);
            if (f.p.kind() == SkillFxPayload.HAKI && ticks - f.start == 1) {
                Entity src = mc.level.getEntity(f.p.source());
                if (src != null && mc.player.distanceToSqr(src) < 32 * 32) shake = Math.max(shake, 0.6f);
            }
            if (f.p.kind() == SkillFxPayload.BREATH && ticks - f.start == 1) {
                Entity src = mc.level.getEntity(f.p.source());
                if (src != null && mc.player.distanceToSqr(src) < 40 * 40)
                    shake = Math.max(shake, (0.5f + f.p.b()) * (float) (1 - Math.sqrt(mc.player.distanceToSqr(src)) / 40));
            }
            if (f.p.kind() != SkillFxPayload.DISINTEGRATION) continue;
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
                case SkillFxPayload.DISINTEGRATION -> disintegration(ctx, f, age, pt);
                case SkillFxPayload.NOVA -> nova(ctx, f, age, pt);
                case SkillFxPayload.TRANSFORM -> transform(ctx, f, age, pt);
                case SkillFxPayload.BREATH -> breath(ctx, f, age, pt);
                case SkillFxPayload.EYE -> eye(ctx, f, age, pt);
                case SkillFxPayload.STARFALL -> starfall(ctx, f, age, pt);
                case SkillFxPayload.MIST -> mist(ctx, f, age, pt);
                case SkillFxPayload.SLASH -> slash(ctx, f, age, pt);
                case SkillFxPayload.DEVOUR -> devour(ctx, f, age, pt);
                case SkillFxPayload.AURA -> aura(ctx, f, age, pt);
                case SkillFxPayload.REVIVE -> revive(ctx, f, age, pt);
                case SkillFxPayload.CHARGE -> charge(ctx, f, age, pt);
                case SkillFxPayload.LINK -> link(ctx, f, age, pt);
                case SkillFxPayload.CAST -> cast(ctx, f, age, pt);
                case SkillFxPayload.ANALYSIS -> analysis(ctx, f, age, pt);
                case SkillFxPayload.ACQUIRE -> acquire(ctx, f, age, pt);
                case SkillFxPayload.HAKI -> haki(ctx, f, age, pt);
                case SkillFxPayload.SHIELD -> shield(ctx, f, age, pt);
                case SkillFxPayload.TIME_STOP -> timeStop(ctx, f, age, pt);
                case SkillFxPayload.CHAMPION -> ChampionFx.render(ctx, f, age, pt);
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

    /*
     * Draws client-side skill effects as quads placed relative to the camera, so every world point has
     * the camera position subtracted before it reaches a vertex. The quad, disc, billboard, beam and
     * starFlare helpers share a Ctx holding the pose, buffers, camera position and Camera. They fade
     * alpha near the viewer and skip almost invisible geometry. milimAuras scans the shared ACTIVE
     * list and reduces each supported effect kind to a strength per source entity, keeping the
     * maximum. It then draws one aura per entity through milimAura, timing everything from the shared
     * ticks counter plus the partial tick.
     */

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
                case SkillFxPayload.CHARGE:
                    // Kind 2 counts only when a exceeds 1.5; with count 2 and b 2 strength is 0.55
                    // + 0.3 + 0.3 = 1.15.
                    if (p.a() <= 1.5f) continue;
                    strength = 0.55f + 0.15f * p.count() + (p.b() > 1.5f ? 0.3f : 0f);
                    break;
                case SkillFxPayload.NOVA:
                    // Fades over the last 12 ticks; with duration 40 at age 34 the factor is 6 /
                    // 12 = 0.5, giving 0.7 when b exceeds 1.4.
                    strength = (p.b() > 1.4f ? 1.4f : 1.0f) * clamp01((p.duration() - age) / 12f);
                    break;
                case SkillFxPayload.AURA:
                    // Ramps in over the first 4 ticks and out over the last 6.
                    strength = 0.6f * clamp01(age / 4f) * clamp01((p.duration() - age) / 6f);
                    break;
                case SkillFxPayload.STARFALL:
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
            float ang = rand.nextFloat() * Mth.TWO_PI;
            float radius = width * (0.45f + rand.nextFloat() * 0.35f);
            float speed = 0.035f + rand.nextFloat() * 0.03f;
            float phase = rand.nextFloat();
            float tall = 0.45f + rand.nextFloat() * 0.55f;
            // life loops 0 to 1 at the flame's own speed; sin(life * pi) fades it in and out, and
            // near either end (fade below 0.05) the flame is skipped.
            float life = (phase + t * speed) % 1f;
            float fade = Mth.sin(life * Mth.PI);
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
            float ang = rand.nextFloat() * Mth.TWO_PI;
            float radius = width * (0.6f + rand.nextFloat() * 0.9f);
            float life = (rand.nextFloat() + t * 0.022f) % 1f;
            float twinkle = 0.5f + 0.5f * Mth.sin(t * 0.9f + i * 2.1f);
            // Sparks climb 1.7 body heights per life while their angle advances by life radians,
            // so they trace a spiral.
            Vec3 at = pos.add(Mth.cos(ang + life) * radius, life * height * 1.7f, Mth.sin(ang + life) * radius);
            float a = Mth.sin(life * Mth.PI) * twinkle * Math.min(1f, strength) * fpAlpha;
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
                float ang = arcRand.nextFloat() * Mth.TWO_PI;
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

    /*
     * Draws the client-side visuals for the three skill effects, chosen by payload type, as
     * camera-facing geometry each frame. No draw method keeps state between frames. Every position,
     * size and alpha is recomputed from the payload fields and the effect's age. Random layouts come
     * from generators re-created from the payload seed or from fixed inputs, so the same payload draws
     * the same pattern on every frame and every client. Entities are looked up by id in the client
     * level, and an effect draws nothing while its subject cannot be resolved. All geometry goes
     * through the shared disc, billboard and beam helpers, which take a Ctx.
     */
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
        float dia = 2.6F + bbH * 0.7F;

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
        float orbit = 6.5F + bbH * 0.5F;       // sliver orbit distance off the mid body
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
            Vec3 pos = anchor.add(dirK.scale(orbit * (1F - rises * rises * 0.9F)));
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
            float ang0 = rng.nextFloat() * Mth.TWO_PI;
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

    /*
     * Draws client-side skill effects described by SkillFxPayload: each routine takes an Fx, its age
     * in ticks and the partial tick pt, resolves world positions through anchor, then emits textured
     * discs, camera-facing billboards and beams into the shared Ctx buffers. Payload fields are reused
     * differently per effect: count picks a palette or variant, a and b scale sizes, seed feeds a
     * RandomSource so scattered motes land identically every frame, and duration fixes when the
     * fade-out ends. Entities are looked up in the client level on every call, so each routine falls
     * back to fixed heights or skips a part when an entity is absent.
     */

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
            boolean glowMote = rng.nextFloat() < 0.3F;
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
            float pulse = Mth.sin(lift * Mth.PI);
            if (glowMote) {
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
        float height = ent == null ? 1.8F : ent.getBbHeight();
        float fade = clamp01((m.duration() - age) / 10.0F) * clamp01(age / 5.0F);
        // e.g. a 0.5 lights the first 8 of 16 cells; values outside 0 to 1 clamp to none or all.
        float amount = clamp01(m.a());
        // Only count exactly 1 adds the strike.
        boolean dissect = m.count() == 1;

        Vec3 brow = c.add(0, height + 0.45, 0);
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
            beam(ctx, c, c.add(0, height + 2.5, 0), 1.2F * jolt, 0.56F, 0.91F, 0.75F, 0.7F * jolt);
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


    /**
     * Breath visual: a three-layer beam from the mouth, rings rushing along the cone, a seeded
     * mote stream, a muzzle charge and an end plume. The element colour comes from the payload's
     * count.
     */
    private static void breath(Ctx ctx, Fx fx, float e, float pt) {
        SkillFxPayload p = fx.p;
        Minecraft mc = Minecraft.getInstance();
        // The mouth and axis are captured once. If the source entity is not loaded, nothing is
        // drawn and capture is retried on the next call.
        if (fx.last[0] == null) {
            Entity se = mc.level.getEntity(p.source());
            if (se == null) return;
            Vec3 look = se.getViewVector(pt);
            fx.last[1] = look;
            // When the local player breathes in first person, the mouth is pushed 2.6 blocks
            // forward instead of 0.8. This keeps the beam origin in front of the view, not inside
            // the camera. Both cases then drop the point by 0.15.
            boolean self = se == mc.player && mc.options.getCameraType().isFirstPerson();
            fx.last[0] = se.getEyePosition(pt).add(look.scale(self ? 2.6 : 0.8)).subtract(0, 0.15, 0);
        }
        Vec3 mouth = fx.last[0];
        Vec3 axis = fx.last[1];
        // a is the range, floored at 6 blocks. b is the power, clamped to 0..1 and used only for
        // widths and sizes.
        float range = Math.max(6F, p.a());
        float power = clamp01(p.b());
        // fade stays at 1 until the last 10 ticks, then falls linearly. With duration 40 and e =
        // 35 it gives 5/10 = 0.5. grow ramps from 0 to 1 over the first 6 ticks, so the front
        // reaches full range at e = 6.
        float fade = clamp01((p.duration() - e) / 10f);
        float grow = clamp01(e / 6f);
        float[] core = elementColor(p.count(), false);
        float[] hot = elementColor(p.count(), true);
        // widen is the tangent of the cone's half-angle, so the cone radius at distance d is d *
        // widen. At power 0 that is tan 14° ≈ 0.25, and at power 1 it is tan 24° ≈ 0.45.
        float widen = (float) Math.tan(Math.toRadians(14 + 10 * power));
        Vec3 front = mouth.add(axis.scale(range * grow));

        // The beam: three nested layers around a white core.
        float body = (1.2F + range * widen * 2.0F * 0.55F) * fade;
        // The outer layer's width follows the cone. With range 10 and power 0 it is 1.2 + 10 *
        // 0.25 * 2 * 0.55 ≈ 3.9 before fade.
        beam(ctx, mouth, front, body, core[0], core[1], core[2], 0.55F * fade);
        beam(ctx, mouth, front, (0.8F + range * widen * 2.0F * 0.3F) * fade, hot[0], hot[1], hot[2], 0.8F * fade);
        beam(ctx, mouth, front, (0.35F + range * widen * 2.0F * 0.1F) * fade, 1F, 1F, 1F, 0.9F * fade);

        // Expanding depth rings along the cone — the breath visibly rushes forward.
        int rings = 9;
        // Each ring's position u advances 0.07 per tick from a phase offset of i/9 and wraps at 1.
        // A ring therefore crosses the full length in about 14 ticks. Scaling by grow keeps rings
        // behind the current front, and alpha drops to 40% at the far end.
        for (int i = 0; i < rings; i++) {
            float u = ((e * 0.07F + (float) i / rings) % 1F) * grow;
            Vec3 pos = mouth.add(axis.scale(range * u));
            float radius = 0.4F + range * u * widen * 1.1F;
            disc(ctx, RING, true, pos, axis, radius, e * 0.2F + i, core[0], core[1], core[2],
                    0.7F * fade * (1F - u * 0.6F));
        }

        // Inner particle stream — seeded motes spread through the cone.
        RandomSource rnd = RandomSource.create(p.seed());
        // u1 and u2 form a unit basis perpendicular to the axis. A nearly vertical axis makes the
        // cross product with up almost zero, so the x axis is used instead.
        Vec3 u1 = axis.cross(new Vec3(0, 1, 0));
        if (u1.lengthSqr() < 1.0E-4) u1 = new Vec3(1, 0, 0);
        u1 = u1.normalize();
        Vec3 u2 = u1.cross(axis).normalize();
        // At density 1 this gives 40 motes, and never fewer than 10.
        int motes = Math.max(10, Math.round(40 * ProgressionClientConfig.density()));
        for (int i = 0; i < motes; i++) {
            float u = rnd.nextFloat();
            float ang = rnd.nextFloat() * (float) (Math.PI * 2);
            float rad = rnd.nextFloat();
            float dist = range * u * grow;
            float spread = dist * widen * rad;
            Vec3 pos = mouth.add(axis.scale(dist))
                    .add(u1.scale(Mth.cos(ang + e * 0.1F) * spread))
                    .add(u2.scale(Mth.sin(ang + e * 0.1F) * spread));
            billboard(ctx, GLOW, true, pos, 0.4F + dist * widen * 0.5F, ang, core[0], core[1], core[2], 0.45F * fade);
        }

        // Muzzle charge swelling at the mouth, impact plume billowing at the end.
        float muzzle = easeOutBack(clamp01(e / 5f));
        disc(ctx, RING, true, mouth, axis, (1.1F + 0.6F * power) * muzzle, e * 0.3F, hot[0], hot[1], hot[2], 0.85F * fade);
        disc(ctx, RING, true, mouth.add(axis.scale(0.2)), axis, 0.7F + 0.3F * power, -e * 0.45F, core[0], core[1], core[2], 0.8F * fade);
        billboard(ctx, GLOW, true, mouth, 1.2F + power, 0, hot[0], hot[1], hot[2], 0.8F * fade);
        // The end plume appears only once the front has reached full range, that is from e = 6 on.
        if (grow >= 1F) {
            billboard(ctx, GLOW, true, front, 1.0F + range * widen * 2.0F * 0.6F, e * 0.1F, core[0], core[1], core[2], 0.6F * fade);
        }
    }

    // ==================== PROJECTILES ====================

    /**
     * A tracked magic projectile: its glowing head plus a ring-buffer of past positions forming
     * the tapering tail.
     */
    private static final class Trail {
        /**
         * Newest sample sits at index 0. Each capture shifts the samples one slot toward the end
         * and drops the oldest, keeping at most 14.
         */
        final Vec3[] points = new Vec3[14];
        /**
         * Number of filled slots, capped at the array length.
         */
        int count;
        /**
         * Tick of the last capture. It drives both pruning and the fade-out after the entity dies.
         */
        long seen;
        /**
         * Colour is fixed when the trail is created, while size is refreshed on every capture.
         */
        float[] color;
        float size;
    }

    /**
     * A captured spell field: its capture tick, one of the style codes below, and its colour.
     */
    private record Field(long start, int style, float[] color) {}
    /**
     * Style codes returned by computeFieldStyle. A value of -1 means the entity is not a field.
     */
    private static final int FLAME = 0;
    private static final int STORM = 1;
    private static final int GRAVITY = 2;
    private static final int HOLY = 3;
    private static final int LIGHTNING = 4;
    private static final int JAIL = 5;

    /**
     * Caches style per entity type. The style depends only on the type's registry key, so
     * computing it from the first entity met is enough.
     */
    private static final Map<EntityType<?>, Integer> STYLE_CACHE = new HashMap<>();
    /**
     * Ids of fields dropped by the two-minute cap. They are skipped so a still-living entity is
     * not captured again.
     */
    private static final Set<Integer> EXPIRED_FIELDS = new HashSet<>();
    /**
     * Compared by identity with mc.level to detect a world change.
     */
    private static Object lastLevel;

    private static int fieldStyle(Entity entity) {
        // Projectiles and living entities are rejected before the cache is consulted, so they
        // never receive a style.
        if (entity instanceof Projectile || entity instanceof LivingEntity) return -1;
        return STYLE_CACHE.computeIfAbsent(entity.getType(), t -> computeFieldStyle(entity));
    }

    private static int computeFieldStyle(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Exclusions run first. The style patterns are then tried in order and the first match
        // wins. For example, "fire_jail" hits the FLAME pattern before JAIL, and "thunder_storm"
        // becomes LIGHTNING before STORM.
        if (!MAGIC_MODS.contains(id.getNamespace())) return -1;
        String path = id.getPath();
        if (path.contains("disintegration") || path.contains("mist") || path.contains("boss_barrier")
                || path.contains("falling") || path.contains("fishing") || path.contains("boat")
                || path.contains("thrown")) return -1;
        if (path.matches(".*(lightning|thunder).*")) return LIGHTNING;
        if (path.matches(".*(gravity|dark_cube|void|black_hole).*")) return GRAVITY;
        if (path.matches(".*(holy|megiddo|healing_rain|blessing|sacred|light_field).*")) return HOLY;
        if (path.matches(".*(tornado|storm|blizzard|cyclone|whirl).*")) return STORM;
        if (path.matches(".*(hell_flare|hellfire|flare_circle|fire_jail|heat|inferno|black_flame|explosion).*")) return FLAME;
        if (path.matches(".*(jail|prison|bubble|cage).*")) return JAIL;
        return -1;
    }

    // Only entity types from these namespaces are considered for magic visuals.
    private static final Set<String> MAGIC_MODS = Set.of(
            "tensura", "trnightmare", "mysticism", "tensuramoreskills", "tensura_iron_spells",
            "tensura_neb", "traddon", "trorigins", "ultimateultimateaddon");

    /**
     * Matched as substrings of the registry path, so "ice_spear" matches "spear".
     */
    private static final String[] MAGIC_WORDS = {"ball", "bolt", "lance", "sphere", "shot",
            "blade", "cutter", "orb", "flare", "beam", "slash", "bullet", "grenade", "tornado",
            "spear", "arrow", "ray", "wave", "breath", "fang", "spike", "missile", "comet",
            "meteor", "echo", "eater", "scale", "projectile", "magic"};

    /** Path fragments of physical projectiles that never get a trail. */
    private static final String[] PHYSICAL = {"kunai", "thrown", "potion", "holy_water",
            "fishing", "boat", "web_bullet", "monster_spit"};

    /**
     * Checks run in order: projectile type, beam and mist exclusions, namespace, physical
     * fragments, then exact-path exclusions. Only after these can the package name or a magic word
     * accept the entity.
     */
    private static boolean isMagicProjectile(Entity entity) {
        if (!(entity instanceof Projectile)) return false;
        if (entity instanceof BeamProjectile) return false;
        // Predator's Eye dispersion packets are the dedicated mist visual — no projectile trail.
        if (entity instanceof PredatorMistProjectile) return false;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (!MAGIC_MODS.contains(id.getNamespace())) return false; // no class-name reflection for other mods
        String path = id.getPath();
        for (String p : PHYSICAL) if (path.contains(p)) return false;
        // These are exact-path matches only. Other paths containing "spear" or "arrow" can still
        // qualify.
        if (path.equals("spear") || path.equals("speared_fin_arrow") || path.equals("unicorn_horn")) return false;
        // A class in a magic package always counts; otherwise the registry path decides.
        if (entity.getClass().getName().contains(".magic.")) return true;
        for (String w : MAGIC_WORDS) if (path.contains(w)) return true;
        return false;
    }

    /**
     * A TensuraProjectile with a listed element takes that element's colour. Otherwise the
     * registry path decides, which also covers the non-projectile field entities passed in here.
     * Each call returns a new array.
     */
    private static float[] projectileColor(Entity entity) {
        if (entity instanceof TensuraProjectile tp && tp.getElement() != null) {
            switch (tp.getElement()) {
                case FLAME: return new float[]{1.00F, 0.45F, 0.12F};
                case WATER: return new float[]{0.30F, 0.65F, 1.00F};
                case WIND: return new float[]{0.45F, 1.00F, 0.60F};
                case EARTH: return new float[]{0.85F, 0.62F, 0.30F};
                case SPACE: return new float[]{0.80F, 0.40F, 1.00F};
                case DARKNESS: return new float[]{0.55F, 0.15F, 0.75F};
                case LIGHT: return new float[]{1.00F, 0.97F, 0.65F};
                case HOLY: return new float[]{1.00F, 0.86F, 0.40F};
                default: break;
            }
        }
        String path = BuiltInRegistries.ENTITY_TYPE
                .getKey(entity.getType()).getPath();
        // Order matters: "black_flame" is caught here as purple before the fire rule can claim it.
        // A path matching nothing gets the pale blue default.
        if (path.matches(".*(black_flame|chaos|dark|death|blood|curse|void|abyss).*")) return new float[]{0.60F, 0.12F, 0.80F};
        if (path.matches(".*(fire|flame|hell|heat|magma|solar|plasma|blaze|burn).*")) return new float[]{1.00F, 0.45F, 0.12F};
        if (path.matches(".*(ice|frost|snow|blizzard|cold|freez).*")) return new float[]{0.65F, 0.90F, 1.00F};
        if (path.matches(".*(water|aqua|steam|bog|tide).*")) return new float[]{0.30F, 0.65F, 1.00F};
        if (path.matches(".*(lightning|thunder|electro|spark|volt).*")) return new float[]{0.95F, 0.95F, 0.45F};
        if (path.matches(".*(wind|tornado|storm|air|gale).*")) return new float[]{0.45F, 1.00F, 0.70F};
        if (path.matches(".*(earth|stone|mud|boulder|obsidian|rock|sand).*")) return new float[]{0.85F, 0.62F, 0.30F};
        if (path.matches(".*(space|spatial|dimension|gravity|warp).*")) return new float[]{0.80F, 0.40F, 1.00F};
        if (path.matches(".*(poison|acid|toxic|venom).*")) return new float[]{0.55F, 1.00F, 0.25F};
        if (path.matches(".*(holy|light|angel|divine|sacred|star).*")) return new float[]{1.00F, 0.92F, 0.55F};
        if (path.matches(".*(aura|ki|slash|severance|sever).*")) return new float[]{0.60F, 0.95F, 1.00F};
        return new float[]{0.60F, 0.85F, 1.00F};
    }

    private static void trackProjectiles(Minecraft mc) {
        // A new level object resets all tracking, including breath effects and expired-field ids.
        if (mc.level != lastLevel) {
            lastLevel = mc.level;
            TRAILS.clear(); PILLARS.clear(); MISTS.clear(); FIELDS.clear();
            EXPIRED_FIELDS.clear(); ACTIVE.clear();
        }
        // Without a player, or with world effects turned off, the tracked visuals are emptied.
        // EXPIRED_FIELDS and ACTIVE are kept in this case.
        if (mc.player == null || !ProgressionClientConfig.worldFx()) {
            TRAILS.clear(); PILLARS.clear(); MISTS.clear(); FIELDS.clear();
            return;
        }
        // Trail capture is capped per tick.
        int budget = 96;
        for (Entity entity : mc.level.entitiesForRendering()) {
            // A disintegration entity within 160 blocks keeps its first-seen tick. The continue
            // skips every other check for it.
            if (entity instanceof DisintegrationEntity && entity.isAlive()
                    && entity.distanceToSqr(mc.player) < 160.0 * 160.0) {
                PILLARS.putIfAbsent(entity.getId(), ticks);
                continue;
            }
            // Persistent spell fields are captured once per instance.
            if (entity.isAlive() && !FIELDS.containsKey(entity.getId())
                    && !EXPIRED_FIELDS.contains(entity.getId())
                    && entity.distanceToSqr(mc.player) < 128.0 * 128.0) {
                // Field capture runs before the mist test. Mist packets are projectiles, and
                // fieldStyle returns -1 for those.
                int style = fieldStyle(entity);
                if (style >= 0) FIELDS.put(entity.getId(), new Field(ticks, style, projectileColor(entity)));
            }
            if (entity instanceof PredatorMistProjectile && entity.isAlive()
                    && entity.distanceToSqr(mc.player) < 96.0 * 96.0) {
                MISTS.putIfAbsent(entity.getId(), ticks);
                continue;
            }
            // The loop uses continue rather than break once the budget is spent, so later pillars,
            // fields and mists are still captured.
            if (budget <= 0) continue;
            if (!entity.isAlive() || entity.distanceToSqr(mc.player) > 96.0 * 96.0) continue;
            if (!isMagicProjectile(entity)) continue;
            budget--;
            Trail trail = TRAILS.computeIfAbsent(entity.getId(), id -> {
                Trail t = new Trail();
                t.color = projectileColor(entity);
                return t;
            });
            float s = entity instanceof TensuraProjectile tp ? tp.getVisualSize() : 0F;
            // Size is the largest of 0.3, the projectile's visual size and 0.75 of its larger
            // bounding-box side. For a 0.25 × 0.25 box with visual size 0 this gives 0.1875, which
            // is raised to 0.3.
            trail.size = Math.max(0.3F, Math.max(s, Math.max(entity.getBbWidth(), entity.getBbHeight()) * 0.75F));
            System.arraycopy(trail.points, 0, trail.points, 1, trail.points.length - 1);
            trail.points[0] = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
            trail.count = Math.min(trail.points.length, trail.count + 1);
            trail.seen = ticks;
        }
        // A trail not sampled for more than 8 ticks is removed. This matches the 8-tick fade in
        // renderProjectiles.
        TRAILS.values().removeIf(t -> ticks - t.seen > 8L);
        FIELDS.entrySet().removeIf(en -> {
            Entity fe = mc.level.getEntity(en.getKey());
            // A field still alive 2400 ticks after capture is moved to EXPIRED_FIELDS instead of
            // being kept.
            if (fe != null && fe.isAlive() && ticks - en.getValue().start() > 1200L * 2) { // 2 min cap
                EXPIRED_FIELDS.add(en.getKey());
                return true;
            }
            return fe == null || !fe.isAlive();
        });
        // Clearing this set once it holds more than 256 ids lets those ids be captured again.
        if (EXPIRED_FIELDS.size() > 256) EXPIRED_FIELDS.clear();
        MISTS.entrySet().removeIf(en -> {
            Entity me = mc.level.getEntity(en.getKey());
            return me == null || !me.isAlive();
        });
        PILLARS.entrySet().removeIf(en -> {
            Entity pe = mc.level.getEntity(en.getKey());
            return pe == null || !pe.isAlive();
        });
    }

    /**
     * Draws each tracked trail. The head uses the entity's interpolated position while it is
     * alive, otherwise the newest sample.
     */
    private static void renderProjectiles(Ctx ctx, float pt) {
        Minecraft mc = Minecraft.getInstance();
        float density = ProgressionClientConfig.density();
        for (Map.Entry<Integer, Trail> en : TRAILS.entrySet()) {
            Trail t = en.getValue();
            Entity entity = mc.level.getEntity(en.getKey());
            Vec3 head = (entity != null && entity.isAlive())
                    ? entity.getPosition(pt).add(0, entity.getBbHeight() * 0.5, 0)
                    : t.points[0];
            if (head == null) continue;
            double dist = head.distanceTo(ctx.cam);
            // Heads closer than 1.6 blocks are skipped. nearFade then reaches full strength at 4.6
            // blocks.
            if (dist < 1.6) continue; // skip heads right at the camera
            float nearFade = clamp01((float) (dist - 1.6) / 3.0F);
            // After death, fade falls from 1 to 0 over 8 ticks since the last capture, reaching 0
            // just as the trail is pruned.
            float fade = (entity != null && entity.isAlive() ? 1F : clamp01(1F - (ticks - t.seen) / 8F)) * nearFade;
            float[] c = t.color;
            float size = t.size;
            // Adding the entity id offsets the pulse phase so trails do not pulse in step. The
            // pulse varies size by ±12%.
            float pulse = 1F + 0.12F * Mth.sin((ticks + pt) * 0.9F + en.getKey());

            // Head: pulsing halos around a white-hot core.
            billboard(ctx, GLOW, true, head, size * 2.6F * pulse, 0, c[0], c[1], c[2], 0.5F * fade);
            billboard(ctx, GLOW, true, head, size * 1.3F, (ticks + pt) * 0.2F, 0.5F + c[0] * 0.5F, 0.5F + c[1] * 0.5F, 0.5F + c[2] * 0.5F, 0.85F * fade);
            billboard(ctx, GLOW, true, head, size * 0.55F, 0, 1F, 1F, 1F, 0.9F * fade);
            // Direction of travel comes from the two newest samples. The ring facing it is drawn
            // only when the projectile has moved.
            Vec3 travel = t.count > 1 && t.points[1] != null ? t.points[0].subtract(t.points[1]) : Vec3.ZERO;
            if (travel.lengthSqr() > 1.0E-4) {
                disc(ctx, RING, true, head, travel, size * 1.5F * pulse, (ticks + pt) * 0.3F, c[0], c[1], c[2], 0.55F * fade);
            }

            // Tail: tapering ribbon with spark motes along it.
            Vec3 prev = head;
            // Density scales the segment count, with a minimum of 2. For example, count 14 at
            // density 0.5 gives 7 segments, with i running from 1 to 7.
            int segs = Math.max(2, Math.round(t.count * density));
            for (int i = 1; i < Math.min(t.count, segs + 1); i++) {
                Vec3 p = t.points[i];
                if (p == null) break;
                // Taper uses the full array length, not count, so a young trail's first segments
                // are as wide as an old trail's.
                float along = (float) i / t.points.length;
                float f = (1F - along) * fade;
                beam(ctx, prev, p, size * 1.6F * (1F - along * 0.8F), c[0], c[1], c[2], 0.55F * f);
                beam(ctx, prev, p, size * 0.6F * (1F - along * 0.8F), 1F, 1F, 1F, 0.6F * f);
                // A spark sits on every third point, shifted by the id. Its sine-based jitter is
                // the same every frame.
                if (((i + en.getKey()) % 3) == 0) {
                    float jx = Mth.sin(i * 12.9898f + en.getKey()) * 0.5F * size;
                    billboard(ctx, GLOW, true, p.add(jx, -jx * 0.6F, jx * 0.4F), size * 0.35F, 0, c[0], c[1], c[2], 0.8F * f);
                }
                prev = p;
            }
        }
    }

    /**
     * Disintegration entities render as layered light pillars with rising rings and a ground
     * halo, scaled by the entity's size and grown in by its visual size.
     */
    private static void renderPillars(Ctx ctx, float pt) {
        Minecraft mc = Minecraft.getInstance();
        for (Map.Entry<Integer, Long> en : PILLARS.entrySet()) {
            Entity entity = mc.level.getEntity(en.getKey());
            if (!(entity instanceof DisintegrationEntity p)) continue;
            // Width is floored at 1. vs is the visual-to-full size ratio, clamped to 0..1, and is
            // taken as 1 when the size is zero or less.
            float width = Math.max(1F, p.getSize());
            float vs = p.getSize() <= 0 ? 1F : clamp01(p.getVisualSize() / p.getSize()); // grows in
            float age = ticks - en.getValue() + pt;
            Vec3 base = entity.getPosition(pt);
            // The column runs from 2 blocks below the base to 10 blocks above the top of the
            // bounding box.
            double top = (entity.getBoundingBox().maxY - base.y) + 10.0;
            Vec3 lo = base.add(0, -2, 0), hi = base.add(0, top, 0);
            // Girth wobbles by ±8% around twice the width times vs.
            float girth = width * 2.0F * vs * (1F + 0.08F * Mth.sin(age * 1.3F));

            beam(ctx, lo, hi, girth * 2.6F, 1.0F, 0.62F, 0.2F, 0.4F * vs);
            beam(ctx, lo, hi, girth * 1.7F, 1.0F, 0.75F, 0.32F, 0.65F * vs);
            beam(ctx, lo, hi, girth * 0.9F, 1.0F, 0.9F, 0.6F, 0.85F * vs);
            beam(ctx, lo, hi, girth * 0.35F, 1.0F, 1.0F, 0.97F, 1.0F * vs);

            // Rising orrery rings along the column.
            for (int i = 0; i < 5; i++) {
                // Five rings spaced a fifth apart rise with a 40-tick cycle. Each shrinks from 1.4
                // to 0.9 girth and fades to zero at the top.
                float u = (age * 0.025F + i / 5F) % 1F;
                Vec3 ring = base.add(0, u * top, 0);
                disc(ctx, RING, true, ring, new Vec3(0, 1, 0), girth * (1.4F - u * 0.5F), 0, 1F, 0.88F, 0.55F, 0.7F * (1F - u) * vs);
            }
            billboard(ctx, GLOW, true, base.add(0, 0.5, 0), girth * 2.2F, age * 0.05F, 1F, 0.9F, 0.6F, 0.6F * vs);
            // A pulsing halo on the ground.
            disc(ctx, RING, true, base.add(0, 0.06, 0), new Vec3(0, 1, 0), girth * (1.6F + 0.3F * Mth.sin(age * 0.2F)), age * 0.04F, 1F, 0.8F, 0.4F, 0.75F * vs);
        }
    }

    /**
     * Predator's Eye mists in first person: hides the native render of the local player's own
     * packets; an ownerless packet is hidden when it is close to the player's body. Other
     * players' packets and other camera modes keep their native look.
     */
    public static boolean hideNativeMist(Entity entity) {
        // Returns true only for PredatorMistProjectile entities, and only when the local player is
        // in first person.
        if (!(entity instanceof PredatorMistProjectile packet)) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) return false;
        Entity owner = packet.getOwner();
        if (owner != null) return owner == mc.player;
        // An ownerless packet is hidden when it lies within 2.5 blocks of the player's mid-body
        // point.
        return packet.distanceToSqr(mc.player.position().add(0, mc.player.getBbHeight() * 0.5, 0)) < 2.5 * 2.5;
    }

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
            float ang = rnd.nextFloat() * Mth.TWO_PI;
            float r = baseR * (1.1f + rnd.nextFloat() * 0.8f);
            if (t > deploy) continue;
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
            RandomSource arcRand = RandomSource.create(fx.seed() + (long) (time / 2f));
            int arcs = ex ? 7 : 3;
            for (int p = 0; p < arcs; p++) {
                float ph = arcRand.nextFloat() * deploy;
                float ang = arcRand.nextFloat() * Mth.TWO_PI;
                Vec3 c = origin.add(dir.scale(len * ph)).add(side.scale(Mth.cos(ang) * baseR * 1.1f))
                        .add(up.scale(Mth.sin(ang) * baseR * 1.1f));
                for (int s = 0; s < 8; s++) {
                    Vec3 n = c.add(dir.scale(2.0f + arcRand.nextFloat() * 3.0f))
                            .add(side.scale((arcRand.nextFloat() - 0.5) * baseR * 0.6)).add(up.scale((arcRand.nextFloat() - 0.5) * baseR * 0.6));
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

    /*
     * Draws the client-side visuals for skill effects described by a SkillFxPayload, one static
     * routine per effect style. Each routine takes a Ctx holding the pose, buffers and camera, an Fx
     * wrapping the payload, the effect's age in ticks and the partial tick pt. It resolves world
     * positions through anchor, returns early when that yields null, and then composes the picture
     * from billboard, disc, beam and starFlare calls. Animation reads age for the effect's own
     * timeline and the shared ticks counter plus pt for continuous motion. Random layouts are reseeded
     * from the payload seed every frame, so the same shapes reappear on each redraw.
     */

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
        boolean cool = p.count() == 1;
        float radius = Math.max(1f, p.a());
        float hold = p.duration();
        // Fades out over the last ten ticks: with a duration of 40 and an age of 35, alpha is (40
        // - 35) / 10 = 0.5.
        float alpha = clamp01((hold - age) / 10f);
        float spin = clamp01(age / hold);

        float[] rgb = cool ? new float[]{0.7f, 0.85f, 1f} : new float[]{1f, 0.8f, 0.35f};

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
        float[] lite = lighten(new float[]{rr, gg, bb}, 0.55f);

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
                beam(ctx, origin, flame, 0.14f, rr, gg, bb, 0.55f * alpha);
                // Glow at the tip of each streak.
                billboard(ctx, GLOW, true, flame, 0.18f, 0,
                        lite[0], lite[1], lite[2], 0.7f * alpha);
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
        Vec3 target = anchor(fx, 1, p.target(), pt, true);
        if (caster == null || target == null) return;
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
        Vec3 hang = caster.add(target).scale(0.5)
                .add(bend, 6 + caster.distanceTo(target) * 0.3, -bend);
        Vec3 star = arc(caster, hang, target, h);

        if (h < 1f) {
            // Heading taken from two samples a hair apart along the curve,
            // with a local frame (u, v) built around it.
            Vec3 ahead = arc(caster, hang, target, Math.min(1f, h + 0.02f));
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
                    Vec3 pos = arc(caster, hang, target, behind)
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
                Vec3 pos = arc(caster, hang, target, Math.max(0, h - s * 0.035f));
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
            billboard(ctx, GLOW, true, target, 1.4f + 3f * k, 0,
                    rgb[0], rgb[1], rgb[2], 0.9f * inv);
            billboard(ctx, GLOW, true, target, 0.8f + 0.8f * k, 0,
                    1f, 1f, 1f, inv);
            starFlare(ctx, target, 2.2f + 3.5f * k, k * 0.6f, lite[0], lite[1], lite[2], inv);
            disc(ctx, RING, true, target, new Vec3(0, 1, 0), 0.5f + 3.5f * k, 0,
                    lite[0], lite[1], lite[2], 0.8f * inv);
            disc(ctx, RING, true, target, new Vec3(1, 0.4, 0), 0.4f + 2.6f * k, 0,
                    rgb[0], rgb[1] + 0.2f, rgb[2], 0.6f * inv);
            disc(ctx, RING, true, target, new Vec3(-0.4, 0.3, 1), 0.4f + 2.6f * k, 0,
                    rgb[0], rgb[1] + 0.2f, rgb[2], 0.6f * inv);
            for (int i = 0; i < 5; i++) {
                // A y component between 0 and 0.9 keeps every spark direction at or above the
                // horizontal.
                Vec3 d = new Vec3(rng.nextFloat() - 0.5, rng.nextFloat() * 0.9,
                        rng.nextFloat() - 0.5).normalize();
                Vec3 end = target.add(d.scale(0.5 + 3.5 * k));
                beam(ctx, target.add(d.scale(0.3 + 2.4 * k)), end, 0.14f * inv,
                        lite[0], lite[1], lite[2], 0.8f * inv);
                starFlare(ctx, end, 0.4f * inv, k * 2f + i, lite[0], lite[1], lite[2], 0.9f * inv);
            }
            beam(ctx, target, target.add(0, 2f + 6f * k, 0), (1.2f + 0.8f * k) * inv,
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

    /*
     * Draws skill visual effects on the client as textured billboards, beams and discs sent through
     * the shared Ctx, which carries the pose, buffers and camera position. Entity-attached fields live
     * in FIELDS, keyed by entity id, and are redrawn every frame around the entity's interpolated
     * bounding box, timed by the static ticks counter. Slash effects fix their origin and direction
     * into Fx.last on the first frame they draw, then animate from the elapsed time alone. Both paths
     * derive all motion from a time value plus seeded randoms, so a frame can be redrawn the same way
     * at any moment.
     */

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
            RandomSource rng = RandomSource.create(entry.getKey() * 7919L);
            // At least 8 particles: density 0.1 gives round(3.6) = 4, which is raised to 8.
            int n = Math.max(8, Math.round(36 * density));
            switch (f.style()) {
                case FLAME -> { // flame field
                    // && binds tighter than ||, so the hell variant is chosen by a blue-heavy
                    // color or by an entity type path containing "hell_flare".
                    boolean hell = c[0] < 0.7f && c[2] > 0.5f
                            || BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().contains("hell_flare");
                    for (int i = 0; i < n; i++) {
                        float ang = rng.nextFloat() * Mth.TWO_PI;
                        // Each particle rises at its own phase and wraps back to the bottom,
                        // taking about 33 ticks per cycle.
                        float lift = (rng.nextFloat() + life * 0.03f) % 1f;
                        float radial = radius * (0.6f + 0.4f * rng.nextFloat());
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
                case STORM -> { // three spiral strands + rising smoke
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
                        float tt = (rng.nextFloat() + life * 0.05f) % 1f;
                        float ang = rng.nextFloat() * Mth.TWO_PI + life * 0.3f;
                        Vec3 p = ground.add(Mth.cos(ang) * radius * (0.3f + 0.7f * tt), tt * Math.max(eh, radius * 2f),
                                Mth.sin(ang) * radius * (0.3f + 0.7f * tt));
                        billboard(ctx, SMOKE, false, p, 0.4f + radius * 0.1f, ang, c[0] * 0.6f, c[1] * 0.6f, c[2] * 0.6f,
                                0.5f * Mth.sin(tt * Mth.PI) * fade);
                    }
                }
                case GRAVITY -> { // shockwave rings + dark core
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
                case HOLY -> { // light columns + ground ring + motes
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
                        float tt = (rng.nextFloat() + life * 0.02f) % 1f;
                        float ang = rng.nextFloat() * Mth.TWO_PI;
                        // The x and z offsets use separate random scales, so motes scatter across
                        // the disc area instead of sitting on one circle.
                        Vec3 p = ground.add(Mth.cos(ang) * radius * rng.nextFloat(), tt * (eh + 4f),
                                Mth.sin(ang) * radius * rng.nextFloat());
                        billboard(ctx, GLOW, true, p, 0.12f, 0f, 1f, 0.95f, 0.7f, Mth.sin(tt * Mth.PI) * fade);
                    }
                }
                case LIGHTNING -> { // light pillar + expanding ground ring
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
                case JAIL -> { // rotating tilted rings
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

package fr.elnezo.tensuraprogression.client;

import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Low-level drawing toolkit shared by the sage overlay screens. Pure presentational helpers,
 * no game logic:
 *
 * <ul>
 *   <li>{@link #backdrop} / {@link #panel} / {@link #shimmer} — layered sage-jade glass stack.</li>
 *   <li>{@link #bar} / {@link #sageField} — gradient progress segments and inset text fields.</li>
 *   <li>{@link #runeCircle} / {@link #wireGem} — decorative rune-dot ring and a slowly
 *       rotating wireframe icosahedron "synthesis gem".</li>
 *   <li>{@link Motes} — a tiny rising-dust particle field.</li>
 * </ul>
 *
 * Animation timebase is always real time ({@link Util#getMillis}) so opening/closing eases stay
 * smooth even while the game is paused.
 */
final class SkillUi {

    private SkillUi() {}

    // ---- Time & easing ---------------------------------------------------------------

    /** Real-time clock in ms. */
    static long now() {
        return Util.getMillis();
    }

    /** Linear 0..1 progress of an open animation that started at {@code start}, with delay/len. */
    static float progress(long start, long delayMs, long lenMs) {
        // lenMs must be positive. Before start + delayMs the result stays at 0. Example: delay 0,
        // len 380, 190 ms after start gives 0.5.
        return Mth.clamp((float) (now() - start - delayMs) / lenMs, 0f, 1f);
    }

    static float easeOutCubic(float t) {
        float i = 1f - t;
        return 1f - i * i * i;
    }

    /** Overshooting ease (returns >1 mid-way) for juicy panel/button entrances. */
    static float easeOutBack(float t) {
        float c1 = 1.55f;
        float c3 = c1 + 1f;
        float i = t - 1f;
        // Starts at 0 and ends at exactly 1, overshooting in between. For example, t = 0.7 gives
        // about 1.07.
        return 1f + c3 * i * i * i + c1 * i * i;
    }

    /** Sine in-out ease. */
    static float easeInOutSine(float t) {
        return -(Mth.cos(Mth.PI * t) - 1f) / 2f;
    }

    /**
     * Framerate-independent approach toward {@code target}: exponential smoothing with rate
     * {@code speed} (1/s), stepped by the per-screen frame delta {@code dt} (seconds).
     */
    static float approach(float current, float target, float speed, float dt) {
        // Blend weight for this step. With speed 14 and dt 0.05 s, k = 1 - e^-0.7 ≈ 0.50, so half
        // the gap closes. Two half steps give the same result as one full step, which keeps the
        // motion frame-rate independent. A dt of 0 leaves the value unchanged.
        float k = 1f - (float) Math.exp(-speed * dt);
        return Mth.lerp(k, current, target);
    }

    /** Slow 0..1 breathing pulse (period in seconds). Driven by real time → identical paused/live. */
    static float pulse(float periodSeconds) {
        return 0.5f + 0.5f * Mth.sin((now() / 1000f) * Mth.TWO_PI / periodSeconds);
    }

    // ---- Color helpers ----------------------------------------------------------------

    /** Packs an 0..1 alpha over a 0xRRGGBB base into a 0xAARRGGBB vanilla color. */
    static int argb(int rgb, float alpha) {
        // Alpha outside 0..1 is clamped. For example, 0.5 becomes 128.
        int a = Mth.clamp(Math.round(alpha * 255f), 0, 255);
        // The mask discards any alpha bits already in rgb.
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /** Text color with a fade-out clamp so a faded widget never flashes opaque white. */
    static int textColor(int rgb, float alpha) {
        // The floor of 0.04 gives an alpha byte of 10. The vanilla font renderer treats an alpha
        // byte below 4 as fully opaque, so a fading label would otherwise flash solid near zero.
        return argb(rgb, Math.max(alpha, 0.04f));
    }

    /**
     * Returns 0xRRGGBB with no alpha byte, so pass the result through argb. Channels truncate:
     * mixing black and white at 0.5 gives 0x7F7F7F.
     */
    static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | bl;
    }

    /** Point-in-rect test. */
    static boolean inside(double mx, double my, float x, float y, float w, float h) {
        // Half-open, so adjacent rects never both claim a shared edge.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ---- Palette (sage jade + gold) -----------------------------------------------------

    static final int ACCENT = 0x8FE8C0;       // cyan-jade accent
    static final int ACCENT_DEEP = 0x2E8A66;  // deep jade
    static final int SAGE_TITLE = 0x7FCBA6;   // luxury sage title
    static final int SAGE_DEEP = 0x04140E;    // deep sage button body
    static final int GOLD = 0xFFC66B;         // gold / amber
    static final int TEXT = 0xDFFDEC;         // primary text
    static final int MUTED = 0x9DBFB0;        // muted sage text
    static final int DANGER = 0xFF7E86;

    // ---- Backdrop & panels ------------------------------------------------------------

    /**
     * Full-screen backdrop: a vertical gradient of dark greens plus faint cinema bars, all faded
     * together with {@code alpha} (0..1). Flat fills only.
     */
    static void backdrop(GuiGraphics g, int w, int h, float alpha) {
        int top = argb(0x03130F, 0.95f * alpha);
        int bottom = argb(0x020B08, 0.97f * alpha);
        g.fillGradient(0, 0, w, h, top, bottom);
        // Cinema bars: short horizontal fades at top/bottom.
        int band = Math.max(24, w / 10);
        // The bars are band / 2 tall, never less than 12 px.
        g.fillGradient(0, 0, w, band / 2, argb(0x000000, 0.45f * alpha), argb(0x000000, 0f));
        g.fillGradient(0, h - band / 2, w, h, argb(0x000000, 0f), argb(0x000000, 0.45f * alpha));
    }

    /**
     * Sage-jade glass panel: gradient fill, accent outline and corner brackets. A single
     * {@code alpha} drives every element so scale/fade animations can move the whole card.
     */
    static void panel(GuiGraphics g, int x, int y, int w, int h, float alpha, int accent) {
        // Skips panels that are nearly invisible or too small to hold an outline.
        if (alpha <= 0.01f || w <= 2 || h <= 2) return;
        // Body gradient (top lighter tone → bottom dark).
        g.fillGradient(x, y, x + w, y + h,
                argb(0x0B241B, 0.84f * alpha), argb(0x06150F, 0.9f * alpha));
        // Outline + top rim light.
        g.renderOutline(x, y, w, h, argb(mix(accent, 0x163A2C, 0.55f), 0.85f * alpha));
        g.fill(x + 1, y + 1, x + w - 1, y + 2, argb(accent, 0.22f * alpha));
        // Corner brackets (the "scroll fiche" look).
        int b = Math.min(8, Math.min(w, h) / 4);
        int col = argb(accent, alpha);
        // The brackets sit one pixel outside the rect, so they frame the outline rather than
        // overlap the body.
        g.fill(x - 1, y - 1, x + b, y, col);
        g.fill(x - 1, y - 1, x, y + b, col);
        g.fill(x + w - b, y - 1, x + w + 1, y, col);
        g.fill(x + w, y - 1, x + w + 1, y + b, col);
        g.fill(x - 1, y + h, x + b, y + h + 1, col);
        g.fill(x - 1, y + h - b, x, y + h + 1, col);
        g.fill(x + w - b, y + h, x + w + 1, y + h + 1, col);
        g.fill(x + w, y + h - b, x + w + 1, y + h + 1, col);
    }

    /**
     * Sweeping highlight band crossing a widget (used on hovered buttons and focused fields).
     * The band is drawn as a soft gradient strip that translates across {@code [x, x+w]}.
     */
    static void shimmer(GuiGraphics g, int x, int y, int w, float alpha, int accent, float periodSeconds) {
        if (w < 8) return;
        float phase = (now() / 1000f / periodSeconds) % 1f;
        int band = Math.max(12, w / 4);
        // travel runs from -band to w, so the band enters fully from the left and leaves fully on
        // the right. Example: w = 100, phase 0.5 gives band 25 and travel 38.
        int travel = Math.round(phase * (w + band)) - band;
        // Clip the band to the widget so it never draws outside [x, x+w].
        int left = Math.max(x, x + travel);
        int right = Math.min(x + w, x + travel + band);
        if (right <= left) return;
        int mid = (left + right) / 2;
        g.fillGradient(left, y, mid, y + 1, argb(accent, 0f), argb(accent, alpha));
        g.fill(mid, y, right, y + 1, argb(accent, alpha * 0.6f));
    }

    // ---- Bars, runes and the wireframe gem --------------------------------------------

    /** Thin solid progress segment: track + gradient fill with a bright leading edge. */
    static void bar(GuiGraphics g, int x, int y, int w, int h, float fraction, int accent, float alpha) {
        g.fill(x, y, x + w, y + h, argb(0x07160F, 0.9f * alpha));
        int fill = Math.round(w * Mth.clamp(fraction, 0f, 1f));
        if (fill > 0) {
            g.fillGradient(x, y, x + fill, y + h, argb(mix(accent, 0xFFFFFF, 0.25f), alpha), argb(accent, alpha));
            g.fill(x + fill - 1, y, x + fill, y + h, argb(0xFFFFFF, 0.7f * alpha));
        }
        g.renderOutline(x - 1, y - 1, w + 2, h + 2, argb(0x24523F, 0.8f * alpha));
    }

    /**
     * Rune circle: {@code count} dots around a center at {@code radius}, rotated by
     * {@code rotation} radians, all drawn with the same {@code accent}/{@code alpha} color.
     */
    static void runeCircle(GuiGraphics g, float cx, float cy, float radius, int count,
                           float rotation, int accent, float alpha) {
        if (alpha <= 0.01f || radius < 2f) return;
        int dot = argb(accent, alpha);
        for (int i = 0; i < count; i++) {
            float a = rotation + (i * Mth.TWO_PI / count);
            int px = Math.round(cx + Mth.cos(a) * radius);
            int py = Math.round(cy + Mth.sin(a) * radius);
            // Every sixth dot, starting with index 0, is an anchor.
            int size = (i % 6 == 0) ? 2 : 1; // a few larger "anchor" runes
            // size 1 covers px..px+1 (2×2 px). size 2 covers px-1..px+1 (3×3 px).
            g.fill(px - size / 2, py - size / 2, px + size - size / 2 + 1, py + size - size / 2 + 1, dot);
        }
    }

    // ---- Wireframe gem: rotating icosahedron --------------------------------------------
    // Vertices are a unit icosahedron. Edges are derived once (vertex pairs whose squared
    // distance is below 1.2). Each frame the vertices are rotated and projected with a gentle
    // perspective so the gem reads as 3D.

    private static final float[][] ICOSA = icosahedron();
    private static final int[][] ICOSA_EDGES = icosaEdges();

    private static float[][] icosahedron() {
        // Golden ratio, ≈ 1.618.
        float t = (1f + Mth.sqrt(5f)) / 2f;
        float[][] v = {
                {-1,  t,  0}, { 1,  t,  0}, {-1, -t,  0}, { 1, -t,  0},
                { 0, -1,  t}, { 0,  1,  t}, { 0, -1, -t}, { 0,  1, -t},
                { t,  0, -1}, { t,  0,  1}, {-t,  0, -1}, {-t,  0,  1}
        };
        // Every vertex has one zero, one ±1 and one ±t coordinate, so all share this length (≈
        // 1.902). Dividing by it puts them on the unit sphere.
        float len = Mth.sqrt(1f + t * t);
        for (float[] p : v) {
            p[0] /= len;
            p[1] /= len;
            p[2] /= len;
        }
        return v;
    }

    private static int[][] icosaEdges() {
        List<int[]> edges = new ArrayList<>();
        float[][] v = icosahedron();
        for (int i = 0; i < v.length; i++) {
            for (int j = i + 1; j < v.length; j++) {
                float dx = v[i][0] - v[j][0];
                float dy = v[i][1] - v[j][1];
                float dz = v[i][2] - v[j][2];
                float d2 = dx * dx + dy * dy + dz * dz;
                // After normalizing, neighboring vertices are about 1.0515 apart (squared ≈
                // 1.106), and the next nearest pairs are about 1.701 apart (squared ≈ 2.894). A
                // 1.2 cutoff therefore keeps exactly the 30 true edges.
                if (d2 < 1.2f) edges.add(new int[]{i, j});
            }
        }
        return edges.toArray(new int[0][]);
    }

    /**
     * Draws a rotating wireframe gem centered at {@code (cx,cy)} with rotation driven by
     * {@code time} (seconds), perspective projection scaled by {@code radius}. Edges are
     * depth-shaded (front brighter), with a pulsing bright core point.
     */
    static void wireGem(GuiGraphics g, float cx, float cy, float radius, float time,
                        int accent, float alpha) {
        if (alpha <= 0.01f) return;
        float yaw = time * 0.35f;
        // Pitch swings between 0.20 and 0.70 rad. Yaw above turns a full circle in about 18 s.
        float pitch = 0.45f + 0.25f * Mth.sin(time * 0.21f); // slow pitch oscillation
        float cosYaw = Mth.cos(yaw), sinYaw = Mth.sin(yaw);
        float cosPitch = Mth.cos(pitch), sinPitch = Mth.sin(pitch);
        float[][] p = new float[ICOSA.length][3];
        for (int i = 0; i < ICOSA.length; i++) {
            float x = ICOSA[i][0], y = ICOSA[i][1], z = ICOSA[i][2];
            // Rotate about Y then X.
            float x1 = x * cosYaw + z * sinYaw;
            float z1 = -x * sinYaw + z * cosYaw;
            float y1 = y * cosPitch - z1 * sinPitch;
            float z2 = y * sinPitch + z1 * cosPitch;
            // z2 stays within -1..1, so the denominator is between 1.45 and 2.35 and never zero.
            // The factor persp * 1.9 is 1 at z2 = 0, about 1.31 at the front and about 0.81 at the
            // back.
            float persp = 1f / (1.9f - z2 * 0.45f);
            p[i][0] = cx + x1 * radius * persp * 1.9f;
            p[i][1] = cy + y1 * radius * persp * 1.9f;
            p[i][2] = z2;
        }
        for (int[] e : ICOSA_EDGES) {
            // Edge midpoint depth. The brightness factor on the next line runs from 0.45 at the
            // back to 1.0 at the front.
            float depth = (p[e[0]][2] + p[e[1]][2]) * 0.5f; // -1..1 (approx)
            float a = 0.45f + 0.55f * ((depth + 1f) / 2f);
            line(g, p[e[0]][0], p[e[0]][1], p[e[1]][0], p[e[1]][1], accent, alpha * a);
        }
        // Pulsing core point (a bright node at the center).
        float core = alpha * (0.6f + 0.4f * pulse(2.6f));
        g.fill(Math.round(cx) - 1, Math.round(cy) - 1, Math.round(cx) + 2, Math.round(cy) + 2, argb(0xFFFFFF, core));
    }

    /** 1px solid line between two screen points (horizontal run rotated via a pose matrix). */
    static void line(GuiGraphics g, float x1, float y1, float x2, float y2, int color, float alpha) {
        float dx = x2 - x1, dy = y2 - y1;
        float len = Mth.sqrt(dx * dx + dy * dy);
        // Segments shorter than half a pixel or nearly transparent are skipped.
        if (len < 0.5f || alpha <= 0.01f) return;
        g.pose().pushPose();
        g.pose().translate(x1, y1, 0f);
        // Rotates the +x axis onto the segment direction. The fill length is then rounded, so a
        // line can be off by up to half a pixel.
        g.pose().mulPose(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
        g.fill(0, 0, Math.round(len), 1, argb(color, alpha));
        g.pose().popPose();
    }

    /** Full sage backdrop: fading backdrop, optional motes and a faint rotating gem in the center. */
    static void sageBackdrop(GuiGraphics g, int w, int h, long openedAt, Motes motes) {
        float fade = easeOutCubic(progress(openedAt, 0L, 380L));
        backdrop(g, w, h, fade);
        // Motes are optional. Null skips the dust layer.
        if (motes != null) motes.render(g, w, h, ACCENT, fade);
        // The radius grows from 25.5% to 30% of the shorter side as the fade completes. The gem
        // peaks at 7% alpha.
        wireGem(g, w / 2f, h / 2f, Math.min(w, h) * 0.3f * (0.85f + 0.15f * fade), now() / 1000f,
                ACCENT, 0.07f * fade);
    }

    // ---- Overlay chrome ----------------------------------------------------------------

    /** Centered text at {@code cx}, faded with the layer. */
    static void centered(GuiGraphics g, Font font, Component text, int cx, int y, int color, float alpha) {
        if (alpha <= 0.03f) return;
        g.drawString(font, text, cx - font.width(text) / 2, y, textColor(color, alpha), false);
    }

    static void centered(GuiGraphics g, Font font, FormattedCharSequence text, int cx, int y, int color, float alpha) {
        if (alpha <= 0.03f) return;
        g.drawString(font, text, cx - font.width(text) / 2, y, textColor(color, alpha), false);
    }

    /** Text with the fade clamp — the overlay's body/label level. */
    static void text(GuiGraphics g, Font font, String text, int x, int y, int color, float alpha, boolean shadow) {
        if (alpha <= 0.03f) return;
        g.drawString(font, text, x, y, textColor(color, alpha), shadow);
    }

    static void text(GuiGraphics g, Font font, Component text, int x, int y, int color, float alpha, boolean shadow) {
        if (alpha <= 0.03f) return;
        g.drawString(font, text, x, y, textColor(color, alpha), shadow);
    }

    /**
     * Luxury section title: UPPERCASE, letter spaced, scale 1.2 (when it fits), bright-sage
     * color, shadowless, with a fading hairline flourish under it.
     */
    static void sageTitle(GuiGraphics g, Font font, Component title, int cx, int y, float alpha) {
        String upper = title.getString().toUpperCase(Locale.ROOT);
        StringBuilder spaced = new StringBuilder();
        for (int i = 0; i < upper.length(); i++) {
            if (i > 0) spaced.append(' '); // letter-spacing ≈ extra space per glyph
            spaced.append(upper.charAt(i));
        }
        Component text = Component.literal(spaced.toString());
        int w = font.width(text);
        g.pose().pushPose();
        g.pose().translate(cx, y, 0f);
        // Scale up only when the scaled width is nonzero and under 420 px. An empty title stays at
        // scale 1.
        float s = (w * 1.2f) > 0f && (w * 1.2f) < 420 ? 1.2f : 1f;
        g.pose().scale(s, s, 1f);
        // Drawn at -w/2 in scaled space, so the title stays centered on cx after scaling.
        g.drawString(font, text, -w / 2, 0, textColor(SAGE_TITLE, alpha), false);
        g.pose().popPose();

        // Flourish: hairlines fading out from the center on both sides.
        int lineW = Math.round(w * s / 2f) + 10;
        int fy = y + Math.round(10f * s) + 2;
        for (int i = 0; i < lineW; i += 2) {
            float fade = 1f - (i / (float) lineW);
            float a = 0.55f * alpha * fade;
            g.fill(cx + i, fy, cx + i + 2, fy + 1, argb(ACCENT, a));
            g.fill(cx - i - 2, fy, cx - i, fy + 1, argb(ACCENT, a));
        }
    }

    /**
     * App button. {@code hover} is the eased 0..1 hover value, applied only while
     * {@code hovered}: the fill brightens toward the accent, a glow bloom appears, the corner
     * brackets widen and move outwards, a shimmer sweeps along the bottom edge and the label
     * gains a shadow once mostly hovered. The label is trimmed to fit the button width.
     */
    static void sageButton(GuiGraphics g, Font font, int x, int y, int w, int h, Component label,
                           boolean hovered, float hover, int accent, float alpha) {
        // A non-hovered button always uses t = 0, whatever hover holds.
        float t = hovered ? easeOutCubic(Mth.clamp(hover, 0f, 1f)) : 0f;

        int body = hovered ? mix(SAGE_DEEP, mix(accent, SAGE_DEEP, 0.75f), t) : 0x0C1512; // idle abyss
        if (t > 0.02f) g.fill(x - 3, y - 2, x + w + 3, y + h + 2, argb(accent, 0.07f * t * alpha)); // glow bloom
        // Body alpha rises from 0.55 to 0.85 with t.
        g.fill(x, y, x + w, y + h, argb(body, (0.55f + 0.30f * t) * alpha));

        // Label/bracket color: sage text → accent → white as the button opens.
        int labelColor = hovered ? mix(mix(TEXT, accent, 0.25f), 0xFFFFFF, t) : 0x5E7068;
        int la = argb(labelColor, (0.45f + 0.55f * t) * alpha);
        // Bracket ticks grow from 4 to 11 px, and the side bars spread 0 to 4 px outward.
        int bracket = Math.round(4f + t * 7f);
        int spread = Math.round(t * 4f);
        // Side brackets: vertical bar plus top/bottom ticks, spreading outwards on hover.
        for (int side = 0; side < 2; side++) {
            // At spread 0, the right bar is the button's last column. Its ticks extend leftward
            // from it.
            int bx = side == 0 ? x - spread : x + w + spread - 1;
            g.fill(bx, y - 1, bx + 1, y + h + 1, la);
            int tx = side == 0 ? bx : bx - bracket + 1;
            g.fill(tx, y - 1, tx + bracket, y, la);
            g.fill(tx, y + h, tx + bracket, y + h + 1, la);
        }
        if (t > 0.05f) shimmer(g, x, y + h - 1, w, 0.8f * t * alpha, 0xFFFFFF, 1.4f);
        // The label is trimmed to w - 8, but never below 8 px.
        String s = font.plainSubstrByWidth(label.getString(), Math.max(8, w - 8));
        // (h - 8) / 2 centers 8 px glyphs vertically. The shadow appears once t passes 0.3.
        g.drawString(font, s, x + w / 2 - font.width(s) / 2, y + (h - 8) / 2, textColor(labelColor, alpha), t > 0.3f);
    }

    /** Text-field frame: dark fill + bottom jade rule (brighter when focused) + sides and top corners. */
    static void sageField(GuiGraphics g, int x, int y, int w, int h, boolean focused, float alpha) {
        g.fill(x, y, x + w, y + h, argb(0x06150F, 0.92f * alpha));
        int rule = argb(focused ? ACCENT : 0x3F7F62, alpha);
        g.fill(x, y + h - 1, x + w, y + h, rule);
        g.fill(x, y, x + 1, y + h, rule);
        g.fill(x + w - 1, y, x + w, y + h, rule);
        // top corner ticks
        g.fill(x, y, x + 6, y + 1, rule);
        g.fill(x + w - 6, y, x + w, y + 1, rule);
        if (focused) shimmer(g, x, y + h - 1, w, 0.8f * alpha, 0xFFFFFF, 1.8f);
    }

    // ---- Per-frame hover state ---------------------------------------------------------

    /**
     * Eased per-item hover memory. {@link #get} returns a 0..1 value smoothly tracking the
     * current hover state, so neighboring items animate independently and reversibly.
     */
    static final class Hovers {
        private final Map<String, Float> values = new HashMap<>();
        private long last = SkillUi.now();
        private float dt;

        /**
         * Call once per frame before any get(). Each get() call advances its key by the stored dt,
         * so a key should be read only once per frame.
         */
        void frame() {
            long now = SkillUi.now();
            // The cap of 0.1 s stops a stall or the first frame after construction from snapping
            // every value to its target.
            dt = Math.min(0.10f, (now - last) / 1000f);
            last = now;
        }

        float get(String key, boolean active) {
            // An unseen key starts at 0, so a newly shown active item eases in.
            float current = values.getOrDefault(key, 0f);
            float next = SkillUi.approach(current, active ? 1f : 0f, 14f, dt);
            values.put(key, next);
            return next;
        }
    }

    // ---- Particle field ----------------------------------------------------------------

    /**
     * A handful of drifting motes used by overlays as an ambient "ritual dust" layer. Seeded
     * positions + per-mote speed/phase; each frame it advances with real dt and drifts upward,
     * respawning at the bottom, twinkling with a slow pulse. Cheap: one fill per particle, no
     * textures.
     */
    static final class Motes {
        private final float[] x;
        private final float[] y;
        private final float[] speed;
        private final float[] size;
        private final float[] phase;
        private long last = SkillUi.now();

        /**
         * The same seed always gives the same layout. Positions are fractions of the screen, so
         * they follow resizes.
         */
        Motes(int count, long seed) {
            Random random = new Random(seed);
            this.x = new float[count];
            this.y = new float[count];
            this.speed = new float[count];
            this.size = new float[count];
            this.phase = new float[count];
            for (int i = 0; i < count; i++) {
                x[i] = random.nextFloat();
                y[i] = random.nextFloat();
                // 0.015 to 0.055 screen heights per second, so one crossing takes roughly 18 to 67
                // s.
                speed[i] = 0.015f + random.nextFloat() * 0.04f;
                size[i] = random.nextFloat() < 0.2f ? 2f : 1f;
                phase[i] = random.nextFloat() * Mth.TWO_PI;
            }
        }

        void render(GuiGraphics g, int w, int h, int accent, float alpha) {
            long now = SkillUi.now();
            // Same 0.1 s cap as Hovers. Motes advance only while render runs.
            float dt = Math.min(0.10f, (now - last) / 1000f);
            last = now;
            float t = now / 1000f;
            for (int i = 0; i < x.length; i++) {
                y[i] -= speed[i] * dt;
                // Wraps from just above the top to just below the bottom, so respawns happen off
                // screen. x is kept.
                if (y[i] < -0.02f) {
                    y[i] = 1.02f;
                }
                float drift = Mth.sin(t * 0.7f + phase[i]) * 0.006f;
                int px = Math.round((x[i] + drift) * w);
                int py = Math.round(y[i] * h);
                // Twinkle runs from 0.35 to 1.0, on top of a 0.5 alpha ceiling.
                float twinkle = 0.35f + 0.65f * (0.5f + 0.5f * Mth.sin(t * 2.1f + phase[i]));
                int s = (int) size[i];
                g.fill(px, py, px + s, py + s, argb(accent, 0.5f * twinkle * alpha));
            }
        }
    }
}

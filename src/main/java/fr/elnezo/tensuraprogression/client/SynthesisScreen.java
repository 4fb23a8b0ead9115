/*
 * Client screen that lists synthesizable skills from a server-sent SynthesisStatePayload, explains
 * for the selected skill which of five conditions hold, and sends a SynthesisRequestPayload when
 * the confirm button is clicked. The server pushes fresh state through update(), which keeps the
 * same skill selected by id and re-clamps scroll. render() runs each frame and delegates to
 * renderList, renderDetail, renderGuide, renderAnalysis and renderNotice. All of them share the
 * selection, scroll and timestamp fields that mouse and key handlers change. Layout helpers are
 * recomputed from width and height each call, so drawing and hit-testing stay aligned after a
 * resize.
 */
package fr.elnezo.tensuraprogression.client;

import dev.dedek.greatsage.client.SageMenuScreen;

import fr.elnezo.tensuraprogression.network.SynthesisRequestPayload;
import fr.elnezo.tensuraprogression.network.SynthesisStatePayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Menu de synthèse (Sage) : fiche de compétence détaillée et navigation
 * au clavier, liste défilante avec animations.
 *
 * <p>La liste de gauche défile (molette), la sélection suit à la souris ou aux
 * flèches HAUT/BAS, et le panneau de droite détaille <b>pourquoi</b> une
 * synthèse est possible — chaque condition (rang, scans, sceaux, EP, cooldown)
 * est une étape numérotée, validée ou signalée.</p>
 */
public final class SynthesisScreen extends Screen {
    /**
     * Row pitch in pixels; row rectangles are ROW_H - 2 tall, which leaves a 2 px gap between
     * rows.
     */
    private static final int ROW_H = 22;
    private static final int LIST_Y = 54;
    /**
     * Number of synthesis conditions; it must match the length of the arrays built by steps() and
     * renderDetail().
     */
    private static final int STEPS = 5;

    /**
     * Replaced wholesale by update(); every render and input handler reads from it.
     */
    private SynthesisStatePayload state;
    private int selected;
    /**
     * scroll is the integer top row; scrollAnim trails it so rows glide, and both drawing and
     * click hit-tests use scrollAnim.
     */
    private int scroll;
    private float scrollAnim;
    /**
     * -1 is a sentinel meaning "not placed yet", so the first frame snaps the highlight instead of
     * sliding it in from the top.
     */
    private float selectorY = -1;
    private final long openedAt = SkillUi.now();
    /**
     * Restarting this timestamp replays the detail panel's swap and step-stagger animations.
     */
    private long selectionChangedAt = SkillUi.now();
    private long noticeAt;
    /**
     * Stays 0 until the first confirm click; that lets the press flash be skipped and the 600 ms
     * click debounce pass on the first try.
     */
    private long pressedAt;
    private String lastNotice = "";
    private long lastFrame = SkillUi.now();
    /**
     * One hover fade level per skill row, indexed like state.skills(); it is reallocated when the
     * count changes.
     */
    private float[] rowHover = new float[0];
    private float confirmHover;
    private final SkillUi.Motes motes = new SkillUi.Motes(40, 0xB);

    public SynthesisScreen(SynthesisStatePayload state) {
        super(Component.translatable("tensura_progression_addon.synthesis.title"));
        this.state = state;
        // Called here so that a notice already present in the initial state gets its pop-in
        // animation.
        trackNotice();
    }

    /**
     * Applies a new server state while keeping the same skill selected by id when it is still
     * present. Otherwise the old index is clamped to the new list size. The swap animation
     * restarts only when the selected id actually changed. Afterwards scroll is moved so the
     * selection is inside the visible window.
     */
    void update(SynthesisStatePayload newState) {
        String previousId = selectedEntry() == null ? "" : selectedEntry().id();
        this.state = newState;
        // Clamp first as a fallback for when the previous id is gone. With an empty list, max(0,
        // -1) keeps selected at 0.
        selected = Mth.clamp(selected, 0, Math.max(0, newState.skills().size() - 1));
        for (int i = 0; i < newState.skills().size(); i++) {
            if (newState.skills().get(i).id().equals(previousId)) {
                selected = i;
                break;
            }
        }
        if (selectedEntry() == null || !selectedEntry().id().equals(previousId)) {
            selectionChangedAt = SkillUi.now();
        }
        clampScroll();
        int rows = visibleRows();
        // Scroll up if the selection is above the window; scroll down so it becomes the last
        // visible row if it is below.
        if (selected < scroll) scroll = selected;
        if (selected >= scroll + rows) scroll = selected - rows + 1;
        trackNotice();
    }

    /**
     * Restarts the notice pop only when a non-empty notice differs from the last one seen.
     * Receiving the same notice twice does not replay it, but a notice that disappears and later
     * returns does.
     */
    private void trackNotice() {
        if (!state.notice().isEmpty() && !state.notice().equals(lastNotice)) noticeAt = SkillUi.now();
        lastNotice = state.notice();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the menu is open.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    /**
     * Example at width 800: listX = 95, listW = min(270, max(150, 370)) = 270, detailX = 379,
     * detailW = min(320, 409) = 320.
     */
    private int listX() {
        return Math.max(12, width / 2 - 305);
    }

    private int listW() {
        return Math.min(270, Math.max(150, width / 2 - 30));
    }

    /**
     * The 30 px margin keeps the bottom strip free for the notice banner.
     */
    private int listH() {
        return height - LIST_Y - 30;
    }

    private int detailX() {
        return listX() + listW() + 14;
    }

    private int detailW() {
        return Math.min(320, width - detailX() - 12);
    }

    /**
     * Example at height 480: listH = 396, so (396 - 12) / 22 = 17 rows. The result is at least 1,
     * which keeps scroll clamping and thumb math meaningful on tiny windows.
     */
    private int visibleRows() {
        return Math.max(1, (listH() - 12) / ROW_H);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        long now = SkillUi.now();
        // Frame time in seconds, capped at 0.1 so a stall or a resumed window does not make the
        // eased animations jump.
        float dt = Math.min(0.1F, (now - lastFrame) / 1000F);
        lastFrame = now;
        float appear = SkillUi.easeOutCubic(SkillUi.progress(openedAt, 0, 300));

        SkillUi.backdrop(graphics, width, height, appear);
        motes.render(graphics, width, height, 0x8FE8C0, appear);
        SkillUi.runeCircle(graphics, width / 2F, 17, 24 + 2 * SkillUi.pulse(2.6F), 44, now / 1000F * 0.5F, 0x8FE8C0, 0.3F * appear);

        graphics.pose().pushPose();
        graphics.pose().translate(width / 2F, 10 - (1 - appear) * 10, 0);
        graphics.pose().scale(1.3F, 1.3F, 1);
        SkillUi.centered(graphics, font, title, 0, 0, 0x8FE8C0, appear);
        graphics.pose().popPose();
        SkillUi.centered(graphics, font, Component.translatable("tensura_progression_addon.synthesis.resources",
                format(state.currentEp()), format(state.maxEp()),
                state.basicSeals(), state.mediumSeals(), state.hardSeals()), width / 2, 31, 0xD4E9F2, appear);

        renderAnalysis(graphics, appear);

        int lx = listX();
        int lw = listW();
        int h = listH();
        int dx = detailX();
        int dw = detailW();
        float revealL = SkillUi.easeOutCubic(SkillUi.progress(openedAt, 60, 340));
        float revealD = SkillUi.easeOutCubic(SkillUi.progress(openedAt, 140, 340));
        // The list slides in from 40 px to the left and the detail panel from 40 px to the right;
        // the offsets reach 0 as each reveal completes.
        int offL = Math.round((1 - revealL) * 40);
        int offD = Math.round((1 - revealD) * 40);

        SkillUi.panel(graphics, lx - offL, LIST_Y, lw, h, revealL, 0x8FE8C0);
        SkillUi.panel(graphics, dx + offD, LIST_Y, dw, h, revealD, tierColorRgb(selectedEntry() == null ? "" : selectedEntry().tier()));

        // With no skills the detail side shows the how-to guide. renderList is never reached then,
        // which matters because it assumes selectedEntry() is non-null.
        if (state.skills().isEmpty()) {
            graphics.drawWordWrap(font, Component.translatable("tensura_progression_addon.synthesis.no_scans"),
                    lx - offL + 12, LIST_Y + 18, lw - 24, SkillUi.textColor(0x9EB1BA, revealL));
            renderGuide(graphics, dx + offD + 14, LIST_Y + 16, dw - 28, revealD);
        } else {
            renderList(graphics, mouseX, mouseY, lx - offL, lw, h, dt, revealL, now);
            renderDetail(graphics, selectedEntry(), dx + offD, LIST_Y, dw, h, mouseX, mouseY, dt, revealD);
        }

        renderNotice(graphics, appear);
    }

    /**
     * Draws the animated selection bar, the visible rows with hover and staggered reveal, a
     * per-row status tag and a scrollbar. Rows are positioned from scrollAnim, not scroll, so they
     * glide between positions.
     */
    private void renderList(GuiGraphics graphics, int mouseX, int mouseY, int lx, int lw, int h, float dt, float appear, long now) {
        int rows = visibleRows();
        scrollAnim = SkillUi.approach(scrollAnim, scroll, 18, dt);
        // Reallocating resets all hover fades to zero. This happens only when the skill count
        // changes.
        if (rowHover.length != state.skills().size()) rowHover = new float[state.skills().size()];

        float targetSelectorY = LIST_Y + 6 + (selected - scrollAnim) * ROW_H;
        selectorY = selectorY < 0 ? targetSelectorY : SkillUi.approach(selectorY, targetSelectorY, 20, dt);

        // Clips rows and the highlight to the panel interior, because rows beyond the window are
        // still drawn during scrolling.
        graphics.enableScissor(lx + 2, LIST_Y + 3, lx + lw - 2, LIST_Y + h - 3);
        int selectorInt = Math.round(selectorY);
        // Safe to dereference here because render() only calls this when the list is non-empty.
        int tierCol = tierColorRgb(selectedEntry().tier());
        graphics.fill(lx + 5, selectorInt, lx + lw - 5, selectorInt + ROW_H - 2,
                SkillUi.argb(SkillUi.mix(0x1B4B5C, tierCol, 0.18F), 0.95F * appear));
        graphics.fill(lx + 5, selectorInt, lx + 7, selectorInt + ROW_H - 2, SkillUi.argb(tierCol, appear));
        SkillUi.shimmer(graphics, lx + 5, selectorInt, lw - 10, 0.7F * appear, tierCol, 2.4F);

        // Starts one row above the animated top and draws rows + 3 rows, so rows that are partly
        // visible mid-glide are still painted.
        int firstRow = Math.max(0, (int) Math.floor(scrollAnim) - 1);
        for (int i = firstRow; i < state.skills().size() && i < firstRow + rows + 3; i++) {
            SynthesisStatePayload.SkillView entry = state.skills().get(i);
            float rowY = LIST_Y + 6 + (i - scrollAnim) * ROW_H;
            // The reveal is staggered 35 ms per row, capped at 14 rows, so long lists do not wait
            // indefinitely.
            float rowReveal = SkillUi.easeOutCubic(SkillUi.progress(openedAt, 120 + Math.min(i - firstRow, 14) * 35, 260));
            // Hover also requires the mouse to be inside the panel's vertical span, so rows
            // clipped by the scissor cannot light up.
            boolean hovered = SkillUi.inside(mouseX, mouseY, lx + 5, rowY, lw - 10, ROW_H - 2) && mouseY > LIST_Y && mouseY < LIST_Y + listH();
            rowHover[i] = SkillUi.approach(rowHover[i], hovered ? 1 : 0, 16, dt);
            float hov = rowHover[i];
            int ry = Math.round(rowY);
            if (i != selected && hov > 0.02F) {
                graphics.fill(lx + 5, ry, lx + lw - 5, ry + ROW_H - 2, SkillUi.argb(0x1D4656, 0.8F * hov * appear));
            }
            int tx = lx + 12 + Math.round(hov * 3) + Math.round((1 - rowReveal) * 16);
            int tcol = tierColorRgb(entry.tier());
            graphics.fill(tx - 4, ry + 8, tx - 2, ry + 12, SkillUi.argb(tcol, rowReveal * appear));
            SkillUi.text(graphics, font, trim(entry.name(), 30), tx + 2, ry + 6,
                    i == selected ? 0xFFFFFF : SkillUi.mix(tcol, 0xFFFFFF, hov * 0.4F), rowReveal * appear, i == selected);

            int met = metSteps(entry);
            // An empty status from the server means "ready" and shows a check mark; otherwise the
            // tag counts locally met conditions, e.g. "3/5". The two can disagree, because the tag
            // follows the server status.
            String tag = entry.status().isEmpty() ? "✔" : met + "/" + STEPS;
            // The tag colour shifts from red toward amber as more conditions hold, e.g. 3 of 5
            // mixes 60% of the way.
            int tagCol = entry.status().isEmpty() ? 0x71E397 : SkillUi.mix(0xFF7E86, 0xF0B46D, met / (float) STEPS);
            SkillUi.text(graphics, font, tag, lx + lw - 10 - font.width(tag), ry + 6, tagCol, 0.9F * rowReveal * appear, false);
        }
        graphics.disableScissor();

        int count = state.skills().size();
        if (count > rows) {
            int trackH = h - 12;
            // Thumb size is proportional to the visible share, with a minimum of 14 px. Example:
            // 34 skills, 17 rows and a track of 384 give a thumb of 192 px.
            int thumbH = Math.max(14, trackH * rows / count);
            // Thumb offset uses scrollAnim over the maximum scroll (count - rows), so it moves
            // smoothly alongside the rows.
            int thumbY = LIST_Y + 6 + Math.round((trackH - thumbH) * (scrollAnim / Math.max(1, count - rows)));
            graphics.fill(lx + lw - 4, LIST_Y + 6, lx + lw - 2, LIST_Y + 6 + trackH, SkillUi.argb(0x183140, appear));
            graphics.fill(lx + lw - 4, thumbY, lx + lw - 2, thumbY + thumbH, SkillUi.argb(0x8FE8C0, 0.8F * appear));
        }
    }

    /**
     * Draws the selected skill's header, the five numbered condition rows with progress bars, a
     * hint for the first unmet condition, and the confirm button. The header and steps slide in
     * using selectionChangedAt, so they replay on each selection change.
     */
    private void renderDetail(GuiGraphics graphics, SynthesisStatePayload.SkillView view,
                              int dx, int dyBase, int dw, int h, int mouseX, int mouseY, float dt, float appear) {
        if (view == null) return;
        float swap = SkillUi.easeOutCubic(SkillUi.progress(selectionChangedAt, 0, 240));
        float f = swap * appear;
        int slide = Math.round((1 - swap) * 10);
        int tcol = tierColorRgb(view.tier());
        // The "unique" tier gets faster-spinning rune circles and a pulsing tier tag.
        boolean unique = "unique".equals(view.tier());
        float cx = dx + dw / 2F;
        int ty = dyBase + 18;
        float spin = unique ? 1.2F : 0.6F;
        SkillUi.runeCircle(graphics, cx, ty + 22, 22 + (unique ? 2 * SkillUi.pulse(1.6F) : 0), 40, SkillUi.now() / 1000F * spin, tcol, 0.55F * f);
        SkillUi.runeCircle(graphics, cx, ty + 22, 14, 20, -SkillUi.now() / 1000F * spin * 1.7F, tcol, 0.4F * f);

        graphics.pose().pushPose();
        graphics.pose().translate(0, slide, 0);
        SkillUi.centered(graphics, font, Component.literal(view.name()), (int) cx, ty + 18, tcol, f);
        int tagW = font.width(view.tier().toUpperCase(Locale.ROOT)) + 10;
        int tagX = (int) cx - tagW / 2;
        graphics.fill(tagX, ty + 52, tagX + tagW, ty + 64,
                SkillUi.argb(tcol, (unique ? 0.3F + 0.25F * SkillUi.pulse(1.4F) : 0.25F) * f));
        graphics.renderOutline(tagX, ty + 52, tagW, 12, SkillUi.argb(tcol, 0.9F * f));
        SkillUi.centered(graphics, font, Component.literal(view.tier().toUpperCase(Locale.ROOT)), (int) cx, ty + 54, 0xFFFFFF, f);

        int x = dx + 16;
        int y = dyBase + 90;
        int w = dw - 32;
        boolean[] steps = steps(view);
        int owned = ownedSeals(view);
        int need = view.sealCost();
        String sealName = sealName(view);
        // Label order must match the order of steps(): rank, scans, seals, EP, cooldown.
        Component[] labels = {
                Component.translatable("tensura_progression_addon.synthesis.step.rank"),
                Component.translatable("tensura_progression_addon.synthesis.scans", view.scanCount(), view.scanRequirement()),
                Component.translatable("tensura_progression_addon.synthesis.seals", owned + "/" + need,
                        Component.translatable("tensura_progression_addon.quest.difficulty." + sealName)),
                Component.translatable("tensura_progression_addon.synthesis.cost", format(view.cost())),
                view.cooldownSeconds() > 0
                        ? Component.translatable("tensura_progression_addon.synthesis.cooldown", formatTime(view.cooldownSeconds()))
                        : Component.translatable("tensura_progression_addon.synthesis.step.ready_time")
        };
        // Rank and cooldown are all-or-nothing. The other bars fill by ratio, and fill() treats a
        // non-positive requirement as full. The EP bar only compares current EP to cost, so it can
        // be full while the EP step is still unmet because max EP is below 1.5 × cost.
        float[] progress = {
                steps[0] ? 1F : 0F,
                fill(view.scanCount(), view.scanRequirement()),
                fill(owned, need),
                fill(state.currentEp(), view.cost()),
                steps[4] ? 1F : 0F
        };

        int firstUnmet = -1;
        for (int i = 0; i < STEPS; i++) {
            // Remembers the first failing condition; it is drawn in amber and bold and drives the
            // hint text below.
            if (firstUnmet < 0 && !steps[i]) firstUnmet = i;
            float sr = SkillUi.easeOutCubic(SkillUi.progress(selectionChangedAt, 40 + i * 45, 220));
            int sx = x + Math.round((1 - sr) * 10);
            int col = steps[i] ? 0x71E397 : i == firstUnmet ? 0xF0B46D : 0x7D8E96;
            graphics.fill(sx, y, sx + 11, y + 11, SkillUi.argb(col, (steps[i] ? 0.85F : 0.25F) * f * sr));
            graphics.renderOutline(sx, y, 11, 11, SkillUi.argb(col, f * sr));
            SkillUi.centered(graphics, font, Component.literal(steps[i] ? "✔" : String.valueOf(i + 1)), sx + 6, y + 2,
                    steps[i] ? 0x0B1A12 : col, f * sr);
            // Characters kept are (w - 16) / 6, with a minimum of 10. Example: w = 288 keeps 45
            // characters.
            SkillUi.text(graphics, font, trim(labels[i].getString(), Math.max(10, (w - 16) / 6)), sx + 15, y + 2,
                    i == firstUnmet ? 0xFFFFFF : 0xD8E7ED, f * sr, i == firstUnmet);
            SkillUi.bar(graphics, sx + 15, y + 12, w - 15, 3, progress[i], steps[i] ? 0x71E397 : col, f * sr);
            y += 20;
        }
        y += 4;
        Component hint;
        if (firstUnmet < 0) {
            hint = Component.translatable("tensura_progression_addon.synthesis.hint.ready");
        } else {
            hint = switch (firstUnmet) {
                case 0 -> Component.translatable("tensura_progression_addon.synthesis.hint.rank");
                case 1 -> Component.translatable("tensura_progression_addon.synthesis.hint.scans",
                        view.scanRequirement() - view.scanCount());
                case 2 -> Component.translatable("tensura_progression_addon.synthesis.hint.seals", need - owned,
                        Component.translatable("tensura_progression_addon.quest.difficulty." + sealName));
                case 3 -> Component.translatable("tensura_progression_addon.synthesis.hint.ep",
                        format(view.cost()), format(Math.round(view.cost() * 1.5)));
                // Only index 4, the cooldown, can reach default, because firstUnmet is always
                // below STEPS.
                default -> Component.translatable("tensura_progression_addon.synthesis.hint.cooldown", formatTime(view.cooldownSeconds()));
            };
        }
        List<FormattedCharSequence> hintLines = font.split(hint, w - 8);
        // The hint box grows by 10 px per wrapped line, plus 8 px of padding.
        int hh = 8 + hintLines.size() * 10;
        int hintCol = firstUnmet < 0 ? 0x71E397 : 0xF0B46D;
        graphics.fill(x, y, x + w, y + hh, SkillUi.argb(SkillUi.mix(0x06140F, hintCol, 0.12F), 0.85F * f));
        graphics.fill(x, y, x + 2, y + hh, SkillUi.argb(hintCol, f));
        int hy = y + 4;
        for (FormattedCharSequence line : hintLines) {
            graphics.drawString(font, line, x + 6, hy, SkillUi.textColor(hintCol == 0x71E397 ? 0xCFF7DD : 0xFFE6BF, f), false);
            hy += 10;
        }
        graphics.pose().popPose();

        // The button rectangle is computed here from dyBase and h; mouseClicked recomputes the
        // same rectangle from LIST_Y and listH() for its hit-test.
        int btnY = dyBase + h - 34;
        int btnW = dw - 32;
        // As with the list tag, clickability follows the server's empty status, not the locally
        // computed steps.
        boolean ready = view.status().isEmpty();
        boolean btnHover = ready && SkillUi.inside(mouseX, mouseY, x, btnY, btnW, 20);
        confirmHover = SkillUi.approach(confirmHover, btnHover ? 1 : 0, 14, dt);
        // Fades from 1 to 0 over 350 ms after a click, producing the white press flash.
        float press = 1 - SkillUi.progress(pressedAt, 0, 350);
        int base = ready ? SkillUi.mix(0x205E70, 0x2C9AB0, Math.max(confirmHover, 0.25F * SkillUi.pulse(2.0F))) : 0x303A40;
        graphics.fill(x, btnY, x + btnW, btnY + 20, SkillUi.argb(base, appear));
        graphics.renderOutline(x, btnY, btnW, 20, SkillUi.argb(ready ? SkillUi.mix(0x4A91A8, 0xFFFFFF, confirmHover * 0.6F) : 0x434E54, appear));
        if (ready) SkillUi.shimmer(graphics, x, btnY, btnW, 0.85F * appear, 0xFFFFFF, 2.2F);
        if (press > 0 && pressedAt > 0) graphics.fill(x, btnY, x + btnW, btnY + 20, SkillUi.argb(0xFFFFFF, 0.45F * press * appear));
        SkillUi.centered(graphics, font, Component.translatable("tensura_progression_addon.synthesis.confirm"),
                x + btnW / 2, btnY + 6, ready ? 0xFFFFFF : 0x82939B, appear);
    }

    /**
     * Bottom banner for the server's notice text. It pops up from 20 px lower, and the text is cut
     * to the banner width.
     */
    private void renderNotice(GuiGraphics graphics, float appear) {
        if (state.notice().isEmpty()) return;
        float pop = SkillUi.easeOutBack(SkillUi.progress(noticeAt, 0, 380));
        // This local shadows the screen's width field, so the screen width is read through
        // this.width.
        int width = Math.min(this.width - 40, font.width(state.notice()) + 24);
        int nx = this.width / 2 - width / 2;
        // The easeOutBack result is clamped because it can overshoot past 1, which would push the
        // banner above its resting spot.
        int ny = height - 24 + Math.round((1 - Mth.clamp(pop, 0, 1)) * 20);
        graphics.fill(nx, ny, nx + width, ny + 16, SkillUi.argb(0x2A2414, 0.92F * appear));
        graphics.renderOutline(nx, ny, width, 16, SkillUi.argb(0xFFD36A, 0.9F * appear));
        SkillUi.centered(graphics, font, Component.literal(font.plainSubstrByWidth(state.notice(), width - 12)),
                this.width / 2, ny + 4, 0xFFD36A, appear);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && !state.skills().isEmpty()) {
            int lx = listX();
            int lw = listW();
            // Row hit-tests only apply inside the panel's vertical span and use scrollAnim,
            // matching what is drawn on screen.
            if (mouseY > LIST_Y && mouseY < LIST_Y + listH()) {
                for (int i = 0; i < state.skills().size(); i++) {
                    float rowY = LIST_Y + 6 + (i - scrollAnim) * ROW_H;
                    if (SkillUi.inside(mouseX, mouseY, lx + 5, rowY, lw - 10, ROW_H - 2)) {
                        if (selected != i) {
                            selected = i;
                            selectionChangedAt = SkillUi.now();
                            if (minecraft != null) {
                                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.6F, 0.35F));
                            }
                        }
                        // Clicking the already-selected row is still consumed, without a sound or
                        // animation restart.
                        return true;
                    }
                }
            }
            int bx = detailX() + 16;
            int by = LIST_Y + listH() - 34;
            SynthesisStatePayload.SkillView view = selectedEntry();
            // Fires only for a skill with an empty status, inside the button, and at least 600 ms
            // after the previous press, which debounces double clicks.
            if (view != null && view.status().isEmpty() && SkillUi.inside(mouseX, mouseY, bx, by, detailW() - 32, 20)
                    && SkillUi.now() - pressedAt > 600) {
                pressedAt = SkillUi.now();
                if (minecraft != null) {
                    minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.ENCHANTMENT_TABLE_USE, 1.2F, 0.8F));
                }
                PacketDistributor.sendToServer(new SynthesisRequestPayload(1, view.id()));
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // One row per wheel notch whatever the delta. Scrolling up (positive scrollY) lowers the
        // top row. The selection is left unchanged and may leave the window.
        scroll -= (int) Math.signum(scrollY);
        clampScroll();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!state.skills().isEmpty() && (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP)) {
            // Arrow keys move one row and stop at the ends without wrapping. The scroll is then
            // nudged to keep the selection visible.
            int next = Mth.clamp(selected + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1), 0, state.skills().size() - 1);
            if (next != selected) {
                selected = next;
                selectionChangedAt = SkillUi.now();
                if (selected < scroll) scroll = selected;
                if (selected >= scroll + visibleRows()) scroll = selected - visibleRows() + 1;
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Fermer = revenir au menu Sage.
        if (minecraft != null) minecraft.setScreen(new SageMenuScreen());
    }

    /**
     * Maximum scroll is the skill count minus the visible rows. Example: 20 skills and 17 rows
     * give 0..3; lists shorter than the window pin scroll to 0.
     */
    private void clampScroll() {
        scroll = Mth.clamp(scroll, 0, Math.max(0, state.skills().size() - visibleRows()));
    }

    private SynthesisStatePayload.SkillView selectedEntry() {
        // Clamping tolerates a stale index after the list shrinks; null is returned only for an
        // empty list.
        return state.skills().isEmpty() ? null : state.skills().get(Mth.clamp(selected, 0, state.skills().size() - 1));
    }

    /** Les 5 conditions d'une synthèse : rang, scans, sceaux, EP et cooldown. */
    private boolean[] steps(SynthesisStatePayload.SkillView view) {
        // The rank condition fails when the server status is "rank" or "owned"; any other status
        // passes this step.
        boolean rank = !"rank".equals(view.status()) && !"owned".equals(view.status());
        boolean scans = view.scanCount() >= view.scanRequirement();
        boolean seals = ownedSeals(view) >= view.sealCost();
        // EP needs both current EP ≥ cost and max EP ≥ 1.5 × cost. Example: cost 10000 needs
        // current ≥ 10000 and max ≥ 15000.
        boolean ep = state.currentEp() >= view.cost() && state.maxEp() >= view.cost() * 1.5D;
        boolean cooldown = view.cooldownSeconds() <= 0;
        return new boolean[]{rank, scans, seals, ep, cooldown};
    }

    private int metSteps(SynthesisStatePayload.SkillView view) {
        int amount = 0;
        for (boolean step : steps(view)) if (step) amount++;
        return amount;
    }

    /**
     * Difficulty 1 picks medium seals and 2 picks hard seals; any other value, including
     * unexpected ones, falls back to basic.
     */
    private int ownedSeals(SynthesisStatePayload.SkillView view) {
        return switch (view.difficulty()) {
            case 1 -> state.mediumSeals();
            case 2 -> state.hardSeals();
            default -> state.basicSeals();
        };
    }

    /**
     * Must map difficulties the same way as ownedSeals, because the name builds the translation
     * key shown next to that seal count.
     */
    private static String sealName(SynthesisStatePayload.SkillView view) {
        return switch (view.difficulty()) {
            case 1 -> "medium";
            case 2 -> "hard";
            default -> "basic";
        };
    }

    /** Guide affiché quand aucune compétence n'a encore été scannée. */
    private void renderGuide(GuiGraphics graphics, int x, int y, int w, float appear) {
        SkillUi.text(graphics, font, Component.translatable("tensura_progression_addon.synthesis.guide.title"),
                x, y, 0x8FE8C0, appear, true);
        y += 16;
        // Four numbered guide entries, keyed guide.1 to guide.4, each revealed 90 ms after the
        // previous one.
        for (int i = 1; i <= 4; i++) {
            float reveal = SkillUi.easeOutCubic(SkillUi.progress(openedAt, 200 + i * 90, 300));
            graphics.fill(x, y, x + 12, y + 12, SkillUi.argb(0x8FE8C0, 0.3F * appear * reveal));
            graphics.renderOutline(x, y, 12, 12, SkillUi.argb(0x8FE8C0, appear * reveal));
            SkillUi.centered(graphics, font, Component.literal(String.valueOf(i)), x + 6, y + 2, 0xFFFFFF, appear * reveal);
            List<FormattedCharSequence> lines = font.split(Component.translatable("tensura_progression_addon.synthesis.guide." + i), w - 18);
            int yy = y + 2;
            for (FormattedCharSequence line : lines) {
                graphics.drawString(font, line, x + 18, yy, SkillUi.textColor(0xD8E7ED, appear * reveal), false);
                yy += 10;
            }
            // The next entry starts at least 18 px lower, or 6 px below the wrapped text if that
            // is taller.
            y = Math.max(y + 18, yy + 6);
        }
    }

    /** Analyse Sage en cours, affichée en haut d'écran. */
    private void renderAnalysis(GuiGraphics graphics, float appear) {
        if (state.analyses().isEmpty()) return;
        // Only the first analysis is shown; the last argument counts how many others are queued.
        SynthesisStatePayload.AnalysisView current = state.analyses().getFirst();
        Component label = Component.translatable("tensura_progression_addon.analysis.screen",
                current.name(),
                Math.round(current.progress() * 100),
                formatTime(Math.max(1, current.secondsLeft()) < 60 ? 60 : current.secondsLeft()),
                state.analyses().size() - 1);
        int barWidth = Math.min(width - 40, font.width(label) + 20);
        int x = width / 2 - barWidth / 2;
        int y = 41;
        graphics.fill(x, y, x + barWidth, y + 11, SkillUi.argb(0x06140F, 0.75F * appear));
        graphics.fill(x, y + 9, x + Math.round(barWidth * Mth.clamp(current.progress(), 0, 1)),
                y + 11, SkillUi.argb(0x8FE8C0, appear));
        SkillUi.shimmer(graphics, x, y + 9, barWidth, 0.6F * appear, 0x8FE8C0, 3F);
        SkillUi.centered(graphics, font, Component.literal(font.plainSubstrByWidth(label.getString(), barWidth - 8)),
                width / 2, y + 1, 0xCFF7DD, appear);
    }

    private static float fill(long value, long max) {
        // Ratio clamped to [0, 1]; a non-positive requirement counts as fully met. Example: 3 of 5
        // gives 0.6.
        return max <= 0L ? 1F : Mth.clamp((float) value / max, 0F, 1F);
    }

    private static int tierColorRgb(String tier) {
        return switch (tier) {
            case "unique" -> 0xFFB347;
            case "extra" -> 0xFFE16A;
            // Unknown and empty tiers use the green default, which covers the empty string passed
            // when nothing is selected.
            default -> 0x7EE8A2;
        };
    }

    private static String trim(String text, int max) {
        // Keeps max - 1 characters plus an ellipsis, so the result is max characters long.
        // Example: max 30 on a 35-character name keeps 29 plus "…".
        return text.length() <= max ? text : text.substring(0, max - 1) + "…";
    }

    private static String format(long value) {
        // Locale.ROOT forces a dot decimal separator. Examples: 1234567 gives "1.23M", 1500 gives
        // "1.5k", 999 gives "999".
        if (value >= 1_000_000L) return String.format(Locale.ROOT, "%.2fM", value / 1_000_000D);
        if (value >= 1000L) return String.format(Locale.ROOT, "%.1fk", value / 1000D);
        return Long.toString(value);
    }

    private static String formatTime(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        // Minutes are at least 1, so values under a minute read "1m". Example: 3725 s has hours 1
        // and minutes 2, giving "1h 2m".
        return hours > 0 ? hours + "h " + minutes + "m" : Math.max(1, minutes) + "m";
    }
}

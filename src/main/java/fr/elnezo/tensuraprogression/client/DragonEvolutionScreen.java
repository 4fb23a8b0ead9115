/*
 * Client screen for picking a dragon evolution branch and asking the server to evolve into it. On
 * init it sends a DragonRequestPayload with an empty element. Each DragonStatePayload passed to
 * update is stored and drives the branch list icons, the requirement bars, the status text and the
 * notice banner. The evolve button needs two clicks: the first arms confirming, the second sends
 * the selected element and sets sentAt, which keeps the button disabled until the next update
 * clears it. Animations come from SkillUi.now() timestamps plus a per-frame delta clamped in
 * render.
 */
package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.dragon.DragonEvolution;
import fr.elnezo.tensuraprogression.network.DragonRequestPayload;
import fr.elnezo.tensuraprogression.network.DragonStatePayload;

import java.text.NumberFormat;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Renders its own backdrop and motes and does not pause the game; closing it restores the screen
 * it was opened from.
 */
public final class DragonEvolutionScreen extends Screen {
    private final Screen previous;
    /**
     * Null until the first update arrives; every reader checks for null and falls back to a
     * loading text, a "…" icon or a disabled button.
     */
    private DragonStatePayload state;
    /**
     * Must equal an element of a DragonEvolution.BRANCHES entry and of a payload entry, or entry()
     * finds nothing and the detail pane stays on the loading text.
     */
    private String selected = "storm";
    private boolean confirming;
    /**
     * Pixel offset of the clipped detail text, kept within 0..360 by mouseScrolled and reset to 0
     * when another branch is picked.
     */
    private int detailScroll;
    private final long openedAt = SkillUi.now();
    private long selectedAt = SkillUi.now();
    /**
     * A zero sentAt means no evolve request is pending; a zero confirmAt means the button was
     * never clicked, so no click flash is drawn.
     */
    private long confirmAt, sentAt, noticeAt, lastFrame = SkillUi.now();
    /**
     * One smoothed hover value per branch, indexed like DragonEvolution.BRANCHES, so the array
     * length must follow that list.
     */
    private final float[] hover = new float[DragonEvolution.BRANCHES.size()];
    private float buttonHover;
    private final SkillUi.Motes motes = new SkillUi.Motes(54, 23);

    public DragonEvolutionScreen(Screen previous) {
        super(text("title"));
        this.previous = previous;
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("tensura_progression_addon.dragon." + key, args);
    }

    /**
     * Returns a 0xRRGGBB accent with no alpha; SkillUi.argb adds alpha where it is drawn, and any
     * unlisted element gets the default green.
     */
    static int elementColor(String element) {
        return switch (element) {
            case "abyss" -> 0xB0336A;
            case "earth" -> 0xE8A955;
            case "scorch" -> 0xFF6A2B;
            case "frost" -> 0x71C5E4;
            case "storm" -> 0x6FE0E5;
            case "star" -> 0xEFBF04;
            default -> 0x8FE8C0;
        };
    }

    @Override
    protected void init() {
        // The empty element is the same request the refresh button sends; only a confirmed evolve
        // sends a real element name.
        request("");
    }

    private void request(String element) {
        PacketDistributor.sendToServer(new DragonRequestPayload(element));
    }

    /**
     * Clearing sentAt here re-enables the evolve button. noticeAt is restamped only for a
     * non-empty notice, which restarts the banner's drop-in animation.
     */
    public void update(DragonStatePayload state) {
        if (!state.notice().isEmpty()) noticeAt = SkillUi.now();
        this.state = state;
        this.sentAt = 0L;
    }

    /**
     * First payload entry whose element matches selected, or null when no state has arrived or no
     * entry matches.
     */
    private DragonStatePayload.Entry entry() {
        return state == null ? null
                : state.entries().stream().filter(e -> e.element().equals(selected)).findFirst().orElse(null);
    }

    /**
     * A third of the screen width clamped to 110..160; for example width 400 gives 133, width 600
     * gives 160 and width 300 gives 110.
     */
    private int listW() {
        return Math.max(110, Math.min(160, width / 3));
    }

    /**
     * Rows are 22 pixels tall with a 4-pixel gap, so row 2 starts at 58 + 52 = 110; mouseClicked
     * relies on the same formula for hit tests.
     */
    private int rowY(int row) {
        return 58 + row * 26;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        long now = SkillUi.now();
        // Capped at 0.1 seconds so a long stall does not make the approach-smoothed hover values
        // jump straight to their targets.
        float dt = Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        float open = SkillUi.easeOutCubic(SkillUi.progress(openedAt, 0, 320));
        int accent = elementColor(selected);
        SkillUi.backdrop(g, width, height, open);
        motes.render(g, width, height, accent, open);

        SkillUi.runeCircle(g, width / 2f, 18f, 26f + SkillUi.pulse(2.4f) * 2f, 52,
                now / 1000f * 0.45f, accent, 0.35f * open);
        g.pose().pushPose();
        g.pose().translate(width / 2f, 10f - (1f - open) * 10f, 0f);
        g.pose().scale(1.3f, 1.3f, 1f);
        SkillUi.centered(g, font, title, 0, 0, 0xFFE7A8, open);
        g.pose().popPose();
        SkillUi.centered(g, font, text("path"), width / 2, 30, 0xDDEEFF, open);

        // --- left : list of the evolutions -------------------------------
        int listW = listW();
        // The list panel starts 80 ms after opening and slides in from 30 pixels to the left as
        // listOpen goes from 0 to 1.
        float listOpen = SkillUi.easeOutCubic(SkillUi.progress(openedAt, 80, 340));
        SkillUi.panel(g, 10 - Math.round((1f - listOpen) * 30f), 50,
                listW + 8, DragonEvolution.BRANCHES.size() * 26 + 10, listOpen, accent);
        for (int i = 0; i < DragonEvolution.BRANCHES.size(); i++) {
            String element = DragonEvolution.BRANCHES.get(i).element();
            int color = elementColor(element);
            // Each row is staggered another 50 ms, so row 3 starts entering at 140 + 150 = 290 ms.
            float enter = SkillUi.easeOutCubic(SkillUi.progress(openedAt, 140 + i * 50L, 280));
            int y = rowY(i);
            int x = 14 + Math.round((1f - enter) * 24f);
            boolean active = element.equals(selected);
            // The hit box uses the fixed x of 14 rather than the sliding x, matching the box
            // mouseClicked tests.
            boolean hot = SkillUi.inside(mx, my, 14, y, listW, 22);
            hover[i] = SkillUi.approach(hover[i], hot || active ? 1f : 0f, 14f, dt);
            float h = hover[i];
            g.fill(x, y, x + listW, y + 22, SkillUi.argb(SkillUi.mix(0x0F1F2B, color, active ? 0.28f
                    : 0.12f * h), 0.92f * enter * open));
            g.fill(x, y, x + 2 + Math.round(h * 2f), y + 22, SkillUi.argb(color, enter * open));
            if (active) SkillUi.shimmer(g, x, y, listW, 0.8f * open, color, 2f);

            String status = statusOf(element);
            // A null status means no data yet, an empty status means ready, "occupied" and
            // "already_owner" show a cross, and any other status shows a dot.
            String icon = status == null ? "…" : status.isEmpty() ? "✔"
                    : ("occupied".equals(status) || "already_owner".equals(status)) ? "✖" : "•";
            int iconColor = status != null && status.isEmpty() ? 0x71E397 : 0xC8A4A8;
            SkillUi.text(g, font, text("element." + element), x + 8 + Math.round(h * 2f), y + 7,
                    active ? 0xFFFFFF : SkillUi.mix(color, 0xFFFFFF, 0.45f), enter * open, active);
            SkillUi.text(g, font, icon, x + listW - 12, y + 7, iconColor, enter * open, false);
        }

        // --- right : centerpiece + path detail ---------------------------
        int px = listW + 30, pw = width - px - 12;
        float panelOpen = SkillUi.easeOutCubic(SkillUi.progress(openedAt, 160, 340));
        SkillUi.panel(g, px - 6 + Math.round((1f - panelOpen) * 30f), 50, pw + 6, height - 92,
                panelOpen, accent);

        // selectedAt restarts on each branch change, so the centre rings, the name and the bar
        // fills replay their 260 ms rise.
        float liftT = SkillUi.easeOutCubic(SkillUi.progress(selectedAt, 0, 260));
        float detailOpen = liftT * panelOpen;
        float cx = px + pw / 2f, centerY = 92f;
        SkillUi.runeCircle(g, cx, centerY, 30f + SkillUi.pulse(2f) * 3f, 60,
                now / 1000f * 0.8f, accent, 0.55f * detailOpen);
        SkillUi.runeCircle(g, cx, centerY, 21f, 36, -now / 1000f * 1.3f, accent, 0.45f * detailOpen);
        SkillUi.runeCircle(g, cx, centerY, 12f, 18, now / 1000f * 2.1f, 0xFFFFFF, 0.35f * detailOpen);
        g.pose().pushPose();
        g.pose().translate(cx, centerY - 5f, 0f);
        g.pose().scale(1.35f, 1.35f, 1f);
        SkillUi.centered(g, font, text("element." + selected), 0, 0, accent, detailOpen);
        g.pose().popPose();

        // Clips the scrollable detail text to the area between the centrepiece and the bottom
        // buttons.
        g.enableScissor(px, 132, width - 10, height - 44);
        int y = 136 - detailScroll;
        DragonStatePayload.Entry entry = entry();
        if (state == null || entry == null) {
            g.drawWordWrap(font, text("loading"), px + 4, y, pw - 8,
                    SkillUi.textColor(0xFFFFFF, detailOpen));
        } else {
            int barW = Math.max(40, pw - 16);
            SkillUi.text(g, font, text("race_requirement", state.race()), px + 6, y, 0xD8E8EE, detailOpen, false);
            y += 12;
            // French locale grouping separates the thousands in the EP value.
            SkillUi.text(g, font, text("ep", NumberFormat.getIntegerInstance(Locale.FRANCE).format(state.ep())),
                    px + 6, y, 0xD8E8EE, detailOpen, false);
            y += 11;
            // Fraction of the required EP capped at 1 and scaled by the lift animation, so the bar
            // fills as the branch is selected.
            SkillUi.bar(g, px + 6, y, barW, 5, (float) Math.min(1d, state.ep() / DragonEvolution.MIN_EP) * liftT,
                    state.ep() >= DragonEvolution.MIN_EP ? 0x71E397 : 0xF0B46D, detailOpen);
            y += 12;
            Item branchEssence = BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.item()));
            SkillUi.text(g, font, text("essences", branchEssence.getDescription(), entry.count(), entry.required()),
                    px + 6, y, 0xD8E8EE, detailOpen, false);
            y += 11;
            // Math.max(1, ...) avoids dividing by zero when nothing is required; with count 3 and
            // required 5 the bar is 0.6 full.
            SkillUi.bar(g, px + 6, y, barW, 5,
                    Math.min(1f, (float) entry.count() / Math.max(1, entry.required())) * liftT,
                    entry.count() >= entry.required() ? 0x71E397 : accent, detailOpen);
            y += 12;
            Item coreEssence = BuiltInRegistries.ITEM.get(ResourceLocation.parse("tensura:dragon_essence"));
            SkillUi.text(g, font, text("essences", coreEssence.getDescription(), state.dragonEssences(), state.dragonRequired()),
                    px + 6, y, 0xD8E8EE, detailOpen, false);
            y += 11;
            SkillUi.bar(g, px + 6, y, barW, 5,
                    Math.min(1f, (float) state.dragonEssences() / Math.max(1, state.dragonRequired())) * liftT,
                    state.dragonEssences() >= state.dragonRequired() ? 0x71E397 : 0xF0B46D, detailOpen);
            y += 14;
            // An empty entry status is shown with the "ready" translation in green; any other
            // status selects its own translation in red.
            String status = entry.status().isEmpty() ? "ready" : entry.status();
            int statusColor = entry.status().isEmpty() ? 0x71E397 : 0xFFB0A0;
            for (FormattedCharSequence line : font.split(text("status." + status), pw - 12)) {
                g.drawString(font, line, px + 6, y, SkillUi.textColor(statusColor, detailOpen), false);
                y += 10;
            }
            y += 6;
            // Fixed information lines, each word-wrapped to the pane width with a 5-pixel gap
            // after each one.
            for (Component line : new Component[]{text("native_evolution"), text("cost"), text("unique"), text("native")}) {
                for (FormattedCharSequence cut : font.split(line, pw - 12)) {
                    g.drawString(font, cut, px + 6, y, SkillUi.textColor(0xAFC4CC, detailOpen), false);
                    y += 10;
                }
                y += 5;
            }
        }
        g.disableScissor();

        renderButtons(g, mx, my, dt, open, accent);
        renderNotice(g, open);
    }

    /**
     * Returns null when no state exists or no entry matches, which the list separates from an
     * empty, ready status.
     */
    private String statusOf(String element) {
        if (state == null) return null;
        return state.entries().stream().filter(e -> e.element().equals(element))
                .map(DragonStatePayload.Entry::status).findFirst().orElse(null);
    }

    /**
     * True only when the selected branch reports an empty status and no evolve request is waiting
     * for a reply.
     */
    private boolean canEvolve() {
        DragonStatePayload.Entry entry = entry();
        return entry != null && entry.status().isEmpty() && sentAt == 0L;
    }

    private void renderButtons(GuiGraphics g, int mx, int my, float dt, float open, int accent) {
        int y = height - 30;
        small(g, 12, y, 80, text("back"), mx, my, open);
        small(g, 98, y, 80, text("refresh"), mx, my, open);
        // This button geometry is repeated in mouseClicked; both must change together or clicks
        // will miss the drawn button.
        int w = 150, x = width - w - 12;
        boolean enabled = canEvolve();
        boolean hot = enabled && SkillUi.inside(mx, my, x, y, w, 20);
        buttonHover = SkillUi.approach(buttonHover, hot ? 1f : 0f, 14f, dt);
        // When enabled, the base colour moves toward the accent with hover, and while confirming a
        // slow pulse adds up to 0.3 more.
        int fill = enabled ? SkillUi.mix(SkillUi.mix(0x123245, accent, 0.35f), accent,
                buttonHover * 0.4f + (confirming ? 0.3f * SkillUi.pulse(0.6f) : 0f))
                : 0x262E33;
        g.fill(x, y, x + w, y + 20, SkillUi.argb(fill, open));
        g.renderOutline(x, y, w, 20, SkillUi.argb(enabled ? confirming ? 0xFFFFFF : accent : 0x3B464C, open));
        if (enabled) SkillUi.shimmer(g, x, y, w, 0.9f * open, 0xFFFFFF, confirming ? 0.9f : 2f);
        // Flash after each click that fades from full to nothing over 300 ms.
        float pop = confirmAt > 0 ? 1f - SkillUi.progress(confirmAt, 0, 300) : 0f;
        if (pop > 0f) g.fill(x, y, x + w, y + 20, SkillUi.argb(0xFFFFFF, 0.4f * pop * open));
        SkillUi.centered(g, font, text(confirming ? "confirm" : "evolve"), x + w / 2, y + 6,
                enabled ? 0xFFFFFF : 0x7A878D, open);
    }

    private void small(GuiGraphics g, int x, int y, int w, Component label, int mx, int my, float open) {
        boolean hot = SkillUi.inside(mx, my, x, y, w, 20);
        g.fill(x, y, x + w, y + 20, SkillUi.argb(hot ? 0x1B4A60 : 0x123245, 0.92f * open));
        g.renderOutline(x, y, w, 20, SkillUi.argb(hot ? 0x8FE8C0 : 0x3F7C90, open));
        SkillUi.centered(g, font, label, x + w / 2, y + 6, hot ? 0xFFFFFF : 0xDFFDEC, open);
    }

    private void renderNotice(GuiGraphics g, float open) {
        if (state == null || state.notice().isEmpty()) return;
        // easeOutBack overshoots past 1, so the clamp keeps the alpha in range while the banner
        // still drops in from 14 pixels above.
        float show = Mth.clamp(SkillUi.easeOutBack(SkillUi.progress(noticeAt, 0, 380)), 0f, 1f);
        Component message = text("status." + state.notice());
        boolean success = "success".equals(state.notice());
        // Width fits the message plus padding but never exceeds the screen width minus 60; longer
        // text is cut below to fit.
        int w = Math.min(width - 60, font.width(message) + 24);
        int x = (width / 2) - (w / 2);
        int yy = 40 + Math.round((1f - show) * -14f);
        int color = success ? 0xFFE7A8 : 0xFF9C8F;
        g.fill(x, yy, x + w, yy + 16, SkillUi.argb(success ? 0x2E2412 : 0x2E1414, 0.94f * open * show));
        g.renderOutline(x, yy, w, 16, SkillUi.argb(color, open * show));
        SkillUi.centered(g, font, Component.literal(font.plainSubstrByWidth(message.getString(), w - 12)),
                width / 2, yy + 4, color, open * show);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; other buttons go straight to the default handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        for (int i = 0; i < DragonEvolution.BRANCHES.size(); i++) {
            if (SkillUi.inside(mouseX, mouseY, 14, rowY(i), listW(), 22)) {
                String clicked = DragonEvolution.BRANCHES.get(i).element();
                // Clicking the already selected row is consumed without resetting confirmation,
                // scroll or the animation.
                if (!clicked.equals(selected)) {
                    selected = clicked;
                    confirming = false;
                    detailScroll = 0;
                    selectedAt = SkillUi.now();
                    play(SoundEvents.UI_BUTTON_CLICK.value(), 1.4f);
                }
                return true;
            }
        }
        int y = height - 30;
        if (SkillUi.inside(mouseX, mouseY, 12, y, 80, 20)) {
            onClose();
            return true;
        }
        if (SkillUi.inside(mouseX, mouseY, 98, y, 80, 20)) {
            play(SoundEvents.UI_BUTTON_CLICK.value(), 1f);
            request("");
            return true;
        }
        int w = 150, x = width - w - 12;
        // A click on a disabled button falls through to the default handling instead of being
        // consumed.
        if (SkillUi.inside(mouseX, mouseY, x, y, w, 20) && canEvolve()) {
            confirmAt = SkillUi.now();
            if (!confirming) {
                confirming = true;
                play(SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f);
            } else {
                confirming = false;
                // Stamping sentAt disables canEvolve, which blocks a double send until update
                // clears it.
                sentAt = SkillUi.now();
                play(SoundEvents.ENDER_DRAGON_FLAP, 0.7f);
                request(selected);
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void play(SoundEvent sound, float pitch) {
        if (minecraft != null)
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, 0.7f));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A notch up (scrollY 1) subtracts 22 pixels and a notch down adds 22; from 0, scrolling
        // up stays at 0 and the offset never goes above 360.
        detailScroll = Math.max(0, Math.min(360, detailScroll - (int) (scrollY * 22d)));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty because render draws its own backdrop through SkillUi.backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void onClose() {
        // Goes back to the screen given to the constructor, even if it is null, instead of just
        // closing.
        if (minecraft != null) minecraft.setScreen(previous);
    }
}

/*
 * Shows a paged menu of entries from a NativeSkillMenuPayload as animated cards. init derives how
 * many cards fit on a page from the screen height; render redraws everything each frame from
 * timestamps (opening, last page change, choice) plus per-slot hover values eased by frame time.
 * Mouse, scroll and key handlers change page, move keyboard focus or choose an entry. Choosing
 * sends the entry's id to the server in a NativeSkillRequestPayload, plays a chime, locks further
 * input, then fades the screen out and closes it.
 */
package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.network.NativeSkillMenuPayload;
import fr.elnezo.tensuraprogression.network.NativeSkillRequestPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeSkillScreen extends Screen {
    private static final int CARD_H = 34;
    private static final int GAP = 6;
    private static final int TOP = 74;

    /**
     * Read-only; every entry index below is an index into state.entries().
     */
    private final NativeSkillMenuPayload state;
    private final long openedAt = SkillUi.now();
    private final SkillUi.Motes motes = new SkillUi.Motes(46, 7L);

    private int page;
    private int perPage = 1;
    /**
     * Eased hover amount, 0 to 1, for each card slot on the current page, indexed by slot and not
     * by entry.
     */
    private float[] hover = new float[0];
    /**
     * Keyboard-focused slot on the current page, or -1 for none.
     */
    private int focused = -1;

    /**
     * Sign of the card slide: +1 after paging forward, -1 after paging back.
     */
    private int pageDirection = 1;
    private long pageChangedAt = 0L;
    private long chosenAt = 0L;
    /**
     * Absolute index of the chosen entry, -1 until a choice; once set, hover and paging input are
     * ignored.
     */
    private int chosen = -1;
    private long lastFrame = SkillUi.now();

    public NativeSkillScreen(NativeSkillMenuPayload state) {
        super(Component.translatable("tensura_progression_addon.native.menu." + state.kind()));
        this.state = state;
    }

    private int panelWidth() {
        // Caps the panel at 440 pixels wide and otherwise leaves a 15-pixel margin each side.
        return Math.min(440, width - 30);
    }

    private int panelX() {
        return (width - panelWidth()) / 2;
    }

    private int pages() {
        // Ceiling division with a minimum of one page: 7 entries at 3 per page give (7+2)/3 = 3
        // pages, and an empty list still gives 1.
        return Math.max(1, (state.entries().size() + perPage - 1) / perPage);
    }

    private int accent() {
        // Mimic menus get a violet accent; every other kind gets green.
        return "mimic".equals(state.kind()) ? 0xC59BFF : 0x8FE8C0;
    }

    @Override
    protected void init() {
        // Cards fit between TOP and a 44-pixel footer reserve, each taking 40 pixels: height 300
        // gives (300-74-44)/40 = 4 per page. Page is clamped because a resize can shrink the page
        // count, and hover is reallocated so its length always equals perPage.
        perPage = Math.max(1, (height - TOP - 44) / (CARD_H + GAP));
        page = Mth.clamp(page, 0, pages() - 1);
        if (hover.length != perPage) hover = new float[perPage];
        focused = -1;
    }

    private int visibleCount() {
        // 7 entries at 3 per page on page 2 give min(3, 7-6) = 1 visible card.
        return Math.max(0, Math.min(perPage, state.entries().size() - page * perPage));
    }

    private int cardY(int index) {
        return TOP + index * (CARD_H + GAP);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        long nowMs = SkillUi.now();
        // Frame time is capped at 0.1 s so a stalled frame does not snap hover values to their
        // target.
        float dt = Math.min(0.1f, (nowMs - lastFrame) / 1000f);
        lastFrame = nowMs;

        float open = SkillUi.easeOutCubic(SkillUi.progress(openedAt, 0L, 260L));
        // close stays 0 until a choice is made; once its progress reaches 1 the screen closes
        // instead of drawing.
        float close = chosen >= 0 ? SkillUi.progress(chosenAt, 140L, 200L) : 0f;
        if (chosen >= 0 && close >= 1f) {
            onClose();
            return;
        }
        // Overall alpha: fades in with the opening and back out after a choice.
        float a = open * (1f - close);
        int acc = accent();

        SkillUi.backdrop(graphics, width, height, a);
        motes.render(graphics, width, height, acc, a);

        int panelW = panelWidth();
        int panelX = panelX();
        // The panel eases down 18 pixels into place as it opens.
        int panelY = 8 + Math.round((1f - open) * 18f);
        int panelH = height - panelY - 8;
        SkillUi.panel(graphics, panelX - 6, panelY, panelW + 12, panelH, a * 0.9f, acc);

        float orbit = (nowMs / 1000f) * 0.6f;
        SkillUi.runeCircle(graphics, width / 2f, panelY + 18, 26f + SkillUi.pulse(3f) * 2f, 48, orbit,
            acc, 0.35f * a);
        SkillUi.runeCircle(graphics, width / 2f, panelY + 18, 18f, 24, -orbit * 1.6f, acc, 0.22f * a);

        graphics.pose().pushPose();
        graphics.pose().translate(width / 2f, panelY + 12, 0f);
        graphics.pose().scale(1.25f, 1.25f, 1f);
        SkillUi.centered(graphics, font, title, 0, 0, acc, a);
        graphics.pose().popPose();

        SkillUi.centered(graphics, font,
            Component.translatable("tensura_progression_addon.native.hint." + state.kind()),
            width / 2, panelY + 32, 0x9DBFB0, a);

        // The target line appears only when the payload carries one, clipped to 40 pixels less
        // than the panel width.
        if (!state.target().isEmpty()) {
            String target = font.plainSubstrByWidth(state.target(), panelW - 40);
            SkillUi.centered(graphics, font,
                Component.literal("\u2726 " + target + " \u2726"), width / 2, panelY + 46, 0xFFFFFF, a);
        }
        SkillUi.shimmer(graphics, panelX, TOP - 8, panelW, 0.8f * a, acc, 3.2f);

        if (state.entries().isEmpty()) {
            SkillUi.centered(graphics, font,
                Component.translatable("tensura_progression_addon.native.no_entries"),
                width / 2, TOP + 18, 0xFFC66B, a);
        }

        int visible = visibleCount();
        // Card entrances are timed from the later of opening and the last page change, so each
        // page flip replays the staggered entrance.
        long rebuiltAt = Math.max(openedAt, pageChangedAt);
        for (int i = 0; i < visible; i++) {
            int entryIndex = page * perPage + i;
            NativeSkillMenuPayload.Entry entry = state.entries().get(entryIndex);

            // Each card starts 55 ms after the one above it: the third (i = 2) waits 170 ms.
            long delay = 60L + i * 55L;
            float raw = SkillUi.progress(rebuiltAt, delay, 320L);
            // easeOutBack overshoots; clamping at 1.08 keeps a small bounce, during which slide
            // briefly turns to the opposite side. Cards enter from the right when paging forward
            // and from the left when paging back. Alpha ramps 1.6 times faster, reaching full at
            // raw 0.625.
            float pop = Mth.clamp(SkillUi.easeOutBack(raw), 0f, 1.08f);
            float entryA = Mth.clamp(raw * 1.6f, 0f, 1f) * a;
            float slide = (1f - pop) * 46f * pageDirection;

            int y = cardY(i);
            // Hover stops once an entry is chosen; the keyboard-focused slot is lit as if hovered.
            boolean hovered = chosen < 0 && SkillUi.inside(mouseX, mouseY, panelX, y, panelW, CARD_H);
            hover[i] = SkillUi.approach(hover[i],
                hovered || focused == i ? 1f : 0f, 14f, dt);
            float h = hover[i];
            boolean isChosen = entryIndex == chosen;

            // Highlighted cards shift up to 5 pixels left; click hit tests ignore this offset and
            // the slide.
            int x = Math.round(panelX + slide - h * 5f);
            int base = SkillUi.mix(0x10222F, 0x17384A, h);
            if (isChosen) base = SkillUi.mix(base, acc, 0.45f);
            graphics.fill(x, y, x + panelW, y + CARD_H, SkillUi.argb(base, 0.92f * entryA));
            graphics.fill(x, y, x + 2 + Math.round(h * 3f), y + CARD_H,
                SkillUi.argb(acc, (0.55f + 0.45f * h) * entryA));
            graphics.renderOutline(x, y, panelW, CARD_H,
                SkillUi.argb(SkillUi.mix(0x2A5062, acc, h), (0.6f + 0.4f * h) * entryA));
            if (h > 0.05f) {
                SkillUi.shimmer(graphics, x, y, panelW, 0.9f * h * entryA, 0xFFFFFF, 1.6f);
            }
            if (isChosen) {
                // White flash on the chosen card, fading over 260 ms after the choice.
                float flash = (1f - SkillUi.progress(chosenAt, 0L, 260L)) * a;
                graphics.fill(x, y, x + panelW, y + CARD_H, SkillUi.argb(0xFFFFFF, 0.35f * flash));
            }

            SkillUi.runeCircle(graphics, x + 17f, y + CARD_H / 2f, 8f,
                12, (nowMs / 1000f) * (0.8f + h * 2.2f) + i, acc, (0.45f + 0.5f * h) * entryA);
            SkillUi.text(graphics, font,
                font.plainSubstrByWidth(entry.label(), panelW - 48), x + 32, y + 7,
                SkillUi.mix(0xDFFDEC, 0xFFFFFF, h), entryA, true);
            SkillUi.text(graphics, font,
                font.plainSubstrByWidth(entry.detail(), panelW - 48), x + 32, y + 20, 0x9DBFB0, entryA * 0.95f, false);
            if (h > 0.05f) {
                String chevron = "\u00bb";
                SkillUi.text(graphics, font, chevron, x + panelW - 14 + Math.round(h * 3f), y + CARD_H / 2 - 4,
                    acc, h * entryA, false);
            }
        }

        renderFooter(graphics, mouseX, mouseY, a, acc);
    }

    private void renderFooter(GuiGraphics graphics, int mouseX, int mouseY, float a, int acc) {
        int panelX = panelX();
        int panelW = panelWidth();
        int y = height - 30;
        footerButton(graphics, panelX, y, 40, "\u2039", page > 0, mouseX, mouseY, a, acc);
        footerButton(graphics, width / 2 - 45, y, 90, Component.translatable("gui.done").getString(),
            true, mouseX, mouseY, a, acc);
        footerButton(graphics, panelX + panelW - 40, y, 40, "\u203a", page + 1 < pages(),
            mouseX, mouseY, a, acc);
        if (pages() > 1) {
            // At most 12 dots, 8 pixels apart and centred; pages past the twelfth all light the
            // last dot.
            int dots = Math.min(pages(), 12);
            int x0 = width / 2 - dots * 4;
            for (int i = 0; i < dots; i++) {
                int active = i == Math.min(page, dots - 1) ? 1 : 0;
                graphics.fill(x0 + i * 8, y - 8, x0 + i * 8 + (active != 0 ? 5 : 3), y - 6,
                    SkillUi.argb(active != 0 ? acc : 0x48707F, a));
            }
        }
    }

    private void footerButton(GuiGraphics graphics, int x, int y, int w, String label,
                              boolean enabled, int mouseX, int mouseY, float a, int acc) {
        // Disabled buttons never highlight, and nothing highlights after a choice.
        boolean hovered = enabled && chosen < 0 && SkillUi.inside(mouseX, mouseY, x, y, w, 20);
        graphics.fill(x, y, x + w, y + 20,
            SkillUi.argb(enabled ? (hovered ? SkillUi.mix(0x153E54, acc, 0.35f) : 0x123245) : 0x1A2328, 0.9f * a));
        graphics.renderOutline(x, y, w, 20, SkillUi.argb(enabled ? (hovered ? acc : 0x3F7C90) : 0x2A3439, a));
        int color = enabled ? (hovered ? 0xFFFFFF : 0xDFFDEC) : 0x5E6E75;
        SkillUi.centered(graphics, font, Component.literal(label), x + w / 2, y + 6, color, a);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Right and middle clicks, and every click after a choice, are consumed so nothing else
        // reacts. The button rectangles below must match those drawn in renderFooter.
        if (button != 0 || chosen >= 0) return true;
        int panelX = panelX();
        int panelW = panelWidth();
        int y = height - 30;
        if (SkillUi.inside(mouseX, mouseY, panelX, y, 40, 20)) {
            changePage(-1);
            return true;
        }
        if (SkillUi.inside(mouseX, mouseY, panelX + panelW - 40, y, 40, 20)) {
            changePage(1);
            return true;
        }
        if (SkillUi.inside(mouseX, mouseY, width / 2 - 45, y, 90, 20)) {
            // Done closes without sending anything to the server.
            click();
            onClose();
            return true;
        }
        int visible = visibleCount();
        for (int i = 0; i < visible; i++) {
            if (SkillUi.inside(mouseX, mouseY, panelX, cardY(i), panelW, CARD_H)) {
                choose(page * perPage + i);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void choose(int entryIndex) {
        // Ignores a second choice and any index outside the entry list.
        if (chosen >= 0 || entryIndex < 0 || entryIndex >= state.entries().size()) return;
        chosen = entryIndex;
        chosenAt = SkillUi.now();
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f, 1f));
        }
        // Only the entry id is sent; the screen stays open until the close animation in render
        // finishes.
        PacketDistributor.sendToServer(new NativeSkillRequestPayload(state.entries().get(entryIndex).id()));
    }

    private void changePage(int delta) {
        int next = Mth.clamp(page + delta, 0, pages() - 1);
        // Paging past either end does nothing, with no sound.
        if (next == page) return;
        pageDirection = delta > 0 ? 1 : -1;
        page = next;
        // Focus is cleared because slot indices now refer to the new page's cards.
        focused = -1;
        pageChangedAt = SkillUi.now();
        click();
    }

    private void click() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.5f));
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling down pages forward and up pages back; scroll events are always consumed.
        if (scrollY != 0 && chosen < 0) changePage(scrollY < 0 ? 1 : -1);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (chosen < 0) {
            int visible = visibleCount();
            switch (keyCode) {
                // The first two cases page back and the next two page forward; all are consumed
                // even when the page cannot change.
                case 263, 266 -> {
                    changePage(-1);
                    return true;
                }
                case 262, 267 -> {
                    changePage(1);
                    return true;
                }
                case 265 -> {
                    if (visible > 0) {
                        // Moving up from no focus or from the first slot wraps to the last: with 4
                        // visible cards, focus 0 becomes 3.
                        focused = ((focused <= 0 ? visible : focused) - 1);
                    }
                    return true;
                }
                case 264 -> {
                    // Moving down from no focus lands on slot 0 and wraps from the last slot back
                    // to 0.
                    if (visible > 0) focused = (focused + 1) % visible;
                    return true;
                }
                case 257, 335, 32 -> {
                    // Confirm keys choose the focused entry only when focus is on a visible card;
                    // otherwise they reach super.keyPressed.
                    if (focused >= 0 && focused < visible) {
                        choose(page * perPage + focused);
                        return true;
                    }
                }
                default -> { }
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Left empty so the default background is not drawn; render paints its own backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this menu is open.
        return false;
    }
}

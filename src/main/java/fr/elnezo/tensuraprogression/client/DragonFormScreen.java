/*
 * Client screen for customising a dragon form. It copies the server's state payload into editable
 * fields, then draws a spinning preview beside a right-hand panel of colour swatches, option
 * buttons, a size stepper and a spikes toggle, and changes those fields on click. Any edit sets
 * dirty, which enables the save button. Saving sends the chosen look as action 1 and clears dirty.
 * mouseClicked does not record where render drew things; it recomputes the same offsets, so any
 * layout change in render, swatches or options must be repeated there.
 */
package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.network.DragonFormRequestPayload;
import fr.elnezo.tensuraprogression.network.DragonFormStatePayload;

import java.text.NumberFormat;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class DragonFormScreen extends Screen {

    /**
     * Palettes for the three swatch rows. A swatch is outlined as selected only when its value
     * equals the current colour exactly, so a server colour missing from the array leaves no
     * swatch outlined.
     */
    private static final int[] SCALE_COLORS = {0x2E7D4F, 0x1F4E8C, 0x8C1F2A, 0x1A1A1F, 0xE6E2D6, 0xC9A227, 0x6A2C91, 0x2A8C8C, 0xB5501E, 0x5C6B73, 0xD46A9F, 0x3D5C1E};
    private static final int[] ACCENT_COLORS = {0xE8C15A, 0xF0EAD6, 0xD94A3D, 0x5AC8E8, 0x9AE85A, 0xB07AE8, 0x2B2B33, 0xFF9A3C, 0xC0C0C8, 0xF2D6E6, 0x7FCBA6, 0x8C5A2E};
    private static final int[] EYE_COLORS = {0xFFD24A, 0xFF4A3D, 0x4AE8FF, 0x9AFF4A, 0xD27AFF, 0xFFFFFF, 0xFF8AD8, 0xFF9A1F};

    /**
     * On click, a whole row is copied into the editable fields. The horns and wings entries are
     * indices into the 3 horn and 2 wing buttons, and the accent entry also tints that preset's
     * button.
     */
    private static final int[][] PRESETS = {
            // primary, accent, eyes, horns, wings, spikes(0/1)
            {0x1A1A1F, 0xE8C15A, 0xFFD24A, 1, 0, 1},
            {0x8C1F2A, 0xFF9A3C, 0xFF4A3D, 2, 0, 1},
            {0xE6E2D6, 0x5AC8E8, 0x4AE8FF, 0, 1, 1},
            {0xC9A227, 0xF0EAD6, 0xFFFFFF, 2, 1, 0}};

    /* === state === */
    private DragonFormStatePayload state;
    /**
     * Screen restored by onClose; when it is null, setScreen(null) simply closes the GUI.
     */
    @Nullable
    private final Screen previous;
    /**
     * These editable copies, not state, drive the preview, the swatch and option highlights, and
     * the request sent on save.
     */
    private int primary;
    private int accent;
    private int eyes;
    private int horns;
    private int wings;
    /**
     * Size in percent. The stepper moves it in steps of 5, downward only while it is above 80 and
     * upward only while it is below 120, so from 100 it takes four clicks to reach 80 or 120.
     */
    private int size;
    private boolean spikes;
    /**
     * Set by every edit and cleared by load or save. It enables the save button and stops update()
     * from overwriting unsaved edits.
     */
    private boolean dirty;
    /**
     * Preview yaw. Each rendered frame adds spinVelocity to it unless a drag is in progress.
     */
    private float spin = 200.0F;
    private float spinVelocity = 0.4F;
    private boolean dragging;
    private final long openedAt = SkillUi.now();
    private final SkillUi.Motes motes = new SkillUi.Motes(40, 23L);
    private final SkillUi.Hovers hovers = new SkillUi.Hovers();

    public DragonFormScreen(DragonFormStatePayload state, @Nullable Screen previous) {
        super(Component.translatable("tensura_progression_addon.dragon_form.title"));
        this.previous = previous;
        load(state);
    }

    private static final int PRESET_W = 84;

    /**
     * Replaces both the server snapshot and every editable field, so any unsaved edits are
     * discarded.
     */
    private void load(DragonFormStatePayload state) {
        this.state = state;
        this.primary = state.primary();
        this.accent = state.accent();
        this.eyes = state.eyes();
        this.horns = state.horns();
        this.wings = state.wings();
        this.size = state.sizePct();
        this.spikes = state.spikes();
        this.dirty = false;
    }

    /**
     * While edits are pending, only the snapshot is swapped, which refreshes the race, tier,
     * stats, eligibility and notice and keeps the player's choices. Otherwise the editable fields
     * are reset to the server's values as well.
     */
    void update(DragonFormStatePayload state) {
        if (dirty) this.state = state;
        else load(state);
    }

    /**
     * Returning false keeps the game running behind the screen.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Draws nothing; the backdrop comes from sageBackdrop in render.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * The panel's left edge is the larger of the middle plus 10 and 250 from the right edge. At
     * width 640 this is max(330, 390) = 390.
     */
    private int panelX() {
        return Math.max(width / 2 + 10, width - 250);
    }

    /**
     * The width is capped at 236 and shrinks to keep a 12-pixel right margin. At width 640 it is
     * min(236, 238) = 236; at width 400 the panel starts at 210 and is only 178 wide.
     */
    private int panelW() {
        return Math.min(236, width - panelX() - 12);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        hovers.frame();
        SkillUi.sageBackdrop(g, width, height, openedAt, motes);
        SkillUi.sageTitle(g, font, title, width / 2, 10, 1.0F);

        int px = panelX();
        int pw = panelW();

        /* === the dragon, big, on a rune circle === */
        // Centres the dragon in the free area left of the panel.
        int cx = Math.min(width / 4 + 20, px / 2);
        int cy = height / 2 + 30;
        // Eased opening factor from the time since openedAt. It scales both the rune circle radius
        // and the dragon, so both grow in after the screen opens.
        float in = SkillUi.easeOutBack(Mth.clamp(SkillUi.progress(openedAt, 80L, 600L), 0.0F, 1.0F));
        SkillUi.runeCircle(g, cx, cy + 10, 70.0F * in, 60, SkillUi.now() / 1000.0F * 0.3F, primary, 0.35F);
        // Only an active drag stops this increment, so after release the model keeps turning at
        // the last drag velocity.
        if (!dragging) {
            spin += spinVelocity;
        }
        // The base size is bounded by both the free width and the height. The size factor maps 80,
        // 100 and 120 percent to 0.97, 1.0 and 1.03, so size changes the preview only slightly.
        float scale = Math.min(px / 6.5F, height / 6.0F) * (0.85F + 0.15F * size / 100.0F) * in;
        var look = new DragonFormRenderer.Look(primary, accent, eyes, horns, wings, spikes, 1.0F, state.tier());
        // The last argument flips between false and true every 4000 units of SkillUi.now().
        DragonFormRenderer.renderPreview(g, cx, cy, scale, look, spin, SkillUi.now() / 4000L % 2L == 1L);
        SkillUi.centered(g, font, Component.translatable("tensura_progression_addon.dragon_form.drag"), cx, height - 22, 0x9DBFB0, 1.0F);

        /* === presets (left strip) === */
        SkillUi.text(g, font, Component.translatable("tensura_progression_addon.dragon_form.presets"), 12, 30, 0x9DBFB0, 1.0F, false);
        for (int i = 0; i < PRESETS.length; i++) {
            // Rows are 19 pixels apart starting at 41, and mouseClicked uses the same formula for
            // its hit tests.
            int y = 41 + i * 19;
            boolean hov = inside(mouseX, mouseY, 12, y, PRESET_W, 16);
            SkillUi.sageButton(g, font, 12, y, PRESET_W, 16,
                    Component.translatable("tensura_progression_addon.dragon_form.preset." + i), true, hovers.get("preset" + i, hov), PRESETS[i][1], 1.0F);
            if (hov) {
                setTooltipForNextRenderPass(font.split(
                        Component.translatable("tensura_progression_addon.dragon_form.preset." + i + ".desc"), 200));
            }
        }

        /* === options panel === */
        int y = 32;
        SkillUi.panel(g, px - 6, y - 4, pw + 12, height - y - 8, 1.0F, primary);
        // The drain figure is formatted with French thousands grouping, while the scale is printed
        // with two decimals in the root locale.
        var nf = NumberFormat.getIntegerInstance(Locale.FRANCE);
        SkillUi.text(g, font, Component.translatable("tensura_progression_addon.dragon_form.race", state.race()), px, y, 0xDFFDEC, 1.0F, false);
        y += 11;
        SkillUi.text(g, font, Component.translatable("tensura_progression_addon.dragon_form.stats", state.tier(),
                String.format(Locale.ROOT, "%.2f", state.scale()), state.epBoostPct(), nf.format(state.drainPerSecond())), px, y, 0xFFD36A, 1.0F, false);
        y += 13;
        // The warning wraps to the panel width and takes 10 pixels per line plus 2. mouseClicked
        // adds exactly this height before testing the rows below it.
        if (!state.eligible()) {
            for (FormattedCharSequence line : font.split(Component.translatable("tensura_progression_addon.dragon_form.not_dragon"), pw)) {
                g.drawString(font, line, px, y, SkillUi.argb(0xFF7E86, 1.0F), false);
                y += 10;
            }
            y += 2;
        }

        // Each call returns the y below its row: a swatch group is 27 pixels tall and an option
        // group 32, the same steps mouseClicked adds per group.
        y = swatches(g, mouseX, mouseY, px, y, pw, "primary", SCALE_COLORS, primary);
        y = swatches(g, mouseX, mouseY, px, y, pw, "accent", ACCENT_COLORS, accent);
        y = swatches(g, mouseX, mouseY, px, y, pw, "eyes", EYE_COLORS, eyes);
        y = options(g, mouseX, mouseY, px, y, pw, "horns", 3, horns);
        y = options(g, mouseX, mouseY, px, y, pw, "wings", 2, wings);

        /* size - / + buttons and spikes toggle on one row */
        SkillUi.text(g, font, Component.translatable("tensura_progression_addon.dragon_form.size", size), px, y + 4, 0xDFFDEC, 1.0F, false);
        // The three controls sit at the right end of the panel: minus at bx, plus at bx + 24 and
        // spikes at bx + 48, all 16 pixels high.
        int bx = px + pw - 88;
        // These enabled flags match the bounds that mouseClicked checks before stepping the size.
        SkillUi.sageButton(g, font, bx, y, 20, 16, Component.literal("-"), size > 80, hovers.get("minus", inside(mouseX, mouseY, bx, y, 20, 16)), 0x8FE8C0, 1.0F);
        SkillUi.sageButton(g, font, bx + 24, y, 20, 16, Component.literal("+"), size < 120, hovers.get("plus", inside(mouseX, mouseY, bx + 24, y, 20, 16)), 0x8FE8C0, 1.0F);
        SkillUi.sageButton(g, font, bx + 48, y, 40, 16, Component.translatable(spikes ? "tensura_progression_addon.dragon_form.spikes_on" : "tensura_progression_addon.dragon_form.spikes_off"),
                true, hovers.get("spikes", inside(mouseX, mouseY, bx + 48, y, 40, 16)), accent, 1.0F);
        y += 24;

        // The save button is enabled and hover-lit only while dirty.
        int save = height - 40;
        SkillUi.sageButton(g, font, px, save, pw, 20, Component.translatable("tensura_progression_addon.dragon_form.save"), dirty,
                hovers.get("save", dirty && inside(mouseX, mouseY, px, save, pw, 20)), 0x8FE8C0, 1.0F);
        SkillUi.centered(g, font, Component.translatable(state.active() ? "tensura_progression_addon.dragon_form.state_active" : "tensura_progression_addon.dragon_form.use_skill"),
                px + pw / 2, save - 11, state.active() ? 0x71E397 : 0x9DBFB0, 1.0F);

        /* === back + notice === */
        SkillUi.sageButton(g, font, 12, height - 40, 70, 20, Component.translatable("tensura_progression_addon.race.back"), true,
                hovers.get("back", inside(mouseX, mouseY, 12, height - 40, 70, 20)), 0x8FE8C0, 1.0F);
        // The notice line is drawn only when the server sent non-blank text.
        if (!state.notice().isBlank()) {
            SkillUi.centered(g, font, Component.literal(state.notice()), width / 2, height - 12, 0xFFD36A, 1.0F);
        }
        super.render(g, mouseX, mouseY, pt);
    }

    /**
     * Draws the label, then 10 pixels lower one row of squares, and returns y + 17, so a group is
     * 27 pixels tall. The pitch is min(18, (pw - 2) / count): 12 colours in a 236-wide panel give
     * 18. Each square is 2 pixels narrower than the pitch, which leaves a gap. The current colour
     * gets a solid white outline; a hovered one gets a translucent one.
     */
    private int swatches(GuiGraphics g, int mouseX, int mouseY, int px, int y, int pw, String key, int[] colors, int selected) {
        SkillUi.text(g, font, Component.translatable("tensura_progression_addon.dragon_form." + key), px, y, 0x9DBFB0, 1.0F, false);
        y += 10;
        int sw = Math.min(18, (pw - 2) / colors.length);
        for (int i = 0; i < colors.length; i++) {
            int sx = px + i * sw;
            boolean hov = inside(mouseX, mouseY, sx, y, sw - 2, 12);
            g.fill(sx, y, sx + sw - 2, y + 12, SkillUi.argb(colors[i], 1.0F));
            if (colors[i] == selected) {
                g.renderOutline(sx - 1, y - 1, sw, 14, 0xFFFFFFFF);
            } else if (hov) {
                g.renderOutline(sx - 1, y - 1, sw, 14, 0x99FFFFFF);
            }
        }
        return y + 17;
    }

    /**
     * Lays out count equal buttons with 4-pixel gaps; with pw 236 and 3 buttons, each is (236 - 8)
     * / 3 = 76 wide. The selected button is tinted gold and keeps a hover value of at least 0.8,
     * so it stays lit. Returns y advanced by 32 in total.
     */
    private int options(GuiGraphics g, int mouseX, int mouseY, int px, int y, int pw, String key, int count, int selected) {
        SkillUi.text(g, font, Component.translatable("tensura_progression_addon.dragon_form." + key), px, y, 0x9DBFB0, 1.0F, false);
        y += 10;
        int ow = (pw - (count - 1) * 4) / count;
        for (int i = 0; i < count; i++) {
            int bx = px + i * (ow + 4);
            boolean hov = inside(mouseX, mouseY, bx, y, ow, 16);
            SkillUi.sageButton(g, font, bx, y, ow, 16,
                    Component.translatable("tensura_progression_addon.dragon_form." + key + "." + i), true, Math.max(hovers.get(key + i, hov), i == selected ? 0.8F : 0.0F), i == selected ? 0xFFC66B : 0x8FE8C0, 1.0F);
        }
        return y + 22;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button edits the look; other buttons fall through to the default handling.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        /* presets */
        for (int i = 0; i < PRESETS.length; i++) {
            // Applies every field of the preset at once and leaves size untouched.
            if (inside(mouseX, mouseY, 12, 41 + i * 19, PRESET_W, 16)) {
                var p = PRESETS[i];
                primary = p[0];
                accent = p[1];
                eyes = p[2];
                horns = p[3];
                wings = p[4];
                spikes = p[5] != 0;
                dirty = true;
                click();
                return true;
            }
        }
        /* swatches + options */
        int px = panelX();
        int pw = panelW();
        // 56 is where render puts the first swatch label: 32 + 11 + 13.
        int y = 56;
        if (!state.eligible()) {
            y += font.split(Component.translatable("tensura_progression_addon.dragon_form.not_dragon"), pw).size() * 10 + 2;
        }
        for (int group = 0; group < 3; group++) {
            int[] colors = group == 0 ? SCALE_COLORS : group == 1 ? ACCENT_COLORS : EYE_COLORS;
            int sw = Math.min(18, (pw - 2) / colors.length);
            // Squares start 10 pixels below each group's label, as in swatches.
            int gy = y + 10;
            for (int i = 0; i < colors.length; i++) {
                if (inside(mouseX, mouseY, px + i * sw, gy, sw - 2, 12)) {
                    if (group == 0) primary = colors[i];
                    else if (group == 1) accent = colors[i];
                    else eyes = colors[i];
                    dirty = true;
                    click();
                    return true;
                }
            }
            // 27 is the 10-pixel label plus the 17-pixel row, matching what swatches returns.
            y += 27;
        }
        for (int group = 0; group < 2; group++) {
            int count = group == 0 ? 3 : 2;
            int gy = y + 10;
            int ow = (pw - (count - 1) * 4) / count;
            for (int i = 0; i < count; i++) {
                if (inside(mouseX, mouseY, px + i * (ow + 4), gy, ow, 16)) {
                    if (group == 0) horns = i;
                    else wings = i;
                    dirty = true;
                    click();
                    return true;
                }
            }
            // 32 is the 10-pixel label plus the 22-pixel row, matching options.
            y += 32;
        }
        /* size - + spikes */
        int bx = px + pw - 88;
        // After the five groups, y equals the row where render places the size controls.
        if (inside(mouseX, mouseY, bx, y, 20, 16) && size > 80) {
            size -= 5;
            dirty = true;
            click();
            return true;
        }
        if (inside(mouseX, mouseY, bx + 24, y, 20, 16) && size < 120) {
            size += 5;
            dirty = true;
            click();
            return true;
        }
        if (inside(mouseX, mouseY, bx + 48, y, 40, 16)) {
            spikes = !spikes;
            dirty = true;
            click();
            return true;
        }
        /* save + back + drag-spin */
        int save = height - 40;
        // A click on save counts only while dirty. Clearing dirty right after sending lets the
        // next update() load the server's values.
        if (dirty && inside(mouseX, mouseY, px, save, pw, 20)) {
            // action 1: save the current look
            send(1);
            dirty = false;
            return true;
        }
        if (inside(mouseX, mouseY, 12, height - 40, 70, 20)) {
            onClose();
            return true;
        }
        // A click left of the panel that hit no control starts a drag-rotate. Presets and the back
        // button are checked first, so they still work there.
        if (mouseX < panelX() - 10) {
            dragging = true;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging) {
            // Yaw moves 1.5 per dragged pixel, and the coast speed is set to 0.3 per pixel capped
            // at ±3. A 20-pixel drag step turns the model 30 and leaves a velocity of 3.
            spin += (float) dragX * 1.5F;
            spinVelocity = Mth.clamp((float) dragX * 0.3F, -3.0F, 3.0F);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Cleared on any button's release so the automatic spin resumes.
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Packs the action code with the editable look; this screen only sends action 1.
     */
    private void send(int action) {
        PacketDistributor.sendToServer(new DragonFormRequestPayload(action, primary, accent, eyes, horns, wings, size, spikes));
    }

    private void click() {
        if (minecraft != null) minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.4F, 0.3F));
    }

    @Override
    public void onClose() {
        // Goes back to previous, or closes the GUI when previous is null.
        if (minecraft != null) minecraft.setScreen(previous);
    }

    /**
     * Half-open test: the right and bottom edges count as outside, matching how fill treats its
     * end coordinates.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}

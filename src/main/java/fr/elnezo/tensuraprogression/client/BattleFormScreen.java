/*
 * Edits a battle-look outfit on a spinning preview of the local player and sends requests built
 * from it to the server. The constructor loads a server snapshot into editable fields, and update
 * swaps in later snapshots without discarding edits while the screen is dirty. render and
 * mouseClicked each derive the same layout from panelX, panelW, rowsTop and the tab count, so
 * every drawn rectangle has a matching hit test that must change with it. Edits set dirty, and
 * Save sends op 1 with the clamped look; the hero and demon pages send their own requests.
 * renderPreview sets static preview fields on BattleFormRenderer and temporarily overwrites the
 * player's rotations, restoring them in a finally block.
 */
package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.network.BattleFormRequestPayload;
import fr.elnezo.tensuraprogression.network.BattleFormStatePayload;
import fr.elnezo.tensuraprogression.network.BattleLook;
import fr.elnezo.tensuraprogression.network.Notice;

import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Battle form screen: edits the battle look on a live preview, with hero, demon
 *  and preset pages and a bottom bar for save/back. */
public final class BattleFormScreen extends Screen {
    /**
     * Prefix for this screen's outfit labels, status lines and bottom-bar text; option rows append
     * their key and index, e.g. "style.0".
     */
    private static final String KEY_PREFIX = "tensura_progression_addon.battle_look.";

    /**
     * Wing swatch palette of 12 entries; the chosen colour is stored as the RGB value itself, not
     * its index, so a swatch shows as selected only when the stored value equals an entry.
     */
    private static final int[] WING_COLORS = {
            0x4A2E22, 0x1A1A1F, 0xF4F1EA, 0x8C1F2A, 0x1F4E8C, 0x6A2C91, 0xC9A227,
            0x2E7D4F, 0xD46A9F, 0x5C6B73, 0xB5501E, 0x2A8C8C };
    /**
     * Tip swatch palette of 12 entries, matched by value like the wing palette.
     */
    private static final int[] TIP_COLORS = {
            0xF4F1EA, 0xFFFFFF, 0xE8C15A, 0xFF6FCF, 0x5AC8E8, 0xD94A3D, 0x2B2B33,
            0xB07AE8, 0x9AE85A, 0xFF9A3C, 0xC0C0C8, 0x8C5A2E };
    /**
     * Aura palette of 10 entries; the chosen aura colour also tints the rune circle, the panel
     * frame and the eye toggle.
     */
    private static final int[] AURA_COLORS = {
            0xFF6FCF, 0xFF3D6E, 0xFFD24A, 0x4AE8FF, 0x9AFF4A, 0xB07AE8, 0xFFFFFF,
            0xFF8A2A, 0x3D7BFF, 0xE8E0FF };
    /** Armor-plate tones. */
    private static final int[] ARMOR_COLORS = {
            0x2A1E3A, 0x1A1A1F, 0x8C1F2A, 0xE6E2D6, 0x1F4E8C, 0x2E7D4F, 0x6A2C91,
            0xC9A227, 0x5C6B73, 0xD46A9F, 0x3A2416, 0x0F3D3D };
    /** Trim / accent / joint colors. */
    private static final int[] TRIM_COLORS = {
            0xE8C15A, 0xC0C0C8, 0xFF6FCF, 0xD94A3D, 0x5AC8E8, 0xFFFFFF, 0x2B2B33,
            0xB07AE8, 0x9AE85A, 0xFF9A3C, 0x8C5A2E, 0xF2D6E6 };


    /**
     * Latest server snapshot; it supplies the gates, kind, notice and status, while the look being
     * edited lives in the separate fields below.
     */
    private BattleFormStatePayload state;
    /**
     * Screen handed back to setScreen on close; may be null.
     */
    @Nullable private final Screen previous;
    /**
     * Index of the selected tab slot, not a page kind; pageKind translates it.
     */
    private int page;

    /**
     * Editable look: styles and crown hold option indexes, colours hold RGB values, and wingSize
     * is a percentage the buttons step by 10 between 70 and 140.
     */
    private int wingStyle, wingColor, tipColor, auraColor, crown, wingSize, armor, armorColor, trimColor;
    private boolean eyeGlow;
    /**
     * Set by any edit and cleared by load or Save; it enables the Save button and makes update
     * keep local edits.
     */
    private boolean dirty;

    /**
     * Preview heading offset in degrees, added to 180 in renderPreview.
     */
    private float spin = 150.0F;
    /**
     * Degrees added to spin each frame while not dragging; mouseDragged overwrites it with the
     * last drag speed.
     */
    private float spinVelocity = 0.5F;
    private boolean dragging;

    /**
     * Opening time, the origin for the reveal animation and the backdrop.
     */
    private final long openedAt = SkillUi.now();
    private final SkillUi.Motes motes = new SkillUi.Motes(40, 31L);
    private final SkillUi.Hovers hovers = new SkillUi.Hovers();

    /**
     * The title key checks hero first, then demon, so a snapshot flagged as both gets the hero
     * title.
     */
    public BattleFormScreen(BattleFormStatePayload state, @Nullable Screen previous) {
        super(Component.translatable(
                state.hero() ? "tensura_progression_addon.hero.title"
                        : state.demon() ? "tensura_progression_addon.demon.title"
                        : "tensura_progression_addon.battle_look.title"));
        this.previous = previous;
        load(state);
    }

    /**
     * Overwrites every editable field from the snapshot's look and clears dirty, so any local
     * edits are lost.
     */
    private void load(BattleFormStatePayload s) {
        this.state = s;
        BattleLook l = s.look();
        this.wingStyle = l.wingStyle(); this.wingColor = l.wingColor(); this.tipColor = l.tipColor();
        this.auraColor = l.auraColor(); this.crown = l.crown(); this.wingSize = l.wingSize();
        this.eyeGlow = l.eyeGlow();
        this.armor = l.armor(); this.armorColor = l.armorColor(); this.trimColor = l.trimColor();
        this.dirty = false;
    }

    /** A fresh server snapshot arrived; unsaved edits are kept. */
    void update(BattleFormStatePayload s) {
        // While dirty only the snapshot is replaced, so gates, status and notice refresh but the
        // edited look stays.
        if (!dirty) {
            load(s);
        } else {
            this.state = s;
        }
    }

    /**
     * Builds the look used by the preview and every request, passed through BattleLook.clamped
     * first, so out-of-range preset or field values are never sent unclamped.
     */
    private BattleLook look() {
        return new BattleLook(wingStyle, wingColor, tipColor, auraColor, crown, wingSize, eyeGlow,
                armor, armorColor, trimColor).clamped();
    }

    /**
     * The game keeps running behind this screen.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Left empty so the default background is not drawn; render paints its own backdrop instead.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    /**
     * Panel starts at the larger of half-width plus 10 and width minus 250; width 640 gives
     * max(330, 390) = 390, width 400 gives max(210, 150) = 210.
     */
    private int panelX() { return Math.max(width / 2 + 10, width - 250); }
    /**
     * Width is capped at 236 and leaves a 12 px right margin; width 640 gives min(236, 238) = 236,
     * width 400 gives min(236, 178) = 178.
     */
    private int panelW() { return Math.min(236, width - panelX() - 12); }
    private int rowsTop() { return 64; }
    /** Clear of the screen title, which draws at y = 10. */
    private static final int TABS_Y = 44;

    /** Tabs shown. Every awakening adds its own page. */
    private int pages() {
        // A nonzero kind adds one awakening tab, giving 4 tabs instead of 3.
        return (state.kind() != 0 ? 1 : 0) + 3; // wings + armor + presets, plus hero or demon
    }

    /** The page that lives at a given tab slot. */
    private int pageKind(int index) {
        // The last slot is the presets page (4). With kind 0, slots 0 and 1 are wings (0) and
        // armor (1); otherwise slot 0 is demon (3) or hero (2), and slots 1 and 2 shift down to 0
        // and 1.
        if (index == pages() - 1) {
            return 4;
        }
        if (state.kind() == 0) {
            return index;
        }
        return index == 0 ? (state.demon() ? 3 : 2) : index - 1;
    }

    /**
     * Presets — a complete outfit applied in one click.
     */
    private void presetsPage(GuiGraphics g, int mx, int my, int x, int yy, int w) {
        // Buttons are 18 px high on a 22 px pitch, the same pitch mouseClicked tests; each
        // button's accent is that preset's aura entry.
        for (int i = 0; i < PRESETS.length; i++) {
            int y = yy + i * 22;
            boolean hot = inside(mx, my, x, y, w, 18);
            SkillUi.sageButton(g, font, x, y, w, 18,
                    Component.translatable("tensura_progression_addon.battle_look.preset." + i),
                    true, hovers.get("preset" + i, hot), PRESETS[i][3], 1.0F);
            if (hot) {
                // The hovered preset shows its description, wrapped at 220 px.
                setTooltipForNextRenderPass(font.split(Component.translatable(
                        "tensura_progression_addon.battle_look.preset." + i + ".desc"), 220));
            }
        }
        // The hint starts 6 px below the last preset, and its lines stop once past height - 64 so
        // they stay above the bottom bar.
        int y = yy + PRESETS.length * 22 + 6;
        for (FormattedCharSequence line : font.split(Component.translatable(
                "tensura_progression_addon.battle_look.preset.hint"), w)) {
            if (y > height - 64) {
                break;
            }
            g.drawString(font, line, x, y, SkillUi.argb(0x9DBFB0, 1.0F), false);
            y += 10;
        }
    }

    /**
     * Outfit presets: {wing style, wing colour, tip, aura, crown, size, eye
     * glow (0/1), armor style, armor colour, trim}.
     */
    private static final int[][] PRESETS = {
            {0, 0x4A2E22, 0xF4F1EA, 0xFF6FCF, 1, 100, 0, 2, 0x2A1E3A, 0xE8C15A},
            {1, 0x1A1A1F, 0x5AC8E8, 0x4AE8FF, 0, 110, 1, 1, 0x1A1A1F, 0xC0C0C8},
            {1, 0x8C1F2A, 0x2B2B33, 0xFF3D6E, 2, 120, 1, 0, 0x8C1F2A, 0xD94A3D},
            {2, 0xF4F1EA, 0xE8C15A, 0xFFD24A, 1, 120, 0, 3, 0xE6E2D6, 0xE8C15A},
            {1, 0x1A1A1F, 0xE8C15A, 0xFFD24A, 2, 130, 1, 2, 0x1A1A1F, 0xE8C15A},
    };

    /**
     * Copies values by position in the order the PRESETS comment lists, turns eye glow into a
     * boolean by p[6] != 0, and marks the screen dirty so Save enables.
     */
    private void applyPreset(int[] p) {
        this.wingStyle = p[0]; this.wingColor = p[1]; this.tipColor = p[2]; this.auraColor = p[3];
        this.crown = p[4]; this.wingSize = p[5]; this.eyeGlow = p[6] != 0;
        this.armor = p[7]; this.armorColor = p[8]; this.trimColor = p[9];
        changed();
    }

    /** Y offset of the hero trial panel's controls. */
    private int heroRitualY() {
        // 88 px below the top of the rows, clear of the six 12 px status lines drawn from y 64 to
        // 124; buttons land at 152 and 176.
        return rowsTop() + 88;
    }

    /**
     * The same predicate enables the ritual button in heroPage and gates its click; holding the
     * double egg already blocks it.
     */
    private boolean ritualReady() {
        return !state.doubleEgg() && state.eligible() && state.epOk()
                && state.bossKills() >= state.bossNeeded() && state.raidOk();
    }

    /** Hero-awakening page: mirrors the gates and shows the trial's shape. */
    private void heroPage(GuiGraphics g, int mx, int my, int x, int yy, int w) {
        // Each gate row draws a check or cross from its own flag.
        final String k = "tensura_progression_addon.hero.";
        int y = yy;
        line(g, x, y, Component.translatable(k + "row.true_hero"), state.eligible());
        y += 12;
        line(g, x, y, Component.translatable(k + "row.double_egg"), state.doubleEgg());
        y += 12;
        line(g, x, y, Component.translatable(k + "row.seed"), state.demonSeed());
        y += 12;
        // Required EP is grouped with commas under Locale.ROOT, e.g. 1500000 becomes "1,500,000".
        line(g, x, y, Component.translatable(k + "row.ep",
                String.format(Locale.ROOT, "%,d", state.epRequired())), state.epOk());
        y += 12;
        // Kills are capped at the requirement, so 5 kills of 3 needed shows 3/3.
        line(g, x, y, Component.translatable(k + "row.boss",
                Math.min(state.bossKills(), state.bossNeeded()), state.bossNeeded()),
                state.bossKills() >= state.bossNeeded());
        y += 12;
        line(g, x, y, Component.translatable(k + "row.raid"), state.raidOk());
        y = heroRitualY();
        boolean ready = ritualReady();
        // The glow is the larger of the hover value and a pulse scaled by 0.25, so a ready button
        // glows even when not hovered.
        SkillUi.sageButton(g, font, x, y, w, 18,
                Component.translatable(state.doubleEgg() ? k + "ritual_done_button" : k + "ritual_button"),
                ready, Math.max(hovers.get("ritual", ready && inside(mx, my, x, y, w, 18)),
                        ready ? 0.25F * SkillUi.pulse(1.2F) : 0.0F),
                0xFFC66B, 1.0F);
        // The seed button opens once the double egg is held and no seed was taken yet.
        boolean seed = state.doubleEgg() && !state.demonSeed();
        // Seed button sits 24 px below the ritual button; mouseClicked tests the same offset.
        SkillUi.sageButton(g, font, x, y + 24, w, 18,
                Component.translatable(state.demonSeed() ? k + "seed_button_done" : k + "seed_button"),
                seed, hovers.get("seed", seed && inside(mx, my, x, y + 24, w, 18)), 0xB07AE8, 1.0F);
        // Lore starts 50 px below the ritual button and is clipped at height - 64 like the preset
        // hint.
        int ly = y + 50;
        for (FormattedCharSequence seg : font.split(Component.translatable(k + "lore"), w)) {
            if (ly > height - 64) {
                break;
            }
            g.drawString(font, seg, x, ly, SkillUi.argb(0x9DBFB0, 1.0F), false);
            ly += 10;
        }
    }

    /** Y offset of the demon path buttons. */
    private int demonPathY() {
        // 40 px below the top of the rows, under the three status lines at 64, 76 and 88; path
        // buttons land at 104, 126 and 148.
        return rowsTop() + 40;
    }

    /** Demon Lord path choice. */
    private void demonPage(GuiGraphics g, int mx, int my, int x, int yy, int w) {
        final String k = "tensura_progression_addon.demon.";
        int y = yy;
        line(g, x, y, Component.translatable(k + "row.true_demon_lord"), state.eligible());
        y += 12;
        // Soul count is plain text with no check or cross, drawn in a fixed violet.
        g.drawString(font, Component.translatable(k + "row.souls", state.souls()), x, y,
                0xFFB07AE8, false);
        y += 12;
        line(g, x, y, Component.translatable(k + "row.path",
                state.choice() < 0 ? Component.translatable(k + "path.none")
                        : Component.translatable(k + "path." + state.choice())),
                state.choice() >= 0);
        y = demonPathY();
        // Paths are open only while eligible with no choice made; a taken path stays enabled, lit
        // at 0.8 in gold, while the others go disabled.
        for (int i = 0; i < 3; i++) {
            boolean open = state.eligible() && state.choice() < 0;
            boolean taken = state.choice() == i;
            SkillUi.sageButton(g, font, x, y + i * 22, w, 18,
                    Component.translatable(k + "path." + i), open || taken,
                    Math.max(hovers.get("path" + i,
                            open && inside(mx, my, x, y + i * 22, w, 18)),
                            taken ? 0.8F : 0.0F),
                    taken ? 0xFFC66B : 0xB07AE8, 1.0F);
            if (open && inside(mx, my, x, y + i * 22, w, 18)) {
                setTooltipForNextRenderPass(font.split(
                        Component.translatable(k + "path." + i + ".desc"), 220));
            }
        }
        // Lore begins 70 px below the first path button, just under the third.
        int ly = y + 70;
        for (FormattedCharSequence seg : font.split(Component.translatable(k + "lore"), w)) {
            if (ly > height - 64) {
                break;
            }
            g.drawString(font, seg, x, ly, SkillUi.argb(0x9DBFB0, 1.0F), false);
            ly += 10;
        }
    }

    /**
     * The text is flattened with getString, so any styling in the component is dropped for the
     * coloured check or cross line.
     */
    private void line(GuiGraphics g, int x, int y, Component text, boolean ok) {
        g.drawString(font, (ok ? "✔ " : "✘ ") + text.getString(), x, y, ok ? 0xFF71E397 : 0xFFE36A6A, false);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Advances the hover fades before any hovers.get call this frame.
        hovers.frame();
        SkillUi.sageBackdrop(g, width, height, openedAt, motes);
        SkillUi.sageTitle(g, font, title, width / 2, 10, 1.0F);

        // Preview centre sits left of the panel; width 640 with panel at 390 gives min(180, 195) =
        // 180.
        int previewCx = Math.min(width / 4 + 20, panelX() / 2);
        int previewCy = height / 2 + 50;
        // The reveal runs from 0 to 1 over 600 ms after an 80 ms delay, scaling the rune circle
        // and the model.
        float reveal = SkillUi.easeOutBack(Mth.clamp(
                SkillUi.progress(openedAt, 80L, 600L), 0.0F, 1.0F));
        SkillUi.runeCircle(g, previewCx, previewCy, 80.0F * reveal, 60,
                SkillUi.now() / 1000.0F * 0.3F, auraColor, 0.35F);
        // Spin advances once per frame, so its speed follows the frame rate.
        if (!dragging) {
            spin += spinVelocity;
        }
        // Alternate the rest and flight poses every four seconds.
        boolean airborne = (SkillUi.now() / 4000L) % 2L == 1L;
        // Draws the model before the panel so the panel paints over any overlap.
        renderPreview(g, previewCx, previewCy, reveal, airborne);

        SkillUi.centered(g, font, Component.translatable(
                "tensura_progression_addon.battle_look."
                        + (airborne ? "preview_flight" : "preview_rest")),
                previewCx, height - 34, 0x9DBFB0, 1.0F);
        SkillUi.centered(g, font, Component.translatable(
                "tensura_progression_addon.dragon_form.drag"),
                previewCx, height - 22, 0x9DBFB0, 1.0F);

        // Customization panel.
        int px = panelX();
        int pw = panelW();
        int py = 32;
        SkillUi.panel(g, px - 6, py - 4, pw + 12, height - py - 8, 1.0F, auraColor);
        // Status is picked in order: not eligible, no skill, active, else ready.
        String status = !state.eligible() ? "not_eligible" : !state.hasSkill() ? "no_skill"
                : state.active() ? "active" : "ready";
        String prefix = state.hero() ? "tensura_progression_addon.hero."
                : state.demon() ? "tensura_progression_addon.demon." : KEY_PREFIX;
        SkillUi.text(g, font, Component.translatable(prefix + "status." + status), px, py,
                state.eligible() && state.hasSkill() ? 0xFFD36A : 0xFF7E86, 1.0F, false);

        // Page tabs.
        int pages = pages();
        // Tabs split the panel width less 4 px gaps; pw 236 with 4 tabs gives (236 - 12) / 4 = 56
        // px each.
        int tab = (pw - 4 * (pages - 1)) / pages;
        for (int i = 0; i < pages; i++) {
            int tx = px + i * (tab + 4);
            SkillUi.sageButton(g, font, tx, TABS_Y, tab, 15,
                    Component.translatable("tensura_progression_addon.battle_look.page." + pageKind(i)),
                    true, Math.max(hovers.get("page" + i, inside(mx, my, tx, TABS_Y, tab, 15)),
                            page == i ? 0.8F : 0.0F),
                    page == i ? 0xFFC66B : 0x8FE8C0, 1.0F);
        }

        int yy = rowsTop();
        // Dispatches on the page kind of the selected slot, not on the slot index.
        if (pageKind(page) == 4) {
            presetsPage(g, mx, my, px, yy, pw);
        } else if (pageKind(page) == 3) {
            demonPage(g, mx, my, px, yy, pw);
        } else if (pageKind(page) == 2) {
            heroPage(g, mx, my, px, yy, pw);
        } else if (pageKind(page) == 0) {
            // Each row helper returns the next y: option rows advance 30 px and swatch rows 24,
            // steps mouseClicked repeats by hand.
            yy = options(g, mx, my, px, yy, pw, "style", 3, wingStyle);
            yy = swatches(g, mx, my, px, yy, pw, "wing_color", WING_COLORS, wingColor);
            yy = swatches(g, mx, my, px, yy, pw, "tip_color", TIP_COLORS, tipColor);
            yy = options(g, mx, my, px, yy, pw, "crown", 4, crown);
            // On the wings page the size row lands at 64 + 30 + 24 + 24 + 30 = 172.
            SkillUi.text(g, font, Component.translatable(KEY_PREFIX + "size", wingSize), px, yy + 4, 0xDFFDEC, 1.0F, false);
            // Minus, plus and eye toggle fill a 100 px block flush with the panel's right edge.
            int sx = px + pw - 100;
            // Minus enables only above 70 and plus only below 140, the same bounds the click
            // handler checks.
            SkillUi.sageButton(g, font, sx, yy, 20, 16, Component.literal("-"), wingSize > 70, hovers.get("minus", inside(mx, my, sx, yy, 20, 16)), 0x8FE8C0, 1.0F);
            SkillUi.sageButton(g, font, sx + 24, yy, 20, 16, Component.literal("+"), wingSize < 140, hovers.get("plus", inside(mx, my, sx + 24, yy, 20, 16)), 0x8FE8C0, 1.0F);
            SkillUi.sageButton(g, font, sx + 48, yy, 52, 16,
                    Component.translatable(KEY_PREFIX + (eyeGlow ? "eyes_on" : "eyes_off")),
                    true, hovers.get("eyes", inside(mx, my, sx + 48, yy, 52, 16)), auraColor, 1.0F);
        } else {
            // The armor page also holds the aura swatches.
            yy = options(g, mx, my, px, yy, pw, "armor", 4, armor);
            yy = swatches(g, mx, my, px, yy, pw, "armor_color", ARMOR_COLORS, armorColor);
            yy = swatches(g, mx, my, px, yy, pw, "trim_color", TRIM_COLORS, trimColor);
            yy = swatches(g, mx, my, px, yy, pw, "aura_color", AURA_COLORS, auraColor);
        }

        // Bottom bar: Save and Back.
        int barY = height - 40;
        // Save is enabled and hoverable only while dirty.
        SkillUi.sageButton(g, font, px, barY, pw, 20,
                Component.translatable("tensura_progression_addon.dragon_form.save"),
                dirty, hovers.get("save", dirty && inside(mx, my, px, barY, pw, 20)), 0x8FE8C0, 1.0F);
        SkillUi.centered(g, font, Component.translatable(
                KEY_PREFIX + (state.active() ? "state_active" : "use_skill")),
                px + pw / 2, barY - 11, state.active() ? 0x71E397 : 0x9DBFB0, 1.0F);
        // Back sits at a fixed spot in the lower left, independent of the panel.
        SkillUi.sageButton(g, font, 12, height - 40, 70, 20,
                Component.translatable("tensura_progression_addon.race.back"), true,
                hovers.get("back", inside(mx, my, 12, height - 40, 70, 20)), 0x8FE8C0, 1.0F);
        // A non-blank server notice is shown centred along the bottom edge.
        if (!state.notice().isBlank()) {
            SkillUi.centered(g, font, Notice.component(state.notice()), width / 2, height - 12, 0xFFD36A, 1.0F);
        }
        super.render(g, mx, my, pt);
    }

    /** Renders the local player wearing the previewed look. */
    private void renderPreview(GuiGraphics g, int cx, int cy, float reveal, boolean airborne) {
        // Nothing is drawn without a local player or while that player is in dragon form.
        LocalPlayer p = minecraft == null ? null : minecraft.player;
        if (p == null || DragonFormRenderer.isTransformed(p)) {
            return;
        }
        // Wing span grows with size: 100 gives 2.2 + 3.2 = 5.4, 140 gives 6.68.
        float span = 2.2F + 3.2F * wingSize / 100.0F;
        // Scale fits the wider span into the space left of the panel or three body heights into
        // the height; panelX 390, size 100 and height 360 give min(66.7, 90). The 0.05 floor keeps
        // a nonzero scale at the start of the reveal.
        float scale = Math.min((panelX() - 30) / span, (height - 90) / 3.0F) * Math.max(0.05F, reveal);
        // Saves every rotation the preview overwrites, for the finally block to restore.
        float yb = p.yBodyRot, ybo = p.yBodyRotO, yr = p.getYRot(), yro = p.yRotO,
                xr = p.getXRot(), xro = p.xRotO, yh = p.yHeadRot, yho = p.yHeadRotO;
        // A 180° turn about Z composed with a 12° camera tilt; the tilt is also passed on its own.
        Quaternionf flip = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf cam = new Quaternionf().rotateX((float) Math.toRadians(-12.0));
        flip.mul(cam);
        // These static fields are shared with the renderer; previewing is cleared again in finally
        // and in onClose.
        BattleFormRenderer.previewLook = look();
        // Preview-only look and pose, read by the renderer while previewing is set.
        BattleFormRenderer.previewFlying = airborne;
        BattleFormRenderer.previewKind = state.kind();
        BattleFormRenderer.previewing = true;
        try {
            // Current and previous values get the same heading so the tick interpolation adds no
            // blur or lag.
            float heading = 180.0F + spin;
            p.yBodyRot = heading; p.yBodyRotO = heading;
            p.setYRot(heading); p.yRotO = heading;
            // Level the pitch so the model faces the camera straight on.
            p.setXRot(0.0F); p.xRotO = 0.0F;
            p.yHeadRot = heading; p.yHeadRotO = heading;
            // Renders at 10 px above the preview centre, offset by half the player's bounding-box
            // height.
            InventoryScreen.renderEntityInInventory(g, cx, cy - 10, scale,
                    new Vector3f(0.0F, p.getBbHeight() / 2.0F, 0.0F), flip, cam, p);
        } catch (RuntimeException ignored) {
            // best-effort preview
        } finally {
            // Restoring in finally means the real player's rotations come back even when rendering
            // throws.
            BattleFormRenderer.previewing = false;
            p.yBodyRot = yb; p.yBodyRotO = ybo; p.setYRot(yr); p.yRotO = yro;
            p.setXRot(xr); p.xRotO = xro; p.yHeadRot = yh; p.yHeadRotO = yho;
        }
    }

    /** Label + a row of color swatches; returns the y just below. */
    private int swatches(GuiGraphics g, int mx, int my, int px, int py, int pw,
                         String key, int[] colors, int sel) {
        // The label takes 10 px, with the swatches below it.
        SkillUi.text(g, font, Component.translatable(KEY_PREFIX + key), px, py, 0x9DBFB0, 1.0F, false);
        int y = py + 10;
        // Swatches are at most 18 px wide and shrink to fit; each is drawn 2 px narrower, leaving
        // a gap.
        int sw = Math.min(18, (pw - 2) / colors.length);
        for (int i = 0; i < colors.length; i++) {
            int x = px + i * sw;
            boolean hit = inside(mx, my, x, y, sw - 2, 11);
            g.fill(x, y, x + sw - 2, y + 11, SkillUi.argb(colors[i], 1.0F));
            // Selection is found by comparing values, so a stored colour absent from the palette
            // outlines nothing.
            if (colors[i] == sel) {
                g.renderOutline(x - 1, y - 1, sw, 13, 0xFFFFFFFF);
            } else if (hit) {
                g.renderOutline(x - 1, y - 1, sw, 13, 0x99FFFFFF);
            }
        }
        // Returns the row top plus 24, the step mouseClicked uses after a swatch row.
        return y + 24 - 10;
    }

    /** Label + a row of text options; returns the y just below. */
    private int options(GuiGraphics g, int mx, int my, int px, int py, int pw,
                        String key, int count, int sel) {
        SkillUi.text(g, font, Component.translatable(KEY_PREFIX + key), px, py, 0x9DBFB0, 1.0F, false);
        int y = py + 10;
        // Option width splits the panel less 4 px gaps; pw 236 gives 76 px for 3 options and 56
        // for 4.
        int bw = (pw - (count - 1) * 4) / count;
        for (int i = 0; i < count; i++) {
            int x = px + i * (bw + 4);
            boolean hit = inside(mx, my, x, y, bw, 15);
            SkillUi.sageButton(g, font, x, y, bw, 15,
                    Component.translatable(KEY_PREFIX + key + "." + i),
                    true, Math.max(hovers.get(key + i, hit), i == sel ? 0.8F : 0.0F),
                    i == sel ? 0xFFC66B : 0x8FE8C0, 1.0F);
        }
        // Returns the row top plus 30, the step mouseClicked uses after an option row.
        return y + 24 - 4;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is handled here.
        if (button != 0) {
            return super.mouseClicked(mx, my, button);
        }
        int px = panelX();
        int pw = panelW();
        int yy = rowsTop();
        int pages = pages();
        // Same tab width formula as render, so the hit boxes line up with the drawn tabs.
        int tab = (pw - 4 * (pages - 1)) / pages;
        for (int i = 0; i < pages; i++) {
            if (inside(mx, my, px + i * (tab + 4), TABS_Y, tab, 15)) {
                // A tab click only switches page; it does not touch dirty or the look.
                page = i;
                click();
                return true;
            }
        }
        if (pageKind(page) == 4) {
            for (int i = 0; i < PRESETS.length; i++) {
                if (inside(mx, my, px, yy + i * 22, pw, 18)) {
                    applyPreset(PRESETS[i]);
                    return true;
                }
            }
        } else if (pageKind(page) == 3) {
            // Path clicks need the same condition that opens the buttons; the request is built
            // from 10 + i (path 1 gives 11), the fixed value 2 and the look, rather than from
            // state.kind() as in send.
            if (state.eligible() && state.choice() < 0) {
                for (int i = 0; i < 3; i++) {
                    if (inside(mx, my, px, demonPathY() + i * 22, pw, 18)) {
                        PacketDistributor.sendToServer(
                                new BattleFormRequestPayload(10 + i, 2, look()));
                        click();
                        return true;
                    }
                }
            }
        } else if (pageKind(page) == 2) {
            // Ritual uses the ritualReady check that enables its button and sends (3, 1, look).
            if (ritualReady() && inside(mx, my, px, heroRitualY(), pw, 18)) {
                PacketDistributor.sendToServer(new BattleFormRequestPayload(3, 1, look()));
                click();
                return true;
            }
            // Seed uses the same condition as its button and sends (4, 1, look).
            if (state.doubleEgg() && !state.demonSeed()
                    && inside(mx, my, px, heroRitualY() + 24, pw, 18)) {
                PacketDistributor.sendToServer(new BattleFormRequestPayload(4, 1, look()));
                click();
                return true;
            }
        } else if (pageKind(page) == 0) {
            // Rows are tested top to bottom with offsets copied from render; changing a row height
            // in one place without the other misaligns every row below it.
            if (optionRow(mx, my, px, yy, pw, 3, v -> wingStyle = v)) {
                return true;
            }
            yy += 30;
            if (swatchRow(mx, my, px, yy, pw, WING_COLORS, v -> wingColor = v)) {
                return true;
            }
            yy += 24;
            if (swatchRow(mx, my, px, yy, pw, TIP_COLORS, v -> tipColor = v)) {
                return true;
            }
            yy += 24;
            if (optionRow(mx, my, px, yy, pw, 4, v -> crown = v)) {
                return true;
            }
            yy += 30;
            // Size and eye buttons reuse render's right-aligned block and bounds, so size stays
            // within 70 to 140.
            int sx = px + pw - 100;
            if (inside(mx, my, sx, yy, 20, 16) && wingSize > 70) {
                wingSize -= 10;
                changed();
                return true;
            }
            if (inside(mx, my, sx + 24, yy, 20, 16) && wingSize < 140) {
                wingSize += 10;
                changed();
                return true;
            }
            if (inside(mx, my, sx + 48, yy, 52, 16)) {
                eyeGlow = !eyeGlow;
                changed();
                return true;
            }
        } else {
            if (optionRow(mx, my, px, yy, pw, 4, v -> armor = v)) {
                return true;
            }
            yy += 30;
            if (swatchRow(mx, my, px, yy, pw, ARMOR_COLORS, v -> armorColor = v)) {
                return true;
            }
            yy += 24;
            if (swatchRow(mx, my, px, yy, pw, TRIM_COLORS, v -> trimColor = v)) {
                return true;
            }
            yy += 24;
            if (swatchRow(mx, my, px, yy, pw, AURA_COLORS, v -> auraColor = v)) {
                return true;
            }
        }

        // Save sends op 1 and clears dirty at once without waiting for a reply; the next update
        // then reloads the look from the server's snapshot.
        int barY = height - 40;
        if (dirty && inside(mx, my, px, barY, pw, 20)) {
            send(1);
            dirty = false;
            return true;
        }
        // Back closes the screen even with unsaved edits, which are dropped.
        if (inside(mx, my, 12, height - 40, 70, 20)) {
            onClose();
            return true;
        }
        // Otherwise the drag starts the model turning.
        if (mx < panelX() - 10) {
            dragging = true;
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Mirrors the swatches layout, with hit boxes 2 px narrower so gaps miss; it stores the colour
     * value, not the index.
     */
    private boolean swatchRow(double mx, double my, int px, int yy, int pw, int[] colors,
                              IntConsumer set) {
        int sw = Math.min(18, (pw - 2) / colors.length);
        int y = yy + 10;
        for (int i = 0; i < colors.length; i++) {
            if (inside(mx, my, px + i * sw, y, sw - 2, 11)) {
                set.accept(colors[i]);
                changed();
                return true;
            }
        }
        return false;
    }

    /**
     * Same sound as changed, at pitch 1.4 and volume 0.3, but without marking the screen dirty.
     */
    private void click() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.UI_BUTTON_CLICK.value(), 1.4F, 0.3F));
        }
    }

    /**
     * Mirrors the options layout and passes the clicked index to the setter.
     */
    private boolean optionRow(double mx, double my, int px, int yy, int pw, int count,
                              IntConsumer set) {
        int y = yy + 10;
        int bw = (pw - (count - 1) * 4) / count;
        for (int i = 0; i < count; i++) {
            if (inside(mx, my, px + i * (bw + 4), y, bw, 15)) {
                set.accept(i);
                changed();
                return true;
            }
        }
        return false;
    }

    /**
     * Every accepted edit passes through here, which both marks the screen dirty and plays the
     * click.
     */
    private void changed() {
        dirty = true;
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.UI_BUTTON_CLICK.value(), 1.4F, 0.3F));
        }
    }

    /**
     * Spin follows the drag at 1.5° per pixel, and the velocity becomes 0.3° per pixel clamped to
     * ±3, so the model keeps turning at the last drag speed; dx 20 turns 30° and sets velocity 3.
     */
    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            spin += (float) dx * 1.5F;
            spinVelocity = Mth.clamp((float) dx * 0.3F, -3.0F, 3.0F);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    /**
     * Any button release ends a drag.
     */
    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    /**
     * Builds a request from the op, the snapshot's kind and the clamped look.
     */
    private void send(int op) {
        PacketDistributor.sendToServer(new BattleFormRequestPayload(op, state.kind(), look()));
    }

    /**
     * Clears the preview flag here too so the renderer is not left in preview mode, then shows the
     * previous screen.
     */
    @Override
    public void onClose() {
        BattleFormRenderer.previewing = false;
        if (minecraft != null) {
            minecraft.setScreen(previous);
        }
    }

    /**
     * Half-open rectangle: x = 10, w = 20 hits 10 ≤ mx < 30, so the right and bottom edges miss.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}

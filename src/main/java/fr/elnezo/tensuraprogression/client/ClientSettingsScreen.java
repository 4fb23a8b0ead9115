/*
 * Draws a panel of boolean client-config toggles plus a stepper for effect density, and turns left
 * clicks into config writes that are saved at once. render and mouseClicked both build their
 * rectangles from rowX, rowY and fixed offsets, so a button's drawn position and its hit box stay
 * aligned only while both use the same numbers. Config reads go through helpers that fall back to
 * defaults when the config is not loaded yet. The rules button sends a request to the server
 * instead of opening a screen, and ClientPayloadHandler opens the rules screen only while this one
 * is current.
 */
package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.config.ProgressionClientConfig;
import fr.elnezo.tensuraprogression.network.GameRuleRequestPayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Réglages client: chaque ligne bascule une clé de la config client, sauvegardée au clic. Le bouton
 * des règles demande au serveur l'écran des règles de jeu. UI partagée via {@link SkillUi}.
 */
public final class ClientSettingsScreen extends Screen {
    /** Ligne de bascule: clé de traduction + valeur de config. */
    private record Toggle(String key, ModConfigSpec.BooleanValue value) {}

    /**
     * Array order fixes the row: entry i is drawn at rowY(i), and the density row takes index
     * TOGGLES.length, just below the last toggle. The key is both the translation suffix and the
     * id passed to hovers.
     */
    private static final Toggle[] TOGGLES = {
            new Toggle("world_fx", ProgressionClientConfig.WORLD_FX),
            new Toggle("shake", ProgressionClientConfig.SCREEN_SHAKE),
            new Toggle("flash", ProgressionClientConfig.SCREEN_FLASH),
            new Toggle("cinematics", ProgressionClientConfig.CINEMATICS),
            new Toggle("cinematics_others", ProgressionClientConfig.CINEMATICS_OTHERS),
            new Toggle("form_hud", ProgressionClientConfig.FORM_HUD)
    };

    /**
     * Restored by onClose. It is not null-checked, and setScreen(null) simply closes the screen
     * back to the game.
     */
    private final Screen previous;
    /**
     * Opening timestamp, passed to the backdrop on every frame.
     */
    private final long openedAt = SkillUi.now();
    private final SkillUi.Motes motes = new SkillUi.Motes(24, 31L);
    private final SkillUi.Hovers hovers = new SkillUi.Hovers();

    public ClientSettingsScreen(Screen previous) {
        super(Component.translatable("tensura_progression_addon.settings.title"));
        this.previous = previous;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Fond rendu en une passe (sageBackdrop) dans render().
    }

    /**
     * Rows start 150 left of centre. Toggle buttons sit at +220 with width 80, and the density
     * plus button at +262 with width 38, so each row spans 300 pixels.
     */
    private int rowX() { return this.width / 2 - 150; }
    /**
     * The first row is at y=54 and each next one 26 lower, a 20-high button plus a 6-pixel gap.
     * With six toggles, the density row is index 6: 54+156=210.
     */
    private int rowY(int index) { return 54 + index * 26; }

    /** Lecture sûre: avant le chargement de la config, on considère la valeur ON. */
    private static boolean get(net.neoforged.neoforge.common.ModConfigSpec.BooleanValue value) {
        // Only IllegalStateException is caught here; any other exception from get() propagates
        // into render or mouseClicked.
        try { return value.get(); } catch (IllegalStateException e) { return true; }
    }

    private static double density() {
        // Falls back to full density, 1.0 or 100%, while the config is unavailable.
        try { return ProgressionClientConfig.FX_DENSITY.get(); } catch (IllegalStateException e) { return 1.0; }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Called before every hovers.get in this frame.
        this.hovers.frame();
        SkillUi.sageBackdrop(graphics, this.width, this.height, this.openedAt, this.motes);
        SkillUi.sageTitle(graphics, this.font, this.title, this.width / 2, 14, 1.0F);
        // The height covers every toggle row plus 52. With six toggles, 6*26+52=208, so the panel
        // runs from y 46 to 254, enough for the density row (210–230) and the hint at 244.
        SkillUi.panel(graphics, this.rowX() - 12, 46, 324,
                TOGGLES.length * 26 + 52, 1.0F, 0x8FE8C0);
        for (int i = 0; i < TOGGLES.length; i++) {
            Toggle toggle = TOGGLES[i];
            boolean on = get(toggle.value());
            SkillUi.text(graphics, this.font,
                    Component.translatable("tensura_progression_addon.settings." + toggle.key()),
                    this.rowX(), this.rowY(i) + 6, 0xDFFDEC, 1.0F, false);
            // This rectangle must match the one tested for the same row in mouseClicked.
            boolean hover = SkillUi.inside(mouseX, mouseY, this.rowX() + 220, this.rowY(i), 80F, 20F);
            SkillUi.sageButton(graphics, this.font, this.rowX() + 220, this.rowY(i), 80, 20,
                    Component.translatable(on ? "tensura_progression_addon.settings.on"
                            : "tensura_progression_addon.settings.off"), true,
                    this.hovers.get(toggle.key(), hover),
                    on ? 0x71E397 : 0xFF7E86, 1.0F);
        }
        int densityY = this.rowY(TOGGLES.length);
        // Density is shown as a whole percent: 0.75 becomes Math.round(75.0)=75, shown as "75%".
        // Locale.ROOT keeps the format independent of the user's locale.
        SkillUi.text(graphics, this.font,
                Component.translatable("tensura_progression_addon.settings.density",
                        String.format(Locale.ROOT, "%d%%", Math.round(density() * 100))),
                this.rowX(), densityY + 6, 0xDFFDEC, 1.0F, false);
        boolean minusHover = SkillUi.inside(mouseX, mouseY, this.rowX() + 220, densityY, 38F, 20F);
        // The flag is true only above 0.26, that is, while a 0.25 step can still be removed before
        // the 0.25 floor enforced in mouseClicked. The slack absorbs floating-point error near
        // 0.25.
        SkillUi.sageButton(graphics, this.font, this.rowX() + 220, densityY, 38, 20, Component.literal("-"),
                density() > 0.26, this.hovers.get("minus", minusHover), 0x8FE8C0, 1.0F);
        boolean plusHover = SkillUi.inside(mouseX, mouseY, this.rowX() + 262, densityY, 38F, 20F);
        // Mirrors the minus button: the flag is true only below 0.99, so it is false at the 1.0
        // ceiling.
        SkillUi.sageButton(graphics, this.font, this.rowX() + 262, densityY, 38, 20, Component.literal("+"),
                density() < 0.99, this.hovers.get("plus", plusHover), 0x8FE8C0, 1.0F);
        SkillUi.centered(graphics, this.font, Component.translatable("tensura_progression_addon.settings.hint"),
                this.width / 2, densityY + 34, 0x9DBFB0, 1.0F);

        // The back button's rectangle (16, height-28, 96x20) must match the first test in
        // mouseClicked.
        SkillUi.sageButton(graphics, this.font, 16, this.height - 28, 96, 20,
                Component.translatable("tensura_progression_addon.race.back"), true,
                this.hovers.get("back", SkillUi.inside(mouseX, mouseY, 16, this.height - 28, 96F, 20F)), 0x8FE8C0, 1.0F);
        SkillUi.sageButton(graphics, this.font, this.width - 166, this.height - 28, 150, 20,
                Component.translatable("tensura_progression_addon.gamerules.open"), true,
                this.hovers.get("rules", SkillUi.inside(mouseX, mouseY, this.width - 166, this.height - 28, 150F, 20F)),
                0xFFC66B, 1.0F);
        // super.render draws registered widgets. This class adds none, since every control is
        // painted by hand above.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button acts on the controls; other buttons go to Screen's default
        // handling.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (SkillUi.inside(mouseX, mouseY, 16, this.height - 28, 96, 20)) {
            this.onClose();
            return true;
        }
        // Consumes the click without changing screen. The rules screen appears only if a state
        // payload arrives while this screen is still current.
        if (SkillUi.inside(mouseX, mouseY, this.width - 166, this.height - 28, 150, 20)) {
            // Demande l'état autoritaire; l'écran des règles s'ouvre à sa réception.
            PacketDistributor.sendToServer(new GameRuleRequestPayload(0, "", 0));
            return true;
        }
        // Chaque changement est sauvegardé aussitôt.
        try {
            for (int i = 0; i < TOGGLES.length; i++) {
                if (SkillUi.inside(mouseX, mouseY, this.rowX() + 220, this.rowY(i), 80, 20)) {
                    // Flips the value as read through get and writes the config at once. Any
                    // RuntimeException from set or save is caught below, and the first matching
                    // row ends the loop.
                    TOGGLES[i].value().set(!get(TOGGLES[i].value()));
                    TOGGLES[i].value().save();
                    return true;
                }
            }
            int densityY = this.rowY(TOGGLES.length);
            if (SkillUi.inside(mouseX, mouseY, this.rowX() + 220, densityY, 38, 20)) {
                // Steps down by 0.25 with a floor of 0.25: 0.5 becomes 0.25, and 0.25 becomes
                // max(0.25, 0.0) = 0.25. A click at the floor still returns true.
                ProgressionClientConfig.FX_DENSITY.set(Math.max(0.25D, density() - 0.25D));
                ProgressionClientConfig.FX_DENSITY.save();
                return true;
            }
            if (SkillUi.inside(mouseX, mouseY, this.rowX() + 262, densityY, 38, 20)) {
                // Steps up by 0.25, capped at 1.0: 0.75 becomes 1.0, and 1.0 becomes min(1.0,
                // 1.25) = 1.0. A stored value off the quarter grid, such as 0.6, moves to 0.85 and
                // is then capped.
                ProgressionClientConfig.FX_DENSITY.set(Math.min(1.0D, density() + 0.25D));
                ProgressionClientConfig.FX_DENSITY.save();
                return true;
            }
        } catch (RuntimeException ignored) {
            // Config pas encore chargée: le clic est consommé sans effet au lieu de planter.
            return true;
        }
        // Clicks outside every control fall through to Screen's handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        // minecraft stays null until the screen has been initialised, so closing before that does
        // nothing.
        if (this.minecraft != null) this.minecraft.setScreen(this.previous);
    }
}

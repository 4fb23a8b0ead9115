/*
 * Screen that shows the player's battlewill quest state, as sent by the server, and lets the
 * player claim or reroll it. When the screen opens, it sends a refresh request (action 0), and
 * tick sends it again every 40th tick. Each reply arrives through update, which stores the payload
 * and the time it arrived so the cooldown can count down locally between replies. Render turns the
 * state into wrapped text rows in a clipped, scrollable panel and draws three top tabs and three
 * bottom buttons. mouseClicked finds these with the same position formulas. Closing goes back to
 * the tracker screen this one was opened from.
 */
package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.network.BattlewillQuestRequestPayload;
import fr.elnezo.tensuraprogression.network.BattlewillQuestStatePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BattlewillQuestScreen extends Screen {
    /**
     * Screen restored by onClose; the first two tabs also tell it which tab to select before
     * returning to it.
     */
    private final RaceEvolutionTrackerScreen previous;
    private final long openedAt = SkillUi.now();
    private final SkillUi.Motes motes = new SkillUi.Motes(44, 5L);
    private final SkillUi.Hovers hovers = new SkillUi.Hovers();
    /**
     * Stays null until the first reply arrives; until then render shows the loading text and the
     * reroll and claim buttons stay disabled.
     */
    private BattlewillQuestStatePayload state;
    /**
     * Survives later updates, because an empty notice in a newer payload does not clear it.
     */
    private String notice = "";
    private int ticks;
    private int scroll;
    /**
     * Time of the last update in System.nanoTime units, used by displayedCooldown.
     */
    private long receivedAt;

    public BattlewillQuestScreen(final RaceEvolutionTrackerScreen previous) {
        super(text("title"));
        this.previous = previous;
    }

    @Override
    protected void init() {
        send(0);
    }

    void update(final BattlewillQuestStatePayload state) {
        this.state = state;
        this.receivedAt = System.nanoTime();
        if (!state.notice().isEmpty()) {
            notice = state.notice();
        }
    }

    @Override
    public void tick() {
        ticks++;
        // The regular refresh also corrects any drift in the locally counted cooldown.
        if (ticks % 40 == 0) {
            send(0);
        }
    }

    /**
     * Left empty so the default background is not drawn; sageBackdrop in render paints the
     * background instead.
     */
    @Override
    public void renderBackground(final GuiGraphics graphics, final int mouseX, final int mouseY,
                                 final float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(previous);
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        hovers.frame();
        SkillUi.sageBackdrop(graphics, width, height, openedAt, motes);
        // Fits three buttons with a 16 px outer margin and 4 px gaps: a width of 400 gives tab
        // 120, buttons at 16, 140 and 264, and a right edge at 384.
        final int tab = (width - 40) / 3;
        button(graphics, 16, 9, tab, Component.translatable("tensura_progression_addon.race.tab.races"), true,
                mouseX, mouseY);
        button(graphics, 20 + tab, 9, tab,
                Component.translatable("tensura_progression_addon.race.tab.destiny"), true, mouseX, mouseY);
        // The third tab stands for this screen, so it is drawn disabled and mouseClicked has no
        // case for it.
        button(graphics, 24 + tab * 2, 9, tab, text("tab"), false, mouseX, mouseY);
        SkillUi.sageTitle(graphics, font, title, width / 2, 35, 1.0F);
        SkillUi.centered(graphics, font, text("subtitle"), width / 2, 53, 0x9DBFB0, 1.0F);

        final int panelWidth = Math.min(560, width - 32);
        final int left = (width - panelWidth) / 2;
        final int panelY = 69;
        // The panel runs from y 69 to 38 px above the bottom; the Math.max(1, ...) call below
        // keeps the height positive in very short windows.
        final int panelHeight = height - 38 - panelY;
        SkillUi.panel(graphics, left, panelY, panelWidth, Math.max(1, panelHeight), 1.0F, 0xE66A79);
        SkillUi.runeCircle(graphics, left + panelWidth - 22, 91.0F, 14.0F, 24, SkillUi.now() / 1000.0F, 0xE66A79,
                0.3F);

        final List<FormattedCharSequence> rows = new ArrayList<>();
        final int textWidth = panelWidth - 24;
        if (state == null) {
            append(rows, text("loading"), textWidth);
        } else {
            append(rows, text("objective." + state.objective(), state.target()), textWidth);
            append(rows, text("progress", state.progress(), state.target()), textWidth);
            append(rows, text("reward"), textWidth);
            append(rows, text("rules"), textWidth);
            // Whether to show the countdown depends on the server value, while the digits come
            // from the local count, so a finished countdown reads 00:00 until the next refresh;
            // 125 seconds prints as 02:05.
            final int cooldown = displayedCooldown();
            append(rows, state.cooldownSeconds() > 0
                    ? text("cooldown", String.format(Locale.ROOT, "%02d:%02d", cooldown / 60, cooldown % 60))
                    : text("ready"), textWidth);
            if (!notice.isEmpty()) {
                append(rows, Component.literal(notice), textWidth);
            }
        }

        // Rows are 11 px apart: a panel height of 200 gives (200 - 12) / 11 = 17 visible rows.
        final int visible = Math.max(1, (panelHeight - 12) / 11);
        // The upper bound is applied here because mouseScrolled only clamps at zero.
        scroll = Mth.clamp(scroll, 0, Math.max(0, rows.size() - visible));
        // The scissor clips rows to the inside of the panel border.
        graphics.enableScissor(left + 2, panelY + 3, left + panelWidth - 2, panelY + panelHeight - 2);
        for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
            graphics.drawString(font, rows.get(i), left + 12, panelY + 10 + (i - scroll) * 11,
                    SkillUi.textColor(0xDFFDEC, 1.0F), false);
        }
        graphics.disableScissor();
        if (rows.size() > visible) {
            // The slider's size matches the visible share of the rows and its position follows
            // scroll. With a panel height of 200, 17 visible rows and 34 rows in all, the height
            // is 194 * 17 / 34 = 97. At scroll 17 the slider ends at panelY + 197.
            final int sliderHeight = Math.max(8, (panelHeight - 6) * visible / rows.size());
            final int sliderY = panelY + 3 + (panelHeight - 6 - sliderHeight) * scroll
                    / Math.max(1, rows.size() - visible);
            graphics.fill(left + panelWidth - 5, sliderY, left + panelWidth - 3,
                    sliderY + sliderHeight, SkillUi.argb(0x8FE8C0, 0.90F));
        }

        final int y = height - 28;
        button(graphics, 16, y, tab, Component.translatable("tensura_progression_addon.race.back"), true,
                mouseX, mouseY);
        // Reroll is enabled only when the server says it is allowed; claim uses canClaim.
        button(graphics, 20 + tab, y, tab, text("reroll"), state != null && state.canReroll(),
                mouseX, mouseY);
        button(graphics, 24 + tab * 2, y, tab, text("claim"), canClaim(), mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        // Only the left mouse button triggers the tabs and buttons.
        if (button == 0) {
            final int tab = (width - 40) / 3;
            if (inside(mouseX, mouseY, 16, 9, tab)) {
                // The tab flag goes to the tracker screen before it is shown again: false for
                // races, true for destiny.
                previous.selectDestinyTab(false);
                onClose();
                return true;
            }
            if (inside(mouseX, mouseY, 20 + tab, 9, tab)) {
                previous.selectDestinyTab(true);
                onClose();
                return true;
            }

            final int y = height - 28;
            if (inside(mouseX, mouseY, 16, y, tab)) {
                onClose();
                return true;
            }
            // These checks repeat the enabled flags used when drawing, so clicks on disabled
            // buttons do nothing here and fall through to super.
            if (state != null && state.canReroll() && inside(mouseX, mouseY, 20 + tab, y, tab)) {
                send(2);
                return true;
            }
            if (canClaim() && inside(mouseX, mouseY, 24 + tab * 2, y, tab)) {
                send(1);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY,
                                 final double scrollX, final double scrollY) {
        // Each wheel notch moves three rows whatever the scroll amount, since only its sign is
        // used.
        scroll = Math.max(0, scroll - (int) Math.signum(scrollY) * 3);
        return true;
    }

    private boolean canClaim() {
        // Requiring a target above zero keeps a zero target from counting as complete, since
        // progress >= 0 would otherwise always pass. The cooldown check uses the server value, not
        // the local countdown.
        return state != null && state.target() > 0 && state.progress() >= state.target()
                && state.cooldownSeconds() == 0;
    }

    private int displayedCooldown() {
        // Counts whole seconds since the last update, rounding down: 2.7 s gives 2. The result is
        // never negative.
        final long elapsed = Math.max(0L, (System.nanoTime() - receivedAt) / 1_000_000_000L);
        return (int) Math.max(0L, state.cooldownSeconds() - elapsed);
    }

    private void append(final List<FormattedCharSequence> rows, final Component component, final int width) {
        rows.addAll(font.split(component, width));
        // An empty row after each block separates the paragraphs.
        rows.add(FormattedCharSequence.EMPTY);
    }

    private void button(final GuiGraphics graphics, final int x, final int y, final int width,
                        final Component label, final boolean enabled, final int mouseX, final int mouseY) {
        // Hover state is keyed by the button's position, and disabled buttons never report hover.
        SkillUi.sageButton(graphics, font, x, y, width, 20, label, enabled,
                hovers.get(x + ":" + y, enabled && inside(mouseX, mouseY, x, y, width)), 0x8FE8C0, 1.0F);
    }

    private static boolean inside(final double mouseX, final double mouseY,
                                  final int x, final int y, final int width) {
        // Every button is 20 px tall; the right and bottom edges fall outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + 20;
    }

    private static void send(final int action) {
        // The empty array fills the varargs slot for extra payloads, so only the request is sent.
        PacketDistributor.sendToServer(new BattlewillQuestRequestPayload(action), new CustomPacketPayload[0]);
    }

    private static Component text(final String key, final Object... args) {
        // All of this screen's translation keys share the battlewill prefix; args fill the
        // placeholders, as in objective and progress.
        return Component.translatable("tensura_progression_addon.battlewill." + key, args);
    }
}

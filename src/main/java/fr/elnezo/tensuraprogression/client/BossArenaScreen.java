/*
 * Shows the boss arena menu from a server state payload: outside the arena, a searchable boss
 * list, a ranking line, cooldown labels and three start buttons; inside it, a status text and a
 * leave button. The constructor and update() store the payload and call rebuildFilter, which maps
 * the search query to indices into state.bosses() and picks a selection. render and mouseClicked
 * repeat the same layout math over that index list, so the two must change together. Clicks never
 * change arena state locally; they only send a BossArenaRequestPayload, and new state arrives
 * through update().
 */
package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.network.BossArenaRequestPayload;
import fr.elnezo.tensuraprogression.network.BossArenaStatePayload;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** The Boss Arena screen, driven by the server's {@link BossArenaStatePayload}. */
public final class BossArenaScreen extends Screen {
    /**
     * Rows are drawn and hit-tested at ROW_HEIGHT - 2, which leaves a two-pixel gap between rows.
     */
    private static final int ROW_HEIGHT = 24;

    /**
     * Latest server snapshot, replaced as a whole by update() and never changed in place here.
     */
    private BossArenaStatePayload state;
    /**
     * Indices into state.bosses() that match the current query, in list order; they are only valid
     * for the state they were built from, so rebuildFilter must run after every state swap.
     */
    private final List<Integer> filteredBossIndices = new ArrayList<>();
    /**
     * Index into state.bosses(), not into the filtered list, or -1 when nothing matches.
     */
    private int selectedIndex = -1;
    /**
     * Position in the filtered list shown in the top row, kept within 0..size - visible by
     * clampScroll.
     */
    private int scroll;
    /**
     * Held outside the EditBox so the text survives init() running again, for example on resize,
     * which builds a new box.
     */
    private String searchQuery = "";
    private EditBox searchBox;
    private final long openedAt = SkillUi.now();
    private final SkillUi.Motes motes = new SkillUi.Motes(48, 9L);
    /**
     * Per-key hover blends read through get(key, hovered); render calls frame() before any of
     * those reads.
     */
    private final SkillUi.Hovers hovers = new SkillUi.Hovers();

    /**
     * rebuildFilter runs before init(), with an empty query, so the first boss (if any) starts
     * selected.
     */
    public BossArenaScreen(BossArenaStatePayload state) {
        super(Component.translatable("tensura_progression_addon.arena.title"));
        this.state = state;
        rebuildFilter(null);
    }

    @Override
    protected void init() {
        // Same x and width formulas as the list in render and mouseClicked, so the field lines up
        // with the rows; a width of 400 gives x = max(22, -80) = 22 and w = min(560, 356) = 356.
        int x = Math.max(22, this.width / 2 - 280);
        int w = Math.min(560, this.width - 44);
        this.searchBox = new EditBox(this.font, x + 8, 54, w - 16, 12,
                Component.translatable("tensura_progression_addon.arena.search"));
        this.searchBox.setMaxLength(128);
        this.searchBox.setBordered(false);
        this.searchBox.setTextColor(0xDFFDEC);
        this.searchBox.setHint(Component.translatable("tensura_progression_addon.arena.search_hint"));
        // Every edit refilters while trying to keep the currently selected boss selected if it
        // still matches.
        this.searchBox.setResponder(value -> {
            this.searchQuery = value;
            rebuildFilter(selectedBossId());
        });
        // Restores the query after a re-init; setValue calls the responder set just above, which
        // rebuilds the filter.
        this.searchBox.setValue(this.searchQuery);
        // The field is only visible on the list view: arena enabled and player outside it.
        this.searchBox.setVisible(this.state.enabled() && !this.state.inArena());
        this.addRenderableWidget(this.searchBox);
    }

    /** Applies a new server state; closes the screen when the player enters or leaves the arena. */
    void update(BossArenaStatePayload update) {
        // Must be read before state is overwritten, since the old inArena value is lost
        // afterwards.
        boolean arenaChanged = this.state.inArena() != update.inArena();
        // Read before the swap for the same reason: selectedIndex points into the old boss list.
        String selected = selectedBossId();
        this.state = update;
        if (arenaChanged) {
            // Closing rather than refreshing means switching between the list view and the inside
            // view always goes through reopening the screen.
            this.minecraft.setScreen(null);
            return;
        }
        // Finds the old id in the new list; if it is gone or no longer matches, the first match is
        // picked, and scroll returns to 0 before the clamp.
        rebuildFilter(selected);
        // update can arrive before init() has created the box.
        if (this.searchBox != null) {
            this.searchBox.setVisible(update.enabled() && !update.inArena());
        }
        clampScroll();
    }

    /** No background dimming; the world behind stays visible. */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Returning false keeps the game from pausing while this menu is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        hovers.frame();
        SkillUi.sageBackdrop(graphics, this.width, this.height, openedAt, motes);
        SkillUi.sageTitle(graphics, this.font, this.title, this.width / 2, 11, 1f);
        SkillUi.centered(graphics, this.font,
                Component.translatable("tensura_progression_addon.arena.subtitle"),
                this.width / 2, 31, 0x9DBFB0, 1f);
        // Disabled arena: only the message and the notice are drawn, and the search box is already
        // hidden.
        if (!this.state.enabled()) {
            graphics.drawCenteredString(this.font,
                    Component.translatable("tensura_progression_addon.arena.disabled"),
                    this.width / 2, this.height / 2, 0xFFE66A79);
            drawNotice(graphics);
            return;
        }
        if (this.state.inArena()) {
            renderInside(graphics, mouseX, mouseY);
            drawNotice(graphics);
            return;
        }

        // Frame around the EditBox built from the box's own position, padded 8 px on each side and
        // 6 px above.
        SkillUi.sageField(graphics, this.searchBox.getX() - 8, this.searchBox.getY() - 6,
                this.searchBox.getWidth() + 16, 20, this.searchBox.isFocused(), 1f);
        this.searchBox.render(graphics, mouseX, mouseY, partialTick);
        int listX = Math.max(22, this.width / 2 - 280);
        int listWidth = Math.min(560, this.width - 44);
        int listTop = 74;
        // Rows that fit between y = 74 and the 64-pixel footer, at least one; a height of 300
        // gives (300 - 64 - 74) / 24 = 6 rows.
        int visible = Math.max(1, (this.height - 64 - listTop) / ROW_HEIGHT);
        // Clamped on every frame because the window height, and with it the visible count, can
        // change without any update.
        clampScroll(visible);
        SkillUi.panel(graphics, listX - 4, listTop - 4, listWidth + 8, visible * ROW_HEIGHT + 8, 1f, 0xFFC66B);

        for (int row = 0; row < visible; row++) {
            int index = this.scroll + row;
            if (index >= this.filteredBossIndices.size()) {
                break;
            }
            // Selection and hover keys use this stable boss index, not the row number, so they
            // follow the boss when the list scrolls.
            int bossIndex = this.filteredBossIndices.get(index);
            BossArenaStatePayload.BossView boss = this.state.bosses().get(bossIndex);
            int y = listTop + row * ROW_HEIGHT;
            boolean selected = bossIndex == this.selectedIndex;
            boolean rowHovered = inside(mouseX, mouseY, listX, y, listWidth, ROW_HEIGHT - 2);
            // Selected rows count as hovered, so their blend stays at full.
            float rowHover = this.hovers.get("boss" + bossIndex, rowHovered || selected);

            // Row: a tinted backdrop, a left spine that widens with hover, and a shimmer sweep on the selection
            int backdrop = selected
                    ? SkillUi.mix(0x2A1E0C, 0x5A4018, SkillUi.pulse(2.2f) * 0.5f) : SkillUi.mix(0x0A1D16, 0x16382B, rowHover);
            graphics.fill(listX, y, listX + listWidth, y + ROW_HEIGHT - 2, SkillUi.argb(backdrop, 0.92f));
            // The spine is 2 px wide plus up to 2 px more as rowHover goes from 0 to 1, and its
            // alpha rises from 0.5 to 1.
            graphics.fill(listX, y, listX + 2 + Math.round(rowHover * 2f), y + ROW_HEIGHT - 2,
                    SkillUi.argb(selected ? 0xFFC66B : 0x8FE8C0, 0.5f + 0.5f * rowHover));
            if (selected) {
                graphics.renderOutline(listX, y, listWidth, ROW_HEIGHT - 2, SkillUi.argb(0xFFC66B, 0.9f));
                SkillUi.shimmer(graphics, listX, y, listWidth, 0.8f, 0xFFC66B, 2.0f);
            }
            // The name slides right by up to 3 px with hover; the last argument adds a shadow only
            // for the selected row.
            graphics.drawString(this.font, boss.name(), listX + 8 + Math.round(rowHover * 3f), y + 7,
                    -1, selected);
            // Source is right-aligned 8 px from the row's right edge.
            String source = boss.source().toUpperCase(Locale.ROOT);
            graphics.drawString(this.font, source, listX + listWidth - 8 - this.font.width(source), y + 7,
                    SkillUi.argb(0x8FE8C0, 1f), false);

            // A negative ep hides the label; otherwise it is right-aligned 88 px from the row's
            // right edge, left of the source text.
            if (boss.ep() >= 0) {
                String ep = formatEp(boss.ep()) + " EP";
                int epX = listX + listWidth - 88 - this.font.width(ep);
                graphics.drawString(this.font, ep, epX, y + 7, 0xFFFFD36A, false);
            }
        }

        // Shown when the query rules out every boss or the server sent none.
        if (this.filteredBossIndices.isEmpty()) {
            graphics.drawCenteredString(this.font,
                    Component.translatable("tensura_progression_addon.arena.no_results"),
                    this.width / 2, listTop + 12, 0xFF9EB7C3);
        }

        // Leaderboard + cooldown + Start row in the remaining footer band
        if (!this.state.ranking().isEmpty()) {
            // Each ranking entry is a pipe-separated string whose first three fields fill "name
            // (rank_entry)"; entries with fewer fields are skipped, while the printed number is
            // always the entry's position r + 1.
            StringBuilder rank = new StringBuilder(
                    Component.translatable("tensura_progression_addon.arena.ranking").getString());
            for (int r = 0; r < this.state.ranking().size(); r++) {
                // The pipe is escaped because split takes a regular expression.
                String[] parts = this.state.ranking().get(r).split("\\|");
                if (parts.length >= 3) {
                    rank.append("  ").append(r + 1).append(". ").append(parts[0])
                            .append(" (")
                            .append(Component.translatable("tensura_progression_addon.arena.rank_entry",
                                    parts[1], parts[2]).getString())
                            .append(")");
                }
            }
            // Cut to the screen width minus 20 px so a long ranking stays on one line, placed at
            // height - 64 just under the list.
            graphics.drawCenteredString(this.font,
                    this.font.plainSubstrByWidth(rank.toString(), this.width - 20),
                    this.width / 2, this.height - 64, 0xFFFFD36A);
        }
        // The arena cooldown label sits above slot 0, the Start button, and turns green once it
        // reaches zero.
        String cooldown = this.state.cooldownSeconds() <= 0
                ? Component.translatable("tensura_progression_addon.arena.ready").getString()
                : Component.translatable("tensura_progression_addon.arena.cooldown",
                        formatDuration(this.state.cooldownSeconds())).getString();
        graphics.drawCenteredString(this.font, cooldown, slotX(0) + slotW() / 2, this.height - 51,
                this.state.cooldownSeconds() <= 0 ? 0xFF79D88B : 0xFFFFB45C);
        // The horde label sits above slot 2 and shows best result and wave count when ready,
        // otherwise the remaining time.
        String hordeStatus = this.state.hordeCooldownSeconds() <= 0
                ? Component.translatable("tensura_progression_addon.horde.ready",
                this.state.hordeBest(), this.state.hordeWaves()).getString()
                : Component.translatable("tensura_progression_addon.horde.cooldown_short",
                formatDuration(this.state.hordeCooldownSeconds())).getString();
        graphics.drawCenteredString(this.font, hordeStatus, slotX(2) + slotW() / 2, this.height - 51,
                this.state.hordeCooldownSeconds() <= 0 ? 0xFF79D88B : 0xFFFFB45C);

        // Horde Defense in the third slot
        boolean hordeReady = this.state.hordeCooldownSeconds() <= 0;
        // All three buttons share this width and the row at height - 36, matching the hit tests in
        // mouseClicked.
        int w = slotW();
        // Hover only counts when ready, so a cooling button never highlights; mouseClicked applies
        // the same condition before sending.
        boolean hordeHovered = hordeReady && inside(mouseX, mouseY, slotX(2), this.height - 36, w, 20);
        // The highlight is the larger of the hover blend and a pulse scaled by 0.2 while ready, so
        // a ready button glows even without the mouse on it.
        SkillUi.sageButton(graphics, this.font, slotX(2), this.height - 36, w, 20,
                Component.translatable("tensura_progression_addon.horde.start"),
                hordeReady, Math.max(this.hovers.get("horde", hordeHovered),
                        hordeReady ? 0.2f * SkillUi.pulse(1.3f) : 0), 0xE66A79, 1f);
        // Walpurgis in the middle slot
        boolean walpurgisReady = this.state.cooldownSeconds() <= 0;
        // Walpurgis uses the arena cooldown, not the horde one.
        boolean walpurgisHover = walpurgisReady && inside(mouseX, mouseY, slotX(1), this.height - 36, w, 20);
        SkillUi.sageButton(graphics, this.font, slotX(1), this.height - 36, w, 20,
                Component.translatable("tensura_progression_addon.walpurgis.start"),
                walpurgisReady, Math.max(this.hovers.get("walpurgis", walpurgisHover),
                        walpurgisReady ? 0.2f * SkillUi.pulse(1.1f) : 0), 0xB07AE8, 1f);
        if (walpurgisHover) {
            // The hint is wrapped at 220 px and only shown while the ready button is hovered.
            this.setTooltipForNextRenderPass(this.font.split(
                    Component.translatable("tensura_progression_addon.walpurgis.hint"), 220));
        }
        // Start needs both the cooldown at zero and a selection that exists in the current boss
        // list.
        boolean ready = this.state.cooldownSeconds() <= 0 && selectedBossId() != null;
        boolean startHovered = ready && inside(mouseX, mouseY, slotX(0), this.height - 36, w, 20);
        SkillUi.sageButton(graphics, this.font, slotX(0), this.height - 36, w, 20,
                Component.translatable("tensura_progression_addon.arena.start"),
                ready, Math.max(this.hovers.get("start", startHovered),
                        ready ? 0.2f * SkillUi.pulse(1.5f) : 0), 0xFFC66B, 1f);
        drawNotice(graphics);
    }

    /**
     * Draws the inside view: a wave line during a horde, a status line, and the leave button.
     */
    private void renderInside(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.state.hordeWave() > 0) {
            graphics.drawCenteredString(this.font,
                    Component.translatable("tensura_progression_addon.horde.inside",
                            this.state.hordeWave(), this.state.hordeWaves()),
                    this.width / 2, this.height / 2 - 40, 0xFFE66A79);
        }
        // The key is the horde hint when a wave is running, otherwise active fight or fight
        // complete; activeBossName is passed to each, and the colour follows activeFight even for
        // the horde hint.
        graphics.drawCenteredString(this.font,
                Component.translatable(this.state.hordeWave() > 0
                                ? "tensura_progression_addon.horde.inside_hint"
                                : (this.state.activeFight()
                                        ? "tensura_progression_addon.arena.fight_active"
                                        : "tensura_progression_addon.arena.fight_complete"),
                        this.state.activeBossName()),
                this.width / 2, this.height / 2 - 24,
                this.state.activeFight() ? 0xFFE66A79 : 0xFF79D88B);
        // mouseClicked repeats this geometry, so any change to bw, cx or cy must be made there
        // too.
        int bw = 180;
        int cx = this.width / 2 - bw / 2;
        int cy = this.height / 2 + 4;
        boolean hovered = inside(mouseX, mouseY, cx, cy, bw, 22);
        // A slowly turning rune circle behind the status text
        SkillUi.runeCircle(graphics, this.width / 2f, this.height / 2f - 20, 40f, 60,
                SkillUi.now() / 1000f * 0.5f, this.state.activeFight() ? 0xE66A79 : 0x79D88B, 0.3f);
        SkillUi.sageButton(graphics, this.font, cx, cy, bw, 22,
                Component.translatable("tensura_progression_addon.arena.leave"),
                true, this.hovers.get("leave", hovered), 0x8FE8C0, 1f);
    }

    /**
     * Drawn on every view, 13 px above the bottom edge, whenever the server notice is not blank.
     */
    private void drawNotice(GuiGraphics graphics) {
        if (!this.state.notice().isBlank()) {
            graphics.drawCenteredString(this.font, this.state.notice(),
                    this.width / 2, this.height - 13, 0xFFFFD36A);
        }
    }

    /**
     * Each footer slot is a third of the width minus 40 px, capped at 180; a width of 400 gives
     * min(180, 120) = 120.
     */
    private int slotW() {
        return Math.min(180, (this.width - 40) / 3);
    }

    private int slotX(int slot) {
        // Centres three slots with 6 px gaps (12 px in total): for width 400 and slotW 120, slot 0
        // starts at 200 - 186 = 14, slot 1 at 140 and slot 2 at 266, ending at 386.
        return this.width / 2 - ((3 * slotW() + 12) / 2) + slot * (slotW() + 6);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks on an enabled arena are handled here; everything else, the search box
        // included, goes to super.
        if (button != 0 || !this.state.enabled()) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // Inside the arena only the leave button reacts, sending request code 2 with no boss id.
        if (this.state.inArena()) {
            int bw = 180;
            int cx = this.width / 2 - bw / 2;
            int cy = this.height / 2 + 4;
            if (inside(mouseX, mouseY, cx, cy, bw, 22)) {
                PacketDistributor.sendToServer(new BossArenaRequestPayload(2, ""));
                return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }

        // Same list layout as render, so a click lands on the row drawn under it.
        int listX = Math.max(22, this.width / 2 - 280);
        int listWidth = Math.min(560, this.width - 44);
        int listTop = 74;
        int visible = Math.max(1, (this.height - 64 - listTop) / ROW_HEIGHT);
        for (int row = 0; row < visible; row++) {
            int index = this.scroll + row;
            if (index >= this.filteredBossIndices.size()) {
                break;
            }
            if (inside(mouseX, mouseY, listX, listTop + row * ROW_HEIGHT, listWidth, ROW_HEIGHT - 2)) {
                // Selection is local only; nothing is sent until Start is pressed.
                this.selectedIndex = this.filteredBossIndices.get(index);
                return true;
            }
        }
        // Each button test repeats the ready condition used for drawing, so a greyed button never
        // sends.
        if (this.state.hordeCooldownSeconds() <= 0
                && inside(mouseX, mouseY, slotX(2), this.height - 36, slotW(), 20)) {
            PacketDistributor.sendToServer(new BossArenaRequestPayload(3, ""));
            return true;
        }
        if (this.state.cooldownSeconds() <= 0
                && inside(mouseX, mouseY, slotX(1), this.height - 36, slotW(), 20)) {
            PacketDistributor.sendToServer(new BossArenaRequestPayload(4, ""));
            return true;
        }
        if (this.state.cooldownSeconds() <= 0 && selectedBossId() != null
                && inside(mouseX, mouseY, slotX(0), this.height - 36, slotW(), 20)) {
            // Code 1 is the only request here that carries the selected boss id.
            PacketDistributor.sendToServer(new BossArenaRequestPayload(1, selectedBossId()));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Same visible count as render; one wheel step moves one row, up when scrollY is positive.
        int visible = Math.max(1, (this.height - 64 - 74) / ROW_HEIGHT);
        // Ignored inside the arena, where no list is shown.
        if (scrollY != 0 && !this.state.inArena()) {
            this.scroll -= (int) Math.signum(scrollY);
            clampScroll(visible);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * The bounds check keeps a stale index from reading past the current list; null means no
     * selection.
     */
    private String selectedBossId() {
        return this.selectedIndex >= 0 && this.selectedIndex < this.state.bosses().size()
                ? this.state.bosses().get(this.selectedIndex).id() : null;
    }

    private void clampScroll() {
        // Used by update(), which has no visible count of its own.
        clampScroll(Math.max(1, (this.height - 64 - 74) / ROW_HEIGHT));
    }

    private void clampScroll(int visible) {
        // A list of 10 matches with 6 visible rows allows 0..4; 3 matches force 0.
        this.scroll = Math.max(0, Math.min(this.scroll, Math.max(0, this.filteredBossIndices.size() - visible)));
    }

    /**
     * Matches a substring of name, source and id joined by spaces, both sides passed through
     * normalize so case and accents are ignored; a blank query keeps every boss.
     */
    private void rebuildFilter(String keepId) {
        this.filteredBossIndices.clear();
        String query = normalize(this.searchQuery.trim());
        for (int i = 0; i < this.state.bosses().size(); i++) {
            BossArenaStatePayload.BossView boss = this.state.bosses().get(i);
            String searchable = boss.name() + " " + boss.source() + " " + boss.id();
            if (query.isEmpty() || normalize(searchable).contains(query)) {
                this.filteredBossIndices.add(i);
            }
        }
        // Selection falls back to the first match when keepId is null or filtered out, and stays
        // -1 when nothing matches.
        this.selectedIndex = -1;
        if (keepId != null) {
            for (int index : this.filteredBossIndices) {
                if (this.state.bosses().get(index).id().equals(keepId)) {
                    this.selectedIndex = index;
                    break;
                }
            }
        }
        if (this.selectedIndex < 0 && !this.filteredBossIndices.isEmpty()) {
            this.selectedIndex = this.filteredBossIndices.getFirst();
        }
        // Always back to the top, even when the kept selection is further down the list.
        this.scroll = 0;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, the regex drops the
     * marks, then the text is lowercased: "Éclair" becomes "eclair".
     */
    private static String normalize(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Half-open test: the pixel at x + width or y + height is outside.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * 1,234,567 gives "1.2M", 45,600 gives "46k" with no decimals, and 512.4 gives "512".
     */
    private static String formatEp(double ep) {
        if (ep >= 1_000_000d) {
            return String.format(Locale.ROOT, "%.1fM", ep / 1_000_000d);
        }
        if (ep >= 1_000d) {
            return String.format(Locale.ROOT, "%.0fk", ep / 1_000d);
        }
        return Long.toString(Math.round(ep));
    }

    /**
     * Rounds up to whole minutes: 61 s gives "2min", 3,600 s gives "1h 00min" and 3,601 s gives
     * "1h 01min".
     */
    private static String formatDuration(long seconds) {
        long minutes = (seconds + 59) / 60;
        long hours = minutes / 60;
        long remainingMinutes = minutes % 60;
        return hours > 0 ? "%dh %02dmin".formatted(hours, remainingMinutes) : "%dmin".formatted(remainingMinutes);
    }
}

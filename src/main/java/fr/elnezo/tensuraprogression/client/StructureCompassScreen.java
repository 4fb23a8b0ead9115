/*
 * Shows a searchable, scrollable list of structures from a server-sent state payload and sends the
 * chosen structure's id back to the server when the locate button is clicked. `rebuildFilter` is
 * the single point that recomputes the visible subset, re-picks the selection and resets
 * scrolling; the constructor, `update` and the search box responder all go through it. `render`
 * and `mouseClicked` each recompute the same list and button geometry, so hit-testing matches what
 * is drawn only while both use identical numbers. Selection is stored as an index into the full
 * structure list, so it stays valid across filtering.
 */
package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.network.StructureCompassRequestPayload;
import fr.elnezo.tensuraprogression.network.StructureCompassStatePayload;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public final class StructureCompassScreen extends Screen {
    private static final int ROW_HEIGHT = 24;

    /**
     * Replaced wholesale by `update`; every index field below refers into this payload's
     * `structures()` list.
     */
    private StructureCompassStatePayload state;
    /**
     * Positions in `state.structures()` that match the current query, in original list order.
     */
    private final List<Integer> filteredIndices = new ArrayList<>();
    /**
     * Index into the full list, not the filtered one; -1 means nothing is selected.
     */
    private int selectedIndex = -1;
    /**
     * Filtered position of the top visible row, kept in range by `clampScroll`.
     */
    private int scroll;
    /**
     * Held on the screen rather than only in the edit box, so `init` can restore the text when the
     * widget is rebuilt, for example after a resize.
     */
    private String searchQuery = "";
    private EditBox searchBox;
    private final long openedAt = SkillUi.now();
    private final SkillUi.Motes motes = new SkillUi.Motes(48, 13L);
    private final SkillUi.Hovers hovers = new SkillUi.Hovers();

    public StructureCompassScreen(StructureCompassStatePayload state) {
        super(Component.translatable("tensura_progression_addon.structure_compass.title"));
        this.state = state;
        rebuildFilter(state.selectedId());
    }

    @Override
    protected void init() {
        // The list is at most 560 pixels wide and centred, with at least 22 pixels of margin;
        // `render` and `mouseClicked` repeat these numbers.
        int listX = Math.max(22, this.width / 2 - 280);
        int listW = Math.min(560, this.width - 44);

        this.searchBox = new EditBox(this.font, listX + 8, 54, listW - 16, 12,
                Component.translatable("tensura_progression_addon.structure_compass.search"));
        this.searchBox.setMaxLength(128);
        this.searchBox.setBordered(false);
        this.searchBox.setTextColor(0xDFFDEC);
        this.searchBox.setHint(Component.translatable("tensura_progression_addon.structure_compass.search_hint"));
        this.searchBox.setResponder(query -> {
            this.searchQuery = query;
            // Passing the current id keeps the selection when it still matches the new query.
            rebuildFilter(selectedStructureId());
        });
        this.searchBox.setValue(this.searchQuery);
        addRenderableWidget(this.searchBox);
    }

    void update(StructureCompassStatePayload state) {
        String selectedId = selectedStructureId();
        this.state = state;
        // A blank id from the server keeps the client's current choice; a non-blank one overrides
        // it.
        rebuildFilter(state.selectedId().isBlank() ? selectedId : state.selectedId());
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Called once per frame before any `hovers.get`, which here yields a per-key hover factor
        // used for colour blending and offsets.
        this.hovers.frame();
        SkillUi.sageBackdrop(graphics, this.width, this.height, this.openedAt, this.motes);
        SkillUi.sageTitle(graphics, this.font, this.title, this.width / 2, 11, 1.0f);
        SkillUi.centered(graphics, this.font,
                Component.translatable("tensura_progression_addon.structure_compass.subtitle"),
                this.width / 2, 31, 0x9DBFB0, 1.0f);

        float phase = SkillUi.now() / 900.0f;
        SkillUi.runeCircle(graphics, this.width / 2.0f - 120.0f, 20.0f, 9.0f, 16, phase,
                0x8FE8C0, 0.5f);
        SkillUi.runeCircle(graphics, this.width / 2.0f + 120.0f, 20.0f, 9.0f, 16, -phase,
                0x8FE8C0, 0.5f);

        SkillUi.sageField(graphics, this.searchBox.getX() - 8, this.searchBox.getY() - 6,
                this.searchBox.getWidth() + 16, 20, this.searchBox.isFocused(), 1.0f);
        this.searchBox.render(graphics, mouseX, mouseY, partialTick);

        int listX = Math.max(22, this.width / 2 - 280);
        int listW = Math.min(560, this.width - 44);
        int listY = 74;
        // Rows fill the space between y 74 and 64 pixels above the bottom; for a height of 240
        // that is 102 pixels, so 4 rows of 24.
        int listH = this.height - 64 - listY;
        int visibleRows = Math.max(1, listH / ROW_HEIGHT);
        // Clamped on every frame as well as on scroll, so a list that shrank or a taller window
        // cannot leave blank rows at the top.
        clampScroll(visibleRows);
        SkillUi.panel(graphics, listX - 4, listY - 4,
                listW + 8, visibleRows * ROW_HEIGHT + 8,
                1.0f, 0x8FE8C0);

        for (int row = 0; row < visibleRows; row++) {
            int filteredPosition = this.scroll + row;
            if (filteredPosition >= this.filteredIndices.size()) {
                break;
            }
            int structureIndex = this.filteredIndices.get(filteredPosition);
            StructureCompassStatePayload.StructureView structure = this.state.structures().get(structureIndex);
            int rowY = listY + row * ROW_HEIGHT;
            boolean selected = structureIndex == this.selectedIndex;
            boolean hovered = inside(mouseX, mouseY, listX, rowY, listW, ROW_HEIGHT - 2);
            // Keys are prefixed with "s" so structure indices cannot collide with the "locate" key
            // used for the button.
            float hover = this.hovers.get("s" + structureIndex, hovered || selected);

            graphics.fill(listX, rowY, listX + listW, rowY + ROW_HEIGHT - 2,
                    SkillUi.argb(selected ? 0x1F4A39 : SkillUi.mix(0x0A1D16, 0x16382B, hover), 0.92f));
            graphics.fill(listX, rowY, listX + 2 + Math.round(hover * 2.0f), rowY + ROW_HEIGHT - 2,
                    SkillUi.argb(0x8FE8C0, 0.5f + 0.5f * hover));
            if (selected) {
                graphics.renderOutline(listX, rowY, listW, ROW_HEIGHT - 2,
                        SkillUi.argb(0x8FE8C0, 0.9f));
                SkillUi.shimmer(graphics, listX, rowY, listW, 0.8f, 0x8FE8C0, 2.0f);
            }
            // Colour -1 is opaque white; the last argument draws a drop shadow only on the
            // selected row.
            graphics.drawString(this.font, structure.name(), listX + 8 + Math.round(hover * 3.0f),
                    rowY + 7, -1, selected);
            // `Locale.ROOT` keeps uppercasing independent of the player's language settings.
            String source = structure.source().toUpperCase(Locale.ROOT);
            graphics.drawString(this.font, source, listX + listW - 8 - this.font.width(source),
                    rowY + 7, 0xFF8DEBFF, false);
        }
        if (this.filteredIndices.isEmpty()) {
            graphics.drawCenteredString(this.font,
                    Component.translatable("tensura_progression_addon.structure_compass.no_results"),
                    this.width / 2, listY + 12, 0xFF9EB7C3);
        }

        int buttonW = 180;
        int buttonX = this.width / 2 - buttonW / 2;
        int buttonY = this.height - 36;
        // The button is drawn disabled and ignores hover whenever `selectedStructureId` is null.
        boolean canLocate = selectedStructureId() != null;
        boolean buttonHovered = canLocate && inside(mouseX, mouseY, buttonX, buttonY, buttonW, 20);
        SkillUi.sageButton(graphics, this.font, buttonX, buttonY, buttonW, 20,
                Component.translatable("tensura_progression_addon.structure_compass.locate"),
                canLocate, this.hovers.get("locate", buttonHovered), 0x8FE8C0, 1.0f);

        drawNotice(graphics);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button selects rows or presses locate; others fall through to the default
        // handling.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        int listX = Math.max(22, this.width / 2 - 280);
        int listW = Math.min(560, this.width - 44);
        int listY = 74;
        int listH = this.height - 64 - listY;
        int visibleRows = Math.max(1, listH / ROW_HEIGHT);
        for (int row = 0; row < visibleRows; row++) {
            int filteredPosition = this.scroll + row;
            if (filteredPosition >= this.filteredIndices.size()) {
                break;
            }
            int structureIndex = this.filteredIndices.get(filteredPosition);
            // The hit box is 2 pixels shorter than a row, matching the drawn fill, so the gap
            // between rows selects nothing.
            if (inside(mouseX, mouseY, listX, listY + row * ROW_HEIGHT, listW, ROW_HEIGHT - 2)) {
                this.selectedIndex = structureIndex;
                return true;
            }
        }

        int buttonW = 180;
        int buttonX = this.width / 2 - buttonW / 2;
        int buttonY = this.height - 36;
        String selectedStructureId = selectedStructureId();
        if (selectedStructureId != null && inside(mouseX, mouseY, buttonX, buttonY, buttonW, 20)) {
            // Only the id is sent, never the index, since the server's list may be reordered by
            // the next payload.
            PacketDistributor.sendToServer(new StructureCompassRequestPayload(selectedStructureId));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Must use the same 64 and 74 offsets as `render`, or the clamp here and there would
        // disagree.
        int visibleRows = Math.max(1, (this.height - 64 - 74) / ROW_HEIGHT);
        if (scrollY != 0.0D) {
            // `signum` moves exactly one row per wheel event whatever its magnitude; wheel up
            // (positive) scrolls toward the top.
            this.scroll -= (int) Math.signum(scrollY);
            clampScroll(visibleRows);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void drawNotice(GuiGraphics graphics) {
        if (this.state.noticeKey().isBlank()) {
            return;
        }
        List<FormattedCharSequence> lines = this.font.split(
                Component.translatable(this.state.noticeKey(), this.state.noticeArguments().toArray()),
                Math.max(120, this.width - 40));
        // At most two wrapped lines are shown, and the start moves up 10 pixels per extra line so
        // the last line always sits 51 pixels above the bottom, just above the button.
        int y = this.height - 51 - (Math.min(2, lines.size()) - 1) * 10;
        for (int index = 0; index < Math.min(2, lines.size()); index++) {
            graphics.drawCenteredString(this.font, lines.get(index), this.width / 2,
                    y + index * 10, 0xFFFFD36A);
        }
    }

    /**
     * Returns null instead of throwing when the index is -1 or past the end of the current list.
     */
    private String selectedStructureId() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.state.structures().size()) {
            return null;
        }
        return this.state.structures().get(this.selectedIndex).id();
    }

    private void rebuildFilter(String preserveStructureId) {
        this.filteredIndices.clear();
        String query = normalize(this.searchQuery.trim());
        for (int index = 0; index < this.state.structures().size(); index++) {
            StructureCompassStatePayload.StructureView structure = this.state.structures().get(index);
            // Name, source and id are joined with spaces, so a query can match any of them or run
            // across a boundary, for example the end of a name and the start of its source.
            String searchable = structure.name() + " " + structure.source() + " " + structure.id();
            if (query.isEmpty() || normalize(searchable).contains(query)) {
                this.filteredIndices.add(index);
            }
        }

        // If the preserved id is filtered out, the first match is chosen instead; with no matches
        // the selection stays at -1 and locate is disabled.
        this.selectedIndex = -1;
        if (preserveStructureId != null && !preserveStructureId.isBlank()) {
            for (int filteredIndex : this.filteredIndices) {
                if (this.state.structures().get(filteredIndex).id().equals(preserveStructureId)) {
                    this.selectedIndex = filteredIndex;
                    break;
                }
            }
        }
        if (this.selectedIndex < 0 && !this.filteredIndices.isEmpty()) {
            this.selectedIndex = this.filteredIndices.getFirst();
        }
        // Any change of filter or state returns to the top of the list.
        this.scroll = 0;
    }

    private void clampScroll(int visibleRows) {
        // With 10 matches and 4 visible rows the scroll is limited to 0..6; with fewer matches
        // than rows it is pinned to 0.
        this.scroll = Math.max(0, Math.min(this.scroll, Math.max(0, this.filteredIndices.size() - visibleRows)));
    }

    // Strips diacritics and case so searches match accented names.
    private static String normalize(String value) {
        // NFD splits a letter such as "é" into "e" plus a combining mark, which the `\p{M}`
        // pattern then removes.
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Bounds are half-open, so a point on the right or bottom edge falls outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}

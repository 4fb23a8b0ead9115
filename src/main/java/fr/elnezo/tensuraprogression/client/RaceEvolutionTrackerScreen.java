/*
 * Client screen that shows the player's current race as the root of a breadth-first tree of
 * reachable evolutions, with per-requirement progress for the selected node, and a second tab that
 * shows unique-destiny state received from the server. init builds the tree through rebuildTree
 * and asks the server for destiny state, and updateDestiny stores each reply. render reads nodes,
 * selected, the two scroll offsets and destiny on every frame. render, mouseClicked and
 * mouseScrolled each recompute the same panel geometry from width and height, so hit boxes match
 * what is drawn only while those formulas stay identical.
 */
package fr.elnezo.tensuraprogression.client;

import dev.architectury.networking.NetworkManager;

import fr.elnezo.tensuraprogression.network.UniqueDestinyRequestPayload;
import fr.elnezo.tensuraprogression.network.UniqueDestinyStatePayload;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.client.screen.EvolutionScreen;
import io.github.manasmods.tensura.network.c2s.RequestEvolutionPacket;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RaceEvolutionTrackerScreen extends Screen {
    /**
     * Nodes at this depth are still listed but never expanded, so the deepest listed race sits at
     * depth 12, counting the current race as 0.
     */
    private static final int MAX_DEPTH = 12;
    /**
     * Cap on total tree entries including the root; the walk stops as soon as the list reaches it,
     * even partway through one parent's children.
     */
    private static final int MAX_NODES = 512;
    /**
     * Pixel height of one tree row; renderTree draws each row 2 pixels shorter, and mouseClicked
     * divides by this same value to map a click to a node index.
     */
    private static final int ROW_HEIGHT = 22;

    /**
     * Screen restored by onClose; mouseClicked also checks its type to decide whether the hub
     * button returns to it or opens a new hub.
     */
    private final Screen previous;
    /**
     * Tree flattened in breadth-first order: index 0 is the current race and every node comes
     * after its parent. Row indices in renderTree and mouseClicked index straight into this list.
     */
    private final List<RaceNode> nodes = new ArrayList<>();
    /**
     * Null when the player has no race, which makes render show the "none" message and disables
     * the official evolution button.
     */
    private ManasRaceInstance currentRace;
    private ITensuraPlayer playerData;
    /**
     * Node whose details are shown; rebuildTree resets it to the root and only a row click changes
     * it.
     */
    private RaceNode selected;
    /**
     * First visible tree row; mouseScrolled only keeps it non-negative, and renderTree clamps the
     * upper bound each frame.
     */
    private int listScroll;
    /**
     * First visible detail line, kept in range the same way by renderDetails.
     */
    private int detailScroll;
    /**
     * Non-empty marks that the tree could not be built; render then shows a generic error text,
     * and the stored code itself is never displayed.
     */
    private String discoveryError = "";

    /**
     * Latest state from the server; null until the first reply, which the destiny tab shows as a
     * loading message.
     */
    private UniqueDestinyStatePayload destiny;
    private boolean destinyMode;
    /**
     * Start time for the entry animations of the panels and the overall progress bar.
     */
    private final long openedAt = SkillUi.now();
    private final SkillUi.Motes motes = new SkillUi.Motes(52, 17L);
    private final SkillUi.Hovers hovers = new SkillUi.Hovers();
    /**
     * Animated vertical position of the selection highlight; -1 means not yet placed, so the first
     * frame snaps to the selected row instead of sliding in from the top.
     */
    private float selectorY = -1;

    public RaceEvolutionTrackerScreen(Screen previous) {
        super(Component.translatable("tensura_progression_addon.race.title"));
        this.previous = previous;
    }

    @Override
    protected void init() {
        // The tree is built only here, so it reflects the race the player had when the screen was
        // initialised; selection and scroll are reset each time init runs.
        rebuildTree();
        // The reply arrives asynchronously and is stored through updateDestiny, so the destiny tab
        // shows a loading message until then.
        PacketDistributor.sendToServer(new UniqueDestinyRequestPayload(0));
    }

    void updateDestiny(UniqueDestinyStatePayload state) {
        // Replaces the whole state rather than merging fields; the next frame draws from it.
        destiny = state;
    }

    void selectDestinyTab(boolean selected) {
        // Unlike the tab click in mouseClicked, this switch sends no state request.
        destinyMode = selected;
    }

    /**
     * Left empty so the default background is not drawn; render paints its own backdrop as its
     * first step.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(previous);
    }

    /**
     * Scroll, selection and error are reset before anything else, so an early return leaves an
     * empty tree rather than stale nodes from an earlier build.
     */
    private void rebuildTree() {
        nodes.clear();
        selected = null;
        listScroll = 0;
        detailScroll = 0;
        discoveryError = "";
        if (minecraft == null || minecraft.player == null) return;

        currentRace = RaceAPI.getRaceFrom(minecraft.player).getRace().orElse(null);
        playerData = TensuraStorages.getPlayerDataFrom(minecraft.player);
        // With no race the node list stays empty and render shows the "none" message in place of
        // the tree.
        if (currentRace == null) return;

        ManasRace current = currentRace.getRace();
        ResourceLocation currentId = current.getRegistryName();
        // Without a registry id the race cannot be keyed in visited or matched against the tracked
        // evolution, so the build stops with an error code.
        if (currentId == null) {
            discoveryError = "race_without_id";
            return;
        }

        // The root's path holds only itself, so every child path lists each race from the current
        // one down to that child.
        RaceNode root = new RaceNode(current, null, currentId, 0, List.of(current));
        nodes.add(root);
        selected = root;

        // Breadth-first walk over reachable evolutions, bounded by depth and node count.
        ArrayDeque<RaceNode> queue = new ArrayDeque<>();
        // Registry ids already placed; a race reachable through several parents is listed once,
        // under whichever parent reaches it first in breadth-first order, which is at the
        // shallowest depth.
        Set<ResourceLocation> visited = new HashSet<>();
        queue.add(root);
        visited.add(currentId);

        while (!queue.isEmpty() && nodes.size() < MAX_NODES) {
            RaceNode parent = queue.removeFirst();
            // A node at the depth limit is skipped here, so it stays in the list as a leaf.
            if (parent.depth() >= MAX_DEPTH) continue;
            // Only the root queries the player's real instance; deeper races are asked through a
            // fresh default instance, so their next evolutions come from default state, not the
            // player's. previousInstance applies the same rule and must stay in step.
            ManasRaceInstance parentInstance = parent.depth() == 0
                    ? currentRace
                    : parent.race().createDefaultInstance();

            List<ManasRace> next;
            try {
                // Copied into a mutable list because removeIf and sort follow.
                next = new ArrayList<>(parentInstance.getNextEvolutions(minecraft.player));
            } catch (Throwable error) {
                // A failing evolution lookup turns that node into a leaf instead of aborting the
                // whole tree.
                continue;
            }
            next.removeIf(race -> race == null || race.getRegistryName() == null);
            // Siblings are ordered by display name ignoring case, so "goblin" comes before
            // "Hobgoblin" regardless of the order the lookup returned.
            next.sort(Comparator.comparing(this::raceName, String.CASE_INSENSITIVE_ORDER));

            for (ManasRace child : next) {
                ResourceLocation childId = child.getRegistryName();
                // visited.add returns false for an id already placed, which skips duplicates and
                // cycles back to earlier races.
                if (childId == null || !visited.add(childId)) continue;

                List<ManasRace> childPath = new ArrayList<>(parent.path());
                childPath.add(child);
                // The child path is copied into an unmodifiable list, so later changes to
                // childPath cannot reach the node.
                RaceNode childNode = new RaceNode(child, parent, childId, parent.depth() + 1, List.copyOf(childPath));
                nodes.add(childNode);
                queue.addLast(childNode);
                // Ends this parent's children; the outer loop condition then stops the whole walk.
                if (nodes.size() >= MAX_NODES) break;
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Runs once per frame before any hovers.get lookup below.
        hovers.frame();
        SkillUi.sageBackdrop(graphics, width, height, openedAt, motes);

        // Each top button is a third of the width minus margins, capped at 150; for example width
        // 300 gives (300 - 48) / 3 = 84. mouseClicked repeats this formula for its hit boxes.
        int selectorW = Math.min(150, (width - 48) / 3);
        drawButton(graphics, 16, 9, selectorW, 20,
                Component.translatable("tensura_progression_addon.race.tab.races"),
                inside(mouseX, mouseY, 16, 9, selectorW, 20), !destinyMode);
        drawButton(graphics, 20 + selectorW, 9, selectorW, 20,
                Component.translatable("tensura_progression_addon.race.tab.destiny"),
                inside(mouseX, mouseY, 20 + selectorW, 9, selectorW, 20), destinyMode);
        drawButton(graphics, width - 16 - selectorW, 9, selectorW, 20,
                Component.translatable("tensura_progression_addon.hub.menu_button"),
                inside(mouseX, mouseY, width - 16 - selectorW, 9, selectorW, 20), true);

        SkillUi.sageTitle(graphics, font, destinyMode
                        ? Component.translatable("tensura_progression_addon.destiny.title")
                        : Component.translatable("tensura_progression_addon.race.title"),
                width / 2, 35, 1.0F);
        SkillUi.centered(graphics, font, destinyMode
                        ? Component.translatable("tensura_progression_addon.destiny.subtitle")
                        : Component.translatable("tensura_progression_addon.race.subtitle"),
                width / 2, 53, 0x9DBFB0, 1.0F);

        int panelTop = 69;
        int panelBottom = height - 37;
        int treeLeft = 16;
        // The tree panel takes 39% of the width, held between 250 and 365 pixels: width 854 gives
        // 333, while width 500 gives 195, which is raised to 250. The detail panel takes what
        // remains after a 10 pixel gap and a 16 pixel right margin.
        int treeWidth = Math.min(365, Math.max(250, width * 39 / 100));
        int detailLeft = treeLeft + treeWidth + 10;
        int detailWidth = width - detailLeft - 16;
        panel(graphics, treeLeft, panelTop, treeWidth, panelBottom - panelTop);
        panel(graphics, detailLeft, panelTop, detailWidth, panelBottom - panelTop);

        graphics.drawString(font, Component.translatable(destinyMode
                        ? "tensura_progression_addon.destiny.identity"
                        : "tensura_progression_addon.race.tree"),
                treeLeft + 10, panelTop + 9, SkillUi.argb(0x8FE8C0, 1.0F), true);
        graphics.drawString(font, Component.translatable(destinyMode
                        ? "tensura_progression_addon.destiny.trials"
                        : "tensura_progression_addon.race.requirements"),
                detailLeft + 10, panelTop + 9, SkillUi.argb(0x8FE8C0, 1.0F), true);

        // The destiny tab is checked first, so it still draws when the player has no race or the
        // tree failed to build.
        if (destinyMode) {
            renderDestiny(graphics, treeLeft, panelTop + 25, treeWidth, detailLeft,
                    detailWidth, panelBottom - panelTop - 31);
        } else if (currentRace == null) {
            graphics.drawCenteredString(font,
                    Component.translatable("tensura_progression_addon.race.none"),
                    width / 2, height / 2, 0xFFFF7777);
        } else if (!discoveryError.isEmpty()) {
            graphics.drawCenteredString(font,
                    Component.translatable("tensura_progression_addon.race.error"),
                    width / 2, height / 2, 0xFFFF7777);
        } else {
            renderTree(graphics, mouseX, mouseY, treeLeft, panelTop + 25, treeWidth, panelBottom - panelTop - 31);
            renderDetails(graphics, detailLeft, panelTop + 25, detailWidth, panelBottom - panelTop - 31);
        }

        drawButton(graphics, 16, height - 28, 70, 20,
                Component.translatable("tensura_progression_addon.race.back"),
                inside(mouseX, mouseY, 16, height - 28, 70, 20), true);
        // The settings button exists only at widths of 380 or more; mouseClicked tests the same
        // condition before handling it.
        if (width >= 380) {
            drawButton(graphics, 90, height - 28, 22, 20, Component.literal("⚙"),
                    inside(mouseX, mouseY, 90, height - 28, 22, 20), true);
        }
        // Enabled only on the race tab with a race, the same condition mouseClicked uses before
        // opening the evolution screen.
        drawButton(graphics, width - 128, height - 28, 112, 20,
                Component.translatable("tensura_progression_addon.race.official"),
                inside(mouseX, mouseY, width - 128, height - 28, 112, 20),
                !destinyMode && currentRace != null);
        int actionX = width / 2 - 58;
        if (destinyMode) {
            // Label priority is completed, then cooldown, then claimable, then sealed. The button
            // is enabled only for completed or claimable, the two cases mouseClicked acts on.
            boolean completed = destiny != null && destiny.completed();
            boolean canClaim = destiny != null && destiny.available()
                    && destiny.overallProgress() >= 100 && destiny.cooldownSeconds() <= 0;
            String key = completed ? "tensura_progression_addon.destiny.new.button"
                    : destiny != null && destiny.cooldownSeconds() > 0
                            ? "tensura_progression_addon.destiny.cooldown.button"
                            : canClaim ? "tensura_progression_addon.destiny.claim"
                            : "tensura_progression_addon.destiny.sealed";
            drawButton(graphics, actionX - 18, height - 28, 152, 20, Component.translatable(key),
                    inside(mouseX, mouseY, actionX - 18, height - 28, 152, 20),
                    completed || canClaim);
        } else {
            // Only direct evolutions of the current race, at depth 1, can be tracked; deeper nodes
            // show the button disabled.
            boolean canTrack = selected != null && selected.depth() == 1;
            String key = isTracked(selected)
                    ? "tensura_progression_addon.race.tracked"
                    : "tensura_progression_addon.race.track";
            drawButton(graphics, actionX, height - 28, 116, 20, Component.translatable(key),
                    inside(mouseX, mouseY, actionX, height - 28, 116, 20), canTrack);
        }
    }

    private void renderDestiny(GuiGraphics graphics, int treeLeft, int top,
                               int treeWidth, int detailLeft, int detailWidth, int availableHeight) {
        // Three early exits cover missing state, a disabled feature and unavailable state;
        // identity and conditions draw only after all three pass.
        if (destiny == null) {
            graphics.drawCenteredString(font, Component.translatable("tensura_progression_addon.destiny.loading"),
                    width / 2, height / 2, 0xFF94AAB5);
            return;
        }
        if (!destiny.enabled()) {
            graphics.drawCenteredString(font, Component.translatable("tensura_progression_addon.destiny.disabled"),
                    width / 2, height / 2, 0xFFFF7777);
            return;
        }
        if (!destiny.available()) {
            graphics.drawCenteredString(font, Component.translatable("tensura_progression_addon.destiny.no_skills"),
                    width / 2, height / 2, 0xFFFF7777);
            return;
        }

        int x = treeLeft + 12;
        // This local hides the screen's width field for the rest of the method; the centered
        // messages above still used the screen width because they come before it.
        int width = treeWidth - 24;
        int y = top + 3;
        Component title = destiny.fullName().isEmpty()
                ? Component.translatable("tensura_progression_addon.destiny.unknown")
                : Component.literal(destiny.fullName());
        graphics.drawCenteredString(font, title, treeLeft + treeWidth / 2, y,
                destiny.completed() ? 0xFF71E397 : 0xFFFFD36A);
        y += 20;
        graphics.drawString(font, Component.translatable("tensura_progression_addon.destiny.overall",
                destiny.overallProgress()), x, y, 0xFFE5EEF2, false);
        y += 13;
        // The fill is the overall percent as a fraction, times an eased factor based on time since
        // opening, so the bar grows in; at 60% it settles at 0.6 of its length.
        SkillUi.bar(graphics, x, y, width, 7,
                destiny.overallProgress() / 100F * SkillUi.easeOutCubic(SkillUi.progress(openedAt, 200, 800)),
                destiny.overallProgress() >= 100 ? 0x48B979 : 0xD9A63E, 1);
        y += 22;

        // Clues are cumulative: clue stage n shows every hint from 1 up to n under the base line,
        // each 5 pixels below the previous one.
        y = drawWrapped(graphics, Component.translatable("tensura_progression_addon.destiny.clue.0"),
                x, y, width, 0xFF94AAB5);
        if (destiny.clueStage() >= 1) {
            y = drawWrapped(graphics, Component.translatable("tensura_progression_addon.destiny.clue.source",
                            destiny.sourceHint()), x, y + 5, width, 0xFF71DCEB);
        }
        if (destiny.clueStage() >= 2) {
            y = drawWrapped(graphics, Component.translatable("tensura_progression_addon.destiny.clue.length",
                            destiny.lengthHint()), x, y + 5, width, 0xFF71DCEB);
        }
        if (destiny.clueStage() >= 3) {
            y = drawWrapped(graphics, Component.translatable("tensura_progression_addon.destiny.clue.initials",
                            destiny.initialsHint()), x, y + 5, width, 0xFF71DCEB);
        }
        if (destiny.clueStage() >= 4) {
            y = drawWrapped(graphics, Component.translatable("tensura_progression_addon.destiny.clue.masked",
                            destiny.maskedName()), x, y + 5, width, 0xFFFFD36A);
        }
        if (destiny.clueStage() >= 5) {
            y = drawWrapped(graphics, Component.translatable("tensura_progression_addon.destiny.clue.full",
                            destiny.fullName()), x, y + 5, width, 0xFF71E397);
        }
        if (destiny.cooldownSeconds() > 0) {
            y = drawWrapped(graphics, Component.translatable("tensura_progression_addon.destiny.cooldown",
                            formatDuration(destiny.cooldownSeconds())),
                    x, y + 8, width, 0xFFFF8888);
        }
        // The notice starts no lower than 28 pixels above the panel bottom, so after a long clue
        // list it overlaps earlier text instead of running past the panel.
        if (!destiny.notice().isEmpty()) {
            drawWrapped(graphics, Component.literal(destiny.notice()),
                    x, Math.min(top + availableHeight - 28, y + 8), width, 0xFFFFD36A);
        }

        renderDestinyConditions(graphics, detailLeft + 7, top, detailWidth - 14, availableHeight);
    }

    private void renderDestinyConditions(GuiGraphics graphics, int x, int top, int width, int height) {
        // Reached only after renderDestiny's checks, so destiny is non-null here.
        List<UniqueDestinyStatePayload.ConditionView> conditions = destiny.conditions();
        if (conditions.isEmpty()) return;
        int gap = 5;
        // Panel height is shared evenly with 5 pixel gaps and a 40 pixel minimum per row; height
        // 300 with 4 conditions gives (300 - 15) / 4 = 71.
        int rowHeight = Math.max(40, (height - gap * (conditions.size() - 1)) / conditions.size());
        for (int index = 0; index < conditions.size(); index++) {
            UniqueDestinyStatePayload.ConditionView condition = conditions.get(index);
            int y = top + index * (rowHeight + gap);
            // Complete conditions are green, unrevealed ones grey, and partly revealed ones
            // yellow.
            int textColor = condition.progress() >= 100 ? 0xFF71E397
                    : condition.revealLevel() == 0 ? 0xFF71818A : 0xFFFFD36A;
            graphics.fill(x, y, x + width, y + rowHeight, SkillUi.argb(0x0A1D16, 0.75F));
            graphics.renderOutline(x, y, width, rowHeight,
                    SkillUi.argb(condition.progress() >= 100 ? 0x48B979 : 0x2E5A47, 0.9F));
            // The key joins condition type and reveal level, so each level of each type needs its
            // own translation entry.
            String key = "tensura_progression_addon.destiny.condition."
                    + condition.type() + "." + condition.revealLevel();
            // Current and target values are passed only from reveal level 2 upward; lower levels
            // use keys without arguments.
            Component text = condition.revealLevel() >= 2
                    ? Component.translatable(key, formatNumber(condition.current()), formatNumber(condition.target()))
                    : Component.translatable(key);
            List<FormattedCharSequence> wrapped = font.split(text, width - 18);
            int textY = y + 6;
            // At most two wrapped lines are drawn per condition; any further text is dropped.
            for (int line = 0; line < Math.min(2, wrapped.size()); line++) {
                graphics.drawString(font, wrapped.get(line), x + 9, textY, textColor, false);
                textY += 10;
            }
            SkillUi.bar(graphics, x + 8, y + rowHeight - 8, width - 16, 3,
                    condition.progress() / 100F,
                    condition.progress() >= 100 ? 0x48B979 : 0xD9A63E, 1);
        }
    }

    /**
     * Returns the y just below the last line, at 11 pixels per line, so callers can chain blocks;
     * text that wraps to nothing returns y unchanged.
     */
    private int drawWrapped(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            graphics.drawString(font, line, x, y, color, false);
            y += 11;
        }
        return y;
    }

    private void renderTree(GuiGraphics graphics, int mouseX, int mouseY,
                            int x, int y, int width, int height) {
        int visibleRows = Math.max(1, height / ROW_HEIGHT);
        // The upper scroll bound is enforced only here: 30 nodes with 10 visible rows allow
        // offsets 0 to 20.
        listScroll = Mth.clamp(listScroll, 0, Math.max(0, nodes.size() - visibleRows));
        int end = Math.min(nodes.size(), listScroll + visibleRows);
        // Clips row drawing to the panel so the sliding highlight cannot spill outside it.
        graphics.enableScissor(x + 1, y, x + width - 1, y + height);

        for (int index = listScroll; index < end; index++) {
            RaceNode node = nodes.get(index);
            int rowY = y + (index - listScroll) * ROW_HEIGHT;
            boolean hovered = inside(mouseX, mouseY, x + 4, rowY, width - 8, ROW_HEIGHT - 2);
            boolean active = node == selected;
            // Hover animation is keyed by list index, which stays tied to the same node until the
            // tree is rebuilt.
            float hover = hovers.get("n" + index, hovered);
            graphics.fill(x + 4, rowY, x + width - 4, rowY + ROW_HEIGHT - 2,
                    SkillUi.argb(SkillUi.mix(0x0A1D16, 0x16382B, hover), 0.40F + hover * 0.45F));
            if (active) {
                if (selectorY < 0) selectorY = rowY;
                // The highlight slides toward the selected row each frame rather than jumping,
                // which is why it is drawn separately from the row fill.
                selectorY = SkillUi.approach(selectorY, rowY, 18F, 0.016F);
                int sy = Math.round(selectorY);
                graphics.fill(x + 4, sy, x + width - 4, sy + ROW_HEIGHT - 2, SkillUi.argb(0x1D4A39, 0.90F));
                graphics.fill(x + 4, sy, x + 7, sy + ROW_HEIGHT - 2, SkillUi.argb(0x8FE8C0, 1F));
                SkillUi.shimmer(graphics, x + 4, sy, width - 8, 0.70F, 0x8FE8C0, 2.2F);
            }

            // Indentation stops growing past depth 8, at 96 pixels, so deep nodes keep room for
            // their names.
            int indent = Math.min(node.depth(), 8) * 12;
            // Every node below depth 1 gets the same connector, whatever its position among
            // siblings.
            String prefix = node.depth() == 0 ? "◆ " : node.depth() == 1 ? "├─ " : "└─ ";
            // Colour order: the root uses the accent colour, any other node at full progress is
            // green, direct evolutions are yellow, and deeper ones grey.
            int color = node.depth() == 0 ? SkillUi.argb(0x8FE8C0, 1F)
                    : progress(node) >= 99.999F ? 0xFF71E397 : node.depth() == 1 ? 0xFFFFD36A : 0xFFD3E1E7;
            MutableComponent label = Component.literal(prefix).append(displayName(node.race()));
            graphics.drawString(font, label, x + 10 + indent + Math.round(hover * 3), rowY + 6,
                    color, active);

            if (node.depth() == 0) {
                graphics.drawString(font, Component.translatable("tensura_progression_addon.race.current.short"),
                        x + width - 52, rowY + 6, SkillUi.argb(0x8FE8C0, 1F), false);
            } else if (width > 300) {
                String percent = Math.round(progress(node)) + "%";
                graphics.drawString(font, percent, x + width - 10 - font.width(percent),
                        rowY + 6, color, false);
            }
        }
        graphics.disableScissor();
        if (nodes.size() > visibleRows) {
            // Scrollbar thumb length is proportional to the visible share with a 12 pixel minimum:
            // height 220, 10 rows and 40 nodes give 55 pixels, placed in proportion to listScroll
            // over the largest offset.
            int h = Math.max(12, height * visibleRows / nodes.size());
            int barY = y + (height - h) * listScroll / Math.max(1, nodes.size() - visibleRows);
            graphics.fill(x + width - 3, barY, x + width - 1, barY + h,
                    SkillUi.argb(0x8FE8C0, 0.85F));
        }
    }

    private void renderDetails(GuiGraphics graphics, int x, int y, int width, int height) {
        if (selected == null) return;
        int textWidth = width - 24;
        // Lines are rebuilt on every frame, so requirement progress is queried again on each
        // render.
        List<DetailLine> lines = buildDetailLines(selected, textWidth);
        int lineHeight = 11;
        int visibleLines = Math.max(1, height / lineHeight);
        // As in renderTree, the upper bound of the detail offset is applied only here.
        detailScroll = Mth.clamp(detailScroll, 0, Math.max(0, lines.size() - visibleLines));
        int end = Math.min(lines.size(), detailScroll + visibleLines);
        graphics.enableScissor(x + 1, y, x + width - 1, y + height);
        int lineY = y;
        for (int index = detailScroll; index < end; index++) {
            DetailLine line = lines.get(index);
            graphics.drawString(font, line.text(), x + 12, lineY, line.color(), false);
            lineY += lineHeight;
        }
        graphics.disableScissor();
        if (lines.size() > visibleLines) {
            int h = Math.max(12, height * visibleLines / lines.size());
            int barY = y + (height - h) * detailScroll / Math.max(1, lines.size() - visibleLines);
            graphics.fill(x + width - 3, barY, x + width - 1, barY + h,
                    SkillUi.argb(0x8FE8C0, 0.85F));
        }
    }

    private List<DetailLine> buildDetailLines(RaceNode node, int maxWidth) {
        List<DetailLine> lines = new ArrayList<>();
        addWrapped(lines, displayName(node.race()).copy().withStyle(ChatFormatting.AQUA), maxWidth, 0xFF8DEBFF);
        addWrapped(lines, Component.translatable("tensura_progression_addon.race.source",
                node.id().getNamespace()), maxWidth, 0xFF94AAB5);
        addWrapped(lines, Component.translatable("tensura_progression_addon.race.difficulty",
                node.race().getDifficulty().asText()), maxWidth, 0xFF94AAB5);
        lines.add(DetailLine.blank());
        // This one registry id gets an extra line before the usual details.
        if (node.id().toString().equals("trnightmare:divine_dragon_lord")) {
            addWrapped(lines, Component.translatable("tensura_progression_addon.dragon.next"), maxWidth, 0xFF71E397);
            lines.add(DetailLine.blank());
        }

        // The root shows its description and the count of discovered evolutions, which is every
        // node except itself.
        if (node.depth() == 0) {
            addWrapped(lines, Component.translatable("tensura_progression_addon.race.current"), maxWidth, 0xFF71DCEB);
            addWrapped(lines, node.race().getRaceDescription(), maxWidth, 0xFFD3E1E7);
            lines.add(DetailLine.blank());
            addWrapped(lines, Component.translatable("tensura_progression_addon.race.discovered", nodes.size() - 1),
                    maxWidth, 0xFF94AAB5);
            return lines;
        }

        addWrapped(lines, Component.translatable("tensura_progression_addon.race.path"), maxWidth, 0xFFFFD36A);
        // Each step copies before appending, building "A  →  B  →  C" from the stored path.
        Component path = Component.empty();
        for (int index = 0; index < node.path().size(); index++) {
            if (index > 0) path = path.copy().append(Component.literal("  →  "));
            path = path.copy().append(displayName(node.path().get(index)));
        }
        addWrapped(lines, path, maxWidth, 0xFFE5EEF2);
        lines.add(DetailLine.blank());

        float progress = progress(node);
        int progressColor = progress >= 99.999F ? 0xFF71E397 : 0xFFFFD36A;
        addWrapped(lines, Component.translatable("tensura_progression_addon.race.progress",
                Math.round(progress)), maxWidth, progressColor);
        lines.add(DetailLine.blank());

        ManasRaceInstance previousInstance = previousInstance(node);
        // Only Tensura races with a parent list requirements; the root has already returned above,
        // so every node reaching here has a parent.
        if (node.race() instanceof TensuraRace tensuraRace && previousInstance != null) {
            Map<EvolutionRequirement, ?> requirements;
            try {
                requirements = tensuraRace.getEvolutionRequirements(previousInstance, minecraft.player);
            } catch (Throwable error) {
                addWrapped(lines, Component.translatable("tensura_progression_addon.race.requirements.error"),
                        maxWidth, 0xFFFF7777);
                return lines;
            }
            if (requirements.isEmpty()) {
                addWrapped(lines, Component.translatable("tensura_progression_addon.race.requirements.none"),
                        maxWidth, 0xFF71E397);
            } else {
                List<RequirementView> views = new ArrayList<>();
                for (EvolutionRequirement requirement : requirements.keySet()) {
                    try {
                        // Requirement progress is a fraction from 0 to 1, with negative values
                        // clamped to 0, unlike the node progress in progress(), which runs from 0
                        // to 100.
                        float value = Math.max(0F, requirement.getProgress(previousInstance, minecraft.player));
                        Component text = preciseRequirementText(requirement, previousInstance, minecraft.player);
                        views.add(new RequirementView(text, value));
                    } catch (Throwable error) {
                        views.add(new RequirementView(Component.translatable(
                                "tensura_progression_addon.race.requirement.unknown"), 0F));
                    }
                }
                // Sorted by rendered text so the order does not depend on the map's iteration
                // order.
                views.sort(Comparator.comparing(view -> view.text().getString(), String.CASE_INSENSITIVE_ORDER));
                for (RequirementView view : views) {
                    // Completion needs at least 0.99999, while the percent caps at 100 and rounds,
                    // so 0.996 shows a cross beside "[100%]".
                    boolean complete = view.progress() >= 0.99999F;
                    int percent = Math.round(Math.min(1F, view.progress()) * 100F);
                    addWrapped(lines, Component.literal(complete ? "✓  " : "✗  ").append(view.text())
                                    .append(Component.literal("  [" + percent + "%]")), maxWidth,
                            complete ? 0xFF71E397 : 0xFFFF8888);
                    lines.add(DetailLine.blank());
                }
            }
        } else {
            addWrapped(lines, Component.translatable("tensura_progression_addon.race.requirements.addon"),
                    maxWidth, 0xFFFFD36A);
        }

        // Nodes deeper than one step get a future-evolution note; a tracked direct evolution gets
        // the tracked description instead.
        if (node.depth() > 1) {
            lines.add(DetailLine.blank());
            addWrapped(lines, Component.translatable("tensura_progression_addon.race.future"), maxWidth, 0xFF94AAB5);
        } else if (isTracked(node)) {
            lines.add(DetailLine.blank());
            addWrapped(lines, Component.translatable("tensura_progression_addon.race.tracked.description"),
                    maxWidth, 0xFF71DCEB);
        }
        return lines;
    }

    /**
     * Builds custom text for five known requirement types and falls back to the requirement's own
     * component for all others.
     */
    private Component preciseRequirementText(EvolutionRequirement requirement,
                                             ManasRaceInstance race, LivingEntity entity) {
        if (requirement instanceof EvolutionRequirement.ItemConsumeRequirement item) {
            return Component.translatable("tensura_progression_addon.race.requirement.consume",
                    item.getRequirement(), item.getRequirementItem().getDescription());
        }
        if (requirement instanceof EvolutionRequirement.ItemCarryingRequirement item) {
            return Component.translatable("tensura_progression_addon.race.requirement.carry",
                    item.getRequirement(), item.getRequirementItem().getDescription());
        }
        if (requirement instanceof EvolutionRequirement.EPRequirement ep) {
            return Component.translatable("tensura_progression_addon.race.requirement.ep",
                    formatNumber(Math.round(ep.getRequirement())));
        }
        if (requirement instanceof EvolutionRequirement.BossRequirement boss) {
            return Component.translatable("tensura_progression_addon.race.requirement.boss",
                    boss.getRequirement());
        }
        if (requirement instanceof EvolutionRequirement.AbilityRequirement ability) {
            return Component.translatable(ability.isMastered()
                            ? "tensura_progression_addon.race.requirement.ability_mastered"
                            : "tensura_progression_addon.race.requirement.ability",
                    ability.getRequirementAbility().getName());
        }
        return requirement.getRequirementComponent(race, entity);
    }

    private void addWrapped(List<DetailLine> lines, Component component, int width, int color) {
        // A floor of 40 pixels keeps wrapping usable on very narrow panels; text that wraps to
        // nothing still adds one blank line.
        List<FormattedCharSequence> wrapped = font.split(component, Math.max(40, width));
        if (wrapped.isEmpty()) lines.add(DetailLine.blank());
        else for (FormattedCharSequence line : wrapped) lines.add(new DetailLine(line, color));
    }

    /**
     * Returns a percent from 0 to 100: the root is always 100, a null node or missing player gives
     * 0, and a failing lookup also gives 0.
     */
    private float progress(RaceNode node) {
        if (node == null || node.depth() == 0 || minecraft.player == null) {
            return node != null && node.depth() == 0 ? 100F : 0F;
        }
        ManasRaceInstance previous = previousInstance(node);
        if (previous == null) return 0F;
        try {
            return Mth.clamp(previous.getEvolutionProgress(minecraft.player, node.race()), 0F, 100F);
        } catch (Throwable error) {
            return 0F;
        }
    }

    /**
     * Mirrors the instance choice in rebuildTree: the player's real instance for direct evolutions
     * and a default instance of the parent race for deeper ones.
     */
    private ManasRaceInstance previousInstance(RaceNode node) {
        if (node == null || node.parent() == null) return null;
        return node.parent().depth() == 0 ? currentRace : node.parent().race().createDefaultInstance();
    }

    private boolean isTracked(RaceNode node) {
        // Tracking is compared by registry id, not object identity, so any race with the same id
        // counts as tracked.
        if (node == null || playerData == null || playerData.getTrackedEvolution() == null) return false;
        return node.id().equals(playerData.getTrackedEvolution().getRegistryName());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; all others go straight to the default handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        int selectorW = Math.min(150, (width - 48) / 3);
        // Button checks come before the tree check, so a click on a button never also selects a
        // row.
        if (inside(mouseX, mouseY, width - 16 - selectorW, 9, selectorW, 20)) {
            // When this screen was opened from the hub, closing returns to that same screen;
            // otherwise a new hub screen replaces this one.
            if (previous instanceof HubScreen) onClose();
            else minecraft.setScreen(new HubScreen());
            return true;
        }
        if (inside(mouseX, mouseY, 16, 9, selectorW, 20)) {
            destinyMode = false;
            return true;
        }
        if (inside(mouseX, mouseY, 20 + selectorW, 9, selectorW, 20)) {
            destinyMode = true;
            // A state request goes out only when none has arrived yet.
            if (destiny == null) PacketDistributor.sendToServer(new UniqueDestinyRequestPayload(0));
            return true;
        }
        if (inside(mouseX, mouseY, 16, height - 28, 70, 20)) {
            onClose();
            return true;
        }
        if (width >= 380 && inside(mouseX, mouseY, 90, height - 28, 22, 20)) {
            minecraft.setScreen(new ClientSettingsScreen(this));
            return true;
        }
        if (!destinyMode && currentRace != null
                && inside(mouseX, mouseY, width - 128, height - 28, 112, 20)) {
            minecraft.setScreen(new EvolutionScreen());
            return true;
        }
        int actionX = width / 2 - 58;
        if (destinyMode && destiny != null
                && inside(mouseX, mouseY, actionX - 18, height - 28, 152, 20)) {
            // A completed destiny takes precedence; the claim branch needs the same conditions
            // that enable the button in render, and any other click on it falls through.
            if (destiny.completed()) {
                PacketDistributor.sendToServer(new UniqueDestinyRequestPayload(2));
                return true;
            }
            if (destiny.available() && destiny.overallProgress() >= 100
                    && destiny.cooldownSeconds() <= 0) {
                PacketDistributor.sendToServer(new UniqueDestinyRequestPayload(1));
                return true;
            }
        }
        if (!destinyMode && selected != null && selected.depth() == 1
                && inside(mouseX, mouseY, actionX, height - 28, 116, 20)) {
            // The tracked race is also set locally so the button label and detail text change on
            // the next frame without waiting for the server.
            NetworkManager.sendToServer(RequestEvolutionPacket.getSetTrackedEvolutionPacket(selected.id()));
            playerData.setTrackedEvolution(selected.race());
            return true;
        }

        // This geometry must match render's exactly, or clicks land on the wrong rows.
        int panelTop = 69;
        int panelBottom = height - 37;
        int treeLeft = 16;
        int treeWidth = Math.min(365, Math.max(250, width * 39 / 100));
        int treeY = panelTop + 25;
        int treeHeight = panelBottom - panelTop - 31;
        int visibleRows = Math.max(1, treeHeight / ROW_HEIGHT);
        if (!destinyMode
                && inside(mouseX, mouseY, treeLeft + 4, treeY, treeWidth - 8, treeHeight)) {
            // With treeY 94, a click at y 140 and listScroll 3 gives 3 + (140 - 94) / 22 = 5.
            int index = listScroll + ((int) mouseY - treeY) / ROW_HEIGHT;
            // The visible-row limit rejects clicks on the partial strip below the last whole row.
            if (index >= 0 && index < nodes.size() && index < listScroll + visibleRows) {
                selected = nodes.get(index);
                // Detail scroll restarts at the top because the new node's lines differ.
                detailScroll = 0;
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // The destiny tab has no scrolling of its own.
        if (destinyMode) return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        int panelTop = 69;
        int panelBottom = height - 37;
        int treeLeft = 16;
        int treeWidth = Math.min(365, Math.max(250, width * 39 / 100));
        int detailLeft = treeLeft + treeWidth + 10;
        int panelHeight = panelBottom - panelTop - 31;
        if (inside(mouseX, mouseY, treeLeft, panelTop + 25, treeWidth, panelHeight)) {
            // Each wheel event moves two rows whatever its magnitude, since only the sign is used;
            // render clamps the upper end.
            listScroll = Math.max(0, listScroll - (int) Math.signum(deltaY) * 2);
            return true;
        }
        if (inside(mouseX, mouseY, detailLeft, panelTop + 25, width - detailLeft - 16, panelHeight)) {
            // Each wheel event moves the details three lines.
            detailScroll = Math.max(0, detailScroll - (int) Math.signum(deltaY) * 3);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    private String raceName(ManasRace race) {
        // Used as the sort key for siblings, falling back to the registry id text when the race
        // has no name.
        return race.getName() == null ? String.valueOf(race.getRegistryName()) : race.getName().getString();
    }

    private static String formatNumber(long value) {
        // Large values are shortened: 2_340_000 becomes "2.3M", 15_600 becomes "16k", and values
        // under 1000 print as they are.
        return value >= 1_000_000L ? String.format(Locale.ROOT, "%.1fM", value / 1_000_000D)
                : value >= 1_000L ? String.format(Locale.ROOT, "%.0fk", value / 1_000D)
                : Long.toString(value);
    }

    private static String formatDuration(int seconds) {
        // Seconds are dropped: 3725 gives 1 hour and 2 minutes, printed "01h 02min".
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        return String.format(Locale.ROOT, "%02dh %02dmin", hours, minutes);
    }

    private Component displayName(ManasRace race) {
        // Same fallback as raceName, but returns a component for display.
        return race.getName() == null ? Component.literal(String.valueOf(race.getRegistryName())) : race.getName();
    }

    private void panel(GuiGraphics graphics, int x, int y, int width, int height) {
        float enter = SkillUi.easeOutCubic(SkillUi.progress(openedAt, 60, 340));
        // The accent colour follows the active tab, so both panels change colour when switching.
        SkillUi.panel(graphics, x, y, width, height, enter,
                destinyMode ? 0xFFC66B : 0x8FE8C0);
    }

    private void drawButton(GuiGraphics graphics, int x, int y, int width, int height,
                            Component label, boolean hovered, boolean enabled) {
        // Hover state is keyed by button position, and disabled buttons are never reported as
        // hovered.
        SkillUi.sageButton(graphics, font, x, y, width, height, label, enabled,
                hovers.get(x + ":" + y, hovered && enabled), 0x8FE8C0, 1F);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // The box is half-open, so a point on the right or bottom edge counts as outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * parent links a node to the race its requirements are measured from, and path holds every
     * race from the root down to this node for the detail view.
     */
    private record RaceNode(ManasRace race, RaceNode parent, ResourceLocation id,
                            int depth, List<ManasRace> path) {
    }

    private record DetailLine(FormattedCharSequence text, int color) {
        private static DetailLine blank() {
            // Blank lines use empty text, so their colour value has no visible effect.
            return new DetailLine(FormattedCharSequence.EMPTY, -1);
        }
    }

    /**
     * progress holds a 0 to 1 fraction, compared against 0.99999 when the line is drawn.
     */
    private record RequirementView(Component text, float progress) {
    }
}

/*
 * Shows the mod's hub: a scrollable grid of cards in three titled sections, each card either
 * switching to another screen with the hub as its parent or sending a request payload to the
 * server. layout() derives every card position from the current width, and render() and
 * mouseClicked() both shift those positions by top() and the shared scroll value, so the drawn and
 * clickable rectangles always match. mouseScrolled() only moves scroll, and render() clamps it
 * each frame against the content height. Hover animation state lives in hovers, keyed by card id.
 */
package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.network.BattleFormRequestPayload;
import fr.elnezo.tensuraprogression.network.BossArenaRequestPayload;
import fr.elnezo.tensuraprogression.network.DragonFormRequestPayload;
import fr.elnezo.tensuraprogression.network.QuestRequestPayload;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/** Hub principal du mod : un écran qui regroupe toutes les entrées. */
public final class HubScreen extends Screen {
    /**
     * Translation key prefix: a card's title is K + id, its description K + id + ".desc", and
     * section headers are K + "section." + number.
     */
    private static final String K = "tensura_progression_addon.hub.";

    /** Un point d'entrée : sa section, son icône et ce qu'il ouvre. */
    private record Card(String id, int section, ItemStack icon, Consumer<HubScreen> open) {}

    /**
     * List order matters: layout() starts a new header whenever the section differs from the
     * previous card, so each section's cards must stay contiguous. The section number also picks
     * the accent colour in render() (0, 1, anything else).
     */
    private static final List<Card> CARDS = List.of(
            new Card("races", 0, new ItemStack(Items.EXPERIENCE_BOTTLE), s -> s.go(new RaceEvolutionTrackerScreen(s))),
            new Card("destiny", 0, new ItemStack(Items.ENDER_EYE), s -> {
                // The destiny card opens the same tracker as "races", but with the destiny tab
                // selected before the screen is shown.
                var tracker = new RaceEvolutionTrackerScreen(s);
                tracker.selectDestinyTab(true);
                s.go(tracker);
            }),
            new Card("battlewill", 0, new ItemStack(Items.IRON_SWORD),
                    s -> s.go(new BattlewillQuestScreen(new RaceEvolutionTrackerScreen(s)))),
            new Card("quests", 0, new ItemStack(Items.WRITABLE_BOOK),
                    s -> PacketDistributor.sendToServer(new QuestRequestPayload(0, 0))),
            new Card("dragons", 1, new ItemStack(Items.DRAGON_EGG), s -> s.go(new DragonEvolutionScreen(s))),
            new Card("dragon_form", 1, new ItemStack(Items.DRAGON_HEAD),
                    s -> PacketDistributor.sendToServer(DragonFormRequestPayload.sync())),
            new Card("battle_form", 1, new ItemStack(Items.ELYTRA),
                    s -> PacketDistributor.sendToServer(BattleFormRequestPayload.sync(0))),
            new Card("hero", 1, new ItemStack(Items.TOTEM_OF_UNDYING),
                    s -> PacketDistributor.sendToServer(BattleFormRequestPayload.sync(1))),
            new Card("demon_lord", 1, new ItemStack(Items.WITHER_SKELETON_SKULL),
                    s -> PacketDistributor.sendToServer(BattleFormRequestPayload.sync(2))),
            new Card("arena", 2, new ItemStack(Items.NETHERITE_SWORD),
                    s -> PacketDistributor.sendToServer(new BossArenaRequestPayload(0, ""))),
            new Card("wiki", 2, new ItemStack(Items.KNOWLEDGE_BOOK), s -> s.go(new SkillWikiScreen(s))),
            new Card("guide", 2, new ItemStack(Items.BOOK), s -> s.go(new GuideScreen(s))),
            new Card("settings", 2, new ItemStack(Items.COMPARATOR), s -> s.go(new ClientSettingsScreen(s)))
    );

    /**
     * Opening time that drives the entry animation (ease in render) and the backdrop.
     */
    private final long openedAt = SkillUi.now();
    private final SkillUi.Motes motes = new SkillUi.Motes(36, 89L);
    private final SkillUi.Hovers hovers = new SkillUi.Hovers();
    /**
     * Vertical offset in pixels, subtracted from every card's y; it is clamped only in render().
     */
    private double scroll;

    private static final int CARD_H = 34;
    private static final int GAP = 8;
    /**
     * Space reserved above a section's first row for its title.
     */
    private static final int HEADER = 16;

    public HubScreen() {
        super(Component.translatable(K + "title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * This has to stay empty because super.render(), called at the end of render(), invokes
     * renderBackground() and would otherwise paint over the hub.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // L'arrière-plan est dessiné dans render().
    }

    private void go(Screen next) {
        // The null check skips the switch if the screen has no client reference yet.
        if (minecraft != null) {
            minecraft.setScreen(next);
        }
    }

    private int columns() {
        // Width 600 gives 4 columns, 400 gives 3, 300 gives 2.
        return width >= 560 ? 4 : width >= 330 ? 3 : 2;
    }

    private int cardW() {
        // Width minus a 32-px margin and the gaps, shared by the columns, capped at 180. Width 400
        // gives (400 - 32 - 16) / 3 = 117; width 800 gives 186, capped to 180.
        return Math.min(180, (width - 32 - (columns() - 1) * GAP) / columns());
    }

    private int gridX() {
        // Centres the grid horizontally. With width 400: (3 * 117 + 16) / 2 = 183, so x = 200 -
        // 183 = 17.
        return width / 2 - (columns() * cardW() + (columns() - 1) * GAP) / 2;
    }

    /** Position (x relatif, y relatif au haut de la liste) de chaque carte, titres de section compris. */
    private int[][] layout() {
        // With 4 columns: section 0 sits at y 16. Section 1 starts at 16 + 42 + 16 = 74, and
        // demon_lord wraps to 116. Section 2 starts at 116 + 42 + 16 = 174.
        var pos = new int[CARDS.size()][2];
        int y = 0;
        int col = 0;
        int section = -1;
        for (int i = 0; i < CARDS.size(); i++) {
            var card = CARDS.get(i);
            if (card.section() != section) {
                // A new section first closes the previous section's unfinished row; the very first
                // section only gets its header space.
                if (section != -1) {
                    y += CARD_H + GAP;
                }
                y += HEADER;
                section = card.section();
                col = 0;
            } else if (col == columns()) {
                col = 0;
                y += CARD_H + GAP;
            }
            pos[i][0] = gridX() + col * (cardW() + GAP);
            pos[i][1] = y;
            col++;
        }
        return pos;
    }

    private int top() {
        // Just below the subtitle, which is drawn at y 30.
        return 44;
    }

    private int bottom() {
        // Leaves room at the bottom for the close button at height - 28.
        return height - 34;
    }

    private int contentHeight() {
        int[][] pos = layout();
        // The last card is always the lowest, because layout() only ever increases y. In the
        // 4-column example this gives 174 + 34 = 208.
        return pos[pos.length - 1][1] + CARD_H;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Called at the start of each frame, before any hovers.get().
        hovers.frame();
        SkillUi.sageBackdrop(graphics, width, height, openedAt, motes);
        SkillUi.sageTitle(graphics, font, title, width / 2, 12, 1.0F);
        SkillUi.centered(graphics, font, Component.translatable(K + "subtitle"), width / 2, 30, 0x9DBFB0, 1.0F);

        float ease = SkillUi.easeOutBack(Mth.clamp(SkillUi.progress(openedAt, 0L, 450L), 0.0F, 1.0F));
        // Clamps scroll to between 0 and the content height minus the visible band; max(0, ...)
        // pins it to 0 when everything fits. Height 240 gives a band of 206 - 44 = 162, so with
        // content 208 the maximum scroll is 46.
        scroll = Mth.clamp(scroll, 0.0, Math.max(0, contentHeight() - (bottom() - top())));

        int[][] pos = layout();
        // Clips the cards to the band between top() and bottom(), so scrolled cards never cover
        // the title or footer.
        graphics.enableScissor(0, top(), width, bottom());
        int section = -1;
        for (int i = 0; i < CARDS.size(); i++) {
            var card = CARDS.get(i);
            int x = pos[i][0];
            int y = top() + pos[i][1] - (int) scroll;
            if (card.section() != section) {
                section = card.section();
                var label = Component.translatable(K + "section." + section);
                // The header is drawn 12 px above the section's first card (y - 16 + 4), inside
                // the HEADER space that layout() reserves.
                SkillUi.text(graphics, font, label, gridX(), y - HEADER + 4, 0xFFD36A, ease, false);
            }
            // Hover also requires the mouse to be inside the visible band, so clipped cards don't
            // react.
            boolean hover = mouseY >= top() && mouseY < bottom()
                    && SkillUi.inside(mouseX, mouseY, x, y, cardW(), CARD_H);
            // The animated hover amount raises the fill alpha from 0.55 by up to 0.25 and the
            // outline alpha from 0.35 by up to 0.65, both scaled by ease.
            float h = hovers.get(card.id(), hover);
            int accent = section == 0 ? 0x8FE8C0 : section == 1 ? 0xFF6FCF : 0xFFC66B;
            graphics.fill(x, y, x + cardW(), y + CARD_H, SkillUi.argb(0x0C1512, (0.55F + 0.25F * h) * ease));
            graphics.renderOutline(x, y, cardW(), CARD_H, SkillUi.argb(accent, (0.35F + 0.65F * h) * ease));
            graphics.renderItem(card.icon(), x + 6, y + 9);
            int textX = x + 28;
            int textW = cardW() - 32;
            // Title and description are cut to fit beside the icon (text starts 28 px in); the
            // full description appears in the tooltip on hover.
            graphics.drawString(font, font.plainSubstrByWidth(
                            Component.translatable(K + card.id()).getString(), textW),
                    textX, y + 6, SkillUi.argb(hover ? 0xFFFFFF : 0xDFFDEC, ease), false);
            graphics.drawString(font, font.plainSubstrByWidth(
                            Component.translatable(K + card.id() + ".desc").getString(), textW),
                    textX, y + 19, SkillUi.argb(0x9DBFB0, ease), false);
            if (hover) {
                setTooltipForNextRenderPass(font.split(Component.translatable(K + card.id() + ".desc"), 220));
            }
        }
        graphics.disableScissor();

        // The close button's rectangle (16, height - 28, 96 x 20) is repeated as literals in
        // mouseClicked(), so both places must change together.
        int bx = 16;
        int by = height - 28;
        SkillUi.sageButton(graphics, font, bx, by, 96, 20, Component.translatable(K + "close"), true,
                hovers.get("close", SkillUi.inside(mouseX, mouseY, bx, by, 96, 20)), 0x8FE8C0, 1.0F);
        SkillUi.centered(graphics, font, Component.translatable(K + "keys"), width / 2 + 50, height - 22,
                0x9DBFB0, 1.0F);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here; other buttons go to the default behaviour.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (SkillUi.inside(mouseX, mouseY, 16, height - 28, 96, 20)) {
            onClose();
            return true;
        }
        // Card hits are tested only inside the visible band, using the same y formula as render().
        if (mouseY >= top() && mouseY < bottom()) {
            int[][] pos = layout();
            for (int i = 0; i < CARDS.size(); i++) {
                int y = top() + pos[i][1] - (int) scroll;
                if (SkillUi.inside(mouseX, mouseY, pos[i][0], y, cardW(), CARD_H)) {
                    if (minecraft != null) {
                        minecraft.getSoundManager().play(SimpleSoundInstance
                                .forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.2F, 0.3F));
                    }
                    // The hub passes itself to the card's action; the screen-opening cards use it
                    // as the parent screen.
                    CARDS.get(i).open().accept(this);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel step moves 20 px, and scrolling down (negative scrollY) increases scroll. The
        // event is always consumed, and any overshoot is clamped on the next render().
        scroll -= scrollY * 20.0;
        return true;
    }
}

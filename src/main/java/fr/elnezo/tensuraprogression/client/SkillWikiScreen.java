package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.skill.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only skill wiki: the addon's skills on the left, the selected one's name, description and
 * modes on the right, all read from the lang keys. Nothing is sent to the server.
 */
public final class SkillWikiScreen extends Screen {
    private static final String K = "tensura_progression_addon.wiki.";
    /** Skill names are "<prefix><id>", descriptions "<prefix><id>.description". */
    private static final String SKILL = "tensura_progression_addon.skill.";
    /** Mode names are "<prefix><mode id>", the mode id being the skill's getModeId. */
    private static final String MODE = "tensura_progression_addon.skill.mode.";

    /** One listed skill: its registry path and the ids of its modes in mode order. */
    private record Entry(String id, List<String> modes) {}

    /** One body line of the detail panel with its colour. */
    private record Line(FormattedCharSequence text, int color) {}

    @Nullable
    private final Screen previous;
    private final long openedAt = SkillUi.now();
    private final SkillUi.Motes motes = new SkillUi.Motes(30, 47L);
    private final SkillUi.Hovers hovers = new SkillUi.Hovers();
    private final List<Entry> entries = new ArrayList<>();
    private int selected;
    /** Start of the detail fade, restarted on every selection. */
    private long selectedAt = SkillUi.now();
    private double scroll;

    public SkillWikiScreen(@Nullable Screen previous) {
        super(Component.translatable(K + "title"));
        this.previous = previous;
    }

    @Override
    protected void init() {
        super.init();
        // init also runs on resize; the list is read once.
        if (this.entries.isEmpty()) {
            for (DeferredHolder<ManasSkill, ? extends ManasSkill> holder : ModSkills.SKILLS.getEntries()) {
                this.entries.add(entry(holder));
            }
        }
    }

    /** Reads a skill's mode ids from a fresh default instance; a skill that fails lists no modes. */
    private static Entry entry(DeferredHolder<ManasSkill, ? extends ManasSkill> holder) {
        String id = holder.getId().getPath();
        List<String> modes = new ArrayList<>();
        try {
            if (holder.get() instanceof Skill skill) {
                ManasSkillInstance instance = skill.createDefaultInstance();
                // Same 32-mode cap as the borrowed-skill code.
                for (int mode = 0; mode < Math.min(32, instance.getModes()); mode++) {
                    modes.add(skill.getModeId(instance, mode));
                }
            }
        } catch (RuntimeException e) {
            TensuraProgressionAddon.LOGGER.warn("Skill wiki: cannot read the modes of {}", id, e);
        }
        return new Entry(id, List.copyOf(modes));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is drawn in render().
    }

    private int listW() {
        return Mth.clamp(this.width / 4, 110, 170);
    }

    private int top() {
        return 36;
    }

    private int bottom() {
        return this.height - 34;
    }

    /** Description, then the modes header and one numbered line per mode. */
    private List<Line> body(Entry entry, int w) {
        List<Line> lines = new ArrayList<>();
        for (FormattedCharSequence s : this.font.split(Component.translatable(SKILL + entry.id() + ".description"), w)) {
            lines.add(new Line(s, SkillUi.TEXT));
        }
        if (!entry.modes().isEmpty()) {
            lines.add(new Line(FormattedCharSequence.EMPTY, SkillUi.TEXT));
            lines.add(new Line(Component.translatable(K + "modes").getVisualOrderText(), SkillUi.MUTED));
            for (int i = 0; i < entry.modes().size(); i++) {
                Component mode = Component.literal((i + 1) + ". ")
                        .append(Component.translatable(MODE + entry.modes().get(i)));
                for (FormattedCharSequence s : this.font.split(mode, w - 8)) {
                    lines.add(new Line(s, SkillUi.ACCENT));
                }
            }
        }
        return lines;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.hovers.frame();
        SkillUi.sageBackdrop(g, this.width, this.height, this.openedAt, this.motes);
        float open = SkillUi.easeOutCubic(SkillUi.progress(this.openedAt, 0L, 380L));
        SkillUi.sageTitle(g, this.font, this.title, this.width / 2, 10, open);

        int listX = 14;
        int listW = this.listW();
        int top = this.top();
        int bottom = this.bottom();
        SkillUi.panel(g, listX, top, listW, bottom - top, open, SkillUi.ACCENT_DEEP);
        int panelX = listX + listW + 10;
        int panelW = this.width - panelX - 14;
        SkillUi.panel(g, panelX, top, panelW, bottom - top, open, SkillUi.GOLD);

        if (this.entries.isEmpty()) {
            SkillUi.text(g, this.font, Component.translatable(K + "empty"), panelX + 10, top + 8,
                    SkillUi.DANGER, open, false);
        } else {
            for (int i = 0; i < this.entries.size(); i++) {
                int y = top + 6 + i * 18;
                // Entries that do not fit are neither drawn nor, through the same break in
                // mouseClicked, clickable.
                if (y + 16 > bottom) {
                    break;
                }
                boolean over = SkillUi.inside(mouseX, mouseY, listX + 4, y, listW - 8, 16);
                SkillUi.sageButton(g, this.font, listX + 4, y, listW - 8, 16,
                        Component.translatable(SKILL + this.entries.get(i).id()), true,
                        Math.max(this.hovers.get("s" + i, over), i == this.selected ? 0.8f : 0f),
                        i == this.selected ? SkillUi.GOLD : SkillUi.ACCENT, open);
            }

            // The detail eases in again whenever another skill is picked.
            float reveal = open * SkillUi.easeInOutSine(SkillUi.progress(this.selectedAt, 0L, 260L));
            Entry entry = this.entries.get(this.selected);
            SkillUi.text(g, this.font, Component.translatable(SKILL + entry.id()),
                    panelX + 10, top + 8, SkillUi.GOLD, reveal, false);
            List<Line> lines = this.body(entry, panelW - 20);
            // Lines are 10 px tall; 30 px go to the name and padding.
            int visible = (bottom - top - 30) / 10;
            // Scroll counts lines and mouseScrolled does not clamp it, so it comes back into range
            // here; the last page stays full.
            this.scroll = Mth.clamp(this.scroll, 0, Math.max(0, lines.size() - visible));
            g.enableScissor(panelX, top + 22, panelX + panelW, bottom - 4);
            int y = top + 24;
            for (int i = (int) this.scroll; i < lines.size() && y < bottom - 8; i++, y += 10) {
                Line line = lines.get(i);
                g.drawString(this.font, line.text(), panelX + 10, y, SkillUi.textColor(line.color(), reveal), false);
            }
            g.disableScissor();
        }

        SkillUi.sageButton(g, this.font, 14, this.height - 26, 96, 20,
                Component.translatable("tensura_progression_addon.race.back"),
                true, this.hovers.get("back", SkillUi.inside(mouseX, mouseY, 14, this.height - 26, 96, 20)),
                SkillUi.ACCENT, open);
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (SkillUi.inside(mouseX, mouseY, 14, this.height - 26, 96, 20)) {
            this.onClose();
            return true;
        }
        // Same layout as render, so a click selects the entry drawn under it.
        int listX = 14;
        int listW = this.listW();
        for (int i = 0; i < this.entries.size(); i++) {
            int y = this.top() + 6 + i * 18;
            if (y + 16 > this.bottom()) {
                break;
            }
            if (SkillUi.inside(mouseX, mouseY, listX + 4, y, listW - 8, 16)) {
                if (i != this.selected) {
                    this.selected = i;
                    this.selectedAt = SkillUi.now();
                    this.scroll = 0;
                }
                if (this.minecraft != null) {
                    this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                            SoundEvents.UI_BUTTON_CLICK.value(), 1.5f, 0.3f));
                }
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Three lines per notch; render clamps the result.
        this.scroll -= scrollY * 3;
        return true;
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            // A null previous closes back to the game.
            this.minecraft.setScreen(this.previous);
        }
    }
}

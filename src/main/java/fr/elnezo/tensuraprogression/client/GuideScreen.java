/*
 * Shows a list of topic buttons on the left and the selected topic's title and wrapped body on the
 * right, with all text taken from the keys K + index + ".title" and ".body". render and
 * mouseClicked compute the button positions with the same formula, so the two must change
 * together. topic and scroll are shared: choosing a topic resets scroll, mouseScrolled moves it
 * without bounds, and render clamps it before drawing.
 */
package fr.elnezo.tensuraprogression.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * In-game guide, topic by topic, with a scrollable body. The topic count is fixed
 * here and in the guide.N keys: adding a topic means adding its keys and raising
 * TOPICS.
 */
public final class GuideScreen extends Screen {

	/**
	 * Topics are indexed 0..TOPICS-1 in both the list and the translation keys.
	 */
	static final int TOPICS = 13;
	private static final String K = "tensura_progression_addon.guide.";

	/**
	 * May be null, in which case onClose passes null to setScreen and the GUI closes.
	 */
	@Nullable
	private final Screen previous;
	private final long openedAt = SkillUi.now();
	private final SkillUi.Motes motes = new SkillUi.Motes(30, 61L);
	private final SkillUi.Hovers hovers = new SkillUi.Hovers();
	private int topic;
	/**
	 * Counted in wrapped body lines, not pixels.
	 */
	private double scroll;

	public GuideScreen(@Nullable Screen previous) {
		super(Component.translatable("tensura_progression_addon.guide.title"));
		this.previous = previous;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
	}

	private int listW() {
		// For example, a width of 400 gives 100, which is raised to 110; a width of 900 gives 225,
		// which is capped at 170.
		return Mth.clamp(this.width / 4, 110, 170);
	}

	private List<FormattedCharSequence> body(int w) {
		return this.font.split(Component.translatable(K + this.topic + ".body"), w);
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		this.hovers.frame();
		SkillUi.sageBackdrop(g, this.width, this.height, this.openedAt, this.motes);
		SkillUi.sageTitle(g, this.font, this.title, this.width / 2, 10, 1f);

		int listX = 14;
		int listW = this.listW();
		int top = 36;
		int bottom = this.height - 34;
		SkillUi.panel(g, listX, top, listW, bottom - top, 1f, 0x8FE8C0);
		for (int i = 0; i < TOPICS; i++) {
			int y = top + 6 + i * 18;
			// Buttons are 18 px apart, and any that would pass the panel bottom are dropped. On
			// short windows the later topics cannot be seen or selected.
			if (y + 16 > bottom) {
				break;
			}
			boolean over = SkillUi.inside(mouseX, mouseY, listX + 4, y, listW - 8, 16);
			// Math.max keeps the selected topic lit at 0.8 or more whether or not it is hovered.
			SkillUi.sageButton(g, this.font, listX + 4, y, listW - 8, 16,
					Component.translatable(K + i + ".title"), true,
					Math.max(this.hovers.get("t" + i, over), i == this.topic ? 0.8f : 0f),
					i == this.topic ? 0xFFC66B : 0x8FE8C0, 1f);
		}

		int panelX = listX + listW + 10;
		int panelW = this.width - panelX - 14;
		SkillUi.panel(g, panelX, top, panelW, bottom - top, 1f, 0xFFC66B);
		SkillUi.text(g, this.font, Component.translatable(K + this.topic + ".title"),
				panelX + 10, top + 8, 0xFFD36A, 1f, false);
		List<FormattedCharSequence> lines = this.body(panelW - 20);
		// Lines are 10 px tall, and 30 px are kept for the title and padding. A height of 300
		// gives (266-36-30)/10 = 20 visible lines.
		int visible = (bottom - top - 30) / 10;
		// Clamped so the last line can reach the bottom of the view but not scroll past it. This
		// also repairs any out-of-range value left by mouseScrolled.
		this.scroll = Mth.clamp(this.scroll, 0, Math.max(0, lines.size() - visible));
		g.enableScissor(panelX, top + 22, panelX + panelW, bottom - 4);
		int y = top + 24;
		// Starts at the first scrolled line and stops once y reaches bottom-8; the scissor trims
		// any partial overlap.
		for (int i = (int) this.scroll; i < lines.size() && y < bottom - 8; i++, y += 10) {
			g.drawString(this.font, lines.get(i), panelX + 10, y,
					SkillUi.argb(0xDFFDEC, 1f), false);
		}
		g.disableScissor();

		SkillUi.sageButton(g, this.font, 14, this.height - 26, 96, 20,
				Component.translatable("tensura_progression_addon.race.back"),
				true, this.hovers.get("back", SkillUi.inside(mouseX, mouseY, 14, this.height - 26, 96, 20)),
				0x8FE8C0, 1f);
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
		int listX = 14;
		int listW = this.listW();
		int top = 36;
		int bottom = this.height - 34;
		// Repeats render's button layout, including the cut-off at the bottom, so only drawn
		// buttons are clickable.
		for (int i = 0; i < TOPICS; i++) {
			int y = top + 6 + i * 18;
			if (y + 16 > bottom) {
				break;
			}
			if (SkillUi.inside(mouseX, mouseY, listX + 4, y, listW - 8, 16)) {
				this.topic = i;
				// The new body starts at its first line.
				this.scroll = 0;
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
		// Moves three lines per wheel notch. The value may go negative or past the end until the
		// next render clamps it.
		this.scroll -= scrollY * 3;
		return true;
	}

	@Override
	public void onClose() {
		if (this.minecraft != null) {
			this.minecraft.setScreen(this.previous);
		}
	}
}

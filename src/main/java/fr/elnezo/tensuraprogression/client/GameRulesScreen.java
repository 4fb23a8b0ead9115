/*
 * Shows the game rule state sent by the server as grouped, scrollable rows and turns clicks into
 * request payloads for the server. Clicks never change values locally; the display only changes
 * when update swaps in a newer state. lines() rebuilds the header and rule list from the state on
 * every call. render, contentHeight and mouseClicked all walk that list with the same HEADER and
 * ROW heights, and the control offsets in row are repeated in mouseClicked, so layout changes must
 * be made in both places. scroll is shared between render, which clamps it, and mouseScrolled.
 */
package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.network.GameRuleRequestPayload;
import fr.elnezo.tensuraprogression.network.GameRuleStatePayload;
import fr.elnezo.tensuraprogression.network.Notice;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Reading and, when the server allows it, editing of the game rules. Edits are sent
 * to the server as requests; the screen only renders the state the server sends.
 */
public final class GameRulesScreen extends Screen {

	/**
	 * Pixel height of one rule row. HEADER is the height of a group header. The drawing pass and
	 * the hit-testing pass both step by these values, so they stay in step.
	 */
	private static final int ROW = 30;
	private static final int HEADER = 18;

	/**
	 * Not final, because update replaces it with each newer state from the server.
	 */
	private GameRuleStatePayload state;
	private final Screen previous;
	private final long openedAt = SkillUi.now();
	private final SkillUi.Motes motes = new SkillUi.Motes(24, 47L);
	private final SkillUi.Hovers hovers = new SkillUi.Hovers();
	/**
	 * Pixel offset into the list content, kept within 0..maxScroll().
	 */
	private double scroll;

	public GameRulesScreen(GameRuleStatePayload state, Screen previous) {
		super(Component.translatable("tensura_progression_addon.gamerules.title"));
		this.state = state;
		this.previous = previous;
	}

	/** Replaces the displayed state with a newer one from the server. */
	void update(GameRuleStatePayload next) {
		// No other refresh is needed, because every frame rebuilds its rows from this field.
		this.state = next;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Left empty so the default background is not drawn when super.render runs at the end of
	 * render.
	 */
	@Override
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
	}

	private int panelX() {
		return this.width / 2 - this.panelW() / 2;
	}

	private int panelW() {
		// Capped at 440 px, with a 12 px margin on each side on narrow windows. For example, a
		// width of 300 gives panelW 276 and panelX 12.
		return Math.min(440, this.width - 24);
	}

	private int top() {
		return 46;
	}

	private int bottom() {
		return this.height - 40;
	}

	/** Rows including their group headers, in server order. */
	private List<Line> lines() {
		List<Line> lines = new ArrayList<>();
		// Starting at -1 makes the first entry open a header unless its group is itself -1. A
		// header is added whenever the group differs from the previous entry's, so a group that
		// appears twice non-adjacently gets two headers.
		int group = -1;
		for (var entry : this.state.entries()) {
			if (entry.group() != group) {
				group = entry.group();
				lines.add(new Line(group, null));
			}
			lines.add(new Line(group, entry));
		}
		return lines;
	}

	private int contentHeight() {
		int height = 0;
		for (Line line : this.lines()) {
			height += line.entry() == null ? HEADER : ROW;
		}
		return height;
	}

	private int maxScroll() {
		// Content height minus window height, never negative. For example, 400 px of content and a
		// screen height of 300 give a 214 px window (46..260), so maxScroll is 186.
		return Math.max(0, this.contentHeight() - (this.bottom() - this.top()));
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		this.hovers.frame();
		SkillUi.sageBackdrop(g, this.width, this.height, this.openedAt, this.motes);
		SkillUi.sageTitle(g, this.font, this.title, this.width / 2, 12, 1f);
		SkillUi.centered(g, this.font,
				Component.translatable(state.canEdit()
						? "tensura_progression_addon.gamerules.op"
						: "tensura_progression_addon.gamerules.read_only"),
				this.width / 2, 30, state.canEdit() ? 0x71E397 : 0x9DBFB0, 1f);

		int x = this.panelX();
		int w = this.panelW();
		SkillUi.panel(g, x - 6, this.top() - 4, w + 12, this.bottom() - this.top() + 8, 1f, 0x8FE8C0);

		// Clamped every frame because a smaller state from update, or a window resize, can shrink
		// maxScroll below the current offset.
		this.scroll = Mth.clamp(this.scroll, 0, this.maxScroll());
		g.enableScissor(x - 4, this.top(), x + w + 4, this.bottom());
		int y = this.top() - (int) this.scroll;
		for (Line line : this.lines()) {
			int h = line.entry() == null ? HEADER : ROW;
			// Off-window rows are skipped; the scissor clips the ones on the border.
			if (y + h >= this.top() && y <= this.bottom()) {
				if (line.entry() == null) {
					SkillUi.text(g, this.font,
							Component.translatable("tensura_progression_addon.gamerules.group." + line.group()),
							x, y + 5, 0xFFD36A, 1f, false);
					g.fill(x, y + 15, x + w, y + 16, SkillUi.argb(0xFFD36A, 0.35f));
				} else {
					this.row(g, mouseX, mouseY, x, y, w, line.entry());
				}
			}
			y += h;
		}
		g.disableScissor();

		if (this.maxScroll() > 0) {
			int barH = this.bottom() - this.top();
			// The knob is proportional to the visible fraction, with a minimum of 16 px. With barH
			// 214 and maxScroll 186, 214*214/400 gives a 114 px knob.
			int knob = Math.max(16, barH * barH / (barH + this.maxScroll()));
			int knobY = this.top() + (int) ((barH - knob) * (this.scroll / this.maxScroll()));
			g.fill(x + w + 2, knobY, x + w + 4, knobY + knob, SkillUi.argb(0x8FE8C0, 0.7f));
		}

		SkillUi.sageButton(g, this.font, 16, this.height - 28, 96, 20,
				Component.translatable("tensura_progression_addon.race.back"),
				true, this.hovers.get("back", inside(mouseX, mouseY, 16, this.height - 28, 96, 20)),
				0x8FE8C0, 1f);
		if (!state.notice().isBlank()) {
			SkillUi.centered(g, this.font, Notice.component(state.notice()),
					this.width / 2, this.height - 22, 0xFFD36A, 1f);
		}
		super.render(g, mouseX, mouseY, partialTick);
	}

	private void row(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w,
					 GameRuleStatePayload.Entry e) {
		// Hover only counts inside the list window, so rows scrolled under the title or footer do
		// not light up or show tooltips.
		boolean in = mouseY >= this.top() && mouseY < this.bottom();
		// Numeric rows need 150 px: "-" at cx, the value box cx+22..cx+100, "+" at cx+102, and
		// reset at cx+128. Boolean rows use 96 px: the toggle at cx..cx+70 and reset at cx+74.
		int controlsW = e.bool() ? 96 : 150;
		int textW = w - controlsW - 8;
		String name = this.font.plainSubstrByWidth(
				Component.translatable("gamerule." + e.id()).getString(), textW);
		g.drawString(this.font, name, x, y + 4, SkillUi.argb(0xDFFDEC, 1f), false);
		var description = Component.translatable("gamerule." + e.id() + ".description");
		String descText = description.getString();
		// When no translation exists, getString returns the key itself, so the raw rule id is
		// shown instead.
		if (descText.equals("gamerule." + e.id() + ".description")) {
			descText = e.id();
		}
		g.drawString(this.font, this.font.plainSubstrByWidth(descText, textW),
				x, y + 15, SkillUi.argb(0x9DBFB0, 1f), false);

		// Drives both the highlighted value colour and whether the reset button is drawn and
		// clickable.
		boolean modified = e.value() != e.def();
		int cx = x + w - controlsW;
		if (e.bool()) {
			boolean on = e.value() != 0;
			SkillUi.sageButton(g, this.font, cx, y + 4, 70, 20,
					Component.translatable(on ? "tensura_progression_addon.settings.on"
							: "tensura_progression_addon.settings.off"),
					state.canEdit(), this.hovers.get(e.id(),
					state.canEdit() && in && inside(mouseX, mouseY, cx, y + 4, 70, 20)),
					on ? 0x71E397 : 0xFF7E86, 1f);
		} else {
			SkillUi.sageButton(g, this.font, cx, y + 4, 20, 20, Component.literal("-"),
					state.canEdit() && e.value() > e.min(),
					this.hovers.get(e.id() + "-", in && inside(mouseX, mouseY, cx, y + 4, 20, 20)),
					0x8FE8C0, 1f);
			// Formats with French grouping, so large values get a thousands separator.
			String value = NumberFormat.getIntegerInstance(Locale.FRANCE).format(e.value());
			g.fill(cx + 22, y + 4, cx + 100, y + 24, SkillUi.argb(0x0C1512, 0.7f));
			// Centred on cx+61, the midpoint of the value box.
			g.drawString(this.font, value, cx + 61 - this.font.width(value) / 2, y + 10,
					modified ? 0xFFFFD36A : 0xFFE6F2EC, false);
			SkillUi.sageButton(g, this.font, cx + 102, y + 4, 20, 20, Component.literal("+"),
					state.canEdit() && e.value() < e.max(),
					this.hovers.get(e.id() + "+", in && inside(mouseX, mouseY, cx + 102, y + 4, 20, 20)),
					0x8FE8C0, 1f);
		}
		// Default-value reset, and the description as a tooltip over the name.
		int resetX = x + w - 22;
		if (modified) {
			SkillUi.sageButton(g, this.font, resetX, y + 4, 20, 20, Component.literal("↺"),
					state.canEdit(), this.hovers.get(e.id() + "r",
					in && inside(mouseX, mouseY, resetX, y + 4, 20, 20)),
					0xFFC66B, 1f);
			if (in && inside(mouseX, mouseY, resetX, y + 4, 20, 20)) {
				// The default is shown as true or false for boolean rules and as a number
				// otherwise.
				this.setTooltipForNextRenderPass(Component.translatable(
						"tensura_progression_addon.gamerules.reset",
						e.bool() ? e.def() != 0 ? "true" : "false" : String.valueOf(e.def())));
			}
		}
		// The 28 px hit area covers the name and description lines. The tooltip puts the /gamerule
		// command form above the description, wrapped at 240 px.
		if (in && inside(mouseX, mouseY, x, y, textW, 28)) {
			var lines = new ArrayList<>(this.font.split(description, 240));
			lines.add(0, Component.literal("/gamerule " + e.id()).getVisualOrderText());
			this.setTooltipForNextRenderPass(lines);
		}
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (button != 0) {
			return super.mouseClicked(mouseX, mouseY, button);
		}
		if (inside(mouseX, mouseY, 16, this.height - 28, 96, 20)) {
			this.onClose();
			return true;
		}
		// Read-only states, and clicks outside the list window, fall through. Rows scrolled out of
		// view therefore cannot be clicked.
		if (!state.canEdit() || mouseY < this.top() || mouseY >= this.bottom()) {
			return super.mouseClicked(mouseX, mouseY, button);
		}
		int x = this.panelX();
		int w = this.panelW();
		// Walks the rows exactly as render lays them out; this must match the offsets used in row.
		int y = this.top() - (int) this.scroll;
		// Shift multiplies the step by ten.
		boolean coarse = this.hasShiftDown();
		for (Line line : this.lines()) {
			if (line.entry() == null) {
				y += HEADER;
				continue;
			}
			var entry = line.entry();
			int cx = x + w - (entry.bool() ? 96 : 150);
			// The reset button is checked first and sends action 2 with value 0. Toggles and steps
			// send action 1 with the new value.
			if (entry.value() != entry.def()
					&& inside(mouseX, mouseY, x + w - 22, y + 4, 20, 20)) {
				this.send(2, entry, 0);
				return true;
			}
			if (entry.bool()) {
				if (inside(mouseX, mouseY, cx, y + 4, 70, 20)) {
					this.send(1, entry, entry.value() == 0 ? 1 : 0);
					return true;
				}
			} else {
				// Computed in long so that step*10 and value±step cannot overflow int. The result
				// is clamped to min/max before the cast. For example, value 5, step 10 and Shift
				// give 5-100=-95, which is clamped to min 0.
				long step = (long) entry.step() * (coarse ? 10 : 1);
				// Steps are only sent when the value is not already at the bound, matching the
				// disabled state drawn in row.
				if (inside(mouseX, mouseY, cx, y + 4, 20, 20) && entry.value() > entry.min()) {
					this.send(1, entry,
							(int) Math.max(entry.min(), entry.value() - step));
					return true;
				}
				if (inside(mouseX, mouseY, cx + 102, y + 4, 20, 20) && entry.value() < entry.max()) {
					this.send(1, entry,
							(int) Math.min(entry.max(), entry.value() + step));
					return true;
				}
			}
			// Only rule rows advance by ROW here; headers advance by HEADER before the continue.
			y += ROW;
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Moves 20 px per wheel notch. A positive scrollY (wheel up) moves toward the top.
		this.scroll = Mth.clamp(this.scroll - scrollY * 20, 0, this.maxScroll());
		return true;
	}

	/**
	 * Plays the click sound at once. The new value only appears when the server answers and update
	 * is called.
	 */
	private void send(int action, GameRuleStatePayload.Entry entry, int value) {
		PacketDistributor.sendToServer(new GameRuleRequestPayload(action, entry.id(), value));
		if (this.minecraft != null) {
			this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
					SoundEvents.UI_BUTTON_CLICK.value(), 1.4f, 0.3f));
		}
	}

	@Override
	public void onClose() {
		if (this.minecraft != null) {
			this.minecraft.setScreen(this.previous);
		}
	}

	private static boolean inside(double mx, double my, int x, int y, int w, int h) {
		// The rectangle is half-open, so a point on the right or bottom edge is outside.
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	/** A row to draw: a group header (entry == null) or a rule. */
	private record Line(int group, GameRuleStatePayload.Entry entry) {
	}
}

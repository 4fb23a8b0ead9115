/*
 * Draws the quest screen from a QuestStatePayload and turns clicks into requests to the server.
 * render lays out the seal line, the chapter banner, two header buttons and up to three cards,
 * each card drawn by drawQuest. mouseClicked recomputes the same geometry to hit-test the buttons,
 * so any layout change must be made in both places. update swaps in a newer payload while the
 * screen stays open, and the openedAt timestamp drives every entrance animation.
 */
package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.network.BossArenaRequestPayload;
import fr.elnezo.tensuraprogression.network.QuestRequestPayload;
import fr.elnezo.tensuraprogression.network.QuestStatePayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Chronicle screen: seal counts, the chapter banner and up to three quest cards, drawn in the
 * shared SkillUi style.
 */
public final class QuestScreen extends Screen {
	/**
	 * Every read goes through this field, so a payload passed to update shows on the next frame.
	 */
	private QuestStatePayload state;

	public QuestScreen(QuestStatePayload state) {
		super(Component.translatable("tensura_progression_addon.quest.title"));
		this.state = state;
	}

	void update(QuestStatePayload state) {
		this.state = state;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Captured once at construction, so an update does not replay the entrance animations measured
	 * from it.
	 */
	private final long openedAt = SkillUi.now();
	private final SkillUi.Motes motes = new SkillUi.Motes(48, 3L);
	private final SkillUi.Hovers hovers = new SkillUi.Hovers();

	@Override
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// The shared backdrop drawn in render replaces the vanilla background
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		hovers.frame();
		SkillUi.sageBackdrop(graphics, width, height, openedAt, motes);
		float enter = SkillUi.easeOutCubic(SkillUi.progress(openedAt, 0, 320));
		SkillUi.sageTitle(graphics, font, title, width / 2, 12, enter);
		SkillUi.centered(graphics, font, Component.translatable("tensura_progression_addon.quest.seals",
			state.basicSeals(), state.mediumSeals(), state.hardSeals()), width / 2, 33, 0xdffdec, enter);
		// A chapter index at or past the chapter count shows the finished banner. Otherwise the
		// shown number is one-based: chapter 0 of 5 reads as 1 / 5.
		Component banner = state.chapter() >= state.chapters()
			? Component.translatable("tensura_progression_addon.chronicle.banner_done")
			: Component.translatable("tensura_progression_addon.chronicle.banner",
				state.chapter() + 1, state.chapters(),
				Component.translatable("tensura_progression_addon.chronicle." + state.chapterId() + ".title"),
				Component.translatable("tensura_progression_addon.chronicle." + state.chapterId() + ".goal", state.chapterTarget()),
				state.chapterProgress(), state.chapterTarget());
		// The banner is flattened with getString, which drops its styling, then cut to the width
		// minus 260 pixels.
		SkillUi.centered(graphics, font, Component.literal(font.plainSubstrByWidth(banner.getString(), width - 260)),
			width / 2, 43, 0xffd36a, enter);
		// These rectangles must match the ones tested in mouseClicked.
		boolean raceHover = inside(mouseX, mouseY, width - 126, 13, 110, 20);
		SkillUi.sageButton(graphics, font, width - 126, 13, 110, 20,
			Component.translatable("tensura_progression_addon.race.button"), true,
			hovers.get("race", raceHover), 0x8fe8c0, enter);
		boolean arenaHover = inside(mouseX, mouseY, width - 244, 13, 110, 20);
		SkillUi.sageButton(graphics, font, width - 244, 13, 110, 20,
			Component.translatable("tensura_progression_addon.arena.button"), true,
			hovers.get("arena", arenaHover), 0xffc66b, enter);
		int spacing = 12;
		// For a width of 800, cardWidth is min(245, 250) = 245, the row spans 245 * 3 + 24 = 759,
		// and firstX = (800 - 759) / 2 = 20.
		int cardWidth = Math.min(245, (width - 48) / 3);
		int firstX = (width - (cardWidth * 3 + spacing * 2)) / 2;
		int cardY = 54;
		// Capping the card height at height - 83 keeps room for the notice line drawn at height -
		// 18.
		int cardHeight = Math.min(190, height - 83);
		// Quests past the third are not drawn, and a shorter list draws fewer cards.
		for (int index = 0; index < state.quests().size() && index < 3; index++) {
			QuestStatePayload.QuestView quest = state.quests().get(index);
			int x = firstX + index * (cardWidth + spacing);
			// The cards unfold in sequence - the chronicle presents itself instead of appearing
			float section = SkillUi.easeOutCubic(SkillUi.progress(openedAt, 90 + index * 90L, 360));
			graphics.pose().pushPose();
			// The card starts 18 pixels low and rises into place as section goes from 0 to 1.
			graphics.pose().translate(0, (1 - section) * 18, 0);
			drawQuest(graphics, quest, index, x, cardY, cardWidth, cardHeight, mouseX, mouseY, section);
			graphics.pose().popPose();
		}
		if (!state.notice().isEmpty()) {
			SkillUi.centered(graphics, font, Component.literal(state.notice()), width / 2, height - 18, 0xffd36a, enter);
		}
	}

	private void drawQuest(GuiGraphics graphics, QuestStatePayload.QuestView quest, int index,
						   int x, int y, int width, int height, int mouseX, int mouseY, float appear) {
		// Difficulty 1 is medium and 2 is hard. Any other value, including unknown ones, falls
		// back to the basic colour and key.
		int accent = switch (quest.difficulty()) {
			case 1 -> 0xedb95e; // gold
			case 2 -> 0xe66a79; // rose red
			default -> 0x79d88b; // green
		};
		boolean cardHover = inside(mouseX, mouseY, x, y, width, height);
		float hover = hovers.get("card" + index, cardHover);
		SkillUi.panel(graphics, x, y, width, height, appear,
			SkillUi.mix(accent, 0xffffff, 0.25f * hover));
		String difficulty = switch (quest.difficulty()) {
			case 1 -> "medium";
			case 2 -> "hard";
			default -> "basic";
		};
		// Rotating rune circle, turning faster while hovered
		SkillUi.runeCircle(graphics, x + width / 2f, y + 14, 11f + hover * 2f, 18,
			SkillUi.now() / 1000f * (0.6f + hover), accent, appear * 0.35f);
		SkillUi.centered(graphics, font, Component.translatable("tensura_progression_addon.quest.difficulty." + difficulty).copy().withStyle(ChatFormatting.BOLD),
			x + width / 2, y + 10, accent, appear);
		// Templates prefixed "ln_" use a story key built from the template id and pass only the
		// target. Other quests build the key from the lowercased objective and also pass the
		// formatted threshold.
		boolean story = quest.templateId().startsWith("ln_");
		MutableComponent objective = story
			? Component.translatable("tensura_progression_addon.quest.story." + quest.templateId(), quest.target())
			: Component.translatable("tensura_progression_addon.quest.objective." + quest.objective().toLowerCase(Locale.ROOT), quest.target(), formatNumber(quest.threshold()));
		if (story) {
			// Story quests get a badge in the card's corner
			MutableComponent badge = Component.translatable("tensura_progression_addon.quest.story_badge");
			int badgeWidth = font.width(badge) + 8;
			graphics.fill(x + width - badgeWidth - 6, y + 4, x + width - 6, y + 15,
				SkillUi.argb(0xffd36a, (0.25f + 0.15f * SkillUi.pulse(1.2f)) * appear));
			graphics.renderOutline(x + width - badgeWidth - 6, y + 4, badgeWidth, 11,
				SkillUi.argb(0xffd36a, appear));
			SkillUi.centered(graphics, font, badge, x + width - 6 - badgeWidth / 2, y + 6, 0xffe9b0, appear);
		}
		// The objective wraps to the card width minus 22 and is drawn from y + 36 at 11 pixels per
		// line.
		List<FormattedCharSequence> description = font.split(objective, width - 22);
		int textY = y + 36;
		for (FormattedCharSequence line : description) {
			graphics.drawString(font, line, x + 11, textY, SkillUi.textColor(0xdffdec, appear), false);
			textY += 11;
		}
		int barY = y + height - 68;
		// A target of zero or less gives an empty bar instead of dividing by it. Progress 3 of 4
		// gives 0.75, which the growth animation then scales from 300 over 700.
		float fill = quest.target() <= 0 ? 0F : Math.min(1F, quest.progress() / (float) quest.target());
		fill *= SkillUi.easeOutCubic(SkillUi.progress(openedAt, 300, 700));
		SkillUi.bar(graphics, x + 12, barY, width - 24, 6, fill, accent, appear);
		SkillUi.centered(graphics, font, Component.literal(quest.progress() + " / " + quest.target()),
			x + width / 2, barY - 12, 0xffffff, appear);
		if (quest.cooldownSeconds() > 0) {
			SkillUi.centered(graphics, font, Component.translatable("tensura_progression_addon.quest.cooldown", formatDuration(quest.cooldownSeconds())),
				x + width / 2, barY - 24, 0xffb45c, appear);
		}
		List<FormattedCharSequence> rewards = font.split(Component.translatable("tensura_progression_addon.quest.reward_rates." + difficulty), width - 24);
		// Only the first two wrapped lines of the reward text are shown.
		for (int i = 0; i < Math.min(2, rewards.size()); i++) {
			SkillUi.centered(graphics, font, rewards.get(i), x + width / 2, barY + 13 + i * 10, 0x9dbfb0, appear);
		}
		int buttonY = y + height - 25;
		// For a 245-wide card, reroll is min(76, 71) = 71, claimX is x + 87 and claimWidth is 146.
		// The claim button then ends at x + 233, leaving a 12-pixel margin on each side.
		int rerollWidth = Math.min(76, (width - 32) / 3);
		int claimX = x + 16 + rerollWidth;
		int claimWidth = width - rerollWidth - 28;
		boolean rerollHover = quest.canReroll() && inside(mouseX, mouseY, x + 12, buttonY, rerollWidth, 18);
		SkillUi.sageButton(graphics, font, x + 12, buttonY, rerollWidth, 18,
			Component.translatable(quest.canReroll() ? "tensura_progression_addon.quest.reroll" : "tensura_progression_addon.quest.reroll_used_button"),
			quest.canReroll(), hovers.get("reroll" + index, rerollHover), 0x8fe8c0, appear);
		// This is the same condition mouseClicked checks before sending a claim.
		boolean ready = quest.cooldownSeconds() <= 0 && quest.progress() >= quest.target();
		boolean claimHover = ready && inside(mouseX, mouseY, claimX, buttonY, claimWidth, 18);
		Component action = quest.cooldownSeconds() > 0 ? Component.translatable("tensura_progression_addon.quest.locked")
			: ready ? Component.translatable("tensura_progression_addon.quest.claim") : Component.translatable("tensura_progression_addon.quest.in_progress");
		// A claimable quest's button pulses
		SkillUi.sageButton(graphics, font, claimX, buttonY, claimWidth, 18, action, ready,
			Math.max(hovers.get("claim" + index, claimHover), ready ? 0.25f * SkillUi.pulse(1.6f) : 0f),
			accent, appear);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (button == 0) {
			// Must match the race button rectangle in render.
			if (inside(mouseX, mouseY, width - 126, 13, 110, 20)) {
				minecraft.setScreen(new RaceEvolutionTrackerScreen(this));
				return true;
			}
			// Must match the arena button rectangle in render. Returning true keeps the click from
			// reaching super.
			if (inside(mouseX, mouseY, width - 244, 13, 110, 20)) {
				// Ask the server for the boss arena
				PacketDistributor.sendToServer(new BossArenaRequestPayload(0, ""));
				return true;
			}
			int spacing = 12;
			int cardWidth = Math.min(245, (width - 48) / 3);
			int firstX = (width - (cardWidth * 3 + spacing * 2)) / 2;
			int cardHeight = Math.min(190, height - 83);
			// Equals drawQuest's y + height - 25 with the card top at 54.
			int buttonY = 54 + cardHeight - 25;
			for (int index = 0; index < state.quests().size() && index < 3; index++) {
				QuestStatePayload.QuestView quest = state.quests().get(index);
				int x = firstX + index * (cardWidth + spacing);
				int rerollWidth = Math.min(76, (cardWidth - 32) / 3);
				int claimX = x + 16 + rerollWidth;
				int claimWidth = cardWidth - rerollWidth - 28;
				// The click only counts when canReroll is set, matching the disabled look in
				// drawQuest. The quest is identified by its difficulty, not by its index.
				if (quest.canReroll() && inside(mouseX, mouseY, x + 12, buttonY, rerollWidth, 18)) {
					// 2 = reroll
					PacketDistributor.sendToServer(new QuestRequestPayload(2, quest.difficulty()));
					return true;
				}
				if (quest.cooldownSeconds() <= 0 && quest.progress() >= quest.target()
					&& inside(mouseX, mouseY, claimX, buttonY, claimWidth, 18)) {
					// 1 = claim
					PacketDistributor.sendToServer(new QuestRequestPayload(1, quest.difficulty()));
					return true;
				}
			}
		}
		// Clicks outside every button, and buttons other than the left one, get the default Screen
		// handling.
		return super.mouseClicked(mouseX, mouseY, button);
	}

	private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
		// The right and bottom edges are excluded, so two rectangles that touch never both match.
		return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
	}

	/**
	 * 1,500,000 gives "1.5M" and 12,345 gives "12k". Values under 1,000 are rounded to a whole
	 * number, so 2.6 gives "3".
	 */
	private static String formatNumber(double value) {
		if (value >= 1_000_000D) {
			return String.format(Locale.ROOT, "%.1fM", value / 1_000_000D);
		}
		if (value >= 1_000D) {
			return String.format(Locale.ROOT, "%.0fk", value / 1_000D);
		}
		return Long.toString(Math.round(value));
	}

	private static String formatDuration(long seconds) {
		long hours = seconds / 3_600L;
		// The minutes round up: 3,601 s gives 1h 01min. For 3,599 s the minutes come out as 60,
		// which the check below carries into the hour, giving 1h 00min.
		long minutes = (seconds % 3_600L + 59L) / 60L;
		if (minutes == 60L) {
			hours++;
			minutes = 0L;
		}
		return "%dh %02dmin".formatted(hours, minutes);
	}
}

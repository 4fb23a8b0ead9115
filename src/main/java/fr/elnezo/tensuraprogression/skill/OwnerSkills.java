package fr.elnezo.tensuraprogression.skill;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.config.ProgressionConfig;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Keeps the personal skills Absolute Defense and Time Stop in sync with the configured
 * owner lists: listed players are granted them, everyone else loses them. Checked at
 * login and periodically while playing.
 */
public final class OwnerSkills
{
	private OwnerSkills() {}

	/** Compare the player's name to the addon's configured allowlists. */
	public static boolean owns(ServerPlayer player, List<? extends String> owners)
	{
		// Matching uses the profile name, trimmed and case-insensitive. Null entries are skipped.
		// A renamed account therefore loses its skills at the next sync.
		String name = player.getGameProfile().getName();
		for (String entry : owners)
			if (entry != null && entry.trim().equalsIgnoreCase(name)) return true;
		return false;
	}

	public static boolean ownsAbsoluteDefense(ServerPlayer player)
	{
		return owns(player, ProgressionConfig.ABSOLUTE_DEFENSE_OWNERS.get());
	}

	public static boolean ownsTimeStop(ServerPlayer player)
	{
		return owns(player, ProgressionConfig.TIME_STOP_OWNERS.get());
	}

	public static void login(PlayerEvent.PlayerLoggedInEvent event)
	{
		if (event.getEntity() instanceof ServerPlayer player) sync(player);
	}

	public static void tick(PlayerTickEvent.Post event)
	{
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// Every 30 seconds (600 ticks).
		if (player.tickCount % 600 != 300) return;
		sync(player);
	}

	private static void sync(ServerPlayer player)
	{
		grantOrRevoke(player, ModSkills.ABSOLUTE_DEFENSE.get(), ownsAbsoluteDefense(player));
		grantOrRevoke(player, ModSkills.TIME_STOP.get(), ownsTimeStop(player));
	}

	/**
	 * Acts only on a mismatch, so repeated syncs are no-ops once state and config agree.
	 */
	private static void grantOrRevoke(ServerPlayer player, ManasSkill skill, boolean allowed)
	{
		SkillStorage storage = SkillAPI.getSkillsFrom(player);
		boolean known = storage.getSkill(skill).isPresent();
		if (allowed && !known)
		{
			// The grant message is shown only when learning succeeds. A failed grant is retried at
			// the next sync.
			if (SkillHelper.learnSkill(player, skill, -1))
				player.displayClientMessage(
						Component.translatable("tensura_progression_addon.owner_skill.granted",
								skill.getName()).withStyle(ChatFormatting.LIGHT_PURPLE), false);
		}
		else if (!allowed && known)
		{
			// Not an owner: remove the skill.
			storage.forgetSkill(skill);
			// Marks the storage as changed so that the removal is persisted.
			storage.markDirty();
			TensuraProgressionAddon.LOGGER.info("Removed personal skill {} from {}",
					skill.getName().getString(), player.getGameProfile().getName());
		}
	}

	/** ManasSkillInstance of the skill if the player owns it, otherwise null. */
	static ManasSkillInstance instance(ServerPlayer player, ManasSkill skill)
	{
		// Returns null, not an empty Optional, when the skill is not known.
		return SkillAPI.getSkillsFrom(player).getSkill(skill).orElse(null);
	}

	static String lower(String text)
	{
		return text.toLowerCase(Locale.ROOT);
	}
}

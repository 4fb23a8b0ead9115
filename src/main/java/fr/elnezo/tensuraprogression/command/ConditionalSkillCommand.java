/*
 * Registers a gamemaster-only "/tpa skill" command tree that gives one player a skill once their
 * EP reaches a minimum, and queues the grant in PendingSkillGrants when that player is offline.
 * request either grants at once through give or stores the grant. On login, a task on the server
 * thread runs deliverPending, which retries each queued grant and drops it once the player holds a
 * non-temporary copy of the skill with mastery of at least 0. give runs every check, learns the
 * skill with a NoMagiculeCost tag, and removes that tag in its finally block. Each handler reports
 * problems through fail, which returns 0.
 */
package fr.elnezo.tensuraprogression.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class ConditionalSkillCommand {
    private ConditionalSkillCommand() {}

    public static void register(RegisterCommandsEvent event) {
        // Built first because Brigadier nodes are chained from the leaf up. Only the full path
        // give <player> <skill> ep <minimum> executes, and doubleArg(0) rejects negative values at
        // parse time.
        var minimum = Commands.argument("minimum", DoubleArgumentType.doubleArg(0))
                .executes(ctx -> request(ctx.getSource(), GameProfileArgument.getGameProfiles(ctx, "player"),
                        ResourceLocationArgument.getId(ctx, "skill"), DoubleArgumentType.getDouble(ctx, "minimum")));
        // Suggestions come from the skill registry, but any id parses, so an unknown id is only
        // rejected later in request.
        var skill = Commands.argument("skill", ResourceLocationArgument.id())
                .suggests((ctx, b) -> SharedSuggestionProvider.suggestResource(SkillAPI.getSkillRegistry().getIds(), b))
                .then(Commands.literal("ep").then(minimum));
        var give = Commands.literal("give").then(Commands.argument("player", GameProfileArgument.gameProfile()).then(skill));
        var pending = Commands.literal("pending").then(Commands.argument("player", GameProfileArgument.gameProfile())
                .executes(ctx -> pending(ctx.getSource(), GameProfileArgument.getGameProfiles(ctx, "player"))));
        var cancel = Commands.literal("cancel").then(Commands.argument("player", GameProfileArgument.gameProfile())
                .then(Commands.argument("skill", ResourceLocationArgument.id()).executes(ctx -> cancel(ctx.getSource(),
                        GameProfileArgument.getGameProfiles(ctx, "player"), ResourceLocationArgument.getId(ctx, "skill")))));
        // The requires on the "skill" node hides the whole subtree from sources below gamemaster
        // level. request and give are public and check the permission again themselves.
        event.getDispatcher().register(Commands.literal("tpa").then(
                Commands.literal("skill").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(give).then(pending).then(cancel)));
    }

    /**
     * Returns 1 when the skill is given now or queued, and 0 otherwise. For an online target, a
     * successful give also removes any queued grant for the same skill, so login does not retry
     * it. For an offline target, add refuses duplicates and full queues, and both cases are
     * reported as queue_full.
     */
    public static int request(CommandSourceStack source, Collection<GameProfile> targets, ResourceLocation skillId,
                              double minimum) {
        if (!source.hasPermission(Commands.LEVEL_GAMEMASTERS)) return fail(source, "permission");
        // A game profile selector can resolve to several profiles. Only exactly one is accepted.
        if (targets.size() != 1) return fail(source, "one_player");
        if (!Double.isFinite(minimum) || minimum < 0) return fail(source, "invalid_ep");
        if (SkillAPI.getSkillRegistry().get(skillId) == null) return fail(source, "unknown", skillId.toString());
        GameProfile profile = targets.iterator().next();
        // A null result means the profile is not online, so the grant is queued instead.
        ServerPlayer player = source.getServer().getPlayerList().getPlayer(profile.getId());
        if (player != null) {
            int result = give(source, player, skillId, minimum);
            if (result == 1) PendingSkillGrants.get(source.getServer()).remove(profile.getId(), skillId);
            return result;
        }
        if (!PendingSkillGrants.get(source.getServer()).add(profile.getId(), skillId, minimum)) {
            return fail(source, "queue_full");
        }
        source.sendSuccess(() -> Component.translatable("tensura_progression_addon.command.queued",
                skillId.toString(), profile.getName(), minimum), true);
        return 1;
    }

    /**
     * The command result is the number of queued grants, so a player with 3 grants yields 3.
     */
    private static int pending(CommandSourceStack source, Collection<GameProfile> targets) {
        if (targets.size() != 1) return fail(source, "one_player");
        GameProfile profile = targets.iterator().next();
        var grants = PendingSkillGrants.get(source.getServer()).forPlayer(profile.getId());
        source.sendSuccess(() -> Component.translatable("tensura_progression_addon.command.pending_header",
                profile.getName(), grants.size()), false);
        grants.forEach(grant -> source.sendSuccess(() -> Component.literal(
                grant.skill() + " : EP >= " + grant.minimum()), false));
        return grants.size();
    }

    private static int cancel(CommandSourceStack source, Collection<GameProfile> targets, ResourceLocation skillId) {
        if (targets.size() != 1) return fail(source, "one_player");
        GameProfile profile = targets.iterator().next();
        // remove returns false when nothing was queued for that player and skill, which is
        // reported as not_pending.
        if (!PendingSkillGrants.get(source.getServer()).remove(profile.getId(), skillId)) {
            return fail(source, "not_pending");
        }
        source.sendSuccess(() -> Component.translatable("tensura_progression_addon.command.cancelled",
                skillId.toString(), profile.getName()), true);
        return 1;
    }

    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Delivery is deferred to a server task. The identity check makes sure that the same
            // player object is still in the player list when the task runs, so nothing is
            // delivered to a player who has already left.
            player.getServer().execute(() -> {
                if (player.getServer().getPlayerList().getPlayer(player.getUUID()) == player) {
                    deliverPending(player);
                }
            });
        }
    }

    /**
     * Iterates the copy returned by forPlayer, so removing grants inside the loop does not disturb
     * the iteration. give runs with the server's own command source, so its success and failure
     * messages go there and the player only sees the received or waiting message.
     */
    public static void deliverPending(ServerPlayer player) {
        var grants = PendingSkillGrants.get(player.getServer());
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (var grant : grants.forPlayer(player.getUUID())) {
            ManasSkillInstance current = storage.getSkill(grant.skill()).orElse(null);
            // A grant whose skill is already held as a non-temporary skill with mastery of at
            // least 0 is dropped without a message.
            if (current != null && !current.isTemporarySkill() && current.getMastery() >= 0) {
                grants.remove(player.getUUID(), grant.skill());
                continue;
            }
            give(player.getServer().createCommandSourceStack(), player, grant.skill(), grant.minimum());
            // The return value of give is ignored. The storage is read again with the same test as
            // above. A grant that fails (EP too low, refused, error) stays queued and is retried
            // at the next login.
            ManasSkillInstance learned = storage.getSkill(grant.skill()).orElse(null);
            if (learned != null && !learned.isTemporarySkill() && learned.getMastery() >= 0) {
                grants.remove(player.getUUID(), grant.skill());
                player.sendSystemMessage(Component.translatable("tensura_progression_addon.command.received",
                        grant.skill().toString()));
            } else {
                player.sendSystemMessage(Component.translatable("tensura_progression_addon.command.waiting",
                        grant.skill().toString(), grant.minimum()));
            }
        }
    }

    public static int give(CommandSourceStack source, ServerPlayer player, ResourceLocation skillId,
                           double minimum) {
        if (!source.hasPermission(Commands.LEVEL_GAMEMASTERS)) return fail(source, "permission");
        // A NaN or infinite EP fails as invalid_ep, just like a bad minimum.
        double ep = TensuraStorages.getExistenceFrom(player).getEP();
        if (!Double.isFinite(minimum) || minimum < 0 || !Double.isFinite(ep)) {
            return fail(source, "invalid_ep");
        }
        if (!player.isAlive() || player.isSpectator()) return fail(source, "unavailable", player.getDisplayName());
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) return fail(source, "unknown", skillId.toString());
        // The message shows EP rounded down. For example, EP 149.7 with a minimum of 150 fails and
        // shows 149.
        if (ep < minimum) return fail(source, "low_ep", player.getDisplayName(), Math.floor(ep), minimum);

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // Any stored instance, even a temporary one, blocks the grant.
        if (storage.getSkill(skillId).isPresent()) {
            return fail(source, "present", player.getDisplayName(), skillId.toString());
        }

        // Declared outside the try so the finally block can clear the tag from it.
        ManasSkillInstance instance = null;
        try {
            instance = skill.createDefaultInstance();
            // Mastery and remove time are set before canLearnSkill and learnSkill, so both see
            // these final values.
            instance.setMastery(0);
            instance.setRemoveTime(-1);
            if (skill instanceof TensuraSkill owned && !owned.canLearnSkill(instance, player)) {
                return fail(source, "refused", skillId.toString());
            }
            // Added only after canLearnSkill passes, and removed again in finally.
            instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            if (!SkillHelper.learnSkill(player, instance)) return fail(source, "refused", skillId.toString());

            // A true result from learnSkill is not enough on its own. The stored instance must
            // exist, be non-temporary and have mastery of at least 0.
            ManasSkillInstance learned = storage.getSkill(skillId).orElse(null);
            if (learned == null || learned.isTemporarySkill() || learned.getMastery() < 0) {
                return fail(source, "refused", skillId.toString());
            }

            source.sendSuccess(() -> Component.translatable("tensura_progression_addon.command.given",
                    skillId.toString(), player.getDisplayName(), minimum), true);
            return 1;
        } catch (RuntimeException exception) {
            TensuraProgressionAddon.LOGGER.error("Conditional skill grant {} failed for {}", skillId,
                    player.getUUID(), exception);
            return fail(source, storage.getSkill(skillId).isPresent() ? "partial" : "error", skillId.toString());
        } finally {
            if (instance != null) instance.getOrCreateTag().remove("NoMagiculeCost");
            storage.getSkill(skillId).ifPresent(learned -> {
                learned.getOrCreateTag().remove("NoMagiculeCost");
                learned.markDirty();
            });
        }
    }

    /**
     * The key is appended to the addon's command translation prefix. The return value of 0 serves
     * as the command result.
     */
    private static int fail(CommandSourceStack source, String key, Object... arguments) {
        source.sendFailure(Component.translatable("tensura_progression_addon.command." + key, arguments));
        return 0;
    }
}

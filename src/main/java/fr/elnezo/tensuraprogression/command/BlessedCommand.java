/*
 * Registers `/tpa blessed` with `give`, `pending` and `cancel` subcommands that set the Tensura
 * blessed flag on a player without sending that player any message. `give` applies the flag at
 * once to an online player who meets an EP minimum, or queues the minimum in the per-server
 * `PendingBlessings` store when the player is offline. On login the queued entry is retried
 * through `deliverPending`, and all paths share the checks in `applySilently`.
 */
package fr.elnezo.tensuraprogression.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class BlessedCommand {
    /**
     * `WAITING` means nothing was changed because the minimum or the player's state did not allow
     * it yet.
     */
    public enum Result { APPLIED, ALREADY_BLESSED, WAITING }

    private BlessedCommand() {}

    public static void register(RegisterCommandsEvent event) {
        // Without `ep` the minimum defaults to 0; `doubleArg(0.0D)` makes the parser reject
        // negative values before `request` runs.
        RequiredArgumentBuilder<CommandSourceStack, GameProfileArgument.Result> give = Commands.argument("player",
                        GameProfileArgument.gameProfile())
                .executes(context -> request(context.getSource(),
                        GameProfileArgument.getGameProfiles(context, "player"), 0.0D))
                .then(Commands.literal("ep").then(Commands.argument("minimum", DoubleArgumentType.doubleArg(0.0D))
                        .executes(context -> request(context.getSource(),
                                GameProfileArgument.getGameProfiles(context, "player"),
                                DoubleArgumentType.getDouble(context, "minimum")))));
        LiteralArgumentBuilder<CommandSourceStack> pending = Commands.literal("pending")
                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                        .executes(context -> manage(context.getSource(),
                                GameProfileArgument.getGameProfiles(context, "player"), false)));
        LiteralArgumentBuilder<CommandSourceStack> cancel = Commands.literal("cancel")
                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                        .executes(context -> manage(context.getSource(),
                                GameProfileArgument.getGameProfiles(context, "player"), true)));
        event.getDispatcher().register(Commands.literal("tpa")
                .then(Commands.literal("blessed")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("give").then(give))
                        .then(pending)
                        .then(cancel)));
    }

    /**
     * Returns 1 on success and 0 on failure, as a command result count; the permission is checked
     * again here because the method is public and can be called without the command tree.
     */
    public static int request(CommandSourceStack source, Collection<GameProfile> players, double minimumEnergy) {
        if (!source.hasPermission(Commands.LEVEL_GAMEMASTERS)) return fail(source, "permission");
        // Profile arguments can resolve to several players, and exactly one is required.
        if (players.size() != 1) return fail(source, "one_player");
        if (!Double.isFinite(minimumEnergy) || minimumEnergy < 0.0D) return fail(source, "invalid_ep");

        GameProfile target = players.iterator().next();
        PendingBlessings pending = PendingBlessings.get(source.getServer());
        ServerPlayer online = source.getServer().getPlayerList().getPlayer(target.getId());
        if (online != null) {
            Result result = applySilently(online, minimumEnergy);
            // An online player below the minimum gets an error and no queued entry; queuing only
            // happens for offline targets.
            if (result == Result.WAITING) {
                return fail(source, "requirements", target.getName(), minimumEnergy);
            }
            // Removed before the already-blessed check, so any stale queued entry is cleared in
            // both outcomes.
            pending.remove(target.getId());
            if (result == Result.ALREADY_BLESSED) {
                return fail(source, "already", target.getName());
            }
            reply(source, "given", target.getName());
        } else if (pending.add(target.getId(), minimumEnergy)) {
            reply(source, "queued", target.getName(), minimumEnergy);
        } else {
            return fail(source, "duplicate");
        }
        // Logged only for the given and queued outcomes; every failure has already returned.
        TensuraProgressionAddon.LOGGER.info("Silent Blessed request by {} for {} (minimum EP {})",
                source.getTextName(), target.getId(), minimumEnergy);
        return 1;
    }

    /**
     * The `cancel` flag switches between reporting and removing the queued entry; a null minimum
     * means no entry exists for that player.
     */
    private static int manage(CommandSourceStack source, Collection<GameProfile> players, boolean cancel) {
        if (!source.hasPermission(Commands.LEVEL_GAMEMASTERS)) return fail(source, "permission");
        if (players.size() != 1) return fail(source, "one_player");
        GameProfile target = players.iterator().next();
        PendingBlessings pending = PendingBlessings.get(source.getServer());
        Double minimumEnergy = pending.minimum(target.getId());
        if (minimumEnergy == null) return fail(source, "not_pending", target.getName());
        if (cancel) {
            pending.remove(target.getId());
            reply(source, "cancelled", target.getName());
        } else {
            reply(source, "pending", target.getName(), minimumEnergy);
        }
        return 1;
    }

    public static Result applySilently(ServerPlayer player, double minimumEnergy) {
        if (!Double.isFinite(minimumEnergy) || minimumEnergy < 0.0D) return Result.WAITING;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Checked before EP and liveness, so an already blessed player is reported as such even
        // while dead or spectating.
        if (existence.isBlessed()) return Result.ALREADY_BLESSED;
        double current = existence.getEP();
        // A dead or spectating player, or a non-finite EP value, also counts as not ready.
        if (!player.isAlive() || player.isSpectator() || !Double.isFinite(current) || current < minimumEnergy) {
            return Result.WAITING;
        }
        existence.setBlessed(true);
        existence.markDirty();
        return Result.APPLIED;
    }

    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Deferred to the server's task queue, and then applied only if this player object is
        // still the one registered for its UUID, so a player who has since left or rejoined is
        // skipped.
        player.getServer().execute(() -> {
            if (player.getServer().getPlayerList().getPlayer(player.getUUID()) == player) {
                deliverPending(player);
            }
        });
    }

    public static void deliverPending(ServerPlayer player) {
        PendingBlessings pending = PendingBlessings.get(player.getServer());
        Double minimumEnergy = pending.minimum(player.getUUID());
        if (minimumEnergy == null) return;
        Result result = applySilently(player, minimumEnergy);
        // `WAITING` keeps the entry so a later call can retry; both other results remove it.
        if (result == Result.WAITING) return;
        pending.remove(player.getUUID());
        TensuraProgressionAddon.LOGGER.info("Silent Blessed pending request completed for {}: {}",
                player.getUUID(), result);
    }

    private static void reply(CommandSourceStack source, String messageId, Object... args) {
        // `false` keeps the success message from being broadcast to other operators.
        source.sendSuccess(() -> Component.translatable("tensura_progression_addon.blessed_command." + messageId, args), false);
    }

    private static int fail(CommandSourceStack source, String messageId, Object... args) {
        source.sendFailure(Component.translatable("tensura_progression_addon.blessed_command." + messageId, args));
        return 0;
    }
}

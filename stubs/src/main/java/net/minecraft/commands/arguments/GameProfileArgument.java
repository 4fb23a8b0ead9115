// Stand-in for Minecraft's GameProfileArgument: a player name or selector resolved to profiles.
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Result.class).getNames(context.getSource());
    }

    @Override public Result parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Brackets are not parsed as selector arguments, unlike the game: "@a[...]" is looked up
        // as a player name.
        String text = reader.readUntilSpace();
        if (text.isEmpty()) throw new CommandSyntaxException("Expected a player name", start);
        return source -> resolve(text, source);
    }

    /** @a all players, @s / @p the running player (@p: else the first online), @r a random player; else a name (online, then known profiles). */
    private static Collection<GameProfile> resolve(String text, CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        List<GameProfile> out = new ArrayList<>();
        switch (text) {
            case "@a" -> online.forEach(p -> out.add(p.getGameProfile()));
            case "@s" -> { if (source.getPlayer() != null) out.add(source.getPlayer().getGameProfile()); }
            // The game's @p instead picks the player nearest the source's position.
            case "@p" -> {
                if (source.getPlayer() != null) out.add(source.getPlayer().getGameProfile());
                else if (!online.isEmpty()) out.add(online.get(0).getGameProfile());
            }
            case "@r" -> { if (!online.isEmpty()) out.add(online.get(source.getLevel() == null ? 0 : source.getLevel().getRandom().nextInt(online.size())).getGameProfile()); }
            default -> {
                ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(text);
                if (player != null) out.add(player.getGameProfile());
                else source.getServer().getProfileCache().get(text).ifPresent(out::add);
            }
        }
        if (out.isEmpty()) throw new CommandSyntaxException(text.startsWith("@") ? "No player was found" : "That player does not exist");
        return out;
    }

    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }
}

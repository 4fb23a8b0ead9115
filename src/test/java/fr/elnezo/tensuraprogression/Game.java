package fr.elnezo.tensuraprogression;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Launcher;

/** The addon booted once per test run through the stand-in's launcher, with every hooked mod present. */
public final class Game {
    private static Launcher launcher;
    private static int players;

    private Game() {
    }

    public static synchronized Launcher launcher() {
        if (launcher == null) {
            launcher = Launcher.boot(List.of("greatsage", "ultimateultimateaddon", "trorigins", "trnightmare"));
        }
        return launcher;
    }

    /** A new player, joined as the client's player (the one before it leaves). */
    public static synchronized ServerPlayer client() {
        Launcher game = launcher();
        if (game.player != null) game.line("leave " + game.player.getGameProfile().getName());
        game.line("join Tester" + ++players);
        return game.player;
    }

    /** Whether a fresh frame draws a text containing this. */
    public static boolean drawn(String text) {
        launcher().frame();
        return launcher().lastFrame.stream().anyMatch(s -> s.contains(text));
    }

    /** Whether the player was told (chat or action bar) a text containing this. */
    public static boolean told(ServerPlayer p, String text) {
        return p.getMessages().stream().anyMatch(m -> m.text().getString().contains(text));
    }

    /** A new player that is not the client's. */
    public static synchronized ServerPlayer other() {
        Launcher game = launcher();
        String name = "Other" + ++players;
        game.line("join " + name);
        return game.online.get(name);
    }
}

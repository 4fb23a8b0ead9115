/*
 * Drives the client in the test launcher to check the hub menu and the screens its cards open.
 * Each test takes the shared launcher from Game, attaches the client player and types launcher
 * lines such as key, click, tick, set and op. screen() names the open screen and frame() returns
 * the last rendered frame as text. card() is the common entry: it reopens the hub and clicks one
 * card, so every check starts from the hub. Tests close the screen at the end so the next one
 * starts with none open, and the settings test restores what it changes.
 */
package fr.elnezo.tensuraprogression.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnezo.tensuraprogression.Game;
import fr.elnezo.tensuraprogression.config.ProgressionClientConfig;
import fr.elnezo.tensuraprogression.network.GameRuleRequestPayload;
import fr.elnezo.tensuraprogression.world.ProgressionGameRules;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The hub and the screens it reaches: cards, guide, wiki, race tracker, settings and game rules. */
class HubJobsTest {

    /**
     * Gives the simple class name of the open screen, or "none" when nothing is open, so
     * assertions compare plain strings.
     */
    private static String screen() {
        var s = Minecraft.getInstance().screen;
        return s == null ? "none" : s.getClass().getSimpleName();
    }

    /**
     * Ten ticks let the screen draw after the last click; the frame lines are then joined with
     * newlines so tests can search them as one string.
     */
    private static String frame() {
        Launcher game = Game.launcher();
        game.line("tick 10");
        return String.join("\n", game.lastFrame);
    }

    /** Closes what is open (Esc), presses the hub key and clicks a card. */
    private static void card(String name) {
        Launcher game = Game.launcher();
        Minecraft.getInstance().setScreen(null);
        game.line("key key.tensura_progression_addon.race_evolutions");
        game.line("tick 10");
        // The ten ticks let the key press open the hub; this assertion stops the test before a
        // card click could land on some other screen.
        assertEquals("HubScreen", screen());
        game.line("click " + name);
        // One tick lets the clicked card open its screen before callers read screen() or frame().
        game.line("tick");
    }

    @Test
    void everyHubCardOpensItsScreen() {
        Launcher game = Game.launcher();
        Game.client();
        // The hero and demon lord flags are set before any click; the map expects the True Hero
        // and True Demon Lord cards to open BattleFormScreen, as Battle Form does.
        game.line("set hero true");
        game.line("set demon_lord true");
        // A LinkedHashMap keeps insertion order, so the cards are clicked in this fixed order;
        // several cards may map to the same screen.
        Map<String, String> cards = new java.util.LinkedHashMap<>();
        cards.put("Race Evolutions", "RaceEvolutionTrackerScreen");
        cards.put("Hidden Destiny", "RaceEvolutionTrackerScreen");
        cards.put("Battlewill Trial", "BattlewillQuestScreen");
        cards.put("Quests", "QuestScreen");
        cards.put("True Dragons", "DragonEvolutionScreen");
        cards.put("Dragon Form", "DragonFormScreen");
        cards.put("Battle Form", "BattleFormScreen");
        cards.put("True Hero", "BattleFormScreen");
        cards.put("True Demon Lord", "BattleFormScreen");
        cards.put("Boss Arena", "BossArenaScreen");
        cards.put("Skill Wiki", "SkillWikiScreen");
        cards.put("Guide", "GuideScreen");
        cards.put("Settings", "ClientSettingsScreen");
        cards.forEach((name, expected) -> {
            card(name);
            // card() reopens the hub for every entry, so one card's screen does not affect the
            // next; the card name is the failure message.
            assertEquals(expected, screen(), name);
        });
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void theGuideShowsItsTopicsAndTheWikiTheAddonSkills() {
        Launcher game = Game.launcher();
        Game.client();
        card("Guide");
        assertTrue(frame().contains("Press F6 to open the menu"));
        game.line("click Quests and seals");
        // Clicking a topic title swaps the shown text, and Back then returns to the hub rather
        // than to the first topic.
        assertTrue(frame().contains("claim it for a seal of its difficulty"));
        game.line("click Back");
        assertEquals("HubScreen", screen());
        game.line("click Skill Wiki");
        String wiki = frame();
        assertTrue(wiki.contains("Time Stop") && wiki.contains("Dragon Nova"), wiki);
        game.line("click Absolute Defense");
        // Once an entry is clicked, its name must appear on at least two frame lines: the list
        // entry plus its opened details.
        assertTrue(frame().lines().filter(l -> l.contains("Absolute Defense")).count() >= 2);
        game.line("click Back");
        assertEquals("HubScreen", screen());
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void theTrackerListsNextEvolutionsShowsRequirementsAndTracksOne() {
        Launcher game = Game.launcher();
        ServerPlayer p = Game.client();
        game.line("set race tensura:human"); // the first race of the host's lineage
        // 10000 EP against the 40k requirement gives the 25% asserted below.
        game.line("set ep 10000");
        card("Race Evolutions");
        String tree = frame();
        assertTrue(tree.contains("tensura:enlightened_human") && tree.contains("2 evolution(s)") && tree.contains("tensura:saint"), tree);
        game.line("click tensura:enlightened_human");
        String details = frame();
        // The 13% fits the two requirement shares: (25 + 0) / 2 = 12.5, rounded up.
        assertTrue(details.contains("Reach 40k EP  [25%]") && details.contains("Defeat 1 boss(es)  [0%]") && details.contains("Progress: 13%"), details);
        game.line("click Track");
        // The tick lets the track request reach the server before the player's stored tracked
        // evolution is read.
        game.line("tick");
        assertEquals(RaceAPI.getRaceRegistry().get(ResourceLocation.parse("tensura:enlightened_human")), TensuraStorages.getPlayerDataFrom(p).getTrackedEvolution());
        assertTrue(frame().contains("Tracked"));
        game.line("click Evolution menu");
        assertEquals("EvolutionScreen", screen());
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void settingsTogglesSaveAndGameRulesNeedAnOperator() {
        Launcher game = Game.launcher();
        ServerPlayer p = Game.client();
        GameRules rules = game.server.getGameRules();
        // The current world FX value is saved so the finally block can put it back whatever the
        // test does.
        boolean fx = ProgressionClientConfig.WORLD_FX.get();
        try {
            card("Settings");
            // The toggle is labelled with its current state, so clicking that label flips the
            // stored setting.
            game.line("click " + (fx ? "On" : "Off"));
            assertEquals(!fx, ProgressionClientConfig.WORLD_FX.get());
            game.line("click Game rules");
            assertEquals("GameRulesScreen", screen());
            String listed = frame();
            assertTrue(listed.contains("Hidden unique destinies") && listed.contains("Read only"), listed);

            // The player is not an operator yet, so the request is refused: the radius stays at 96
            // and the screen shows the permission message.
            PacketDistributor.sendToServer(new GameRuleRequestPayload(GameRuleRequestPayload.SET, "epScaledSpawnRadius", 200));
            assertEquals(96, rules.getInt(ProgressionGameRules.EP_SCALED_SPAWN_RADIUS));
            assertTrue(frame().contains("You need operator permission"));

            game.line("op " + p.getGameProfile().getName());
            PacketDistributor.sendToServer(new GameRuleRequestPayload(GameRuleRequestPayload.SET, "epScaledSpawnRadius", 300));
            // 300 is above the maximum, so the stored value is 256.
            assertEquals(256, rules.getInt(ProgressionGameRules.EP_SCALED_SPAWN_RADIUS), "clamped to the maximum");
            assertTrue(frame().contains("256"));
            game.line("click ↺");
            assertEquals(96, rules.getInt(ProgressionGameRules.EP_SCALED_SPAWN_RADIUS), "reset to the default");
            // A value of 0 sets this boolean rule to false.
            PacketDistributor.sendToServer(new GameRuleRequestPayload(GameRuleRequestPayload.SET, "hiddenUniqueDestinies", 0));
            assertFalse(rules.getBoolean(ProgressionGameRules.HIDDEN_UNIQUE_DESTINIES));
        } finally {
            // Restores the saved config value and puts the two rules back to 96 and true, so later
            // tests start from the same state.
            ProgressionClientConfig.WORLD_FX.set(fx);
            rules.getRule(ProgressionGameRules.EP_SCALED_SPAWN_RADIUS).set(96, game.server);
            rules.getRule(ProgressionGameRules.HIDDEN_UNIQUE_DESTINIES).set(true, game.server);
            Minecraft.getInstance().setScreen(null);
        }
    }
}

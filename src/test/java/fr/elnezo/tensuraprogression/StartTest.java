/*
 * Smoke-checks the booted addon through the shared Game launcher. The first test reads registries,
 * the payload registrar, the command tree, game rules, configs and the arena level directly. The
 * second drives a joined player through ticks and a key press, then reads the open screen and the
 * last drawn frame. Both tests use the same launcher, so the boot runs once and state carries from
 * one test to the next.
 */
package fr.elnezo.tensuraprogression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class StartTest {

    /**
     * Puts every lookup in the addon's namespace, so an entry with the same path from one of the
     * hooked mods cannot satisfy the check.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(TensuraProgressionAddon.MOD_ID, path);
    }

    @Test
    void theConstructorRegistersContentPayloadsCommandsRulesAndConfigs() {
        Launcher game = Game.launcher();
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("structure_compass")));
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("pure_magisteel_chest")));
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(id("resident_shuna")));
        assertTrue(BuiltInRegistries.getOrCreate(SkillAPI.getSkillRegistryKey()).containsKey(id("time_stop")));
        // Only payload types in the addon's namespace are counted, because the hooked mods
        // register theirs in the same map and would change the total.
        long ours = PayloadRegistrar.payloads().keySet().stream()
                .filter(k -> k.getNamespace().equals(TensuraProgressionAddon.MOD_ID)).count();
        assertEquals(28, ours);
        var tpa = game.server.getCommands().getDispatcher().getRoot().getChild("tpa");
        // Child names are sorted before joining, so the check does not depend on the order in
        // which the dispatcher returns the three subcommands.
        assertEquals("blessed,event,skill", tpa.getChildren().stream().map(n -> n.getName()).sorted()
                .collect(Collectors.joining(",")));
        assertNotNull(game.server.getGameRules().getRule(fr.elnezo.tensuraprogression.world.ProgressionGameRules.HIDDEN_UNIQUE_DESTINIES));
        assertEquals(2, game.container.getConfigs().size());
        assertNotNull(game.server.getLevel(fr.elnezo.tensuraprogression.arena.BossArenaManager.ARENA_LEVEL));
    }

    @Test
    void aPlayerJoinsTicksAndOpensTheHub() {
        Launcher game = Game.launcher();
        Game.client();
        game.line("tick 40");
        // The screen is read only after the following tick, so whatever the key press opens has
        // been set and drawn into lastFrame.
        game.line("key key.tensura_progression_addon.race_evolutions");
        game.line("tick");
        assertEquals("HubScreen", Minecraft.getInstance().screen.getClass().getSimpleName());
        assertTrue(game.lastFrame.contains("Boss Arena"));
        // Leaving also clears the client's screen, so the next test that joins through Game.client
        // starts with no screen open.
        game.line("leave " + game.player.getGameProfile().getName());
        assertEquals(null, Minecraft.getInstance().screen);
    }
}

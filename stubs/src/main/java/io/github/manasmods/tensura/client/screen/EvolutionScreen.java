// Stand-in for Tensura's EvolutionScreen: the race evolution menu (lists the player's next evolutions as text).
package io.github.manasmods.tensura.client.screen;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Draws the title, then each next evolution of the player's race with its rounded progress
 * percent, one line every 12 pixels.
 */
public class EvolutionScreen extends Screen {
    public EvolutionScreen() { super(Component.translatableWithFallback("tensura.evolution_menu", "Evolution")); }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 10, 0xFFFFFFFF);
        if (minecraft == null || minecraft.player == null) return;
        ManasRaceInstance race = RaceAPI.getRaceFrom(minecraft.player).getRace().orElse(null);
        if (race == null) return;
        int y = 30;
        for (ManasRace next : race.getNextEvolutions(minecraft.player)) {
            Component name = next.getName() == null ? Component.literal(String.valueOf(next.getRegistryName())) : next.getName();
            graphics.drawString(font, name.getString() + "  " + Math.round(race.getEvolutionProgress(minecraft.player, next)) + "%", 20, y, 0xFFFFFFFF);
            y += 12;
        }
    }
}

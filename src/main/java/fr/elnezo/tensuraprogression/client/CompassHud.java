/*
 * Draws a two-line box 84 pixels above the bottom of the GUI, naming the structure compass target
 * and showing either its horizontal distance with a direction arrow or a notice that it is in
 * another dimension. It runs after the GUI renders, and only when a player exists, the GUI is
 * shown, no screen is open and a hand holds the compass, checking the main hand first. Target,
 * name and dimension are read from the stack's custom data through ClientItemProperties, and
 * nothing is drawn when no target is stored.
 */
package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.item.ModItems;

import java.text.NumberFormat;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Affiche la cible de la boussole de structure quand elle est tenue en main.
 */
@EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT)
public final class CompassHud {
    private CompassHud() {
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.options.hideGui || minecraft.screen != null) return;

        ItemStack compass = minecraft.player.getMainHandItem();
        // The offhand is checked only when the main hand holds something else, so a compass in the
        // main hand wins.
        if (!compass.is(ModItems.STRUCTURE_COMPASS.get())) compass = minecraft.player.getOffhandItem();
        if (!compass.is(ModItems.STRUCTURE_COMPASS.get())) return;

        double[] target = ClientItemProperties.target(compass);
        // With no stored target X the box is skipped, even if a name or dimension is stored.
        if (target == null) return;

        GuiGraphics graphics = event.getGuiGraphics();
        Font font = minecraft.font;
        String name = ClientItemProperties.targetName(compass);
        // Compares full namespaced dimension ids as strings.
        boolean sameDimension = minecraft.player.level().dimension().location().toString()
                .equals(ClientItemProperties.dimension(compass));
        MutableComponent distance;
        if (sameDimension) {
            double dx = target[0] - minecraft.player.getX();
            double dz = target[1] - minecraft.player.getZ();
            // Horizontal distance only, ignoring Y. For example, dx 30 and dz 40 give 50 blocks.
            long blocks = Math.round(Math.sqrt(dx * dx + dz * dz));
            // atan2(dz, dx) gives the world bearing with +X at 0° and +Z at 90°. Subtracting 90
            // turns it into Minecraft yaw, where facing +Z is 0; the player's yaw is then removed
            // and the result wrapped to [-180, 180). For example, a target due +Z with player yaw
            // 0 gives 90-90-0 = 0, straight ahead.
            double angle = Mth.wrapDegrees(Math.toDegrees(Math.atan2(dz, dx)) - 90.0 - minecraft.player.getYRot());
            // Within 12° either way counts as ahead; a negative angle means the target is to the
            // left. For example, with the player at yaw 0 and the target due +X, the angle is -90,
            // so ◀ is shown.
            String arrow = Math.abs(angle) < 12.0 ? "▲" : angle < 0 ? "◀" : "▶";
            distance = Component.translatable("tensura_progression_addon.structure_compass.hud.distance",
                    NumberFormat.getIntegerInstance(Locale.FRANCE).format(blocks), arrow);
        } else {
            distance = Component.translatable("tensura_progression_addon.structure_compass.hud.other_dimension");
        }

        MutableComponent line1 = Component.literal(name);
        // The width fits the wider line plus 6 pixels of padding on each side. A height of 26
        // holds the text rows at +4 and +15.
        int contentWidth = Math.max(font.width(line1), font.width(distance));
        int width = contentWidth + 12;
        int height = 26;
        int left = (graphics.guiWidth() - width) / 2;
        int top = graphics.guiHeight() - 84;

        // Translucent black background first, then a one-pixel opaque top border drawn over it.
        graphics.fill(left, top, left + width, top + height, 0x90000000);
        graphics.fill(left, top, left + width, top + 1, 0xFF5AC8E8);
        graphics.drawCenteredString(font, line1, graphics.guiWidth() / 2, top + 4, 0xFFFFD36A);
        // The distance line is cyan in the same dimension and red for the other-dimension notice.
        graphics.drawCenteredString(font, distance, graphics.guiWidth() / 2, top + 15,
                sameDimension ? 0xFF5AE8FF : 0xFFE36A6A);
    }
}

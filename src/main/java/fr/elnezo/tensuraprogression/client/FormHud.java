/*
 * Client HUD that shows one card per active form kind, with a magicule bar, the drain per second
 * and the time left. update() stores the latest payload per kind together with its arrival time.
 * render drops any entry not refreshed within 2.6 seconds, so cards vanish unless payloads keep
 * arriving, and stacks the rest at the right edge. Logout clears the map so no cards carry into
 * the next session.
 */
package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.config.ProgressionClientConfig;
import fr.elnezo.tensuraprogression.network.FormHudPayload;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT)
public final class FormHud {

    /**
     * The payload paired with its client arrival time in milliseconds, used for expiry.
     */
    private record Entry(FormHudPayload payload, long at) {
    }

    /**
     * Keyed by kind, so a newer payload replaces the older one. The TreeMap draws cards in
     * ascending kind order.
     */
    private static final Map<Integer, Entry> ACTIVE = new TreeMap<>();

    /**
     * Stripe and title colour by kind; kinds at or past the end of the array use white.
     */
    private static final int[] COLORS = {0x000000, 0xFF6FCF, 0xFFD36A, 0xB07AE8, 0x71E397};

    private FormHud() {
    }

    static void update(FormHudPayload payload) {
        ACTIVE.put(payload.kind(), new Entry(payload, System.currentTimeMillis()));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Pruning runs before the visibility checks, so stale cards are removed even while the HUD
        // is hidden.
        ACTIVE.values().removeIf(e -> now - e.at() > 2600L);
        var mc = Minecraft.getInstance();
        if (ACTIVE.isEmpty() || mc.options.hideGui || mc.screen != null) {
            return;
        }
        if (!ProgressionClientConfig.formHud()) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        var nf = NumberFormat.getIntegerInstance(Locale.ROOT);
        int width = 132;
        int x = g.guiWidth() - width - 6;
        // Cards are 38 pixels apart, so starting 19 per card above the middle centres the stack:
        // two cards span from the middle minus 38 to the middle plus 38.
        int y = g.guiHeight() / 2 - ACTIVE.size() * 19;
        for (Entry e : ACTIVE.values()) {
            var p = e.payload();
            int color = p.kind() < COLORS.length ? COLORS[p.kind()] : 0xFFFFFF;
            // The ratio is capped at 1, and a max of zero or less gives an empty bar. Below 15
            // percent the bar and the text turn red.
            float ratio = p.max() <= 0 ? 0.0F : Math.min(1.0F, (float) p.magicule() / p.max());
            boolean low = ratio < 0.15F;
            g.fill(x, y, x + width, y + 34, 0xA0101814);
            g.fill(x, y, x + 2, y + 34, 0xFF000000 | color);
            g.drawString(font, Component.translatable("tensura_progression_addon.form.hud." + p.kind()),
                    x + 6, y + 3, 0xFF000000 | color, false);
            if (p.mastered()) {
                String star = "★";
                g.drawString(font, star, x + width - 4 - font.width(star), y + 3, 0xFFFFD36A, false);
            }
            int barEnd = x + width - 6;
            g.fill(x + 6, y + 14, barEnd, y + 18, 0xFF223029);
            int filled = x + 6 + Math.round((width - 12) * ratio);
            g.fill(x + 6, y + 14, filled, y + 18, low ? 0xFFFF6E6E : 0xFF6FB8FF);
            // Seconds left is magicule divided by drain, using integer division. A drain of zero
            // or less shows an infinity sign.
            String time = p.drain() <= 0 ? "∞" : clock(p.magicule() / Math.max(1, p.drain()));
            g.drawString(font, "-" + nf.format(p.drain()) + "/s · " + time, x + 6, y + 22,
                    low ? 0xFFFF9A9A : 0xFFB8CCC4, false);
            y += 38;
        }
    }

    /**
     * Formats seconds as hours plus zero-padded minutes from one hour up, and as m:ss below that:
     * 3725 gives 1h02 and 125 gives 2:05.
     */
    private static String clock(long total) {
        if (total >= 3600) {
            return String.format(Locale.ROOT, "%dh%02d", total / 3600, total % 3600 / 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
    }
}

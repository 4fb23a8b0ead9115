// Stand-in for Great Sage's LightFx: additive glow drawing helpers (no drawing in the stand-in).
package dev.dedek.greatsage.client;

import net.minecraft.client.gui.GuiGraphics;

public final class LightFx {
    private LightFx() {}

    static void beginAdditive() {}
    static void endAdditive(GuiGraphics graphics) {}
    static void glow(GuiGraphics graphics, float x, float y, float radius, int color, float alpha) {}
}

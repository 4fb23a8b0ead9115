// Stand-in for Great Sage's SageMenuScreen: the Sage wheel, its sections laid out on an ellipse (text only).
package dev.dedek.greatsage.client;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.jetbrains.annotations.Nullable;

public class SageMenuScreen extends Screen {
    private static final String[] SECTIONS = {"assess", "analysis", "skills", "status", "progress", "memory", "settings"};

    private final long openedAt = Util.getMillis();
    private long closingAt;
    private boolean capstoneReport;
    private @Nullable String question;
    private int selected = -1;
    private final float[] hover = new float[SECTIONS.length];

    public SageMenuScreen() { super(Component.translatableWithFallback("greatsage.menu", "Great Sage")); }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderMain(graphics, mouseX, mouseY, partialTick);
    }

    private void renderMain(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawCenteredString(font, title, width / 2, height / 2 - 4, 0xFFFFFFFF);
        for (int i = 0; i < SECTIONS.length; i++) {
            String label = label(i);
            float[] box = mainBox(i, label);
            boolean hovered = inside(box, mouseX, mouseY);
            hover[i] = approach(hover[i], hovered ? 1F : 0F);
            entryButton(graphics, box, label, hover[i], 0xFF, partialTick);
        }
    }

    private static String label(int section) { return Component.translatableWithFallback("greatsage.menu." + SECTIONS[section], SECTIONS[section]).getString(); }

    private static boolean inside(float[] box, double x, double y) { return box[0] <= x && x < box[0] + box[2] && box[1] <= y && y < box[1] + box[3]; }

    /** Position of spoke {@code index} on the wheel's ellipse (index 0 at the top). */
    private float[] orbit(int index, float partialTick) {
        float radius = Math.min(width, height) * 0.40F;
        float angle = (-90.0F + index * (360.0F / SECTIONS.length)) * Mth.DEG_TO_RAD;
        return new float[]{width / 2.0F + Mth.cos(angle) * radius * 1.25F, height / 2.0F + Mth.sin(angle) * radius * 0.78F};
    }

    /** The box {x, y, width, height} of the label drawn at spoke {@code index}. */
    private float[] mainBox(int index, String label) {
        float[] center = orbit(index, Util.getMillis() - openedAt);
        float w = font.width(label) + 12F, h = 16F;
        return new float[]{center[0] - w / 2F, center[1] - h / 2F, w, h};
    }

    private void entryButton(GuiGraphics graphics, float[] box, String label, float chosen, int alpha, float partialTick) {
        int color = (alpha << 24) | (chosen > 0.5F ? 0xFFFFA0 : 0xBFD4C9);
        graphics.drawString(font, label, box[0] + 6F, box[1] + 4F, color, true);
    }

    private float approach(float current, float target) { return current + (target - current) * 0.25F; }

    private boolean asking() { return question != null; }

    /** A left click on a section selects it. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || closingAt != 0L || capstoneReport || asking()) return super.mouseClicked(mouseX, mouseY, button);
        for (int i = 0; i < SECTIONS.length; i++) {
            if (inside(mainBox(i, label(i)), mouseX, mouseY)) {
                selected = i;
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        closingAt = Util.getMillis();
        super.onClose();
    }
}

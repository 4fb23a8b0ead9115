// Stand-in for Minecraft's EditBox: a text field holding a value, calling its responder on change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        // Unchanged text returns here without calling the responder, a check the real EditBox does
        // not make.
        if (next.equals(value)) return;
        this.value = next;
        if (responder != null) responder.accept(next);
    }

    public String getValue() { return value; }

    /** Appends typed text (capped at the max length). */
    public void insertText(String text) { setValue(value + text); }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; if (value.length() > maxLength) setValue(value.substring(0, maxLength)); }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setTextColor(int color) { this.textColor = color; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setVisible(boolean visible) { this.visible = visible; }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!isFocused() || !visible || Character.isISOControl(c)) return false;
        insertText(String.valueOf(c));
        return true;
    }

    /** Backspace (259) removes the last character. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !visible) return false;
        // Only backspace is handled, and it always removes the last character; the real EditBox
        // edits at its cursor and handles many more keys.
        if (keyCode == 259 && !value.isEmpty()) { setValue(value.substring(0, value.length() - 1)); return true; }
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean inside = visible && isMouseOver(mouseX, mouseY);
        setFocused(inside);
        return inside;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (value.isEmpty() && hint != null && !isFocused()) graphics.drawString(font, hint, getX(), getY(), textColor);
        else graphics.drawString(font, value, getX(), getY(), textColor);
    }
}

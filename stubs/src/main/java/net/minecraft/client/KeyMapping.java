// Stand-in for Minecraft's KeyMapping: a named key with a click counter the launcher presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMapping {
    /** Every mapping made, by name (the launcher's "key NAME" looks them up here). */
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = keyCode == -1 ? InputConstants.UNKNOWN : type.getOrCreate(keyCode);
        ALL.put(name, this);
    }

    public static KeyMapping byName(String name) { return ALL.get(name); }

    /** One press: counts a click (drained by consumeClick). */
    public void click() { clickCount++; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { this.isDown = down; }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
}

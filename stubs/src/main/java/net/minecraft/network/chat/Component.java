// Stand-in for Minecraft's Component: a text made of literal or translated parts with a style.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
    /** The text of this part alone (literal text or resolved translation), without siblings. */
    String getContentString();
    Style getStyle();
    List<Component> getSiblings();

    default String getString() {
        StringBuilder b = new StringBuilder(getContentString());
        for (Component c : getSiblings()) b.append(c.getString());
        return b.toString();
    }

    default MutableComponent copy() { return MutableComponent.copyOf(this); }
    default MutableComponent plainCopy() { return MutableComponent.copyOf(this).setStyle(Style.EMPTY); }
    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString(), getStyle()); }

    static MutableComponent literal(String text) { return MutableComponent.literalOf(text); }
    static MutableComponent empty() { return MutableComponent.literalOf(""); }
    static MutableComponent translatable(String key) { return MutableComponent.translatableOf(key, null, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.translatableOf(key, null, args); }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return MutableComponent.translatableOf(key, fallback, args); }
}

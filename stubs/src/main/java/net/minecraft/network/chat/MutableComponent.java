// Stand-in for Minecraft's MutableComponent: a Component whose style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    static MutableComponent literalOf(String text) { return new MutableComponent(text == null ? "null" : text, null, null, null); }
    static MutableComponent translatableOf(String key, String fallback, Object[] args) { return new MutableComponent(null, key, fallback, args == null ? new Object[0] : args); }

    static MutableComponent copyOf(Component c) {
        MutableComponent m = c instanceof MutableComponent mc ? new MutableComponent(mc.text, mc.key, mc.fallback, mc.args) : literalOf(c.getContentString());
        m.style = c.getStyle();
        m.siblings.addAll(c.getSiblings());
        return m;
    }

    /** The translation key, or null for literal text. */
    public String getKey() { return key; }

    @Override public String getContentString() {
        if (key == null) return text;
        String pattern = Language.getInstance().getOrDefault(key, fallback == null ? key : fallback);
        return format(pattern, args);
    }

    static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { out.append(c); continue; }
            char d = pattern.charAt(i + 1);
            if (d == '%') { out.append('%'); i++; continue; }
            if (d == 's') { out.append(arg(args, next++)); i++; continue; }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (j > i + 1 && j + 2 < pattern.length() + 1 && pattern.startsWith("$s", j)) {
                out.append(arg(args, Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                i = j + 1;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String arg(Object[] args, int i) {
        // A missing argument gives empty text in this stub, whereas Minecraft treats it as a
        // format error and shows the whole pattern unformatted.
        if (i < 0 || i >= args.length) return "";
        Object a = args[i];
        // Component arguments are flattened to plain strings and lose their style, whereas
        // Minecraft keeps them as styled parts.
        return a instanceof Component comp ? comp.getString() : String.valueOf(a);
    }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    /**
     * This stub replaces the whole style, whereas Minecraft's withStyle(Style) merges the given
     * style over the current one.
     */
    public MutableComponent withStyle(Style s) { this.style = s; return this; }
    public MutableComponent withStyle(ChatFormatting format) { this.style = style.applyFormat(format); return this; }
    public MutableComponent withStyle(ChatFormatting... formats) { this.style = style.applyFormats(formats); return this; }
    public MutableComponent withStyle(java.util.function.UnaryOperator<Style> op) { this.style = op.apply(style); return this; }
    public MutableComponent withColor(int rgb) { this.style = style.withColor(rgb); return this; }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String s) { return append(Component.literal(s)); }

    @Override public String toString() { return getString(); }
    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && java.util.Objects.equals(m.text, text) && java.util.Objects.equals(m.key, key)
            && java.util.Arrays.equals(m.args, args) && m.style.equals(style) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return java.util.Objects.hash(text, key, style, siblings); }
}

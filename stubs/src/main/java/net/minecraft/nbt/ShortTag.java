// Stand-in for Minecraft's ShortTag: one stored short.
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private final short data;
    private ShortTag(short data) { this.data = data; }
    /**
     * Builds a new tag on each call, unlike Minecraft, which caches values -128 to 1024.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public Number getAsNumber() { return data; }
}

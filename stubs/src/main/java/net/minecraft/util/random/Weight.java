// Stand-in for Minecraft's Weight: a positive int weight.
package net.minecraft.util.random;

public record Weight(int value) {
    public static Weight of(int value) { return new Weight(value); }
    public int asInt() { return value; }
}

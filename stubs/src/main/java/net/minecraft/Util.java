// Stand-in for Minecraft's Util: the clock helper the addon calls.
package net.minecraft;

public final class Util {
    private Util() {}
    /** Time the launcher lets pass (50 ms per tick), added to the real clock: its frames come faster than a player's. */
    private static long passed;
    public static long getMillis() { return System.nanoTime() / 1_000_000L + passed; }
    public static void pass(long millis) { passed += millis; }
}

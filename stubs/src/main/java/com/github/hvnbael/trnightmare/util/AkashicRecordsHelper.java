// Stand-in for TRNightmare's AkashicRecordsHelper: the memory-weapon checks the addon's mixin replaces.
package com.github.hvnbael.trnightmare.util;

import net.minecraft.server.level.ServerPlayer;

public final class AkashicRecordsHelper {
    private AkashicRecordsHelper() {}

    /** The placeholder requirement is not met in the stand-in (no Zagan data). */
    public static boolean zaganPlaceholderMet(ServerPlayer player) { return false; }

    /** Grants the memory weapon; the stand-in has no such weapon, so nothing is granted. */
    public static boolean grantMemoryWeapon(ServerPlayer player) { return false; }
}

// Stand-in for TrOrigins' OriginsStorages: the True Dragon storage kept per level.
package io.github.dranyas.trorigins.storage;

import java.util.Map;
import java.util.WeakHashMap;

import io.github.dranyas.trorigins.storage.trueDragon.ITrueDragon;
import net.minecraft.world.level.Level;

public final class OriginsStorages {
    private static final Map<Level, ITrueDragon> TRUE_DRAGONS = new WeakHashMap<>();

    private OriginsStorages() {}

    public static synchronized ITrueDragon getTrueDragonStorageFrom(Level level) { return TRUE_DRAGONS.computeIfAbsent(level, l -> new ITrueDragon()); }
}

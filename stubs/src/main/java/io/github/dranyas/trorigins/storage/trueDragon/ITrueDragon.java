// Stand-in for TrOrigins' ITrueDragon: which player owns each True Dragon element (world data).
package io.github.dranyas.trorigins.storage.trueDragon;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import io.github.dranyas.trorigins.race.true_dragon.DragonElement;
import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public class ITrueDragon {
    private final Map<DragonElement, UUID> owners = new EnumMap<>(DragonElement.class);
    private boolean dirty;

    public Map<DragonElement, UUID> getTrueDragonMap() { return owners; }
    public boolean isTrueDragon(DragonElement element) { return owners.containsKey(element); }
    public @Nullable UUID getOwner(DragonElement element) { return owners.get(element); }
    public void addTrueDragon(DragonElement element, UUID owner, MinecraftServer server) { owners.put(element, owner); }

    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
}

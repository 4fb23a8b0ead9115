// Stand-in for Minecraft's GameProfileCache: the profiles of players known to the server, by name and UUID.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class GameProfileCache {
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();

    public synchronized void add(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        byId.put(profile.getId(), profile);
    }

    /**
     * A name that is not cached gives empty here, while the game may also look the profile up
     * through the profile service.
     */
    public synchronized Optional<GameProfile> get(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT))); }
    public synchronized Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }
}

// Stand-in for the host mods' server-to-client sync: a client-side entity reads the host data of its server twin.
package io.github.manasmods.manascore.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class HostData {
    private static final Map<UUID, Entity> LEFT = new HashMap<>();
    private static final List<BiConsumer<Entity, Entity>> MOVERS = new ArrayList<>();

    static {
        // The mods keep a player's data across respawn (the clone) and relog (saved with the player).
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (PlayerEvent.Clone e) -> move(e.getOriginal(), e.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> LEFT.put(e.getEntity().getUUID(), e.getEntity()));
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (PlayerEvent.PlayerLoggedInEvent e) -> move(LEFT.remove(e.getEntity().getUUID()), e.getEntity()));
    }

    private HostData() {}

    /** A host storage map whose entry follows the player to its new object; reown points the entry at it. */
    public static <V> void carried(Map<? extends Entity, V> storages, BiConsumer<V, Entity> reown) {
        @SuppressWarnings("unchecked") Map<Entity, V> map = (Map<Entity, V>) storages;
        MOVERS.add((from, to) -> {
            V value = map.remove(from);
            if (value != null) {
                reown.accept(value, to);
                map.put(to, value);
            }
        });
    }

    private static synchronized void move(Entity from, Entity to) {
        if (from != null && from != to) for (BiConsumer<Entity, Entity> mover : MOVERS) mover.accept(from, to);
    }

    /**
     * The entity whose host data (skills, race, existence...) this entity shows: for a client-side entity the
     * server entity with the same UUID (client and server share one process), otherwise the entity itself.
     */
    public static Entity owner(Entity entity) {
        if (entity == null || entity.level() == null || !entity.level().isClientSide) return entity;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return entity;
        for (ServerLevel level : server.getAllLevels()) {
            Entity twin = level.getEntity(entity.getUUID());
            if (twin != null) return twin;
        }
        return entity;
    }
}

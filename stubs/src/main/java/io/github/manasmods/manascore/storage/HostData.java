// Stand-in for the host mods' server-to-client sync: a client-side entity reads the host data of its server twin.
package io.github.manasmods.manascore.storage;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class HostData {
    private HostData() {}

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

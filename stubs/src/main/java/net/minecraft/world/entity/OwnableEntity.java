// Stand-in for Minecraft's OwnableEntity: an entity with an owner UUID; the owner is looked up in its level.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public interface OwnableEntity {
    UUID getOwnerUUID();
    Level level();
    default LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        if (id == null || level() == null) return null;
        if (level() instanceof ServerLevel sl && sl.getEntity(id) instanceof LivingEntity l) return l;
        return level().getPlayerByUUID(id);
    }
}

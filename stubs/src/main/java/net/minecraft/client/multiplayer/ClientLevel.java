// Stand-in for Minecraft's ClientLevel: the client's view of a level. In this single-JVM stand-in it reads the
// server level it mirrors (entities, blocks, time), showing the client's own player in place of its server copy (same id).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final Level source;

    public ClientLevel(Level source) {
        super(source.dimension(), source.dimensionType(), source.registryAccess(), true);
        this.source = source;
    }

    /** The server level this view mirrors. */
    public Level source() { return source; }

    private Entity mine(Entity e) {
        LocalPlayer p = Minecraft.getInstance().player;
        return e != null && p != null && e != p && e.getId() == p.getId() ? p : e;
    }

    private final java.util.Map<Integer, net.minecraft.client.player.RemotePlayer> remotes = new java.util.HashMap<>();

    /** What the client draws: as getAllEntities, with other players drawn as client players (same id, UUID, place). */
    public Iterable<Entity> entitiesForRendering() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof net.minecraft.world.entity.player.Player p && !(p instanceof net.minecraft.client.player.AbstractClientPlayer)) {
                var r = remotes.computeIfAbsent(p.getId(), id -> new net.minecraft.client.player.RemotePlayer(this, p.getGameProfile()));
                r.setId(p.getId());
                r.setUUID(p.getUUID());
                r.moveTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
                e = r;
            }
            out.add(e);
        }
        return out;
    }

    @Override
    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : source.getAllEntities()) out.add(mine(e));
        return out;
    }

    @Override public Entity getEntity(int id) { return mine(source.getEntity(id)); }
    @Override public Entity getEntityByUuid(UUID id) { return mine(source.getEntityByUuid(id)); }
    @Override public BlockState getBlockState(BlockPos pos) { return source.getBlockState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return source.getBlockEntity(pos); }
    @Override public long getGameTime() { return source.getGameTime(); }
}

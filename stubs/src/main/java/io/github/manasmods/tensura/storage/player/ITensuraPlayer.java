// Stand-in for Tensura's ITensuraPlayer: a player's Tensura data (warp points, tracked evolution).
package io.github.manasmods.tensura.storage.player;

import java.util.ArrayList;
import java.util.List;

import io.github.manasmods.manascore.race.api.ManasRace;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ITensuraPlayer {
    private final List<WarpPoint> warpPoints = new ArrayList<>();
    private int maxWarpPoints = 10;
    private @Nullable ManasRace trackedEvolution;
    private boolean dirty;

    public List<WarpPoint> getWarpPoints() { return warpPoints; }
    public void addWarpPoint(String name, double x, double y, double z, ResourceKey<Level> dimension) {
        warpPoints.add(new WarpPoint(name, x, y, z, dimension));
    }
    public void removeWarpPoint(WarpPoint point) { warpPoints.remove(point); }
    public int getMaxWarpPoints() { return maxWarpPoints; }
    public void setMaxWarpPoints(int max) { this.maxWarpPoints = max; }

    public @Nullable ManasRace getTrackedEvolution() { return trackedEvolution; }
    public void setTrackedEvolution(@Nullable ManasRace race) { this.trackedEvolution = race; }

    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
}

/*
 * Adds a warp point at a structure found by the compass to the player's Tensura warp list, but
 * only when one of the player's learned skills can warp. add first calls canWarp, then refuses
 * dimensions with a ceiling. Next it deletes earlier compass-made points and checks the remaining
 * capacity. Finally it works out a surface height and stores the new point. Errors from the
 * Tensura API are caught and logged, so callers only ever see false or NONE instead of an
 * exception.
 */
package fr.elnezo.tensuraprogression.structure;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.subclass.ISpatialMovement;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.storage.player.WarpPoint;

import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Bridge to Tensura's spatial warp system. Every call is guarded: the structure
 * compass works without this bridge, just without warp points.
 */
public final class CompassWarp {
    /**
     * NONE covers both "the player cannot warp" and "the attempt failed"; FULL means the list is
     * at its maximum even after old compass points were removed; UNAVAILABLE means the dimension
     * has a ceiling.
     */
    public enum Result { NONE, ADDED, FULL, UNAVAILABLE }

    /**
     * Warp names starting with this prefix mark compass-made points, and add removes every one of
     * them, so each successful call leaves a single compass point in place of the earlier ones.
     */
    public static final String PREFIX = "\u00bb ";

    private CompassWarp() {
    }

    /**
     * Returns true at the first learned skill that implements ISpatialMovement and whose own
     * canWarp accepts this player; LinkageError also covers Tensura classes that fail to link at
     * runtime.
     */
    public static boolean canWarp(ServerPlayer player) {
        try {
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
                if (instance.getSkill() instanceof ISpatialMovement spatial && spatial.canWarp(instance, player)) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException | LinkageError failure) {
            TensuraProgressionAddon.LOGGER.debug("Spatial skill check failed", failure);
            return false;
        }
    }

    public static Result add(ServerPlayer player, ServerLevel level, BlockPos target, String name) {
        if (!canWarp(player)) {
            return Result.NONE;
        }
        if (level.dimensionType().hasCeiling()) {
            return Result.UNAVAILABLE;
        }
        try {
            ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);
            if (data == null) {
                return Result.NONE;
            }
            // Iterates over a copy so that removeWarpPoint can change the player's list during the
            // loop.
            for (WarpPoint point : List.copyOf(data.getWarpPoints())) {
                if (point.getName() != null && point.getName().startsWith(PREFIX)) {
                    data.removeWarpPoint(point);
                }
            }
            // Capacity is checked after the removals, so a compass point being replaced does not
            // count against the limit; markDirty still runs so those removals are saved even when
            // nothing is added.
            if (data.getWarpPoints().size() >= data.getMaxWarpPoints()) {
                data.markDirty();
                return Result.FULL;
            }
            int x = target.getX();
            int z = target.getZ();
            int y;
            // x >> 4 turns a block coordinate into a chunk coordinate (x = -17 gives -2). A loaded
            // chunk is read from its heightmap; otherwise the generator estimates the worldgen
            // surface plus one block without loading the chunk.
            if (level.hasChunk(x >> 4, z >> 4)) {
                y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            } else {
                y = level.getChunkSource().getGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                        level, level.getChunkSource().randomState()) + 1;
            }
            // The 0.5 offsets put the point at the centre of the target block column.
            data.addWarpPoint(PREFIX + name, x + 0.5D, y, z + 0.5D, level.dimension());
            data.markDirty();
            return Result.ADDED;
        } catch (RuntimeException | LinkageError failure) {
            TensuraProgressionAddon.LOGGER.warn("Could not add the compass warp point", failure);
            return Result.NONE;
        }
    }
}

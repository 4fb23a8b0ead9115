/*
 * Persists at most one EP threshold per player UUID in the overworld's saved data under
 * "tpa_pending_blessings", with no more than 4096 entries. get loads or creates the shared
 * instance. add and remove mark it dirty so it gets saved, and load goes through add, so saved
 * data obeys the same limits.
 */
package fr.elnezo.tensuraprogression.command;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** At most one pending blessing threshold per player. */
public final class PendingBlessings extends SavedData {
    private static final Factory<PendingBlessings> FACTORY =
            new Factory<>(PendingBlessings::new, PendingBlessings::load);

    /**
     * The LinkedHashMap keeps insertion order, so the saved list follows the order entries were
     * added.
     */
    private final Map<UUID, Double> thresholds = new LinkedHashMap<>();

    public static PendingBlessings get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(FACTORY, "tpa_pending_blessings");
    }

    /**
     * Returns null when no threshold is pending for the player.
     */
    public Double minimum(UUID player) { return thresholds.get(player); }

    /**
     * Rejects NaN, infinite and negative values, a second threshold for the same player, and any
     * entry once 4096 are stored. It returns false without changing anything.
     */
    public boolean add(UUID player, double minimum) {
        if (!Double.isFinite(minimum) || minimum < 0 || thresholds.containsKey(player) || thresholds.size() >= 4096) {
            return false;
        }
        thresholds.put(player, minimum);
        setDirty();
        return true;
    }

    public boolean remove(UUID player) {
        if (thresholds.remove(player) == null) return false;
        setDirty();
        return true;
    }

    public static PendingBlessings load(CompoundTag tag, HolderLookup.Provider ignoredRegistries) {
        PendingBlessings pending = new PendingBlessings();
        ListTag list = tag.getList("blessings", Tag.TAG_COMPOUND);
        // Reads at most 4096 entries. Entries without a UUID or a numeric minimum, or that add
        // rejects, are skipped silently.
        for (int i = 0; i < Math.min(list.size(), 4096); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.hasUUID("player") && entry.contains("minimum", Tag.TAG_ANY_NUMERIC)) {
                pending.add(entry.getUUID("player"), entry.getDouble("minimum"));
            }
        }
        // Cleared because each add call during loading marked the data dirty.
        pending.setDirty(false);
        return pending;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider ignoredRegistries) {
        ListTag list = new ListTag();
        thresholds.forEach((player, minimum) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("player", player);
            entry.putDouble("minimum", minimum);
            list.add(entry);
        });
        tag.put("blessings", list);
        return tag;
    }
}

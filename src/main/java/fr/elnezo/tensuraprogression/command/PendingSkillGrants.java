/*
 * Persists queued skill grants in the overworld's saved data under "tpa_pending_skill_grants",
 * grouped by player UUID and keyed by skill id. ConditionalSkillCommand adds grants for offline
 * targets, removes them on cancel or delivery, and reads them through forPlayer. The limits are
 * one grant per skill per player, 64 per player and 4096 in total. load goes through add, so saved
 * data obeys the same limits.
 */
package fr.elnezo.tensuraprogression.command;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class PendingSkillGrants extends SavedData {
    public record Grant(UUID player, ResourceLocation skill, double minimum) {}

    private static final Factory<PendingSkillGrants> FACTORY =
            new Factory<>(PendingSkillGrants::new, PendingSkillGrants::load);
    /**
     * Both map levels keep insertion order. remove drops inner maps that become empty, so a player
     * without grants has no key.
     */
    private final Map<UUID, Map<ResourceLocation, Grant>> grants = new LinkedHashMap<>();

    public static PendingSkillGrants get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(FACTORY, "tpa_pending_skill_grants");
    }

    /**
     * Returns an unmodifiable snapshot, or an empty list for an unknown player, so callers may
     * remove grants while iterating it.
     */
    public List<Grant> forPlayer(UUID player) {
        return List.copyOf(grants.getOrDefault(player, Map.of()).values());
    }

    public boolean add(UUID player, ResourceLocation skill, double minimum) {
        // The total is summed over all players on each call. A duplicate skill for the same player
        // returns false instead of overwriting the stored minimum.
        if (!Double.isFinite(minimum) || minimum < 0 || forPlayer(player).size() >= 64
                || grants.values().stream().mapToInt(Map::size).sum() >= 4096
                || grants.getOrDefault(player, Map.of()).containsKey(skill)) return false;
        grants.computeIfAbsent(player, ignored -> new LinkedHashMap<>()).put(skill, new Grant(player, skill, minimum));
        setDirty();
        return true;
    }

    public boolean remove(UUID player, ResourceLocation skill) {
        Map<ResourceLocation, Grant> playerGrants = grants.get(player);
        if (playerGrants == null || playerGrants.remove(skill) == null) return false;
        // Drops the empty inner map so forPlayer and save see no leftover player entry.
        if (playerGrants.isEmpty()) grants.remove(player);
        setDirty();
        return true;
    }

    public static PendingSkillGrants load(CompoundTag tag, HolderLookup.Provider ignoredRegistries) {
        PendingSkillGrants result = new PendingSkillGrants();
        ListTag list = tag.getList("grants", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(list.size(), 4096); i++) {
            CompoundTag entry = list.getCompound(i);
            // tryParse returns null for a malformed id, and such an entry is skipped together with
            // entries that lack a UUID or a numeric minimum.
            ResourceLocation skill = ResourceLocation.tryParse(entry.getString("skill"));
            if (entry.hasUUID("player") && skill != null && entry.contains("minimum", Tag.TAG_ANY_NUMERIC)) {
                result.add(entry.getUUID("player"), skill, entry.getDouble("minimum"));
            }
        }
        // Cleared because each add call during loading marked the data dirty.
        result.setDirty(false);
        return result;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider ignoredRegistries) {
        ListTag list = new ListTag();
        grants.values().forEach(playerGrants -> playerGrants.values().forEach(grant -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("player", grant.player());
            entry.putString("skill", grant.skill().toString());
            entry.putDouble("minimum", grant.minimum());
            list.add(entry);
        }));
        tag.put("grants", list);
        return tag;
    }
}

/*
 * Keeps each player's arena record, their best horde count and their boss win count, keyed by UUID
 * in saved data held by the overworld's data storage, and turns it into ranked text rows. get
 * returns the stored instance, creating it through FACTORY, whose load rebuilds the map from the
 * "entries" list that save writes in the same shape. recordHorde and recordBossWin replace the
 * player's entry and call setDirty so the next world save writes the change. top sorts a copy of
 * the values and leaves the map untouched.
 */
package fr.elnezo.tensuraprogression.arena;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class Leaderboard extends SavedData {
    public record Entry(String name, int hordeBest, int bossWins) {}

    private final Map<UUID, Entry> entries = new HashMap<>();

    private static final SavedData.Factory<Leaderboard> FACTORY = new SavedData.Factory<>(
            Leaderboard::new,
            Leaderboard::load,
            null);

    public static Leaderboard get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "tensura_progression_addon_leaderboard");
    }

    private static Leaderboard load(CompoundTag tag, HolderLookup.Provider provider) {
        Leaderboard board = new Leaderboard();
        // TAG_COMPOUND is the NBT compound type id, so list elements of any other type are not read.
        ListTag list = tag.getList("entries", Tag.TAG_COMPOUND);
        // Elements without an "id" UUID are skipped; a missing name, horde or wins key reads as
        // the NBT default, an empty string or 0.
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.getCompound(i);
            if (c.hasUUID("id")) {
                board.entries.put(c.getUUID("id"), new Entry(c.getString("name"),
                        c.getInt("horde"), c.getInt("wins")));
            }
        }
        return board;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        entries.forEach((id, e) -> {
            CompoundTag c = new CompoundTag();
            c.putUUID("id", id);
            c.putString("name", e.name());
            c.putInt("horde", e.hordeBest());
            c.putInt("wins", e.bossWins());
            list.add(c);
        });
        tag.put("entries", list);
        return tag;
    }

    public void recordHorde(ServerPlayer player, int count) {
        // The name is taken from the game profile on every call, so a renamed player shows the
        // latest name; the horde value keeps the maximum, so a best of 12 followed by a count of 9
        // stays 12.
        Entry current = entries.getOrDefault(player.getUUID(), new Entry(player.getGameProfile().getName(), 0, 0));
        entries.put(player.getUUID(), new Entry(player.getGameProfile().getName(),
                Math.max(current.hordeBest(), count), current.bossWins()));
        setDirty();
    }

    public void recordBossWin(ServerPlayer player) {
        Entry current = entries.getOrDefault(player.getUUID(), new Entry(player.getGameProfile().getName(), 0, 0));
        // The horde best is carried over unchanged and the win count rises by one, starting from 0
        // for a new player.
        entries.put(player.getUUID(), new Entry(player.getGameProfile().getName(), current.hordeBest(), current.bossWins() + 1));
        setDirty();
    }

    public List<String> top(int limit) {
        List<Entry> sorted = new ArrayList<>(entries.values());
        // Highest horde best comes first, and ties go to more boss wins: (20,1), (20,3), (15,9)
        // sorts to (20,3), (20,1), (15,9); exact ties keep HashMap iteration order.
        sorted.sort(Comparator.comparingInt(Entry::hordeBest).reversed()
                .thenComparing(Comparator.comparingInt(Entry::bossWins).reversed()));
        List<String> rows = new ArrayList<>();
        // A limit above the entry count is clamped, and a limit of zero or below returns an empty
        // list.
        for (int i = 0; i < Math.min(limit, sorted.size()); i++) {
            Entry e = sorted.get(i);
            // Each row is "name|horde|wins", for example "name|20|3", so a caller splitting on "|"
            // gets three fields unless the name itself contains "|".
            rows.add(e.name() + "|" + e.hordeBest() + "|" + e.bossWins());
        }
        return rows;
    }
}

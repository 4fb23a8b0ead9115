/*
 * Stores per-player progression values in NBT, inside a "PlayerPersisted" compound of the player's
 * persistent data, under a sub-compound named by ROOT_KEY. Every accessor goes through root, which
 * returns the live nested tag, so writes to it change the player's data directly. Seal counters
 * are ints kept separately for each difficulty tier and keyed by the tier id.
 */
package fr.elnezo.tensuraprogression.progress;

import fr.elnezo.tensuraprogression.quest.QuestDifficulty;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * NBT-backed per-player progression data, stored under the persisted player data.
 */
public final class PlayerProgressData {
    public static final String ROOT_KEY = "tensura_progression_addon";

    private PlayerProgressData() {
    }

    /**
     * getCompound hands back a detached empty tag when the key is missing, so each level is put
     * back into its parent; without that, writes to a new player's root would be lost.
     */
    public static CompoundTag root(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", persisted);
        }
        CompoundTag root = persisted.getCompound(ROOT_KEY);
        if (!persisted.contains(ROOT_KEY)) {
            persisted.put(ROOT_KEY, root);
        }
        return root;
    }

    public static int seals(ServerPlayer player, QuestDifficulty difficulty) {
        return root(player).getInt(sealKey(difficulty));
    }

    public static void addSeals(ServerPlayer player, QuestDifficulty difficulty, int amount) {
        if (amount <= 0) {
            return;
        }
        CompoundTag root = root(player);
        String key = sealKey(difficulty);
        // Non-positive amounts are ignored above; if the sum wraps past Integer.MAX_VALUE, the
        // negative result is stored as 0.
        root.putInt(key, Math.max(0, root.getInt(key) + amount));
    }

    /**
     * A zero or negative amount succeeds without changing anything; when seals are short the count
     * is left untouched and false is returned, e.g. holding 3 and consuming 2 leaves 1.
     */
    public static boolean consumeSeals(ServerPlayer player, QuestDifficulty difficulty, int amount) {
        if (amount <= 0) {
            return true;
        }
        CompoundTag root = root(player);
        String key = sealKey(difficulty);
        int current = root.getInt(key);
        if (current < amount) {
            return false;
        }
        root.putInt(key, current - amount);
        return true;
    }

    private static String sealKey(QuestDifficulty difficulty) {
        return "quest_seals_" + difficulty.id();
    }
}

/*
 * Reads and writes the true-dragon ownership map held in the overworld's storage, where each
 * element maps to the UUID of its owning player. Element names come in as lowercase strings and
 * are turned into enum constants by uppercasing. assign runs check and a race test first, then
 * writes the entry and confirms it through isOwner. check returns an empty string when a claim is
 * allowed, and a reason code otherwise.
 */
package fr.elnezo.tensuraprogression.dragon;

import io.github.dranyas.trorigins.race.true_dragon.DragonElement;
import io.github.dranyas.trorigins.storage.OriginsStorages;
import io.github.dranyas.trorigins.storage.trueDragon.ITrueDragon;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Bridge to TrOrigins' true-dragon storage. */
final class OriginsDragonBridge {
    private OriginsDragonBridge() {}

    /**
     * The name is uppercased with the root locale, so the lowercase form that elementOf returns
     * maps back to the same constant. A name with no matching constant makes valueOf throw
     * IllegalArgumentException, and nothing here catches it.
     */
    private static DragonElement type(String element) {
        return DragonElement.valueOf(element.toUpperCase(Locale.ROOT));
    }

    static String check(ServerPlayer player, String element) {
        ITrueDragon storage = OriginsStorages.getTrueDragonStorageFrom(player.getServer().overworld());
        // The owner test runs first, so a player who already holds any element gets
        // "already_owner" even when the requested element is also taken.
        if (storage.getTrueDragonMap().containsValue(player.getUUID()))
            return "already_owner";
        return storage.isTrueDragon(type(element)) ? "occupied" : "";
    }

    static String elementOf(ServerPlayer player) {
        // Linear scan that returns the first element whose owner matches the player, lowercased,
        // or the empty string if the player owns none.
        for (Map.Entry<DragonElement, UUID> entry : OriginsStorages.getTrueDragonStorageFrom(player.getServer().overworld())
                .getTrueDragonMap().entrySet()) {
            if (player.getUUID().equals(entry.getValue()))
                return entry.getKey().name().toLowerCase(Locale.ROOT);
        }
        return "";
    }

    static boolean isOwner(ServerPlayer player, String element) {
        return player.getUUID().equals(OriginsStorages.getTrueDragonStorageFrom(player.getServer().overworld()).getOwner(type(element)));
    }

    static boolean assign(ServerPlayer player, String element) {
        if (!check(player, element).isEmpty())
            return false;
        if (!DragonEvolution.TARGET.toString().equals(DragonEvolution.race(player)))
            return false;
        ITrueDragon storage = OriginsStorages.getTrueDragonStorageFrom(player.getServer().overworld());
        storage.addTrueDragon(type(element), player.getUUID(), player.getServer());
        storage.markDirty();
        // Reads the storage back instead of trusting addTrueDragon, so false is returned if the
        // write did not take effect.
        return isOwner(player, element);
    }
}

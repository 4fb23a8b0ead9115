// Stand-in for Tensura's TensuraStats: the count of bosses each player has defeated.
package io.github.manasmods.tensura.registry;

import io.github.manasmods.manascore.storage.HostData;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;

public final class TensuraStats {
    private static final Map<Player, Integer> BOSS_DEFEATED = new WeakHashMap<>();
    static { HostData.carried(BOSS_DEFEATED, (v, e) -> {}); }

    private TensuraStats() {}

    public static synchronized int getBossDefeated(Player player) { return BOSS_DEFEATED.getOrDefault(player, 0); }
    public static synchronized void setBossDefeated(Player player, int count) { BOSS_DEFEATED.put(player, count); }
}

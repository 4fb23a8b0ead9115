// Stand-in for Great Sage's SageProgress: each player's Sage rank and the skill ids the Sage has seen.
package dev.dedek.greatsage.server;

import io.github.manasmods.manascore.storage.HostData;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class SageProgress {
    /** Tiers in rank order: rank 0 allows common, 1 extra, 2 unique. */
    private static final List<String> TIERS = List.of("common", "extra", "unique");
    private static final Map<ServerPlayer, Integer> RANK = new WeakHashMap<>();
    private static final Map<ServerPlayer, Set<String>> SEEN = new WeakHashMap<>();
    static { HostData.carried(RANK, (v, e) -> {}); HostData.carried(SEEN, (v, e) -> {}); }

    private SageProgress() {}

    public static synchronized int rank(ServerPlayer player) { return RANK.getOrDefault(player, 0); }
    public static synchronized void setRank(ServerPlayer player, int rank) { RANK.put(player, rank); }

    /** Whether the player's rank reaches the tier (unknown tiers are never allowed). */
    public static boolean rankAllowed(ServerPlayer player, String tier) {
        int needed = TIERS.indexOf(tier);
        return needed >= 0 && rank(player) >= needed;
    }

    /** Records skill ids the Sage saw for the player. */
    public static synchronized void sawSkills(ServerPlayer player, List<String> skillIds) {
        SEEN.computeIfAbsent(player, p -> new LinkedHashSet<>()).addAll(skillIds);
    }

    public static synchronized Set<String> seenSkills(ServerPlayer player) { return Set.copyOf(SEEN.getOrDefault(player, Set.of())); }
}

// Stand-in for Tensura's TensuraStats: the count of bosses each player has defeated.
package io.github.manasmods.tensura.registry;

import io.github.manasmods.manascore.storage.HostData;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class TensuraStats {
    /** The boss creatures (the common entity tag c:bosses). */
    public static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("c", "bosses"));
    private static final Map<Entity, Integer> BOSS_DEFEATED = new WeakHashMap<>();
    static { HostData.carried(BOSS_DEFEATED, (v, e) -> {}); }

    private TensuraStats() {}

    public static synchronized int getBossDefeated(Player player) { return BOSS_DEFEATED.getOrDefault(HostData.owner(player), 0); }
    public static synchronized void setBossDefeated(Player player, int count) { BOSS_DEFEATED.put(HostData.owner(player), count); }

    /** A death that stands: a boss killed by a player counts for that player. */
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().getType().is(BOSSES) && event.getSource().getEntity() instanceof Player player)
            setBossDefeated(player, getBossDefeated(player) + 1);
    }
}

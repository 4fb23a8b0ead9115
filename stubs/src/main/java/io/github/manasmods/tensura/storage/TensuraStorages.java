// Stand-in for Tensura's TensuraStorages: the Tensura data kept per entity (existence, abilities, player data).
package io.github.manasmods.tensura.storage;

import io.github.manasmods.manascore.storage.HostData;
import java.util.Map;
import java.util.WeakHashMap;

import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class TensuraStorages {
    private static final Map<Entity, IExistence> EXISTENCE = new WeakHashMap<>();
    private static final Map<Entity, IAbility> ABILITY = new WeakHashMap<>();
    private static final Map<Entity, ITensuraPlayer> PLAYER = new WeakHashMap<>();

    static {
        HostData.carried(EXISTENCE, (v, e) -> {});
        HostData.carried(ABILITY, (v, e) -> {});
        HostData.carried(PLAYER, (v, e) -> {});
    }

    private TensuraStorages() {}

    /** The entity's existence data; a new one starts with magicule and aura at the entity's maxima. */
    public static synchronized IExistence getExistenceFrom(Entity entity) {
        return EXISTENCE.computeIfAbsent(HostData.owner(entity), e -> e instanceof LivingEntity living
                ? new IExistence(EnergyHelper.getMaxMagicule(living), EnergyHelper.getMaxAura(living))
                : new IExistence(0, 0));
    }

    public static synchronized IAbility getAbilityFrom(Entity entity) { return ABILITY.computeIfAbsent(HostData.owner(entity), e -> new IAbility()); }

    public static synchronized ITensuraPlayer getPlayerDataFrom(Player player) { return PLAYER.computeIfAbsent(HostData.owner(player), e -> new ITensuraPlayer()); }
}

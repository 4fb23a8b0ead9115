// Stand-in for Tensura's TensuraCustomData: the keys of Tensura's data registries (keyed by entity type id).
package io.github.manasmods.tensura.registry.data;

import io.github.manasmods.tensura.data.existence.EntityExistenceData;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TensuraCustomData {
    private TensuraCustomData() {}

    public static final ResourceKey<Registry<EntityExistenceData>> ENTITY_EXISTENCE =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("tensura", "entity_existence"));
    /** Spawn weight of each otherworlder entity type. */
    public static final ResourceKey<Registry<Integer>> OTHERWORLDER_SPAWN_DISTRIBUTION =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("tensura", "otherworlder_spawn_distribution"));
}

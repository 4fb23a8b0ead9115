// Stand-in for Tensura's TensuraEntityTags: tags of the entity type registry.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/**
 * Makes entity type tag keys in the tensura namespace.
 */
public final class TensuraEntityTags {
    private TensuraEntityTags() {}

    public static final TagKey<EntityType<?>> NO_ENERGY_DRAIN = tag("no_energy_drain");
    public static final TagKey<EntityType<?>> NO_EP_PLUNDER = tag("no_ep_plunder");

    private static TagKey<EntityType<?>> tag(String name) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", name));
    }
}

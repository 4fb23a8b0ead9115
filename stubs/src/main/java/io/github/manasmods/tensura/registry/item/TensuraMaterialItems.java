// Stand-in for Tensura's material items that the addon names by id (registered in BuiltInRegistries.ITEM).
package io.github.manasmods.tensura.registry.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class TensuraMaterialItems {
    public static final Item DRAGON_ESSENCE = register("dragon_essence");
    public static final Item ELEMENTAL_ESSENCE = register("elemental_essence");
    public static final Item ELEMENT_CORE_WIND = register("element_core_wind");
    public static final Item ELEMENT_CORE_FIRE = register("element_core_fire");
    public static final Item ELEMENT_CORE_WATER = register("element_core_water");
    public static final Item ELEMENT_CORE_EARTH = register("element_core_earth");
    public static final Item ELEMENT_CORE_SPACE = register("element_core_space");

    private TensuraMaterialItems() {}

    private static Item register(String id) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("tensura", id), new Item(new Item.Properties()));
    }
}

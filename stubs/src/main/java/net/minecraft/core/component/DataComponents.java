// Stand-in for Minecraft's DataComponents: the item data component types the addon uses.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.LodestoneTracker;

/**
 * Only these two component types are registered here, unlike Minecraft's DataComponents, which
 * registers many more.
 */
public final class DataComponents {
    private DataComponents() {}

    private static <T> DataComponentType<T> register(String id) {
        // Types made here carry no codecs, unlike Minecraft's, which are built with serialization
        // codecs.
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, id, new DataComponentType<T>());
    }

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<LodestoneTracker> LODESTONE_TRACKER = register("lodestone_tracker");
}

// Stand-in for Minecraft's DefaultAttributes: entity type -> attribute supplier, filled by EntityAttributeCreationEvent (put) and read when an entity is made.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    /** The live table: the launcher hands it to EntityAttributeCreationEvent so the event's puts land here. */
    public static Map<EntityType<?>, AttributeSupplier> suppliers() { return SUPPLIERS; }
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) { return SUPPLIERS.get(type); }
    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
}

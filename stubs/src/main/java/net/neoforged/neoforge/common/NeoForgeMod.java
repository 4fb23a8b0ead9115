// Stand-in for NeoForgeMod: the NeoForge attributes this addon uses, registered in BuiltInRegistries.ATTRIBUTE.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class NeoForgeMod {
    /** Above 0 the player may fly as in creative. */
    public static final Holder<Attribute> CREATIVE_FLIGHT = register("creative_flight", 0.0, 0.0, 1.0);
    public static final Holder<Attribute> SWIM_SPEED = register("swim_speed", 1.0, 0.0, 1024.0);

    private NeoForgeMod() { }

    private static Holder<Attribute> register(String name, double def, double min, double max) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath("neoforge", name),
                new RangedAttribute("neoforge." + name, def, min, max).setSyncable(true));
    }
}

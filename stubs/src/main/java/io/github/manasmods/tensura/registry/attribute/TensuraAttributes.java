// Stand-in for Tensura's TensuraAttributes: the energy and chant attributes, registered in the attribute registry.
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class TensuraAttributes {
    private TensuraAttributes() {}

    public static final Holder<Attribute> MAX_MAGICULE = register("max_magicule", 0, 1.0E15);
    public static final Holder<Attribute> MAX_AURA = register("max_aura", 0, 1.0E15);
    /** A cast-speed multiplier; 1 is normal speed. */
    public static final Holder<Attribute> CHANT_SPEED = register("chant_speed", 1, 1024);

    private static Holder<Attribute> register(String name, double defaultValue, double max) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath("tensura", name),
                new RangedAttribute("attribute.tensura." + name, defaultValue, 0, max));
    }
}

// Stand-in for Tensura's TensuraSoundEvents: the sounds the addon plays, registered in the sound registry.
package io.github.manasmods.tensura.registry.sound;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class TensuraSoundEvents {
    private TensuraSoundEvents() {}

    public static final Supplier<SoundEvent> ENERGY_DRAIN = register("energy_drain");

    private static Supplier<SoundEvent> register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", name);
        SoundEvent sound = Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        return () -> sound;
    }
}

// Stand-in for NeoForge's RegisterEvent: mod-bus event (posted once by the launcher) in which deferred entries enter the registries.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    /** Puts the value under id into the registry of that key (BuiltInRegistries.getOrCreate). */
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation id, Supplier<? extends T> value) {
        Registry.register(BuiltInRegistries.getOrCreate(registryKey), id, value.get());
    }
}

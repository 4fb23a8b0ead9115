// Stand-in for Minecraft's RegistryAccess: all registries (built-in and data ones share one space here).
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The single registry space of this stand-in: every lookup goes to BuiltInRegistries (created empty on first use). */
    RegistryAccess BUILTIN = new RegistryAccess() {};

    @SuppressWarnings("unchecked")
    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return (Registry<E>) BuiltInRegistries.getOrCreate((ResourceKey) key);
    }

    default <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) { return Optional.of(registryOrThrow(key)); }

    @Override default <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) { return registry(key); }
}

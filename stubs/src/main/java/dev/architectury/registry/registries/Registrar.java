// Stand-in for Architectury's Registrar: a view on a registry (lookups by id and value).
package dev.architectury.registry.registries;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;

public class Registrar<T> {
    private final Registry<T> registry;

    public Registrar(Registry<T> registry) { this.registry = registry; }

    public @Nullable T get(ResourceLocation id) { return registry.get(id); }
    public @Nullable ResourceLocation getId(T value) { return registry.getKey(value); }
    public Set<ResourceLocation> getIds() { return registry.keySet(); }
    /**
     * Architectury's register takes a Supplier and returns a RegistrySupplier; this stub registers
     * and returns the value at once.
     */
    public <R extends T> R register(ResourceLocation id, R value) { return Registry.register(registry, id, value); }
    public boolean isIn(TagKey<T> tag, T value) { return registry.isInTag(tag, value); }
}

// Stand-in for NeoForge's DeferredHolder: one entry of a DeferredRegister; get() creates the value once from its supplier.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private Supplier<? extends T> factory;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
            ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    void bind(Supplier<? extends T> factory) { this.factory = factory; }

    /** The registered value; created from the supplier on first call (before or at registration). */
    @Override
    public T get() {
        if (value == null && factory != null) {
            value = factory.get();
            factory = null;
        }
        return value;
    }

    @Override
    public R value() { return get(); }

    @Override
    public boolean isBound() { return get() != null; }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    public ResourceLocation getId() { return key.location(); }

    public ResourceKey<R> getKey() { return key; }
}

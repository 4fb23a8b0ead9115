// Stand-in for Minecraft's Registry: a map-backed registry (id <-> value, keys, holders, tags).
package net.minecraft.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    public static final ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");

    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Runnable bootstrap;
    private boolean bootstrapped;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    /**
     * @param defaultKey the id whose value get() returns for unknown ids (as the game's defaulted registries do), or null
     * @param bootstrap run once before the first lookup, e.g. to load the class whose fields register the vanilla entries
     */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey, Runnable bootstrap) {
        this.key = key;
        this.defaultKey = defaultKey;
        this.bootstrap = bootstrap;
    }

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null, null); }

    private void boot() {
        if (bootstrapped) return;
        bootstrapped = true;
        if (bootstrap != null) bootstrap.run();
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.registerHolder(id, value);
        return value;
    }
    public static <V, T extends V> T register(Registry<V> registry, String id, T value) { return register(registry, ResourceLocation.parse(id), value); }
    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) { return register(registry, key.location(), value); }
    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) { return registry.registerHolder(id, value); }

    /** Registers (or binds an unbound holder of) the value under the id and returns its holder. */
    public synchronized Holder.Reference<T> registerHolder(ResourceLocation id, T value) {
        Holder.Reference<T> ref = byId.get(id);
        if (ref == null) {
            ref = new Holder.Reference<>(this, ResourceKey.create(key, id), value);
            byId.put(id, ref);
        } else {
            if (ref.isBound()) byValue.remove(ref.value());
            ref.bind(value);
        }
        // The game also rejects a value already under another id; here its key moves to this id,
        // yet the old id still gives it.
        if (value != null) byValue.put(value, ref);
        return ref;
    }

    /**
     * For an unknown value this gives null even with a default id; the game's defaulted registries
     * give that id.
     */
    public ResourceLocation getKey(T value) { boot(); Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.key().location(); }

    public T get(ResourceLocation id) {
        boot();
        if (id == null) return defaultValue();
        Holder.Reference<T> r = byId.get(id);
        return r != null && r.isBound() ? r.value() : defaultValue();
    }
    public T get(ResourceKey<T> key) { return key == null ? defaultValue() : get(key.location()); }

    private T defaultValue() {
        if (defaultKey == null) return null;
        Holder.Reference<T> r = byId.get(defaultKey);
        return r != null && r.isBound() ? r.value() : null;
    }

    public Optional<T> getOptional(ResourceLocation id) { boot(); Holder.Reference<T> r = byId.get(id); return r != null && r.isBound() ? Optional.of(r.value()) : Optional.empty(); }
    public Optional<T> getOptional(ResourceKey<T> key) { return getOptional(key.location()); }
    public boolean containsKey(ResourceLocation id) { boot(); Holder.Reference<T> r = byId.get(id); return r != null && r.isBound(); }
    public boolean containsKey(ResourceKey<T> key) { return containsKey(key.location()); }
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { boot(); Holder.Reference<T> r = byId.get(id); return r != null && r.isBound() ? Optional.of(r) : Optional.empty(); }
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) { return getHolder(key.location()); }
    public Holder<T> wrapAsHolder(T value) { boot(); Holder.Reference<T> r = byValue.get(value); return r != null ? r : Holder.direct(value); }

    public Set<ResourceLocation> keySet() { boot(); return Collections.unmodifiableSet(byId.keySet()); }
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        boot();
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        for (Holder.Reference<T> r : byId.values()) if (r.isBound()) m.put(r.key(), r.value());
        return m.entrySet();
    }
    public Stream<T> stream() { boot(); return byId.values().stream().filter(Holder.Reference::isBound).map(Holder.Reference::value); }
    public Stream<Holder.Reference<T>> holders() { boot(); return byId.values().stream().filter(Holder.Reference::isBound); }
    public int size() { return (int) stream().count(); }
    @Override public Iterator<T> iterator() { return stream().collect(Collectors.toList()).iterator(); }

    /** Puts values into a tag (as the game's data tags would). */
    @SafeVarargs public final void addToTag(TagKey<T> tag, T... values) {
        tags.computeIfAbsent(tag, t -> Collections.newSetFromMap(new IdentityHashMap<>())).addAll(java.util.Arrays.asList(values));
    }
    public boolean isInTag(TagKey<T> tag, T value) { boot(); Set<T> s = tags.get(tag); return s != null && s.contains(value); }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}

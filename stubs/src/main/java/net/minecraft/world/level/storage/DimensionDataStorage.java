// Stand-in for Minecraft's DimensionDataStorage: a level's saved data by name (one instance per name), kept in memory.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Map<String, CompoundTag> saved = new LinkedHashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) { this.registries = registries; }

    /** The data under this name: the live instance, else loaded from what save() kept, else a new one from the factory. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData live = cache.get(name);
        if (live != null) return (T) live;
        CompoundTag tag = saved.get(name);
        if (tag == null) return null;
        T data = factory.deserializer().apply(tag.getCompound("data"), registries);
        cache.put(name, data);
        return data;
    }

    public synchronized void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry to NBT (kept in memory) and clears its dirty flag. */
    public synchronized void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            saved.put(name, root);
            data.setDirty(false);
        });
    }

    /** Forgets the live instances so the next get loads them back from what save() wrote. */
    public synchronized void unloadAll() { cache.clear(); }
}

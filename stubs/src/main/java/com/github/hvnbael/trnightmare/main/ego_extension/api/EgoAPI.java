// Stand-in for TRNightmare's EgoAPI: the egos (personality + optional name) each entity carries.
package com.github.hvnbael.trnightmare.main.ego_extension.api;

import io.github.manasmods.manascore.storage.HostData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.github.hvnbael.trnightmare.registry.main.PersonalityRegistry.Personality;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

public final class EgoAPI {
    private static final Map<Entity, EgoStorage> STORAGES = new WeakHashMap<>();
    static { HostData.carried(STORAGES, (v, e) -> {}); }

    private EgoAPI() {}

    public static synchronized EgoStorage getFrom(Entity entity) { return STORAGES.computeIfAbsent(HostData.owner(entity), e -> new EgoStorage()); }

    public static final class EgoStorage {
        private final List<EgoInstance> egos = new ArrayList<>();

        /** The live list of egos. */
        public List<EgoInstance> getEgos() { return egos; }
    }

    public static final class EgoInstance {
        private final Personality ego;
        private @Nullable String name;

        public EgoInstance(Personality ego, @Nullable String name) { this.ego = ego; this.name = name; }

        public Personality getEgo() { return ego; }
        public @Nullable String getName() { return name; }
        public void setName(@Nullable String name) { this.name = name; }
        public boolean hasName() { return name != null && !name.isBlank(); }
    }
}

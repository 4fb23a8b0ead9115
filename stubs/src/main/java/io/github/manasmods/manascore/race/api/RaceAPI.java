// Stand-in for ManasCore's RaceAPI: the race registry and each entity's race storage.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.storage.HostData;
import java.util.Map;
import java.util.WeakHashMap;

import com.github.hvnbael.trnightmare.main.races.dragonrace.DivineDragonLordRace;
import dev.architectury.registry.registries.Registrar;
import io.github.dranyas.trorigins.race.true_dragon.TrueDragonRace;
import io.github.manasmods.manascore.race.impl.RaceStorage;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class RaceAPI {
    private static final ResourceKey<Registry<ManasRace>> KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "races"));
    private static final Registrar<ManasRace> REGISTRAR = new Registrar<>(BuiltInRegistries.getOrCreate(KEY));
    private static final Map<Entity, RaceStorage> STORAGES = new WeakHashMap<>();
    static { HostData.carried(STORAGES, RaceStorage::setOwner); }

    static {
        // The host mods' own races that the addon names.
        REGISTRAR.register(ResourceLocation.fromNamespaceAndPath("trorigins", "true_dragon"), new TrueDragonRace());
        // ManasCore's own RaceAPI registers none of these races, since the host mods build on
        // ManasCore and each registers its races itself; this stub instead fills the registry, and
        // adds the evolution requirements, when the class first loads.
        REGISTRAR.register(ResourceLocation.fromNamespaceAndPath("trnightmare", "divine_dragon_lord"), new DivineDragonLordRace());
        // One lineage of Tensura's races, each evolution with its requirements and their weights.
        REGISTRAR.register(ResourceLocation.fromNamespaceAndPath("tensura", "human"), new DefaultRace(ManasRace.Difficulty.EASY, "tensura:enlightened_human"));
        DefaultRace enlightened = REGISTRAR.register(ResourceLocation.fromNamespaceAndPath("tensura", "enlightened_human"),
                new DefaultRace(ManasRace.Difficulty.INTERMEDIATE, "tensura:saint"));
        enlightened.getEvolutionRequirements(null, null).put(new EvolutionRequirement.EPRequirement(40_000), 50F);
        enlightened.getEvolutionRequirements(null, null).put(new EvolutionRequirement.BossRequirement(1), 50F);
        DefaultRace saint = REGISTRAR.register(ResourceLocation.fromNamespaceAndPath("tensura", "saint"), new DefaultRace(ManasRace.Difficulty.HARD));
        saint.getEvolutionRequirements(null, null).put(new EvolutionRequirement.EPRequirement(400_000), 60F);
        saint.getEvolutionRequirements(null, null).put(new EvolutionRequirement.BossRequirement(3), 40F);
    }

    private RaceAPI() {}

    public static ResourceKey<Registry<ManasRace>> getRaceRegistryKey() { return KEY; }
    public static Registrar<ManasRace> getRaceRegistry() { return REGISTRAR; }
    public static synchronized RaceStorage getRaceFrom(Entity entity) { return STORAGES.computeIfAbsent(HostData.owner(entity), RaceStorage::new); }
}

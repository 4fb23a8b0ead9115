// Stand-in for Tensura's entity type registry: the host mobs the addon names by id (tensura:orc, ...), as plain monsters,
// two of the host's magic entities, and the host's data for them (existence EP, otherworlder spawns, bosses).
package io.github.manasmods.tensura.registry.entity;

import java.util.List;
import io.github.manasmods.tensura.data.existence.EntityExistenceData;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.registry.TensuraStats;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class TensuraEntityTypes {
    /** A host mob with no behaviour of its own. */
    public static class HostMob extends Monster {
        public HostMob(EntityType<? extends HostMob> type, Level level) { super(type, level); }
    }

    /** A host spell field (a prison, a storm...): an entity that stays where it was cast. */
    public static class SpellField extends Entity {
        public SpellField(EntityType<? extends SpellField> type, Level level) { super(type, level); }
    }

    private static boolean registered;

    private TensuraEntityTypes() {}

    /** Puts the host mobs into the entity type registry (the launcher calls it when registries fill), with their data. */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        // id, min and max magicule, min and max aura (Tensura's entity_existence data)
        Object[][] mobs = {{"orc", 500, 1000, 500, 1000}, {"orc_lord", 20_000, 30_000, 20_000, 30_000},
                {"orc_disaster", 200_000, 300_000, 200_000, 300_000}, {"direwolf", 1000, 2000, 1000, 2000}, {"hound_dog", 300, 600, 300, 600},
                {"charybdis", 1_000_000, 2_000_000, 1_000_000, 2_000_000}, {"ifrit", 100_000, 150_000, 50_000, 100_000},
                {"hinata_sakaguchi", 500_000, 1_000_000, 1_000_000, 1_500_000}, {"shogo_taguchi", 20_000, 40_000, 20_000, 40_000},
                {"kyoya_tachibana", 20_000, 40_000, 20_000, 40_000}, {"kirara_mizutani", 10_000, 20_000, 10_000, 20_000}};
        Registry<EntityExistenceData> existence = BuiltInRegistries.getOrCreate(TensuraCustomData.ENTITY_EXISTENCE);
        for (Object[] mob : mobs) {
            String id = (String) mob[0];
            Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", id),
                    EntityType.Builder.<HostMob>of(HostMob::new, MobCategory.MONSTER).sized(0.6F, 1.95F).build(id));
            Registry.register(existence, ResourceLocation.fromNamespaceAndPath("tensura", id),
                    new EntityExistenceData((int) mob[1], (int) mob[2], (int) mob[3], (int) mob[4]));
        }
        // The otherworlders' spawn weights (Tensura's otherworlder_spawn_distribution data).
        Registry<Integer> otherworlders = BuiltInRegistries.getOrCreate(TensuraCustomData.OTHERWORLDER_SPAWN_DISTRIBUTION);
        Registry.register(otherworlders, ResourceLocation.fromNamespaceAndPath("tensura", "shogo_taguchi"), 12);
        Registry.register(otherworlders, ResourceLocation.fromNamespaceAndPath("tensura", "kyoya_tachibana"), 10);
        Registry.register(otherworlders, ResourceLocation.fromNamespaceAndPath("tensura", "kirara_mizutani"), 8);
        // The bosses whose kills Tensura's statistic counts.
        for (String id : List.of("minecraft:ender_dragon", "minecraft:wither", "tensura:orc_disaster", "tensura:charybdis", "tensura:ifrit", "tensura:hinata_sakaguchi"))
            BuiltInRegistries.ENTITY_TYPE.addToTag(TensuraStats.BOSSES, BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id)));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingDeathEvent.class, TensuraStats::onDeath);
        // A magic projectile and a spell field of the host's magic.
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "fire_bolt"),
                EntityType.Builder.<TensuraProjectile>of(TensuraProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F).build("fire_bolt"));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "water_prison"),
                EntityType.Builder.<SpellField>of(SpellField::new, MobCategory.MISC).sized(3F, 3F).build("water_prison"));
        // The host's magic entities register their types when their classes load: load them here too.
        for (Class<?> c : List.of(io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity.class,
                io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile.class,
                io.github.manasmods.tensura.entity.magic.beam.GluttonyMistProjectile.class))
            try { Class.forName(c.getName(), true, c.getClassLoader()); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }
}

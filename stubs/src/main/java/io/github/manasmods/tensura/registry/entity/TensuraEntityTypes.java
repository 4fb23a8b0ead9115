// Stand-in for Tensura's entity type registry: the host mobs the addon names by id (tensura:orc, ...), as plain monsters.
package io.github.manasmods.tensura.registry.entity;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public final class TensuraEntityTypes {
    /** A host mob with no behaviour of its own. */
    public static class HostMob extends Monster {
        public HostMob(EntityType<? extends HostMob> type, Level level) { super(type, level); }
    }

    private static boolean registered;

    private TensuraEntityTypes() {}

    /** Puts the host mobs into the entity type registry (the launcher calls it when registries fill). */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        for (String id : List.of("orc", "orc_lord", "orc_disaster", "direwolf", "hound_dog", "charybdis", "ifrit", "hinata_sakaguchi"))
            Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", id),
                    EntityType.Builder.<HostMob>of(HostMob::new, MobCategory.MONSTER).sized(0.6F, 1.95F).build(id));
        // The host's magic entities register their types when their classes load: load them here too.
        for (Class<?> c : List.of(io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity.class,
                io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile.class,
                io.github.manasmods.tensura.entity.magic.beam.GluttonyMistProjectile.class))
            try { Class.forName(c.getName(), true, c.getClassLoader()); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }
}

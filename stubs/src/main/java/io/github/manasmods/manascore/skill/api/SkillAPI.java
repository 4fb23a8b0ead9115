// Stand-in for ManasCore's SkillAPI: the skill registry and each entity's skill storage.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.storage.HostData;
import java.util.Map;
import java.util.WeakHashMap;

import com.github.hvnbael.trnightmare.main.ultimates.AsmodeusSkill;
import com.github.hvnbael.trnightmare.main.ultimates.AstralLightSkill;
import com.github.hvnbael.trnightmare.main.ultimates.BeelzebuthSkill;
import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.unique.GluttonySkill;
import io.github.manasmods.tensura.ability.skill.unique.GourmetSkill;
import io.github.manasmods.tensura.ability.skill.unique.LustSkill;
import io.github.manasmods.tensura.ability.skill.unique.PredatorSkill;
import io.github.manasmods.tensura.ability.skill.unique.StarvedSkill;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class SkillAPI {
    private static final ResourceKey<Registry<ManasSkill>> KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "skills"));
    private static final Registrar<ManasSkill> REGISTRAR = new Registrar<>(BuiltInRegistries.getOrCreate(KEY));
    private static final Map<Entity, SkillStorage> STORAGES = new WeakHashMap<>();
    static { HostData.carried(STORAGES, SkillStorage::setOwner); }

    static {
        // The host mods' own skills that the addon names (Tensura's unique skills, TRNightmare's ultimates).
        REGISTRAR.register(id("tensura", "predator"), new PredatorSkill());
        REGISTRAR.register(id("tensura", "gluttony"), new GluttonySkill());
        REGISTRAR.register(id("tensura", "starved"), new StarvedSkill());
        REGISTRAR.register(id("tensura", "gourmet"), new GourmetSkill());
        REGISTRAR.register(id("tensura", "lust"), new LustSkill());
        REGISTRAR.register(id("trnightmare", "asmodeus"), new AsmodeusSkill());
        REGISTRAR.register(id("trnightmare", "astral_light"), new AstralLightSkill());
        REGISTRAR.register(id("trnightmare", "beelzebuth"), new BeelzebuthSkill());
        // Tensura's Hero Haki (granted by the hero ritual): a plain extra skill here.
        REGISTRAR.register(id("tensura", "hero_haki"), new io.github.manasmods.tensura.ability.skill.Skill(io.github.manasmods.tensura.ability.skill.Skill.SkillType.EXTRA));
        // Tensura's Spatial Motion: a skill that can warp (the structure compass adds warp points for it).
        REGISTRAR.register(id("tensura", "spatial_motion"), new io.github.manasmods.tensura.ability.skill.extra.SpatialMotionSkill());
        // A Battlewill art of Tensura's (the Battlewill trial teaches one).
        REGISTRAR.register(id("tensura", "aura_sword"), new io.github.manasmods.tensura.ability.battlewill.Battlewill());
    }

    private static ResourceLocation id(String namespace, String path) { return ResourceLocation.fromNamespaceAndPath(namespace, path); }

    private SkillAPI() {}

    public static ResourceKey<Registry<ManasSkill>> getSkillRegistryKey() { return KEY; }
    public static Registrar<ManasSkill> getSkillRegistry() { return REGISTRAR; }
    public static synchronized SkillStorage getSkillsFrom(Entity entity) { return STORAGES.computeIfAbsent(HostData.owner(entity), SkillStorage::new); }
}

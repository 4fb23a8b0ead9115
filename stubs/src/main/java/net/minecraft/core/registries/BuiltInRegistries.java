// Stand-in for Minecraft's BuiltInRegistries: the registries, each a plain map-backed Registry.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> ALL = new ConcurrentHashMap<>();

    private BuiltInRegistries() {}

    /** Loads a class by name (its static fields register the vanilla entries); absent classes are skipped. */
    private static Runnable load(String className) {
        // Entries come into being only by loading the listed classes here, unlike Minecraft's
        // bootstrap, and a missing class is skipped silently, leaving its registry empty.
        return () -> {
            try {
                // The names load in order, so if one class is absent, any names after it in the
                // list are not loaded either.
                for (String name : className.split(",")) Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // nothing to bootstrap
            }
        };
    }

    private static <T> Registry<T> make(ResourceKey<Registry<T>> key, String defaultId, String bootstrapClass) {
        Registry<T> r = new Registry<>(key, defaultId == null ? null : ResourceLocation.withDefaultNamespace(defaultId), bootstrapClass == null ? null : load(bootstrapClass));
        ALL.put(key.location(), r);
        return r;
    }

    public static final Registry<Block> BLOCK = make(Registries.BLOCK, "air", "net.minecraft.world.level.block.Blocks");
    /**
     * The item registry also loads a mod's item class here, which Minecraft's item registry does
     * not do.
     */
    public static final Registry<Item> ITEM = make(Registries.ITEM, "air", "net.minecraft.world.item.Items,io.github.manasmods.tensura.registry.item.TensuraMaterialItems");
    public static final Registry<EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE, "pig", "net.minecraft.world.entity.EntityType");
    public static final Registry<MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT, null, "net.minecraft.world.effect.MobEffects");
    public static final Registry<Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE, null, "net.minecraft.world.entity.ai.attributes.Attributes");
    public static final Registry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT, null, "net.minecraft.sounds.SoundEvents");
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE, null, "net.minecraft.core.particles.ParticleTypes");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = make(Registries.BLOCK_ENTITY_TYPE, null, null);
    public static final Registry<MenuType<?>> MENU = make(Registries.MENU, null, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB, null, "net.minecraft.world.item.CreativeModeTabs");
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = make(Registries.DATA_COMPONENT_TYPE, null, "net.minecraft.core.component.DataComponents");
    public static final Registry<StructureType<?>> STRUCTURE_TYPE = make(Registries.STRUCTURE_TYPE, null, null);
    public static final Registry<StructurePieceType> STRUCTURE_PIECE = make(Registries.STRUCTURE_PIECE, null, null);

    /** The registry for a key: a built-in one above, or one made empty on first use (data and mod registries). */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> getOrCreate(ResourceKey<? extends Registry<T>> key) {
        // Minecraft's BuiltInRegistries has no such method; here an unknown key yields a new empty
        // registry instead of no registry.
        return (Registry<T>) ALL.computeIfAbsent(key.location(), id -> new Registry<>(key));
    }
}

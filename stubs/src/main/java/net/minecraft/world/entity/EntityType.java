// Stand-in for Minecraft's EntityType: a factory with category and size; vanilla types used by the addon are registered in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Unlike the game's registrations, none of these sets a client tracking range, so each keeps
     * the builder default of 5 where the game's player uses 32. Only the player sets an eye
     * height, so the zombie's eye sits at 1.95 × 0.85 = 1.6575 rather than 1.74.
     */
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).noSummon().sized(0.6F, 1.8F).eyeHeight(1.62F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<Vex> VEX = register("vex", Builder.<Vex>of(Vex::new, MobCategory.MONSTER).fireImmune().sized(0.4F, 0.8F));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = register("zombie", Builder.<net.minecraft.world.entity.monster.Zombie>of(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Bat> BAT = register("bat", Builder.<Bat>of(Bat::new, MobCategory.AMBIENT).sized(0.5F, 0.9F));
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", Builder.<EnderDragon>of(EnderDragon::new, MobCategory.MONSTER).fireImmune().sized(16.0F, 8.0F));

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private boolean canSummon = true;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune, int clientTrackingRange, String descriptionId) {
        this.factory = factory; this.category = category; this.dimensions = dimensions;
        this.fireImmune = fireImmune; this.clientTrackingRange = clientTrackingRange; this.descriptionId = descriptionId;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), builder.build(id));
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }
    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
    }

    /** Creates the entity named by the tag's "id", loads it from the tag, and passes it (and its "Passengers") through fn. */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> fn) {
        Optional<Entity> made = create(tag, level);
        if (made.isEmpty()) return null;
        Entity entity = fn.apply(made.get());
        if (entity == null) return null;
        if (tag.contains("Passengers")) {
            var list = tag.getList("Passengers", 10);
            for (int i = 0; i < list.size(); i++) {
                Entity p = loadEntityRecursive(list.getCompound(i), level, fn);
                // Passengers mount without force here; Minecraft's loader calls
                // startRiding(entity, true).
                if (p != null) p.startRiding(entity);
            }
        }
        return entity;
    }
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        Optional<EntityType<?>> type = by(tag);
        if (type.isEmpty()) return Optional.empty();
        Entity e = type.get().create(level);
        if (e == null) return Optional.empty();
        e.load(tag);
        return Optional.of(e);
    }
    public static Optional<EntityType<?>> by(CompoundTag tag) { return byString(tag.getString("id")); }

    public T create(Level level) { return factory == null ? null : factory.create(this, level); }
    /** Makes the entity at the block position (centred, random yaw), finalizes a mob's spawn, then runs the configurator; does not add it to the level. */
    public T create(ServerLevel level, Consumer<T> configurator, BlockPos pos, MobSpawnType spawnType, boolean shouldOffsetY, boolean shouldOffsetYMore) {
        T e = create(level);
        if (e == null) return null;
        // The Y offset is a fixed 1.0 here and shouldOffsetYMore is ignored, whereas Minecraft
        // derives the offset from the collision shapes at the position.
        e.moveTo(pos.getX() + 0.5, pos.getY() + (shouldOffsetY ? 1.0 : 0.0), pos.getZ() + 0.5, Mth.wrapDegrees(level.random.nextFloat() * 360.0F), 0.0F);
        if (e instanceof Mob mob) {
            mob.yHeadRot = mob.yBodyRot = mob.getYRot();
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), spawnType, null);
            // Tensura records how a mob was spawned in its existence data when the spawn is finalized.
            io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(mob).setSpawnType(spawnType);
        }
        if (configurator != null) configurator.accept(e);
        return e;
    }
    /** create(...) and add to the level; returns the entity, or null when it could not be made or added. */
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType spawnType) {
        T e = create(level, null, pos, spawnType, false, false);
        // Minecraft returns the entity even when adding fails, and adds its passengers too; this
        // returns null and adds only the entity.
        return e != null && level.addFreshEntity(e) ? e : null;
    }
    public Holder<EntityType<?>> builtInRegistryHolder() { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this); }
    public boolean is(TagKey<EntityType<?>> tag) { return builtInRegistryHolder().is(tag); }
    public boolean is(Holder<EntityType<?>> holder) { return holder.value() == this; }
    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean fireImmune() { return fireImmune; }
    public boolean canSummon() { return canSummon; }
    public int clientTrackingRange() { return clientTrackingRange; }
    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = getKey(this);
            descriptionId = key == null ? "entity.unregistered" : "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public String toShortString() { ResourceLocation k = getKey(this); return k == null ? "unregistered" : k.getPath(); }
    @Override public String toString() { ResourceLocation k = getKey(this); return k == null ? "EntityType[unregistered]" : k.toString(); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private boolean canSummon = true;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((t, l) -> null, category); }
        public Builder<T> sized(float width, float height) { this.dimensions = EntityDimensions.scalable(width, height); return this; }
        public Builder<T> eyeHeight(float eye) { this.dimensions = dimensions.withEyeHeight(eye); return this; }
        public Builder<T> fireImmune() { this.fireImmune = true; return this; }
        public Builder<T> clientTrackingRange(int range) { this.clientTrackingRange = range; return this; }
        /**
         * Ignored here; Minecraft's builder stores the update interval.
         */
        public Builder<T> updateInterval(int ticks) { return this; }
        public Builder<T> noSummon() { canSummon = false; return this; }
        /**
         * Ignored here; Minecraft's builder marks the type as not saved.
         */
        public Builder<T> noSave() { return this; }
        public EntityType<T> build(String id) { EntityType<T> t = new EntityType<>(factory, category, dimensions, fireImmune, clientTrackingRange, null); t.canSummon = canSummon; return t; }
    }
}

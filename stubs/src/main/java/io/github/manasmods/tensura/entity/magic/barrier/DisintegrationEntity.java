// Stand-in for Tensura's DisintegrationEntity: the disintegration pillar that damages what it holds.
package io.github.manasmods.tensura.entity.magic.barrier;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

/**
 * Registers a 1×1 misc entity type on class load; dealDamage just uses the inherited projectile
 * damage.
 */
public class DisintegrationEntity extends TensuraProjectile {
    public static final EntityType<DisintegrationEntity> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("tensura", "disintegration"),
            EntityType.Builder.<DisintegrationEntity>of(DisintegrationEntity::new, MobCategory.MISC).sized(1F, 1F).build("disintegration"));

    public DisintegrationEntity(EntityType<? extends DisintegrationEntity> type, Level level) { super(type, level); }

    public DisintegrationEntity(Level level, LivingEntity owner) {
        this(TYPE, level);
        setOwner(owner);
    }

    @Override
    public boolean dealDamage(Entity target) { return super.dealDamage(target); }
}

// Stand-in for TRNightmare's BeelzebuthBlackHoleEntity: Beelzebuth's black hole, which devours what it pulls in.
package com.github.hvnbael.trnightmare.main.entity.beam;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class BeelzebuthBlackHoleEntity extends TensuraProjectile {
    public static final EntityType<BeelzebuthBlackHoleEntity> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "beelzebuth_black_hole"),
            EntityType.Builder.<BeelzebuthBlackHoleEntity>of(BeelzebuthBlackHoleEntity::new, MobCategory.MISC).sized(3F, 3F).build("beelzebuth_black_hole"));

    public BeelzebuthBlackHoleEntity(EntityType<? extends BeelzebuthBlackHoleEntity> type, Level level) { super(type, level); }

    /** Devouring kills the target with the hole's damage. */
    public void devourTarget(LivingEntity target, LivingEntity owner) { dealDamage(target); }
}

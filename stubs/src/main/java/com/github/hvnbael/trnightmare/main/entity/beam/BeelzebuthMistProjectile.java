// Stand-in for TRNightmare's BeelzebuthMistProjectile: Beelzebuth's devouring mist.
package com.github.hvnbael.trnightmare.main.entity.beam;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class BeelzebuthMistProjectile extends PredatorMistProjectile {
    public static final EntityType<BeelzebuthMistProjectile> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "beelzebuth_mist"),
            EntityType.Builder.<BeelzebuthMistProjectile>of(BeelzebuthMistProjectile::new, MobCategory.MISC).sized(1F, 1F).build("beelzebuth_mist"));

    public BeelzebuthMistProjectile(EntityType<? extends BeelzebuthMistProjectile> type, Level level) { super(type, level); }

    @Override
    public void devourTarget(LivingEntity target, LivingEntity owner) { super.devourTarget(target, owner); }

    @Override
    public boolean canDevour(ManasSkillInstance instance, float power) { return super.canDevour(instance, power); }
}

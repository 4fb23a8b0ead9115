// Stand-in for Tensura's GluttonyMistProjectile: the Gluttony variant of the devouring mist.
package io.github.manasmods.tensura.entity.magic.beam;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

/**
 * Registers a 1×1 misc entity type on class load and devours exactly as the Predator mist does.
 */
public class GluttonyMistProjectile extends PredatorMistProjectile {
    public static final EntityType<GluttonyMistProjectile> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("tensura", "gluttony_mist"),
            EntityType.Builder.<GluttonyMistProjectile>of(GluttonyMistProjectile::new, MobCategory.MISC).sized(1F, 1F).build("gluttony_mist"));

    public GluttonyMistProjectile(EntityType<? extends GluttonyMistProjectile> type, Level level) { super(type, level); }

    @Override
    public void devourTarget(LivingEntity target, LivingEntity owner) { super.devourTarget(target, owner); }
}

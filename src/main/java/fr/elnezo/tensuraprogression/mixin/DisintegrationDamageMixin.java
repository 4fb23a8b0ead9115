/*
 * Changes how a disintegration barrier entity damages targets when its persistent data carries the
 * multi-stage flag. Living targets are sent through the three-argument dealDamage with the
 * entity's own damage and a multiplier of 1.0. This replaces the result of the one-argument path.
 */
package fr.elnezo.tensuraprogression.mixin;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DisintegrationEntity.class, remap = false)
public abstract class DisintegrationDamageMixin extends TensuraProjectile {
    /**
     * Needed only so the class compiles as a TensuraProjectile subclass. The raw cast passes the
     * wildcard entity type to the super constructor.
     */
    protected DisintegrationDamageMixin(EntityType<? extends Projectile> type, Level level) {
        super((EntityType) type, level);
    }

    /** Nova multi-stage : les cibles vivantes passent par dealDamage avec multiplicateur 1.0. */
    @Inject(method = "dealDamage(Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void tensuraProgression$stagedDamage(Entity target, CallbackInfoReturnable<Boolean> cir) {
        // Non-living targets, and entities without the flag, fall through to the original
        // dealDamage.
        if (target instanceof LivingEntity && this.getPersistentData()
                .getBoolean("tensura_progression_addon_multi_stage")) {
            cir.setReturnValue(this.dealDamage(target, this.getDamage(), 1.0F));
        }
    }
}

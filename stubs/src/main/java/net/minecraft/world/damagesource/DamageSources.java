// Stand-in for Minecraft's DamageSources: makes DamageSources from damage_type keys (a type missing from the registry is registered on first use).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSources {
    private final Registry<DamageType> registry;

    public DamageSources() { this.registry = BuiltInRegistries.getOrCreate(Registries.DAMAGE_TYPE); }
    public DamageSources(net.minecraft.core.RegistryAccess access) { this.registry = access.registryOrThrow(Registries.DAMAGE_TYPE); }

    /**
     * A missing key is registered here with its path as message id and 0.1 exhaustion; Minecraft
     * throws instead, and ids such as inFire differ from the path.
     */
    public Holder<DamageType> holder(ResourceKey<DamageType> key) {
        return registry.getHolder(key)
                .orElseGet(() -> registry.registerHolder(key.location(), new DamageType(key.location().getPath())));
    }
    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }
    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(holder(key), entity); }
    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(holder(key), direct, causing); }

    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource indirectMagic(Entity direct, Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource inFire() { return source(DamageTypes.IN_FIRE); }
    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }
    public DamageSource starve() { return source(DamageTypes.STARVE); }
    /**
     * Always the explosion type here; Minecraft switches to player_explosion when both entities
     * are given.
     */
    public DamageSource explosion(Entity direct, Entity causing) { return source(DamageTypes.EXPLOSION, direct, causing); }
    public DamageSource thorns(Entity entity) { return source(DamageTypes.THORNS, entity); }
    public DamageSource at(ResourceKey<DamageType> key, Vec3 pos) { return new DamageSource(holder(key), pos); }
}

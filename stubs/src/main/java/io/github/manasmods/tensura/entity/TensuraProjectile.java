// Stand-in for Tensura's TensuraProjectile: a skill projectile that keeps its skill, damage, size and lifetime.
package io.github.manasmods.tensura.entity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class TensuraProjectile extends Projectile {
    public enum Element { FLAME, WATER, WIND, EARTH, SPACE, DARKNESS, LIGHT, HOLY }

    private @Nullable ManasSkillInstance skill;
    private @Nullable Element element;
    private float damage, size, visualSize, height;
    private double mpCost;
    private int life, age;

    public TensuraProjectile(EntityType<? extends TensuraProjectile> type, Level level) { super(type, level); }

    public @Nullable ManasSkillInstance getSkill() { return skill; }
    public void setSkill(@Nullable ManasSkillInstance skill) { this.skill = skill; }
    public @Nullable Element getElement() { return element; }
    public void setElement(@Nullable Element element) { this.element = element; }
    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }
    public float getSize() { return size; }
    public void setSize(float size) { this.size = size; }
    /** The drawn size: grows by a tenth of the size per tick of age until it reaches the size. */
    public float getVisualSize() { return visualSize; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }
    public double getMpCost() { return mpCost; }
    public void setMpCost(double mpCost) { this.mpCost = mpCost; }
    public int getLife() { return life; }
    public void setLife(int life) { this.life = life; }
    public int getAge() { return age; }

    /** Hits the target with the projectile's damage. */
    public boolean dealDamage(Entity target) { return dealDamage(target, getDamage(), 1.0F); }

    /** Hits the target with damage × multiplier, caused by this projectile and its owner. */
    public boolean dealDamage(Entity target, float damage, float multiplier) {
        DamageSource source = damageSources().indirectMagic(this, getOwner());
        return target.hurt(source, damage * multiplier);
    }

    /** Ages the projectile; it is removed when its life (if any) is over. */
    @Override
    public void tick() {
        super.tick();
        age++;
        visualSize = Math.min(size, visualSize + size / 10F);
        if (life > 0 && age >= life) discard();
    }
}

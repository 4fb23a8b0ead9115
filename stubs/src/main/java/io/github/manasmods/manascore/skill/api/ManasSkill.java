// Stand-in for ManasCore's ManasSkill: a registered skill whose callbacks subclasses override.
package io.github.manasmods.manascore.skill.api;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public class ManasSkill {
    public ManasSkillInstance createDefaultInstance() { return new ManasSkillInstance(this); }

    public @Nullable ResourceLocation getRegistryName() { return SkillAPI.getSkillRegistry().getId(this); }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return id == null ? Component.literal(getClass().getSimpleName())
                : Component.translatableWithFallback(id.getNamespace() + ".skill." + id.getPath(), id.toString());
    }

    public double getMaxMastery() { return 100.0; }

    public int getModes(ManasSkillInstance instance) { return 1; }
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        int modes = Math.max(1, instance.getModes());
        return Math.floorMod(currentMode + (reverse ? -1 : 1), modes);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity entity) { return true; }
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {}
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {}
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {}
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {}
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {}
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {}
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {}
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {}
    public void removeAttributeModifiers(ManasSkillInstance instance, LivingEntity entity, int mode) {}
}

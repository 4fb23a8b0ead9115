// Stand-in for ManasCore's ManasSkillInstance: one entity's copy of a skill (tag, mastery, cooldowns, timer, toggle).
package io.github.manasmods.manascore.skill.api;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

/**
 * Holds one skill's per-owner state: an NBT tag made on the first getOrCreateTag call, mastery, a
 * cooldown per mode (unset modes read 0), a remove time where -1 means permanent, and toggle and
 * dirty flags. All four setters mark the instance dirty, but decreaseCoolDowns does not.
 * addMasteryPoint caps mastery at the maximum and calls onSkillMastered only on the step that
 * reaches it. The callbacks forward to the ManasSkill with this instance as the first argument.
 */
public class ManasSkillInstance {
    private final ManasSkill skill;
    private @Nullable CompoundTag tag;
    private double mastery;
    private final Map<Integer, Integer> coolDowns = new HashMap<>();
    private int removeTime = -1;
    private boolean toggled;
    private boolean dirty;

    public ManasSkillInstance(ManasSkill skill) { this.skill = skill; }

    public ManasSkill getSkill() { return skill; }
    public @Nullable ResourceLocation getSkillId() { return skill.getRegistryName(); }
    public boolean is(TagKey<ManasSkill> tagKey) { return SkillAPI.getSkillRegistry().isIn(tagKey, skill); }

    public @Nullable CompoundTag getTag() { return tag; }
    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public double getMastery() { return mastery; }
    public void setMastery(double mastery) { this.mastery = mastery; markDirty(); }
    public double getMaxMastery() { return skill.getMaxMastery(); }
    public boolean isMastered(LivingEntity entity) { return mastery >= getMaxMastery(); }
    public void addMasteryPoint(LivingEntity entity) {
        if (isMastered(entity)) return;
        setMastery(Math.min(getMaxMastery(), mastery + 1));
        if (isMastered(entity)) skill.onSkillMastered(this, entity);
    }

    public int getCoolDown(int mode) { return coolDowns.getOrDefault(mode, 0); }
    public void setCoolDown(int coolDown, int mode) { coolDowns.put(mode, coolDown); markDirty(); }
    public boolean onCoolDown(int mode) { return getCoolDown(mode) > 0; }
    /** Counts every mode's cooldown down by one (the storage calls it once a second). */
    public void decreaseCoolDowns() { coolDowns.replaceAll((mode, left) -> Math.max(0, left - 1)); }

    public int getRemoveTime() { return removeTime; }
    public void setRemoveTime(int removeTime) { this.removeTime = removeTime; markDirty(); }
    public boolean isTemporarySkill() { return removeTime != -1; }

    public boolean isToggled() { return toggled; }
    public void setToggled(boolean toggled) { this.toggled = toggled; markDirty(); }

    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    public void resetDirty() { dirty = false; }

    public int getModes() { return skill.getModes(this); }
    public boolean canInteractSkill(LivingEntity entity) { return skill.canInteractSkill(this, entity); }
    public boolean canActivateSkill(LivingEntity entity, int mode) { return skill.canActivateSkill(this, entity, mode); }

    public void onPressed(LivingEntity entity, int keyNumber, int mode) { skill.onPressed(this, entity, keyNumber, mode); }
    public boolean onHeld(LivingEntity entity, int heldTicks, int mode) { return skill.onHeld(this, entity, heldTicks, mode); }
    public void onRelease(LivingEntity entity, int heldTicks, int keyNumber, int mode) { skill.onRelease(this, entity, heldTicks, keyNumber, mode); }
    public void onToggleOn(LivingEntity entity) { skill.onToggleOn(this, entity); }
    public void onToggleOff(LivingEntity entity) { skill.onToggleOff(this, entity); }
    public void onTick(LivingEntity entity) { skill.onTick(this, entity); }
    public void onLearnSkill(LivingEntity entity) { skill.onLearnSkill(this, entity); }
    public void onForgetSkill(LivingEntity entity) { skill.onForgetSkill(this, entity); }
    public void removeAttributeModifiers(LivingEntity entity, int mode) { skill.removeAttributeModifiers(this, entity, mode); }
}

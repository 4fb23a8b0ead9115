// Stand-in for ManasCore's SkillStorage: the skills one entity has learned, with their instances.
package io.github.manasmods.manascore.skill.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps one entity's learned skills in insertion order, and also every skill it has ever learned,
 * so that UNLOCK_SKILL listeners are told whether this is the first time. handleSkillPress sets a
 * held-tick count of 0, which handleSkillHeld requires and then advances; handleSkillRelease
 * removes the count, using 0 if it is absent. An event result of false stops the step it guards.
 * tick runs toggled skills, lowers cooldowns on every 20th call and counts remove times down; when
 * a skill's time reaches 0 it calls onToggleOff if the skill is toggled, then forgets it.
 * Learning, forgetting and synced updates mark the storage dirty, and forgetting also sets
 * hasRemovedSkills until resetDirty.
 */
public class SkillStorage {
    private Entity owner;
    private final Map<ManasSkill, ManasSkillInstance> skills = new LinkedHashMap<>();
    private final Set<ManasSkill> everLearned = new HashSet<>();
    private final Map<ManasSkillInstance, Integer> heldTicks = new HashMap<>();
    private boolean hasRemovedSkills;
    private boolean dirty;
    private int ticks;

    public SkillStorage(Entity owner) { this.owner = owner; }

    public Entity getOwner() { return owner; }
    public void setOwner(Entity owner) { this.owner = owner; }
    private @Nullable LivingEntity living() { return owner instanceof LivingEntity l ? l : null; }

    /** The live collection: removing from it removes the skill. */
    public Collection<ManasSkillInstance> getLearnedSkills() { return skills.values(); }

    public Optional<ManasSkillInstance> getSkill(ManasSkill skill) { return Optional.ofNullable(skills.get(skill)); }
    public Optional<ManasSkillInstance> getSkill(ResourceLocation id) {
        for (ManasSkillInstance instance : skills.values())
            if (Objects.equals(instance.getSkillId(), id)) return Optional.of(instance);
        return Optional.empty();
    }

    /** Learns the instance unless already known or an UNLOCK_SKILL listener refuses; the message goes to a player owner. */
    public boolean learnSkill(ManasSkillInstance instance, @Nullable Component message) {
        ManasSkill skill = instance.getSkill();
        if (skills.containsKey(skill)) return false;
        boolean firstTime = !everLearned.contains(skill);
        EventResult result = SkillEvents.UNLOCK_SKILL.invoker().unlockSkill(instance, living(), firstTime);
        if (result.isFalse()) return false;
        skills.put(skill, instance);
        everLearned.add(skill);
        if (living() != null) instance.onLearnSkill(living());
        if (message != null && owner instanceof Player player) player.displayClientMessage(message, false);
        markDirty();
        return true;
    }

    /** Puts the instance in place of any stored one of the same skill. */
    public void updateSkill(ManasSkillInstance instance, boolean sync) {
        skills.put(instance.getSkill(), instance);
        everLearned.add(instance.getSkill());
        if (sync) markDirty();
    }

    public void forgetSkill(ManasSkill skill) { forget(skills.get(skill), null); }
    public void forgetSkill(ResourceLocation id, @Nullable Component message) { forget(getSkill(id).orElse(null), message); }

    private void forget(@Nullable ManasSkillInstance instance, @Nullable Component message) {
        if (instance == null) return;
        skills.remove(instance.getSkill());
        heldTicks.remove(instance);
        if (living() != null) instance.onForgetSkill(living());
        if (message != null && owner instanceof Player player) player.displayClientMessage(message, false);
        hasRemovedSkills = true;
        markDirty();
    }

    /** Key press: flips a toggle skill, otherwise (not on cooldown) ACTIVATE_SKILL listeners first, then onPressed. */
    public void handleSkillPress(ManasSkillInstance instance, int keyNumber, int mode) {
        LivingEntity entity = living();
        if (entity == null || !instance.canInteractSkill(entity)) return;
        heldTicks.put(instance, 0);
        if (instance.getSkill().canBeToggled(instance, entity)) {
            instance.setToggled(!instance.isToggled());
            if (instance.isToggled()) instance.onToggleOn(entity); else instance.onToggleOff(entity);
        } else if (!instance.onCoolDown(mode) && instance.canActivateSkill(entity, mode)) {
            if (SkillEvents.ACTIVATE_SKILL.invoker().activateSkill(Changeable.of(instance), entity, keyNumber, mode).isFalse()) return;
            instance.onPressed(entity, keyNumber, mode);
        }
    }

    /** One tick of a held key; returns whether the skill keeps being held. */
    public boolean handleSkillHeld(ManasSkillInstance instance, int keyNumber, int mode) {
        LivingEntity entity = living();
        Integer held = heldTicks.get(instance);
        if (entity == null || held == null || instance.onCoolDown(mode)) return false;
        boolean keep = instance.onHeld(entity, held, mode);
        if (keep) heldTicks.put(instance, held + 1); else heldTicks.remove(instance);
        return keep;
    }

    /** Key release: RELEASE_SKILL listeners first, then onRelease with the ticks held (also on cooldown when forced). */
    public void handleSkillRelease(ManasSkillInstance instance, int keyNumber, int mode, boolean force) {
        LivingEntity entity = living();
        int held = Objects.requireNonNullElse(heldTicks.remove(instance), 0);
        if (entity == null) return;
        EventResult result = SkillEvents.RELEASE_SKILL.invoker()
                .releaseSkill(Changeable.of(instance), entity, keyNumber, mode, held);
        if (result.isFalse()) return;
        if (force || !instance.onCoolDown(mode)) instance.onRelease(entity, held, keyNumber, mode);
    }

    /** One game tick: toggled and temporary skills tick, timers run out, cooldowns drop once a second. */
    public void tick() {
        LivingEntity entity = living();
        boolean second = ++ticks % 20 == 0;
        for (ManasSkillInstance instance : List.copyOf(skills.values())) {
            if (entity != null && instance.isToggled()) instance.onTick(entity);
            if (second) instance.decreaseCoolDowns();
            if (instance.getRemoveTime() > 0) {
                instance.setRemoveTime(instance.getRemoveTime() - 1);
                if (instance.getRemoveTime() == 0) {
                    if (entity != null && instance.isToggled()) instance.onToggleOff(entity);
                    forget(instance, null);
                }
            }
        }
    }

    public boolean hasRemovedSkills() { return hasRemovedSkills; }
    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    public void resetDirty() { dirty = false; hasRemovedSkills = false; }
}

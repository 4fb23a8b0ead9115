/*
 * Exposes a generated setter for SkillStorage's hasRemovedSkills field, used by casting a
 * SkillStorage to this interface.
 */
package fr.elnezo.tensuraprogression.mixin;

import io.github.manasmods.manascore.skill.impl.SkillStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Setter pour SkillStorage.hasRemovedSkills. */
@Mixin(value = SkillStorage.class, remap = false)
public interface MimicSkillStorageAccessor {
    @Accessor("hasRemovedSkills")
    void tpa$setHasRemovedSkills(boolean value);
}

// Stand-in for Tensura's IAbility: an entity's skill presets (the skills put on its skill keys).
package io.github.manasmods.tensura.storage.ability;

import java.util.ArrayList;
import java.util.List;

import io.github.manasmods.manascore.skill.api.ManasSkill;

public class IAbility {
    private final List<List<ManasSkill>> presets = new ArrayList<>();
    private boolean dirty;

    /** The presets; each is the list of skills on its keys (null for an empty key). */
    public List<List<ManasSkill>> getPresets() { return presets; }

    /** Clears the skill from every preset key; true when it was on one. */
    public boolean removeSkillFromPresets(ManasSkill skill) {
        boolean removed = false;
        for (List<ManasSkill> preset : presets)
            for (int i = 0; i < preset.size(); i++)
                if (preset.get(i) == skill) { preset.set(i, null); removed = true; }
        return removed;
    }

    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
}

// Stand-in for Tensura's TensuraSkillTags: tags of the skill registry (contents as put in by the host).
package io.github.manasmods.tensura.data;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Makes tag keys in the tensura namespace on the skill registry that SkillAPI names.
 */
public final class TensuraSkillTags {
    private TensuraSkillTags() {}

    public static final TagKey<ManasSkill> NO_PLUNDERING = tag("no_plundering");
    public static final TagKey<ManasSkill> BATTLEWILL = tag("battlewill");
    public static final TagKey<ManasSkill> ULTIMATE_SKILLS = tag("ultimate_skills");
    public static final TagKey<ManasSkill> UNIQUE_SKILLS = tag("unique_skills");
    public static final TagKey<ManasSkill> ASPECTUAL_MAGIC = tag("aspectual_magic");

    private static TagKey<ManasSkill> tag(String name) {
        return TagKey.create(SkillAPI.getSkillRegistryKey(), ResourceLocation.fromNamespaceAndPath("tensura", name));
    }
}

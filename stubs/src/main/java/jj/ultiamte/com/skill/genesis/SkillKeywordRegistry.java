// Stand-in for Ultimate Ultimate Addon's skill keyword registry: the skill ids genesis may grant.
package jj.ultiamte.com.skill.genesis;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class SkillKeywordRegistry {
    private final Set<ResourceLocation> knownSkillIds = new LinkedHashSet<>();

    /** The live set of known skill ids. */
    public Set<ResourceLocation> getKnownSkillIds() { return knownSkillIds; }
}

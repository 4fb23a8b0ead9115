// Stand-in for Ultimate Ultimate Addon's UltimateGenesisSystem: runs a genesis event once per player.
package jj.ultiamte.com.skill.genesis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public final class UltimateGenesisSystem {
    private static final Map<UUID, Set<EventType>> COMPLETED = new HashMap<>();

    private UltimateGenesisSystem() {}

    public static synchronized void clearCompletedEvent(UUID player, EventType type) {
        Set<EventType> done = COMPLETED.get(player);
        if (done != null) done.remove(type);
    }

    /**
     * Unless the player already completed the event: marks it completed and grants the first known skill the
     * player lacks. Returns that skill, or null when nothing was granted.
     */
    public static synchronized @Nullable ManasSkill runForAndComplete(ServerPlayer player, EventType type, SkillKeywordRegistry registry) {
        if (!COMPLETED.computeIfAbsent(player.getUUID(), u -> new HashSet<>()).add(type)) return null;
        for (ResourceLocation id : registry.getKnownSkillIds()) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill != null && SkillAPI.getSkillsFrom(player).getSkill(skill).isEmpty() && SkillHelper.learnSkill(player, skill)) return skill;
        }
        return null;
    }
}

// Stand-in for Great Sage's AssessService: assessing an entity reports the skills it has.
package dev.dedek.greatsage.server;

import java.util.ArrayList;
import java.util.List;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class AssessService {
    private AssessService() {}

    /** Looks up the entity in the player's level; a living one has its skill ids handed to SageProgress.sawSkills. */
    public static void assess(ServerPlayer player, int entityId) {
        Entity entity = player.level().getEntity(entityId);
        if (!(entity instanceof LivingEntity living)) return;
        List<String> ids = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(living).getLearnedSkills())
            if (instance.getSkillId() != null) ids.add(instance.getSkillId().toString());
        SageProgress.sawSkills(player, ids);
    }
}

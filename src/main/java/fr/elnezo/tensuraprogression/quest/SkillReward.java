/*
 * Picks and teaches a random skill as a quest reward. rollKind first draws a category from a
 * per-difficulty table, or none. grant then scans the whole skill registry for skills the player
 * lacks that carry neither the no-plundering nor the ultimate tag and match that category, and
 * teaches one at random. The learned skill's display name is returned, or an empty string when
 * nothing was learned.
 */
package fr.elnezo.tensuraprogression.quest;

import dev.architectury.registry.registries.Registrar;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

final class SkillReward {
    private SkillReward() {
    }

    static String grant(ServerPlayer player, QuestDifficulty difficulty) {
        RewardKind kind = rollKind(player, difficulty);
        if (kind == null) return "";

        Registrar<ManasSkill> registry = SkillAPI.getSkillRegistry();
        List<ManasSkill> candidates = new ArrayList<>();
        for (ResourceLocation id : registry.getIds()) {
            ManasSkill skill = registry.get(id);
            // Skills the player already has are skipped, so a reward is always something new.
            if (skill == null || SkillAPI.getSkillsFrom(player).getSkill(id).isPresent()) continue;
            // The default instance is created only to test its tags.
            ManasSkillInstance instance = skill.createDefaultInstance();
            if (instance.is(TensuraSkillTags.NO_PLUNDERING) || instance.is(TensuraSkillTags.ULTIMATE_SKILLS)) continue;

            // Aspectual magic matches by class or by tag; the other kinds compare the skill's type
            // with the kind's type.
            boolean matches = kind == RewardKind.ASPECTUAL
                    ? skill instanceof AspectualMagic || instance.is(TensuraSkillTags.ASPECTUAL_MAGIC)
                    : skill instanceof Skill typed && typed.getType() == kind.skillType;
            if (matches) candidates.add(skill);
        }
        if (candidates.isEmpty()) return "";

        ManasSkill chosen = candidates.get(player.getRandom().nextInt(candidates.size()));
        // A refused learnSkill also yields an empty string, so the caller falls back to the seal
        // message.
        return SkillHelper.learnSkill(player, chosen) ? chosen.getName().getString() : "";
    }

    /**
     * Roll 0–999. BASIC: 25% common, 5% extra, 8% aspectual, 62% nothing. MEDIUM: 20%, 20%, 15%,
     * 1% unique, 44% nothing. HARD: 10%, 30%, 20%, 5% unique, 35% nothing.
     */
    private static RewardKind rollKind(ServerPlayer player, QuestDifficulty difficulty) {
        int roll = player.getRandom().nextInt(1000);
        return switch (difficulty) {
            case BASIC -> roll < 250 ? RewardKind.COMMON : roll < 300 ? RewardKind.EXTRA : roll < 380 ? RewardKind.ASPECTUAL : null;
            case MEDIUM -> roll < 200 ? RewardKind.COMMON : roll < 400 ? RewardKind.EXTRA : roll < 550 ? RewardKind.ASPECTUAL : roll < 560 ? RewardKind.UNIQUE : null;
            case HARD -> roll < 100 ? RewardKind.COMMON : roll < 400 ? RewardKind.EXTRA : roll < 600 ? RewardKind.ASPECTUAL : roll < 650 ? RewardKind.UNIQUE : null;
        };
    }

    /**
     * ASPECTUAL has no skill type, which is why grant branches on the kind before comparing types.
     */
    private enum RewardKind {
        COMMON(Skill.SkillType.COMMON),
        EXTRA(Skill.SkillType.EXTRA),
        UNIQUE(Skill.SkillType.UNIQUE),
        ASPECTUAL(null);

        private final Skill.SkillType skillType;

        RewardKind(Skill.SkillType skillType) {
            this.skillType = skillType;
        }
    }
}

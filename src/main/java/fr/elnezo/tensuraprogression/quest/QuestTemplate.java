/*
 * Fixed catalogue of quest templates, each pairing an id with a difficulty, objective, target
 * range, EP threshold and optional list of entity ids. QuestManager draws from ALL when
 * generating, rolls a target from the range and looks templates up again by the id stored in the
 * player's data.
 */
package fr.elnezo.tensuraprogression.quest;

import java.util.List;

import net.minecraft.util.RandomSource;

public record QuestTemplate(String id, QuestDifficulty difficulty, QuestObjective objective, int minTarget,
                            int maxTarget, double epThreshold, List<String> entities) {
    /**
     * For objectives that name no entity types; entities is left empty.
     */
    public QuestTemplate(String id, QuestDifficulty difficulty, QuestObjective objective,
                         int minTarget, int maxTarget, double epThreshold) {
        this(id, difficulty, objective, minTarget, maxTarget, epThreshold, List.of());
    }

    /**
     * Story quests are those whose id starts with ln_, and QuestManager.claim adds one bonus seal
     * for them.
     */
    public boolean story() {
        return id.startsWith("ln_");
    }

    /**
     * Ids are unique, so byId finds exactly one template each. Every difficulty includes
     * KILL_HOSTILE templates that are not DEVOUR, which generate relies on for a non-empty
     * fallback. epThreshold is only read for KILL_POWERFUL kills.
     */
    public static final List<QuestTemplate> ALL = List.of(
            new QuestTemplate("basic_hostile_patrol", QuestDifficulty.BASIC, QuestObjective.KILL_HOSTILE, 12, 18, 0),
            new QuestTemplate("basic_tensura_hunt", QuestDifficulty.BASIC, QuestObjective.KILL_TENSURA, 6, 10, 0),
            new QuestTemplate("basic_energy_trial", QuestDifficulty.BASIC, QuestObjective.KILL_POWERFUL, 3, 5, 5_000),

            new QuestTemplate("medium_hostile_patrol", QuestDifficulty.MEDIUM, QuestObjective.KILL_HOSTILE, 24, 32, 0),
            new QuestTemplate("medium_tensura_hunt", QuestDifficulty.MEDIUM, QuestObjective.KILL_TENSURA, 12, 18, 0),
            new QuestTemplate("medium_elite_hunt", QuestDifficulty.MEDIUM, QuestObjective.KILL_POWERFUL, 5, 7, 25_000),
            new QuestTemplate("medium_otherworlder_hunt", QuestDifficulty.MEDIUM, QuestObjective.KILL_OTHERWORLDER, 1, 1, 0),

            new QuestTemplate("hard_hostile_assault", QuestDifficulty.HARD, QuestObjective.KILL_HOSTILE, 45, 60, 0),
            new QuestTemplate("hard_tensura_purge", QuestDifficulty.HARD, QuestObjective.KILL_TENSURA, 24, 34, 0),
            new QuestTemplate("hard_elite_hunt", QuestDifficulty.HARD, QuestObjective.KILL_POWERFUL, 5, 8, 100_000),
            new QuestTemplate("hard_otherworlders", QuestDifficulty.HARD, QuestObjective.KILL_OTHERWORLDER, 1, 2, 0),

            // Quêtes d'histoire : récompense en sceaux bonus (voir QuestManager)
            new QuestTemplate("ln_direwolf_pack", QuestDifficulty.BASIC, QuestObjective.KILL_TYPE, 4, 6, 0, List.of("tensura:direwolf")),
            new QuestTemplate("ln_predator_appetite", QuestDifficulty.BASIC, QuestObjective.DEVOUR, 3, 5, 0),

            new QuestTemplate("ln_orc_army", QuestDifficulty.MEDIUM, QuestObjective.KILL_TYPE, 10, 14, 0, List.of("tensura:orc")),
            new QuestTemplate("ln_gluttony_feast", QuestDifficulty.MEDIUM, QuestObjective.DEVOUR, 8, 12, 0),

            new QuestTemplate("ln_orc_disaster", QuestDifficulty.HARD, QuestObjective.KILL_TYPE, 1, 1, 0, List.of("tensura:orc_lord", "tensura:orc_disaster")),
            new QuestTemplate("ln_ifrit", QuestDifficulty.HARD, QuestObjective.KILL_TYPE, 1, 1, 0, List.of("tensura:ifrit")),
            new QuestTemplate("ln_charybdis", QuestDifficulty.HARD, QuestObjective.KILL_TYPE, 1, 1, 0, List.of("tensura:charybdis")));

    /**
     * Bounds are inclusive, so 12..18 gives seven possible targets; when the minimum is not below
     * the maximum, e.g. 1 and 1, it returns the minimum without drawing.
     */
    public int rollTarget(RandomSource random) {
        return minTarget >= maxTarget ? minTarget : random.nextIntBetweenInclusive(minTarget, maxTarget);
    }

    /**
     * Linear search over ALL; returns null for an unknown or empty id, which callers check.
     */
    public static QuestTemplate byId(String id) {
        return ALL.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
    }
}

/*
 * Three quest difficulty tiers, each with a lowercase id used in seal storage keys and translation
 * keys.
 */
package fr.elnezo.tensuraprogression.quest;

/**
 * Quest difficulty tiers; each tier has its own seal counter.
 */
public enum QuestDifficulty {
    BASIC("basic"),
    MEDIUM("medium"),
    HARD("hard");

    private final String id;

    QuestDifficulty(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * An out-of-range ordinal such as -1 or 3 falls back to BASIC instead of throwing.
     */
    public static QuestDifficulty byOrdinal(int ordinal) {
        QuestDifficulty[] values = QuestDifficulty.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : BASIC;
    }
}

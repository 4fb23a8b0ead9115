/*
 * Quest goals; QuestManager stores the constant's name in each quest tag.
 */
package fr.elnezo.tensuraprogression.quest;

public enum QuestObjective { KILL_HOSTILE, KILL_TENSURA, KILL_POWERFUL, KILL_OTHERWORLDER, KILL_TYPE, DEVOUR }

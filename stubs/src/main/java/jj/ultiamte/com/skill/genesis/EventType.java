// Stand-in for Ultimate Ultimate Addon's EventType: the genesis events.
package jj.ultiamte.com.skill.genesis;

public enum EventType { RIMURU_SLAYER }

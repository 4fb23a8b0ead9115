// Stand-in for TrOrigins' DragonElement: the six True Dragon elements.
package io.github.dranyas.trorigins.race.true_dragon;

public enum DragonElement { STORM, SCORCH, FROST, EARTH, ABYSS, STAR }

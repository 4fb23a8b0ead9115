// Stand-in for Tensura's TensuraToolTiers: the weapon tiers the addon's weapons use.
package io.github.manasmods.tensura.item;

public enum TensuraToolTiers {
    HIHIIROKANE
}

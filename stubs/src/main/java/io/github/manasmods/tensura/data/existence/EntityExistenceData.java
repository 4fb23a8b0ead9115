// Stand-in for Tensura's EntityExistenceData: the magicule and aura ranges of an entity type (a data registry entry).
package io.github.manasmods.tensura.data.existence;

public record EntityExistenceData(double minMagicule, double maxMagicule, double minAura, double maxAura) {
}

// Stand-in for Minecraft's Enchantment: a data-driven enchantment (entries of the enchantment registry) with a description and max level.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public record Enchantment(Component description, int maxLevel) {
    public int getMaxLevel() { return maxLevel; }
    public int getMinLevel() { return 1; }
}

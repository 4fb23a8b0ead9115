// Stand-in for Tensura's TensuraEnchantments: the keys of Tensura's enchantments.
package io.github.manasmods.tensura.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Makes the enchantment registry key tensura:energy_steal.
 */
public final class TensuraEnchantments {
    private TensuraEnchantments() {}

    public static final ResourceKey<Enchantment> ENERGY_STEAL =
            ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("tensura", "energy_steal"));
}

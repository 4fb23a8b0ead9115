// Stand-in for Tensura's SimpleOdachiItem: a odachi weapon item of a Tensura tool tier.
package io.github.manasmods.tensura.item.weapon;

import io.github.manasmods.tensura.item.TensuraToolTiers;
import net.minecraft.world.item.Item;

public class SimpleOdachiItem extends Item {
    private final TensuraToolTiers tier;

    public SimpleOdachiItem(TensuraToolTiers tier, Item.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public TensuraToolTiers getTier() { return tier; }
}

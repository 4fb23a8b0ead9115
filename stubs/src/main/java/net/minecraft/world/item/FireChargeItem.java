// Stand-in for Minecraft's FireChargeItem: only its type matters here.
package net.minecraft.world.item;

public class FireChargeItem extends Item {
    public FireChargeItem(Properties properties) { super(properties); }
}

// Stand-in for Minecraft's FlintAndSteelItem: only its type matters here.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) { super(properties); }
}

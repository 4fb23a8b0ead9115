// Stand-in for Minecraft's CompassItem: only its type matters here.
package net.minecraft.world.item;

public class CompassItem extends Item {
    public CompassItem(Properties properties) { super(properties); }
}

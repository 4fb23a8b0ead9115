// Stand-in for Minecraft's BucketItem: only its type matters here.
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Properties properties) { super(properties); }
}

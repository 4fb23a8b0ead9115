// Stand-in for Mojang's Lighting: GL light setup calls, which do nothing here.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupFor3DItems() {}
    public static void setupForEntityInInventory() {}
}

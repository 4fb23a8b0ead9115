// Stand-in for Minecraft's InventoryScreen: only its entity preview helper, which runs the entity's renderer.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InventoryScreen {
    public static void renderEntityInInventory(GuiGraphics graphics, float x, float y, float scale, Vector3f translate,
                                               Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
        PoseStack stack = graphics.pose();
        stack.pushPose();
        stack.translate(x, y, 50.0);
        stack.scale(scale, scale, -scale);
        stack.translate(translate.x, translate.y, translate.z);
        stack.mulPose(pose);
        try {
            // The real helper uses cameraOrientation and flushes the batch; here cameraOrientation
            // is ignored and nothing is flushed.
            Minecraft.getInstance().getEntityRenderDispatcher().render(entity, 0, 0, 0, 0, 1, stack, graphics.bufferSource(), 0xF000F0);
        } finally {
            stack.popPose();
        }
    }
}

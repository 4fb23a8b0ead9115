// Stand-in for Minecraft's LivingEntityRenderer: poses its model and runs its layers; nothing is drawn.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) { return layers.add(layer); }

    @Override
    public M getModel() { return model; }

    /** Overlay coordinates: white flash amount u, red tint while hurt or dying. */
    public static int getOverlayCoords(LivingEntity entity, float u) {
        return OverlayTexture.pack((int) (u * 15.0F), entity.hurtTime > 0 || entity.deathTime > 0 ? 3 : 10);
    }

    protected void scale(T entity, PoseStack poseStack, float partialTick) {}

    /** Scales, poses the model from the entity's look, then runs every layer. */
    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        try {
            scale(entity, poseStack, partialTick);
            float age = entity.tickCount + partialTick;
            float headYaw = entity.yHeadRot - entity.yBodyRot;
            float pitch = entity.getXRot();
            // Limb swing is always passed as zero, and no body rotation or flip is applied; the
            // real renderer does both and also draws the model geometry here.
            model.setupAnim(entity, 0, 0, age, headYaw, pitch);
            buffer.getBuffer(net.minecraft.client.renderer.RenderType.entityCutoutNoCull(getTextureLocation(entity))); // the model's texture
            for (RenderLayer<T, M> layer : layers) layer.render(poseStack, buffer, packedLight, entity, 0, 0, partialTick, age, headYaw, pitch);
        } finally {
            poseStack.popPose();
        }
    }
}

/*
 * Draws the Tempest resident entities on the client with a player-shaped body, choosing the model,
 * size and texture from each entity's resident name. Each frame, render picks the wide or slim
 * model before delegating to the parent, which then applies scale and the texture path. The nested
 * Registration class binds this renderer to every resident entity type when the mod bus fires the
 * renderer-registration event.
 */
package fr.elnezo.tensuraprogression.client;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.arena.ModEntities;
import fr.elnezo.tensuraprogression.structure.TempestResident;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Renders the Tempest residents with the player model (slim arms for Shuna,
 * wide for the others) plus {@link ChampionExtrasLayer}, scaled per resident.
 */
public final class ResidentRenderer extends HumanoidMobRenderer<TempestResident, HumanoidModel<TempestResident>> {
    /**
     * Both models are kept because the inherited model field is overwritten on every render call.
     */
    private final HumanoidModel<TempestResident> wide;
    private final HumanoidModel<TempestResident> slim;

    public ResidentRenderer(EntityRendererProvider.Context ctx) {
        // Wide by default; render() swaps in the slim model where needed.
        super(
                ctx,
                new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false),
                0.45F
        );
        // Captures the wide model handed to super so render can switch back after drawing a slim
        // resident.
        this.wide = this.model;
        this.slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        // The layer looks up its extras table by the resident's name each time it needs one.
        this.addLayer(new ChampionExtrasLayer<>(this, r -> ResidentExtras.table(r.residentName())));
    }

    /**
     * Per-resident render scale.
     */
    @Override
    protected void scale(TempestResident entity, PoseStack poses, float partialTicks) {
        // Uniform scale on all three axes: "gobta" gives 0.76, so 76% of normal size; any unlisted
        // name keeps 1.0.
        float s = switch (entity.residentName()) {
            case "shuna" -> 0.9f;
            case "gobta" -> 0.76f;
            case "rigurd" -> 1.1f;
            case "hakurou" -> 0.96f;
            case "kaijin" -> 0.8f;
            default -> 1.0f;
        };
        poses.scale(s, s, s);
    }

    @Override
    public void render(TempestResident entity, float yaw, float partialTicks,
                       PoseStack poses, MultiBufferSource buffer, int light) {
        // Shuna uses the slim-arm model, everyone else the wide one.
        this.model = "shuna".equals(entity.residentName()) ? this.slim : this.wide;
        super.render(entity, yaw, partialTicks, poses, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(TempestResident entity) {
        // For the name "gobta" this becomes textures/entity/champion/resident_gobta.png under the
        // addon's namespace.
        return TensuraProgressionAddon.id(
                "textures/entity/champion/resident_" + entity.residentName() + ".png"
        );
    }

    @EventBusSubscriber(
            modid = "tensura_progression_addon",
            value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD
    )
    public static final class Registration {
        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // Every type from residents() gets its own registration, and all of them share this
            // renderer class.
            for (EntityType<TempestResident> type : ModEntities.residents()) {
                event.registerEntityRenderer(type, ResidentRenderer::new);
            }
        }
    }
}

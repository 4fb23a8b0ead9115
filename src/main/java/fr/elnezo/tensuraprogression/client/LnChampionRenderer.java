/*
 * Draws all ten champion entity types with one humanoid renderer. On each render it swaps between
 * a wide-armed and a slim-armed player model according to the entity's kind, and picks a texture
 * by that same kind. An extra layer receives a table looked up from the kind. Registration binds
 * every champion entity type to this constructor when client renderers are registered.
 */
package fr.elnezo.tensuraprogression.client;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.arena.LnChampion;
import fr.elnezo.tensuraprogression.arena.ModEntities;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Rendu d'un champion de Light Novel : le modèle joueur large ou fin selon le champion,
 * plus {@link ChampionExtrasLayer} pour les ornements.
 */
public final class LnChampionRenderer extends HumanoidMobRenderer<LnChampion, HumanoidModel<LnChampion>> {
    /**
     * Holds the model given to super, so render() can switch back to it after a slim champion.
     */
    private final HumanoidModel<LnChampion> wide;
    private final HumanoidModel<LnChampion> slim;

    public LnChampionRenderer(EntityRendererProvider.Context context) {
        // false selects the wide-armed player model; 0.5F is the shadow radius.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        this.wide = this.model;
        this.slim = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        // The layer is added once and resolves its table from each entity's kind at draw time.
        this.addLayer(new ChampionExtrasLayer<>(this, entity -> ChampionExtrasLayer.table(entity.kind())));
    }

    @Override
    public void render(LnChampion entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        // Bras fins pour Milim/Shion/Luminous/Rimuru, larges pour le reste.
        this.model = switch (entity.kind()) {
            case MILIM, SHION, LUMINOUS, RIMURU -> this.slim;
            default -> this.wide;
        };
        // this.model must be set before super.render() draws with it. Because the field persists
        // between calls, the default branch is what restores the wide model after a slim one.
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(LnChampion entity) {
        // The switch has no default, so every kind constant needs a case here. Each kind also
        // needs a matching textures/entity/champion/<name>.png.
        final String name = switch (entity.kind()) {
            case GUY -> "guy_crimson";
            case DIABLO -> "diablo";
            case MILIM -> "milim_nava";
            case LEON -> "leon_cromwell";
            case BENIMARU -> "benimaru";
            case SHION -> "shion";
            case CLAYMAN -> "clayman";
            case CARILLON -> "carillon";
            case LUMINOUS -> "luminous";
            case RIMURU -> "rimuru_tempest";
        };
        return TensuraProgressionAddon.id("textures/entity/champion/" + name + ".png");
    }

    @EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // Each entity type gets its own renderer instance from the constructor reference.
            event.registerEntityRenderer(ModEntities.GUY_CRIMSON.get(), LnChampionRenderer::new);
            event.registerEntityRenderer(ModEntities.DIABLO.get(), LnChampionRenderer::new);
            event.registerEntityRenderer(ModEntities.MILIM_NAVA.get(), LnChampionRenderer::new);
            event.registerEntityRenderer(ModEntities.LEON_CROMWELL.get(), LnChampionRenderer::new);
            event.registerEntityRenderer(ModEntities.BENIMARU.get(), LnChampionRenderer::new);
            event.registerEntityRenderer(ModEntities.SHION.get(), LnChampionRenderer::new);
            event.registerEntityRenderer(ModEntities.CLAYMAN.get(), LnChampionRenderer::new);
            event.registerEntityRenderer(ModEntities.CARILLON.get(), LnChampionRenderer::new);
            event.registerEntityRenderer(ModEntities.LUMINOUS.get(), LnChampionRenderer::new);
            event.registerEntityRenderer(ModEntities.RIMURU_TEMPEST.get(), LnChampionRenderer::new);
        }
    }
}

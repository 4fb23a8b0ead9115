/*
 * Adds a render layer to each player renderer that draws battle-form armour and extra parts over
 * the player model, using the look and kind that BattleFormRenderer picks for that player. Nothing
 * is drawn for spectators or for players in dragon form. Players invisible to the local viewer are
 * also skipped, unless their look is the preview look. If drawing throws a runtime exception, the
 * player's UUID goes into a shared failure set. That set turns off both this layer and
 * hidesWornArmor for that player for the rest of the session. The nested Registration class
 * attaches the layer on the mod event bus.
 */
package fr.elnezo.tensuraprogression.client;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.network.BattleLook;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class BattleArmorLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Holds the UUIDs of players whose drawing threw once; render and hidesWornArmor both read it,
     * and nothing here ever removes an entry.
     */
    private static final Set<UUID> FAILED = new HashSet<>();

    public BattleArmorLayer(final PlayerRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(final PoseStack poseStack, final MultiBufferSource bufferSource, final int packedLight,
                       final AbstractClientPlayer player, final float limbSwing, final float limbSwingAmount,
                       final float partialTicks, final float ageInTicks, final float netHeadYaw, final float headPitch) {
        if (FAILED.contains(player.getUUID()) || player.isSpectator() || DragonFormRenderer.isTransformed(player)) {
            return;
        }

        final BattleLook look = BattleFormRenderer.lookFor(player);
        if (look == null) {
            return;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        // The preview look skips the invisibility check, so a previewed look is drawn even on a
        // player the local viewer cannot see.
        if (look != BattleFormRenderer.previewLook && minecraft.player != null
                && player.isInvisibleTo(minecraft.player)) {
            return;
        }

        final int kind = BattleFormRenderer.kindFor(player);
        final PlayerModel<AbstractClientPlayer> model = getParentModel();
        // The push here is matched by the pop in finally, so the pose stack stays balanced even
        // when one of the draw calls throws.
        poseStack.pushPose();
        try {
            // An armour level of 0 draws no armour, but the kind-based extras below can still be
            // drawn.
            if (look.armor() > 0)
                BattleFormRenderer.armor(poseStack, bufferSource, look, player, model, ageInTicks, packedLight);
            // Kind 2 adds the demon extras and kind 1 the hero extras; any other kind draws armour
            // alone.
            if (kind == 2)
                BattleFormRenderer.demonExtras(poseStack, bufferSource, look, player, model, ageInTicks, packedLight);
            if (kind == 1)
                BattleFormRenderer.heroExtras(poseStack, bufferSource, look, player, model, ageInTicks, packedLight);
        } catch (final RuntimeException exception) {
            // Marking the player before logging means the warning is written once per player
            // instead of once per frame.
            FAILED.add(player.getUUID());
            TensuraProgressionAddon.LOGGER.warn(
                    "Cannot render the battle form armour of {}; it is disabled for this session",
                    player.getName().getString(), exception);
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Returns true only for a player whose look has an armour level of at least 3 and who passes
     * the same visibility rules as render. For example, armour level 2 returns false, so the
     * armour the player wears is still shown.
     */
    public static boolean hidesWornArmor(final LivingEntity entity) {
        if (!(entity instanceof final Player player) || DragonFormRenderer.isTransformed(player)
                || FAILED.contains(player.getUUID())) {
            return false;
        }
        final BattleLook look = BattleFormRenderer.lookFor(player);
        if (look == null || look.armor() < 3) {
            return false;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        // With no local player there is nobody to be invisible to, so the player counts as
        // visible.
        return look == BattleFormRenderer.previewLook || minecraft.player == null
                || !player.isInvisibleTo(minecraft.player);
    }

    @EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void layers(final EntityRenderersEvent.AddLayers event) {
            for (final PlayerSkin.Model skin : event.getSkins()) {
                // Only renderers that are PlayerRenderer instances get the layer; other skin
                // renderers are left unchanged.
                if ((Object) event.getSkin(skin) instanceof final PlayerRenderer renderer) {
                    renderer.addLayer(new BattleArmorLayer(renderer));
                }
            }
        }
    }
}

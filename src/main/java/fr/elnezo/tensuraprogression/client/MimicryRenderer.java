/*
 * Draws another entity's model in place of a player on the client. Server payloads set or clear a
 * per-player entity type id in FORMS. Each player render looks up that id, builds or reuses a
 * cached Mob proxy in PROXIES, copies the player's state onto it, draws it at the player's
 * position and cancels the normal player render. Both maps are emptied on logout. A runtime
 * failure while rendering drops that player's entries.
 */
package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.network.MimicFormPayload;
import fr.elnezo.tensuraprogression.skill.MimicAnimationState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;

@EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT)
public final class MimicryRenderer {
    /**
     * Keyed by player UUID: FORMS holds the entity type id string, PROXIES the mob built from it,
     * reused across frames.
     */
    private static final Map<UUID, String> FORMS = new HashMap<>();
    private static final Map<UUID, Mob> PROXIES = new HashMap<>();

    public static void update(MimicFormPayload payload) {
        // Every update discards the cached proxy, so the next render builds a fresh mob from the
        // new form; an empty form ends the mimicry entirely.
        PROXIES.remove(payload.player());
        if (payload.form().isEmpty()) {
            FORMS.remove(payload.player());
            return;
        }
        FORMS.put(payload.player(), payload.form());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both maps are per-session, so leaving the server drops every form and proxy.
        FORMS.clear();
        PROXIES.clear();
    }

    @SubscribeEvent
    public static void render(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        String form = FORMS.get(player.getUUID());
        // Without a form, or for spectators, the event is left alone and the normal player model
        // is drawn.
        if (form == null || player.isSpectator()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // Records whether pushPose ran, so the finally block pops only a pose it pushed.
        boolean rendering = false;
        try {
            Mob proxy = PROXIES.get(player.getUUID());
            // The proxy is rebuilt when missing or when it belongs to a different level than the
            // player, e.g. after a dimension change.
            if (proxy == null || proxy.level() != player.level()) {
                ResourceLocation key = ResourceLocation.tryParse(form);
                // An unparseable or unregistered id returns without cancelling, so the player
                // renders normally; the form stays stored and is looked up again next frame.
                if (key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key)) {
                    return;
                }
                Entity created = BuiltInRegistries.ENTITY_TYPE.get(key).create(player.level());
                if (!(created instanceof Mob mob)) {
                    return; // Only mobs are used as render proxies.
                }
                proxy = mob;
                // The proxy is only a model: no AI and no sounds.
                proxy.setNoAi(true);
                proxy.setSilent(true);
                proxy.tickCount = -1;
                PROXIES.put(player.getUUID(), proxy);
            }
            // Only when copy returns true and the proxy is a GeckoLib entity. Names are tried in
            // order, each against every controller; if no controller accepts "attack" but one
            // accepts "bite", bite plays and melee and swing are never tried.
            if (MimicAnimationState.copy(proxy, player) && proxy instanceof GeoEntity geo) {
                AnimatableManager<?> manager = geo.getAnimatableInstanceCache()
                    .getManagerForId(proxy.getId());
                // Trigger the first attack-like animation any controller knows.
                for (String animation : List.of("attack", "bite", "melee", "swing")) {
                    boolean triggered = false;
                    for (AnimationController<?> controller : manager.getAnimationControllers().values()) {
                        if (controller.tryTriggerAnimation(animation)) {
                            triggered = true;
                            break;
                        }
                    }
                    if (triggered) {
                        break;
                    }
                }
            }
            event.getPoseStack().pushPose();
            rendering = true;
            // Offset zero because the pose stack is already placed at the player; the proxy faces
            // the player's yaw.
            client.getEntityRenderDispatcher().render(proxy, 0.0, 0.0, 0.0, player.getYRot(),
                event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
            // Cancelling keeps the vanilla player model from being drawn on top of the proxy.
            event.setCanceled(true);
        } catch (RuntimeException ex) {
            // Forgetting the form stops the same failure from repeating every frame; if the
            // exception came before setCanceled, the player is drawn normally this frame.
            FORMS.remove(player.getUUID());
            PROXIES.remove(player.getUUID());
            TensuraProgressionAddon.LOGGER.warn("Cannot render independent mimic form {}", form, ex);
        } finally {
            if (rendering) {
                event.getPoseStack().popPose();
            }
        }
    }
}

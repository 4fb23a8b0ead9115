/*
 * Declares the addon's key bindings, registers them with the game and polls them after each client
 * tick. Each binding is drained with consumeClick in a loop, so several presses in one tick are
 * all handled, and a press only acts when a player exists and no screen is open. Some keys open
 * client-side screens directly, some only send a request to the server without opening anything
 * locally, and the form-menu keys do both: they open the hub and ask for a sync.
 */
package fr.elnezo.tensuraprogression.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.elnezo.tensuraprogression.network.BattleFormRequestPayload;
import fr.elnezo.tensuraprogression.network.BossArenaRequestPayload;
import fr.elnezo.tensuraprogression.network.DragonFormRequestPayload;
import fr.elnezo.tensuraprogression.network.QuestRequestPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Registers the addon's key mappings and handles their presses each client tick.
 */
@EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT)
public final class ClientEvents {
    /**
     * All bindings share one category; the third argument is the default key, and those given
     * InputConstants.UNKNOWN start unbound.
     */
    private static final KeyMapping QUESTS = new KeyMapping("key.tensura_progression_addon.quests",
            InputConstants.Type.KEYSYM, 74, "key.categories.tensura_progression_addon");
    private static final KeyMapping RACE_EVOLUTIONS = new KeyMapping("key.tensura_progression_addon.race_evolutions",
            InputConstants.Type.KEYSYM, 295, "key.categories.tensura_progression_addon");
    private static final KeyMapping BOSS_ARENA = new KeyMapping("key.tensura_progression_addon.boss_arena",
            InputConstants.Type.KEYSYM, 296, "key.categories.tensura_progression_addon");
    private static final KeyMapping DRAGON_FORM = new KeyMapping("key.tensura_progression_addon.dragon_form",
            InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), "key.categories.tensura_progression_addon");
    private static final KeyMapping BATTLE_FORM_MENU = new KeyMapping("key.tensura_progression_addon.battle_form_menu",
            InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), "key.categories.tensura_progression_addon");
    private static final KeyMapping HERO_MENU = new KeyMapping("key.tensura_progression_addon.hero_menu",
            InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), "key.categories.tensura_progression_addon");
    private static final KeyMapping DEMON_LORD_MENU = new KeyMapping("key.tensura_progression_addon.demon_lord_menu",
            InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), "key.categories.tensura_progression_addon");
    private static final KeyMapping DRAGON_FORM_MENU = new KeyMapping("key.tensura_progression_addon.dragon_form_menu",
            InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), "key.categories.tensura_progression_addon");
    // wiki + guide are unbound by default
    private static final KeyMapping WIKI = new KeyMapping("key.tensura_progression_addon.wiki",
            InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), "key.categories.tensura_progression_addon");
    private static final KeyMapping GUIDE = new KeyMapping("key.tensura_progression_addon.guide",
            InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), "key.categories.tensura_progression_addon");

    /**
     * Never instantiated; the event bus calls the static methods through the class annotation.
     */
    private ClientEvents() {
    }

    /**
     * Each binding must be registered here to show up in the controls options, where players can
     * rebind it.
     */
    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(QUESTS);
        event.register(RACE_EVOLUTIONS);
        event.register(BOSS_ARENA);
        event.register(DRAGON_FORM);
        event.register(BATTLE_FORM_MENU);
        event.register(HERO_MENU);
        event.register(DRAGON_FORM_MENU);
        event.register(DEMON_LORD_MENU);
        event.register(WIKI);
        event.register(GUIDE);
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Presses made while a player is missing or any screen is open are still consumed and
        // thrown away, not kept for later.
        while (QUESTS.consumeClick()) {
            if (minecraft.player != null && minecraft.screen == null) {
                // The quest key only sends a request; no screen opens here.
                PacketDistributor.sendToServer(new QuestRequestPayload(0, 0));
            }
        }
        while (RACE_EVOLUTIONS.consumeClick()) {
            if (minecraft.player != null && minecraft.screen == null) {
                minecraft.setScreen(new HubScreen());
            }
        }
        while (DRAGON_FORM.consumeClick()) {
            if (minecraft.player != null && minecraft.screen == null) {
                // Sends a fixed request and opens nothing locally.
                PacketDistributor.sendToServer(new DragonFormRequestPayload(3, 0, 0, 0, 0, 0, 100, true));
            }
        }
        // Form menu hotkeys open the hub and ask the server to sync the matching form data
        while (BATTLE_FORM_MENU.consumeClick()) {
            if (minecraft.player != null && minecraft.screen == null) {
                // The hub opens before the sync request is sent; the three form-menu keys below
                // differ only in the argument passed to BattleFormRequestPayload.sync.
                minecraft.setScreen(new HubScreen());
                PacketDistributor.sendToServer(BattleFormRequestPayload.sync(0));
            }
        }
        while (HERO_MENU.consumeClick()) {
            if (minecraft.player != null && minecraft.screen == null) {
                minecraft.setScreen(new HubScreen());
                PacketDistributor.sendToServer(BattleFormRequestPayload.sync(1));
            }
        }
        while (DEMON_LORD_MENU.consumeClick()) {
            if (minecraft.player != null && minecraft.screen == null) {
                minecraft.setScreen(new HubScreen());
                PacketDistributor.sendToServer(BattleFormRequestPayload.sync(2));
            }
        }
        while (DRAGON_FORM_MENU.consumeClick()) {
            if (minecraft.player != null && minecraft.screen == null) {
                minecraft.setScreen(new HubScreen());
                // Same pattern, but the sync goes through the dragon form payload.
                PacketDistributor.sendToServer(DragonFormRequestPayload.sync());
            }
        }
        // Wiki / guide open client-side screens only
        while (WIKI.consumeClick()) {
            if (minecraft.player != null && minecraft.screen == null) {
                minecraft.setScreen(new SkillWikiScreen(null));
            }
        }
        while (GUIDE.consumeClick()) {
            if (minecraft.player != null && minecraft.screen == null) {
                minecraft.setScreen(new GuideScreen(null));
            }
        }
        while (BOSS_ARENA.consumeClick()) {
            if (minecraft.player != null && minecraft.screen == null) {
                // Sends request code 0 with an empty id; BossArenaScreen is not opened here.
                PacketDistributor.sendToServer(new BossArenaRequestPayload(0, ""));
            }
        }
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}

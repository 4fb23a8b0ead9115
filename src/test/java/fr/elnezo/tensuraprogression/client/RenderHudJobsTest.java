/*
 * Checks that the addon's entity renderers, its player form renderers and its HUD overlays draw
 * what synced payloads ask for. A single static launcher serves every test. join() from
 * ClientFxJobsTest attaches the player and send() delivers a payload to the client.
 * frameTextures() renders one frame and collects the texture paths its draws queued, so an
 * assertion can ask whether a skin, scale or ornament texture was used. Renderer state maps are
 * read through stat(). Tests that change the camera or summon entities undo this in finally
 * blocks.
 */
package fr.elnezo.tensuraprogression.client;

import static fr.elnezo.tensuraprogression.client.ClientFxJobsTest.camera;
import static fr.elnezo.tensuraprogression.client.ClientFxJobsTest.join;
import static fr.elnezo.tensuraprogression.client.ClientFxJobsTest.send;
import static fr.elnezo.tensuraprogression.client.ClientFxJobsTest.shows;
import static fr.elnezo.tensuraprogression.client.ClientFxJobsTest.spawned;
import static fr.elnezo.tensuraprogression.client.ClientFxJobsTest.stat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import fr.elnezo.tensuraprogression.Game;
import fr.elnezo.tensuraprogression.arena.LnChampion;
import fr.elnezo.tensuraprogression.arena.ModEntities;
import fr.elnezo.tensuraprogression.item.ModItems;
import fr.elnezo.tensuraprogression.network.BattleFormSyncPayload;
import fr.elnezo.tensuraprogression.network.BattleLook;
import fr.elnezo.tensuraprogression.network.DragonFormStatePayload;
import fr.elnezo.tensuraprogression.network.DragonFormSyncPayload;
import fr.elnezo.tensuraprogression.network.FormHudPayload;
import fr.elnezo.tensuraprogression.network.MimicFormPayload;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.client.CameraType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import org.junit.jupiter.api.Test;

/** Form, mimicry, champion and resident renderers and the HUDs, run by the launcher's frames on synced input. */
class RenderHudJobsTest {
    /**
     * Shared by every test and helper here; mc, player and lastFrame are all read from it.
     */
    private static final Launcher GAME = Game.launcher();

    /** One frame; the texture paths the renderers asked buffers for in it. */
    private static Set<String> frameTextures() {
        // Ending the batch first flushes what earlier draws left pending, so after the frame the
        // pending set holds only this frame's requests.
        GAME.mc.renderBuffers().bufferSource().endBatch();
        GAME.frame();
        // Only texture paths are kept, in a set, so namespaces are dropped and a texture drawn
        // twice counts once.
        return GAME.mc.renderBuffers().bufferSource().pending().stream()
                .map(t -> t.texture().getPath()).collect(Collectors.toSet());
    }

    private static String skin() {
        // Path of the local player's current skin texture; the battle test gives the player a skin
        // path containing its UUID, so this path is unique.
        return GAME.mc.player.getSkin().texture().getPath();
    }

    private static boolean handHidden() {
        // Posts a main-hand render event and reports whether a listener cancelled it; the dragon
        // form check expects it to be cancelled while transformed.
        return Launcher.post(new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(), 0F)).isCanceled();
    }

    @Test
    void championAndResidentRenderersAreRegisteredAndDrawTheirSkinsAndExtras() {
        ServerPlayer sp = join();
        List<Entity> summoned = new ArrayList<>();
        try {
            // The registry keys are copied to a list before summoning, so the loop walks a fixed
            // snapshot.
            for (ResourceLocation key : List.copyOf(BuiltInRegistries.ENTITY_TYPE.keySet())) {
                if (!key.getNamespace().equals("tensura_progression_addon")) continue;
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(key);
                // Each entity goes one block further along x, starting at 10, so no two share a
                // position.
                GAME.line("summon " + key + " " + (10 + summoned.size()) + " 64 10");
                summoned.add(spawned(sp, type));
            }
            // Fifteen addon entity types are expected; adding or removing one changes this count.
            assertEquals(15, summoned.size());
            Set<String> drawn = frameTextures();
            for (Entity e : summoned) {
                var renderer = GAME.mc.getEntityRenderDispatcher().getRenderer(e);
                // Every LnChampion must use LnChampionRenderer and every other addon entity
                // ResidentRenderer; the champion kind or entity type names the failure.
                if (e instanceof LnChampion c) assertInstanceOf(LnChampionRenderer.class, renderer, c.kind().name());
                else assertInstanceOf(ResidentRenderer.class, renderer, e.getType().toString());
                // The renderer's type argument is unknown, so it is cast to the raw EntityRenderer
                // to pass the entity and read its texture.
                @SuppressWarnings({"unchecked", "rawtypes"})
                String texture = ((net.minecraft.client.renderer.entity.EntityRenderer) renderer).getTextureLocation(e).getPath();
                assertTrue(drawn.contains(texture), texture + " not drawn: " + drawn);
            }
            // ChampionExtrasLayer / ResidentExtras ornaments.
            assertTrue(drawn.stream().anyMatch(t -> t.contains("champion/material_")), drawn.toString());
        } finally {
            // Discarded even when an assertion fails, so later tests do not render these entities.
            summoned.forEach(Entity::discard);
        }
    }

    @Test
    void battleDragonAndMimicFormsDrawThePlayerFromTheirSyncedLooks() throws ReflectiveOperationException {
        ServerPlayer sp = join();
        UUID id = sp.getUUID();
        // A skin of its own, so the frame tells this player's body from other players'.
        GAME.mc.player.setSkin(new PlayerSkin(ResourceLocation.fromNamespaceAndPath("test", "skins/" + id + ".png"), PlayerSkin.Model.WIDE));
        // Live set of players for whom the armour layer was turned off after an error.
        Set<UUID> failedArmour = stat(BattleArmorLayer.class, "FAILED");
        // Reflection reads each player renderer's private layers list to show the armour layer was
        // added for every skin model.
        Field layers = LivingEntityRenderer.class.getDeclaredField("layers");
        layers.setAccessible(true);
        for (PlayerSkin.Model model : PlayerSkin.Model.values())
            assertTrue(((List<?>) layers.get(GAME.mc.getEntityRenderDispatcher().getSkinMap().get(model)))
                    .stream().anyMatch(l -> l instanceof BattleArmorLayer), "armour layer added to " + model);
        try {
            // Third person, so the local player's body is drawn in the frames below.
            camera(CameraType.THIRD_PERSON_BACK);
            // Kinds 0, 1 and 2 get the same look; each pass awakens the form, draws one frame,
            // then ends it.
            for (int kind = 0; kind <= 2; kind++) {
                BattleLook look = new BattleLook(kind, 0x4A2E22, 0xF4F1EA, 0xFF6FCF, 3, 120, true, 3, 0x2A1E3A, 0xE8C15A);
                send(new BattleFormSyncPayload(id, kind, true, look));
                Set<String> drawn = frameTextures();
                // A draw that throws drops the look (form) or disables the armour layer for the player.
                assertTrue(BattleFormRenderer.isAwakened(id) && !failedArmour.contains(id), "kind " + kind);
                assertTrue(drawn.contains(skin()) && drawn.stream().anyMatch(t -> t.contains("battle_")), drawn.toString());
                assertTrue(drawn.contains("textures/entity/champion/material_metal.png"), "armour tier 3: " + drawn);
                send(new BattleFormSyncPayload(id, kind, false, look));
                // Ending the form clears the awakened state as soon as the payload is handled,
                // with no frame between.
                assertFalse(BattleFormRenderer.isAwakened(id));
            }
            // Another player in view is drawn as a client player, with its own synced look (first person here).
            camera(CameraType.FIRST_PERSON);
            ServerPlayer other = Game.other();
            BattleLook theirs = new BattleLook(1, 0x4A2E22, 0xF4F1EA, 0xFF6FCF, 0, 120, false, 0, 0x2A1E3A, 0xE8C15A);
            send(new BattleFormSyncPayload(other.getUUID(), 0, true, theirs));
            assertTrue(frameTextures().stream().anyMatch(t -> t.contains("battle_")), "the other player's wings");
            send(new BattleFormSyncPayload(other.getUUID(), 0, false, theirs));
            // The other player leaves before the dragon checks, so only the local player can be
            // drawn.
            GAME.line("leave " + other.getGameProfile().getName());
            camera(CameraType.THIRD_PERSON_BACK);
            send(new DragonFormSyncPayload(id, true, 3, 1.4F, 0x884422, 0x224488, 0xFFFF00, 2, 2, true));
            Set<String> dragon = frameTextures();
            assertTrue(DragonFormRenderer.isTransformed(GAME.mc.player), "the dragon drew without error");
            // A transformed player draws the scales texture and not its own skin.
            assertTrue(dragon.contains("textures/entity/dragon_scales.png") && !dragon.contains(skin()), dragon.toString());
            // While transformed the first-person hand is hidden; the revert payload below makes it
            // visible again.
            assertTrue(handHidden());
            send(new DragonFormSyncPayload(id, false, 0, 1F, 0, 0, 0, 0, 0, false));
            assertFalse(handHidden());
            // Mimicry: the proxy mob copies the player (MimicAnimationState) and its renderer draws instead.
            Map<UUID, Mob> proxies = stat(MimicryRenderer.class, "PROXIES");
            send(new MimicFormPayload(id, BuiltInRegistries.ENTITY_TYPE.getKey(ModEntities.RESIDENT_GOBTA.get()).toString()));
            // The swing comes just before the frame, so the check below shows the proxy copies the
            // arm animation.
            GAME.mc.player.swing(InteractionHand.MAIN_HAND);
            Set<String> mimic = frameTextures();
            Mob proxy = proxies.get(id);
            assertNotNull(proxy, "no proxy built");
            assertTrue(mimic.contains("textures/entity/champion/resident_gobta.png") && !mimic.contains(skin()), mimic.toString());
            // The proxy must stand exactly at the player's position.
            assertEquals(GAME.mc.player.position(), proxy.position());
            assertTrue(proxy.swinging, "the swing is copied");
            // An id with no registered entity type falls back to the player's own skin, and so
            // does an empty id.
            send(new MimicFormPayload(id, "tensura_progression_addon:no_such_mob"));
            assertTrue(frameTextures().contains(skin()), "an unknown form draws the player");
            send(new MimicFormPayload(id, ""));
            assertTrue(frameTextures().contains(skin()));
        } finally {
            camera(CameraType.FIRST_PERSON);
        }
    }

    @Test
    void dragonFormScreenShowsThePreview() {
        join();
        // The hub key is pressed and ticked before the state payload; DragonFormScreen is expected
        // once that payload arrives.
        GAME.line("key key.tensura_progression_addon.race_evolutions");
        GAME.line("tick");
        send(new DragonFormStatePayload(true, "trorigins:true_dragon", 2, false, 1F, 10, 5, 0x884422, 0x224488,
                0xFFFF00, 2, 2, 100, true, ""));
        assertInstanceOf(DragonFormScreen.class, GAME.mc.screen);
        GAME.line("tick");
        // One more tick draws the screen, so its hint text is in the frame.
        assertTrue(shows("Drag to rotate"), GAME.lastFrame.toString());
        GAME.mc.setScreen(null);
    }

    @Test
    void formHudShowsTheCardUntilItExpires() throws InterruptedException {
        join();
        // A drain of 45 with 9000 left gives 9000 / 45 = 200 seconds, shown as 3:20.
        send(new FormHudPayload(1, 45, 9000, 10000, true));
        // With a zero drain the card shows the infinity sign instead of a time.
        send(new FormHudPayload(4, 0, 500, 0, false));
        GAME.frame();
        assertTrue(shows("Dragon Battle Form") && shows("-45/s · 3:20") && shows("★"), GAME.lastFrame.toString());
        assertTrue(shows("Dragon Form") && shows("-0/s · ∞"), GAME.lastFrame.toString());
        // Any open screen hides the cards.
        GAME.mc.setScreen(new GuideScreen(null));
        GAME.frame();
        assertFalse(shows("Dragon Battle Form"), "hidden behind a screen");
        GAME.mc.setScreen(null);
        // After 2.7 seconds with no new payload the card must be gone.
        Thread.sleep(2700);
        GAME.frame();
        assertFalse(shows("Dragon Battle Form"), "expired");
        // A fresh card is sent, then the player leaves and joins again; the card must not survive
        // the logout.
        send(new FormHudPayload(2, 10, 100, 100, false));
        GAME.line("leave " + GAME.player.getGameProfile().getName());
        join();
        assertFalse(shows("Hero Form"), "cleared on logout");
    }

    private static ItemStack compass(int x, int z, String dimension) {
        // The target coordinates, dimension and name go into the stack's custom data under the
        // TPAStructure keys, which the HUD and angle property read.
        ItemStack stack = new ItemStack(ModItems.STRUCTURE_COMPASS.get());
        CompoundTag tag = new CompoundTag();
        tag.putInt("TPAStructureX", x);
        tag.putInt("TPAStructureZ", z);
        tag.putString("TPAStructureDimension", dimension);
        tag.putString("TPAStructureName", "Tempest");
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    @Test
    void compassHudShowsTheTargetWhileHeldAndTheAngleIsRegistered() {
        ServerPlayer sp = join();
        var inv = sp.getInventory();
        inv.setItem(inv.selected, compass(30, 40, "minecraft:overworld"));
        GAME.line("tick");
        // 50 is the length of a 30 by 40 offset, so this text expects the joined player at the
        // horizontal origin.
        assertTrue(shows("Tempest") && shows("50 blocks ◀"), GAME.lastFrame.toString());
        inv.setItem(inv.selected, ItemStack.EMPTY);
        // The offhand still counts as held; a target in another dimension shows this text instead
        // of a distance.
        inv.setItem(Inventory.SLOT_OFFHAND, compass(30, 40, "tensura_progression_addon:arena"));
        GAME.line("tick");
        assertTrue(shows("In another dimension"), "offhand, other dimension: " + GAME.lastFrame);
        inv.setItem(Inventory.SLOT_OFFHAND, ItemStack.EMPTY);
        // In a hotbar slot other than the selected one the compass is not held, so no target is
        // shown.
        inv.setItem(inv.selected == 0 ? 1 : 0, compass(30, 40, "minecraft:overworld"));
        GAME.line("tick");
        assertFalse(shows("Tempest"), "not held");
        // The model angle: towards the target for a viewer, a wandering needle without one.
        ItemStack west = compass(-40, 0, "minecraft:overworld");
        // The vanilla angle item property must be registered for this item.
        ClampedItemPropertyFunction angle = ItemProperties.getProperty(west, ResourceLocation.withDefaultNamespace("angle"));
        assertNotNull(angle);
        var level = GAME.mc.level;
        // A target 40 blocks due west of the viewer gives a quarter turn, 0.25.
        assertEquals(0.25F, angle.call(west, level, sp, 0), 1e-4F);
        assertEquals(0F, angle.call(west, level, null, 0), "no viewer");
        ItemStack blank = new ItemStack(ModItems.STRUCTURE_COMPASS.get());
        // Without target data the needle follows game time: at tick 100, 100 × 0.07 = 7.0, and 7.0
        // mod 1 gives 0.
        float expected = (float) ((level.getGameTime() * 0.07) % 1.0);
        assertEquals(expected, angle.call(blank, level, sp, 0), 1e-4F);
    }
}

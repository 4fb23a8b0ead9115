/*
 * Tests client skill effects by sending SkillFxPayload packets to the launcher's player, then
 * advancing ticks and frames. Reflection helpers read private static state of SkillFxRenderer: the
 * ACTIVE list and the per-entity maps PILLARS, MISTS, TRAILS and FIELDS. shows searches the text
 * of the last frame. The tests cover rendering every kind in two camera views until it expires,
 * the Nova shake, flash, title and pose, time stop, the rules for adding effects, scanning for
 * effect entities, and the Nova cinematic's lifecycle. Each test starts from a fresh client
 * player, and finally blocks restore the camera and any config flag a test turned off.
 */
package fr.elnezo.tensuraprogression.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnezo.tensuraprogression.Game;
import fr.elnezo.tensuraprogression.config.ProgressionClientConfig;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.CameraType;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;
import com.mojang.blaze3d.vertex.PoseStack;
import org.junit.jupiter.api.Test;

/** Skill effects and the Nova cinematic, sent as the server sends them and run by the launcher's ticks and frames. */
class ClientFxJobsTest {
    private static final Launcher GAME = Game.launcher();

    @SuppressWarnings("unchecked")
    static <T> T stat(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * This is the renderer's live list, not a copy taken when the call was made, so each call
     * shows its state at that moment.
     */
    private static List<SkillFxRenderer.Fx> active() {
        return stat(SkillFxRenderer.class, "ACTIVE");
    }

    /**
     * Matches by equals on the payload each entry holds.
     */
    private static boolean has(SkillFxPayload p) {
        return active().stream().anyMatch(f -> f.p().equals(p));
    }

    private static long count(int kind) {
        return active().stream().filter(f -> f.p().kind() == kind).count();
    }

    /**
     * The long argument is 42 + kind * 31 + count; for example, kind 2 with count 3 gives 42 + 62
     * + 3 = 107.
     */
    static SkillFxPayload fx(int kind, Entity source, int target, int count, int duration, float a, float b) {
        return new SkillFxPayload(kind, source.getId(), target, count, duration, 42L + kind * 31L + count, a, b);
    }

    static void send(CustomPacketPayload payload) {
        // In these tests the payload is already handled when send returns: the assertions check
        // the effect list straight after.
        PacketDistributor.sendToPlayer(GAME.player, payload);
    }

    /** A fresh client player; its first tick starts the effect tracking of its new client level. */
    static ServerPlayer join() {
        ServerPlayer sp = Game.client();
        GAME.line("tick");
        return sp;
    }

    /**
     * True if any string drawn in the last frame contains the text as a substring.
     */
    static boolean shows(String text) {
        return GAME.lastFrame.stream().anyMatch(s -> s.contains(text));
    }

    static void camera(CameraType type) {
        GAME.mc.options.setCameraType(type);
    }

    /** The entity of that type the last summon line made. */
    static Entity spawned(ServerPlayer sp, EntityType<?> type) {
        Entity last = null;
        // Keeps the highest entity id, the most recently created one, because Minecraft numbers
        // entities with a growing counter.
        for (Entity e : sp.level().getAllEntities()) if (e.getType() == type && (last == null || e.getId() > last.getId())) last = e;
        assertNotNull(last, "no " + type);
        return last;
    }

    @Test
    void everyEffectKindIsAddedAgedRenderedToItsEndAndExpires() {
        ServerPlayer sp = join();
        GAME.line("summon minecraft:zombie 4 64 4");
        Entity victim = spawned(sp, EntityType.ZOMBIE);
        List<SkillFxPayload> all = new ArrayList<>();
        for (int kind = 1; kind <= 21; kind++) {
            // CINEMATIC is skipped here; its own test checks it through NovaCinematic instead of
            // the effect list.
            if (kind == SkillFxPayload.CINEMATIC) continue;
            // Only these three kinds are given the zombie's id as a target; every other kind gets
            // 0.
            boolean targeted = kind == SkillFxPayload.DISINTEGRATION || kind == SkillFxPayload.LINK || kind == SkillFxPayload.DEVOUR;
            all.add(fx(kind, sp, targeted ? victim.getId() : 0, 1, 30, 3F, 2F));
        }
        // Champion effects (count = champion skill) and the time-stop modes (kind 20, counts 2..6).
        for (int c = 2; c <= 17; c++) all.add(fx(SkillFxPayload.CHAMPION, sp, victim.getId(), c, 30, 2F, 1F));
        for (int c = 2; c <= 6; c++) all.add(fx(SkillFxPayload.TIME_STOP, sp, 0, c, 30, 8F, 1F));
        try {
            // Every payload is run in first person and again from behind, so both drawing paths
            // are exercised.
            for (CameraType view : List.of(CameraType.FIRST_PERSON, CameraType.THIRD_PERSON_BACK)) {
                camera(view);
                for (SkillFxPayload p : all) {
                    send(p);
                    assertTrue(has(p), "not added: " + p);
                    GAME.line("tick 4");
                    // A render that throws is dropped by its own catch: still listed = it ran to its end.
                    assertTrue(has(p), view + ": dropped while rendering: " + p);
                    // Most effects anchor on their entity when drawn: the frame reached them.
                    SkillFxRenderer.Fx f = active().stream().filter(e -> e.p().equals(p)).findFirst().orElseThrow();
                    // CHARGE, NOVA and every kind from TIME_STOP upward are exempt from the drawn
                    // check, as last() is not asserted for them.
                    if (p.kind() != SkillFxPayload.CHARGE && p.kind() != SkillFxPayload.NOVA && p.kind() < SkillFxPayload.TIME_STOP)
                        assertTrue(f.last()[0] != null || f.last()[1] != null, view + ": never drawn: " + p);
                }
                // The last payload sent has aged 4 + 34 = 38 ticks, past its 30-tick duration, so
                // the list must be empty.
                GAME.line("tick 34");
                assertTrue(active().isEmpty(), "expired effects stay: " + active());
            }
        } finally {
            // Restores the default camera and removes the zombie even when an assertion fails.
            camera(CameraType.FIRST_PERSON);
            victim.discard();
        }
    }

    @Test
    void novaShakesFlashesTitlesAndPosesThenTimeStopOverlays() {
        ServerPlayer sp = join();
        try {
            camera(CameraType.THIRD_PERSON_BACK);
            // A NOVA payload with duration 40 and a second float of 2.
            send(fx(SkillFxPayload.NOVA, sp, 0, 1, 40, 0F, 2F));
            GAME.line("tick 2");
            // Two ticks in, the shake is above 2 and the flash above 0.8.
            assertTrue(SkillFxRenderer.shake > 2F, "shake " + SkillFxRenderer.shake);
            assertTrue(SkillFxRenderer.flash > 0.8F, "flash " + SkillFxRenderer.flash);
            assertTrue(shows("DRAGO NOVA") && shows("× 5"), GAME.lastFrame.toString());
            // The arm pose the player pose mixin reads: only seen from outside.
            assertEquals(2, SkillFxRenderer.poseOf(GAME.mc.player));
            camera(CameraType.FIRST_PERSON);
            GAME.frame();
            assertEquals(0, SkillFxRenderer.poseOf(GAME.mc.player));
            // Posts an angles event with yaw 10, pitch 20 and roll 0; the shake must change all
            // three.
            var angles = Launcher.post(new ViewportEvent.ComputeCameraAngles(GAME.mc.gameRenderer.getMainCamera(), 0, 10F, 20F, 0F));
            assertTrue(angles.getYaw() != 10F && angles.getPitch() != 20F && angles.getRoll() != 0F);
            // With screen shake off the same event keeps pitch 20; the finally block turns shake
            // back on for later tests.
            ProgressionClientConfig.SCREEN_SHAKE.set(false);
            try {
                var still = Launcher.post(new ViewportEvent.ComputeCameraAngles(GAME.mc.gameRenderer.getMainCamera(), 0, 10F, 20F, 0F));
                assertEquals(20F, still.getPitch());
            } finally {
                ProgressionClientConfig.SCREEN_SHAKE.set(true);
            }
            camera(CameraType.THIRD_PERSON_BACK);
            // 2 + 40 ticks is past the 40-tick duration, so the pose, title, shake and flash must
            // all be gone.
            GAME.line("tick 40");
            assertEquals(0, SkillFxRenderer.poseOf(GAME.mc.player));
            assertFalse(shows("DRAGO NOVA"));
            assertTrue(SkillFxRenderer.shake < 0.01F && SkillFxRenderer.flash < 0.01F);
            // Time stop: the caster sees the title over the tint; a count-0 payload ends it.
            send(fx(SkillFxPayload.TIME_STOP, sp, 0, 1, 200, 8F, 0F));
            GAME.line("tick 3");
            assertTrue(shows("TIME STOP"));
            // A count of 0 with zero duration is the stop signal for this source's time stop.
            send(fx(SkillFxPayload.TIME_STOP, sp, 0, 0, 0, 0F, 0F));
            GAME.line("tick");
            assertEquals(0, count(SkillFxPayload.TIME_STOP));
            assertFalse(shows("TIME STOP"));
        } finally {
            camera(CameraType.FIRST_PERSON);
        }
    }

    @Test
    void addKeepsOneAnalysisAndOneChargePerSourceCapsTheListAndRefusesBadPayloads() {
        ServerPlayer sp = join();
        // The second analysis from the same source replaces the first, so one remains and it is
        // the newer one.
        send(fx(SkillFxPayload.ANALYSIS, sp, 0, 0, 100, 0F, 0F));
        SkillFxPayload second = fx(SkillFxPayload.ANALYSIS, sp, 0, 1, 100, 0F, 0F);
        send(second);
        assertEquals(1, count(SkillFxPayload.ANALYSIS));
        assertTrue(has(second));
        // Two charges from one source leave one entry, and a count-0 charge then removes it.
        send(fx(SkillFxPayload.CHARGE, sp, 0, 2, 100, 2F, 2F));
        send(fx(SkillFxPayload.CHARGE, sp, 0, 3, 100, 2F, 2F));
        assertEquals(1, count(SkillFxPayload.CHARGE));
        send(fx(SkillFxPayload.CHARGE, sp, 0, 0, 100, 0F, 0F));
        assertEquals(0, count(SkillFxPayload.CHARGE), "count 0 cancels the charge");
        // Time stop: entries with count 4/5 survive the stop of their source.
        SkillFxPayload mode = fx(SkillFxPayload.TIME_STOP, sp, 0, 4, 100, 0F, 0F);
        send(mode);
        send(fx(SkillFxPayload.TIME_STOP, sp, 0, 1, 100, 8F, 0F));
        send(fx(SkillFxPayload.TIME_STOP, sp, 0, 0, 0, 0F, 0F));
        assertEquals(1, count(SkillFxPayload.TIME_STOP));
        assertTrue(has(mode));
        // The list holds 48: the oldest goes first.
        SkillFxPayload first = fx(SkillFxPayload.AURA, sp, 0, 0, 100, 0F, 0F);
        send(first);
        for (int i = 1; i < 60; i++) send(fx(SkillFxPayload.AURA, sp, 0, i, 100, 0F, 0F));
        assertEquals(48, active().size());
        assertFalse(has(first));
        // The codec refuses out-of-range counts and durations; world effects off drops everything.
        assertThrows(IllegalArgumentException.class, () -> send(fx(SkillFxPayload.AURA, sp, 0, 300, 10, 0F, 0F)));
        assertThrows(IllegalArgumentException.class, () -> send(fx(SkillFxPayload.AURA, sp, 0, 1, 5000, 0F, 0F)));
        // With world effects off, even a valid payload is never added; the flag is restored in
        // finally.
        ProgressionClientConfig.WORLD_FX.set(false);
        try {
            SkillFxPayload off = fx(SkillFxPayload.HAKI, sp, 0, 1, 20, 0F, 0F);
            send(off);
            assertFalse(has(off));
        } finally {
            ProgressionClientConfig.WORLD_FX.set(true);
        }
        // The leave line and one more tick must empty the effect list.
        GAME.line("leave " + sp.getGameProfile().getName());
        GAME.tick();
        assertTrue(active().isEmpty(), "leaving the world clears the effects");
    }

    @Test
    void projectileTrailsPillarsMistsAndFieldsAreFoundByScanningEntities() {
        ServerPlayer sp = join();
        // A disintegration pillar, a predator mist, a fire bolt and a water prison each come from
        // a separate summon line.
        GAME.line("summon tensura:disintegration 6 64 -6");
        GAME.line("summon tensura:predator_mist 4 64 -6");
        GAME.line("summon tensura:fire_bolt 2 65 -6");
        GAME.line("summon tensura:water_prison 8 64 -6");
        Entity pillar = spawned(sp, DisintegrationEntity.TYPE), mist = spawned(sp, PredatorMistProjectile.TYPE),
                shot = spawned(sp, BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("tensura:fire_bolt"))), // the host's magic projectile
                field = spawned(sp, BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("tensura:water_prison"))); // and spell field
        // Each map is keyed by entity id.
        Map<Integer, ?> pillars = stat(SkillFxRenderer.class, "PILLARS"), mists = stat(SkillFxRenderer.class, "MISTS"),
                trails = stat(SkillFxRenderer.class, "TRAILS"), fields = stat(SkillFxRenderer.class, "FIELDS");
        try {
            // Moving the fire bolt one block each tick gives it a path to trail.
            for (int i = 0; i < 3; i++) {
                shot.moveTo(2 + i, 65, -6, 0, 0);
                GAME.line("tick");
            }
            // The frames drew them all: a failing draw would have emptied the four maps.
            assertTrue(pillars.containsKey(pillar.getId()), "pillar");
            assertTrue(mists.containsKey(mist.getId()), "mist");
            assertTrue(trails.containsKey(shot.getId()), "trail");
            assertTrue(fields.containsKey(field.getId()), "field");
            assertEquals(1, fields.size(), "only the field entity makes a field");
            assertEquals(1, trails.size(), "mists and pillars leave no trail");
        } finally {
            for (Entity e : List.of(pillar, mist, shot, field)) e.discard();
        }
        // One tick after the discards, the pillar, mist and field entries are gone, while the
        // trail stays.
        GAME.line("tick");
        assertFalse(pillars.containsKey(pillar.getId()) || mists.containsKey(mist.getId()) || fields.containsKey(field.getId()));
        assertTrue(trails.containsKey(shot.getId()), "a trail fades for 8 ticks");
        // Nine more ticks, past the 8-tick fade, must remove the trail.
        GAME.line("tick 9");
        assertFalse(trails.containsKey(shot.getId()));
    }

    @Test
    void novaCinematicStartsHidesHudAndHandEndsAndStopsOnLogout() {
        ServerPlayer sp = join();
        // A GuiGraphics is needed to build the GUI layer events posted below.
        GuiGraphics g = new GuiGraphics(GAME.mc, GAME.mc.renderBuffers().bufferSource());
        // A CINEMATIC payload with count 1, duration 80 and a first float of 30 starts the
        // cinematic.
        send(fx(SkillFxPayload.CINEMATIC, sp, 0, 1, 80, 30F, 0F));
        assertTrue(NovaCinematic.active());
        // While it runs, the hotbar layer and the hand are cancelled, but the chat layer is not.
        assertTrue(Launcher.post(new RenderGuiLayerEvent.Pre(g, GAME.mc.getTimer(), VanillaGuiLayers.HOTBAR)).isCanceled());
        assertFalse(Launcher.post(new RenderGuiLayerEvent.Pre(g, GAME.mc.getTimer(), VanillaGuiLayers.CHAT)).isCanceled());
        assertTrue(Launcher.post(new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(), 0F)).isCanceled());
        // The camera shot at partial tick 0 is kept to compare with the shot 20 ticks later.
        NovaCinematic.Shot behind = NovaCinematic.shot(0F);
        assertNotNull(behind);
        GAME.line("tick 20");
        assertTrue(shows("Drago Nova"), "the charge tag: " + GAME.lastFrame);
        assertTrue(NovaCinematic.shot(0F).position().distanceTo(behind.position()) > 1, "the camera moves");
        // Another caster nearby is locked out while this one runs: the first caster's stop still ends it.
        ServerPlayer other = Game.other();
        // A second player's cinematic is sent while the first is still running.
        send(fx(SkillFxPayload.CINEMATIC, other, 0, 1, 80, 30F, 0F));
        // The NOVA payload from the first caster ends the charge overlay within 10 ticks.
        send(fx(SkillFxPayload.NOVA, sp, 0, 1, 40, 0F, 1F));
        GAME.line("tick 10");
        assertFalse(shows("Drago Nova"), "no charge overlay once fired");
        GAME.line("tick 50");
        // 10 + 50 = 60 ticks after the fire it is still active, and after 75 it has ended.
        assertTrue(NovaCinematic.active(), "the release shot runs 70 ticks from the fire");
        GAME.line("tick 15");
        assertFalse(NovaCinematic.active());
        assertFalse(Launcher.post(new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(), 0F)).isCanceled());
        // A count-0 payload cancels while charging; logging out clears the lock.
        send(fx(SkillFxPayload.CINEMATIC, sp, 0, 1, 80, 30F, 0F));
        send(fx(SkillFxPayload.CINEMATIC, sp, 0, 0, 0, 0F, 0F));
        assertFalse(NovaCinematic.active());
        // With cinematics off, a start payload does nothing; the flag is restored in finally.
        ProgressionClientConfig.CINEMATICS.set(false);
        try {
            send(fx(SkillFxPayload.CINEMATIC, sp, 0, 1, 80, 30F, 0F));
            assertFalse(NovaCinematic.active(), "cinematics off");
        } finally {
            ProgressionClientConfig.CINEMATICS.set(true);
        }
        send(fx(SkillFxPayload.CINEMATIC, sp, 0, 1, 80, 30F, 0F));
        // The caster leaving while a cinematic runs ends it, and the second player is removed
        // afterwards.
        GAME.line("leave " + sp.getGameProfile().getName());
        assertFalse(NovaCinematic.active());
        GAME.line("leave " + other.getGameProfile().getName());
    }
}

/*
 * Draws each player who has an active dragon form as a dragon built from textured boxes and
 * triangles, in place of the vanilla player model. Sync payloads reach update, which stores or
 * drops a per-player Look in a client-side map keyed by UUID. The player render event reads that
 * map every frame, draws through drawDragon and cancels vanilla rendering, while the hand event
 * hides first-person arms for the local player. renderPreview reuses drawDragon to show a Look in
 * a GUI. drawDragon composes the head, leg and wing helpers, which all end in box and tri emitting
 * vertices through vertex, and each helper leaves the pose stack balanced.
 */
package fr.elnezo.tensuraprogression.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.network.DragonFormSyncPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Renders transformed players as a dragon built from procedural textured quads. */
@EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT)
public final class DragonFormRenderer {
    /**
     * Sampled by every box. A box's UVs reach at most 1, so each face shows at most one full tile
     * of this texture.
     */
    private static final net.minecraft.resources.ResourceLocation SCALES =
            TensuraProgressionAddon.id("textures/entity/dragon_scales.png");
    /**
     * Sampled only by membrane triangles, through the translucent render type.
     */
    private static final net.minecraft.resources.ResourceLocation MEMBRANE =
            TensuraProgressionAddon.id("textures/entity/dragon_membrane.png");
    /**
     * Packed lightmap value with block and sky light both at maximum (0xF0 in each 16-bit half).
     * Eyes, glowing details and the GUI preview use it so they ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /**
     * Appearance of one transformed player. Colours are 0xRRGGBB ints, and mix and vertex ignore
     * any alpha byte. horns and wings select styles by comparison with 1 or 2, scale multiplies
     * the whole model, and tier unlocks extra details; drawDragon treats a tier below 1 as 1.
     */
    public record Look(int primary, int accent, int eyes, int horns, int wings,
                       boolean spikes, float scale, int tier) {}

    /**
     * Players currently drawn as dragons; a missing entry means the vanilla model is used. update
     * fills it, logout empties it, and render removes a player whose drawing throws.
     */
    private static final Map<java.util.UUID, Look> FORMS = new HashMap<>();

    private DragonFormRenderer() {
    }

    /**
     * An inactive payload deletes the player's entry, which does nothing if there was none. An
     * active one replaces any earlier Look wholesale, so new colours or a new tier show on the
     * next frame.
     */
    public static void update(DragonFormSyncPayload payload) {
        if (!payload.active()) {
            FORMS.remove(payload.player());
            return;
        }
        FORMS.put(payload.player(), new Look(payload.primary(), payload.accent(),
                payload.eyes(), payload.horns(), payload.wings(), payload.spikes(),
                payload.scale(), payload.tier()));
    }

    /**
     * Null check lets callers pass Minecraft.getInstance().player before a world is loaded.
     */
    public static boolean isTransformed(Player player) {
        return player != null && FORMS.containsKey(player.getUUID());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on disconnect keeps entries from one server session from making players look
        // transformed in the next.
        FORMS.clear();
    }

    /**
     * High priority runs this ahead of normal-priority listeners. Spectators and players without
     * an entry return early and get vanilla rendering.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        Look form = FORMS.get(player.getUUID());
        if (form == null || player.isSpectator()) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        float partialTick = event.getPartialTick();
        pose.pushPose();
        // Remembered so the finally block can unwind any poses that drawDragon left pushed when it
        // failed partway.
        PoseStack.Pose checkpoint = pose.last();
        try {
            // rotLerp interpolates the shorter way around the circle, so a body turning from 350
            // to 10 degrees passes through 0 rather than sweeping back through 180.
            float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
            pose.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
            // Flight-pose test: ability flight, or being airborne, out of water and not dropping
            // faster than 0.6 blocks per tick. A jump's apex, with vertical speed near 0, counts
            // as flying; a fast fall does not.
            boolean flying = player.getAbilities().flying
                    || (!player.onGround() && player.getDeltaMovement().y > -0.6 && !player.isInWater());
            // The model is drawn at 90% of the synced scale, so a Look scale of 2.0 renders at
            // 1.8.
            float scale = form.scale() * 0.9F;
            pose.scale(scale, scale, scale);
            // Continuous clock in ticks; every sine-driven motion in drawDragon takes its phase
            // from it.
            float time = player.tickCount + partialTick;
            float limbAngle = player.walkAnimation.position(partialTick);
            // Capping walk speed at 1 keeps the leg stride within 32 degrees.
            float limbSpeed = Math.min(1.0F, player.walkAnimation.speed(partialTick));
            float headPitch = Mth.lerp(partialTick, player.xRotO, player.getXRot());
            drawDragon(pose, event.getMultiBufferSource(), form, time, limbAngle, limbSpeed,
                    flying, event.getPackedLight(), headPitch);
            // Cancelled only after drawing succeeds. If an exception occurs, the event stays
            // uncancelled and the vanilla player is drawn this frame.
            event.setCanceled(true);
        } catch (RuntimeException exception) {
            // Dropping the entry makes later frames fall back to the vanilla model instead of
            // failing and logging every frame.
            FORMS.remove(player.getUUID());
            TensuraProgressionAddon.LOGGER.warn("Cannot render dragon form", exception);
        } finally {
            // Pops back to the checkpoint when drawing threw with poses still pushed. clear()
            // returns true once only the root pose remains, which stops the loop from popping past
            // the bottom. The pop after the loop undoes the push made at the start of the handler.
            while (pose.last() != checkpoint && !pose.clear()) {
                pose.popPose();
            }
            pose.popPose();
        }
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        // Applies only to the local player: first-person arms and held items are hidden while that
        // player is transformed.
        if (isTransformed(Minecraft.getInstance().player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Draws a Look at GUI position (x, y), at size pixels per model unit and turned by yaw. It
     * needs no entry in FORMS and no player entity.
     */
    public static void renderPreview(GuiGraphics graphics, int x, int y, float size, Look form,
                                     float yaw, boolean flying) {
        Minecraft minecraft = Minecraft.getInstance();
        PoseStack pose = graphics.pose();
        pose.pushPose();
        // Raises the preview 120 units in GUI depth.
        pose.translate(x, y, 120.0F);
        // The negative z scale mirrors depth. The 180-degree roll on the next line flips x and y,
        // so the model's up points up on a screen whose y grows downward.
        pose.mulPose(new Matrix4f().scaling(size, size, -size));
        pose.mulPose(Axis.ZP.rotationDegrees(180.0F));
        // A slight tilt about the sideways axis shows some of the back.
        pose.mulPose(Axis.XP.rotationDegrees(-12.0F));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        PoseStack.Pose checkpoint = pose.last();
        // Inventory-entity lighting is set for the preview; the finally block restores item
        // lighting so later GUI drawing is unaffected.
        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        try {
            // With a local player, the preview animates on that player's tick count; without one,
            // the clock is only the partial tick.
            float time = (minecraft.player == null ? 0 : minecraft.player.tickCount)
                    + minecraft.getTimer().getGameTimeDeltaPartialTick(false);
            // The walk cycle is driven by the clock at a fixed speed of 0.35, light is forced to
            // full and the head pitch is neutral.
            drawDragon(pose, buffers, form, time, time * 0.3F, 0.35F, flying, FULL_BRIGHT, 0.0F);
        } catch (RuntimeException exception) {
            TensuraProgressionAddon.LOGGER.warn("Cannot render dragon preview", exception);
        } finally {
            // Draws the buffered geometry before the lighting is reset, including whatever was
            // emitted before a failure.
            buffers.endBatch();
            Lighting.setupFor3DItems();
            while (pose.last() != checkpoint && !pose.clear()) {
                pose.popPose();
            }
            pose.popPose();
        }
    }

    /**
     * Pairs a buffer source with one packed light value. drawDragon builds two: one with the world
     * light, and one at full brightness for glowing parts.
     */
    private record Paint(MultiBufferSource buffers, int light) {
        VertexConsumer solid() {
            // Cutout type without back-face culling; every box goes through it, whichever Paint is
            // used.
            return buffers.getBuffer(RenderType.entityCutoutNoCull(SCALES));
        }

        VertexConsumer membrane() {
            // Translucent type, used only by tri for wing membranes.
            return buffers.getBuffer(RenderType.entityTranslucent(MEMBRANE));
        }
    }

    /**
     * Draws the whole dragon in model space: y up, +z toward the head, -z toward the tail, about
     * one unit per block before scaling. Every later part is drawn inside the lift and tilt pushed
     * below and popped at the end.
     */
    static void drawDragon(PoseStack pose, MultiBufferSource buffers, Look form, float time,
                           float limbAngle, float limbSpeed, boolean flying, int light,
                           float headPitch) {
        Paint paint = new Paint(buffers, light);
        Paint glow = new Paint(buffers, FULL_BRIGHT);
        int primary = form.primary();
        int accent = form.accent();
        // Derived shades. dark is primary 35% toward black, e.g. 0xFF0000 gives 0xA50000 (255
        // becomes 165.75, truncated to 165). pale lightens primary by 18%. belly blends accent
        // toward off-white, and line darkens belly for claws and tips.
        int dark = mix(primary, 0x000000, 0.35F);
        int pale = mix(primary, 0xFFFFFF, 0.18F);
        int belly = mix(accent, 0xF4EEDC, 0.45F);
        int line = mix(belly, 0x2A2420, 0.35F);
        // Clamped so the wing size factor (1 + 0.08 * (tier - 1)) never falls below 1.
        int tier = Math.max(1, form.tier());
        // Breathing raises and lowers the back's top by up to 0.015.
        float breathe = Mth.sin(time * 0.08F) * 0.015F;
        pose.pushPose();
        // In flight the body rises 0.35 and bobs 0.05 either way, then tilts 8 degrees about the
        // sideways axis.
        float lift = flying ? 0.35F + Mth.sin(time * 0.16F) * 0.05F : 0.0F;
        pose.translate(0.0F, lift, 0.0F);
        pose.mulPose(Axis.XP.rotationDegrees(flying ? -8.0F : 0.0F));

        // Body
        box(pose, paint, -0.38F, 0.60F + breathe, -0.10F, 0.38F, 1.24F + breathe, 0.66F, primary);
        box(pose, paint, -0.34F, 0.62F, -0.68F, 0.34F, 1.14F, -0.08F, primary);
        box(pose, paint, -0.40F, 0.95F, 0.36F, 0.40F, 1.30F, 0.74F, pale);
        box(pose, paint, -0.30F, 0.78F, 0.58F, 0.30F, 1.12F, 0.80F, primary);
        // Six belly plates step back 0.22 each from z 0.62. Width = 0.30 - |row - 1.5| * 0.02, so
        // row 0 is 0.27, rows 1 and 2 are 0.29 and row 5 is 0.21. Odd rows are darkened 12%.
        for (int row = 0; row < 6; row++) {
            float z = 0.62F - row * 0.22F;
            float width = 0.30F - Math.abs(row - 1.5F) * 0.02F;
            box(pose, paint, -width, 0.555F, z - 0.20F, width, 0.62F, z,
                    mix(accent, 0x000000, (row % 2) * 0.12F));
        }
        // Four dark rib ridges, mirrored on both flanks.
        for (int row = 0; row < 4; row++) {
            float z = 0.50F - row * 0.18F;
            box(pose, paint, 0.375F, 0.75F, z - 0.05F, 0.395F, 1.12F, z + 0.03F, dark);
            box(pose, paint, -0.395F, 0.75F, z - 0.05F, -0.375F, 1.12F, z + 0.03F, dark);
        }
        // Two rows of flank scales on each side. The lower band is 18% darker; the upper is 8%
        // lighter and shifted 0.08 back, so the scales overlap like shingles.
        for (int band = 0; band < 2; band++) {
            for (int scale = 0; scale < 8; scale++) {
                float z = 0.62F - scale * 0.17F - band * 0.08F;
                float y = 0.78F + band * 0.17F;
                int color = mix(primary, band == 0 ? 0x000000 : 0xFFFFFF,
                        band == 0 ? 0.18F : 0.08F);
                box(pose, paint, 0.38F, y, z - 0.09F, 0.41F, y + 0.12F, z, color);
                box(pose, paint, -0.41F, y, z - 0.09F, -0.38F, y + 0.12F, z, color);
            }
        }
        for (int spine = 0; spine < 7; spine++) {
            float z = 0.62F - spine * 0.19F;
            box(pose, paint, 0.10F, 1.235F, z - 0.07F, 0.18F, 1.27F, z, pale);
            box(pose, paint, -0.18F, 1.235F, z - 0.07F, -0.10F, 1.27F, z, pale);
        }
        // side takes -1 and then +1. The shoulder and hip pads use mirrored spans: 0.36 to 0.44 on
        // the right and -0.44 to -0.36 on the left.
        for (int side = -1; side <= 1; side += 2) {
            float shoulder = side > 0 ? 0.36F : -0.44F;
            float out = side > 0 ? 0.44F : -0.36F;
            box(pose, paint, shoulder, 1.00F, 0.38F, out, 1.22F, 0.66F, accent);
            box(pose, paint, side > 0 ? 0.32F : -0.40F, 0.92F, -0.60F,
                    side > 0 ? 0.40F : -0.32F, 1.10F, -0.30F, accent);
        }
        if (form.spikes()) {
            for (int i = 0; i < 8; i++) {
                float z = 0.70F - i * 0.18F;
                // Spike height alternates tall and short, and the first three get 0.04 extra. i =
                // 0 gives 0.20, i = 1 gives 0.14, i = 2 gives 0.20, i = 3 gives 0.10 and i = 4
                // gives 0.16.
                float h = 0.10F + 0.06F * ((i + 1) % 2) + (i < 3 ? 0.04F : 0.0F);
                box(pose, paint, -0.035F, 1.24F, z - 0.06F, 0.035F, 1.24F + h, z + 0.04F, accent);
                box(pose, paint, -0.020F, 1.24F + h, z - 0.04F, 0.020F, 1.24F + h + 0.05F, z,
                        belly);
            }
        }
        // Tier 4 and above adds a full-bright chest core that pulses up to 30% toward white, plus
        // six glowing spine studs in the eye colour.
        if (tier >= 4) {
            float pulse = 0.5F + 0.5F * Mth.sin(time * 0.15F);
            box(pose, glow, -0.08F, 0.82F, 0.79F, 0.08F, 1.00F, 0.82F,
                    mix(form.eyes(), 0xFFFFFF, 0.3F * pulse));
            for (int i = 0; i < 6; i++) {
                float z = 0.60F - i * 0.22F;
                box(pose, glow, -0.05F, 1.245F, z - 0.03F, 0.05F, 1.255F, z + 0.03F, form.eyes());
            }
        }

        // Legs
        float stride = flying ? 0.0F : Mth.sin(limbAngle * 0.6662F) * 32.0F * limbSpeed;
        float tuck = flying ? 60.0F : 0.0F;
        // Front legs sit at z +0.50 and are drawn at 0.9 scale; hind legs use 1.0.
        leg(pose, paint, 0.32F, 0.86F, 0.50F, stride + tuck, 0.9F, primary, pale, line, accent);
        leg(pose, paint, -0.32F, 0.86F, 0.50F, -stride + tuck, 0.9F, primary, pale, line, accent);
        leg(pose, paint, 0.32F, 0.86F, -0.48F, -stride + tuck, 1.0F, primary, pale, line, accent);
        leg(pose, paint, -0.32F, 0.86F, -0.48F, stride + tuck, 1.0F, primary, pale, line, accent);

        // Neck and head
        pose.pushPose();
        pose.translate(0.0F, 1.12F, 0.72F);
        // The neck leaves the front of the torso raised 42 degrees and sways 3 degrees either way.
        pose.mulPose(Axis.XP.rotationDegrees(-42.0F + Mth.sin(time * 0.07F) * 3.0F));
        // Each of the five segments draws its boxes, moves 0.22 forward and bends a further 9
        // degrees with a small wave. The bends accumulate into a curve, and the radius tapers from
        // 0.18 to 0.124.
        for (int segment = 0; segment < 5; segment++) {
            float radius = 0.18F - segment * 0.014F;
            box(pose, paint, -radius, -radius, 0.0F, radius, radius, 0.24F, primary);
            box(pose, paint, -radius * 0.72F, -radius - 0.03F, 0.01F, radius * 0.72F,
                    -radius + 0.02F, 0.22F, accent);
            if (form.spikes()) {
                box(pose, paint, -0.025F, radius, 0.06F, 0.025F, radius + 0.07F, 0.17F, accent);
                box(pose, paint, -0.09F, radius - 0.01F, 0.10F, -0.06F, radius + 0.035F, 0.18F,
                        belly);
                box(pose, paint, 0.06F, radius - 0.01F, 0.10F, 0.09F, radius + 0.035F, 0.18F, belly);
            }
            box(pose, paint, radius - 0.005F, -radius * 0.4F, 0.04F, radius + 0.02F,
                    radius * 0.4F, 0.20F, pale);
            box(pose, paint, -radius - 0.02F, -radius * 0.4F, 0.04F, -radius + 0.005F,
                    radius * 0.4F, 0.20F, pale);
            pose.translate(0.0F, 0.0F, 0.22F);
            pose.mulPose(Axis.XP.rotationDegrees(9.0F + Mth.sin(time * 0.07F + segment) * 1.5F));
        }
        // The head follows 60% of the player's pitch, clamped to ±40 before scaling, so it turns
        // at most 24 degrees either side of its 30-degree rest.
        pose.mulPose(Axis.XP.rotationDegrees(30.0F + Mth.clamp(headPitch, -40.0F, 40.0F) * 0.6F));
        head(pose, paint, glow, form, time, primary, accent, belly, dark, tier);
        pose.popPose();

        // Tail
        pose.pushPose();
        // The tail starts at the back of the torso and drops less steeply in flight (4 degrees
        // instead of 14).
        pose.translate(0.0F, 0.98F, -0.66F);
        pose.mulPose(Axis.XP.rotationDegrees(flying ? 4.0F : 14.0F));
        for (int segment = 0; segment < 12; segment++) {
            float radius = 0.25F - segment * 0.018F;
            // Each segment's sway is phase-shifted 0.5 rad from the previous one, so a wave
            // travels down the tail. The amplitude grows from 5 degrees at rest to 8 at full walk
            // speed, and the radius tapers from 0.25 to 0.052.
            pose.mulPose(Axis.YP.rotationDegrees(
                    Mth.sin(time * 0.09F - segment * 0.5F) * (5.0F + limbSpeed * 3.0F)));
            box(pose, paint, -radius, -radius * 0.85F, -0.25F, radius, radius * 0.85F, 0.0F, primary);
            box(pose, paint, -radius * 0.70F, -radius * 0.85F - 0.025F, -0.24F,
                    radius * 0.70F, -radius * 0.85F + 0.01F, -0.01F, accent);
            if (form.spikes() && segment % 2 == 0) {
                box(pose, paint, -0.025F, radius * 0.85F, -0.18F, 0.025F,
                        radius * 0.85F + 0.07F, -0.06F, accent);
            }
            // Side fins appear only on segments 1, 4 and 7; back spikes appear on even segments.
            if (form.spikes() && segment % 3 == 1 && segment < 10) {
                box(pose, paint, radius, -0.02F, -0.16F, radius + 0.07F, 0.02F, -0.10F, belly);
                box(pose, paint, -radius - 0.07F, -0.02F, -0.16F, -radius, 0.02F, -0.10F, belly);
            }
            // Moves to the segment's back end before bending. The bends are relative and
            // accumulate: -3 degrees over the first five segments, then +2.5 each.
            pose.translate(0.0F, 0.0F, -0.23F);
            pose.mulPose(Axis.XP.rotationDegrees(segment < 5 ? -3.0F : 2.5F));
        }
        // Tail tip: two accent blades splayed 30 degrees to each side, then a central
        // belly-coloured spine.
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(side * 30.0F));
            box(pose, paint, -0.03F, -0.025F, -0.30F, 0.03F, 0.025F, 0.02F, accent);
            pose.popPose();
        }
        box(pose, paint, -0.02F, -0.02F, -0.36F, 0.02F, 0.02F, 0.00F, belly);
        pose.popPose();

        // Wings
        float flap = flying ? Mth.sin(time * 0.30F) * 40.0F : 0.0F;
        wing(pose, paint, form, 1, flap, flying, primary, accent, line, tier);
        wing(pose, paint, form, -1, flap, flying, primary, accent, line, tier);
        pose.popPose();
    }

    // ---------------------------------------------------------------- segments

    private static void head(PoseStack pose, Paint paint, Paint glow, Look form, float time,
                             int primary, int accent, int belly, int dark, int tier) {
        int bone = 0xF2EEE2;
        box(pose, paint, -0.22F, -0.15F, -0.04F, 0.22F, 0.17F, 0.40F, primary);
        box(pose, paint, -0.16F, -0.10F, 0.40F, 0.16F, 0.07F, 0.78F, primary);
        box(pose, paint, -0.12F, 0.07F, 0.45F, 0.12F, 0.10F, 0.74F,
                mix(primary, 0xFFFFFF, 0.12F));
        box(pose, paint, -0.17F, 0.09F, 0.26F, -0.05F, 0.15F, 0.50F, accent);
        box(pose, paint, 0.05F, 0.09F, 0.26F, 0.17F, 0.15F, 0.50F, accent);
        // Two near-black nostrils on the snout tip.
        box(pose, paint, -0.10F, 0.00F, 0.77F, -0.05F, 0.05F, 0.79F, 0x150808);
        box(pose, paint, 0.05F, 0.00F, 0.77F, 0.10F, 0.05F, 0.79F, 0x150808);
        for (int tooth = 0; tooth < 5; tooth++) {
            float z = 0.46F + tooth * 0.065F;
            box(pose, paint, 0.135F, -0.14F, z, 0.155F, -0.10F, z + 0.025F, bone);
            box(pose, paint, -0.155F, -0.14F, z, -0.135F, -0.10F, z + 0.025F, bone);
        }
        // Short accent spines behind the eyes, each turned 35 degrees outward and pointing back.
        for (int horn = -1; horn <= 1; horn += 2) {
            pose.pushPose();
            pose.translate(horn * 0.21F, -0.02F, 0.05F);
            pose.mulPose(Axis.YP.rotationDegrees(horn * -35.0F));
            box(pose, paint, -0.02F, -0.06F, -0.22F, 0.02F, 0.03F, 0.00F, accent);
            pose.popPose();
        }
        pose.pushPose();
        // The lower jaw is hinged at its back and opens between 5 and 15 degrees on a slow sine;
        // tongue and teeth move with it.
        pose.translate(0.0F, -0.11F, 0.38F);
        pose.mulPose(Axis.XP.rotationDegrees(10.0F + Mth.sin(time * 0.05F) * 5.0F));
        box(pose, paint, -0.14F, -0.08F, 0.00F, 0.14F, 0.00F, 0.36F, accent);
        box(pose, paint, -0.08F, -0.005F, 0.02F, 0.08F, 0.01F, 0.28F, 0xB03040);
        for (int tooth = 0; tooth < 4; tooth++) {
            float z = 0.08F + tooth * 0.07F;
            box(pose, paint, 0.11F, 0.00F, z, 0.13F, 0.035F, z + 0.02F, bone);
            box(pose, paint, -0.13F, 0.00F, z, -0.11F, 0.035F, z + 0.02F, bone);
        }
        pose.popPose();
        box(pose, paint, 0.20F, 0.01F, 0.27F, 0.225F, 0.10F, 0.42F, dark);
        box(pose, paint, -0.225F, 0.01F, 0.27F, -0.20F, 0.10F, 0.42F, dark);
        // Eyes use the glow paint so they stay fully bright in darkness; the slit pupils after
        // them use normal light.
        box(pose, glow, 0.205F, 0.03F, 0.30F, 0.228F, 0.085F, 0.39F, form.eyes());
        box(pose, glow, -0.228F, 0.03F, 0.30F, -0.205F, 0.085F, 0.39F, form.eyes());
        box(pose, paint, 0.228F, 0.035F, 0.34F, 0.231F, 0.080F, 0.355F, 0x0A0505);
        box(pose, paint, -0.231F, 0.035F, 0.34F, -0.228F, 0.080F, 0.355F, 0x0A0505);
        for (int brow = 0; brow < 3; brow++) {
            float z = 0.28F + brow * 0.08F;
            box(pose, paint, 0.15F, 0.15F, z, 0.18F, 0.20F - brow * 0.012F, z + 0.04F, belly);
            box(pose, paint, -0.18F, 0.15F, z, -0.15F, 0.20F - brow * 0.012F, z + 0.04F, belly);
        }
        // Four beard strands under the jaw; every other one hangs 0.03 lower.
        for (int mane = 0; mane < 4; mane++) {
            float side = -0.09F + mane * 0.06F;
            box(pose, paint, side - 0.012F, -0.27F - (mane % 2) * 0.03F, 0.50F,
                    side + 0.012F, -0.17F, 0.53F, belly);
        }
        // Tier 2 and above: a glow between the jaws. burn swings between 0.2 and 1.0 and fades an
        // orange-tinted eye colour toward black at its low end.
        if (tier >= 2) {
            float burn = 0.6F + 0.4F * Mth.sin(time * 0.3F);
            box(pose, glow, -0.07F, -0.11F, 0.36F, 0.07F, -0.06F, 0.50F,
                    mix(0x000000, mix(form.eyes(), 0xFF6A1F, 0.5F), burn));
        }
        // Horn style 1 chains two segments per side, other styles one, and tier 3 or higher adds
        // one more. Style 1 at tier 3 therefore gets three, which is the only case that reaches
        // the 0.5 size step.
        int segments = (form.horns() == 1 ? 2 : 1) + (tier >= 3 ? 1 : 0);
        for (int horn = -1; horn <= 1; horn += 2) {
            for (int segment = 0; segment < segments; segment++) {
                pose.pushPose();
                float scale = segment == 0 ? 1.0F : (segment == 1 ? 0.7F : 0.5F);
                pose.translate(horn * (0.13F + 0.05F * segment), 0.14F - 0.03F * segment,
                        0.04F - 0.11F * segment);
                // Style 2 points up and forward and curls +28 degrees per piece. Other styles
                // sweep back at -150 degrees, open 12 degrees more per segment and curl -14
                // degrees per piece.
                if (form.horns() == 2) {
                    pose.mulPose(Axis.XP.rotationDegrees(-70.0F));
                    pose.mulPose(Axis.ZP.rotationDegrees(horn * 10.0F));
                } else {
                    pose.mulPose(Axis.XP.rotationDegrees(-150.0F + segment * 12.0F));
                    pose.mulPose(Axis.ZP.rotationDegrees(horn * (-20.0F - segment * 10.0F)));
                }
                float length = 0.15F * scale;
                float radius = 0.05F * scale;
                // Each horn segment is three pieces. Each piece starts at 95% of the previous
                // one's length and bends further, the radius shrinks by 0.72 each time, and the
                // last piece is paler.
                for (int piece = 0; piece < 3; piece++) {
                    box(pose, paint, -radius, 0.0F, -radius, radius, length, radius,
                            piece == 2 ? mix(belly, 0xFFFFFF, 0.3F) : belly);
                    pose.translate(0.0F, length * 0.95F, 0.0F);
                    pose.mulPose(Axis.XP.rotationDegrees(form.horns() == 2 ? 28.0F : -14.0F));
                    radius *= 0.72F;
                }
                pose.popPose();
            }
        }
        // Tier 5 and above: five glowing crest filaments, longest in the middle. Whisker 2 is 0.16
        // long; whiskers 0 and 4 are 0.10.
        if (tier >= 5) {
            for (int whisker = 0; whisker < 5; whisker++) {
                pose.pushPose();
                pose.translate((whisker - 2) * 0.07F, 0.16F, -0.02F);
                pose.mulPose(Axis.XP.rotationDegrees(-120.0F));
                box(pose, glow, -0.012F, 0.0F, -0.012F, 0.012F,
                        0.10F + 0.03F * (2 - Math.abs(whisker - 2)), 0.012F,
                        mix(belly, form.eyes(), 0.4F));
                pose.popPose();
            }
        }
    }

    /**
     * Three-joint limb hanging from the hip at (x, y, z). The thigh turns by forward, the shin
     * turns back by half of that plus 12, and the foot bends a further -12. With forward = 32, the
     * thigh is at 32, the shin at 28 and the foot at 16, so the feet stay closer to level. scale
     * stretches only the vertical lengths.
     */
    private static void leg(PoseStack pose, Paint paint, float x, float y, float z,
                            float forward, float scale, int primary, int pale, int line, int accent) {
        // The sign of x chooses the outer face for the armour plate; x = 0 takes the left-side
        // branch.
        float side = Math.signum(x);
        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(Axis.XP.rotationDegrees(forward));
        box(pose, paint, -0.12F, -0.38F * scale, -0.13F, 0.12F, 0.08F, 0.13F, pale);
        box(pose, paint, side > 0 ? 0.115F : -0.145F, -0.28F * scale, -0.10F,
                side > 0 ? 0.145F : -0.115F, 0.04F, 0.10F, accent);
        box(pose, paint, -0.05F, -0.40F * scale, 0.10F, 0.05F, -0.30F * scale, 0.17F,
                mix(accent, 0xFFFFFF, 0.2F));
        // Moves to the knee at the thigh's lower end; the shin's transforms are applied on top of
        // the thigh's.
        pose.translate(0.0F, -0.36F * scale, 0.02F);
        pose.mulPose(Axis.XP.rotationDegrees(-forward * 0.5F + 12.0F));
        box(pose, paint, -0.08F, -0.34F * scale, -0.08F, 0.08F, 0.00F, 0.08F, primary);
        // Three shin bands, each 8% darker than the one before.
        for (int band = 0; band < 3; band++) {
            float bandY = -0.08F - band * 0.09F * scale;
            box(pose, paint, -0.06F, bandY - 0.07F, 0.075F, 0.06F, bandY, 0.10F,
                    mix(accent, 0x000000, band * 0.08F));
        }
        pose.translate(0.0F, -0.34F * scale, 0.0F);
        pose.mulPose(Axis.XP.rotationDegrees(-12.0F));
        box(pose, paint, -0.10F, -0.08F, -0.08F, 0.10F, 0.00F, 0.14F, primary);
        // Three toes at x offsets -0.065, 0 and +0.065. Each gets a pad, a top plate, a claw and a
        // darker claw tip.
        for (int claw = -1; claw <= 1; claw++) {
            box(pose, paint, claw * 0.065F - 0.030F, -0.075F, 0.12F,
                    claw * 0.065F + 0.030F, -0.01F, 0.17F, primary);
            box(pose, paint, claw * 0.065F - 0.025F, -0.012F, 0.06F,
                    claw * 0.065F + 0.025F, 0.005F, 0.16F, accent);
            box(pose, paint, claw * 0.065F - 0.022F, -0.08F, 0.17F,
                    claw * 0.065F + 0.022F, -0.03F, 0.24F, line);
            box(pose, paint, claw * 0.065F - 0.012F, -0.085F, 0.24F,
                    claw * 0.065F + 0.012F, -0.05F, 0.28F, mix(line, 0x000000, 0.35F));
        }
        // Dewclaw at the back of the foot.
        box(pose, paint, -0.02F, -0.06F, -0.13F, 0.02F, -0.02F, -0.08F, line);
        pose.popPose();
    }

    /**
     * side +1 draws the right wing and -1 the left by mirroring every x coordinate. Fingers and
     * membrane lie in the wing's local y = 0 plane after the shoulder rotation.
     */
    private static void wing(PoseStack pose, Paint paint, Look form, int side, float flap,
                             boolean flying, int primary, int accent, int line, int tier) {
        pose.pushPose();
        pose.translate(side * 0.32F, 1.22F, 0.40F);
        // In flight the wing only rolls by 8 degrees plus flap. Folded wings are turned back 55
        // degrees and rolled 62 degrees so they lie along the back.
        if (flying) {
            pose.mulPose(Axis.ZP.rotationDegrees(side * (8.0F + flap)));
        } else {
            pose.mulPose(Axis.YP.rotationDegrees(side * 55.0F));
            pose.mulPose(Axis.ZP.rotationDegrees(side * 62.0F));
        }
        // open scales the finger angles, finger lengths and wrist depth. size grows 8% per tier
        // above 1, so tier 5 gives 1.32.
        float open = flying ? 1.0F : 0.55F;
        float size = 1.0F + 0.08F * (tier - 1);
        float arm = 0.55F * size;
        float wristSpan = 0.50F * size;

        // Arm chain from root to elbow to wrist with knuckle nodes, plus a short forward thumb
        // claw at the wrist.
        Vector3f root = new Vector3f(0, 0, 0);
        Vector3f elbow = new Vector3f(side * arm, 0.04F, -0.05F);
        Vector3f wrist = new Vector3f(side * (arm + wristSpan), 0.02F, 0.06F * open);
        bone(pose, paint, root, elbow, 0.05F, primary);
        bone(pose, paint, elbow, wrist, 0.04F, primary);
        node(pose, paint, elbow, 0.06F, accent);
        node(pose, paint, wrist, 0.05F, accent);
        bone(pose, paint, wrist, new Vector3f(wrist.x + side * 0.08F, 0.02F, wrist.z + 0.14F),
                0.02F, line);

        // Style 1 has five fingers, other styles four; their angles fan backward from nearly
        // straight out.
        float[] lengths = form.wings() == 1
                ? new float[]{1.20F, 1.12F, 1.00F, 0.82F, 0.62F}
                : new float[]{1.25F, 1.10F, 0.92F, 0.70F};
        float[] degrees = form.wings() == 1
                ? new float[]{-10.0F, -38.0F, -64.0F, -90.0F, -116.0F}
                : new float[]{-15.0F, -48.0F, -82.0F, -114.0F};
        Vector3f[] knuckles = new Vector3f[lengths.length];
        Vector3f[] tips = new Vector3f[lengths.length];
        // The knuckle sits 55% of the finger length along angle from the wrist. The tip covers the
        // remaining 45%, bent 8 * open degrees further back. For style 1, first finger, tier 1, in
        // flight: angle -10 degrees, length 1.20, knuckle offset (side * 0.650, 0, -0.115).
        // Folded, the same finger has angle -5.5 degrees and length 0.984.
        for (int bone = 0; bone < lengths.length; bone++) {
            float angle = (float) Math.toRadians(degrees[bone] * open);
            float length = lengths[bone] * size * (0.60F + 0.40F * open);
            knuckles[bone] = new Vector3f(wrist.x + side * Mth.cos(angle) * length * 0.55F, 0,
                    wrist.z + Mth.sin(angle) * length * 0.55F);
            float second = angle - (float) Math.toRadians(8.0F * open);
            tips[bone] = new Vector3f(knuckles[bone].x + side * Mth.cos(second) * length * 0.45F,
                    0, knuckles[bone].z + Mth.sin(second) * length * 0.45F);
            bone(pose, paint, wrist, knuckles[bone], 0.026F, primary);
            bone(pose, paint, knuckles[bone], tips[bone], 0.018F, primary);
            node(pose, paint, knuckles[bone], 0.034F, accent);
            // The claw extends 0.07 beyond the tip along the finger's last segment.
            Vector3f end = new Vector3f(tips[bone]).sub(knuckles[bone]).normalize().mul(0.07F)
                    .add(tips[bone]);
            bone(pose, paint, tips[bone], end, 0.012F, line);
        }
        // Style 1 uses a darkened primary membrane at alpha 0.80; other styles use the accent
        // colour at 0.88.
        int membrane = form.wings() == 1 ? mix(primary, 0x000000, 0.20F) : accent;
        float alpha = form.wings() == 1 ? 0.80F : 0.88F;
        // Fan triangles span the wrist and each pair of adjacent tips. Each is overlaid by a
        // darker triangle whose inner corner is the two tips' midpoint pulled 18% toward the
        // wrist, which shades the trailing edge.
        for (int fan = 0; fan < tips.length - 1; fan++) {
            tri(pose, paint, wrist, tips[fan], tips[fan + 1], membrane, alpha);
            Vector3f nested = new Vector3f(tips[fan]).add(tips[fan + 1]).mul(0.5F)
                    .lerp(wrist, 0.18F);
            tri(pose, paint, tips[fan], nested, tips[fan + 1], mix(membrane, 0x000000, 0.15F),
                    alpha);
        }
        // Arm membrane, then a panel from the root to the last tip. The final triangle closes to a
        // point behind the shoulder at z = -0.7 * open * size, so the membrane meets the body.
        tri(pose, paint, root, elbow, wrist, membrane, alpha);
        tri(pose, paint, root, wrist, tips[tips.length - 1], membrane, alpha);
        tri(pose, paint, root, tips[tips.length - 1], new Vector3f(0, 0, -0.7F * open * size),
                membrane, alpha);
        pose.popPose();
    }

    /**
     * Blends each channel linearly: t = 0 returns a, t = 1 returns b, and values are truncated
     * toward zero. Every caller passes t between 0 and 1, and the result carries no alpha byte.
     */
    private static int mix(int a, int b, float t) {
        int red = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int green = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int blue = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Unpacks 0xRRGGBB into float channels, with alpha passed separately. The normal goes through
     * the pose, so shading follows the part's rotation.
     */
    private static void vertex(VertexConsumer out, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int color, float alpha, int light,
                               float nx, float ny, float nz) {
        out.addVertex(pose, x, y, z)
                .setColor(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F,
                        (color & 0xFF) / 255.0F, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * Emits six four-vertex quads for the box spanning the two corners in the current pose, always
     * through the solid buffer.
     */
    private static void box(PoseStack pose, Paint paint, float x1, float y1, float z1,
                            float x2, float y2, float z2, int color) {
        PoseStack.Pose last = pose.last();
        VertexConsumer out = paint.solid();
        int light = paint.light();
        // The UV extent is twice the box size, capped at 1. A box 0.30 wide uses 0.6 of the
        // texture; anything 0.5 or wider uses all of it.
        float uSize = Math.min(1.0F, (x2 - x1) * 2.0F);
        float vSize = Math.min(1.0F, (y2 - y1) * 2.0F);
        float wSize = Math.min(1.0F, (z2 - z1) * 2.0F);
        // Shading is baked into vertex colours: the top is 8% lighter, the bottom 32% darker, and
        // the side faces fade from 22% darker at the bottom edge to the base colour at the top.
        int top = mix(color, 0xFFFFFF, 0.08F);
        int dim = mix(color, 0x000000, 0.22F);
        vertex(out, last, x1, y2, z1, 0, 0, top, 1, light, 0, 1, 0);
        vertex(out, last, x1, y2, z2, 0, wSize, top, 1, light, 0, 1, 0);
        vertex(out, last, x2, y2, z2, uSize, wSize, top, 1, light, 0, 1, 0);
        vertex(out, last, x2, y2, z1, uSize, 0, top, 1, light, 0, 1, 0);
        int bottom = mix(color, 0x000000, 0.32F);
        vertex(out, last, x1, y1, z1, 0, 0, bottom, 1, light, 0, -1, 0);
        vertex(out, last, x2, y1, z1, uSize, 0, bottom, 1, light, 0, -1, 0);
        vertex(out, last, x2, y1, z2, uSize, wSize, bottom, 1, light, 0, -1, 0);
        vertex(out, last, x1, y1, z2, 0, wSize, bottom, 1, light, 0, -1, 0);
        vertex(out, last, x1, y1, z2, 0, vSize, dim, 1, light, 0, 0, 1);
        vertex(out, last, x2, y1, z2, uSize, vSize, dim, 1, light, 0, 0, 1);
        vertex(out, last, x2, y2, z2, uSize, 0, color, 1, light, 0, 0, 1);
        vertex(out, last, x1, y2, z2, 0, 0, color, 1, light, 0, 0, 1);
        vertex(out, last, x1, y1, z1, 0, vSize, dim, 1, light, 0, 0, -1);
        vertex(out, last, x1, y2, z1, 0, 0, color, 1, light, 0, 0, -1);
        vertex(out, last, x2, y2, z1, uSize, 0, color, 1, light, 0, 0, -1);
        vertex(out, last, x2, y1, z1, uSize, vSize, dim, 1, light, 0, 0, -1);
        vertex(out, last, x2, y1, z1, 0, vSize, dim, 1, light, 1, 0, 0);
        vertex(out, last, x2, y2, z1, 0, 0, color, 1, light, 1, 0, 0);
        vertex(out, last, x2, y2, z2, wSize, 0, color, 1, light, 1, 0, 0);
        vertex(out, last, x2, y1, z2, wSize, vSize, dim, 1, light, 1, 0, 0);
        vertex(out, last, x1, y1, z1, 0, vSize, dim, 1, light, -1, 0, 0);
        vertex(out, last, x1, y1, z2, wSize, vSize, dim, 1, light, -1, 0, 0);
        vertex(out, last, x1, y2, z2, wSize, 0, color, 1, light, -1, 0, 0);
        vertex(out, last, x1, y2, z1, 0, 0, color, 1, light, -1, 0, 0);
    }

    private static void bone(PoseStack pose, Paint paint, Vector3f from, Vector3f to,
                             float radius, int color) {
        // Skips near-zero spans, where the direction is undefined. Otherwise the box length is the
        // full 3D distance between the points.
        Vector3f delta = new Vector3f(to).sub(from);
        float length = delta.length();
        if (length < 0.0001F) {
            return;
        }
        pose.pushPose();
        pose.translate(from.x, from.y, from.z);
        // Only yaw is applied: atan2(dx, dz) turns local +z toward the target in the horizontal
        // plane, and the box then extends along it from the start point.
        pose.mulPose(Axis.YP.rotation((float) Math.atan2(delta.x, delta.z)));
        box(pose, paint, -radius, -radius, 0.0F, radius, radius, length, color);
        pose.popPose();
    }

    private static void node(PoseStack pose, Paint paint, Vector3f at, float radius, int color) {
        // Cube of half-width radius centred on the point, used for knuckles and joints.
        box(pose, paint, at.x - radius, at.y - radius, at.z - radius,
                at.x + radius, at.y + radius, at.z + radius, color);
    }

    /** Emits a double-sided triangle as two degenerate quads (last corner repeated). */
    private static void tri(PoseStack pose, Paint paint, Vector3f a, Vector3f b, Vector3f c,
                            int color, float alpha) {
        PoseStack.Pose last = pose.last();
        VertexConsumer out = paint.membrane();
        int light = paint.light();
        // Uses the translucent membrane buffer. The second quad lists the corners in reverse order
        // with a downward normal, so the underside is lit as its own face.
        vertex(out, last, a.x, a.y, a.z, 0, 0, color, alpha, light, 0, 1, 0);
        vertex(out, last, b.x, b.y, b.z, 1, 0, color, alpha, light, 0, 1, 0);
        vertex(out, last, c.x, c.y, c.z, 1, 1, color, alpha, light, 0, 1, 0);
        vertex(out, last, c.x, c.y, c.z, 1, 1, color, alpha, light, 0, 1, 0);
        vertex(out, last, c.x, c.y, c.z, 1, 1, color, alpha, light, 0, -1, 0);
        vertex(out, last, b.x, b.y, b.z, 1, 0, color, alpha, light, 0, -1, 0);
        vertex(out, last, a.x, a.y, a.z, 0, 0, color, alpha, light, 0, -1, 0);
        vertex(out, last, a.x, a.y, a.z, 0, 0, color, alpha, light, 0, -1, 0);
    }
}

/*
 * Keeps each player's synced battle look in three maps by kind and draws it procedurally. Wings
 * and head ornaments are drawn in the player render Post event; armour and the hero or demon
 * extras come from package-level methods that take a PlayerModel and ride its parts. update writes
 * the maps, logout empties them, and current, lookFor and kindFor read them, with a preview look
 * overriding the local player's. Every shape becomes quads built by box, shaded, feather, tri or
 * capeSegment, written through vertex and coloured with mix. Geometry relies on PoseStack push/pop
 * pairs, some of which helpers such as swordPose and crownPose leave open for the caller to close.
 */
package fr.elnezo.tensuraprogression.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.network.BattleFormSyncPayload;
import fr.elnezo.tensuraprogression.network.BattleLook;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Client side of the battle forms: wings, head ornaments, armour and the hero and demon extras are drawn procedurally
 * onto the player in the {@link net.neoforged.neoforge.client.event.RenderPlayerEvent.Post} pass or on the model parts.
 */
@EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT)
public final class BattleFormRenderer {

    /**
     * Textures resolve under the addon's namespace. FEATHER skins every feather card. PLAIN backs
     * the bones, boxes and all glow passes. SCALE, METAL and the eyes pass make up armour layers
     * 0, 1 and 2. CLOTH carries the hero cape and sword hilt, and MEMBRANE the translucent sail
     * panels of the membrane wing.
     */
    private static final ResourceLocation FEATHER = TensuraProgressionAddon.id("textures/entity/battle_feather.png");
    private static final ResourceLocation PLAIN = TensuraProgressionAddon.id("textures/entity/battle_plain.png");
    private static final ResourceLocation SCALE = TensuraProgressionAddon.id("textures/entity/battle_scale.png");
    private static final ResourceLocation METAL = TensuraProgressionAddon.id("textures/entity/champion/material_metal.png");
    private static final ResourceLocation CLOTH = TensuraProgressionAddon.id("textures/entity/champion/material_cloth.png");
    private static final ResourceLocation MEMBRANE = TensuraProgressionAddon.id("textures/entity/dragon_membrane.png");

    /**
     * Passed in place of the world's packed light, so glowing quads keep full brightness wherever
     * the player stands. The three GOLD shades are fixed 0xRRGGBB colours used by the circlet and
     * its ear fans; they have no alpha byte because vertex reads only the low 24 bits.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    private static final int GOLD = 0x00E8C15A;
    private static final int GOLD_DARK = 0x00A67C2A;
    private static final int GOLD_LIGHT = 0x00FFF0B0;

    /**
     * One map per sync kind: kind 1 goes to HEROES, kind 2 to DEMONS and any other value to FORMS.
     * A player can sit in more than one map at once, and readers resolve that with a fixed
     * priority. These three maps are emptied on logout together with OPEN.
     */
    private static final Map<UUID, BattleLook> FORMS = new HashMap<>();
    private static final Map<UUID, BattleLook> HEROES = new HashMap<>();
    private static final Map<UUID, BattleLook> DEMONS = new HashMap<>();
    /**
     * Per-player wing state stored as {openness, age at last update}. It is created on first use
     * and emptied wholesale by openness once it holds more than 256 entries, or by logout.
     */
    private static final Map<UUID, float[]> OPEN = new HashMap<>();

    /**
     * Preview override for the local player only. While previewing is true and previewLook is
     * non-null, lookFor, kindFor and render use these fields instead of the synced maps.
     * previewFlying replaces the movement test, and openness snaps straight to 0 or 1. The fields
     * are package-private and have no setter in this class.
     */
    static BattleLook previewLook;
    static boolean previewFlying;
    static boolean previewing;
    static int previewKind;

    private BattleFormRenderer() {
    }

    /**
     * An inactive payload removes the player only from the map its kind selects and leaves the
     * other two alone. An active one replaces any earlier look for that player and kind. Example:
     * an active kind 2 payload adds to DEMONS, yet an older FORMS entry for the same player still
     * wins in current.
     */
    public static void update(final BattleFormSyncPayload payload) {
        final Map<UUID, BattleLook> map = payload.kind() == 1 ? HEROES
                : payload.kind() == 2 ? DEMONS : FORMS;
        if (!payload.active()) {
            map.remove(payload.player());
        } else {
            map.put(payload.player(), payload.look());
        }
    }

    /**
     * Priority is FORMS, then DEMONS, then HEROES. Returns null when the player has no entry in
     * any map. Preview state plays no part here.
     */
    private static BattleLook current(final UUID uuid) {
        BattleLook look = FORMS.get(uuid);
        if (look == null) {
            look = DEMONS.get(uuid);
        }
        return look != null ? look : HEROES.get(uuid);
    }

    /**
     * Only the local player's own instance can take the preview look. Any other player, or the
     * local one when not previewing, falls back to the synced maps.
     */
    static BattleLook lookFor(final Player player) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (previewing && player == minecraft.player && previewLook != null) {
            return previewLook;
        }
        return current(player.getUUID());
    }

    /**
     * Uses the same priority as current so the kind matches the look returned: a player in both
     * FORMS and HEROES reports 0. A player in no map also reports 0, so callers tell the two apart
     * by checking lookFor for null.
     */
    static int kindFor(final Player player) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (previewing && player == minecraft.player && previewLook != null) {
            return previewKind;
        }
        final UUID uuid = player.getUUID();
        return FORMS.containsKey(uuid) ? 0
                : DEMONS.containsKey(uuid) ? 2
                : HEROES.containsKey(uuid) ? 1 : 0;
    }

    /**
     * True when the player has a synced look of any kind; the preview is not taken into account.
     */
    public static boolean isAwakened(final UUID uuid) {
        return FORMS.containsKey(uuid) || HEROES.containsKey(uuid) || DEMONS.containsKey(uuid);
    }

    /** Aura colour of the entity's battle look, or -1 when it has none. */
    public static int auraColor(final Entity entity) {
        // Goes through current, so a preview look never changes the result. A null entity yields
        // -1 without any map lookup.
        final BattleLook look = entity == null ? null : current(entity.getUUID());
        return look == null ? -1 : look.auraColor();
    }

    /**
     * Runs when the client leaves a server. Dropping every look and wing state keeps entries from
     * one session from showing on players of the next. BOUNDS is left as is.
     */
    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        FORMS.clear();
        HEROES.clear();
        DEMONS.clear();
        OPEN.clear();
    }

    /**
     * Draws wings and head ornaments after the vanilla player has rendered. The look comes from
     * the preview for the local player when previewing, and otherwise from the synced maps.
     * Spectators are skipped, and so are players with no look.
     */
    @SubscribeEvent
    public static void render(final RenderPlayerEvent.Post event) {
        final Player entity = event.getEntity();
        final Minecraft minecraft = Minecraft.getInstance();
        // The preview decision is made once here and passed to draw, so the flying state and wing
        // openness also switch to their preview values.
        final boolean preview = previewing && entity == minecraft.player && previewLook != null;
        final BattleLook look = preview ? previewLook : current(entity.getUUID());
        if (look == null || entity.isSpectator()) {
            return;
        }
        // Skip players the viewer cannot see.
        if (!preview && minecraft.player != null && entity.isInvisibleTo(minecraft.player)) {
            return;
        }
        // Nothing is drawn while the dragon form is shown.
        if (DragonFormRenderer.isTransformed(entity)) {
            return;
        }
        final PoseStack pose = event.getPoseStack();
        // The top pose entry is remembered right after the push, so the finally block can restore
        // the stack exactly, however many entries draw left pushed when it threw.
        pose.pushPose();
        final PoseStack.Pose guard = pose.last();
        try {
            draw(pose, event.getMultiBufferSource(), look, entity, event.getPartialTick(), event.getPackedLight(), preview);
        } catch (final RuntimeException exception) {
            FORMS.remove(entity.getUUID());
            HEROES.remove(entity.getUUID());
            DEMONS.remove(entity.getUUID());
            TensuraProgressionAddon.LOGGER.warn("Cannot render dragon battle form", exception);
        } finally {
            // Unwind anything a failed draw left pushed.
            while (pose.last() != guard && !pose.clear()) {
                pose.popPose();
            }
            pose.popPose();
        }
    }

    /**
     * Works in the player's body frame: the stack is turned by the interpolated body yaw and
     * scaled by the player's scale. The wings are drawn as two mirrored copies, and the head
     * ornaments follow head yaw relative to the body and pitch. Yaw and pitch are interpolated
     * with partialTick, so motion stays smooth between ticks.
     */
    private static void draw(
            final PoseStack stack,
            final MultiBufferSource source,
            final BattleLook look,
            final Player player,
            final float partialTick,
            final int packedLight,
            final boolean preview
    ) {
        final float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        final float headYaw = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
        final float pitch = Mth.lerp(partialTick, player.xRotO, player.getXRot());
        // age counts ticks plus the partial tick and drives every sine-based sway, beat and pulse
        // below.
        final float age = player.tickCount + partialTick;
        final boolean crouching = player.isCrouching();
        // Outside preview, a player counts as flying when its abilities say so, or when it is
        // airborne, out of water and not falling faster than 0.5 blocks per tick. For example, a
        // vertical speed of -0.3 keeps the wings spread and -0.6 folds them.
        final boolean flying = preview
                ? previewFlying
                : player.getAbilities().flying
                || (!player.onGround() && !player.isInWater() && player.getDeltaMovement().y > -0.5D);
        final float openness = openness(player.getUUID(), flying, age, preview);

        stack.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
        final float scale = player.getScale();
        stack.scale(scale, scale, scale);
        // Sleeping, elytra flight, swimming and riptide spin each set this to 1, which suppresses
        // both the wings and the head ornaments.
        final int special = player.isSleeping() || player.isFallFlying() || player.isVisuallySwimming() || player.isAutoSpinAttack() ? 1 : 0;

        if (special == 0) {
            stack.pushPose();
            // Anchor for the wing roots: 1.5 blocks up, or 1.3 with a 0.5 radian tilt about x when
            // crouching. It then moves 0.24 down and -0.14 along z, or -0.18 when the armour level
            // is 2 or more.
            stack.translate(0.0D, crouching ? 1.3D : 1.5D, 0.0D);
            if (crouching) {
                stack.mulPose(Axis.XP.rotation(0.5F));
            }
            stack.translate(0.0D, -0.24D, look.armor() >= 2 ? -0.18D : -0.14D);
            // side runs -1 then 1. Scaling x by side mirrors the whole wing, so wing() only ever
            // builds one side, and the 0.07 offset sets the two roots apart.
            for (int side = -1; side <= 1; side += 2) {
                stack.pushPose();
                stack.translate(side * 0.07D, 0.0D, 0.0D);
                stack.scale(side, 1.0F, 1.0F);
                wing(stack, source, look, openness, flying, crouching, age, packedLight);
                stack.popPose();
            }
            stack.popPose();
        }

        // The block also runs for eyeGlow with crown 0. The head frame sits at 1.5 blocks, or
        // 1.2375 when crouching. It is then turned by the head yaw relative to the body and by
        // pitch, so the ornaments follow where the player looks.
        if (special == 0 && (look.crown() > 0 || look.eyeGlow())) {
            stack.pushPose();
            stack.translate(0.0D, crouching ? 1.2375D : 1.5D, 0.0D);
            stack.mulPose(Axis.YP.rotationDegrees(-(headYaw - bodyYaw)));
            stack.mulPose(Axis.XP.rotationDegrees(pitch));
            if (look.crown() == 1 || look.crown() == 3) {
                circlet(stack, source, look, packedLight, age);
            }
            if (look.crown() >= 2) {
                horns(stack, source, look, packedLight);
            }
            if (look.eyeGlow()) {
                eyes(stack, source, look, age);
            }
            stack.popPose();
        }
    }

    /** Wing openness per player, eased towards the flying state. */
    private static float openness(final UUID uuid, final boolean flying, final float age, final boolean preview) {
        // Preview skips the easing and the map entirely, so previewing never creates OPEN entries.
        if (preview) {
            return flying ? 1.0F : 0.0F;
        }
        // Eases by a fraction of the remaining gap, scaled by the ticks since the last call.
        // Example: from 0 while flying with 5 ticks elapsed, the factor min(1, 0.6) = 0.6 gives
        // 0.6; 5 more ticks give 0.6 + 0.4 × 0.6 = 0.84. A gap of about 8.34 ticks or more jumps
        // straight to the goal. A new entry starts at the goal, so a player first seen mid-flight
        // appears already spread.
        final float[] state = OPEN.computeIfAbsent(uuid, key -> new float[]{flying ? 1.0F : 0.0F, age});
        // A negative gap, as when age goes backwards, clamps to 0, so the state only refreshes its
        // timestamp. The 10-tick cap keeps the step factor at or below 1.
        final float elapsed = Mth.clamp(age - state[1], 0.0F, 10.0F);
        state[1] = age;
        final float goal = flying ? 1.0F : 0.0F;
        state[0] += (goal - state[0]) * Math.min(1.0F, elapsed * 0.12F);
        // Emptying the whole map past 256 entries bounds its size. Each player then re-enters at
        // its current goal on its next frame, with no easing.
        if (OPEN.size() > 256) {
            OPEN.clear();
        }
        return state[0];
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Wings. Each wing is drawn in its own plane; the second side is the same wing mirrored on x.
    // -----------------------------------------------------------------------------------------------------------------

    private static void wing(
            final PoseStack stack,
            final MultiBufferSource source,
            final BattleLook look,
            final float openness,
            final boolean flying,
            final boolean crouching,
            final float age,
            final int packedLight
    ) {
        // flap swings between -1 and 1 while flying and is 0 otherwise. Every pose angle blends by
        // openness between a folded value and an open value. Folded means a slow ±3° roll sway and
        // a 58° swing, or 70° when crouching; open means a roll and swing that beat with flap. At
        // openness 0.5 a wing sits halfway between the two.
        final float beat = age * 0.32F;
        final float flap = flying ? Mth.sin(beat) : 0.0F;
        final float roll = Mth.lerp(openness, 10.0F + Mth.sin(age * 0.07F) * 3.0F, 16.0F + flap * 40.0F);
        final float swing = Mth.lerp(openness, crouching ? 70.0F : 58.0F, 14.0F + Mth.cos(beat) * 9.0F);
        stack.mulPose(Axis.YP.rotationDegrees(swing));
        stack.mulPose(Axis.ZP.rotationDegrees(roll));
        stack.mulPose(Axis.XP.rotationDegrees(-6.0F));
        // wingSize is a percentage. At 100 the membrane style scales by 1.05 and either feather
        // style by 0.95.
        final float scale = (look.wingSize() / 100.0F) * (look.wingStyle() == 1 ? 1.05F : 0.95F);
        stack.scale(scale, scale, scale);

        // arm shoulder -> elbow -> wrist -> finger tips, all in the wing's own plane
        final float midAngle = (float) Math.toRadians(Mth.lerp(openness, 42.0F, 30.0F));
        final float forearmAngle = (float) Math.toRadians(Mth.lerp(openness, -28.0F, 6.0F) - (flying ? flap * 6.0F : 0.0F));
        final float fingersAngle = (float) Math.toRadians(Mth.lerp(openness, -104.0F, -16.0F) - (flying ? flap * 10.0F : 0.0F));
        final float[] shoulder = {0.0F, 0.0F};
        final float[] elbow = advance(shoulder, midAngle, 0.52F);
        final float[] wrist = advance(elbow, forearmAngle, 0.50F);
        final float[] tips = advance(wrist, fingersAngle, 0.55F);

        // Style 1 draws a membrane wing, 2 the glowing ornate feather wing, and any other value
        // the plain feather wing.
        switch (look.wingStyle()) {
            case 1 -> membraneWing(stack, source, look, shoulder, elbow, wrist, tips, fingersAngle, openness, packedLight);
            case 2 -> featherWing(stack, source, look, shoulder, elbow, wrist, tips, fingersAngle, openness, packedLight, true, age);
            default -> featherWing(stack, source, look, shoulder, elbow, wrist, tips, fingersAngle, openness, packedLight, false, age);
        }
    }

    /**
     * Feather wing: primary feathers fanning out from the wrist, coverts along the arm, two layers of underside
     * feathers and the arm bones. The ornate variant glows in the aura colour.
     */
    private static void featherWing(
            final PoseStack stack,
            final MultiBufferSource source,
            final BattleLook look,
            final float[] shoulder,
            final float[] elbow,
            final float[] wrist,
            final float[] tips,
            final float fingers,
            final float openness,
            final int packedLight,
            final boolean ornate,
            final float age
    ) {
        // The ornate variant switches to full brightness, a base of the aura colour moved 25%
        // toward white, and white tips. glow runs from 0.5 to 1.0, and feather() dims each card by
        // that factor.
        int base = look.wingColor();
        int tip = look.tipColor();
        int light = packedLight;
        float glow = 1.0F;
        if (ornate) {
            light = FULL_BRIGHT;
            glow = 0.75F + 0.25F * Mth.sin(age * 0.2F);
            base = mix(look.auraColor(), 0x00FFFFFF, 0.25F);
            tip = 0x00FFFFFF;
        }
        // fingers arrives in radians. The fan headings below are built in degrees because feather
        // takes degrees.
        final float deg = (float) Math.toDegrees(fingers);

        // primary feathers: a fan hanging off the wrist-to-tip span
        final float spread = Mth.lerp(openness, 24.0F, 72.0F);
        for (int index = 0; index < 10; index++) {
            final float t = index / 9.0F;
            final float[] origin = lerp(wrist, tips, t);
            final float heading = Mth.lerp(openness, -97.0F + t * 7.0F, deg - 4.0F - spread + spread * t);
            feather(stack, source, ornate, origin[0], origin[1], 0.004F * (10 - index), heading, 0.78F + 0.5F * t, 0.20F, base, tip, glow, light);
        }
        // secondary coverts along the arm
        for (int index = 0; index < 11; index++) {
            final float t = index / 10.0F;
            final float[] origin = along(shoulder, elbow, wrist, t);
            final float heading = Mth.lerp(openness, -98.0F, -96.0F) + t * 12.0F;
            feather(stack, source, ornate, origin[0], origin[1], -0.004F - 0.002F * index, heading, 0.55F + 0.26F * t, 0.20F, base, mix(base, tip, 0.65F), glow, light);
        }

        // darker underside feathers in two layers, on both faces of the wing
        final int shade = mix(base, 0x00000000, ornate ? 0.00F : 0.22F);
        for (int layer = 0; layer < 2; layer++) {
            for (int index = 0; index < 12; index++) {
                final float t = index / 11.0F;
                // The first 80% of each layer follows the arm; the rest moves from the wrist only
                // 35% of the way to the tips. Example: t = 0.9 gives (0.1 / 0.2) × 0.35 = 0.175
                // along wrist to tips. Each feather is drawn twice, at +depth and at -depth -
                // 0.03. Layer 1 is shorter, deeper and turned 6° further.
                final float[] origin = t < 0.8F ? along(shoulder, elbow, wrist, t / 0.8F) : lerp(wrist, tips, (t - 0.8F) / 0.2F * 0.35F);
                final float heading = -100.0F + t * 14.0F + (layer == 1 ? 6.0F : 0.0F);
                final float length = (layer == 0 ? 0.34F : 0.22F) + 0.06F * t;
                final float depth = layer == 0 ? 0.020F : 0.030F;
                feather(stack, source, ornate, origin[0], origin[1] + 0.03F, depth, heading, length, 0.17F, shade, base, glow, light);
                feather(stack, source, ornate, origin[0], origin[1] + 0.03F, -depth - 0.03F, heading, length, 0.17F, shade, base, glow, light);
            }
        }

        // the bones along the wing arm
        final int bone = ornate ? 0x00FFFFFF : mix(base, 0x00000000, 0.30F);
        final VertexConsumer solid = ornate ? source.getBuffer(RenderType.eyes(PLAIN)) : source.getBuffer(RenderType.entityCutoutNoCull(PLAIN));
        segment(stack, solid, light, shoulder, elbow, 0.050F, bone);
        segment(stack, solid, light, elbow, wrist, 0.040F, bone);
        segment(stack, solid, light, wrist, tips, 0.030F, bone);
    }

    /** Membrane wing: finger bones spreading from the wrist with translucent sail panels between them. */
    private static void membraneWing(
            final PoseStack stack,
            final MultiBufferSource source,
            final BattleLook look,
            final float[] shoulder,
            final float[] elbow,
            final float[] wrist,
            final float[] tips,
            final float fingers,
            final float openness,
            final int packedLight
    ) {
        final int membrane = look.wingColor();
        final int bone = look.tipColor();
        // span widens from 18° folded to 42° open and spaces three finger ends from the wrist:
        // along fingers at length 1.05, one span below it at 0.95, and two spans below at 0.85.
        final float span = (float) Math.toRadians(Mth.lerp(openness, 18.0F, 42.0F));
        // finger ends spreading from the wrist
        final float[] outerTop = {wrist[0] + 0.95F * Mth.cos(fingers - span), wrist[1] + 0.95F * Mth.sin(fingers - span)};
        final float[] outerMid = {wrist[0] + 0.85F * Mth.cos(fingers - span * 2.0F), wrist[1] + 0.85F * Mth.sin(fingers - span * 2.0F)};
        final float[] outerBot = {wrist[0] + 1.05F * Mth.cos(fingers), wrist[1] + 1.05F * Mth.sin(fingers)};
        // lower anchor of the sail at the back
        final float[] rim = {shoulder[0] + 0.08F, shoulder[1] - Mth.lerp(openness, 0.95F, 0.75F)};

        // Bones use tipColor on the cutout layer with world light. The 0.12-long spur at fingers +
        // 2.4 rad is coloured halfway toward a fixed pale bone shade.
        final VertexConsumer bones = source.getBuffer(RenderType.entityCutoutNoCull(PLAIN));
        segment(stack, bones, packedLight, shoulder, elbow, 0.055F, bone);
        segment(stack, bones, packedLight, elbow, wrist, 0.045F, bone);
        segment(stack, bones, packedLight, wrist, outerBot, 0.032F, bone);
        segment(stack, bones, packedLight, wrist, outerTop, 0.028F, bone);
        segment(stack, bones, packedLight, wrist, outerMid, 0.026F, bone);
        segment(stack, bones, packedLight, wrist, new float[]{
                wrist[0] + 0.12F * Mth.cos(fingers + 2.4F),
                wrist[1] + 0.12F * Mth.sin(fingers + 2.4F)
        }, 0.020F, mix(bone, 0x00F4EEDC, 0.5F));

        // Five panels at alpha 0.9 fill wrist to fingers, wrist to middle finger to elbow, elbow
        // to middle finger to rim, and shoulder to elbow to rim. The two panels nearest the body
        // are darkened 10% and 15%.
        final VertexConsumer skin = source.getBuffer(RenderType.entityTranslucent(MEMBRANE));
        final float alpha = 0.90F;
        tri(stack, skin, packedLight, wrist, outerBot, outerTop, membrane, alpha);
        tri(stack, skin, packedLight, wrist, outerTop, outerMid, membrane, alpha);
        tri(stack, skin, packedLight, wrist, outerMid, elbow, membrane, alpha);
        tri(stack, skin, packedLight, elbow, outerMid, rim, mix(membrane, 0, 0.10F), alpha);
        tri(stack, skin, packedLight, shoulder, elbow, rim, mix(membrane, 0, 0.15F), alpha);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Head ornament: 1 circlet, 2 and more horns, 3 circlet with horns.
    // -----------------------------------------------------------------------------------------------------------------

    private static void circlet(final PoseStack stack, final MultiBufferSource source, final BattleLook look, final int packedLight, final float age) {
        // Works in block units in the head frame set up by draw. The ring is four boxes: front and
        // back bars span the full width, and side bars span the full depth in the darker gold. The
        // band runs from 0.300 to 0.345 high, between half-widths 0.268 and 0.290.
        final VertexConsumer consumer = source.getBuffer(RenderType.entityCutoutNoCull(PLAIN));
        final float top = 0.300F;
        final float bottom = 0.345F;
        final float out = 0.290F;
        final float in = 0.268F;
        // ring built from four bars
        box(stack, consumer, packedLight, -out, top, in, out, bottom, out, GOLD);
        box(stack, consumer, packedLight, -out, top, -out, out, bottom, -in, GOLD);
        box(stack, consumer, packedLight, in, top, -out, out, bottom, out, GOLD_DARK);
        box(stack, consumer, packedLight, -out, top, -out, -in, bottom, out, GOLD_DARK);
        // brow plate + gem
        box(stack, consumer, packedLight, -0.050F, 0.29F, out, 0.050F, 0.4F, out + 0.016F, GOLD);
        box(stack, consumer, packedLight, -0.022F, 0.4F, out, 0.022F, 0.44F, out + 0.014F, GOLD_LIGHT);
        // pulse runs from 0.5 to 1.0. Mixing from black scales the aura colour by it, so pulse 0.5
        // halves each channel of the gem drawn on the eyes layer.
        final float pulse = 0.75F + 0.25F * Mth.sin(age * 0.15F);
        box(stack, source.getBuffer(RenderType.eyes(PLAIN)), FULL_BRIGHT, -0.030F, 0.315F, out + 0.014F, 0.030F, 0.37F, out + 0.022F, mix(0, look.auraColor(), pulse));
        // ear fans
        for (int side = -1; side <= 1; side += 2) {
            stack.pushPose();
            stack.translate(side * (out + 0.004F), 0.33F, 0.100F);
            stack.mulPose(Axis.YP.rotationDegrees(90.0F));
            for (int index = 0; index < 3; index++) {
                feather(stack, source, false, 0.0F, 0.0F, side * 0.002F * index, 18.0F + 22.0F * index, 0.24F - 0.045F * index, 0.075F, GOLD, GOLD_LIGHT, 1.0F, packedLight);
            }
            stack.popPose();
        }
    }

    private static void horns(final PoseStack stack, final MultiBufferSource source, final BattleLook look, final int packedLight) {
        // Each horn starts 0.16 to either side, rolled by -18° times side so the pair mirror. Its
        // colours run from tipColor mixed 35% toward wingColor up to tipColor lightened 40%.
        final VertexConsumer consumer = source.getBuffer(RenderType.entityCutoutNoCull(PLAIN));
        final int base = mix(look.tipColor(), look.wingColor(), 0.35F);
        final int tip = mix(look.tipColor(), 0x00FFFFFF, 0.40F);
        for (int side = -1; side <= 1; side += 2) {
            stack.pushPose();
            stack.translate(side * 0.160F, 0.490F, 0.050F);
            stack.mulPose(Axis.ZP.rotationDegrees(side * -18.0F));
            // Each step draws a box, moves up 92% of its length so boxes overlap slightly, and
            // bends -20° about x. That gives 120° of curl by the end, while the half-width shrinks
            // from 0.045 to 0.015. The colour steps in fifths from base to tip, reaching tip on
            // the sixth box.
            for (int index = 0; index < 6; index++) {
                final float half = 0.045F - 0.006F * index;
                final float length = 0.075F;
                box(stack, consumer, packedLight, -half, 0.0F, -half, half, length, half, mix(base, tip, index / 5.0F));
                stack.translate(0.0F, length * 0.92F, 0.0F);
                stack.mulPose(Axis.XP.rotationDegrees(-20.0F));
            }
            stack.popPose();
        }
    }

    private static void eyes(final PoseStack stack, final MultiBufferSource source, final BattleLook look, final float age) {
        // Two glowing boxes, 0.125 wide and 0.0625 tall, between x = ±0.0625 and ±0.1875 on the
        // face plane. Their colour is the aura mixed between 10% and 30% toward white as the sine
        // swings.
        final VertexConsumer consumer = source.getBuffer(RenderType.eyes(PLAIN));
        final int glow = mix(look.auraColor(), 0x00FFFFFF, 0.20F + 0.10F * Mth.sin(age * 0.2F));
        box(stack, consumer, FULL_BRIGHT, -0.1875F, 0.1875F, 0.252F, -0.0625F, 0.250F, 0.260F, glow);
        box(stack, consumer, FULL_BRIGHT, 0.0625F, 0.1875F, 0.252F, 0.1875F, 0.250F, 0.260F, glow);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Armour pieces laid on the model parts, fitted to the box each part actually has.
    // -----------------------------------------------------------------------------------------------------------------

    // part (0 body, 1 arm, 2 leg, 3 head), colour index, minimum armour level, min x/y/z, max x/y/z,
    // x/y/z rotation in degrees, rotation pivot x/y/z
    private static final float[][] ARMOR = {{0.0F, 0.0F, 2.0F, -4.6F, 0.7F, -3.05F, -0.15F, 5.9F, -2.35F, 0.0F, -9.0F,
            0.0F, -0.15F, 3.3F, -2.35F},
            {0.0F, 0.0F, 2.0F, 0.15F, 0.7F, -3.05F, 4.6F, 5.9F, -2.35F, 0.0F, 9.0F, 0.0F, 0.15F, 3.3F, -2.35F},
            {0.0F, 1.0F, 2.0F, -4.3F, 1.0F, -3.25F, -0.5F, 1.9F, -2.9F, 0.0F, -9.0F, 0.0F, -0.15F, 3.3F, -2.35F},
            {0.0F, 1.0F, 2.0F, 0.5F, 1.0F, -3.25F, 4.3F, 1.9F, -2.9F, 0.0F, 9.0F, 0.0F, 0.15F, 3.3F, -2.35F},
            {0.0F, 3.0F, 2.0F, -0.55F, 0.4F, -3.45F, 0.55F, 7.4F, -2.6F, 0.0F, 0.0F, 0.0F, 0.0F, 3.9F, -3.025F},
            {0.0F, 3.0F, 2.0F, -1.35F, 1.95F, -3.55F, 1.35F, 4.65F, -2.85F, 0.0F, 0.0F, 45.0F, 0.0F, 3.3F, -3.2F},
            {0.0F, 5.0F, 2.0F, -0.85F, 2.45F, -3.75F, 0.85F, 4.15F, -3.3F, 0.0F, 0.0F, 45.0F, 0.0F, 3.3F, -3.525F},
            {0.0F, 0.0F, 2.0F, -4.2F, 5.9F, -2.95F, 4.2F, 7.0F, -2.35F, 0.0F, 0.0F, 0.0F, 0.0F, 6.45F, -2.65F},
            {0.0F, 1.0F, 2.0F, -3.9F, 7.0F, -2.9F, 3.9F, 8.0F, -2.35F, 0.0F, 0.0F, 0.0F, 0.0F, 7.5F, -2.625F},
            {0.0F, 2.0F, 2.0F, -4.65F, 0.6F, -2.45F, -4.05F, 8.4F, 2.45F, 0.0F, 0.0F, 0.0F, -4.35F, 4.5F, 0.0F},
            {0.0F, 2.0F, 2.0F, 4.05F, 0.6F, -2.45F, 4.65F, 8.4F, 2.45F, 0.0F, 0.0F, 0.0F, 4.35F, 4.5F, 0.0F},
            {0.0F, 2.0F, 2.0F, -4.4F, 0.6F, 2.3F, 4.4F, 8.4F, 2.9F, 0.0F, 0.0F, 0.0F, 0.0F, 4.5F, 2.6F},
            {0.0F, 1.0F, 2.0F, -0.5F, 1.0F, 2.85F, 0.5F, 8.0F, 3.15F, 0.0F, 0.0F, 0.0F, 0.0F, 4.5F, 3.0F},
            {0.0F, 3.0F, 2.0F, -4.85F, -0.35F, -3.1F, 4.85F, 0.7F, 3.1F, 0.0F, 0.0F, 0.0F, 0.0F, 0.175F, 0.0F},
            {0.0F, 3.0F, 1.0F, -4.75F, 8.4F, -2.95F, 4.75F, 9.6F, 2.95F, 0.0F, 0.0F, 0.0F, 0.0F, 9.0F, 0.0F},
            {0.0F, 5.0F, 1.0F, -0.7F, 8.55F, -3.1F, 0.7F, 9.45F, -2.9F, 0.0F, 0.0F, 0.0F, 0.0F, 9.0F, -3.0F},
            {0.0F, 2.0F, 2.0F, -4.5F, 9.6F, -2.75F, 4.5F, 11.2F, 2.75F, 0.0F, 0.0F, 0.0F, 0.0F, 10.4F, 0.0F},
            {0.0F, 2.0F, 1.0F, -4.3F, 0.7F, -2.6F, 4.3F, 1.6F, -2.3F, 0.0F, 0.0F, 0.0F, 0.0F, 1.15F, -2.45F},
            {1.0F, 0.0F, 1.0F, -4.1F, -3.0F, -3.0F, 1.5F, -1.0F, 3.0F, 0.0F, 0.0F, -12.0F, 1.0F, -2.0F, 0.0F},
            {1.0F, 1.0F, 1.0F, -4.6F, -1.3F, -3.2F, 1.1F, 0.5F, 3.2F, 0.0F, 0.0F, -12.0F, 1.0F, -2.0F, 0.0F},
            {1.0F, 0.0F, 1.0F, -5.0F, 0.2F, -3.3F, 0.3F, 2.0F, 3.3F, 0.0F, 0.0F, -12.0F, 1.0F, -2.0F, 0.0F},
            {1.0F, 3.0F, 1.0F, -5.1F, 1.8F, -3.35F, 0.2F, 2.3F, 3.35F, 0.0F, 0.0F, -12.0F, 1.0F, -2.0F, 0.0F},
            {1.0F, 3.0F, 2.0F, -4.2F, -3.2F, -0.6F, 0.8F, -2.7F, 0.6F, 0.0F, 0.0F, -12.0F, 1.0F, -2.0F, 0.0F},
            {1.0F, 3.0F, 2.0F, -3.9F, -5.6F, -0.55F, -2.9F, -2.6F, 0.55F, 28.0F, 0.0F, -18.0F, -3.4F, -2.8F, 0.0F},
            {1.0F, 4.0F, 2.0F, -3.75F, -7.4F, -0.35F, -3.05F, -5.5F, 0.35F, 48.0F, 0.0F, -18.0F, -3.4F, -2.8F, 0.0F},
            {1.0F, 0.0F, 1.0F, -3.65F, 4.4F, -2.65F, 1.65F, 9.0F, 2.65F, 0.0F, 0.0F, 0.0F, -1.0F, 6.7F, 0.0F},
            {1.0F, 3.0F, 1.0F, -3.75F, 4.2F, -2.75F, 1.75F, 4.8F, 2.75F, 0.0F, 0.0F, 0.0F, -1.0F, 4.5F, 0.0F},
            {1.0F, 5.0F, 1.0F, -3.75F, 8.5F, -2.75F, 1.75F, 8.95F, 2.75F, 0.0F, 0.0F, 0.0F, -1.0F, 8.725F, 0.0F},
            {1.0F, 1.0F, 2.0F, -5.1F, 5.0F, -0.35F, -3.6F, 8.4F, 0.35F, 0.0F, 0.0F, 8.0F, -3.6F, 5.0F, 0.0F},
            {1.0F, 2.0F, 1.0F, -3.45F, 9.0F, -2.45F, 1.45F, 10.4F, 2.45F, 0.0F, 0.0F, 0.0F, -1.0F, 9.7F, 0.0F},
            {1.0F, 4.0F, 2.0F, -3.07F, 10.1F, -2.4F, -2.63F, 11.3F, -1.9F, -18.0F, 0.0F, 0.0F, -2.85F, 10.1F, -2.15F},
            {1.0F, 4.0F, 2.0F, -1.82F, 10.1F, -2.4F, -1.38F, 11.3F, -1.9F, -18.0F, 0.0F, 0.0F, -1.6F, 10.1F, -2.15F},
            {1.0F, 4.0F, 2.0F, -0.57F, 10.1F, -2.4F, -0.13F, 11.3F, -1.9F, -18.0F, 0.0F, 0.0F, -0.35F, 10.1F, -2.15F},
            {1.0F, 4.0F, 2.0F, 0.68F, 10.1F, -2.4F, 1.12F, 11.3F, -1.9F, -18.0F, 0.0F, 0.0F, 0.9F, 10.1F, -2.15F},
            {2.0F, 0.0F, 2.0F, -2.5F, -0.6F, -3.0F, 2.3F, 4.4F, -2.4F, -8.0F, 0.0F, 0.0F, 0.0F, -0.6F, -2.4F},
            {2.0F, 3.0F, 2.0F, -2.5F, 4.0F, -3.1F, 2.3F, 4.6F, -2.45F, -8.0F, 0.0F, 0.0F, 0.0F, -0.6F, -2.4F},
            {2.0F, 0.0F, 2.0F, -3.05F, -0.6F, -2.4F, -2.45F, 4.6F, 2.4F, 0.0F, 0.0F, 8.0F, -2.45F, -0.6F, 0.0F},
            {2.0F, 3.0F, 2.0F, -3.15F, 4.2F, -2.45F, -2.4F, 4.8F, 2.45F, 0.0F, 0.0F, 8.0F, -2.45F, -0.6F, 0.0F},
            {2.0F, 1.0F, 2.0F, -2.3F, 5.0F, -3.0F, 2.3F, 7.1F, -2.35F, 0.0F, 0.0F, 0.0F, 0.0F, 6.05F, -2.675F},
            {2.0F, 4.0F, 2.0F, -0.45F, 5.2F, -4.0F, 0.45F, 6.6F, -2.9F, 18.0F, 0.0F, 0.0F, 0.0F, 5.9F, -2.9F},
            {2.0F, 0.0F, 2.0F, -2.65F, 7.0F, -2.65F, 2.65F, 10.8F, 2.65F, 0.0F, 0.0F, 0.0F, 0.0F, 8.9F, 0.0F},
            {2.0F, 3.0F, 2.0F, -0.4F, 7.2F, -2.95F, 0.4F, 10.6F, -2.6F, 0.0F, 0.0F, 0.0F, 0.0F, 8.9F, -2.775F},
            {2.0F, 3.0F, 2.0F, -2.75F, 10.6F, -2.75F, 2.75F, 11.05F, 2.75F, 0.0F, 0.0F, 0.0F, 0.0F, 10.825F, 0.0F},
            {2.0F, 2.0F, 2.0F, -2.7F, 11.0F, -3.3F, 2.7F, 12.25F, 2.7F, 0.0F, 0.0F, 0.0F, 0.0F, 11.625F, -0.3F},
            {2.0F, 2.0F, 2.0F, -1.6F, 11.3F, -4.4F, 1.6F, 12.25F, -3.3F, 0.0F, 0.0F, 0.0F, 0.0F, 11.775F, -3.85F},
            {2.0F, 4.0F, 2.0F, -0.5F, 11.5F, -4.9F, 0.5F, 12.2F, -4.4F, 0.0F, 0.0F, 0.0F, 0.0F, 11.85F, -4.65F},
            {3.0F, 0.0F, 3.0F, -4.75F, -9.0F, -4.75F, 4.75F, -6.6F, 4.75F, 0.0F, 0.0F, 0.0F, 0.0F, -7.8F, 0.0F},
            {3.0F, 3.0F, 3.0F, -4.85F, -6.75F, -4.85F, 4.85F, -6.05F, 4.85F, 0.0F, 0.0F, 0.0F, 0.0F, -6.4F, 0.0F},
            {3.0F, 0.0F, 3.0F, -4.75F, -6.1F, -1.0F, -4.2F, -1.2F, 4.75F, 0.0F, 0.0F, 0.0F, -4.475F, -3.65F, 1.875F},
            {3.0F, 0.0F, 3.0F, 4.2F, -6.1F, -1.0F, 4.75F, -1.2F, 4.75F, 0.0F, 0.0F, 0.0F, 4.475F, -3.65F, 1.875F},
            {3.0F, 2.0F, 3.0F, -4.75F, -6.1F, 4.2F, 4.75F, -0.8F, 4.75F, 0.0F, 0.0F, 0.0F, 0.0F, -3.45F, 4.475F},
            {3.0F, 0.0F, 3.0F, -4.75F, -4.6F, -4.75F, -2.9F, -1.4F, -4.2F, 0.0F, 0.0F, 0.0F, -3.825F, -3.0F, -4.475F},
            {3.0F, 0.0F, 3.0F, 2.9F, -4.6F, -4.75F, 4.75F, -1.4F, -4.2F, 0.0F, 0.0F, 0.0F, 3.825F, -3.0F, -4.475F},
            {3.0F, 3.0F, 3.0F, -0.55F, -6.6F, -5.1F, 0.55F, -4.4F, -4.6F, 0.0F, 0.0F, 0.0F, 0.0F, -5.5F, -4.85F},
            {3.0F, 5.0F, 3.0F, -0.45F, -8.4F, -4.95F, 0.45F, -7.4F, -4.75F, 0.0F, 0.0F, 0.0F, 0.0F, -7.9F, -4.85F},
            {3.0F, 3.0F, 3.0F, -0.45F, -10.4F, -2.5F, 0.45F, -9.0F, 3.8F, 0.0F, 0.0F, 0.0F, 0.0F, -9.7F, 0.65F},
            {3.0F, 3.0F, 3.0F, -5.85F, -9.6F, -0.6F, -4.75F, -6.8F, 0.6F, 0.0F, 0.0F, -25.0F, -4.75F, -6.8F, 0.0F},
            {3.0F, 4.0F, 3.0F, -5.55F, -12.0F, -0.4F, -4.75F, -9.4F, 0.4F, -35.0F, 0.0F, -12.0F, -4.75F, -9.4F, 0.0F},
            {3.0F, 3.0F, 3.0F, 4.75F, -9.6F, -0.6F, 5.85F, -6.8F, 0.6F, 0.0F, 0.0F, 25.0F, 4.75F, -6.8F, 0.0F},
            {3.0F, 4.0F, 3.0F, 4.75F, -12.0F, -0.4F, 5.55F, -9.4F, 0.4F, -35.0F, 0.0F, 12.0F, 4.75F, -9.4F, 0.0F},
            {0.0F, 5.0F, 2.0F, -4.3F, 5.45F, -3.12F, -0.6F, 5.85F, -2.95F, 0.0F, -9.0F, 0.0F, -0.15F, 3.3F, -2.35F},
            {0.0F, 5.0F, 2.0F, 0.6F, 5.45F, -3.12F, 4.3F, 5.85F, -2.95F, 0.0F, 9.0F, 0.0F, 0.15F, 3.3F, -2.35F},
            {1.0F, 5.0F, 2.0F, -2.0F, 0.6F, -3.45F, -0.6F, 1.6F, -3.25F, 0.0F, 0.0F, -12.0F, 1.0F, -2.0F, 0.0F},
            {2.0F, 5.0F, 2.0F, -0.5F, 5.6F, -3.1F, 0.5F, 6.4F, -2.95F, 0.0F, 0.0F, 0.0F, 0.0F, 6.0F, -3.025F},
            {2.0F, 2.0F, 2.0F, -2.4F, -0.6F, 2.4F, 2.3F, 4.0F, 3.0F, 8.0F, 0.0F, 0.0F, 0.0F, -0.6F, 2.4F},
            {0.0F, 4.0F, 2.0F, -3.96F, 1.14F, -3.27F, -3.44F, 1.66F, -3.05F, 0.0F, -9.0F, 0.0F, -0.15F, 3.3F, -2.35F},
            {0.0F, 4.0F, 2.0F, 3.44F, 1.14F, -3.27F, 3.96F, 1.66F, -3.05F, 0.0F, 9.0F, 0.0F, 0.15F, 3.3F, -2.35F},
            {0.0F, 4.0F, 2.0F, -3.96F, 4.64F, -3.27F, -3.44F, 5.16F, -3.05F, 0.0F, -9.0F, 0.0F, -0.15F, 3.3F, -2.35F},
            {0.0F, 4.0F, 2.0F, 3.44F, 4.64F, -3.27F, 3.96F, 5.16F, -3.05F, 0.0F, 9.0F, 0.0F, 0.15F, 3.3F, -2.35F},
            {0.0F, 4.0F, 2.0F, -1.36F, 4.64F, -3.27F, -0.84F, 5.16F, -3.05F, 0.0F, -9.0F, 0.0F, -0.15F, 3.3F, -2.35F},
            {0.0F, 4.0F, 2.0F, 0.84F, 4.64F, -3.27F, 1.36F, 5.16F, -3.05F, 0.0F, 9.0F, 0.0F, 0.15F, 3.3F, -2.35F},
            {0.0F, 1.0F, 2.0F, -4.15F, 6.05F, -3.15F, -2.65F, 6.85F, -2.9F, -10.0F, 0.0F, 0.0F, -3.4F, 6.05F, -2.95F},
            {0.0F, 1.0F, 2.0F, -2.45F, 6.05F, -3.15F, -0.95F, 6.85F, -2.9F, -10.0F, 0.0F, 0.0F, -1.7F, 6.05F, -2.95F},
            {0.0F, 1.0F, 2.0F, 0.95F, 6.05F, -3.15F, 2.45F, 6.85F, -2.9F, -10.0F, 0.0F, 0.0F, 1.7F, 6.05F, -2.95F},
            {0.0F, 1.0F, 2.0F, 2.65F, 6.05F, -3.15F, 4.15F, 6.85F, -2.9F, -10.0F, 0.0F, 0.0F, 3.4F, 6.05F, -2.95F},
            {0.0F, 4.0F, 2.0F, -2.7F, -1.9F, 2.3F, -2.1F, -0.3F, 2.9F, -22.0F, 0.0F, 0.0F, -2.4F, -0.3F, 2.6F},
            {0.0F, 4.0F, 2.0F, -0.3F, -1.9F, 2.3F, 0.3F, -0.3F, 2.9F, -22.0F, 0.0F, 0.0F, 0.0F, -0.3F, 2.6F},
            {0.0F, 4.0F, 2.0F, 2.1F, -1.9F, 2.3F, 2.7F, -0.3F, 2.9F, -22.0F, 0.0F, 0.0F, 2.4F, -0.3F, 2.6F},
            {0.0F, 3.0F, 2.0F, -0.22F, 1.6F, 3.0F, 0.22F, 3.3F, 4.3F, -35.0F, 0.0F, 0.0F, 0.0F, 3.3F, 3.05F},
            {0.0F, 3.0F, 2.0F, -0.22F, 3.6F, 3.0F, 0.22F, 5.3F, 4.3F, -35.0F, 0.0F, 0.0F, 0.0F, 5.3F, 3.05F},
            {0.0F, 3.0F, 2.0F, -0.22F, 5.6F, 3.0F, 0.22F, 7.3F, 4.3F, -35.0F, 0.0F, 0.0F, 0.0F, 7.3F, 3.05F},
            {0.0F, 3.0F, 2.0F, -3.2F, 0.9F, 2.85F, -2.8F, 8.2F, 3.02F, 0.0F, 0.0F, 0.0F, -3.0F, 4.55F, 2.935F},
            {0.0F, 3.0F, 2.0F, 2.8F, 0.9F, 2.85F, 3.2F, 8.2F, 3.02F, 0.0F, 0.0F, 0.0F, 3.0F, 4.55F, 2.935F},
            {0.0F, 4.0F, 1.0F, -1.08F, 8.4F, -3.15F, -0.72F, 9.6F, -2.9F, 0.0F, 0.0F, 0.0F, -0.9F, 9.0F, -3.025F},
            {0.0F, 4.0F, 1.0F, 0.72F, 8.4F, -3.15F, 1.08F, 9.6F, -2.9F, 0.0F, 0.0F, 0.0F, 0.9F, 9.0F, -3.025F},
            {0.0F, 0.0F, 2.0F, -5.15F, 9.0F, -2.3F, -4.5F, 12.4F, 2.3F, 0.0F, 0.0F, 7.0F, -4.825F, 9.0F, 0.0F},
            {0.0F, 3.0F, 2.0F, -5.2F, 12.0F, -2.35F, -4.45F, 12.5F, 2.35F, 0.0F, 0.0F, 7.0F, -4.825F, 9.0F, 0.0F},
            {0.0F, 4.0F, 2.0F, -5.085F, 9.94F, -2.52F, -4.565F, 10.46F, -2.3F, 0.0F, 0.0F, 0.0F, -4.825F, 10.2F, -2.3F},
            {0.0F, 0.0F, 2.0F, 4.5F, 9.0F, -2.3F, 5.15F, 12.4F, 2.3F, 0.0F, 0.0F, -7.0F, 4.825F, 9.0F, 0.0F},
            {0.0F, 3.0F, 2.0F, 4.45F, 12.0F, -2.35F, 5.2F, 12.5F, 2.35F, 0.0F, 0.0F, -7.0F, 4.825F, 9.0F, 0.0F},
            {0.0F, 4.0F, 2.0F, 4.565F, 9.94F, -2.52F, 5.085F, 10.46F, -2.3F, 0.0F, 0.0F, 0.0F, 4.825F, 10.2F, -2.3F},
            {1.0F, 4.0F, 2.0F, -5.22F, 0.84F, -2.26F, -5.0F, 1.36F, -1.74F, 0.0F, 0.0F, -12.0F, 1.0F, -2.0F, 0.0F},
            {1.0F, 4.0F, 2.0F, -5.22F, 0.84F, -0.26F, -5.0F, 1.36F, 0.26F, 0.0F, 0.0F, -12.0F, 1.0F, -2.0F, 0.0F},
            {1.0F, 4.0F, 2.0F, -5.22F, 0.84F, 1.74F, -5.0F, 1.36F, 2.26F, 0.0F, 0.0F, -12.0F, 1.0F, -2.0F, 0.0F},
            {1.0F, 4.0F, 2.0F, -3.0F, -4.5F, -1.98F, -2.4F, -2.9F, -1.42F, 0.0F, 0.0F, -12.0F, 1.0F, -2.0F, 0.0F},
            {1.0F, 4.0F, 2.0F, -3.0F, -4.5F, 1.42F, -2.4F, -2.9F, 1.98F, 0.0F, 0.0F, -12.0F, 1.0F, -2.0F, 0.0F},
            {1.0F, 1.0F, 2.0F, -3.4F, 2.4F, 1.9F, 1.4F, 4.6F, 2.75F, 0.0F, 0.0F, 0.0F, -1.0F, 3.5F, 2.325F},
            {1.0F, 4.0F, 2.0F, -1.4F, 3.0F, 2.6F, -0.6F, 3.9F, 4.0F, -12.0F, 0.0F, 0.0F, -1.0F, 3.45F, 2.6F},
            {1.0F, 3.0F, 2.0F, -3.8F, 6.0F, -2.8F, 1.8F, 6.28F, 2.8F, 0.0F, 0.0F, 0.0F, -1.0F, 6.14F, 0.0F},
            {1.0F, 3.0F, 2.0F, -3.8F, 7.3F, -2.8F, 1.8F, 7.58F, 2.8F, 0.0F, 0.0F, 0.0F, -1.0F, 7.44F, 0.0F},
            {1.0F, 3.0F, 2.0F, -3.25F, 9.3F, -2.75F, -2.45F, 9.9F, -2.45F, 0.0F, 0.0F, 0.0F, -2.85F, 9.6F, -2.6F},
            {1.0F, 3.0F, 2.0F, -2.0F, 9.3F, -2.75F, -1.2F, 9.9F, -2.45F, 0.0F, 0.0F, 0.0F, -1.6F, 9.6F, -2.6F},
            {1.0F, 3.0F, 2.0F, -0.75F, 9.3F, -2.75F, 0.05F, 9.9F, -2.45F, 0.0F, 0.0F, 0.0F, -0.35F, 9.6F, -2.6F},
            {1.0F, 3.0F, 2.0F, 0.5F, 9.3F, -2.75F, 1.3F, 9.9F, -2.45F, 0.0F, 0.0F, 0.0F, 0.9F, 9.6F, -2.6F},
            {2.0F, 4.0F, 2.0F, -1.86F, 0.34F, -3.22F, -1.34F, 0.86F, -3.0F, -8.0F, 0.0F, 0.0F, 0.0F, -0.6F, -2.4F},
            {2.0F, 4.0F, 2.0F, 1.14F, 0.34F, -3.22F, 1.66F, 0.86F, -3.0F, -8.0F, 0.0F, 0.0F, 0.0F, -0.6F, -2.4F},
            {2.0F, 4.0F, 2.0F, -1.76F, 5.24F, -3.22F, -1.24F, 5.76F, -3.0F, 0.0F, 0.0F, 0.0F, -1.5F, 5.5F, -3.0F},
            {2.0F, 4.0F, 2.0F, 1.24F, 5.24F, -3.22F, 1.76F, 5.76F, -3.0F, 0.0F, 0.0F, 0.0F, 1.5F, 5.5F, -3.0F},
            {2.0F, 1.0F, 2.0F, -3.35F, 7.4F, -0.35F, -2.6F, 10.3F, 0.35F, 0.0F, 0.0F, 6.0F, -2.6F, 7.4F, 0.0F},
            {2.0F, 3.0F, 2.0F, -1.7F, 11.2F, -4.5F, 1.7F, 11.45F, -3.3F, 0.0F, 0.0F, 0.0F, 0.0F, 11.325F, -3.9F},
            {2.0F, 4.0F, 2.0F, -0.3F, 11.3F, 2.6F, 0.3F, 12.0F, 3.9F, -15.0F, 0.0F, 0.0F, 0.0F, 11.6F, 2.7F},
            {2.0F, 2.0F, 2.0F, -2.35F, 1.0F, 2.95F, 2.25F, 3.4F, 3.35F, 8.0F, 0.0F, 0.0F, 0.0F, -0.6F, 2.4F},
            {3.0F, 3.0F, 3.0F, -4.9F, -6.05F, -5.05F, 4.9F, -5.6F, -4.7F, 0.0F, 0.0F, 0.0F, 0.0F, -5.825F, -4.875F},
            {3.0F, 3.0F, 3.0F, -4.8F, -1.6F, -4.85F, -2.85F, -1.3F, -4.15F, 0.0F, 0.0F, 0.0F, -3.825F, -1.45F, -4.5F},
            {3.0F, 3.0F, 3.0F, 2.85F, -1.6F, -4.85F, 4.8F, -1.3F, -4.15F, 0.0F, 0.0F, 0.0F, 3.825F, -1.45F, -4.5F},
            {3.0F, 4.0F, 3.0F, -0.3F, -11.7F, -1.8F, 0.3F, -10.3F, -0.2F, -20.0F, 0.0F, 0.0F, 0.0F, -10.3F, -1.0F},
            {3.0F, 4.0F, 3.0F, -0.3F, -11.3F, 1.0F, 0.3F, -10.3F, 2.6F, -20.0F, 0.0F, 0.0F, 0.0F, -10.3F, 1.8F},
            {3.0F, 2.0F, 3.0F, -4.6F, -1.0F, 4.25F, 4.6F, 0.4F, 5.3F, 18.0F, 0.0F, 0.0F, 0.0F, -1.0F, 4.7F},
            {3.0F, 0.0F, 3.0F, -4.3F, 0.2F, 4.55F, 4.3F, 1.4F, 5.6F, 26.0F, 0.0F, 0.0F, 0.0F, -1.0F, 4.7F},
            {3.0F, 4.0F, 3.0F, -3.46F, -6.66F, -5.07F, -2.94F, -6.14F, -4.85F, 0.0F, 0.0F, 0.0F, -3.2F, -6.4F, -4.85F},
            {3.0F, 4.0F, 3.0F, -1.86F, -6.66F, -5.07F, -1.34F, -6.14F, -4.85F, 0.0F, 0.0F, 0.0F, -1.6F, -6.4F, -4.85F},
            {3.0F, 4.0F, 3.0F, 1.34F, -6.66F, -5.07F, 1.86F, -6.14F, -4.85F, 0.0F, 0.0F, 0.0F, 1.6F, -6.4F, -4.85F},
            {3.0F, 4.0F, 3.0F, 2.94F, -6.66F, -5.07F, 3.46F, -6.14F, -4.85F, 0.0F, 0.0F, 0.0F, 3.2F, -6.4F, -4.85F}};
    /**
     * Vanilla player model cube bounds in pixels, as min x/y/z then max x/y/z. There is one row
     * per entry of the parts array in armor: body, right arm, right leg, head, left arm, left leg.
     * ARMOR coordinates are written against these boxes; armor either stretches them onto a part's
     * measured box or, for slim arms without a fitting box, narrows them.
     */
    private static final float[][] VANILLA = {{-4.0F,0.0F,-2.0F,4.0F,12.0F,2.0F},{-3.0F,-2.0F,-2.0F,1.0F,10.0F,2.0F},{-2.0F,0.0F,-2.0F,2.0F,12.0F,2.0F},{-4.0F,-8.0F,-4.0F,4.0F,0.0F,4.0F},{-1.0F,-2.0F,-2.0F,3.0F,10.0F,2.0F},{-2.0F,0.0F,-2.0F,2.0F,12.0F,2.0F}};
    /**
     * Measured own-cube bounds per ModelPart. Weak keys let an entry go once its part is
     * unreachable, and bounds empties the map outright beyond 64 entries.
     */
    private static final Map<ModelPart, float[]> BOUNDS = new WeakHashMap<>();

    /**
     * Called by tailPose once per segment, with the frame already at that segment's root. It
     * receives the segment index from 0, its half-width and its length, in pixels.
     */
    private interface TailSegment {
        void draw(int index, float half, float length);
    }

    /**
     * Combines only the cubes attached directly to the part. visit walks the part and its
     * children, and any callback with a non-empty path comes from a child and is skipped. With no
     * own cubes the minimum stays above the maximum, and null is returned without caching, so such
     * parts are measured again on each call. The bounds are raw cube pixels, before the part's
     * pose.
     */
    private static float[] bounds(final ModelPart part) {
        final float[] cached = BOUNDS.get(part);
        if (cached != null) {
            return cached;
        }
        final float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        part.visit(new PoseStack(), (pose, path, index, cube) -> {
            if (!path.isEmpty()) {
                return;
            }
            box[0] = Math.min(box[0], cube.minX);
            box[1] = Math.min(box[1], cube.minY);
            box[2] = Math.min(box[2], cube.minZ);
            box[3] = Math.max(box[3], cube.maxX);
            box[4] = Math.max(box[4], cube.maxY);
            box[5] = Math.max(box[5], cube.maxZ);
        });
        if (box[0] > box[3]) {
            return null;
        }
        if (BOUNDS.size() > 64) {
            BOUNDS.clear();
        }
        BOUNDS.put(part, box);
        return box;
    }

    /**
     * Accepts the measured box when every axis's size ratio to vanilla lies strictly between 0.3
     * and 4. The negated comparisons make a NaN ratio fail as well. Example: a measured body width
     * of 9 against vanilla 8 gives 1.125 and passes; a part with zero depth gives 0 and fails.
     */
    private static boolean fits(final float[] vanilla, final float[] real) {
        for (int axis = 0; axis < 3; axis++) {
            final float scale = (real[axis + 3] - real[axis]) / (vanilla[axis + 3] - vanilla[axis]);
            if (!(scale > 0.30F) || !(scale < 4.0F)) {
                return false;
            }
        }
        return true;
    }

    static void armor(
            final PoseStack stack,
            final MultiBufferSource source,
            final BattleLook look,
            final Player player,
            final PlayerModel<?> model,
            final float age,
            final int packedLight
    ) {
        // Armour is skipped while sleeping and throughout the death animation.
        if (player.isSleeping() || player.deathTime > 0) {
            return;
        }
        // The slim flag only matters for arms whose measured box could not be used. The pattern
        // match leaves it false for any player that is not an AbstractClientPlayer.
        final boolean slim = player instanceof AbstractClientPlayer client && client.getSkin().model() == PlayerSkin.Model.SLIM;
        final int material = look.armorColor();
        final int trim = look.trimColor();
        final float shimmer = 0.75F + 0.25F * Mth.sin(age * 0.15F);
        // ARMOR's colour index picks from this array: 0 material, 1 material lightened 16%, 2
        // material darkened 40%, 3 trim, 4 trim lightened 35%, and 5 the aura lightened 15% then
        // scaled by a shimmer between 0.5 and 1.0.
        final int[] colors = {material, mix(material, 0x00FFFFFF, 0.16F), mix(material, 0x00000000, 0.40F), trim, mix(trim, 0x00FFFFFF, 0.35F), mix(0, mix(look.auraColor(), 0x00FFFFFF, 0.15F), shimmer)};
        final int armor = look.armor();
        final ModelPart[] parts = {model.body, model.rightArm, model.rightLeg, model.head, model.leftArm, model.leftLeg};

        for (int part = 0; part < 6; part++) {
            // Left arm and left leg reuse the right-side rows (keys 1 and 2) with mirror set. Key
            // 3 is the head, which is covered only from armour level 3.
            final int key = part == 4 ? 1 : part == 5 ? 2 : part;
            final boolean mirror = part >= 4;
            if (key == 3 && armor < 3) {
                continue;
            }
            final float[] vanilla = VANILLA[part];
            final float[] real = bounds(parts[part]);
            // stretch the pieces onto the part's real box when it is close enough to the vanilla one
            final boolean scaled = real != null && fits(vanilla, real);
            // narrow applies only to arms of slim skins when the measured box was missing or
            // rejected.
            final boolean narrow = !scaled && slim && key == 1;
            part(stack, parts[part], () -> {
                if (scaled) {
                    // Maps vanilla coordinates onto the real box: shift by minus the vanilla
                    // minimum, scale by the size ratio, then shift to the real minimum. Example:
                    // vanilla body x -4..4 measured as -4.5..4.5 gives ratio 1.125, and x = 4
                    // becomes (4 + 4) × 1.125 - 4.5 = 4.5.
                    stack.translate(real[0], real[1], real[2]);
                    stack.scale((real[3] - real[0]) / (vanilla[3] - vanilla[0]), (real[4] - real[1]) / (vanilla[4] - vanilla[1]), (real[5] - real[2]) / (vanilla[5] - vanilla[2]));
                    stack.translate(-vanilla[0], -vanilla[1], -vanilla[2]);
                }
                // Three passes over ARMOR group rows by render layer. Each layer's buffer is
                // requested at most once per part, and lazily, only when some row qualifies. A row
                // qualifies when its part column equals key and its minimum level is at or below
                // the look's armour. Colour 5 goes to the eyes layer, 3 and 4 to METAL, and 0 to 2
                // to SCALE, so glow pieces come after the solid ones.
                for (int layer = 0; layer < 3; layer++) {
                    VertexConsumer consumer = null;
                    for (final float[] row : ARMOR) {
                        if ((int) row[0] == key && (int) row[2] <= armor) {
                            final int colour = (int) row[1];
                            if ((colour == 5 ? 2 : colour >= 3 ? 1 : 0) == layer) {
                                if (consumer == null) {
                                    consumer = source.getBuffer(layer == 2 ? RenderType.eyes(PLAIN)
                                            : RenderType.entityCutoutNoCull(layer == 1 ? METAL : SCALE));
                                }
                                // Colour-5 pieces receive full brightness so the glow ignores
                                // world light; every other piece uses the player's packed light.
                                piece(stack, consumer, colour == 5 ? FULL_BRIGHT : packedLight, colors[colour], row, mirror, narrow);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * a and b are the row's min and max x; everything else is read straight from the row. narrow
     * maps x through -0.5 + (x + 1) × 0.75, which keeps x = 1 fixed, so the vanilla right arm
     * -3..1 becomes -2..1. mirror then reflects across x = 0 by swapping and negating the bounds,
     * so -4.1..1.5 becomes -1.5..4.1. It also negates pivot x, yaw and roll; pitch about x is
     * unchanged by the reflection.
     */
    private static void piece(final PoseStack stack, final VertexConsumer consumer, final int packedLight, final int color, final float[] row, final boolean mirror, final boolean narrow) {
        float a = row[3];
        float b = row[6];
        float pivotX = row[12];
        float yaw = row[10];
        float roll = row[11];
        if (narrow) {
            a = -0.5F + (a + 1.0F) * 0.75F;
            b = -0.5F + (b + 1.0F) * 0.75F;
            pivotX = -0.5F + (pivotX + 1.0F) * 0.75F;
        }
        if (mirror) {
            final float swap = -a;
            a = -b;
            b = swap;
            pivotX = -pivotX;
            yaw = -yaw;
            roll = -roll;
        }
        // Rows without rotation are emitted directly. Otherwise the box turns about its pivot by
        // roll, then yaw, then pitch in stack order, with the pivot translations on either side
        // cancelling apart from the rotation.
        final boolean tilted = row[9] != 0.0F || yaw != 0.0F || roll != 0.0F;
        if (!tilted) {
            shaded(stack, consumer, packedLight, a, row[4], row[5], b, row[7], row[8], color);
            return;
        }
        stack.pushPose();
        stack.translate(pivotX, row[13], row[14]);
        if (roll != 0.0F) {
            stack.mulPose(Axis.ZP.rotationDegrees(roll));
        }
        if (yaw != 0.0F) {
            stack.mulPose(Axis.YP.rotationDegrees(yaw));
        }
        if (row[9] != 0.0F) {
            stack.mulPose(Axis.XP.rotationDegrees(row[9]));
        }
        stack.translate(-pivotX, -row[13], -row[14]);
        shaded(stack, consumer, packedLight, a, row[4], row[5], b, row[7], row[8], color);
        stack.popPose();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Hero tier: a halo above the head, a glowing blade and a cape with a sword on the back, all riding their model
    // parts so they follow the animations.
    // -----------------------------------------------------------------------------------------------------------------

    static void heroExtras(
            final PoseStack stack,
            final MultiBufferSource source,
            final BattleLook look,
            final Player player,
            final PlayerModel<?> model,
            final float age,
            final int packedLight
    ) {
        // Hero extras ride the model parts through part(), so they follow the animations. They are
        // skipped in the same lying or spinning poses as the wings, and during death. Colours come
        // from trim (gold, a glint 35% lighter, a shadow 30% darker) and from aura. shimmer pulses
        // between 0.6 and 1.0.
        if (player.isSleeping() || player.isFallFlying() || player.isVisuallySwimming() || player.isAutoSpinAttack() || player.deathTime > 0) {
            return;
        }
        final int gold = look.trimColor();
        final int aura = look.auraColor();
        final int glint = mix(gold, 0x00FFFFFF, 0.35F);
        final int shadow = mix(gold, 0x00000000, 0.30F);
        final float shimmer = 0.80F + 0.20F * Mth.sin(age * 0.20F);

        // One eyes buffer is fetched up front and shared by the halo and blade, which both draw at
        // full brightness.
        final VertexConsumer glow = source.getBuffer(RenderType.eyes(PLAIN));

        // spinning halo above the head
        part(stack, model.head, () -> {
            stack.pushPose();
            // The head box's top face is at y -8, so -11.5 floats the halo 3.5 pixels beyond it,
            // bobbing ±0.4. It is tilted -12° and spins 0.8° per tick.
            stack.translate(0.0F, -11.5F + Mth.sin(age * 0.10F) * 0.4F, 0.8F);
            stack.mulPose(Axis.XP.rotationDegrees(-12.0F));
            stack.mulPose(Axis.YP.rotationDegrees(age * 0.8F));
            // outer ring of blocks
            for (int k = 0; k < 24; k++) {
                final double ang = k / 24.0 * Math.PI * 2;
                final float cx = (float) Math.cos(ang) * 4.4F;
                final float cz = (float) Math.sin(ang) * 4.4F;
                shaded(stack, glow, FULL_BRIGHT, cx - 0.55F, -0.35F, cz - 0.55F, cx + 0.55F, 0.35F, cz + 0.55F, mix(gold, 0x00FFFFFF, 0.4F));
            }
            // inner ring pulsing in the aura colour
            for (int k = 0; k < 16; k++) {
                final double ang = (k + 0.5) / 16.0 * Math.PI * 2;
                final float cx = (float) Math.cos(ang) * 3.3F;
                final float cz = (float) Math.sin(ang) * 3.3F;
                shaded(stack, glow, FULL_BRIGHT, cx - 0.30F, -0.18F, cz - 0.30F, cx + 0.30F, 0.18F, cz + 0.30F, mix(0, mix(aura, 0x00FFFFFF, 0.5F), shimmer));
            }
            // eight rays pointing outwards, long and short in turn
            for (int k = 0; k < 8; k++) {
                stack.pushPose();
                stack.mulPose(Axis.YP.rotationDegrees(k * 45.0F));
                shaded(stack, glow, FULL_BRIGHT, -0.18F, -0.12F, 4.9F, 0.18F, 0.12F, 4.9F + (k % 2 == 0 ? 2.2F : 1.3F), mix(0, glint, shimmer));
                stack.popPose();
            }
            stack.popPose();
        });

        // glowing blade in the sword pose behind the back
        part(stack, model.body, () -> {
            // swordPose pushes a pose that this lambda pops at its end, before part pops its own.
            // The blade spans y -5.6 to 9.5 with a white inner core and a two-step tip past 9.5. A
            // small aura glow sits at -10.6..-10.0, at the pommel end of the hilt drawn in the
            // cape pass.
            swordPose(stack);
            // blade with a bright core
            final int core = mix(0, mix(aura, 0x00FFFFFF, 0.6F), shimmer);
            shaded(stack, glow, FULL_BRIGHT, -0.80F, -5.6F, -0.25F, 0.80F, 9.5F, 0.25F, core);
            shaded(stack, glow, FULL_BRIGHT, -0.22F, -5.0F, -0.32F, 0.22F, 8.6F, 0.32F, mix(0, 0x00FFFFFF, shimmer));
            // tip and a small glow at the hilt end
            shaded(stack, glow, FULL_BRIGHT, -0.50F, 9.5F, -0.20F, 0.50F, 10.3F, 0.20F, core);
            shaded(stack, glow, FULL_BRIGHT, -0.25F, 10.3F, -0.15F, 0.25F, 11.0F, 0.15F, mix(0, 0x00FFFFFF, shimmer));
            shaded(stack, glow, FULL_BRIGHT, -0.32F, -10.6F, -0.45F, 0.32F, -10.0F, 0.45F, mix(0, aura, shimmer));
            stack.popPose();
        });

        // cape swing: grows with horizontal speed, more while airborne
        final float anim = (float) (6.0 + Math.min(1.0, player.getDeltaMovement().horizontalDistance() * 6.0) * 55.0
                + ((player.getAbilities().flying || !player.onGround()) ? 25 : 0)) + Mth.sin(age * 0.12F) * 3.0F;
        final VertexConsumer cloth = source.getBuffer(RenderType.entityCutoutNoCull(CLOTH));
        final int clothFace = mix(look.armorColor(), 0x00FFFFFF, 0.10F);
        final int clothSide = mix(look.armorColor(), 0x00000000, 0.35F);
        part(stack, model.body, () -> {
            stack.pushPose();
            // The cape hangs from 3 pixels behind the body's centre plane, on the +z side opposite
            // the clasps at about -2.95, with its collar bar at the top.
            stack.translate(0.0F, 0.2F, 3.0F);
            // collar bar across the shoulders
            shaded(stack, cloth, packedLight, -4.9F, -0.6F, -0.4F, 4.9F, 0.6F, 0.4F, gold);
            // Segments chain without their own push: each x rotation and each final translation by
            // hang accumulate, so segment k hangs from the bottom edge of segment k - 1. The first
            // takes the full anim swing; later ones add 12% of it plus a ±2.5° phase-shifted
            // wobble. Widths grow 0.35 per segment, e.g. segment 0 tapers 4.6 to 4.95 and segment
            // 3 tapers 5.65 to 6.0.
            for (int k = 0; k < 4; k++) {
                stack.mulPose(Axis.XP.rotationDegrees(k == 0 ? anim : anim * 0.12F + Mth.sin(age * 0.15F + k) * 2.5F));
                final float narrow = 4.6F + k * 0.35F;
                final float wide = 4.6F + (k + 1) * 0.35F;
                final float hang = 4.2F;
                capeSegment(stack, cloth, packedLight, narrow, wide, hang, clothFace, clothSide);
                // trim bands on both long edges
                shaded(stack, cloth, packedLight, -wide - 0.1F, 0.0F, -0.2F, -wide + 0.35F, hang, 0.2F, shadow);
                shaded(stack, cloth, packedLight, wide - 0.35F, 0.0F, -0.2F, wide + 0.1F, hang, 0.2F, shadow);
                shaded(stack, cloth, packedLight, -wide - 0.1F, hang - 0.4F, -0.22F, -wide + 0.5F, hang, 0.22F, gold);
                shaded(stack, cloth, packedLight, wide - 0.5F, hang - 0.4F, -0.22F, wide + 0.1F, hang, 0.22F, gold);
                // emblem with rays on the second segment
                if (k == 1) {
                    shaded(stack, cloth, packedLight, -1.2F, 0.9F, 0.12F, 1.2F, 3.3F, 0.30F, gold);
                    shaded(stack, cloth, packedLight, -0.6F, 1.5F, 0.28F, 0.6F, 2.7F, 0.40F, glint);
                    for (int n = 0; n < 8; n++) {
                        stack.pushPose();
                        stack.translate(0.0F, 2.1F, 0.2F);
                        stack.mulPose(Axis.ZP.rotationDegrees(n * 45.0F + 22.5F));
                        shaded(stack, cloth, packedLight, -0.20F, 1.25F, -0.060F, 0.20F, n % 2 == 0 ? 2.4F : 1.9F, 0.060F, gold);
                        stack.popPose();
                    }
                }
                stack.translate(0.0F, hang, 0.0F);
            }
            // hem bar
            shaded(stack, cloth, packedLight, -5.6F, -0.45F, -0.25F, 5.6F, 0.45F, 0.25F, gold);
            // tassels along the hem
            for (int k = -2; k <= 2; k++) {
                // The hem bar and five tassels sit at the bottom of the fourth segment, where the
                // accumulated translations left the frame. The tassels are spaced 2.2 apart from
                // -4.4 to 4.4.
                shaded(stack, cloth, packedLight, k * 2.2F - 0.30F, 0.45F, -0.18F, k * 2.2F + 0.30F, 1.3F, 0.18F, glint);
            }
            // Popping here returns to the body frame, so the clasps, chest beads and hilt are
            // placed against the body rather than the swinging cape.
            stack.popPose();
            // cape clasps on the front of the shoulders
            for (int side = -1; side <= 1; side += 2) {
                final float px = side * 3.7F;
                shaded(stack, cloth, packedLight, px - 0.80F, -0.30F, -2.95F, px + 0.80F, 1.3F, -2.45F, gold);
                shaded(stack, cloth, packedLight, px - 0.40F, 0.10F, -3.15F, px + 0.40F, 0.90F, -2.90F, glint);
            }
            // bead chain curving across the chest
            for (int k = -5; k <= 5; k++) {
                final float px = k * 0.60F;
                // Beads follow a parabola from 1.2 at k = ±5 to 2.1 at k = 0, 0.6 apart. Gold
                // falls on even k and shadow on odd k.
                final float py = 1.20F + 0.90F * (1.0F - k * k / 25.0F);
                shaded(stack, cloth, packedLight, px - 0.25F, py - 0.15F, -2.75F, px + 0.25F, py + 0.15F, -2.50F, (k % 2 == 0) ? gold : shadow);
            }
            // sword hilt on the back: grip, wrappings, pommel and guard
            swordPose(stack);
            shaded(stack, cloth, packedLight, -0.50F, -9.6F, -0.40F, 0.50F, -6.5F, 0.40F, 0x005A3A22);
            for (int k = 0; k < 4; k++) {
                shaded(stack, cloth, packedLight, -0.60F, -9.3F + k * 0.8F, -0.50F, 0.60F, -8.95F + k * 0.8F, 0.50F, 0x002A1A10);
            }
            shaded(stack, cloth, packedLight, -0.55F, -10.0F, -0.55F, 0.55F, -9.6F, 0.55F, gold);
            shaded(stack, cloth, packedLight, -2.60F, -6.5F, -0.60F, 2.60F, -5.6F, 0.60F, gold);
            shaded(stack, cloth, packedLight, -0.90F, -7.0F, -0.70F, 0.90F, -5.2F, 0.70F, glint);
            for (int k = -1; k <= 1; k += 2) {
                shaded(stack, cloth, packedLight, k * 2.6F - 0.35F, -6.9F, -0.45F, k * 2.6F + 0.35F, -6.1F, 0.45F, glint);
                shaded(stack, cloth, packedLight, k * 3.0F - 0.30F, -7.4F, -0.40F, k * 3.0F + 0.30F, -6.6F, 0.40F, gold);
            }
            stack.popPose();
        });
    }

    // pushes the diagonal pose of the sword behind the back; the caller pops it
    private static void swordPose(final PoseStack stack) {
        stack.pushPose();
        // Offset 5 pixels down the body and 3.6 toward the back, then tilted 35° about z. The
        // blade and hilt meet only because both go through this one pose.
        stack.translate(0.0F, 5.0F, 3.6F);
        stack.mulPose(Axis.ZP.rotationDegrees(35.0F));
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Demon tier: a spiked swaying tail, spikes on the shoulders and a floating horned crown with glowing tips.
    // -----------------------------------------------------------------------------------------------------------------

    static void demonExtras(
            final PoseStack stack,
            final MultiBufferSource source,
            final BattleLook look,
            final Player player,
            final PlayerModel<?> model,
            final float age,
            final int packedLight
    ) {
        // Skipped in the same poses as the hero extras. bronze comes from armorColor and hide is
        // bronze 35% darker. One SCALE buffer serves the tail, arm spikes and crown, and the
        // glowing parts follow in a separate eyes pass.
        if (player.isSleeping() || player.isFallFlying() || player.isVisuallySwimming() || player.isAutoSpinAttack() || player.deathTime > 0) {
            return;
        }
        final int bronze = look.armorColor();
        final int trim = look.trimColor();
        final int hide = mix(bronze, 0x00000000, 0.35F);
        final VertexConsumer scale = source.getBuffer(RenderType.entityCutoutNoCull(SCALE));

        // tapered tail with a spike on most segments
        part(stack, model.body, () -> {
            // tailPose pushes nothing, so this push and the pop after the barb keep the tail's
            // accumulated transforms out of the other parts. After the walk the frame sits at the
            // tail's end, where the barb is drawn.
            stack.pushPose();
            tailPose(stack, age, 9, (k, half, seg) -> {
                // Segment colour runs from bronze toward trim as k / 12, so the last segment (k =
                // 8) gets two thirds of the way. A lighter strip lies on the -z face, and a spine
                // angled -35° sits at +half z on segments 0 to 7, shortening by 0.1 each.
                shaded(stack, scale, packedLight, -half, 0.0F, -half, half, seg, half, mix(bronze, trim, k / 12.0F));
                shaded(stack, scale, packedLight, -half * 0.7F, 0.2F, -half - 0.15F, half * 0.7F, seg - 0.2F, -half, mix(bronze, 0x00FFFFFF, 0.12F));
                if (k < 8) {
                    stack.pushPose();
                    stack.translate(0.0F, seg * 0.5F, half);
                    stack.mulPose(Axis.XP.rotationDegrees(-35.0F));
                    shaded(stack, scale, packedLight, -0.22F, -0.25F, 0.0F, 0.22F, 0.25F, 1.3F - k * 0.1F, hide);
                    stack.popPose();
                }
            });
            // barbed tip
            shaded(stack, scale, packedLight, -1.6F, 0.0F, -0.25F, 1.6F, 1.4F, 0.25F, trim);
            shaded(stack, scale, packedLight, -0.9F, 1.4F, -0.2F, 0.9F, 2.4F, 0.2F, trim);
            shaded(stack, scale, packedLight, -0.4F, 2.4F, -0.15F, 0.4F, 3.2F, 0.15F, mix(trim, 0x00FFFFFF, 0.2F));
            for (int side = -1; side <= 1; side += 2) {
                shaded(stack, scale, packedLight, side * 1.6F - 0.3F, -0.6F, -0.18F, side * 1.6F + 0.3F, 0.4F, 0.18F, mix(trim, 0x00000000, 0.2F));
            }
            stack.popPose();
        });

        // three spikes on top of each arm
        for (int side = -1; side <= 1; side += 2) {
            // side -1 draws on the right arm and side 1 on the left. fside copies side because
            // side changes in the loop and a lambda can only capture effectively final locals. The
            // three spikes step 0.2 outward and 1.4 along z, and the middle one is the longest at
            // 2.6.
            final int arm = side < 0 ? 0 : 1;
            final int fside = side;
            part(stack, arm == 0 ? model.rightArm : model.leftArm, () -> {
                for (int k = 0; k < 3; k++) {
                    stack.pushPose();
                    stack.translate(fside * (1.4F + 0.2F * k), -2.2F, -1.4F + k * 1.4F);
                    stack.mulPose(Axis.ZP.rotationDegrees(fside * 25.0F));
                    final float h = k == 1 ? 2.6F : 1.8F;
                    final float w = 0.35F;
                    shaded(stack, scale, packedLight, -w, -h, -w, w, 0.2F, w, hide);
                    shaded(stack, scale, packedLight, -0.18F, -h - 0.7F, -0.18F, 0.18F, -h + 0.05F, 0.18F, trim);
                    stack.popPose();
                }
            });
        }

        // floating crown above the head
        part(stack, model.head, () -> {
            // crownPose pushes, and the pop at the end closes it. Plates at 20° steps skip k = 8
            // and 9, leaving a gap around 160° to 180°. The horns at 40° steps skip k = 4, which
            // falls at 160°, inside the same gap. Horn heights alternate 1.2 and 2.1 for even and
            // odd k.
            crownPose(stack, age);
            // ring of plates with a gap
            for (int k = 0; k < 18; k++) {
                if (k == 8 || k == 9) {
                    continue;
                }
                final double ang = k / 18.0 * Math.PI * 2;
                final float cx = (float) Math.cos(ang) * 4.4F;
                final float cz = (float) Math.sin(ang) * 4.4F;
                shaded(stack, scale, packedLight, cx - 0.5F, -0.2F, cz - 0.5F, cx + 0.5F, 0.5F, cz + 0.5F, mix(trim, 0x00000000, 0.25F));
            }
            // horns of alternating height with darker tips
            for (int k = 0; k < 9; k++) {
                if (k == 4) {
                    continue;
                }
                final double ang = k / 9.0 * Math.PI * 2;
                final float cx = (float) Math.cos(ang) * 4.4F;
                final float cz = (float) Math.sin(ang) * 4.4F;
                final float up = 1.2F + (k % 2) * 0.9F;
                shaded(stack, scale, packedLight, cx - 0.45F, -up, cz - 0.45F, cx + 0.45F, 0.3F, cz + 0.45F, mix(bronze, 0x00000000, 0.2F));
                shaded(stack, scale, packedLight, cx - 0.3F, -up - 0.5F, cz - 0.3F, cx + 0.3F, -up + 0.1F, cz + 0.3F, hide);
            }
            stack.popPose();
        });

        // glowing parts in the aura colour
        final VertexConsumer glow = source.getBuffer(RenderType.eyes(PLAIN));
        final int violet = look.auraColor();
        part(stack, model.head, () -> {
            crownPose(stack, age);
            for (int k = 0; k < 9; k++) {
                if (k == 4) {
                    continue;
                }
                final double ang = k / 9.0 * Math.PI * 2;
                final float cx = (float) Math.cos(ang) * 4.4F;
                final float cz = (float) Math.sin(ang) * 4.4F;
                final float up = 1.2F + (k % 2) * 0.9F;
                shaded(stack, glow, FULL_BRIGHT, cx - 0.20F, -up - 0.90F, cz - 0.20F, cx + 0.20F, -up - 0.5F, cz + 0.20F, violet);
                // lights just outside the ring, below each horn
                final float lx = (float) Math.cos(ang) * 4.95F;
                final float lz = (float) Math.sin(ang) * 4.95F;
                shaded(stack, glow, FULL_BRIGHT, lx - 0.22F, 0.0F, lz - 0.22F, lx + 0.22F, 0.4F, lz + 0.22F, mix(violet, 0x00FFFFFF, 0.30F));
            }
            stack.popPose();
        });
        part(stack, model.body, () -> {
            stack.pushPose();
            // only walks the tail so the glow sits at its tip
            tailPose(stack, age, 9, (k, half, seg) -> {
            });
            shaded(stack, glow, FULL_BRIGHT, -0.25F, 0.3F, -0.3F, 0.25F, 2.6F, 0.3F, violet);
            stack.popPose();
        });
    }

    private static void tailPose(final PoseStack stack, final float age, final int segments, final TailSegment segment) {
        // Leaves every transform on the stack, so callers wrap it in push and pop. The root sits
        // at y 11 and z 2.2, pitched 55°. Each segment sways in yaw by sin(age·0.12 - 0.6k)·9°;
        // the phase lag makes the sway travel down the tail. It pitches -9° for the first four
        // segments and +7° after.
        stack.translate(0.0F, 11.0F, 2.2F);
        stack.mulPose(Axis.XP.rotationDegrees(55.0F));
        for (int k = 0; k < segments; k++) {
            final float half = 1.10F - k * 0.09F;
            final float seg = 2.2F;
            stack.mulPose(Axis.YP.rotationDegrees(Mth.sin(age * 0.12F - k * 0.6F) * 9.0F));
            stack.mulPose(Axis.XP.rotationDegrees(k < 4 ? -9.0F : 7.0F));
            segment.draw(k, half, seg);
            // Advancing 0.95 of the 2.2 length overlaps neighbours by 0.11. The half-width shrinks
            // from 1.10 to 0.38 by k = 8.
            stack.translate(0.0F, seg * 0.95F, 0.0F);
        }
    }

    private static void crownPose(final PoseStack stack, final float age) {
        // Pushes without popping, so each caller pops. The crown hovers at -10.5 with a ±0.3 bob
        // and turns 0.6° per tick. Both motions derive only from age, so the two separate crown
        // passes stay aligned.
        stack.pushPose();
        stack.translate(0.0F, -10.5F + Mth.sin(age * 0.08F) * 0.3F, 0.5F);
        stack.mulPose(Axis.YP.rotationDegrees(age * 0.6F));
    }

    /** One tapered cape panel with a front and a back face. */
    private static void capeSegment(
            final PoseStack stack,
            final VertexConsumer consumer,
            final int packedLight,
            final float narrow,
            final float wide,
            final float hang,
            final int face,
            final int reverse
    ) {
        // Front face at z +0.12 and back face at -0.12, with reversed vertex order and normal. u
        // runs 0 to 1 across the panel and v 0 to 1 from the narrow top to the wide bottom.
        final PoseStack.Pose pose = stack.last();
        vertex(consumer, pose, -narrow, 0.0F, 0.12F, 0.0F, 0.0F, face, 1.0F, packedLight, 0, 0, 1);
        vertex(consumer, pose, -wide, hang, 0.12F, 0.0F, 1.0F, face, 1.0F, packedLight, 0, 0, 1);
        vertex(consumer, pose, wide, hang, 0.12F, 1.0F, 1.0F, face, 1.0F, packedLight, 0, 0, 1);
        vertex(consumer, pose, narrow, 0.0F, 0.12F, 1.0F, 0.0F, face, 1.0F, packedLight, 0, 0, 1);
        vertex(consumer, pose, narrow, 0.0F, -0.12F, 1.0F, 0.0F, reverse, 1.0F, packedLight, 0, 0, -1);
        vertex(consumer, pose, wide, hang, -0.12F, 1.0F, 1.0F, reverse, 1.0F, packedLight, 0, 0, -1);
        vertex(consumer, pose, -wide, hang, -0.12F, 0.0F, 1.0F, reverse, 1.0F, packedLight, 0, 0, -1);
        vertex(consumer, pose, -narrow, 0.0F, -0.12F, 0.0F, 0.0F, reverse, 1.0F, packedLight, 0, 0, -1);
    }

    private static void part(final PoseStack stack, final ModelPart part, final Runnable runnable) {
        // Hidden parts are skipped entirely, so their extras vanish with them. translateAndRotate
        // applies the part's animated offset and rotation, and the scale lets runnables give
        // coordinates in model pixels.
        if (!part.visible) {
            return;
        }
        stack.pushPose();
        part.translateAndRotate(stack);
        // model pixels to blocks
        stack.scale(0.0625F, 0.0625F, 0.0625F);
        runnable.run();
        stack.popPose();
    }

    /** Linear interpolation between two 2D points. */
    private static float[] lerp(final float[] from, final float[] to, final float t) {
        // Returns a new array. Mth.lerp does not clamp, but callers here pass t between 0 and 1.
        return new float[]{Mth.lerp(t, from[0], to[0]), Mth.lerp(t, from[1], to[1])};
    }

    /** Interpolate along a three-point path measured by arc length, so spacing stays even across the bend. */
    private static float[] along(final float[] start, final float[] middle, final float[] end, final float u) {
        // Example: start (0,0), middle (3,0), end (3,1) give legs of 3 and 1. u = 0.5 targets 2
        // and yields (2, 0); u = 0.9 targets 3.6 and yields (3, 0.6). A zero-length leg uses
        // fraction 0 instead of dividing by zero.
        final float legA = (float) Math.hypot(middle[0] - start[0], middle[1] - start[1]);
        final float legB = (float) Math.hypot(end[0] - middle[0], end[1] - middle[1]);
        final float target = u * (legA + legB);
        if (target <= legA) {
            return lerp(start, middle, legA <= 0.0F ? 0.0F : target / legA);
        }
        return lerp(middle, end, legB <= 0.0F ? 0.0F : (target - legA) / legB);
    }

    private static float[] advance(final float[] start, final float angle, final float length) {
        // The angle is in radians, measured from +x and not relative to any earlier bone. Returns
        // a new point length away from start.
        return new float[]{start[0] + Mth.cos(angle) * length, start[1] + Mth.sin(angle) * length};
    }

    /** One flat feather card: a quad from root to tip in the wing's local plane, coloured from root to tip. */
    private static void feather(
            final PoseStack stack,
            final MultiBufferSource source,
            final boolean ornate,
            final float x,
            final float y,
            final float z,
            final float degrees,
            final float length,
            final float width,
            final int root,
            final int tip,
            final float glow,
            final int packedLight
    ) {
        // Ornate cards use the eyes layer and are dimmed by glow through a mix from black; plain
        // cards use cutout with the given colours. (px, py) is half the width along the card's
        // perpendicular; root vertices carry v = 1 and tip vertices v = 0. Example: degrees 0,
        // length 1 and width 0.2 from (0,0) give corners (0, ∓0.1) and (1, ±0.1).
        final VertexConsumer consumer = source.getBuffer(ornate ? RenderType.eyes(FEATHER) : RenderType.entityCutoutNoCull(FEATHER));
        final int rootColor = ornate ? mix(0, root, glow) : root;
        final int tipColor = ornate ? mix(0, tip, glow) : tip;
        final float angle = (float) Math.toRadians(degrees);
        final float cosine = Mth.cos(angle);
        final float sine = Mth.sin(angle);
        final float px = -sine * width * 0.5F;
        final float py = cosine * width * 0.5F;
        final float tx = x + cosine * length;
        final float ty = y + sine * length;

        final PoseStack.Pose pose = stack.last();
        vertex(consumer, pose, x - px, y - py, z, 0.0F, 1.0F, rootColor, 1.0F, packedLight, 0, 0, 1);
        vertex(consumer, pose, x + px, y + py, z, 1.0F, 1.0F, rootColor, 1.0F, packedLight, 0, 0, 1);
        vertex(consumer, pose, tx + px, ty + py, z, 1.0F, 0.0F, tipColor, 1.0F, packedLight, 0, 0, 1);
        vertex(consumer, pose, tx - px, ty - py, z, 0.0F, 0.0F, tipColor, 1.0F, packedLight, 0, 0, 1);
        if (ornate) {
            // back face for the glowing variant
            vertex(consumer, pose, tx - px, ty - py, z, 0.0F, 0.0F, tipColor, 1.0F, packedLight, 0, 0, -1);
            vertex(consumer, pose, tx + px, ty + py, z, 1.0F, 0.0F, tipColor, 1.0F, packedLight, 0, 0, -1);
            vertex(consumer, pose, x + px, y + py, z, 1.0F, 1.0F, rootColor, 1.0F, packedLight, 0, 0, -1);
            vertex(consumer, pose, x - px, y - py, z, 0.0F, 1.0F, rootColor, 1.0F, packedLight, 0, 0, -1);
        }
    }

    /** A square bar between two points in the wing plane. */
    private static void segment(
            final PoseStack stack,
            final VertexConsumer consumer,
            final int packedLight,
            final float[] from,
            final float[] to,
            final float radius,
            final int color
    ) {
        // Rotates so +x runs from the first point to the second, then draws a box from 0 to the
        // length with half-thickness radius on y and z. Example: (0,0) to (0.3,0.4) gives length
        // 0.5 at atan2(0.4, 0.3) ≈ 53.1°. Lengths under 1e-4 draw nothing, since the direction
        // would be undefined.
        final float dx = to[0] - from[0];
        final float dy = to[1] - from[1];
        final float length = (float) Math.hypot(dx, dy);
        if (length < 1.0E-4F) {
            return;
        }
        stack.pushPose();
        stack.translate(from[0], from[1], 0.0F);
        stack.mulPose(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
        box(stack, consumer, packedLight, 0.0F, -radius, -radius, length, radius, radius, color);
        stack.popPose();
    }

    /** Flat membrane panel in the wing plane, visible from both sides. */
    private static void tri(
            final PoseStack stack,
            final VertexConsumer consumer,
            final int packedLight,
            final float[] a,
            final float[] b,
            final float[] c,
            final int color,
            final float alpha
    ) {
        // Each side is a four-vertex quad with one corner repeated (c on the front, a on the
        // back), which is how a quad-based buffer shows a triangle. The back lists the corners in
        // reverse order with normal -z. UVs map a, b and c to (0,0), (1,0) and (1,1).
        final PoseStack.Pose pose = stack.last();
        vertex(consumer, pose, a[0], a[1], 0.0F, 0.0F, 0.0F, color, alpha, packedLight, 0, 0, 1);
        vertex(consumer, pose, b[0], b[1], 0.0F, 1.0F, 0.0F, color, alpha, packedLight, 0, 0, 1);
        vertex(consumer, pose, c[0], c[1], 0.0F, 1.0F, 1.0F, color, alpha, packedLight, 0, 0, 1);
        vertex(consumer, pose, c[0], c[1], 0.0F, 1.0F, 1.0F, color, alpha, packedLight, 0, 0, 1);
        vertex(consumer, pose, c[0], c[1], 0.0F, 1.0F, 1.0F, color, alpha, packedLight, 0, 0, -1);
        vertex(consumer, pose, b[0], b[1], 0.0F, 1.0F, 0.0F, color, alpha, packedLight, 0, 0, -1);
        vertex(consumer, pose, a[0], a[1], 0.0F, 0.0F, 0.0F, color, alpha, packedLight, 0, 0, -1);
        vertex(consumer, pose, a[0], a[1], 0.0F, 0.0F, 0.0F, color, alpha, packedLight, 0, 0, -1);
    }

    /** Axis aligned prism with a darker bottom and slightly darker x faces. */
    static void box(
            final PoseStack stack,
            final VertexConsumer consumer,
            final int packedLight,
            final float minX,
            final float minY,
            final float minZ,
            final float maxX,
            final float maxY,
            final float maxZ,
            final int color
    ) {
        // Every face maps the full texture, 0 to 1. The top face and both z faces keep the colour,
        // the bottom is 25% darker and the x faces 10% darker. Example: 0xE8C15A at 25% darker
        // becomes 0xAE9043.
        final PoseStack.Pose pose = stack.last();
        final int bottom = mix(color, 0, 0.25F);
        final int side = mix(color, 0, 0.10F);
        vertex(consumer, pose, minX, maxY, minZ, 0.0F, 0.0F, color, 1.0F, packedLight, 0, 1, 0);
        vertex(consumer, pose, minX, maxY, maxZ, 0.0F, 1.0F, color, 1.0F, packedLight, 0, 1, 0);
        vertex(consumer, pose, maxX, maxY, maxZ, 1.0F, 1.0F, color, 1.0F, packedLight, 0, 1, 0);
        vertex(consumer, pose, maxX, maxY, minZ, 1.0F, 0.0F, color, 1.0F, packedLight, 0, 1, 0);
        vertex(consumer, pose, minX, minY, minZ, 0.0F, 0.0F, bottom, 1.0F, packedLight, 0, -1, 0);
        vertex(consumer, pose, maxX, minY, minZ, 1.0F, 0.0F, bottom, 1.0F, packedLight, 0, -1, 0);
        vertex(consumer, pose, maxX, minY, maxZ, 1.0F, 1.0F, bottom, 1.0F, packedLight, 0, -1, 0);
        vertex(consumer, pose, minX, minY, maxZ, 0.0F, 1.0F, bottom, 1.0F, packedLight, 0, -1, 0);
        vertex(consumer, pose, minX, minY, maxZ, 0.0F, 1.0F, color, 1.0F, packedLight, 0, 0, 1);
        vertex(consumer, pose, maxX, minY, maxZ, 1.0F, 1.0F, color, 1.0F, packedLight, 0, 0, 1);
        vertex(consumer, pose, maxX, maxY, maxZ, 1.0F, 0.0F, color, 1.0F, packedLight, 0, 0, 1);
        vertex(consumer, pose, minX, maxY, maxZ, 0.0F, 0.0F, color, 1.0F, packedLight, 0, 0, 1);
        vertex(consumer, pose, minX, minY, minZ, 0.0F, 1.0F, color, 1.0F, packedLight, 0, 0, -1);
        vertex(consumer, pose, minX, maxY, minZ, 0.0F, 0.0F, color, 1.0F, packedLight, 0, 0, -1);
        vertex(consumer, pose, maxX, maxY, minZ, 1.0F, 0.0F, color, 1.0F, packedLight, 0, 0, -1);
        vertex(consumer, pose, maxX, minY, minZ, 1.0F, 1.0F, color, 1.0F, packedLight, 0, 0, -1);
        vertex(consumer, pose, maxX, minY, minZ, 0.0F, 1.0F, side, 1.0F, packedLight, 1, 0, 0);
        vertex(consumer, pose, maxX, maxY, minZ, 0.0F, 0.0F, side, 1.0F, packedLight, 1, 0, 0);
        vertex(consumer, pose, maxX, maxY, maxZ, 1.0F, 0.0F, side, 1.0F, packedLight, 1, 0, 0);
        vertex(consumer, pose, maxX, minY, maxZ, 1.0F, 1.0F, side, 1.0F, packedLight, 1, 0, 0);
        vertex(consumer, pose, minX, minY, minZ, 0.0F, 1.0F, side, 1.0F, packedLight, -1, 0, 0);
        vertex(consumer, pose, minX, minY, maxZ, 1.0F, 1.0F, side, 1.0F, packedLight, -1, 0, 0);
        vertex(consumer, pose, minX, maxY, maxZ, 1.0F, 0.0F, side, 1.0F, packedLight, -1, 0, 0);
        vertex(consumer, pose, minX, maxY, minZ, 0.0F, 0.0F, side, 1.0F, packedLight, -1, 0, 0);
    }

    /** Prism shaded per face whose UVs follow its size: 16 units span the whole texture, larger sizes are capped. */
    static void shaded(
            final PoseStack stack,
            final VertexConsumer consumer,
            final int packedLight,
            final float minX,
            final float minY,
            final float minZ,
            final float maxX,
            final float maxY,
            final float maxZ,
            final int color
    ) {
        // UVs scale with size: a 4-pixel-wide face covers u 0 to 0.25, and 16 or more covers the
        // whole texture. The minY face is 10% toward white and the maxY face 40% darker. The four
        // sides grade from full colour along minY to 28% darker along maxY. Normals are fixed per
        // face.
        final PoseStack.Pose pose = stack.last();
        final float x = Math.min(1F, Math.abs(maxX - minX) / 16F);
        final float y = Math.min(1F, Math.abs(maxY - minY) / 16F);
        final float z = Math.min(1F, Math.abs(maxZ - minZ) / 16F);
        final int bottom = mix(color, 0x00FFFFFF, 0.10F);
        final int sides = mix(color, 0, 0.28F);
        final int top = mix(color, 0, 0.40F);
        vertex(consumer, pose, minX, minY, minZ, 0, 0, bottom, 1, packedLight, 0, -1, 0);
        vertex(consumer, pose, maxX, minY, minZ, x, 0, bottom, 1, packedLight, 0, -1, 0);
        vertex(consumer, pose, maxX, minY, maxZ, x, z, bottom, 1, packedLight, 0, -1, 0);
        vertex(consumer, pose, minX, minY, maxZ, 0, z, bottom, 1, packedLight, 0, -1, 0);
        vertex(consumer, pose, minX, maxY, minZ, 0, 0, top, 1, packedLight, 0, 1, 0);
        vertex(consumer, pose, minX, maxY, maxZ, 0, z, top, 1, packedLight, 0, 1, 0);
        vertex(consumer, pose, maxX, maxY, maxZ, x, z, top, 1, packedLight, 0, 1, 0);
        vertex(consumer, pose, maxX, maxY, minZ, x, 0, top, 1, packedLight, 0, 1, 0);
        vertex(consumer, pose, minX, minY, minZ, 0, 0, color, 1, packedLight, 0, 0, -1);
        vertex(consumer, pose, minX, maxY, minZ, 0, y, sides, 1, packedLight, 0, 0, -1);
        vertex(consumer, pose, maxX, maxY, minZ, x, y, sides, 1, packedLight, 0, 0, -1);
        vertex(consumer, pose, maxX, minY, minZ, x, 0, color, 1, packedLight, 0, 0, -1);
        vertex(consumer, pose, maxX, minY, maxZ, 0, 0, color, 1, packedLight, 0, 0, 1);
        vertex(consumer, pose, maxX, maxY, maxZ, 0, y, sides, 1, packedLight, 0, 0, 1);
        vertex(consumer, pose, minX, maxY, maxZ, x, y, sides, 1, packedLight, 0, 0, 1);
        vertex(consumer, pose, minX, minY, maxZ, x, 0, color, 1, packedLight, 0, 0, 1);
        vertex(consumer, pose, minX, minY, maxZ, 0, 0, color, 1, packedLight, -1, 0, 0);
        vertex(consumer, pose, minX, maxY, maxZ, 0, y, sides, 1, packedLight, -1, 0, 0);
        vertex(consumer, pose, minX, maxY, minZ, z, y, sides, 1, packedLight, -1, 0, 0);
        vertex(consumer, pose, minX, minY, minZ, z, 0, color, 1, packedLight, -1, 0, 0);
        vertex(consumer, pose, maxX, minY, minZ, 0, 0, color, 1, packedLight, 1, 0, 0);
        vertex(consumer, pose, maxX, maxY, minZ, 0, y, sides, 1, packedLight, 1, 0, 0);
        vertex(consumer, pose, maxX, maxY, maxZ, z, y, sides, 1, packedLight, 1, 0, 0);
        vertex(consumer, pose, maxX, minY, maxZ, z, 0, color, 1, packedLight, 1, 0, 0);
    }

    private static void vertex(
            final VertexConsumer consumer,
            final PoseStack.Pose pose,
            final float x,
            final float y,
            final float z,
            final float u,
            final float v,
            final int color,
            final float alpha,
            final int packedLight,
            final float nx,
            final float ny,
            final float nz
    ) {
        // Only the low 24 bits of color are read, as RGB. Alpha arrives separately: the membrane
        // panels pass 0.9 and every other shape passes 1. The normal goes through the pose's
        // normal matrix, and the overlay is set to none, so no hurt tint applies.
        consumer.addVertex(pose, x, y, z)
                .setColor(((color >> 16) & 0xFF) / 255F, ((color >> 8) & 0xFF) / 255F, (color & 0xFF) / 255F, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * Blends each channel linearly, with amount clamped to 0..1 and the result truncated to an
     * integer; any alpha byte is dropped. Example: mix(0xE8C15A, 0, 0.25) gives 0xAE9043. mix(0,
     * c, s) scales c's brightness by s, which is how the pulsing glows are made.
     */
    static int mix(final int from, final int to, final float amount) {
        final float t = Mth.clamp(amount, 0.0F, 1.0F);
        final int red = (int) Mth.lerp(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        final int green = (int) Mth.lerp(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        final int blue = (int) Mth.lerp(t, from & 0xFF, to & 0xFF);
        return red << 16 | green << 8 | blue;
    }
}

package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.config.ProgressionClientConfig;
import fr.elnezo.tensuraprogression.network.SkillFxPayload;
import fr.elnezo.tensuraprogression.skill.NovaSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the Nova cinematic: cinema bands, a scripted camera around the caster, a screen
 * charge-up while the attack gathers, and a late title tag.
 */
@EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT)
public final class NovaCinematic {

	/** Where the camera should be for one rendered frame: an exact position plus the look angles. */
	public record Shot(Vec3 position, float yaw, float pitch) {
	}

	private NovaCinematic() {
	}

	/**
	 * The caster id doubles as the exclusivity lock. -1 means no cinematic is running, and every
	 * other handler checks for it before doing anything.
	 */
	private static int casterId = -1;
	private static int fireAt;     // client ticks, cast -> fire
	private static int duration;   // client ticks, cast start -> end of the cinematic
	private static long startTick;
	/**
	 * Stays -1 until the fire payload arrives. It picks the anticipation or the release camera and
	 * decides whether the charge-up overlay is drawn.
	 */
	private static long firedTick = -1;
	private static int clientTicks;
	/**
	 * Kept only for an identity check with ==, so that a level change ends or hides the cinematic.
	 */
	private static Object level;
	private static float startYaw;

	static void handle(SkillFxPayload payload) {
		Minecraft mc = Minecraft.getInstance();
		// A count of 0 is the server's stop signal for the caster's cinematic.
		if (payload.count() == 0) {
			if (payload.source() == casterId) {
				if (firedTick < 0) {
					stop(); // cancelled while charging
				} else {
					// Already fired: end at most 30 ticks from now.
					duration = Math.min(duration, (int) (clientTicks - startTick) + 30);
				}
			}
			return;
		}
		if (mc.player == null || mc.level == null) {
			return;
		}
		Entity caster = mc.level.getEntity(payload.source());
		if (caster == null) {
			return;
		}
		// The opt-outs BEFORE the exclusivity lock - otherwise a player watching others (or with
		// cinematics off) could LOCK nearby real fighters out of their cinematics.
		boolean isSelf = caster == mc.player;
		if (!(isSelf ? ProgressionClientConfig.cinematics() : ProgressionClientConfig.cinematicsOthers())) {
			return;
		}
		if (!isSelf && mc.player.distanceToSqr(caster) > 64 * 64) {
			return; // too far away
		}
		if (casterId != -1 && casterId != payload.source()) {
			return; // another caster's cinematic is already running
		}
		casterId = payload.source();
		level = mc.level;
		// At least 20 ticks. This also keeps fireAt non-zero for the elapsed / fireAt divisions in
		// shot and overlay. Example: a = 7.4 rounds to 7, which becomes 20.
		fireAt = Math.max(20, Math.round(payload.a()));
		// Leaves at least 20 ticks after the planned fire moment.
		duration = Math.max(fireAt + 20, payload.duration());
		startTick = clientTicks;
		firedTick = -1;
		startYaw = caster.getYRot();
		mc.getSoundManager().play(
			SimpleSoundInstance.forUI(NovaSounds.CINEMATIC.get(), 1.0F, 0.9F));
	}

	/** The strike left the caster's hand: the release/retreat phase starts now. */
	static void fired(SkillFxPayload payload) {
		// Only the running caster's first fire payload with target 0 counts. Later ones cannot
		// restart the release phase.
		if (payload.source() != casterId || payload.target() != 0 || firedTick >= 0) {
			return;
		}
		firedTick = clientTicks;
		// Keep at least 70 more ticks for the release shot.
		duration = Math.max(duration, (int) (clientTicks - startTick) + 70);
	}

	private static void stop() {
		casterId = -1;
		level = null;
		firedTick = -1;
	}

	/** Hides every vanilla HUD layer except the chat during the cinematic. */
	@SubscribeEvent
	public static void hud(RenderGuiLayerEvent.Pre event) {
		if (!active() || event.getName().equals(VanillaGuiLayers.CHAT)) {
			return;
		}
		event.setCanceled(true);
	}

	/** True while anyone's Nova cinematic owns the client. */
	public static boolean active() {
		return casterId != -1;
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		clientTicks++; // drives the timeline and the fades
		if (casterId == -1) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		Entity caster = mc.level == null ? null : mc.level.getEntity(casterId);
		// Level changed, caster gone or dead, timeline over, or no player: clear the lock.
		if (mc.level != level || caster == null || !caster.isAlive() || clientTicks - startTick > duration + 2
			|| mc.player == null) {
			stop();
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		stop(); // the lock must never leak into the next join
	}

	// No first-person hand during the cinematic.
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void hand(RenderHandEvent event) {
		if (active()) {
			event.setCanceled(true);
		}
	}

	private static float smoothstep(float t) {
		float c = Mth.clamp(t, 0F, 1F);
		// Example: t = 0.25 gives 0.15625 and t = 0.5 gives 0.5. Input outside 0..1 is clamped
		// first.
		return c * c * (3F - 2F * c);
	}

	/** This frame's camera, or null when no cinematic runs in the current level. */
	@Nullable
	public static Shot shot(float partialTick) {
		if (casterId == -1) {
			return null;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.level != level) {
			return null;
		}
		Entity caster = mc.level.getEntity(casterId);
		if (caster == null) {
			return null;
		}
		float elapsed = clientTicks - startTick + partialTick;
		Vec3 eye = caster.getEyePosition(partialTick);
		Vec3 fwd = caster.getViewVector(partialTick);
		// Flat facing from the yaw at cast start: (-sin, 0, cos).
		double yawRadians = Math.toRadians(startYaw);
		Vec3 facing = new Vec3(-Math.sin(yawRadians), 0, Math.cos(yawRadians));
		Vec3 position;
		Vec3 target;
		if (firedTick < 0) {
			// ----- Anticipation: an orbit around the caster; orbit 0 = straight behind him. -----
			float t = Mth.clamp(elapsed / fireAt, 0F, 1F);
			Vec3 gaze = eye.add(fwd.scale(1.6D));
			float orbit, reach, rise;
			// The three phases join without a jump. Orbit goes 180 -> 250 -> 90 -> 0, reach 4 -> 6
			// -> 18 -> 3.5, and rise -0.7 -> -0.1 -> 7.9 -> 0.6. Change a boundary value in both
			// neighbouring phases.
			if (t < 0.30F) {
				float p = smoothstep(t / 0.30F);
				orbit = 180F + 70F * p;
				reach = 4F + 2F * p;
				rise = -0.7F + 0.6F * p;    // eye -> chest
				target = eye.subtract(0, 0.3D, 0); // the pivot stays on the body
			} else if (t < 0.70F) {
				// The crane while force pools: the lens swings back and climbs over the head.
				float p = smoothstep((t - 0.30F) / 0.40F);
				orbit = 250F - 160F * p;
				reach = 6F + 12F * p;
				rise = -0.1F + 8F * p;
				target = gaze;
			} else {
				// Settle behind the caster while the gaze runs out ahead of him.
				float p = smoothstep((t - 0.70F) / 0.30F);
				orbit = 90F - 90F * p;
				reach = 18F - 14.5F * p;
				rise = 7.9F - 7.3F * p;
				target = gaze.add(fwd.scale(30F * p));
			}
			double orbitRadians = Math.toRadians(startYaw + orbit);
			// Orbit 0 puts the lens at eye - facing * reach, behind the caster. Orbit 180 puts it
			// in front.
			position = eye.add(new Vec3(-Math.sin(orbitRadians), 0, Math.cos(orbitRadians)).scale(-reach))
				.add(0, rise, 0);
			if (t >= 0.70F) {
				// Slide sideways during the final settle.
				position = position.add(new Vec3(facing.z, 0, -facing.x).scale(0.9D * smoothstep((t - 0.70F) / 0.30F)));
			}
		} else {
			// ----- Fire: from behind the shoulder, pull out high onto the flank. -----
			float r = smoothstep((clientTicks - firedTick + partialTick - 14F) / 40F);
			Vec3 back = new Vec3(fwd.x * 3.5D, 0, fwd.z * 3.5D);
			Vec3 over = new Vec3(fwd.z, 0, -fwd.x).normalize().scale(0.9D); // shoulder ride side
			position = eye.subtract(back).add(0, 0.6D, 0).add(over).lerp(
				eye.subtract(fwd.x * 10D, 0, fwd.z * 10D)
					.add(new Vec3(fwd.z, 0, -fwd.x).normalize().scale(22D)) // out to the side
					.add(0, 14D, 0), r);
			target = eye.add(fwd.scale(12F + 36F * r));
		}
		Vec3 look = target.subtract(position);
		// Yaw follows the same (-sin, 0, cos) convention as facing. Pitch is negated because
		// positive pitch looks down. The 1e-4 floor keeps the divisor above zero when the lens
		// sits straight above or below the target.
		double hyp = Math.sqrt(look.x * look.x + look.z * look.z);
		return new Shot(position, (float) Math.toDegrees(Math.atan2(-look.x, look.z)),
			(float) -Math.toDegrees(Math.atan2(look.y, Math.max(1.0E-4D, hyp))));
	}

	/**
	 * The overlay: cinema bands, a coloured gradient creeping in from the screen edges while the
	 * attack charges, and the cinematic tag. Eased so nothing flashes or snaps.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void overlay(RenderGuiEvent.Post event) {
		if (casterId == -1) {
			return;
		}
		GuiGraphics gui = event.getGuiGraphics();
		Minecraft mc = Minecraft.getInstance();
		float elapsed = clientTicks - startTick + event.getPartialTick().getGameTimeDeltaPartialTick(false);
		// Ramps over 12 ticks at both the start and the end of the timeline.
		float fade = Math.min(smoothstep(elapsed / 12F), smoothstep((duration - elapsed) / 12F));
		int w = gui.guiWidth();
		int h = gui.guiHeight();
		// The cinema bands fade in and out with the cinematic.
		int slide = Math.round(h * 0.12F * fade);
		gui.pose().pushPose();
		// Raised in z so the overlay draws over the rest of the GUI.
		gui.pose().translate(0, 0, 400);
		gui.fill(0, 0, w, slide, 0xFF000000);
		gui.fill(0, h - slide, w, h, 0xFF000000);
		if (firedTick < 0) {
			// The charge-up only builds before the strike.
			float charge = Mth.clamp(elapsed / fireAt, 0F, 1F);
			int base = Math.round(60F * charge * fade);
			if (base > 2) {
				for (int i = 0; i < 12; i++) {
					// Twelve nested strips per edge with falling alpha. They overlap, so the edge
					// gets darker. Example: w = 400 makes strip 11 about 55 px wide.
					int a = Math.round(base * (1F - i / 12F));
					int reach = Math.round(i * w * 0.012F);
					// The alpha goes into the top byte. base is at most 60, so it never spills.
					int col = (a << 24) | 0xC0307A;
					gui.fill(0, slide, reach + 2, h - slide, col);
					gui.fill(w - reach - 2, slide, w, h - slide, col);
				}
			}
			if (charge > 0.55F) { // the tag only joins late in the charge
				// Fades in between 55% and 75% of the charge.
				float tag = smoothstep((charge - 0.55F) / 0.2F) * fade;
				int tagA = Math.round(230F * tag);
				if (tagA > 8) {
					MutableComponent label = Component.translatable("tensura_progression_addon.nova.cinematic");
					float s = 1.6F;
					gui.pose().pushPose();
					gui.pose().translate(w / 2F, h - slide - 22, 0);
					gui.pose().scale(s, s, 1F);
					int lw = mc.font.width(label);
					// Drawn first, one pixel offset, as a dark shadow under the label.
					gui.drawString(mc.font, label, -lw / 2 + 1, 1, (tagA << 24) | 0x3A0A2E, false);
					gui.drawString(mc.font, label, -lw / 2, 0, (tagA << 24) | 0xFFD6F2, false);
					gui.pose().popPose();
				}
			}
		}
		gui.pose().popPose();
	}
}

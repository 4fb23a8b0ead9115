/*
 * Adds one extra spoke to the Great Sage wheel screen that asks the server for a synthesis. The
 * orbit override spaces the spokes for the section count plus one. The renderMain tail draws the
 * entry in the box that mainBox returns for that count, and a reflective LightFx pass draws a
 * glowing link to it. Each render stamps the frame time and eases a hover value. The click handler
 * honors a left click only when that stamp is under 250 ms old and the cursor lies inside the
 * recomputed box; it then plays a chime and sends a SynthesisRequestPayload. The section count and
 * the LightFx methods are cached in static fields after the first lookup.
 */
package fr.elnezo.tensuraprogression.mixin;

import dev.dedek.greatsage.client.SageMenuScreen;

import fr.elnezo.tensuraprogression.network.SynthesisRequestPayload;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Adds a synthesis entry as an extra spoke on the Great Sage wheel; clicking it sends a synthesis
// request to the server.
@Mixin(value = SageMenuScreen.class, remap = false)
public abstract class SageWheelSynthesisMixin extends Screen {

    protected SageWheelSynthesisMixin(Component title) {
        super(title);
    }

    /**
     * The body is only a placeholder: Mixin binds calls to SageMenuScreen's private method with
     * the same signature, so the AssertionError is never reached.
     */
    @Shadow
    private boolean asking() {
        throw new AssertionError();
    }

    // Private members of SageMenuScreen, used to draw the entry like the wheel's own buttons.
    @Shadow
    private float[] mainBox(int total, String label) {
        throw new AssertionError();
    }

    @Shadow
    private void entryButton(
        GuiGraphics graphics, float[] box, String label, float chosen, int alpha, float partialTick) {
        throw new AssertionError();
    }

    /**
     * A non-zero closingAt makes the click handler leave the click to the original code.
     */
    @Shadow private long closingAt;
    @Shadow @Final private long openedAt;
    @Shadow private boolean capstoneReport;
    @Shadow private float approach(float current, float target) {
        throw new AssertionError();
    }

    /**
     * Eased hover amount, carried across frames and passed to entryButton as the chosen value.
     */
    @Unique private float tensuraProgression$hover;
    /**
     * Time of the last frame that drew the entry; the click handler reads it to reject stale
     * boxes.
     */
    @Unique private long tensuraProgression$mainFrame;

    // Spoke count: SECTIONS.length through reflection, defaulting to 7.
    @Unique private static int tensuraProgression$sections = -1;

    /**
     * Resolves the count once, with -1 marking "not looked up yet". After that, every call returns
     * the cached value, even when the reflection failed and the default was kept.
     */
    @Unique
    private static int tensuraProgression$sectionCount() {
        if (tensuraProgression$sections < 0) {
            int count = 7;
            try {
                Field field = SageMenuScreen.class.getDeclaredField("SECTIONS");
                field.setAccessible(true);
                count = Array.getLength(field.get(null));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // The constant is missing or moved: keep the default count.
            }
            tensuraProgression$sections = count;
        }
        return tensuraProgression$sections;
    }

    @Unique
    private static String tensuraProgression$label() {
        return Component.translatable("tensura_progression_addon.synthesis.button").getString().toUpperCase(Locale.ROOT);
    }

    // The wheel lays out the sections plus one spoke: the synthesis spoke takes a slot of its own.
    @Inject(method = "orbit(IF)[F", at = @At("HEAD"), cancellable = true, remap = false)
    private void tensuraProgression$orbit(int index, float partialTick, CallbackInfoReturnable<float[]> cir) {
        // One slot more than the section count: with 7 sections, 8 spokes sit 45° apart, and index
        // 0 starts at -90°, straight up on screen.
        int spokes = tensuraProgression$sectionCount() + 1;
        // The ring is an ellipse: on an 800×600 screen the radius is 240, stretched to 300
        // horizontally and 187.2 vertically. Each axis also gets a sine or cosine wobble of at
        // most ±3 px.
        float radius = Math.min(this.width, this.height) * 0.40F;
        float angle =
            (-90.0F + index * (360.0F / spokes) + partialTick * 0.0016F) * Mth.DEG_TO_RAD;
        cir.setReturnValue(
            new float[] {
                this.width / 2.0F + Mth.cos(angle) * radius * 1.25F
                    + Mth.sin(partialTick * 0.0005F + index) * 3.0F,
                this.height / 2.0F + Mth.sin(angle) * radius * 0.78F
                    + Mth.cos(partialTick * 0.0004F + index * 1.4F) * 3.0F
            });
    }

    @Inject(
        method = "renderMain(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
        at = @At("TAIL"),
        remap = false)
    private void tensuraProgression$renderSynthesis(
        GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // The partialTick argument scaled to an alpha: 0.5 gives 128. Values below 8 return before
        // the frame stamp is set, so a click cannot hit an entry that was not drawn.
        int alpha = Mth.clamp(Math.round(partialTick * 255.0F), 0, 0xFF);
        if (alpha < 8) {
            return; // too transparent to draw yet
        }
        this.tensuraProgression$mainFrame = Util.getMillis();

        int total = tensuraProgression$sectionCount();
        String label = tensuraProgression$label();
        // The box is read as [x, y, width, height] by the hit tests here and in the click handler.
        float[] box = mainBox(total, label);

        tensuraProgression$links(graphics, box, partialTick);

        boolean hovered =
            box[0] <= mouseX && mouseX < box[0] + box[2] && box[1] <= mouseY && mouseY < box[1] + box[3];
        // approach moves the stored value toward 1 while hovered and toward 0 otherwise, so the
        // highlight fades in and out over several frames instead of snapping.
        this.tensuraProgression$hover = approach(this.tensuraProgression$hover, hovered ? 1.0F : 0.0F);
        entryButton(graphics, box, label, this.tensuraProgression$hover, alpha, partialTick);
        if (hovered) {
            String hint = Component.translatable("tensura_progression_addon.synthesis.wheel_desc").getString();
            graphics.pose().pushPose();
            graphics.pose().translate(this.width / 2.0F, this.height - 26.0F, 0.0F);
            graphics.pose().scale(0.75F, 0.75F, 1.0F);
            graphics.drawString(
                this.font,
                hint,
                -this.font.width(hint) / 2,
                0,
                (Math.round(alpha * 0.7F) << 24) | 0xBFD4C9,
                true);
            graphics.pose().popPose();
        }
    }

    // Glowing link from the wheel's ring to the synthesis button, drawn with the wheel's LightFx
    // through reflection.
    @Unique private static Method[] tensuraProgression$fx; // [On, Off, Glow]

    @Unique
    private void tensuraProgression$links(GuiGraphics graphics, float[] box, float partialTick) {
        try {
            // The first call resolves and opens the three LightFx methods. An empty array left by
            // the catch block below marks failure, so lookup is not retried on every frame.
            if (tensuraProgression$fx == null) {
                Class<?> lightFx = Class.forName("dev.dedek.greatsage.client.LightFx");
                Method on = lightFx.getDeclaredMethod("beginAdditive");
                Method off = lightFx.getDeclaredMethod("endAdditive", GuiGraphics.class);
                Method glow =
                    lightFx.getDeclaredMethod(
                        "glow", GuiGraphics.class, float.class, float.class, float.class, int.class,
                        float.class);
                on.setAccessible(true);
                off.setAccessible(true);
                glow.setAccessible(true);
                tensuraProgression$fx = new Method[] {on, off, glow};
            }
            if (tensuraProgression$fx.length == 0) {
                return; // cached verdict: no links this session
            }
            float cx = this.width / 2.0F;
            float cy = this.height / 2.0F;
            float anchorX = box[0] + box[2] / 2.0F;
            float anchorY = box[1] + box[3] / 2.0F;
            float dx = anchorX - cx;
            float dy = anchorY - cy;
            // The distance from the screen centre to the button. At 1 px or less the direction
            // cannot be normalized, so no link is drawn.
            float gap = Mth.sqrt(dx * dx + dy * dy);
            if (gap <= 1.0F) {
                return;
            }
            // The link starts just outside a ring of 23.5% of the smaller screen side (times
            // 1.05), on the line from the centre toward the button.
            float ringR = Math.min(this.width, this.height) * 0.235F;
            float ox = cx + (dx / gap) * ringR * 1.05F;
            float oy = cy + (dy / gap) * ringR * 1.05F;
            int linkColor = 0x8FE8C0;
            graphics.flush(); // put the additive glows in a batch of their own
            // Glows are drawn between beginAdditive and endAdditive, with a flush on each side so
            // they blend apart from other draws.
            tensuraProgression$fx[0].invoke(null);
            // Nine samples at t = 0.1 to 0.9, skipping both ends. fade = min(i, 10 − i) / 3 capped
            // at 1: 0.33 at i = 1 and 9, full from i = 3 to 7. The sine term bends the link down
            // by up to 5 px at t = 0.5.
            for (int i = 1; i < 10; i++) {
                float t = i / 10.0F;
                float fade = Math.min(1.0F, Math.min(i, 10 - i) / 3.0F);
                tensuraProgression$fx[2].invoke(
                    null, graphics,
                    Mth.lerp(t, ox, anchorX),
                    Mth.lerp(t, oy, anchorY) + Mth.sin(t * (float) Math.PI) * 5.0F,
                    2.6F, linkColor, partialTick * 0.34F * fade);
            }
            tensuraProgression$fx[1].invoke(null, graphics);
            graphics.flush(); // close the additive batch
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Missing or moved internals: draw without the links from now on.
            tensuraProgression$fx = new Method[0];
        }
    }

    @Inject(method = "mouseClicked(DDI)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private void tensuraProgression$clickSynthesis(
        double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        // Only a left click while the menu is open, with no capstone report and no question
        // showing. Any other click returns early and the original handler runs.
        if (button != 0
            || this.closingAt != 0L
            || this.capstoneReport
            || this.asking()) {
            return; // other menus keep their own behavior
        }
        // The click is only honored if the button was really visible: we reuse the box drawn this
        // frame, recent enough, otherwise an invisible or a frozen button would open the panel.
        if (Util.getMillis() - this.tensuraProgression$mainFrame > 250L) {
            return;
        }
        // Recomputed with the same arguments as the render pass so the hit area matches the drawn
        // box.
        float[] box = mainBox(tensuraProgression$sectionCount(), tensuraProgression$label());
        if (box[0] <= mouseX && mouseX < box[0] + box[2] && box[1] <= mouseY && mouseY < box[1] + box[3]) {
            if (this.minecraft != null) {
                this.minecraft
                    .getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.3F, 0.8F));
            }
            PacketDistributor.sendToServer(new SynthesisRequestPayload(0, ""));
            // Returning true cancels the original mouseClicked, so the wheel does not handle this
            // click too. A click outside the box falls through to it.
            cir.setReturnValue(true);
        }
    }
}

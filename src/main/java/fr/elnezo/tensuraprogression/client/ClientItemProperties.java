package fr.elnezo.tensuraprogression.client;

import fr.elnezo.tensuraprogression.item.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Propriété de modèle « angle » pour {@link ModItems#STRUCTURE_COMPASS}. Sans niveau fourni, on le
 * résout via {@code Entity.level()}.
 *
 * <p>Si la cible stockée via {@code minecraft:custom_data} est dans la même dimension que le joueur,
 * on renvoie l'azimut réel. En dimension étrangère ou sans cible stockée, l'aiguille tourne lentement
 * pour ne pas donner de direction arbitraire.</p>
 */
@EventBusSubscriber(modid = "tensura_progression_addon", value = Dist.CLIENT)
public final class ClientItemProperties {
    /**
     * Shared needle state for the local player only; NaN means "not seeded", so the first wobble
     * call snaps straight to the target instead of swinging in from zero.
     */
    private static double shown = Double.NaN;
    private static double speed;
    private static long lastTick = -1L;

    private ClientItemProperties() {
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> ItemProperties.register(
                ModItems.STRUCTURE_COMPASS.get(),
                ResourceLocation.withDefaultNamespace("angle"),
                (stack, level, entity, seed) -> {
                    // With no holder given, the angle is taken from the entity the stack is shown
                    // through; with neither, the needle stays at 0.
                    Entity viewer = entity != null ? entity : stack.getEntityRepresentation();
                    if (viewer == null) return 0.0F;

                    if (level == null && viewer.level() instanceof ClientLevel clientLevel) {
                        level = clientLevel;
                    }
                    if (level == null) return 0.0F;

                    final double[] targetPos = target(stack);
                    long gameTime = level.getGameTime();

                    if (targetPos == null
                            || !viewer.level().dimension().location().toString().equals(dimension(stack))) {
                        // Wandering needle: 0.07 turn per tick, so one full turn takes about 14.3
                        // ticks. The seed offsets the phase so separate compasses do not spin in
                        // step.
                        double wandering = gameTime * 0.07 + hash(seed);
                        return Mth.positiveModulo((float) Mth.positiveModulo(wandering, 1.0), 1.0F);
                    }

                    // Bearing to the block centre in turns, within (-0.5, 0.5]; a target due +Z
                    // gives 0.25.
                    double toTarget = Math.atan2(targetPos[1] - viewer.getZ(), targetPos[0] - viewer.getX())
                            / (Math.PI * 2);
                    double rotation = Mth.positiveModulo(viewer.getVisualRotationYInDegrees() / 360.0, 1.0);
                    // Result is in [0, 1) turns. Facing yaw 0 with the target due +Z: 0.5 - (0 -
                    // 0.25 - 0.25) = 1.0, which wraps to 0.
                    double pointing = Mth.positiveModulo(0.5 - (rotation - 0.25 - toTarget), 1.0);
                    // Only the local player gets the spring, because its state is a single static
                    // set; other viewers get the raw angle.
                    if (viewer == Minecraft.getInstance().player) {
                        return (float) wobble(pointing, gameTime);
                    }
                    return (float) pointing;
                }
        ));
    }

    /**
     * Ressort calculé une fois par tick de jeu : l'aiguille peut être redessinée plusieurs
     * fois entre deux ticks, mais ne doit pas accumuler plusieurs impulsions. Le déplacement sur
     * le cercle se fait par plus court chemin pour éviter une rotation complète au passage de zéro.
     */
    private static double wobble(double target, long gameTime) {
        if (Double.isNaN(shown)) {
            shown = target;
            speed = 0.0;
            lastTick = gameTime;
        }
        if (gameTime != lastTick) {
            lastTick = gameTime;
            // Shortest signed gap in [-0.5, 0.5): shown 0.95, target 0.05 gives +0.10 rather than
            // -0.90.
            double delta = Mth.positiveModulo(target - shown + 0.5, 1.0) - 0.5;
            // Speed gains 10% of the gap each tick, then keeps 80% of itself, so the needle
            // settles after a small overshoot.
            speed += delta * 0.10;
            speed *= 0.80;
            shown = Mth.positiveModulo(shown + speed, 1.0);
        }
        return shown;
    }

    private static double hash(int seed) {
        // Golden-ratio fraction spreads neighbouring seeds across [0, 1).
        return Mth.positiveModulo(seed * 0.618033988, 1.0);
    }

    /** Cible lue depuis les données personnalisées de l'objet, ou {@code null} si aucune n'est stockée. */
    static double[] target(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag tag = data.copyTag();
        // Only X is checked for presence; a missing Z reads as 0. Both get +0.5 to aim at the
        // block centre.
        if (!tag.contains("TPAStructureX")) return null;
        return new double[]{tag.getInt("TPAStructureX") + 0.5, tag.getInt("TPAStructureZ") + 0.5};
    }

    static String dimension(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // No custom data, or no stored key, yields an empty name.
        return data == null ? "" : data.copyTag().getString("TPAStructureDimension");
    }

    static String targetName(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? "" : data.copyTag().getString("TPAStructureName");
    }
}

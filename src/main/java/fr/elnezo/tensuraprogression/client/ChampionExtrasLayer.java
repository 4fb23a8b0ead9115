/*
 * Draws extra textured cuboids on a humanoid entity model, each described by one float row and
 * attached to one of six model parts. render asks the rowsOf function for the entity's rows. For
 * each row it follows the chosen part's pose, scales pixels to blocks and rotates around the row's
 * pivot, with an X angle that includes a sway driven by age and walking. It then passes the
 * corners to box or card, and both emit quads through v, which unpacks the row's packed color into
 * vertex tint. table supplies fixed row sets per LnChampion.Kind, and MATERIALS maps each row's
 * last column to a texture and to the box-or-card choice.
 */
package fr.elnezo.tensuraprogression.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.elnezo.tensuraprogression.TensuraProgressionAddon;
import fr.elnezo.tensuraprogression.arena.LnChampion;

import java.util.function.Function;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Champion extras drawn as textured cuboids attached to the humanoid model's parts.
 *
 * <p>Each row is one cuboid, in model pixels (scaled by 1/16):
 * {@code partSlot, color, x1, y1, z1, x2, y2, z2, rotX, rotY, rotZ,
 * pivotX, pivotY, pivotZ, swayFactor, materialIndex}, where:
 * <ul>
 *   <li><b>partSlot</b>: 0 body, 1 head, 2 rightArm, 3 leftArm, 4 rightLeg,
 *       5 leftLeg</li>
 *   <li><b>color</b>: packed RGB</li>
 *   <li><b>x1..z2</b>: the two opposite corners of the cuboid</li>
 *   <li><b>rotX/rotY/rotZ</b>: rotation in degrees around the pivot; the X
 *       rotation also gets {@code swayFactor} times the sway angle</li>
 *   <li><b>materialIndex</b>: index into {@link #MATERIALS}; 5 and up are
 *       drawn as cards, the rest as boxes</li>
 * </ul>
 */
public final class ChampionExtrasLayer<T extends LivingEntity> extends RenderLayer<T, HumanoidModel<T>> {

    /** Supplies the cuboid rows for an entity; null or empty draws nothing. */
    private final Function<T, float[][]> rowsOf;

    /**
     * The layer caches nothing per entity; rowsOf is applied again on every render call, so each
     * frame draws whatever rows the function returns at that moment.
     */
    public ChampionExtrasLayer(RenderLayerParent<T, HumanoidModel<T>> parent,
                               Function<T, float[][]> rowsOf) {
        // Registers the parent renderer so getParentModel in render returns its HumanoidModel,
        // whose six parts the rows attach to.
        super(parent);
        // rowsOf must be non-null, because render calls apply on it without a check.
        this.rowsOf = rowsOf;
    }

    /**
     * Material textures, indexed by a row's {@code materialIndex}:
     * 0 plain, 1 hair, 2 cloth, 3 metal, 4 fur, 5 lock, 6 mass, 7 spike.
     * Rendered through {@link RenderType#entityCutoutNoCull}.
     */
    private static final ResourceLocation[] MATERIALS = {
            TensuraProgressionAddon.id("textures/entity/champion/material_plain.png"),
            TensuraProgressionAddon.id("textures/entity/champion/material_hair.png"),
            TensuraProgressionAddon.id("textures/entity/champion/material_cloth.png"),
            TensuraProgressionAddon.id("textures/entity/champion/material_metal.png"),
            TensuraProgressionAddon.id("textures/entity/champion/material_fur.png"),
            TensuraProgressionAddon.id("textures/entity/champion/material_lock.png"),
            TensuraProgressionAddon.id("textures/entity/champion/material_mass.png"),
            TensuraProgressionAddon.id("textures/entity/champion/material_spike.png")
    };

    /**
     * Every call allocates fresh arrays, so a caller may change the result without affecting later
     * calls. It is a switch expression with no default, so it must name every Kind constant, and a
     * new constant needs its own table here before the code compiles. Rows follow the column
     * layout in the class comment.
     */
    static float[][] table(LnChampion.Kind kind) {
        return switch (kind) {
            // Each head row with material 1 has a later material-7 head row with the same rotation
            // angles and pivot, so the two turn as one. The four body rows with sway factor 1
            // pivot at (±2, 8.5, 2.3) and swing with the sway angle.
            case GUY -> new float[][]{
        { 1, 13517118, -3.95f, -13f, -0.7f, -3.05f, -11.6f, 0.5f, -10f, 0, -30f, -3.5f, -8f, 0, 0, 1},
        { 1, 11811897, -1.95f, -13f, -0.7f, -1.05f, -11.6f, 0.5f, -20f, 0, -12f, -1.5f, -8f, 0, 0, 1},
        { 1, 13517118,  0.05f, -13f, -0.7f,  0.95f, -11.6f, 0.5f, -25f, 0,   8f,  0.5f, -8f, 0, 0, 1},
        { 1, 11811897,  2.05f, -13f, -0.7f,  2.95f, -11.6f, 0.5f, -15f, 0,  24f,  2.5f, -8f, 0, 0, 1},
        { 1, 13517118, -2.95f, -13f, -0.7f, -2.05f, -11.6f, 0.5f,  25f, 0, -20f, -2.5f, -8f, 0, 0, 1},
        { 1, 11811897,  1.05f, -13f, -0.7f,  1.95f, -11.6f, 0.5f,  30f, 0,  18f,  1.5f, -8f, 0, 0, 1},
        { 0, 2370112, -4.5f, -2.6f, 1.6f, 4.5f, 0.4f, 2.7f, -8f, 0, 0, 0, 0.4f, 2.2f, 0, 2},
        { 0, 2370112, -4.5f, -2.2f, -2.7f, -2.6f, 0.4f, 2.7f, 0, 0, -6f, -3.55f, 0.4f, 0, 0, 2},
        { 0, 2370112,  2.6f, -2.2f, -2.7f, 4.5f, 0.4f, 2.7f, 0, 0, 6f, 3.55f, 0.4f, 0, 0, 2},
        { 0, 2370112, -4.3f,  8.5f,  2f,    -0.3f,  18.5f,  2.6f,  10f, 0, -5f, -2f, 8.5f,  2.3f,  1f, 2},
        { 0, 9836574, -4f,    8.6f,  1.85f, -0.6f,  18f,    2.05f, 10f, 0, -5f, -2f, 8.5f,  2.3f,  1f, 2},
        { 0, 2370112,  0.3f,  8.5f,  2f,     4.3f,  18.5f,  2.6f,  10f, 0,  5f,  2f, 8.5f,  2.3f,  1f, 2},
        { 0, 9836574,  0.6f,  8.6f,  1.85f,  4f,    18f,    2.05f, 10f, 0,  5f,  2f, 8.5f,  2.3f,  1f, 2},
        { 2, 2370112, -4.1f, -2.7f, -2.6f, 1.5f, 0.2f, 2.6f, 0, 0,  8f, 0, -2f, 0, 0, 3},
        { 2, 14068294, -4.15f, 0,    -2.65f, 1.55f, 0.5f, 2.65f, 0, 0, 8f, 0, -2f, 0, 0, 3},
        { 3, 2370112, -1.5f, -2.7f, -2.6f, 3.9f, 0.2f, 2.6f, 0, 0, -8f, 0, -2f, 0, 0, 3},
        { 3, 14068294, -1.55f, 0,    -2.65f, 3.95f, 0.5f, 2.65f, 0, 0, -8f, 0, -2f, 0, 0, 3},
        { 1, 13117476, -4.4f, -11.7f, -1.4f, -2.6f, -7.8f, 1.2f, -10f, 0, -30f, -3.5f, -8f, 0, 0, 7},
        { 1, 11149854, -2.4f, -11.7f, -1.4f, -0.6f, -7.8f, 1.2f, -20f, 0, -12f, -1.5f, -8f, 0, 0, 7},
        { 1, 13117476, -0.4f, -11.7f, -1.4f,  1.4f, -7.8f, 1.2f, -25f, 0,   8f,  0.5f, -8f, 0, 0, 7},
        { 1, 11149854,  1.6f, -11.7f, -1.4f,  3.4f, -7.8f, 1.2f, -15f, 0,  24f,  2.5f, -8f, 0, 0, 7},
        { 1, 13117476, -3.4f, -11.7f, -1.4f, -1.6f, -7.8f, 1.2f,  25f, 0, -20f, -2.5f, -8f, 0, 0, 7},
        { 1, 11149854,  0.6f, -11.7f, -1.4f,  2.4f, -7.8f, 1.2f,  30f, 0,  18f,  1.5f, -8f, 0, 0, 7},
            };
            // Only the first four rows have sway factor 1; the others keep their fixed angles. The
            // last row has material index 5, so render draws it as a card rather than a box.
            case DIABLO -> new float[][]{
        { 0, 1973796, -4.3f, 8.5f, 2f, -0.3f, 19.5f, 2.6f, 10f, 0, -5f, -2f, 8.5f, 2.3f, 1f, 2},
        { 0, 7214110, -4f, 8.6f, 1.85f, -0.6f, 19f, 2.05f, 10f, 0, -5f, -2f, 8.5f, 2.3f, 1f, 2},
        { 0, 1973796, 0.3f, 8.5f, 2f, 4.3f, 19.5f, 2.6f, 10f, 0, 5f, 2f, 8.5f, 2.3f, 1f, 2},
        { 0, 7214110, 0.6f, 8.6f, 1.85f, 4f, 19f, 2.05f, 10f, 0, 5f, 2f, 8.5f, 2.3f, 1f, 2},
        { 0, 1579038, -4.5f, -2f, 1.6f, 4.5f, 0.4f, 2.7f, -8f, 0, 0, 0, 0.4f, 2.2f, 0, 2},
        { 0, 1579038, -4.5f, -1.6f, -2.7f, -2.6f, 0.4f, 2.7f, 0, 0, -6f, -3.55f, 0.4f, 0, 0, 2},
        { 0, 1579038, 2.6f, -1.6f, -2.7f, 4.5f, 0.4f, 2.7f, 0, 0, 6f, 3.55f, 0.4f, 0, 0, 2},
        { 0, 15527152, -1.6f, -0.9f, -2.65f, 1.6f, 0.6f, -2.15f, 0, 0, 0, 0, -0.15f, -2.4f, 0, 2},
        { 0, 9836578, -0.6f, 0.2f, -2.75f, 0.6f, 3.8f, -2.3f, 0, 0, 0, 0, 2f, -2.525f, 0, 2},
        { 1, 11148328, -3.3f, -9f, -5.4f, -2.4f, -4.6f, -4.6f, -10f, 0, 0, -2.8f, -9f, -4.6f, 0, 5},
            };
            // The material-5 rows are cards. On each side, the three rows spanning y -5 to 17.5
            // share one pivot at x ±4.9 and have sway factor 1, so they swing together while their
            // base X angles step from 8 to 12 degrees.
            case MILIM -> new float[][]{
        { 1, 16750272, -0.3f, -12.2f, -2.6f, 0.3f, -11.2f, -0.9f, -25f, 0, 0, 0, -8f, -0.6f, 0, 1},
        { 1, 1973284, -5.9f, -6f, 0, -3.9f, -5f, 2.2f, 0, 0, 10f, -4.9f, -7f, 1f, 0, 2},
        { 1, 1973284, -6.4f, -6.6f, -0.2f, -4.6f, -4.6f, 0.4f, 0, 0, -25f, -4.9f, -5.5f, 0.2f, 0, 2},
        { 1, 1973284, 3.9f, -6f, 0, 5.9f, -5f, 2.2f, 0, 0, -10f, 4.9f, -7f, 1f, 0, 2},
        { 1, 1973284, 4.6f, -6.6f, -0.2f, 6.4f, -4.6f, 0.4f, 0, 0, 25f, 4.9f, -5.5f, 0.2f, 0, 2},
        { 0, 1973284, -4.5f, -1.6f, 1.6f, 4.5f, 0.4f, 2.7f, -8f, 0, 0, 0, 0.4f, 2.2f, 0, 2},
        { 0, 1973284, -4.5f, -1.2f, -2.7f, -2.6f, 0.4f, 2.7f, 0, 0, -6f, -3.55f, 0.4f, 0, 0, 2},
        { 0, 1973284, 2.6f, -1.2f, -2.7f, 4.5f, 0.4f, 2.7f, 0, 0, 6f, 3.55f, 0.4f, 0, 0, 2},
        { 0, 1973284, -4.5f, 9f, -2.5f, 4.5f, 10.4f, 2.5f, 0, 0, 0, 0, 9.7f, 0, 0, 2},
        { 2, 1973284, -3.1f, -2.7f, -2.6f, 1.5f, 0.2f, 2.6f, 0, 0, 8f, 0, -2f, 0, 0, 3},
        { 2, 14858842, -3.15f, 0, -2.65f, 1.55f, 0.5f, 2.65f, 0, 0, 8f, 0, -2f, 0, 0, 3},
        { 3, 1973284, -1.5f, -2.7f, -2.6f, 2.9f, 0.2f, 2.6f, 0, 0, -8f, 0, -2f, 0, 0, 3},
        { 3, 14858842, -1.55f, 0, -2.65f, 2.95f, 0.5f, 2.65f, 0, 0, -8f, 0, -2f, 0, 0, 3},
        { 0, 14858842, -1f, 8.8f, -2.75f, 1f, 10.6f, -2.45f, 0, 0, 0, 0, 9.7f, -2.6f, 0, 3},
        { 1, 16750272, -6.3f, -8.4f, -0.3f, -3.5f, -5.2f, 2.5f, 0, 0, 10f, -4.9f, -7f, 1f, 0, 5},
        { 1, 16750272, -6.1f, -5f, 0.1f, -3.7f, 4f, 2.1f, 8f, 0, 12f, -4.9f, -5f, 1.1f, 1f, 5},
        { 1, 15370928, -5.9f, 4f, 0.3f, -3.9f, 13f, 1.9f, 10f, 0, 12f, -4.9f, -5f, 1.1f, 1f, 5},
        { 1, 14057121, -5.5f, 13f, 0.6f, -4.3f, 17.5f, 1.6f, 12f, 0, 12f, -4.9f, -5f, 1.1f, 1f, 5},
        { 1, 16750272, 3.5f, -8.4f, -0.3f, 6.3f, -5.2f, 2.5f, 0, 0, -10f, 4.9f, -7f, 1f, 0, 5},
        { 1, 16750272, 3.7f, -5f, 0.1f, 6.1f, 4f, 2.1f, 8f, 0, -12f, 4.9f, -5f, 1.1f, 1f, 5},
        { 1, 15370928, 3.9f, 4f, 0.3f, 5.9f, 13f, 1.9f, 10f, 0, -12f, 4.9f, -5f, 1.1f, 1f, 5},
        { 1, 14057121, 4.3f, 13f, 0.6f, 5.5f, 17.5f, 1.6f, 12f, 0, -12f, 4.9f, -5f, 1.1f, 1f, 5},
        { 1, 16750272, -0.35f, -11.2f, -1f, 0.35f, -8f, -0.3f, -25f, 0, 0, 0, -8f, -0.6f, 0, 5},
            };
            // The first three rows share pivot (0, -0.4, 2.4), base X angle 7 and sway factor 1.
            // The fourth has the same pivot and angle but sway factor 0, and it spans y -0.6 to
            // 0.2 around the pivot height, so it stays near the pivot while the others swing.
            case LEON -> new float[][]{
        { 0, 1974848, -5.2f, -0.4f, 2.4f, 5.2f, 22.5f, 3f, 7f, 0, 0, 0, -0.4f, 2.4f, 1f, 2},
        { 0, 10492966, -4.8f, 0.2f, 2.15f, 4.8f, 22f, 2.4f, 7f, 0, 0, 0, -0.4f, 2.4f, 1f, 2},
        { 0, 14069840, -5.3f, 21.8f, 2.95f, 5.3f, 22.6f, 3.15f, 7f, 0, 0, 0, -0.4f, 2.4f, 1f, 3},
        { 0, 14069840, -5.3f, -0.6f, 2.95f, 5.3f, 0.2f, 3.15f, 7f, 0, 0, 0, -0.4f, 2.4f, 0, 3},
        { 2, 1974848, -4.1f, -2.7f, -2.6f, 1.5f, 0.2f, 2.6f, 0, 0, 8f, 0, -2f, 0, 0, 3},
        { 2, 14069840, -4.15f, 0, -2.65f, 1.55f, 0.5f, 2.65f, 0, 0, 8f, 0, -2f, 0, 0, 3},
        { 3, 1974848, -1.5f, -2.7f, -2.6f, 3.9f, 0.2f, 2.6f, 0, 0, -8f, 0, -2f, 0, 0, 3},
        { 3, 14069840, -1.55f, 0, -2.65f, 3.95f, 0.5f, 2.65f, 0, 0, -8f, 0, -2f, 0, 0, 3},
        { 0, 15790324, -4.9f, -1.8f, -3f, 4.9f, 0.9f, 3.3f, 0, 0, 0, 0, -0.45f, 0.15f, 0, 4},
            };
            // Like GUY, each material-1 head row is matched by a material-7 row with the same
            // angles and pivot. The two rows with Z angles -28 and 28 are otherwise identical,
            // giving a mirrored pair. Slots 4 and 5 attach rows to the right and left legs.
            case BENIMARU -> new float[][]{
        { 0, 1380883, 4.2f, 7.5f, -1f, 5f, 9f, 1f, 0, 0, 0, 4.6f, 8.25f, 0, 0, 0},
        { 1, 14106945, -3.45f, -11.9f, -0.7f,  -2.55f, -10.5f, 0.5f, -12f, 0, -22f, -3f, -8f, 0, 0, 1},
        { 1, 12270652, -1.45f, -11.9f, -0.7f,  -0.55f, -10.5f, 0.5f, -22f, 0, -8f, -1f, -8f, 0, 0, 1},
        { 1, 14106945, 0.55f, -11.9f, -0.7f,  1.45f, -10.5f, 0.5f, -22f, 0, 8f, 1f, -8f, 0, 0, 1},
        { 1, 12270652, 2.55f, -11.9f, -0.7f,  3.45f, -10.5f, 0.5f, -12f, 0, 22f, 3f, -8f, 0, 0, 1},
        { 0, 15789280, -0.5f,  -0.4f, -2.55f, 0.5f,  7.2f,  -2.2f,  0,  0, -28f, 0, -0.4f, -2.4f, 0, 2},
        { 0, 15789280, -0.5f,  -0.4f, -2.55f, 0.5f,  7.2f,  -2.2f,  0,  0,  28f, 0, -0.4f, -2.4f, 0, 2},
        { 0, 1840666, -4.5f, 7.4f, -2.5f, 4.5f, 9.2f, 2.5f, 0, 0, 0, 0, 8.3f, 0, 0, 2},
        { 4, 7215656, -2.5f, 3f, -2.5f, 2.5f, 10.5f, 2.5f, 0, 0, -5f, 0, 3f, 0, 0, 2},
        { 5, 7215656, -2.5f, 3f, -2.5f, 2.5f, 10.5f, 2.5f, 0, 0, 5f, 0, 3f, 0, 0, 2},
        { 0, 1972764, 4.25f, 8.05f, -3.8f, 4.95f, 8.95f, -0.1f, -20f, 0, 0,  4.6f,  8.5f,  0, 0, 2},
        { 1, 1709596, -3.2f, -10.8f, -2.6f, -2f,   -8f,   -1.4f,  -15f, 0, -12f, -2.6f, -8f, -2f, 0, 3},
        { 1, 3024942, -3.25f, -12.4f, -3f, -2.55f, -10.6f, -2.2f, -25f, 0, -18f, -2.6f, -8f, -2f, 0, 3},
        { 1, 1709596, 2f, -10.8f, -2.6f, 3.2f, -8f, -1.4f, -15f, 0, 12f, 2.6f, -8f, -2f, 0, 3},
        { 1, 3024942, 2.55f, -12.4f, -3f, 3.25f, -10.6f, -2.2f, -25f, 0,  18f,  2.6f,  -8f, -2f, 0, 3},
        { 0, 15253062, -4.55f, 7.9f, -2.55f, 4.55f, 8.4f, 2.55f, 0, 0, 0,  0f, 8.15f, 0f, 0, 3},
        { 0, 1578006, 4.2f, 8f, 0.6f, 5f, 9f, 11f, -20f, 0, 0,  4.6f, 8.5f, 0f, 0, 3},
        { 0, 14464080, 4.15f, 8f, 10.4f, 5.05f, 9f, 11.1f, -20f, 0, 0, 4.6f, 8.5f, 0f, 0, 3},
        { 0, 14464080, 4f, 7.7f, -0.1f, 5.2f, 9.3f, 0.6f, -20f, 0, 0, 4.6f, 8.5f, 0f, 0, 3},
        { 1, 13772840, -3.9f, -10.6f, -1.4f, -2.1f, -7.8f, 1.2f, -12f, 0, -22f, -3f, -8f, 0, 0, 7},
        { 1, 11674146, -1.9f, -10.6f, -1.4f, -0.1f, -7.8f, 1.2f, -22f, 0, -8f, -1f, -8f, 0, 0, 7},
        { 1, 13772840, 0.1f, -10.6f, -1.4f, 1.9f, -7.8f, 1.2f, -22f, 0, 8f, 1f, -8f, 0, 0, 7},
        { 1, 11674146, 2.1f, -10.6f, -1.4f, 3.9f, -7.8f, 1.2f, -12f, 0, 22f, 3f, -8f, 0, 0, 7},
            };
            // The sway factor of the three card rows is written as the integer 1, which Java
            // widens to 1.0f in a float array. They share pivot (0, -8, 5), so they swing together
            // while their base X angles step from 18 to 24 degrees.
            case SHION -> new float[][]{
        { 1, 1973282, -0.9f, -8.8f, 3.6f, 0.9f, -7.3f, 5.1f, 0, 0, 0, 0, -8.05f, 4.35f, 0, 2},
        { 0, 4204640, -4.5f, -1.4f, 1.6f, 4.5f, 0.4f, 2.7f, -8f, 0, 0, 0, 0.4f, 2.2f, 0, 2},
        { 0, 4204640, -4.5f, -1f, -2.7f, -2.6f, 0.4f, 2.7f, 0, 0, -6f, -3.55f, 0.4f, 0, 0, 2},
        { 0, 4204640, 2.6f, -1f, -2.7f, 4.5f, 0.4f, 2.7f, 0, 0, 6f, 3.55f, 0.4f, 0, 0, 2},
        { 0, 4730220, -4.7f, 9.6f, -2.7f, 4.7f, 16.09f, -2.3f,  -8f, 0, 0, 0, 9.6f, -2.2f, 0, 2},
        { 0, 4730220, -4.7f, 9.6f, 2.3f, 4.7f, 16.09f, 2.7f, 8f, 0, 0, 0, 9.6f,  2.2f, 0, 2},
        { 0, 4730220, -4.7f, 9.6f, -2.7f, -4f, 16.09f, 2.7f, 0, 0, -8f, -4.2f, 9.6f, 0, 0, 2},
        { 0, 4730220, 4f, 9.6f, -2.7f, 4.7f, 16.09f, 2.7f, 0, 0, 8f, 4.2f, 9.6f, 0, 0, 2},
        { 1, 1446424, 1.4f, -11.2f, -3.2f, 2.4f, -8f, -2f, -20f, 0, 10f,  1.9f, -8f,  -2.6f, 0, 3},
        { 1, 9856200, -1.4f, -8.4f, 4.4f, 1.4f, 2f, 6.3f, 18f, 0, 0, 0, -8f, 5f, 1, 5},
        { 1, 8673456, -1.1f, 2f, 5f, 1.1f, 12f, 6.5f, 22f, 0, 0, 0, -8f, 5f, 1, 5},
        { 1, 7884960, -0.7f, 12f, 5.4f, 0.7f, 15f, 6.3f, 24f, 0, 0, 0, -8f, 5f, 1, 5},
            };
            // The first seven rows reuse DIABLO's pivots and angles, with different colors and
            // some different y extents. After them come box pairs on the right and left arm slots
            // using material 3.
            case CLAYMAN -> new float[][]{
        { 0, 15527152, -4.3f, 8.5f, 2f, -0.3f, 19.5f, 2.6f, 10f, 0, -5f, -2f, 8.5f, 2.3f, 1f, 2},
        { 0, 12892892, -4f, 8.6f, 1.85f, -0.6f, 19f, 2.05f, 10f, 0, -5f, -2f, 8.5f, 2.3f, 1f, 2},
        { 0, 15527152, 0.3f, 8.5f, 2f, 4.3f, 19.5f, 2.6f, 10f, 0, 5f, 2f, 8.5f, 2.3f, 1f, 2},
        { 0, 12892892, 0.6f, 8.6f, 1.85f, 4f, 19f, 2.05f, 10f, 0, 5f, 2f, 8.5f, 2.3f, 1f, 2},
        { 0, 15527152, -4.5f, -2.4f, 1.6f, 4.5f, 0.4f, 2.7f, -8f, 0, 0, 0, 0.4f, 2.2f, 0, 2},
        { 0, 15527152, -4.5f, -2f, -2.7f, -2.6f, 0.4f, 2.7f, 0, 0, -6f, -3.55f, 0.4f, 0, 0, 2},
        { 0, 15527152, 2.6f, -2f, -2.7f, 4.5f, 0.4f, 2.7f, 0, 0, 6f, 3.55f, 0.4f, 0, 0, 2},
        { 0, 1973796, -1.4f, -0.6f, -2.7f, 1.4f, 0.6f, -2.2f, 0, 0, 0, 0, 0, -2.45f, 0, 2},
        { 2, 15527152, -4.1f, -2.7f, -2.6f, 1.5f, 0.2f, 2.6f, 0, 0, 8f, 0, -2f, 0, 0, 3},
        { 2, 12892892, -4.15f, 0, -2.65f, 1.55f, 0.5f, 2.65f, 0, 0, 8f, 0, -2f, 0, 0, 3},
        { 3, 15527152, -1.5f, -2.7f, -2.6f, 3.9f, 0.2f, 2.6f, 0, 0, -8f, 0, -2f, 0, 0, 3},
        { 3, 12892892, -1.55f, 0, -2.65f, 3.95f, 0.5f, 2.65f, 0, 0, -8f, 0, -2f, 0, 0, 3},
            };
            // The seven material-1 head rows again pair with seven material-7 rows of the same
            // angles and pivots. The four swaying body rows pivot at z -2.3 or 2.3 with X angles
            // -6 and 6, so front and back pieces tilt in opposite directions before sway is added.
            case CARILLON -> new float[][]{
        { 1, 15846236, -3.45f, -13f, -0.7f, -2.55f, -11.6f, 0.5f, -15f, 0, -25f, -3f, -8f, 0, 0, 1},
        { 1, 13807698, -1.45f, -13f, -0.7f, -0.55f, -11.6f, 0.5f, -25f, 0, -8f, -1f, -8f, 0, 0, 1},
        { 1, 15846236, 0.55f, -13f, -0.7f, 1.45f, -11.6f, 0.5f, -25f, 0, 8f, 1f, -8f, 0, 0, 1},
        { 1, 13807698, 2.55f, -13f, -0.7f, 3.45f, -11.6f, 0.5f, -15f, 0, 25f, 3f, -8f, 0, 0, 1},
        { 1, 15846236, -0.45f, -13f, -0.7f, 0.45f, -11.6f, 0.5f, 25f, 0, 0, 0, -8f, 0, 0, 1},
        { 1, 13807698, -2.95f, -13f, -0.7f, -2.05f, -11.6f, 0.5f, 20f, 0, -30f, -2.5f, -8f, 0, 0, 1},
        { 1, 15846236, 2.05f, -13f, -0.7f, 2.95f, -11.6f, 0.5f, 20f, 0, 30f, 2.5f, -8f, 0, 0, 1},
        { 0, 2368038, -4.4f, 9f, -2.5f, -0.6f, 19f, -2.1f, -6f, 0, 0, 0, 9f, -2.3f, 1f, 2},
        { 0, 2368038, 0.6f, 9f, -2.5f, 4.4f, 19f, -2.1f, -6f, 0, 0, 0, 9f, -2.3f, 1f, 2},
        { 0, 2368038, -4.4f, 9f, 2.1f, 4.4f, 19f, 2.5f, 6f, 0, 0, 0, 9f, 2.3f, 1f, 2},
        { 0, 15497256, -4.2f, 9f, 2f, 4.2f, 18.5f, 2.1f, 6f, 0, 0, 0, 9f, 2.3f, 1f, 2},
        { 2, 14464080, -3.6f, 6.5f, -2.6f, 1.6f, 10.6f, 2.6f, 0, 0, 0, -1f, 8.55f, 0, 0, 3},
        { 2, 15783544, -2.9f, 10.4f, -2.6f, -2.3f, 12.8f, -1.8f, -20f, 0, 0, -2.6f, 10.4f, -2.2f, 0, 3},
        { 2, 15783544, -1.3f, 10.4f, -2.6f, -0.7f, 12.8f, -1.8f, -20f, 0, 0, -1f, 10.4f, -2.2f, 0, 3},
        { 2, 15783544, 0.3f, 10.4f, -2.6f, 0.9f, 12.8f, -1.8f, -20f, 0, 0, 0.6f, 10.4f, -2.2f, 0, 3},
        { 0, 14068294, -4.9f, -1.8f, -3f, 4.9f, 1.4f, 3f, 0, 0, 0, 0, -0.2f, 0, 0, 4},
        { 1, 15778886, -3.9f, -11.7f, -1.4f, -2.1f, -7.8f, 1.2f, -15f, 0, -25f, -3f, -8f, 0, 0, 7},
        { 1, 13411899, -1.9f, -11.7f, -1.4f, -0.1f, -7.8f, 1.2f, -25f, 0, -8f, -1f, -8f, 0, 0, 7},
        { 1, 15778886, 0.1f, -11.7f, -1.4f, 1.9f, -7.8f, 1.2f, -25f, 0, 8f, 1f, -8f, 0, 0, 7},
        { 1, 13411899, 2.1f, -11.7f, -1.4f, 3.9f, -7.8f, 1.2f, -15f, 0, 25f, 3f, -8f, 0, 0, 7},
        { 1, 15778886, -0.9f, -11.7f, -1.4f, 0.9f, -7.8f, 1.2f, 25f, 0, 0, 0, -8f, 0, 0, 7},
        { 1, 13411899, -3.4f, -11.7f, -1.4f, -1.6f, -7.8f, 1.2f, 20f, 0, -30f, -2.5f, -8f, 0, 0, 7},
        { 1, 15778886, 1.6f, -11.7f, -1.4f, 3.4f, -7.8f, 1.2f, 20f, 0, 30f, 2.5f, -8f, 0, 0, 7},
            };
            // Rows 1 and 6 to 9 are BENIMARU's side pieces mirrored to negative x, with pivots at
            // x -4.6 instead of 4.6. Mirroring in x leaves their X angles unchanged.
            case RIMURU -> new float[][]{
        { 0, 1184537, -5f, 7.5f, -1f, -4.2f, 9f, 1f, 0, 0, 0, -4.6f, 8.25f, 0, 0, 0},
        { 0, 5529790, -4.3f, 8.5f, 2f, -0.3f, 17.5f, 2.6f, 10f, 0, -5f, -2f, 8.5f, 2.3f, 1f, 2},
        { 0, 3950230, -4f, 8.6f, 1.85f, -0.6f, 17f, 2.05f, 10f, 0, -5f, -2f, 8.5f, 2.3f, 1f, 2},
        { 0, 5529790, 0.3f, 8.5f, 2f, 4.3f, 17.5f, 2.6f, 10f, 0, 5f, 2f, 8.5f, 2.3f, 1f, 2},
        { 0, 3950230, 0.6f, 8.6f, 1.85f, 4f, 17f, 2.05f, 10f, 0, 5f, 2f, 8.5f, 2.3f, 1f, 2},
        { 0, 1972764, -4.95f, 8.05f, -3.8f, -4.25f, 8.95f, -0.1f, -20f, 0, 0, -4.6f, 8.5f, 0, 0, 2},
        { 0, 1316380, -5f, 8f, 0.6f, -4.2f, 9f, 11f, -20f, 0, 0, -4.6f, 8.5f, 0, 0, 3},
        { 0, 14070864, -5.05f, 8f, 10.4f, -4.15f, 9f, 11.1f, -20f, 0, 0, -4.6f, 8.5f, 0, 0, 3},
        { 0, 14070864, -5.2f, 7.7f, -0.1f, -4f, 9.3f, 0.6f, -20f, 0, 0, -4.6f, 8.5f, 0, 0, 3},
        { 0, 12895436, -4.9f, -1.8f, -3f, 4.9f, 1.1f, 3f, 0, 0, 0, 0, -0.35f, 0, 0, 4},
            };
            // The body rows form three tiers of four pieces each. Each tier has front and back
            // pieces tilted -8 and 8 degrees around X and side pieces tilted around Z, pivoting at
            // the tier's starting y of 9, 10.983 or 12.967. The tiers grow wider, with x reaching
            // ±4.7, ±5.5 and ±6.3.
            case LUMINOUS -> new float[][]{
        { 1, 1710110, -2.6f, -9.8f, 1.5f, 2.6f, -8.4f, 3.5f, 0, 0, 0, 0, -9.1f, 2.5f, 0, 2},
        { 1, 1710110, -3.2f, -11f, 1.8f, -0.6f, -9f, 3.2f, 0, 0, -20f, -1.9f, -9.5f, 2.5f, 0, 2},
        { 1, 1710110, 0.6f, -11f, 1.8f, 3.2f, -9f, 3.2f, 0, 0, 20f, 1.9f, -9.5f, 2.5f, 0, 2},
        { 0, 1710110, -4.7f, 9f, -2.7f, 4.7f, 12.117f, -2.3f, -8f, 0, 0, 0, 9f, -2.2f, 0, 2},
        { 0, 1710110, -4.7f, 9f, 2.3f, 4.7f, 12.117f, 2.7f, 8f, 0, 0, 0, 9f, 2.2f, 0, 2},
        { 0, 1710110, -4.7f, 9f, -2.7f, -4f, 12.117f, 2.7f, 0, 0, -8f, -4.2f, 9f, 0, 0, 2},
        { 0, 1710110, 4f, 9f, -2.7f, 4.7f, 12.117f, 2.7f, 0, 0, 8f, 4.2f, 9f, 0, 0, 2},
        { 0, 2894384, -5.5f, 10.983f, -3.5f, 5.5f, 14.1f, -3.1f, -8f, 0, 0, 0, 10.983f, -2.2f, 0, 2},
        { 0, 2894384, -5.5f, 10.983f, 3.1f, 5.5f, 14.1f, 3.5f, 8f, 0, 0, 0, 10.983f, 2.2f, 0, 2},
        { 0, 2894384, -5.5f, 10.983f, -3.5f, -4f, 14.1f, 3.5f, 0, 0, -8f, -4.2f, 10.983f, 0, 0, 2},
        { 0, 2894384, 4f, 10.983f, -3.5f, 5.5f, 14.1f, 3.5f, 0, 0, 8f, 4.2f, 10.983f, 0, 0, 2},
        { 0, 1710110, -6.3f, 12.967f, -4.3f, 6.3f, 16.083f, -3.9f, -8f, 0, 0, 0, 12.967f, -2.2f, 0, 2},
        { 0, 1710110, -6.3f, 12.967f, 3.9f, 6.3f, 16.083f, 4.3f, 8f, 0, 0, 0, 12.967f, 2.2f, 0, 2},
        { 0, 1710110, -6.3f, 12.967f, -4.3f, -4f, 16.083f, 4.3f, 0, 0, -8f, -4.2f, 12.967f, 0, 0, 2},
        { 0, 1710110, 4f, 12.967f, -4.3f, 6.3f, 16.083f, 4.3f, 0, 0, 8f, 4.2f, 12.967f, 0, 0, 2},
        { 2, 15527152, -2.6f, 7.3f, -2.6f, 2.3f, 8.3f, 2.6f, 0, 0, 0, -0.15f, 7.8f, 0, 0, 2},
        { 3, 15527152, -2.6f, 7.3f, -2.6f, 2.3f, 8.3f, 2.6f, 0, 0, 0, -0.15f, 7.8f, 0, 0, 2},
        { 0, 1710110, -4.5f, -1.6f, 1.6f, 4.5f, 0.4f, 2.7f, -8f, 0, 0, 0, 0.4f, 2.2f, 0, 2},
        { 0, 1710110, -4.5f, -1.2f, -2.7f, -2.6f, 0.4f, 2.7f, 0, 0, -6f, -3.55f, 0.4f, 0, 0, 2},
        { 0, 1710110, 2.6f, -1.2f, -2.7f, 4.5f, 0.4f, 2.7f, 0, 0, 6f, 3.55f, 0.4f, 0, 0, 2},
        { 0, 1710110, -2.6f, -0.8f, -2.8f, 2.6f, 0.4f, -2.2f, 0, 0, 0, 0, -0.2f, -2.5f, 0, 2},
            };
        };
    }

    /**
     * Draws the rows in the order they are returned, each inside its own pose push and pop. Head
     * yaw and pitch reach the extras only through the head part's current rotation, which
     * translateAndRotate applies.
     */
    @Override
    public void render(PoseStack stack, MultiBufferSource buffers, int light, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // This check runs before rowsOf, so an invisible entity never triggers a row lookup.
        if (entity.isInvisible()) {
            return;
        }
        float[][] rows = rowsOf.apply(entity);
        // A null or empty result ends the call before any model, overlay or buffer work.
        if (rows == null || rows.length == 0) {
            return;
        }
        HumanoidModel<T> parentModel = getParentModel();
        // The array order must match the partSlot codes in the class comment, because row[0]
        // indexes it directly; for example, slot 2 picks rightArm. A slot outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException here in render.
        ModelPart[] parts = {parentModel.body, parentModel.head, parentModel.rightArm,
                parentModel.leftArm, parentModel.rightLeg, parentModel.leftLeg};
        // The entity's hurt and death overlay coordinates give the extras the same red tint as the
        // body. The sway computed next stays between -3 and 3 degrees while standing, with a
        // period of about 63 ticks (2π / 0.1), and walking adds up to 14 times limbSwingAmount.
        int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0.0F);
        // Idle sway over time plus extra swing while walking.
        float sway = Mth.sin(ageInTicks * 0.1F) * 3.0F + limbSwingAmount * 14.0F;

        for (float[] row : rows) {
            // The float slot is truncated by the cast, so 2.0f selects rightArm.
            ModelPart part = parts[(int) row[0]];
            // Parts the model has hidden also hide their extras, so rows follow the model's own
            // visibility choices.
            if (!part.visible) {
                continue;
            }
            // A row with 15 or fewer columns falls back to material 0. Otherwise the index is
            // clamped, so 9 becomes 7 and -1 becomes 0, and it can never index outside MATERIALS.
            int materialIndex = row.length > 15 ? Mth.clamp((int) row[15], 0, MATERIALS.length - 1) : 0;
            // The buffer is fetched per row because each material has its own render type, keyed
            // by texture.
            VertexConsumer buffer = buffers.getBuffer(RenderType.entityCutoutNoCull(MATERIALS[materialIndex]));
            // The push and the pop at the end keep each row's part transform, scale and rotations
            // from building up onto the next row.
            stack.pushPose();
            // Follow the body part's pose so the extras move with it.
            part.translateAndRotate(stack);
            // Model pixels to blocks, then rotate the cuboid around its own pivot.
            stack.scale(0.0625F, 0.0625F, 0.0625F);
            // Only the X angle takes sway, scaled by column 14. For example, with ageInTicks 0 and
            // limbSwingAmount 0.5, sway is 0 × 3 + 0.5 × 14 = 7, so a row with base angle 10 and
            // sway factor 1 turns 17 degrees, while a row with sway factor 0 stays at 10.
            float rotX = row[8] + row[14] * sway;
            // The pivot is given in pixels and is applied after the 1/16 scale, so it shares units
            // with the cuboid corners. Because each mulPose multiplies onto the right, vertices
            // are turned around X first, then Y, then Z. Changing the order of the calls would
            // change rows with more than one nonzero angle, such as BENIMARU's -12 around X and
            // -22 around Z.
            stack.translate(row[11], row[12], row[13]);
            // Zero angles skip their multiply, which leaves the matrix unchanged; the same holds
            // for the Y and X checks below.
            if (row[10] != 0.0F) {
                stack.mulPose(Axis.ZP.rotationDegrees(row[10]));
            }
            if (row[9] != 0.0F) {
                stack.mulPose(Axis.YP.rotationDegrees(row[9]));
            }
            if (rotX != 0.0F) {
                stack.mulPose(Axis.XP.rotationDegrees(rotX));
            }
            // Moving back by the same offset makes the rotations turn about the pivot rather than
            // about the part's origin.
            stack.translate(-row[11], -row[12], -row[13]);
            // Indices 5 to 7 draw as cards and 0 to 4 as boxes, so moving a texture in MATERIALS
            // also changes which shape its rows get.
            if (materialIndex >= 5) {
                // Packed RGB values are at most 0xFFFFFF, which is below 2^24, so a float holds
                // them exactly and the int cast gets back the same color.
                card(stack, buffer, light, overlay, row[2], row[3], row[4], row[5], row[6], row[7], (int) row[1]);
            } else {
                box(stack, buffer, light, overlay, row[2], row[3], row[4], row[5], row[6], row[7], (int) row[1]);
            }
            stack.popPose();
        }
    }

    /**
     * Axis-aligned box; each face's UVs span the box size in 16ths of the
     * texture, capped at the full texture.
     */
    private static void box(PoseStack stack, VertexConsumer consumer, int light, int overlay,
                            float x1, float y1, float z1, float x2, float y2, float z2, int color) {
        // The pose is read once, and every vertex below is transformed by this matrix and its
        // normal matrix.
        PoseStack.Pose pose = stack.last();
        // For example, a cuboid 0.9 pixels wide gives pu = 0.9 / 16 = 0.05625, so a small piece
        // samples only a small corner of the texture. A width of 20 is capped to 1, stretching the
        // whole texture once across the face.
        float pu = Math.min(1.0F, (x2 - x1) / 16.0F);
        float pv = Math.min(1.0F, (y2 - y1) / 16.0F);
        float pw = Math.min(1.0F, (z2 - z1) / 16.0F);
        // Vertex shading: the Y- face is lightened slightly, the Y+ face is
        // darkened, and the side faces darken toward their upper edge.
        int bottom = BattleFormRenderer.mix(color, 0xFFFFFF, 0.06F);    // Y-: +6% white
        // The two darker tints differ so the y2 face stands out from the y2 edges of the side
        // faces next to it.
        int top = BattleFormRenderer.mix(color, 0x000000, 0.35F);       // Y+
        int side = BattleFormRenderer.mix(color, 0x000000, 0.24F);      // Z/X upper edges

        // Y- (bottom): (0,0)(pu,0)(pu,pw)(0,pw)
        v(consumer, pose, x1, y1, z1, 0, 0, bottom, light, overlay, 0, -1, 0);
        v(consumer, pose, x2, y1, z1, pu, 0, bottom, light, overlay, 0, -1, 0);
        v(consumer, pose, x2, y1, z2, pu, pw, bottom, light, overlay, 0, -1, 0);
        v(consumer, pose, x1, y1, z2, 0, pw, bottom, light, overlay, 0, -1, 0);
        // Y+ (top): (0,0)(0,pw)(pu,pw)(pu,0)
        v(consumer, pose, x1, y2, z1, 0, 0, top, light, overlay, 0, 1, 0);
        v(consumer, pose, x1, y2, z2, 0, pw, top, light, overlay, 0, 1, 0);
        v(consumer, pose, x2, y2, z2, pu, pw, top, light, overlay, 0, 1, 0);
        v(consumer, pose, x2, y2, z1, pu, 0, top, light, overlay, 0, 1, 0);
        // Z- (front): (0,0)(0,pv)(pu,pv)(pu,0)
        v(consumer, pose, x1, y1, z1, 0, 0, color, light, overlay, 0, 0, -1);
        v(consumer, pose, x1, y2, z1, 0, pv, side, light, overlay, 0, 0, -1);
        v(consumer, pose, x2, y2, z1, pu, pv, side, light, overlay, 0, 0, -1);
        v(consumer, pose, x2, y1, z1, pu, 0, color, light, overlay, 0, 0, -1);
        // Z+ (back): (0,0)(0,pv)(pu,pv)(pu,0)
        v(consumer, pose, x2, y1, z2, 0, 0, color, light, overlay, 0, 0, 1);
        v(consumer, pose, x2, y2, z2, 0, pv, side, light, overlay, 0, 0, 1);
        v(consumer, pose, x1, y2, z2, pu, pv, side, light, overlay, 0, 0, 1);
        v(consumer, pose, x1, y1, z2, pu, 0, color, light, overlay, 0, 0, 1);
        // X- (left): (0,0)(0,pv)(pw,pv)(pw,0)
        v(consumer, pose, x1, y1, z2, 0, 0, color, light, overlay, -1, 0, 0);
        v(consumer, pose, x1, y2, z2, 0, pv, side, light, overlay, -1, 0, 0);
        v(consumer, pose, x1, y2, z1, pw, pv, side, light, overlay, -1, 0, 0);
        v(consumer, pose, x1, y1, z1, pw, 0, color, light, overlay, -1, 0, 0);
        // X+ (right): (0,0)(0,pv)(pw,pv)(pw,0)
        v(consumer, pose, x2, y1, z1, 0, 0, color, light, overlay, 1, 0, 0);
        v(consumer, pose, x2, y2, z1, 0, pv, side, light, overlay, 1, 0, 0);
        v(consumer, pose, x2, y2, z2, pw, pv, side, light, overlay, 1, 0, 0);
        v(consumer, pose, x2, y1, z2, pw, 0, color, light, overlay, 1, 0, 0);
    }

    /**
     * Card: every side face maps the whole texture, the bottom face a thin
     * strip of it; there is no top face.
     */
    private static void card(PoseStack stack, VertexConsumer consumer, int light, int overlay,
                             float x1, float y1, float z1, float x2, float y2, float z2, int color) {
        // UVs ignore the cuboid's size here, unlike box. A card 2.4 by 9 pixels shows the whole
        // texture squeezed into that face, and this call emits 20 vertices against box's 24.
        PoseStack.Pose pose = stack.last();
        int bottom = BattleFormRenderer.mix(color, 0xFFFFFF, 0.06F);    // Y-: +6% white
        // This shade is lighter than box's top and side tints and is applied only to the y2
        // vertices of the four side faces.
        int top = BattleFormRenderer.mix(color, 0x000000, 0.20F);       // upper edges: -20%
        // Y- (bottom)
        v(consumer, pose, x1, y1, z1, 0, 0, bottom, light, overlay, 0, -1, 0);
        v(consumer, pose, x2, y1, z1, 1, 0, bottom, light, overlay, 0, -1, 0);
        // The y1 face maps only the texture's first 12% in v, so its thin edge shows a narrow
        // strip.
        v(consumer, pose, x2, y1, z2, 1, 0.12f, bottom, light, overlay, 0, -1, 0);
        v(consumer, pose, x1, y1, z2, 0, 0.12f, bottom, light, overlay, 0, -1, 0);

        // This z1 face, like the three side faces after it, spans u and v from 0 to 1, so every
        // side shows the full texture whatever the card's proportions.
        v(consumer, pose, x1, y1, z1, 0, 0, color, light, overlay, 0, 0, -1);
        v(consumer, pose, x1, y2, z1, 0, 1, top, light, overlay, 0, 0, -1);
        v(consumer, pose, x2, y2, z1, 1, 1, top, light, overlay, 0, 0, -1);
        v(consumer, pose, x2, y1, z1, 1, 0, color, light, overlay, 0, 0, -1);

        v(consumer, pose, x2, y1, z2, 0, 0, color, light, overlay, 0, 0, 1);
        v(consumer, pose, x2, y2, z2, 0, 1, top, light, overlay, 0, 0, 1);
        v(consumer, pose, x1, y2, z2, 1, 1, top, light, overlay, 0, 0, 1);
        v(consumer, pose, x1, y1, z2, 1, 0, color, light, overlay, 0, 0, 1);

        v(consumer, pose, x1, y1, z2, 0, 0, color, light, overlay, -1, 0, 0);
        v(consumer, pose, x1, y2, z2, 0, 1, top, light, overlay, -1, 0, 0);
        v(consumer, pose, x1, y2, z1, 1, 1, top, light, overlay, -1, 0, 0);
        v(consumer, pose, x1, y1, z1, 1, 0, color, light, overlay, -1, 0, 0);

        v(consumer, pose, x2, y1, z1, 0, 0, color, light, overlay, 1, 0, 0);
        v(consumer, pose, x2, y2, z1, 0, 1, top, light, overlay, 1, 0, 0);
        v(consumer, pose, x2, y2, z2, 1, 1, top, light, overlay, 1, 0, 0);
        v(consumer, pose, x2, y1, z2, 1, 0, color, light, overlay, 1, 0, 0);
    }

    /**
     * Adds one vertex in the pose's space. The color is split into three bytes, each divided by
     * 255 with alpha fixed at 1, so 0x804020 becomes about 0.502, 0.251 and 0.125. The normal is
     * transformed by the same pose, so lighting follows the part's and row's rotations.
     */
    private static void v(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
                          float u, float vCoord, int color, int light, int overlay,
                          float nx, float ny, float nz) {
        consumer.addVertex(pose, x, y, z)
                .setColor((color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, 1.0F)
                .setUv(u, vCoord)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}

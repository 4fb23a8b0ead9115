// Stand-in for Minecraft's ModelPart: a posed part with cubes and named children.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.joml.Quaternionf;

public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    public final List<Cube> cubes;
    public final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart() { this(new ArrayList<>(), new LinkedHashMap<>()); }

    /** The named child; a missing one is added empty (baked layers here carry no geometry). */
    public ModelPart getChild(String name) { return children.computeIfAbsent(name, k -> new ModelPart()); }

    public void copyFrom(ModelPart other) {
        x = other.x; y = other.y; z = other.z;
        xRot = other.xRot; yRot = other.yRot; zRot = other.zRot;
        xScale = other.xScale; yScale = other.yScale; zScale = other.zScale;
    }


    /** Applies this part's offset (in 1/16 block), rotation (Z, Y, X order) and scale. */
    public void translateAndRotate(PoseStack stack) {
        stack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0 || yRot != 0 || zRot != 0) stack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) stack.scale(xScale, yScale, zScale);
    }


    /** Visits every cube of this part and its children with the pose it would be drawn at. */
    public void visit(PoseStack stack, Visitor visitor) { visit(stack, visitor, ""); }

    private void visit(PoseStack stack, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        stack.pushPose();
        translateAndRotate(stack);
        PoseStack.Pose pose = stack.last();
        for (int i = 0; i < cubes.size(); i++) visitor.visit(pose, path, i, cubes.get(i));
        for (Map.Entry<String, ModelPart> e : children.entrySet()) e.getValue().visit(stack, visitor, path + e.getKey() + "/");
        stack.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    public static final class Cube {
        public final float minX, minY, minZ, maxX, maxY, maxZ;

        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            this.minX = minX; this.minY = minY; this.minZ = minZ; this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        }
    }
}

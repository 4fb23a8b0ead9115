// Stand-in for Minecraft's AttributeModifier: an id, an amount and one of the three operations.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public enum Operation {
        ADD_VALUE("add_value", 0), ADD_MULTIPLIED_BASE("add_multiplied_base", 1), ADD_MULTIPLIED_TOTAL("add_multiplied_total", 2);
        private final String name; private final int id;
        Operation(String name, int id) { this.name = name; this.id = id; }
        public int id() { return id; }
        public String getSerializedName() { return name; }
    }
    public boolean is(ResourceLocation other) { return id.equals(other); }
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString()); tag.putDouble("amount", amount); tag.putString("operation", operation.getSerializedName());
        return tag;
    }
    public static AttributeModifier load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        // An unknown or missing operation falls back to ADD_VALUE here, while Minecraft's
        // codec-based loading rejects the modifier and returns null.
        Operation op = Operation.ADD_VALUE;
        for (Operation o : Operation.values()) if (o.getSerializedName().equals(tag.getString("operation"))) op = o;
        return id == null ? null : new AttributeModifier(id, tag.getDouble("amount"), op);
    }
}

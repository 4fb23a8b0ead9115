// Stand-in for Minecraft's AttributeMap: an entity's attribute instances, seeded from its type's supplier; an attribute not in the supplier gets an instance at its default on first use.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        if (supplier != null) supplier.values().forEach((a, v) -> getInstance(a).setBaseValue(v));
    }
    /**
     * Minecraft's AttributeMap gives null for an attribute its supplier lacks, where this stub
     * creates an instance instead.
     */
    public AttributeInstance getInstance(Holder<Attribute> a) {
        if (a == null) return null;
        // The dirty callback does nothing, so changes are never queued for update or client sync
        // as in Minecraft's AttributeMap.
        return instances.computeIfAbsent(a, h -> new AttributeInstance(h, i -> { }));
    }
    public boolean hasAttribute(Holder<Attribute> a) { return instances.containsKey(a); }
    public boolean hasModifier(Holder<Attribute> a, ResourceLocation id) { AttributeInstance i = instances.get(a); return i != null && i.getModifier(id) != null; }
    public double getValue(Holder<Attribute> a) { return getInstance(a).getValue(); }
    public double getBaseValue(Holder<Attribute> a) { return getInstance(a).getBaseValue(); }
    public double getModifierValue(Holder<Attribute> a, ResourceLocation id) { AttributeModifier m = getInstance(a).getModifier(id); return m == null ? 0 : m.amount(); }
    public Collection<AttributeInstance> getAttributes() { return instances.values(); }
    public void assignAllValues(AttributeMap other) { other.instances.forEach((a, i) -> getInstance(a).replaceFrom(i)); }
    public void assignBaseValues(AttributeMap other) { other.instances.forEach((a, i) -> getInstance(a).setBaseValue(i.getBaseValue())); }

    /** Saves base values and permanent modifiers, keyed by the attribute holder's registered name when it has one. */
    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance i : instances.values()) {
            String id = i.getAttribute().unwrapKey().map(k -> k.location().toString()).orElse(null);
            if (id == null) continue;
            CompoundTag t = new CompoundTag();
            t.putString("id", id); t.putDouble("base", i.getBaseValue());
            ListTag mods = new ListTag();
            for (AttributeModifier m : i.getPermanentModifiers()) mods.add(m.save());
            if (!mods.isEmpty()) t.put("modifiers", mods);
            list.add(t);
        }
        return list;
    }
    public void load(ListTag list) {
        for (int n = 0; n < list.size(); n++) {
            CompoundTag t = list.getCompound(n);
            ResourceLocation rl = ResourceLocation.tryParse(t.getString("id"));
            if (rl != null) net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getHolder(rl).ifPresent(this::getInstance);
            for (AttributeInstance i : instances.values()) {
                String id = i.getAttribute().unwrapKey().map(k -> k.location().toString()).orElse(null);
                if (!t.getString("id").equals(id)) continue;
                i.setBaseValue(t.getDouble("base"));
                ListTag mods = t.getList("modifiers", 10);
                for (int k = 0; k < mods.size(); k++) { AttributeModifier m = AttributeModifier.load(mods.getCompound(k)); if (m != null) i.addOrReplacePermanentModifier(m); }
            }
        }
    }
}

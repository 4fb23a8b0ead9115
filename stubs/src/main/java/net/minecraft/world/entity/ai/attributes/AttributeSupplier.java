// Stand-in for Minecraft's AttributeSupplier: the base values an entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> values;

    AttributeSupplier(Map<Holder<Attribute>, Double> values) { this.values = Map.copyOf(values); }
    public static Builder builder() { return new Builder(); }
    public Map<Holder<Attribute>, Double> values() { return values; }
    public boolean hasAttribute(Holder<Attribute> a) { return values.containsKey(a); }
    /**
     * A missing attribute gives its default here, while Minecraft's AttributeSupplier throws
     * IllegalArgumentException.
     */
    public double getBaseValue(Holder<Attribute> a) { Double v = values.get(a); return v != null ? v : a.value().getDefaultValue(); }
    public double getValue(Holder<Attribute> a) { return getBaseValue(a); }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new LinkedHashMap<>();
        public Builder() { }
        public Builder(AttributeSupplier from) { values.putAll(from.values); }
        public Builder add(Holder<Attribute> a) { values.put(a, a.value().getDefaultValue()); return this; }
        public Builder add(Holder<Attribute> a, double v) { values.put(a, v); return this; }
        public boolean hasAttribute(Holder<Attribute> a) { return values.containsKey(a); }
        public AttributeSupplier build() { return new AttributeSupplier(values); }
    }
}

// Stand-in for Minecraft's GameRules: registered rule types (name, category, default) and one world's values.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    /**
     * Kept in registration order, so visitGameRuleTypes reports rules in that order, while the
     * game keeps its types sorted by id.
     */
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();
    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        synchronized (GAME_RULE_TYPES) {
            GAME_RULE_TYPES.forEach((key, type) -> rules.put(key, type.createRule()));
        }
    }

    public static <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        synchronized (GAME_RULE_TYPES) {
            // A duplicate keeps the first type here, while the game's put replaces it before
            // throwing.
            if (GAME_RULE_TYPES.putIfAbsent(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        }
        return key;
    }

    @SuppressWarnings("unchecked")
    public static void visitGameRuleTypes(GameRuleTypeVisitor visitor) {
        Map<Key<?>, Type<?>> copy;
        synchronized (GAME_RULE_TYPES) { copy = new LinkedHashMap<>(GAME_RULE_TYPES); }
        copy.forEach((key, type) -> type.visit(visitor, (Key) key));
    }

    /** The value of a rule; a rule registered after this GameRules was made gets its default on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> {
            Type<?> type;
            synchronized (GAME_RULE_TYPES) { type = GAME_RULE_TYPES.get(k); }
            return type == null ? null : type.createRule();
        });
    }

    /**
     * An unknown key gives false here (and 0 from getInt), while in the game getRule returns null
     * and the call fails.
     */
    public boolean getBoolean(Key<BooleanValue> key) { BooleanValue v = getRule(key); return v != null && v.get(); }
    public int getInt(Key<IntegerValue> key) { IntegerValue v = getRule(key); return v == null ? 0 : v.get(); }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        public String getId() { return id; }
        public Category getCategory() { return category; }
        public String getDescriptionId() { return "gamerule." + id; }
        @Override public String toString() { return id; }
        @Override public boolean equals(Object o) { return o instanceof Key<?> k && k.id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
    }

    public static class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;
        private final Visitor<T> visitor;

        interface Visitor<T extends Value<T>> { void call(GameRuleTypeVisitor visitor, Key<T> key, Type<T> type); }

        Type(Function<Type<T>, T> constructor, Visitor<T> visitor) {
            this.constructor = constructor;
            this.visitor = visitor;
        }

        public T createRule() { return constructor.apply(this); }
        void visit(GameRuleTypeVisitor v, Key<T> key) {
            v.visit(key, this);
            visitor.call(v, key, this);
        }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> type;

        protected Value(Type<T> type) { this.type = type; }

        public abstract String serialize();
        public abstract void setFrom(T other, MinecraftServer server);
        @Override public String toString() { return serialize(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value) {
            super(type);
            this.value = value;
        }

        public static Type<BooleanValue> create(boolean defaultValue) {
            return new Type<>(t -> new BooleanValue(t, defaultValue), GameRuleTypeVisitor::visitBoolean);
        }

        public boolean get() { return value; }
        /**
         * The server is ignored and no change callback runs, while the game's set and setFrom call
         * the rule type's callback, which these types cannot hold.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
        @Override public String serialize() { return Boolean.toString(value); }
        @Override public void setFrom(BooleanValue other, MinecraftServer server) { this.value = other.value; }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(Type<IntegerValue> type, int value) {
            super(type);
            this.value = value;
        }

        public static Type<IntegerValue> create(int defaultValue) {
            return new Type<>(t -> new IntegerValue(t, defaultValue), GameRuleTypeVisitor::visitInteger);
        }

        public int get() { return value; }
        public void set(int value, MinecraftServer server) { this.value = value; }
        @Override public String serialize() { return Integer.toString(value); }
        @Override public void setFrom(IntegerValue other, MinecraftServer server) { this.value = other.value; }
    }

    public interface GameRuleTypeVisitor {
        default <T extends Value<T>> void visit(Key<T> key, Type<T> type) {}
        default void visitBoolean(Key<BooleanValue> key, Type<BooleanValue> type) {}
        default void visitInteger(Key<IntegerValue> key, Type<IntegerValue> type) {}
    }
}

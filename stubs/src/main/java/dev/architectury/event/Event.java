// Stand-in for Architectury's Event: keeps listeners in order; invoker() calls them one by one.
package dev.architectury.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * For listener methods returning EventResult the invoker stops at the first result that interrupts and
 * returns it (pass when none does); other listener methods are all called and return null / 0 / false.
 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    private Event(Class<T> type) {
        this.invoker = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args);
            for (T listener : listeners) {
                Object result = call(method, listener, args);
                // Architectury's EventFactory chooses at creation whether to stop at an
                // interrupting result. This stub decides by each method's return type, so any
                // EventResult method stops here.
                if (result instanceof EventResult r && r.interruptsFurtherEvaluation()) return r;
            }
            return neutral(method.getReturnType());
        }));
    }

    public static <T> Event<T> of(Class<T> type) { return new Event<>(type); }

    public T invoker() { return invoker; }
    public void register(T listener) { listeners.add(listener); }

    private static Object call(Method method, Object listener, Object[] args) throws Throwable {
        try {
            method.setAccessible(true);
            return method.invoke(listener, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static Object neutral(Class<?> type) {
        if (type == EventResult.class) return EventResult.pass();
        if (type == boolean.class) return false;
        if (type == void.class || !type.isPrimitive()) return null;
        if (type == char.class) return '\0';
        if (type == long.class) return 0L;
        if (type == float.class) return 0F;
        if (type == double.class) return 0D;
        if (type == int.class) return 0;
        if (type == short.class) return (short) 0;
        return (byte) 0;
    }

    private Object objectMethod(Object proxy, Method method, Object[] args) {
        return switch (method.getName()) {
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            default -> "Event invoker (" + listeners.size() + " listeners)";
        };
    }
}

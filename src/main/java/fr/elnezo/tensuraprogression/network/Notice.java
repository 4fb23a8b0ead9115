/*
 * Joins a key and arguments into one pipe-separated string with of, and splits such a string back
 * into a translatable Component with component.
 */
package fr.elnezo.tensuraprogression.network;

import net.minecraft.network.chat.Component;

/** Encodes a translation key plus pipe-separated arguments into one string. */
public final class Notice {
    private Notice() {}
    public static String of(String key, Object... args) {
        StringBuilder out = new StringBuilder(key);
        // A pipe inside an argument becomes '/', so it cannot add an extra split; for example,
        // of("k", "a|b", 3) gives "k|a/b|3".
        for (Object arg : args) out.append('|').append(String.valueOf(arg).replace('|', '/'));
        return out.toString();
    }
    public static Component component(String encoded) {
        if (encoded == null || encoded.isBlank()) return Component.empty();
        // split drops trailing empty parts, so "k|x|" yields the single argument "x". Every
        // argument comes back as a String, and null or blank input returns Component.empty().
        String[] parts = encoded.split("\\|");
        Object[] args = new Object[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        return Component.translatable(parts[0], args);
    }
}

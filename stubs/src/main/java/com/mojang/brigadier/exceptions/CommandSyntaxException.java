// Stand-in for Brigadier's CommandSyntaxException: a command parse or run failure with its message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, -1); }
    public CommandSyntaxException(String message, int cursor) {
        super(message, null, false, false);
        this.cursor = cursor;
    }

    public int getCursor() { return cursor; }
}

// Stand-in for brigadier's parse and command error.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;
    private final String rawMessage;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException error(String message, StringReader reader) {
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }

    public String getRawMessageString() { return rawMessage; }

    private Object raw;

    /** The message as its exception type was given it: a game text component, or the string. */
    public Object getRawMessage() { return raw != null ? raw : rawMessage; }

    CommandSyntaxException raw(Object message) { this.raw = message; return this; }

    public String getInput() { return input; }

    public int getCursor() { return cursor; }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return rawMessage;
        int c = Math.min(input.length(), cursor);
        // Brigadier prints the unclamped cursor after "at position"; this stub prints c, clamped
        // to the input length.
        return rawMessage + " at position " + c + ": " + (c > 10 ? "..." : "") + input.substring(Math.max(0, c - 10), c) + "<--[HERE]";
    }
}

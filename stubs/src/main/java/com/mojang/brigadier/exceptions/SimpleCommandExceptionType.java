// Stand-in for brigadier's fixed-message exception type.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class SimpleCommandExceptionType {
    private final Object message;

    /** The message may be a plain string or a game text component (its string form is the exception's text). */
    public SimpleCommandExceptionType(Object message) { this.message = message; }

    private String text() {
        try {
            return (String) message.getClass().getMethod("getString").invoke(message);
        } catch (ReflectiveOperationException e) {
            return String.valueOf(message);
        }
    }

    public CommandSyntaxException create() { return new CommandSyntaxException(text(), null, -1).raw(message); }

    public CommandSyntaxException createWithContext(StringReader reader) {
        return new CommandSyntaxException(text(), reader.getString(), reader.getCursor()).raw(message);
    }
}

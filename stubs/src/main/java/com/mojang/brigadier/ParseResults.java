// Stand-in for brigadier's parse result: the node path matched, the arguments read and the first error.
package com.mojang.brigadier;

import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

public record ParseResults<S>(S source, String input, List<CommandNode<S>> nodes, Map<String, ParsedArgument<S, ?>> arguments,
                              int cursor, CommandSyntaxException error) {
    public StringReader getReader() {
        StringReader r = new StringReader(input);
        r.setCursor(cursor);
        return r;
    }
}

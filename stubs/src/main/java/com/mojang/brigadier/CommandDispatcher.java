// Stand-in for brigadier's dispatcher: registers literal trees, parses a command line against them and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        // Parsing restarts on the remaining text, so error cursors and argument ranges count from
        // the reader's cursor, not from the start of the whole string as in brigadier.
        return execute(parse(input.getRemaining(), source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error() != null) throw parse.error();
        List<CommandNode<S>> nodes = parse.nodes();
        Command<S> command = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1).getCommand();
        if (command == null) {
            throw new CommandSyntaxException(nodes.isEmpty() ? "Unknown command" : "Unknown or incomplete command", parse.input(), parse.cursor());
        }
        // Only the last node's command runs, once, with the original source; brigadier also
        // applies redirect modifiers and forks met along the path.
        return command.run(new CommandContext<>(parse.source(), parse.input(), parse.arguments()));
    }

    public ParseResults<S> parse(String input, S source) {
        Best<S> best = new Best<>();
        walk(root, new StringReader(input), source, new ArrayList<>(), new LinkedHashMap<>(), best);
        if (best.nodes == null) {
            return new ParseResults<>(source, input, List.of(), Map.of(), 0,
                best.error != null ? best.error : new CommandSyntaxException("Unknown command", input, 0));
        }
        return new ParseResults<>(source, input, best.nodes, best.arguments, best.cursor, best.complete ? null : best.error);
    }

    public ParseResults<S> parse(StringReader reader, S source) { return parse(reader.getRemaining(), source); }

    private static final class Best<S> {
        List<CommandNode<S>> nodes;
        Map<String, ParsedArgument<S, ?>> arguments;
        int cursor = -1;
        boolean complete;
        CommandSyntaxException error;
    }

    private void walk(CommandNode<S> node, StringReader reader, S source, List<CommandNode<S>> path,
                      Map<String, ParsedArgument<S, ?>> args, Best<S> best) {
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        for (CommandNode<S> child : from.getChildren()) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            int start = r.getCursor();
            Object value;
            try {
                value = child.parse(r);
                if (r.canRead() && r.peek() != ' ') throw CommandSyntaxException.error("Expected whitespace to end one argument", r);
            } catch (CommandSyntaxException e) {
                if (best.error == null || e.getCursor() >= best.error.getCursor()) best.error = e;
                continue;
            }
            List<CommandNode<S>> p = new ArrayList<>(path);
            p.add(child);
            Map<String, ParsedArgument<S, ?>> a = new LinkedHashMap<>(args);
            if (!(child instanceof LiteralCommandNode)) a.put(child.getName(), new ParsedArgument<>(start, r.getCursor(), value));
            if (!r.canRead()) {
                boolean complete = child.getCommand() != null;
                // This keeps a node with a command first, then the farther cursor; brigadier
                // instead ranks results by input fully read, then by fewest errors.
                if (best.nodes == null || (complete && !best.complete) || (complete == best.complete && r.getCursor() > best.cursor)) {
                    best.nodes = p;
                    best.arguments = a;
                    best.cursor = r.getCursor();
                    best.complete = complete;
                }
            } else {
                r.skip();
                if (!best.complete && (best.nodes == null || r.getCursor() > best.cursor)) {
                    best.nodes = p;
                    best.arguments = a;
                    best.cursor = r.getCursor();
                }
                walk(child, r, source, p, a, best);
            }
        }
    }

    /** Suggestions for the last word of the input: the children of the node reached by the words before it. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.input();
        // The input is split at its last space, where brigadier completes at the parse cursor, so
        // a space inside a quoted argument also counts as a split here.
        int lastSpace = input.lastIndexOf(' ');
        int start = lastSpace + 1;
        CommandNode<S> parent = root;
        Map<String, ParsedArgument<S, ?>> args = Map.of();
        if (lastSpace >= 0) {
            ParseResults<S> prefix = parse(input.substring(0, lastSpace), parse.source());
            if (prefix.nodes().isEmpty() || prefix.cursor() < lastSpace) return Suggestions.empty();
            parent = prefix.nodes().get(prefix.nodes().size() - 1);
            if (parent.getRedirect() != null) parent = parent.getRedirect();
            args = prefix.arguments();
        }
        CommandContext<S> context = new CommandContext<>(parse.source(), input, args);
        Set<String> out = new LinkedHashSet<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.source())) continue;
            try {
                out.addAll(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join().getList());
            } catch (CommandSyntaxException e) {
                // a node that cannot suggest adds nothing
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(start, new ArrayList<>(out)));
    }
}

package com.telrario.common.edit;

import com.telrario.common.compat.Nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Writes block entity data with {@code data} commands.
 * <p>
 * Data that fits in one short command is merged whole. Otherwise it is split
 * into several merges, nested compounds are unfolded into their paths, and
 * lists are rebuilt one element at a time; a piece that still doesn't fit is
 * sent as a long command where the server allows it, or left out.
 */
final class DataCommands {

    /** Longest command sent to a server that only takes short commands. */
    static final int SHORT = 256;
    /** Longest command sent otherwise. */
    static final int LONG = 32_000;
    /**
     * Letters, digits, underscore, plus and minus are written bare; anything else is quoted.
     */
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9_+-]+");

    /**
     * dropped is true if any piece fit neither limit and was left out.
     */
    record Result(List<String> commands, boolean dropped) {
    }

    private DataCommands() {
    }

    /** The commands that give the block entity at this position its data. */
    static Result block(int x, int y, int z, CompoundTag data, boolean shortOnly) {
        return of("block " + x + " " + y + " " + z, data, shortOnly);
    }

    /** Same, but queued directly, noting on the job if anything was left out. */
    static void queue(CommandQueue queue, int x, int y, int z, CompoundTag data, EditJob job) {
        Result r = block(x, y, z, data, CommandPace.shortOnly());
        for (String command : r.commands()) queue.add(command);
        if (r.dropped()) job.note = Component.translatable("telrario_edit.note.data_too_big").getString();
    }

    /** The commands that give {@code target} this data, in the order to send them. */
    static Result of(String target, CompoundTag data, boolean shortOnly) {
        Builder b = new Builder(target, shortOnly);
        String whole = b.merge(data);
        // Data that misses SHORT is split even where LONG is allowed; long commands are only used
        // for pieces that can't be split further.
        if (fits(whole, SHORT)) return new Result(List.of(whole), false);     // small data goes whole
        b.split(data, UnaryOperator.identity(), "");
        return new Result(b.out, b.dropped);
    }

    /** Whether a command stays within {@code max} characters, both as written and as sent. */
    static boolean fits(String command, int max) {
        // Both forms are measured, since converting for sending can change the length.
        return command.length() <= max && ChatSafe.command(command).length() <= max;
    }

    private static final class Builder {
        final String target;
        final boolean shortOnly;
        final List<String> out = new ArrayList<>();
        boolean dropped;

        Builder(String target, boolean shortOnly) {
            this.target = target;
            this.shortOnly = shortOnly;
        }

        String merge(CompoundTag tag) {
            return "data merge " + target + " " + tag;
        }

        /**
         * Groups keys into short merges. A value too big on its own is unfolded
         * into the paths inside it; a list is rebuilt element by element; anything
         * else becomes a single piece.
         */
        void split(CompoundTag tag, UnaryOperator<CompoundTag> wrap, String path) {
            CompoundTag group = new CompoundTag();
            for (String key : Nbt.keySet(tag)) {
                Tag value = tag.get(key);
                if (value == null) continue;
                CompoundTag one = new CompoundTag();
                one.put(key, value.copy());
                // Measured with the parent wrappers applied, so a nested key's size includes its
                // path.
                if (fits(merge(wrap.apply(one)), SHORT)) {
                    CompoundTag more = group.copy();
                    more.put(key, value.copy());
                    // Flushes the group before it would overflow. The emptiness check keeps an
                    // empty merge from being sent.
                    if (!group.isEmpty() && !fits(merge(wrap.apply(more)), SHORT)) {
                        out.add(merge(wrap.apply(group)));
                        group = new CompoundTag();
                    }
                    group.put(key, value.copy());
                } else {
                    // Dotted path for data modify; odd keys are quoted through key().
                    String at = path + (path.isEmpty() ? "" : ".") + key(key);
                    // An empty compound falls through to a single piece.
                    if (value instanceof CompoundTag inner && !inner.isEmpty()) {
                        split(inner, c -> {
                            CompoundTag w = new CompoundTag();
                            w.put(key, c);
                            return wrap.apply(w);
                        }, at);
                    } else if (value instanceof ListTag list && list.size() > 1) {
                        // Create the empty list, then append each element on its own.
                        CompoundTag empty = new CompoundTag();
                        empty.put(key, new ListTag());
                        // Sent first so the appends that follow build the list from nothing, in
                        // element order. A list with one element goes as one piece instead.
                        out.add(merge(wrap.apply(empty)));
                        for (int i = 0; i < list.size(); i++)
                            piece("data modify " + target + " " + at + " append value " + list.get(i));
                    } else {
                        // A field that can't be taken apart goes as one piece.
                        piece(merge(wrap.apply(one)));
                    }
                }
            }
            // The last group goes after every piece produced for the keys before it.
            if (!group.isEmpty()) out.add(merge(wrap.apply(group)));
        }

        /** Adds a command if the server can take it, otherwise records that something was left out. */
        void piece(String command) {
            if (fits(command, SHORT)) out.add(command);
            else if (!shortOnly && fits(command, LONG)) out.add(command);
            else dropped = true;
        }
    }

    /** Quoting only when the key needs it keeps the commands readable in a chat log. */
    static String key(String key) {
        // Backslashes are escaped before quotes so the backslash added for a quote is not doubled.
        // a"b becomes "a\"b".
        return PLAIN_KEY.matcher(key).matches() ? key : "\"" + key.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

package com.telrario.common.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Per-entry repair of a language file: one bad entry must not cost the rest of it. */
public final class LangFiles {
    /** {@code converted} keys were demoted from components to their text form; {@code dropped} keys were
     *  unreadable. {@code unreadable} means the whole file was. */
    public record Result(InputStream stream, List<String> converted, List<String> dropped, String unreadable) {
        /** Whether anything was converted or dropped, or the file couldn't be read. */
        public boolean changed() {
            return !converted.isEmpty() || !dropped.isEmpty() || unreadable != null;
        }
    }

    private LangFiles() {}

    /**
     * Reads a language file entry by entry. Plain values pass through; component values are kept when
     * {@code keepComponents} is set and otherwise replaced by their text; entries whose text can't be read are
     * dropped. When nothing was converted or dropped, the original bytes are handed back.
     */
    public static Result tolerant(InputStream in, Function<JsonElement, String> componentText, boolean keepComponents) {
        byte[] bytes;
        try {
            // The whole stream is read into memory so the untouched bytes can be handed back when
            // nothing changes. The stream is not closed here.
            bytes = in.readAllBytes();
        } catch (IOException e) {
            return unreadable(e);
        }
        JsonObject entries;
        try {
            JsonElement root = JsonParser.parseReader(
                new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
            // A top-level array or primitive counts as unreadable, the same as broken JSON, and
            // yields an empty "{}" file.
            if (!root.isJsonObject())
                return unreadable("not a JSON object");
            entries = root.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            // A parse error without a message is recorded as the text "null", so unreadable is
            // never null on this path.
            return unreadable(String.valueOf(e.getMessage()));
        }
        List<String> converted = new ArrayList<>(), dropped = new ArrayList<>();
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
            JsonElement value = entry.getValue();
            // Primitives are copied as they are and never appear in converted or dropped.
            if (value.isJsonPrimitive()) {
                // Strings pass through; so do numbers and booleans
                out.add(entry.getKey(), value);
                continue;
            }
            // Null entries are dropped without asking componentText
            String text = value.isJsonNull() ? null : safeText(componentText, value);
            if (text == null) {
                dropped.add(entry.getKey());
            } else if (keepComponents) {
                out.add(entry.getKey(), value);
            } else {
                out.addProperty(entry.getKey(), text);
                converted.add(entry.getKey());
            }
        }
        // Handing back the original bytes keeps the file byte-for-byte, including its formatting,
        // whenever no entry was touched.
        if (converted.isEmpty() && dropped.isEmpty())
            return new Result(new ByteArrayInputStream(bytes), converted, dropped, null);
        // Otherwise the file is written out again as compact JSON, with keys in the order they
        // were read.
        return new Result(new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8)),
            converted, dropped, null);
    }

    /** A throwing {@code componentText} drops only that entry. */
    private static String safeText(Function<JsonElement, String> componentText, JsonElement value) {
        try {
            return componentText.apply(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Result unreadable(Exception e) {
        return unreadable(String.valueOf(e.getMessage()));
    }

    private static Result unreadable(String why) {
        // An unreadable file still gives the caller a valid, empty language file.
        return new Result(new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)),
            List.of(), List.of(), why);
    }
}

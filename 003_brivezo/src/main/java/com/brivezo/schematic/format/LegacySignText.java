package com.brivezo.schematic.format;

import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.Schematic;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.telrario.common.compat.Nbt;

import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Upgrades old sign text to the two-faced layout at read time.
 *
 * <p>The old flat layout ({@code Text1..Text4}, {@code FilteredText1..4},
 * {@code Color}, {@code GlowingText}) is split into {@code front_text} and
 * {@code back_text} compounds. Then every string line in either face that
 * holds JSON text is turned into an NBT component, with the legacy
 * {@code clickEvent}/{@code hoverEvent} keys renamed.
 */
public final class LegacySignText {
    private static final String[] FACES = {"front_text", "back_text"};
    private static final String[] LINE_LISTS = {"messages", "filtered_messages"};

    private LegacySignText() {}

    /** Upgrade the sign text of every block entity in the schematic, in place. */
    public static void upgrade(Schematic schem) {
        for (BlockEntityData be : schem.blockEntities()) upgrade(be.nbt());
    }

    /** Upgrade one entity's NBT in place: split the old layout if present, then convert the lines of both faces. */
    public static void upgrade(CompoundTag nbt) {
        if (nbt.contains("Text1") && !nbt.contains("front_text")) splitPre120(nbt);
        for (String face : FACES) {
            Nbt.getCompound(nbt, face).ifPresent(side -> {
                for (String key : LINE_LISTS) {
                    Nbt.getList(side, key).ifPresent(LegacySignText::upgradeLines);
                }
            });
        }
    }

    /** Old flat layout: four line strings plus one colour and one glow flag, all for the front. */
    private static void splitPre120(CompoundTag nbt) {
        CompoundTag front = new CompoundTag();
        front.put("messages", oldLines(nbt, "Text"));
        if (nbt.contains("FilteredText1")) front.put("filtered_messages", oldLines(nbt, "FilteredText"));
        front.putString("color", Nbt.getString(nbt, "Color").orElse("black"));
        front.putBoolean("has_glowing_text", Nbt.getBooleanOr(nbt, "GlowingText", false));

        CompoundTag back = new CompoundTag();
        ListTag empty = new ListTag();
        for (int i = 0; i < 4; i++) empty.add(StringTag.valueOf(""));
        back.put("messages", empty);
        back.putString("color", "black");
        back.putBoolean("has_glowing_text", false);

        for (int i = 1; i <= 4; i++) {
            nbt.remove("Text" + i);
            nbt.remove("FilteredText" + i);
        }
        nbt.remove("Color");
        nbt.remove("GlowingText");
        nbt.put("front_text", front);
        nbt.put("back_text", back);
    }

    private static ListTag oldLines(CompoundTag nbt, String prefix) {
        ListTag lines = new ListTag();
        for (int i = 1; i <= 4; i++) lines.add(StringTag.valueOf(Nbt.getString(nbt, prefix + i).orElse("")));
        return lines;
    }

    /** Convert string entries in a line list; non-string entries are left as they are. */
    private static void upgradeLines(ListTag lines) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i) instanceof StringTag s) lines.set(i, line(s.value()));
        }
    }

    /**
     * Normalise one line value. String lines that hold component JSON become
     * component tags; plain strings stay bare.
     */
    static Tag line(String raw) {
        String t = raw.strip();
        if (!t.isEmpty() && (t.startsWith("{") || t.startsWith("[") || t.startsWith("\""))) {
            JsonElement json;
            try {
                json = JsonParser.parseString(t);
            } catch (RuntimeException notJson) {
                return StringTag.valueOf(raw); // plain text that merely starts brace-like
            }
            // {"text":"plain"} collapses to a bare string.
            if (json instanceof JsonObject o && o.size() == 1
                    && o.get("text") instanceof JsonPrimitive p) {
                return StringTag.valueOf(p.getAsString());
            }
            return component(json);
        }
        return StringTag.valueOf(raw);
    }

    /**
     * A JSON value as an NBT component: booleans become bytes, whole numbers in
     * int range ints, other numbers doubles, arrays lists and objects compounds.
     */
    private static Tag component(JsonElement json) {
        if (json == null || json.isJsonNull()) return StringTag.valueOf("");
        if (json instanceof JsonPrimitive p) {
            if (p.isBoolean()) return ByteTag.valueOf(p.getAsBoolean());
            if (p.isNumber()) {
                double d = p.getAsDouble();
                return d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE
                        ? IntTag.valueOf((int) d) : DoubleTag.valueOf(d);
            }
            return StringTag.valueOf(p.getAsString());
        }
        if (json.isJsonArray()) {
            ListTag list = new ListTag();
            for (JsonElement e : json.getAsJsonArray()) list.add(component(e));
            return list;
        }
        CompoundTag out = new CompoundTag();
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
            // Legacy camelCase event keys become their snake_case names.
            switch (e.getKey()) {
                case "clickEvent" -> clickEvent(e.getValue()).ifPresent(c -> out.put("click_event", c));
                case "hoverEvent" -> hoverEvent(e.getValue()).ifPresent(h -> out.put("hover_event", h));
                default -> out.put(e.getKey(), component(e.getValue()));
            }
        }
        return out;
    }

    /** Legacy click event: {action, value}. Unknown actions are dropped. */
    private static Optional<CompoundTag> clickEvent(JsonElement json) {
        if (!(json instanceof JsonObject o) || !(o.get("action") instanceof JsonPrimitive a)) return Optional.empty();
        String action = a.getAsString();
        JsonElement value = o.get("value");
        if (value == null) return Optional.empty();
        CompoundTag out = new CompoundTag();
        out.putString("action", action);
        switch (action) {
            case "open_url" -> out.putString("url", value.getAsString());
            case "open_file" -> out.putString("path", value.getAsString());
            case "run_command", "suggest_command" -> out.putString("command", value.getAsString());
            case "copy_to_clipboard" -> out.putString("value", value.getAsString());
            case "change_page" -> {
                try { out.putInt("page", Integer.parseInt(value.getAsString().strip())); }
                catch (NumberFormatException bad) { return Optional.empty(); }
            }
            default -> { return Optional.empty(); }
        }
        return Optional.of(out);
    }

    /** Legacy hover event: only {@code show_text} is kept, its text converted into {@code value}. */
    private static Optional<CompoundTag> hoverEvent(JsonElement json) {
        if (!(json instanceof JsonObject o) || !(o.get("action") instanceof JsonPrimitive a)) return Optional.empty();
        if (!a.getAsString().equals("show_text")) return Optional.empty();
        JsonElement value = o.has("contents") ? o.get("contents") : o.get("value"); // either spelling
        if (value == null) return Optional.empty();
        CompoundTag out = new CompoundTag();
        out.putString("action", "show_text");
        out.put("value", component(value));
        return Optional.of(out);
    }
}

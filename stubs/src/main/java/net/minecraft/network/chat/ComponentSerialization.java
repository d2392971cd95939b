// Stand-in for the game's text component codec: JSON text (a string, an object with text/translate/keybind, with,
// fallback and extra, or an array of those) read into components and written back.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.of(JsonOps.INSTANCE, (ops, json) -> read(json), (ops, c) -> write(c));

    private ComponentSerialization() {}

    /**
     * Style fields such as color or bold are dropped in both directions here, and score, selector
     * or nbt contents are refused; the game's codec handles all of them.
     */
    static Component read(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        if (json.isJsonArray()) {
            JsonArray a = json.getAsJsonArray();
            if (a.isEmpty()) throw new IllegalArgumentException("empty text array");
            MutableComponent first = read(a.get(0)).copy();
            for (int i = 1; i < a.size(); i++) first.append(read(a.get(i)));
            return first;
        }
        JsonObject o = json.getAsJsonObject();
        MutableComponent out;
        if (o.has("text")) out = Component.literal(o.get("text").getAsString());
        else if (o.has("translate")) {
            Object[] args = new Object[0];
            if (o.has("with")) {
                JsonArray with = o.getAsJsonArray("with");
                args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) args[i] = read(with.get(i));
            }
            String key = o.get("translate").getAsString();
            out = Component.translatableWithFallback(key, o.has("fallback") ? o.get("fallback").getAsString() : key, args);
        } else if (o.has("keybind")) out = Component.keybind(o.get("keybind").getAsString());
        else throw new IllegalArgumentException("not a text component: " + o);
        if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) out.append(read(e));
        return out;
    }

    static JsonElement write(Component c) {
        JsonObject o = new JsonObject();
        switch (c.getContents()) {
            case net.minecraft.network.chat.contents.TranslatableContents t -> {
                o.addProperty("translate", t.getKey());
                if (t.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.getArgs()) with.add(a instanceof Component ac ? write(ac) : new JsonPrimitive(String.valueOf(a)));
                    o.add("with", with);
                }
            }
            case net.minecraft.network.chat.contents.KeybindContents k -> o.addProperty("keybind", k.getName());
            default -> o.addProperty("text", c.ownText());
        }
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component s : c.getSiblings()) extra.add(write(s));
            o.add("extra", extra);
        }
        return o;
    }
}

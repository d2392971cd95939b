package com.brivezo.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telrario.common.world.WorldSign;

/**
 * Reads and writes the world sign carried under the "sign" key of a shared placement's world
 * fingerprint record. Fields other than the flat flag and sea level are optional.
 */
public final class SyncSign {

    private SyncSign() {
    }

    /**
     * The sign's key inside the placement's world fingerprint record.
     */
    public static final String FIELD = "sign";

    /**
     * Longest accepted incoming text field.
     */
    private static final int MAX_TEXT = 256;

    /**
     * Writes the sign: the seed as a string, the flags, and whatever optional fields are set.
     */
    public static JsonObject write(WorldSign sign) {
        JsonObject obj = new JsonObject();
        // The seed goes out as a string so a full 64-bit value survives JSON readers that hold
        // numbers as doubles. read parses it back with Long.parseLong.
        if (sign.hasSeed()) obj.addProperty("seed", Long.toString(sign.seed()));
        obj.addProperty("flat", sign.flat());
        obj.addProperty("sea", sign.seaLevel());
        if (sign.serverId() != null) obj.addProperty("id", sign.serverId());
        // age_at is written only alongside a positive age. read takes both as 0 when they are
        // absent.
        if (sign.age() > 0) {
            obj.addProperty("age", sign.age());
            obj.addProperty("age_at", sign.ageAt());
        }
        if (sign.spawn() != null) obj.addProperty("spawn", sign.spawn());
        return obj;
    }

    /**
     * Reads back the "sign" key of an incoming record, or null when there is none or it cannot be
     * read. Never throws.
     */
    public static WorldSign read(JsonObject record) {
        // A missing or non-object "sign" key returns null.
        if (record == null || !(record.get(FIELD) instanceof JsonObject obj)) return null;
        try {
            // flat and sea are required: a record missing either throws here, and read returns
            // null. A missing seed reads as 0.
            return new WorldSign(
                    obj.has("seed") ? Long.parseLong(obj.get("seed").getAsString()) : 0L,
                    obj.get("flat").getAsBoolean(),
                    obj.get("sea").getAsInt(),
                    text(obj.get("id")),
                    // Negative ages clamp to zero.
                    obj.has("age") ? Math.max(0L, obj.get("age").getAsLong()) : 0L,
                    obj.has("age_at") ? Math.max(0L, obj.get("age_at").getAsLong()) : 0L,
                    text(obj.get("spawn")));
        } catch (RuntimeException badField) {
            return null;
        }
    }

    /**
     * A present string field, or null for an absent, null, blank, or oversized one.
     */
    private static String text(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        String value = element.getAsString();
        // Example: a 300-character id reads as null rather than being cut short.
        return value.isBlank() || value.length() > MAX_TEXT ? null : value;
    }
}

// Stand-in for com.mojang.serialization.JsonOps: the members 017_velratro calls, holding state, neutral return values.
package com.mojang.serialization;

public class JsonOps implements DynamicOps<com.google.gson.JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();


}

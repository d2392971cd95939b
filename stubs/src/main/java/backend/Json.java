// Part of the backend stand-in: the one JSON codec its answers use.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

final class Json {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private Json() {}
}

/*
 * Wraps one Gson instance. fromJson takes the class first and returns Object, so callers cast the
 * result.
 */
package app.json;

import com.google.gson.Gson;

/**
 * JSON of stored objects (profiles), with Gson.
 */
public final class JsonCodec {
    private final Gson gson = new Gson();

    public String toJson(Object value) {
        return gson.toJson(value);
    }

    public Object fromJson(Class<?> type, String json) {
        return gson.fromJson(json, type);
    }
}

package com.zentatia.http;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/** The app's one Gson, for the server's answers and the saved login. */
public class GsonParser {
    private static final GsonParser INSTANCE = new GsonParser();
    private final Gson mGson = new Gson();

    public static GsonParser get() {
        return INSTANCE;
    }

    public String toJson(Object object) {
        return mGson.toJson(object);
    }

    public <T> T parseJsonObject(String json, Class<T> type) {
        return mGson.fromJson(json, type);
    }

    <T> T parseJsonObject(String json, Type type) {
        return mGson.fromJson(json, type);
    }
}

package com.talvato.android.quinoa.lib.helpers.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public final class GlobalGson {

    private GlobalGson() {
        //Prevents instantiation
    }

    /**
     * Gson object with an {@link AnnotationExclusionStrategy}
     */
    public static final Gson INSTANCE = new GsonBuilder()
            .setExclusionStrategies(new AnnotationExclusionStrategy())
            .create();

    // used to deserialise flat map into objects
    public static final Type MAP_STRING_TO_STRING_TYPE = new TypeToken<Map<String, String>>() {
    }.getType();
    // used to deserialise a key/value map into a JSON string
    public static final Type MAP_STRING_TO_OBJECT_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();
}

/*
 * Wraps one shared Gson instance to deserialize JSON into a given class, returning null instead of
 * throwing when the text is malformed.
 */
package com.taltavik.athome.avs.ui.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public final class JsonSerializer {
    private static final Gson gson = new GsonBuilder().create();
    
    public static <T> T fromJson(String json, Class<T> classOfT) {
        T result = null;
        try {
            result = gson.fromJson(json, classOfT);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
}

// Local stand-in for the Firebase Realtime Database library (com.google.firebase:firebase-database),
// written for this project because the registry here does not serve it. It implements only the
// members the app calls.
package com.google.firebase.database;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * One child of a location: its key and its JSON value.
 */
public class DataSnapshot {

    private static final String TAG = "DataSnapshot";
    private static final Gson GSON = new Gson();

    private final String key;
    private final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * Maps the JSON value to the given class with Gson, so a bean is filled by its field names.
     *
     * @return the value, or null when there is none or it does not fit the class
     */
    public <T> T getValue(Class<T> valueType) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        try {
            return GSON.fromJson(value, valueType);
        } catch (RuntimeException e) {
            Log.w(TAG, "Value of " + key + " does not fit " + valueType.getName() + ": " + e.getMessage());
            return null;
        }
    }
}

/*
 * Converts JSON text into a JSONObject, an Android Bundle or plain Java maps and lists, optionally
 * flattening nested values into top-level keys. JsonStringToJson parses the text and can flatten
 * one level through FlattenJsonElement and the two FlattenElementForJson overloads. The Bundle
 * path then walks that result with JsonToBundle and AddElementToBundle, which flatten deeper
 * objects again. The map path recurses through RecursiveJsonToMap and RecursiveJsonToList. Every
 * method is static and no state is shared.
 */
package com.torverel.ivorysdk.core;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
    //region FlattenJsonElement
    private static void FlattenElementForJson(final JSONObject dest, final JSONObject value) throws JSONException {
        // The parent key is dropped: each entry keeps its own key suffixed with its 0-based
        // position, so {"a":1,"b":2} yields a0 and b1, possibly replacing a dest entry of that
        // name.
        int i = 0;
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String originalKey = keys.next();
            String key = originalKey + Integer.toString(i);
            dest.put(key, value.get(originalKey));
            i++;
        }
    }

    /**
     * Each element goes under the array's key plus its index, so "tags":["x","y"] yields tags0 and
     * tags1; nested values are copied as they are.
     */
    private static void FlattenElementForJson(final JSONObject dest, final String parentKey, final JSONArray value) throws JSONException {
        for (int i = 0; i < value.length(); i++) {
            String key = parentKey + Integer.toString(i);
            dest.put(key, value.get(i));
        }
    }

    /**
     * Parses a JSON string into a json object.
     * When flattening, each top-level object or array is replaced by its entries:
     * an object's entries keep their key suffixed with their position,
     * an array's entries get the array key suffixed with their index.
     *
     * @param input the JSON string to parse
     * @param flatten whether top-level objects and arrays get flattened
     * @return the parsed json object
     * @throws JSONException
     */
    public static @Nullable JSONObject JsonStringToJson(@NonNull final String input, boolean flatten) throws JSONException {
        // Malformed input throws JSONException here, before any flattening.
        JSONObject json = new JSONObject(input);
        if (flatten) {
            json = FlattenJsonElement(json, "");
        }
        return json;
    }

    /**
     * Flattens only the first level and mutates json in place, returning the same instance:
     * {"n":1,"o":{"a":2,"b":3},"t":[4,5]} becomes {"n":1,"a0":2,"b1":3,"t0":4,"t1":5}.
     */
    private static JSONObject FlattenJsonElement(JSONObject json, String currentKey) throws JSONException {
        Iterator<String> keys = json.keys();
        JSONObject newJsonObject = new JSONObject();
        List<String> objectsToRemove = new ArrayList<>();

        while (keys.hasNext()) {
            String key = keys.next();
            Object obj = json.get(key);

            // Dispatch is by simple class name, so only JSONObject and JSONArray values are
            // expanded and scalars stay put.
            switch (obj.getClass().getSimpleName()) {
                case "JSONObject": {
                    JSONObject object = (JSONObject) obj;
                    FlattenElementForJson(newJsonObject, object);
                    objectsToRemove.add(key);
                    break;
                }
                case "JSONArray": {
                    JSONArray array = (JSONArray) obj;
                    FlattenElementForJson(newJsonObject, key, array);
                    objectsToRemove.add(key);
                    break;
                }
                default:
                    break;
            }
        }

        // Removal waits until iteration ends because removing keys from json while its key
        // iterator is live would break that iteration.
        for (int i = 0; i < objectsToRemove.size(); i++) {
            json.remove(objectsToRemove.get(i));
        }

        // New keys are merged last, so a generated key such as a0 replaces an original top-level
        // entry with the same name.
        keys = newJsonObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            json.put(key, newJsonObject.get(key));
        }

        return json;
    }
    //endregion

    //region convert to Bundle

    public static @NonNull Bundle JsonStringToBundle(@NonNull final String payload, boolean flattenJson) throws JSONException {
        // With flattenJson true, flattening happens twice: top-level objects and arrays here,
        // deeper objects inside AddElementToBundle.
        JSONObject json = JsonStringToJson(payload, flattenJson);
        return json != null ? JsonToBundle(json, flattenJson) : null;
    }

    private static void AddElementToBundle(Bundle out, final String key, final Object obj, boolean flattenJson) throws JSONException {
        switch (obj.getClass().getSimpleName()) {
            case "String":
                out.putString(key, (String) obj);
                break;
            case "Boolean":
                out.putBoolean(key, (Boolean) obj);
                break;
            case "Integer":
                out.putInt(key, (Integer) obj);
                break;
            case "Long":
                out.putLong(key, (Long) obj);
                break;
            case "Float":
                out.putFloat(key, (Float) obj);
                break;
            case "Double":
                out.putDouble(key, (Double) obj);
                break;
            case "JSONObject":
                if (flattenJson) {
                    JSONObject object = (JSONObject) obj;
                    // Flattening recurses through every level and drops the outer key each time,
                    // so {"o":{"p":{"x":1}}} ends as the single key x0.
                    int i = 0;
                    Iterator<String> keys = object.keys();
                    while (keys.hasNext()) {
                        String innerKey = keys.next();
                        String k = innerKey + Integer.toString(i);
                        AddElementToBundle(out, k, object.get(innerKey), flattenJson);
                        i++;
                    }
                } else {
                    out.putBundle(key, JsonToBundle((JSONObject) obj, flattenJson));
                }
                break;
            default:
                // Any other type, such as a JSONArray below the top level, is stored as a string
                // holding its simple class name instead of its contents.
                out.putString(key, obj.getClass().getSimpleName());
                break;
        }
    }

    public static @NonNull Bundle JsonToBundle(final JSONObject payload, boolean flattenJson) throws JSONException {
        Bundle bundle = new Bundle();
        final Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            AddElementToBundle(bundle, key, payload.get(key), flattenJson);
        }
        return bundle;
    }
    //endregion

    //region utilities
    public static Map<String, Object> JsonStringToMap(@NonNull String payload, boolean flattenJson) throws JSONException
    {
        return JsonToMap(JsonStringToJson(payload, flattenJson));
    }

    public static Map<String, Object> JsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();
        // The JSONObject.NULL sentinel yields the empty HashMap; any other object is converted
        // recursively.
        if(json != JSONObject.NULL) {
            retMap = RecursiveJsonToMap(json);
        }
        return retMap;
    }
    /**
     * Calls RecursiveJsonToList and is called by it, so nested objects become HashMaps and arrays
     * become ArrayLists; other values, including JSONObject.NULL, pass through unchanged and key
     * order is not kept.
     */
    public static Map<String, Object> RecursiveJsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<>();

        Iterator<String> keysItr = json.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);

            if (value instanceof JSONArray) {
                value = RecursiveJsonToList((JSONArray) value);
            }
            else if (value instanceof JSONObject) {
                value = RecursiveJsonToMap((JSONObject) value);
            }
            retMap.put(key, value);
        }
        return retMap;
    }

    public static List<Object> RecursiveJsonToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = RecursiveJsonToList((JSONArray) value);
            }
            else if (value instanceof JSONObject) {
                value = RecursiveJsonToMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }
    //endregion
}

/*
 * Base for model classes that convert to and from JSON. Each subclass passes its own class to the
 * constructor, and Gson uses that type to build new instances from JSON strings. The default
 * serializeToJson turns any object into JSON through Gson reflection, and subclasses override it
 * to control the keys sent.
 */
package com.ixlanor.helpdesk.model;

import com.google.gson.Gson;
import com.ixlanor.helpdesk.manager.ErrorHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonSerializable {
    /**
     * transient makes Gson skip this field, so the type token is neither written into nor read
     * from JSON.
     */
    private transient Type classType;

    private static final String TAG = JsonSerializable.class.getSimpleName();

    public JsonSerializable(Type clazz) {
        this.classType = clazz;
    }

    /**
     * Returns a new instance of the stored type and leaves this object unchanged; on any parse
     * failure the error is logged and null is returned.
     */
    public JsonSerializable deserializeJson(String jsonString) {
        Gson gson = new Gson();

        try {
            return gson.fromJson(jsonString, classType);
        } catch (Exception e) {
            ErrorHandler.getInstance().log(TAG, e);
        }
        return null;
    }

    /**
     * A failed element becomes a null entry; if an element is not a JSON object, the loop stops,
     * the error is logged, and only the earlier elements are returned.
     */
    public List<JsonSerializable> deserializeJsonArray(JSONArray jsonArray) {
        List<JsonSerializable> list = new ArrayList<JsonSerializable>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(deserializeJson(jsonArray.getJSONObject(i).toString()));
            }
        } catch (JSONException e) {
            ErrorHandler.getInstance().log(TAG, e);
        }

        return list;
    }

    /**
     * Serializes the argument m, not this.
     */
    public JSONObject serializeToJson(JsonSerializable m) throws JSONException {
        Gson gson = new Gson();
        return new JSONObject(gson.toJson(m));
    }

    /**
     * Each item is passed to this object's serializeToJson, so the receiver's override is used for
     * every item, whatever the item's own class.
     */
    public JSONArray serializeToJsonArray(List<JsonSerializable> list)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (JsonSerializable serializable : list) {
            result.put(serializeToJson(serializable));
        }
        return result;
    }
}

/*
 * Model for a server reply whose payload is a single string under the key "response". The value is
 * only read through its getter, and serializeToJson writes it back under that same key.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseStringObject extends JsonSerializable {

    private static final String TAG = ResponseStringObject.class.getSimpleName();

    private static final String RESPONSE_TAG = "response";

    public ResponseStringObject() {
        super(ResponseStringObject.class);
    }

    private String response;

    /**
     * Returns an empty object when given null. A JSONException from put is logged rather than
     * thrown, so callers get a possibly partial object instead of an exception.
     */
    @Override
    public JSONObject serializeToJson(JsonSerializable genericObject) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        if (genericObject != null) {
            final ResponseStringObject responseStringObject = (ResponseStringObject) genericObject;
            try {
                jsonObject.put(RESPONSE_TAG, responseStringObject.getResponse());
            } catch (final JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }
        return jsonObject;
    }

    public String getResponse() {
        return response;
    }
}

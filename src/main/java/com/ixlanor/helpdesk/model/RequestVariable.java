/*
 * Represents one variable on a request, with a type, name, value and optional attachment.
 * serializeToJson turns it back into JSON.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestVariable extends JsonSerializable {
    private static final String TAG = RequestVariable.class.getSimpleName();

    private String type;
    private String name;
    private String value;
    private Attachment attachment;

    private static final String TYPE_TAG = "type";
    private static final String NAME_TAG = "name";
    private static final String VALUE_TAG = "value";
    private static final String ATTACHMENT_TAG = "attachment";

    public RequestVariable() {
        super(RequestVariable.class);
    }

    public String getType() {
        return type;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * A null argument gives an empty object. The attachment is nested as its own JSON object. Null
     * fields are left out by org.json.
     */
    @Override
    public JSONObject serializeToJson(JsonSerializable json) throws JSONException {
        JSONObject comment = new JSONObject();
        if (json != null) {

            // The argument is cast to RequestVariable, so passing any other JsonSerializable
            // subtype throws ClassCastException.
            RequestVariable comment1 = (RequestVariable) json;
            try {
                comment.put(NAME_TAG, comment1.getName());
                comment.put(TYPE_TAG, comment1.getType());
                comment.put(ATTACHMENT_TAG, comment1.getAttachment() != null ? comment1.getAttachment().serializeToJson(comment1.getAttachment()) : null);
                comment.put(VALUE_TAG, comment1.getValue());
            } catch (JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }
        return comment;
    }

    /**
     * Returns a new zero-length array on each call, whatever the variable's type or value.
     */
    public String[] getList() {
        return new String[0];
    }

}

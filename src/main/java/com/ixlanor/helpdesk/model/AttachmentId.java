/*
 * Carries a single attachment id string and serializes it as {"id": ...}. A null argument gives an
 * empty object, and a JSONException from put is logged through ErrorHandler, not rethrown, even
 * though the method declares it.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentId extends JsonSerializable {
    private static final String TAG = AttachmentId.class.getSimpleName();
    private static final String ID_TAG = "id";
    private String id;

    public AttachmentId(){
        super(AttachmentId.class);
    }

    @Override
    public JSONObject serializeToJson(final JsonSerializable object) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        if (null != object) {
            final AttachmentId attachmentId = (AttachmentId) object;
            try {
                jsonObject.put(ID_TAG, attachmentId.getId());
            } catch (final JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }

        return jsonObject;
    }

    public String getId() {
        return id;
    }
}

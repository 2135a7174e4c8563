/*
 * Holds file details as received: id, content type, filename, size and url, all strings, with no
 * setters and no argument constructor. serializeToJson writes all five flat under their own keys.
 * A null argument gives an empty object, and a put failure is logged, which returns only what was
 * written so far.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment extends JsonSerializable {
    private static final String TAG = Attachment.class.getSimpleName();
    private static final String ID_TAG = "id";
    private static final String CONTENT_TYPE = "content_type";
    private static final String FILE_NAME_TAG = "filename";
    private static final String SIZE_TAG = "size";
    private static final String URL_TAG = "url";

    private String id;
    private String content_type;
    private String filename;
    private String size;
    private String url;

    public Attachment(){
        super(Attachment.class);
    }

    @Override
    public JSONObject serializeToJson(final JsonSerializable object) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        if (null != object) {
            final Attachment attachmentId = (Attachment) object;
            try {
                jsonObject.put(ID_TAG, attachmentId.getId());
                jsonObject.put(CONTENT_TYPE, attachmentId.getContent_type());
                jsonObject.put(FILE_NAME_TAG, attachmentId.getFilename());
                jsonObject.put(SIZE_TAG, attachmentId.getSize());
                // Unlike Attachable, url is included and nothing is nested.
                jsonObject.put(URL_TAG, attachmentId.getUrl());

            } catch (final JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }

        return jsonObject;
    }

    public String getId() {
        return id;
    }

    public String getContent_type() {
        return content_type;
    }

    public String getSize() {
        return size;
    }

    public String getFilename() {
        return filename;
    }

    public String getUrl() {
        return url;
    }
}

/*
 * Describes a file attached to another record: the owner's type and id, file name, content type,
 * uuid, size, url and id. The seven-argument constructor fills all of these except id; the
 * no-argument constructor leaves everything null. serializeToJson nests six of the fields under a
 * "file" key and leaves out id and url.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachable extends JsonSerializable {

    private static final String ATTACHABLE_TYPE_TAG = "attachable_type";
    private static final String ATTACHABLE_ID_TAG = "attachable_id";
    private static final String CONTENT_TYPE_TAG = "attachment_content_type";
    private static final String FILE_NAME_TAG = "attachment_file_name";
    private static final String UUID_TAG = "uuid";
    private static final String SIZE_TAG = "attachment_file_size";
    private static final String ID_TAG = "id";
    private static final String FILE_TAG = "file";

    private static final String TAG = Attachable.class.getSimpleName();
    private String attachable_type;
    private String attachable_id;
    private String attachment_content_type;
    private String attachment_file_name;
    private String uuid;
    private String id;
    private String attachment_file_size;
    private String url;

    /**
     * The parameter order differs from the field order: attachable_id comes before
     * attachable_type, and url sits between uuid and size, so callers must pass values in exactly
     * this sequence.
     */
    public Attachable(
            final String attachable_id,
            final String attachable_type,
            final String attachment_file_name,
            final String attachment_content_type,
            final String uuid,
            final String url,
            final String attachment_file_size){
        this();
        this.attachable_id  = attachable_id;
        this.url = url;
        this.attachment_file_size  = attachment_file_size;
        this.attachable_type = attachable_type;
        this.attachment_file_name = attachment_file_name;
        this.attachment_content_type = attachment_content_type;
        this.uuid = uuid;
    }

    public Attachable() {
        super(Attachable.class);
    }

    @Override
    public JSONObject serializeToJson(final JsonSerializable object) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        // The fields go into an inner object, which is then placed under "file", giving {"file":
        // {...}}; with a null argument the outer object stays empty.
        final JSONObject file = new JSONObject();
        if (null != object) {
            final Attachable attachable = (Attachable) object;
            try {
                file.put(ATTACHABLE_TYPE_TAG, attachable.getAttachable_type());
                file.put(ATTACHABLE_ID_TAG, attachable.getAttachable_id());
                file.put(CONTENT_TYPE_TAG, attachable.getAttachment_content_type());
                file.put(FILE_NAME_TAG,attachable.getAttachment_file_name());
                file.put(UUID_TAG, attachable.getUuid());
                // Size comes from getSize, which returns attachment_file_size as a string.
                file.put(SIZE_TAG, attachable.getSize());
                // If any put above throws, this line is skipped and the outer object is returned
                // with no file entry.
                jsonObject.put(FILE_TAG,file);
            } catch (final JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }
        return jsonObject;
    }

    public String getId() {
        return id;
    }

    public String getSize() {
        return attachment_file_size;
    }

    public String getUrl() {
        return url;
    }

    public static String getTag() {
        return TAG;
    }

    public String getAttachable_id() {
        return attachable_id;
    }

    public String getAttachable_type() {
        return attachable_type;
    }

    public String getAttachment_file_name() {
        return attachment_file_name;
    }

    public String getAttachment_content_type() {
        return attachment_content_type;
    }

    public String getUuid() {
        return uuid;
    }
}

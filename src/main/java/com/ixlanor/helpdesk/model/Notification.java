/*
 * Models one user notification, with read and seen flags, the related event, timestamps, ids and
 * message text. Apart from setRead, the class exposes only getters. Both JSON builders write a
 * request body of the form {"notification": {"is_read": ...}}, which carries only the read flag.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends JsonSerializable {
    private static final String TAG = Notification.class.getSimpleName();

    private String id;
    private boolean is_read;
    private boolean is_seen;
    private Event event;
    private String created_at;
    private String event_id;
    private String updated_at;
    private String user_id;
    private String message;

    private static final String ID_TAG = "id";
    private static final String IS_READ_TAG = "is_read";
    private static final String IS_SEEN_TAG = "is_seen";
    private static final String EVENT_TAG = "event";
    private static final String CREATE_AT_TAG = "created_at";
    private static final String EVENT_ID_TAG = "event_id";
    private static final String UPDATE_AT_TAG = "updated_at";
    private static final String USER_ID_TAG = "user_id";
    private static final String MESSAGE_TAG = "message";

    public Notification() {
        super(Notification.class);
    }

    @Override
    public JSONObject serializeToJson(JsonSerializable json) throws JSONException {
        JSONObject notification = new JSONObject();
        if (json != null) {
            Notification not = (Notification) json;
            try {
                notification.put(IS_READ_TAG, not.isRead());
            } catch (JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }
        JSONObject req = new JSONObject();
        req.put("notification", notification);
        return req;
    }

    /**
     * Always marks the notification as read, whatever this instance's flag holds. It returns null
     * only if building the JSON throws.
     */
    public JSONObject getIsReadJsonObject() {
        JSONObject notification = new JSONObject();
        try {
            notification.put(IS_READ_TAG, true);

            JSONObject req = new JSONObject();
            req.put("notification", notification);

            return req;
        } catch (JSONException e) {
            ErrorHandler.getInstance().log(TAG, e);
        }

        return null;
    }

    public String getId() {
        return id;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public boolean isSeen() {
        return is_seen;
    }

    public Event getEvent() {
        return event;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getEvent_id() {
        return event_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public boolean isRead() {
        return is_read;
    }

    public void setRead(boolean is_read) {
        this.is_read = is_read;
    }

    public String getMessage() {
        return message;
    }
}

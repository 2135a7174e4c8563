/*
 * Represents the person who raised a ticket: id, email, name, optional avatar and the linked user
 * id. serializeToJson writes these fields into one JSON object and nests the avatar only when one
 * is present. setId is the only setter, and the four-argument constructor leaves user_id null.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Requester extends JsonSerializable {
    private static final String TAG = Requester.class.getSimpleName();

    private String id;
    private String email;
    private String name;
    private Avatar avatar;
    private String user_id;

    private static final String ID_TAG = "id";
    private static final String EMAIL_TAG = "email";
    private static final String NAME_TAG = "name";
    private static final String AVATAR_TAG = "avatar";
    private static final String USER_ID_TAG = "user_id";

    public Requester() {
        super(Requester.class);
    }

    public Requester(String id, String email, String name, Avatar avatar) {
        this();

        this.id = id;
        this.email = email;
        this.name = name;
        this.avatar = avatar;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    /**
     * Returns an empty object when the argument is null or is not a Requester, so a wrong type
     * gives {} instead of a cast error. A JSONException while writing is logged, and the fields
     * written before it stay.
     */
    @Override
    public JSONObject serializeToJson(JsonSerializable json) throws JSONException {
        JSONObject requester = new JSONObject();
        if (json != null) {
            if (json instanceof Requester) {
                Requester requester1 = (Requester) json;
                try {
                    requester.put(ID_TAG, requester1.getId());
                    requester.put(EMAIL_TAG, requester1.getEmail());
                    requester.put(NAME_TAG, requester1.getName());
                    requester.put(USER_ID_TAG, requester1.getUser_id());

                    if (requester1.getAvatar() != null) {
                        requester.put(AVATAR_TAG, requester1.getAvatar().serializeToJson(requester1.getAvatar()));
                    }
                } catch (JSONException e) {
                    ErrorHandler.getInstance().log(TAG, e);
                }
            }
        }
        return requester;
    }
    /**
     * Filled only through deserialization, since neither constructor sets it; for a Requester
     * built with the four-argument constructor it stays null.
     */
    public String getUser_id() {
        return user_id;
    }
}

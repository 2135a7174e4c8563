/*
 * Describes how an avatar is drawn: an image url, initials, a color and a type. The three-argument
 * constructor sets url, initials and color but leaves type null. serializeToJson writes all four
 * keys, and equals compares only url, color and initials.
 */
package com.ixlanor.helpdesk.model;

import android.text.TextUtils;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Avatar extends JsonSerializable {
    private static final String TAG = Avatar.class.getSimpleName();
    private static final String TYPE_TAG = "type";
    private static final String COLOR_TAG = "color";
    private static final String INITIALS_TAG = "initials";
    private static final String AVATAR_URL_TAG = "avatar_url";
    private String avatar_url;
    private String initials;
    private String color;
    private String type;


    public Avatar(){
        super(Avatar.class);
    }

    public Avatar(
            final String avatar_url,
            final String initials,
            final String color){
        this();
        this.avatar_url = avatar_url;
        this.initials = initials;
        this.color = color;

    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public String getInitials() {
        return initials;
    }

    public String getColor() {
        return color;
    }

    public String getType() {
        return type;
    }

    @Override
    public JSONObject serializeToJson(JsonSerializable object) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        if (null != object) {
            final Avatar avatar = (Avatar) object;
            try {
                // org.json's put with a null value removes the key instead of storing it, so an
                // avatar built by the three-argument constructor yields no type entry.
                jsonObject.put(TYPE_TAG, avatar.getType());
                jsonObject.put(COLOR_TAG, avatar.getColor());
                jsonObject.put(INITIALS_TAG, avatar.getInitials());
                jsonObject.put(AVATAR_URL_TAG, avatar.getAvatar_url());
            } catch (final JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }

        return jsonObject;
    }

    /**
     * Compares url, color and initials only; type is ignored. Null fields match only null fields.
     */
    @Override
    public boolean equals(final Object object) {
        if ((null != object) && (object instanceof Avatar)) {
            final Avatar avatar = (Avatar) object;
            // TextUtils.equals counts two nulls as equal. For example, two avatars with the same
            // url, null color and initials "AB" are equal even if their types differ.
            return TextUtils.equals(avatar_url, avatar.getAvatar_url()) &&
                    TextUtils.equals(color, avatar.getColor()) &&
                    TextUtils.equals(initials, avatar.getInitials());
        }
        return false;
    }
}

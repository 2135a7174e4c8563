/*
 * Holds one membership as an id and a nested User, filled by the base class's Gson.
 * serializeToJson writes only the id and, when present, the user's own JSON, and equality and
 * hashing use the id alone.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Memberships extends JsonSerializable {
    private static final String ID_TAG = "id";
    private static final String USER_TAG = "user";
    private static final String TAG = Memberships.class.getSimpleName();

    private String id;
    private User user;

    public Memberships() {
        super(Memberships.class);
    }

    public String getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    @Override
    public String toString() {
        // Shows the user's name, or an empty string when there is no user.
        return user != null ? user.getName() : "";
    }

    @Override
    public JSONObject serializeToJson(JsonSerializable m) throws JSONException {
        JSONObject json = new JSONObject();

        // A null argument gives an empty JSON object; a JSONException is logged and the keys added
        // so far are kept.
        if (m != null) {
            Memberships memberships = (Memberships) m;

            try {
                json.put(ID_TAG, memberships.getId());
                if (memberships.getUser() != null) {
                    json.put(USER_TAG,memberships.getUser().serializeToJson(memberships.getUser()));
                }
            } catch (JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }

        return json;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Memberships) {
            Memberships m = (Memberships) obj;
            // Two memberships are equal when their ids match, whatever their users; the receiver's
            // id must be non-null for this comparison.
            return id.equals(m.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the id, with a null id hashing to 0.
        return id != null ? id.hashCode() : 0;
    }
}

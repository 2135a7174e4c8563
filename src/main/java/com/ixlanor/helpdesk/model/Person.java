/*
 * Represents a person with an id, a display name and an optional avatar. serializeToJson writes id
 * and name and nests the avatar as its own object only when one is set. equals compares all three
 * fields, using TextUtils.equals for the strings so that null matches null.
 */
package com.ixlanor.helpdesk.model;

import android.text.TextUtils;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Person extends JsonSerializable {
    private static final String TAG = Person.class.getSimpleName();

    private String id;
    private String name;

    private Avatar avatar;

    private static final String ID_TAG = "id";
    private static final String NAME_TAG = "name";
    private static final String AVATAR_TAG = "avatar";

    public Person() {
        super(Person.class);
    }

    public Person(String id, String name, Avatar avatar) {
        this();

        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    @Override
    public JSONObject serializeToJson(JsonSerializable json) throws JSONException {
        JSONObject person = new JSONObject();
        if (json != null) {
            Person person1 = (Person) json;
            try {
                person.put(ID_TAG, person1.getId());
                person.put(NAME_TAG, person1.getName());

                if (person1.getAvatar() != null) {
                    person.put(AVATAR_TAG, person1.getAvatar().serializeToJson(person1.getAvatar()));
                }
            } catch (JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }
        return person;
    }

    /**
     * Two persons with the same id and name, and both avatars null, are equal. If only one avatar
     * is null they are not equal; otherwise Avatar.equals decides.
     */
    @Override
    public boolean equals(Object other) {
        Person otherObj;
        if (other != null && other instanceof Person) {
            otherObj = (Person)other;
        } else {
            return false;
        }

        if (TextUtils.equals(this.id, otherObj.getId()) && TextUtils.equals(this.name, otherObj.getName()) && (this.avatar == null ? otherObj.getAvatar() == null : this.avatar.equals(otherObj.getAvatar()))) {
            return true;
        } else {
            return false;
        }
    }
}

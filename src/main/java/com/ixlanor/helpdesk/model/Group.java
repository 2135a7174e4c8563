/*
 * Models a user or group entry with ids, name, email, description, avatar and memberships, plus
 * role, site, department, last login and creation time, which can only be read. serializeToJson
 * writes the identity fields and text, nests the avatar's own JSON, and turns the memberships into
 * a JSON array. Role, site, department, last_login and created_at are left out. The is_user flag
 * is kept as a string, not a boolean.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group extends JsonSerializable {

	private static final String TAG = Group.class.getSimpleName();

	private static final String EMAIL_TAG = "email";

	private static final String NAME_TAG = "name";

	private static final String GROUP_ID_TAG = "group_id";

	private static final String MEMBERS_TAG = "memberships";

	private static final String ID_TAG = "id";

	private static final String AVATAR_TAG = "avatar";

	private static final String USER_ID_TAG = "user_id";

	private static final String IS_USER_TAG = "is_user";

	private static final String DESC_TAG = "description";

	private String id;

	private String name;

	private String email;

	private String description;

	private String group_id;

	private String user_id;

	private String is_user;

	private Avatar avatar;

	private Memberships[] memberships;

	private Role role;

	private String last_login;

	private String created_at;

	private Site site;

	private Department department;
	
	public Group() {
		super(Group.class);
	}

	/**
	 * Sets only name and email, so every id stays null and is left out of JSON built from this
	 * object.
	 */
	public Group(String name, String email) {
		this();
		this.name = name;
		this.email = email;
	}

	@Override
	public JSONObject serializeToJson(JsonSerializable serializedObject)
			throws JSONException {
		// A null argument returns an empty object, and a null id, name, email or description drops
		// its key because org.json removes keys set to null.
		JSONObject jsonObject = new JSONObject();
		if (serializedObject != null) {
			try {
				Group instance = (Group) serializedObject;
				jsonObject.put(ID_TAG, instance.getId());
				jsonObject.put(USER_ID_TAG, instance.getUser_id());
				jsonObject.put(GROUP_ID_TAG, instance.getGroup_id());
				jsonObject.put(IS_USER_TAG, instance.is_user());

				jsonObject.put(NAME_TAG, instance.getName());
				jsonObject.put(EMAIL_TAG, instance.getEmail());
				jsonObject.put(DESC_TAG, instance.getDescription());

				// The avatar is serialized by its own serializeToJson, with itself as the
				// argument, and nested as a JSON object.
				if (instance.getAvatar() != null) {
					jsonObject.put(AVATAR_TAG, instance.getAvatar()
							.serializeToJson(instance.getAvatar()));
				}
				// A null or empty memberships array writes no key at all, so both cases give the
				// same output; otherwise each membership is serialized in array order.
				if (instance.getMemberships() != null
						&& instance.getMemberships().length > 0) {
					JSONArray memeberships = new JSONArray();
					for (Memberships account : instance.getMemberships()) {
						memeberships.put(account.serializeToJson(account));
					}
					jsonObject.put(Group.MEMBERS_TAG, memeberships);
				}
			} catch (JSONException e) {
				// A failed put keeps the keys already written, and the partial object is returned.
				ErrorHandler.getInstance().log(TAG, e);
			}
		}
		return jsonObject;
	}

	public Memberships[] getMemberships() {
		return this.memberships;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Avatar getAvatar() {
		return avatar;
	}

	public void setAvatar(Avatar avatar) {
		this.avatar = avatar;
	}

	@Override
	public String toString() {
		return this.name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUser_id() {
		return user_id;
	}

	/**
	 * Returns the raw string, not a parsed boolean, so callers must compare the text themselves.
	 */
	public String is_user() {
		return is_user;
	}

	public String getDescription() {
		return this.description;
	}

	public String getGroup_id() {
		return this.group_id;
	}

	public static String getTag() {
		return TAG;
	}
	
	public Role getRole() {
		return this.role;
	}

	public String getLast_login() {
		return last_login;
	}

	public String getCreated_at() {
		return created_at;
	}

	public Site getSite() {
		return site;
	}

	public Department getDepartment() {
		return department;
	}

	public void setIs_user(String is_user) {
        this.is_user = is_user;
    }
}

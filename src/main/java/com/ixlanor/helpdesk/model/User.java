/*
 * Signed-in user model holding profile data, the site, department, account, role, requester and
 * avatar. serializeToJson sends only the id, the name and a nested avatar. The requester accessors
 * are synchronized on the instance, while account has an unsynchronized setter and every other
 * field is read-only.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends JsonSerializable {

    private static final String TAG = User.class.getSimpleName();

    private static final String ID_TAG = "id";
    private static final String NAME_TAG = "name";
    private static final String AVATAR_TAG = "avatar";

    public User() {
        super(User.class);
    }

    private String name;
    private String last_login;
    /**
     * A primitive int, so an absent id reads as 0 and is always written to JSON, unlike the string
     * fields.
     */
    private int id;
    private String salt;
    private String email;
    private Site site;
    private Department department;
    private Account account;
    private Role role;
    private String created_at;
    private Requester requester;
    private Avatar avatar;


    /**
     * Null name is dropped from the output, and the avatar is nested only when present. A
     * JSONException is logged and the partial object is returned.
     */
    @Override
    public JSONObject serializeToJson(JsonSerializable genericObject)
            throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        if (genericObject != null) {
            final User user = (User) genericObject;
            try {
                jsonObject.put(ID_TAG, user.getId());
                jsonObject.put(NAME_TAG, user.getName());
                if (user.getAvatar() != null)
                    jsonObject.put(AVATAR_TAG, user.getAvatar().serializeToJson(user.getAvatar()));
            } catch (final JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }
        return jsonObject;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public Department getDepartment() {
        return department;
    }

    public Site getSite() {
        return site;
    }

    /**
     * Getter and setter share the instance lock, so a read never overlaps a write of requester.
     * Other fields get no such guard.
     */
    synchronized public Requester getRequester() {
        return requester;
    }

    synchronized public void setRequester(Requester requester) {
        this.requester = requester;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public String getSalt() {
        return salt;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public Role getRole() {
        return role;
    }

    public String getLast_login() {
        return last_login;
    }

    public String getCreated_at() {
        return created_at;
    }
}

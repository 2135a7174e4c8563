/*
 * Knowledge-base solution model that the app can build locally and send as JSON. The full
 * constructor fills every field, including a nested creator Person and an href. serializeToJson
 * writes each scalar field and embeds the creator as a nested object through the creator's own
 * serializeToJson.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Solution extends JsonSerializable {

    private static final String TAG = Solution.class.getSimpleName();

    /**
     * Public, unlike the field tags, so other classes can read the key under which a solution is
     * wrapped.
     */
    public static final String SOLUTION_TAG = "solution";

    private static final String ID_TAG = "id";
    private static final String DESC_TAG = "description";
    private static final String NAME_TAG = "name";
    private static final String NUMBER_TAG = "number";
    private static final String CREATOR_TAG = "creator";
    private static final String CREATE_AT_TAG = "created_at";
    private static final String HREF_TAG = "href";

    public Solution() {
        super(Solution.class);
    }

    private String id;
    private String name;
    private String description;
    private String number;
    private Person creator;
    private String created_at;
    private String href;

    /**
     * Parameter order differs from field order: created_at comes before creator here.
     */
    public Solution(String id, String name, String description, String number, String created_at, Person creator, String href) {
        this();
        this.id = id;
        this.name = name;
        this.description = description;
        this.number = number;
        this.created_at = created_at;
        this.creator = creator;
        this.href = href;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getNumber() {
        return number;
    }

    public Person getCreator() {
        return creator;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getHref() {
        return href;
    }

    /**
     * A null argument yields an empty object. Null string fields are omitted, because put with a
     * null value removes the key. A JSONException is logged and the object built so far is
     * returned.
     */
    @Override
    public JSONObject serializeToJson(JsonSerializable genericObject)
            throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        if (genericObject != null) {
            final Solution solution = (Solution) genericObject;
            try {
                jsonObject.put(ID_TAG, solution.getId());
                jsonObject.put(NAME_TAG, solution.getName());
                jsonObject.put(DESC_TAG, solution.getDescription());
                jsonObject.put(NUMBER_TAG, solution.getNumber());
                jsonObject.put(HREF_TAG, solution.getHref());
                // Checked before the nested call because getCreator().serializeToJson would
                // otherwise be invoked on null. Without a creator the "creator" key is simply
                // absent.
                if (solution.getCreator() != null)
                    jsonObject.put(CREATOR_TAG, solution.getCreator().serializeToJson(solution.getCreator()));
                jsonObject.put(CREATE_AT_TAG, solution.getCreated_at());
            } catch (final JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }
        return jsonObject;
    }
}

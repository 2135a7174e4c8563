/*
 * Represents a linked problem record with an id, name, number and href. It is serialized as a flat
 * JSON object and shown by its name through toString.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Problem extends JsonSerializable {
    private static final String TAG = Problem.class.getSimpleName();

    private String id;
    private String name;
    private String number;
    private String href;

    private static final String ID_TAG = "id";
    private static final String NAME_TAG = "name";
    private static final String NUMBER_TAG = "number";
    private static final String HREF_TAG = "href";

    public static final String SOLUTION_TAG = "solution";

    public Problem() {
        super(Problem.class);
    }

    /**
     * Only id, name, number and href are stored; the other arguments are not kept.
     */
    public Problem(String id, String name, String message, String number, String message_html, Person user, String href) {
        this();
        this.id = id;
        this.name = name;
        this.number = number;
        this.href = href;
    }

    @Override
    public JSONObject serializeToJson(JsonSerializable json) throws JSONException {
        JSONObject comment = new JSONObject();
        if (json != null) {

            Problem comment1 = (Problem) json;
            try {
                comment.put(ID_TAG, comment1.getId());
                comment.put(NUMBER_TAG, comment1.getNumber());
                comment.put(NAME_TAG, comment1.getName());
                comment.put(HREF_TAG, comment1.getHref());
            } catch (JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }
        return comment;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }


    public String getNumber() {
        return number;
    }

    public String getHref() {
        return href;
    }

    /**
     * Returns the name, so adapters and string joins display the problem by name, and a null name
     * gives null.
     */
    @Override
    public String toString() {
        return name;
    }
}

/*
 * Models one helpdesk incident: the base class's Gson rebuilds it from server JSON by matching
 * keys to field names, and serializeToJson builds the outgoing body by hand. Screens change one
 * value at a time through updateField or updateCustomField, each of which mutates this object and
 * returns an UpdateObject carrying the tag and the new value. updateCustomField and getCustomField
 * only read mCustomFieldsValue, so setCustomFields must be called first. serializeToJson also
 * reads the signed-in user from LocalStorage, and it adds the custom-field, variable and
 * attachment-id data held on this object.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Incident extends JsonSerializable {
    private static final String TAG = Incident.class.getSimpleName();

    /**
     * These key constants are used both as JSON keys in serializeToJson and as the case labels of
     * updateField, so renaming one changes the wire format and the update dispatch together.
     */
    public static final String ID_TAG = "id";
    public static final String NAME_TAG = "name";
    public static final String DESC_TAG = "description";
    public static final String STATE_ID_TAG = "state_id";
    public static final String STATE_TAG = "state";
    public static final String PRIORITY_TAG = "priority";
    public static final String REQUESTER_ID_TAG = "requester_id";
    public static final String SITE_ID_TAG = "site_id";
    public static final String DUE_AT_TAG = "due_at";
    public static final String REQUESTER_TAG = "requester";
    public static final String DEPARTMENT_ID_TAG = "department_id";
    public static final String DEPARTMENT_TAG = "department";
    public static final String CATEGORY_TAG = "category";
    public static final String SUBCATEGORY_TAG = "subcategory";
    public static final String INCIDENT_TYPE_ID_TAG = "incident_type_id";
    private static final String CREATED_AT_TAG = "created_at";
    private static final String ASSIGNEE_TAG = "assignee";
    private static final String CUSTOM_FIELDS_VALUES_ATTRIBUTES = "custom_fields_values_attributes";
    public static final String INCIDENT_SUB_TYPE_ID_TAG = "incident_sub_type_id";
    public static final String ASSIGNEE_ID_TAG = "assignee_id";
    public static final String CUSTOM_FIELD_TAG = "custom_fields_values";
    public static final String COMMENTS_TAG = "comments";
    public static final String ATTACHMENT_TAG = "attachments";
    public static final String SITE_TAG = "site";
    public static final String CC_TAG = "cc";
    public static final String CC_P_TAG = "cc_p";
    public static final String NUMBER_TAG = "number";
    public static final String INCIDENT_TAG = "incident";
    public static final String INCIDENTS_TAG = "incidents";
    private static final String CHANGE_TAG = "changes";
    private static final String ASSET_TAG = "assets";
    private static final String IS_SERVICE_REQUEST_TAG = "is_service_request";
    private static final String VARIABLES_TAG = "request_variables_attributes";
    private static final String HREF_TAG = "href";
    private static final String PROBLEM_TAG = "problem";
    protected static final String ATTACHMENT_ID_TAG = "attachment_ids";
    private static final String NO_PROCESS = "no_process";
    public static final String RESOLUTION_TAG = "resolution";
    public static final String RESOLUTION_TYPE_TAG = "resolution_type";
    public static final String DEEP_LINK_TAG = "deep_link";
    public static final String DEEP_LINK_NONE_TAG = "none";
    public static final String DEEP_LINK_DEFAULT_TAB_GENERAL = "deff0";
    public static final String DEEP_LINK_DEFAULT_TAB_INFO = "deff1";
    public static final String DEEP_LINK_DEFAULT_TAB_RELATED = "deff2";
    public static final String DEEP_LINK_COMMENT_TAG = "comment";

    private String id, name;
    private String description;
    private String state;
    private String priority;
    private Requester requester;
    private Department department;
    private Site site;
    private Attachment[] attachments;
    private String[] cc;
    private Group assignee;
    private Category category;
    private Category subcategory;
    /**
     * Filled by Gson from the custom_fields_values key and searched by getCustomFieldValueObject
     * and getCustomFieldValue; this array is separate from mCustomFieldsValue below.
     */
    private CustomFieldValue[] custom_fields_values;
    /**
     * Set only through setCustomFields; getCustomField and updateCustomField read this list rather
     * than the array above.
     */
    private List<CustomFieldValue> mCustomFieldsValue;
    private Comment[] comments;
    /**
     * Used by the comment branch of updateField as the new array length, which assumes it equals
     * comments.length before each append.
     */
    private int number_of_comments;
    private String number;
    private String created_at;
    private String updated_at;
    private String due_at;
    private String completed;
    private Incident[] incidents;
    private Change[] changes;
    private Solution[] solutions;
    /**
     * Prebuilt objects that serializeToJson writes out unchanged under the custom-field and
     * request-variable keys when they are non-null.
     */
    private JSONObject jsonVariables, jsonCustomFieldValues;
    private RequestVariable[] request_variables;
    /**
     * hasProcess returns the inverse of no_process; both flags are also written by
     * serializeToJson.
     */
    private boolean is_service_request, no_process;
    private SLA[] sla_violations;
    private Problem problem;
    private Asset[] assets, other_assets, mobiles;
    private String href;
    private List<String> attachment_ids;
    private Group[] cc_groups;
    private Task[] tasks;

    public Incident() {
        super(Incident.class);
    }

    /**
     * Builds a new incident to be sent; id, number, state and the other fields not passed here
     * stay null, so serializeToJson leaves them out.
     */
    public Incident(String name, String description, Category category,
                    Site site, Department department, Requester requester,
                    String priority, String due_at, String[] cc) {
        this();

        this.name = name;
        this.description = description;
        this.category = category;
        this.site = site;
        this.department = department;
        this.requester = requester;
        this.priority = priority;
        this.due_at = due_at;
        this.cc = cc;
    }

    /**
     * Same as the shorter constructor but also takes a subcategory and an assignee, which
     * serializeToJson sends as incident_sub_type_id and assignee_id.
     */
    public Incident(String name, String description, Category category,
                    Category subcategory, Site site, Department department,
                    Requester requester, Group assignee, String priority,
                    String due_at, String[] cc) {
        this();

        this.name = name;
        this.description = description;
        this.category = category;
        this.subcategory = subcategory;
        this.site = site;
        this.department = department;
        this.requester = requester;
        this.assignee = assignee;
        this.priority = priority;
        this.due_at = due_at;
        this.cc = cc;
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

    public Requester getRequester() {
        return requester;
    }

    public Site getSite() {
        return site;
    }

    public Department getDepartment() {
        return department;
    }

    public Group getAssignee() {
        return assignee;
    }

    public void setAssignee(Group assignee) {
        this.assignee = assignee;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public String getDue_at() {
        return due_at;
    }

    public Comment[] getComments() {
        return comments;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public String getNumber() {
        return number;
    }

    public Attachment[] getAttachments() {
        return attachments;
    }

    public CustomFieldValue[] getCustom_fields_values() {
        return custom_fields_values;
    }

    public List<CustomFieldValue> getCustomFields() {
        return mCustomFieldsValue;
    }

    public void setCustomFields(List<CustomFieldValue> fields) {
        this.mCustomFieldsValue = fields;
    }

    public Incident[] getIncidents() {
        return incidents;
    }

    public Solution[] getSolutions() {
        return solutions;
    }

    public Change[] getChanges() {
        return changes;
    }

    public JSONObject getJsonVariables() {
        return jsonVariables;
    }

    public void setJsonVariables(JSONObject jsonVariables) {
        this.jsonVariables = jsonVariables;
    }

    public void setJsonCustomFieldValues(JSONObject jsonCustomFieldValues) {
        this.jsonCustomFieldValues = jsonCustomFieldValues;
    }

    public List<String> getAttachment_ids() {
        return attachment_ids;
    }

    public void setAttachment_ids(List<String> ids) {
        this.attachment_ids = ids;
    }

    /**
     * Looks through the list set by setCustomFields and returns the first entry whose name equals
     * the argument, or null when nothing matches; the list must already be set before this runs.
     */
    public CustomFieldValue getCustomField(String customFieldId) {
        for (CustomFieldValue cf : mCustomFieldsValue) {
            if (cf.getName().equals(customFieldId)) {
                return cf;
            }
        }
        return null;
    }

    /**
     * Searches the Gson-filled array by name, returns the first match, or returns null when
     * nothing matches.
     */
    public CustomFieldValue getCustomFieldValueObject(String value) {
        for (CustomFieldValue cf : custom_fields_values) {
            if (cf.getName().equals(value)) {
                return cf;
            }
        }
        return null;
    }

    /**
     * Same search as above but returns only the matched entry's value; null means either no match
     * or a match with a null value.
     */
    public String getCustomFieldValue(String value) {
        for (CustomFieldValue cf : custom_fields_values) {
            if (cf.getName().equals(value)) {
                return cf.getValue();
            }
        }
        return null;
    }

    /**
     * Wraps the full incident body under the "incident" key; if that outer put fails, the error is
     * printed and an empty object is returned.
     */
    public JSONObject serializeToJsonTag(JsonSerializable s) {
        JSONObject json = new JSONObject();
        try {
            json.put(INCIDENT_TAG, serializeToJson(s));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Builds a body that holds only the type ids, with "-1" standing in for a missing category or
     * subcategory so both keys are always present; for example, no subcategory gives
     * {"incident":{"incident_type_id":<category id>,"incident_sub_type_id":"-1"}}.
     */
    public JSONObject getJsonCategories(JsonSerializable s) {
        JSONObject jsonObject = new JSONObject();
        Incident incident = (Incident) s;
        JSONObject json = new JSONObject();
        try {
            json.put("incident_type_id",
                    incident.getCategory() != null
                            ? incident.getCategory().getId()
                            : "-1");
            json.put("incident_sub_type_id",
                    incident.getSubcategory() != null
                            ? incident.getSubcategory().getId()
                            : "-1");

            jsonObject.put("incident", json);
        } catch (JSONException e) {
            ErrorHandler.getInstance().log(TAG, e);
        }

        return jsonObject;
    }

    @Override
    public JSONObject serializeToJson(JsonSerializable s) throws JSONException {
        // Throws ClassCastException if s is not an Incident; values are read from s except the
        // custom-field, variable and attachment-id data further down.
        Incident incident = (Incident) s;
        JSONObject json = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so null fields such as id on a
            // new incident are left out of the body.
            json.put("id", incident.getId());
            json.put("name", incident.getName());
            json.put("description", incident.getDescription());

            json.put("number", incident.getNumber());
            // The state is written twice, under state_id here and under state a few lines below.
            json.put("state_id", incident.getState());
            json.put("priority", incident.getPriority());
            json.put(HREF_TAG, incident.getHref());
            json.put(IS_SERVICE_REQUEST_TAG,
                    incident.isServiceRequest());

            json.put(NO_PROCESS, incident.no_process);

            json.put("state", incident.getState());

            if (incident.getCategory() != null) {
                json.put("incident_type_id", incident.getCategory().getId());
            }

            if (incident.getSubcategory() != null) {
                json.put("incident_sub_type_id", incident.getSubcategory().getId());
            }

            json.put("due_at", incident.getDue_at());

            // Assignee
            if (incident.getAssignee() != null) {
                json.put(ASSIGNEE_ID_TAG, incident.getAssignee().getId());
            }

            // cc is sent only when it has at least one entry; an empty array is left out rather
            // than sent as [].
            if (incident.getCc() != null && incident.getCc().length > 0) {
                JSONArray ccJsonrray = new JSONArray();

                for (String s1 : incident.getCc()) {
                    ccJsonrray.put(s1);
                }

                json.put(CC_TAG, ccJsonrray);
            }

            // The requester goes out as a nested object built by its own serializer; requester_id
            // comes from elsewhere, as set below.
            if (incident.getRequester() != null) {
                json.put(REQUESTER_TAG, incident.getRequester()
                        .serializeToJson(incident.getRequester()));
            }

            // requester_id comes from the signed-in user's requester in LocalStorage, not from
            // this incident's requester; it is left out when there is no user, no requester or no
            // id.
            if (LocalStorage.getInstance().getAppState().getUser() != null
                    && LocalStorage.getInstance().getAppState().getUser()
                    .getRequester() != null) {
                String reuesterId = LocalStorage.getInstance().getAppState()
                        .getUser().getRequester().getId();

                if (reuesterId != null) {
                    json.put(Incident.REQUESTER_ID_TAG, reuesterId);
                }
            }

            // Site and department are each sent twice: first as a flat id only when that id is
            // non-null, then as a full nested object whenever the object exists.
            if (incident.getSite() != null && incident.getSite().getId() != null) {
                json.put(SITE_ID_TAG, incident.getSite().getId());
            }

            if (incident.getDepartment() != null
                    && incident.getDepartment().getId() != null) {
                json.put(DEPARTMENT_ID_TAG, incident.getDepartment().getId()
                );
            }

            if (incident.getSite() != null) {
                json.put(SITE_TAG, incident.getSite()
                        .serializeToJson(incident.getSite()));
            }

            if (incident.getDepartment() != null) {
                json.put(DEPARTMENT_TAG, incident.getDepartment()
                        .serializeToJson(incident.getDepartment()));
            }

            // Related incidents are serialized by calling this same method on each one, so their
            // own nested lists are included as well.
            if (incident.getIncidents() != null
                    && incident.getIncidents().length > 0) {
                JSONArray unknown = new JSONArray();

                for (Incident i : incident.getIncidents()) {
                    JSONObject o = i.serializeToJson(i);
                    unknown.put(o);
                }

                json.put(INCIDENTS_TAG, unknown);
            }

            if (incident.getProblem() != null) {
                json.put(PROBLEM_TAG, incident.getProblem()
                        .serializeToJson(incident.getProblem()));
            }

            if (incident.getChanges() != null
                    && incident.getChanges().length > 0) {
                JSONArray array = new JSONArray();

                for (Change change : incident.getChanges()) {
                    array.put(change.serializeToJson(change));
                }

                json.put(CHANGE_TAG, array);
            }

            // getAllAssets always returns an array, so only the length check matters here; the
            // three asset arrays go out together as one list under "assets".
            if (incident.getAllAssets() != null
                    && incident.getAllAssets().length > 0) {
                JSONArray unknown = new JSONArray();

                for (Asset a : incident.getAllAssets()) {
                    JSONObject j = a.serializeToJson(a);
                    unknown.put(j);
                }

                json.put(ASSET_TAG, unknown);
            }

            if (incident.getAttachments() != null
                    && incident.getAttachments().length > 0) {
                JSONArray array = new JSONArray();

                for (Attachment a : incident.getAttachments()) {
                    array.put(a.serializeToJson(a));
                }

                json.put(ATTACHMENT_TAG, array);
            }

            if (incident.getComments() != null
                    && incident.getComments().length > 0) {
                JSONArray array = new JSONArray();

                for (Comment a : incident.getComments()) {
                    array.put(a.serializeToJson(a));
                }

                json.put(COMMENTS_TAG, array);

            }

            // These last three blocks read jsonCustomFieldValues, jsonVariables and attachment_ids
            // from this object, not from s, so they only match when s is this.
            if (jsonCustomFieldValues != null) {
                json.put(CUSTOM_FIELDS_VALUES_ATTRIBUTES,
                        jsonCustomFieldValues);
            }

            if (jsonVariables != null) {
                json.put(VARIABLES_TAG, jsonVariables);
            }

            if ((this.attachment_ids != null) && (this.attachment_ids.size() > 0)) {
                JSONArray array = new JSONArray();
                for (String _temp : this.attachment_ids) {
                    array.put(_temp);
                }
                json.put(ATTACHMENT_ID_TAG, array);
            }
        } catch (JSONException e) {
            ErrorHandler.getInstance().log(TAG, e);
        }

        return json;
    }

    public Task[] getTasks() {
        return tasks;
    }

    public String getHref() {
        return href;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void getState(String state) {
        this.state = state;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public boolean isServiceRequest() {
        return is_service_request;
    }

    public boolean hasProcess() {
        return !no_process;
    }

    /**
     * Linear search of cc_groups by exact name; returns null when there are no groups or none
     * match.
     */
    public Group getCcGroup(String name) {
        if (cc_groups != null) {
            for (Group group : cc_groups) {
                if (group.getName().equals(name)) {
                    return group;
                }
            }
        }

        return null;
    }

    /**
     * True only when completed is exactly the string "true"; null or any other text, including
     * "TRUE", gives false.
     */
    public boolean isCompleted() {
        return (completed != null && completed.equals("true")) ? true : false;
    }

    public Group[] getCc_groups() {
        return cc_groups;
    }

    public void setCC_group(Group[] cc_groups) {
        this.cc_groups = cc_groups;
    }

    public RequestVariable[] getRequestVariables() {
        return request_variables;
    }

    public SLA[] getSLAViolations() {
        return sla_violations;
    }

    public Problem getProblem() {
        return problem;
    }

    public Asset[] getAssets() {
        return assets;
    }

    public Asset[] getOtherAssets() {
        return other_assets;
    }

    public Asset[] getMobilesAssets() {
        return mobiles;
    }

    /**
     * Joins assets, other_assets and mobiles in that order and treats a null array as empty, so
     * the result is never null; for example, lengths 2, null and 1 give a 3-element array with the
     * mobile at index 2.
     */
    public Asset[] getAllAssets() {
        int length_a = 0, length_o = 0, length_m = 0;

        if (assets != null) {
            length_a = assets.length;
        }

        if (other_assets != null) {
            length_o = other_assets.length;
        }

        if (mobiles != null) {
            length_m = mobiles.length;
        }

        Asset[] multi_assets = new Asset[length_a + length_o + length_m];

        if (assets != null) {
            System.arraycopy(assets, 0, multi_assets, 0, length_a);
        }

        if (other_assets != null) {
            System.arraycopy(other_assets, 0, multi_assets, length_a, length_o);
        }

        if (mobiles != null) {
            System.arraycopy(mobiles, 0, multi_assets, length_a + length_o, length_m);
        }

        return multi_assets;
    }

    public int getNumberOfComments() {
        return this.number_of_comments;
    }

    public String[] getCc() {
        return cc;
    }

    public Category getSubcategory() {
        return subcategory;
    }

    public void setSubCategory(Category subcategory) {
        this.subcategory = subcategory;
    }

    /**
     * Builds a minimal body that holds only the id and the closed state id, under the "incident"
     * key, with no other fields.
     */
    public static JSONObject getJsonClosedState(final String id) {
        JSONObject result = new JSONObject();
        JSONObject incident = new JSONObject();
        try {
            incident.put(ID_TAG, id);
            incident.put(STATE_ID_TAG, Constants.CLOSED_TAG);
            result.put(INCIDENT_TAG, incident);
        } catch (JSONException e) {
            ErrorHandler.getInstance().log(TAG, e);
        }
        return result;
    }

    @Override
    public String toString() {
        // For example, number "42" and name "Printer down" give "(#42) Printer down"; a null
        // number or name prints as "null".
        return "(#" + number + ") " + name;
    }

    /**
     * Stores obj in the field matching tag by casting it to that field's type, so a mismatched obj
     * throws ClassCastException; an unknown tag changes nothing and returns null. Each case
     * returns an UpdateObject of action UpdateIncident with the stored value, or with just the new
     * item for comments and attachments.
     */
    public UpdateObject updateField(Constants.IncidentUpdateType updateType, String tag, Object obj) {
        switch (tag) {
            case Incident.STATE_ID_TAG:
                this.state = (String) obj;
                return new UpdateObject(Constants.ActionType.UpdateIncident, updateType, Constants.ResponseType.Object, tag, this.state);
            case Incident.PRIORITY_TAG:
                this.priority = (String) obj;
                return new UpdateObject(Constants.ActionType.UpdateIncident, updateType, Constants.ResponseType.Object, tag, this.priority);
            case Incident.DUE_AT_TAG:
                this.due_at = (String) obj;
                return new UpdateObject(Constants.ActionType.UpdateIncident, updateType, Constants.ResponseType.Object, tag, this.due_at);
            case Incident.INCIDENT_TYPE_ID_TAG:
                this.category = (Category) obj;
                return new UpdateObject(Constants.ActionType.UpdateIncident, updateType, Constants.ResponseType.Object, tag, this.category);
            case Incident.INCIDENT_SUB_TYPE_ID_TAG:
                this.subcategory = (Category) obj;
                return new UpdateObject(Constants.ActionType.UpdateIncident, updateType, Constants.ResponseType.Object, tag, this.subcategory);
            case Incident.DEPARTMENT_ID_TAG:
                this.department = (Department) obj;
                return new UpdateObject(Constants.ActionType.UpdateIncident, updateType, Constants.ResponseType.Object, tag, this.department);
            case Incident.SITE_ID_TAG:
                this.site = (Site) obj;
                return new UpdateObject(Constants.ActionType.UpdateIncident, updateType, Constants.ResponseType.Object, tag, this.site);
            case Incident.ASSIGNEE_ID_TAG:
                this.assignee = (Group) obj;
                return new UpdateObject(Constants.ActionType.UpdateIncident, updateType, Constants.ResponseType.Object, tag, this.assignee);
            case Incident.REQUESTER_ID_TAG:
                this.requester = (Requester) obj;
                return new UpdateObject(Constants.ActionType.UpdateIncident, updateType, Constants.ResponseType.Object, tag, this.requester);
            case Incident.CC_TAG:
                // A null value clears the cc list; otherwise the field ends up pointing at the
                // caller's array itself, so later edits to that array show here.
                if (obj == null) {
                    this.cc = null;
                } else {
                    String[] temp = (String[]) obj;
                    this.cc = new String[temp.length];
                    this.cc = temp;
                }
                return new UpdateObject(Constants.ActionType.UpdateIncident, updateType, Constants.ResponseType.Object, tag, this.cc);
            // Appends one comment by growing the array; for example, with 2 comments and a count
            // of 2, the count becomes 3, the old 2 are copied and the new one lands at index 2; on
            // the first comment the array is just the single new one.
            case Incident.COMMENTS_TAG:
                Comment newComment = (Comment) obj;
                this.number_of_comments++;
                Comment[] singleComment = new Comment[]{newComment};
                Comment[] temp = new Comment[this.number_of_comments];
                if (this.number_of_comments > 1) {
                    System.arraycopy(this.comments, 0, temp, 0, this.comments.length);
                    System.arraycopy(singleComment, 0, temp, this.number_of_comments - 1, 1);
                    this.comments = temp;
                } else {
                    this.comments = singleComment;
                }
                return new UpdateObject(Constants.ActionType.UpdateIncident, updateType, Constants.ResponseType.Object, tag, newComment);
            // Appends one attachment; unlike comments, the new length comes from the array itself,
            // with null counting as 0, so with 1 existing attachment requiredLength is 2 and the
            // new one goes to index 1.
            case Incident.ATTACHMENT_TAG:
                Attachment newAttachment = (Attachment) obj;
                Attachment[] singleAttachment = new Attachment[]{newAttachment};
                int requiredLength = this.attachments != null ? this.attachments.length : 0;
                requiredLength += 1;

                Attachment[] temp1 = new Attachment[requiredLength];

                if (requiredLength > 1) {
                    System.arraycopy(this.attachments, 0, temp1, 0, this.attachments.length);
                    System.arraycopy(singleAttachment, 0, temp1, requiredLength - 1, 1);
                    this.attachments = temp1;
                } else {
                    this.attachments = singleAttachment;
                }

                return new UpdateObject(Constants.ActionType.UpdateIncident, updateType, Constants.ResponseType.Object, tag, newAttachment);
        }

        return null;
    }

    /**
     * Finds the field by name in the list set by setCustomFields, and the tag must match an entry
     * there. The current value is saved as the last value before any change, so even an argument
     * that is neither a Group nor a String still overwrites the last value while leaving the value
     * unchanged.
     */
    public UpdateObject updateCustomField(Constants.IncidentUpdateType updateType, String tag, Object object) {
        CustomFieldValue field = getCustomField(tag);
        field.setLastValue(field.getValue());
        // A Group sets both the stored value, which is its id, and the linked user.
        if (object instanceof Group) {
            field.setValue(((Group) object).getId());
            field.setUser((Group) object);
        }
        if ((object != null) && (object instanceof String)) {
            field.setValue((String) object);
        }
        return new UpdateObject(Constants.ActionType.UpdateIncident, updateType, Constants.ResponseType.Object, tag, field);
    }
}

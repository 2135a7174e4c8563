/*
 * Acts as the app-wide hub between screens and the network layer for help-desk incidents. Screens
 * register UpdateListeners and then call load or update methods. Updates are validated and applied
 * to the cached Model first, listeners get onUpdateLocal or onError at once, and then a request
 * goes out through VolleyManager. This object is VolleyManager's NetworkResponseListener, so
 * server replies come back through dataObjectArrived, dataArrayArrived and onError. Those
 * callbacks parse the JSON, store some results in the Model and notify listeners through
 * onUpdateServer or onError. The Model and the listener list are shared state that clearModel
 * resets.
 */
package com.ixlanor.helpdesk.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.ServiceDeskApplication;
import com.ixlanor.helpdesk.listener.NetworkResponseListener;
import com.ixlanor.helpdesk.listener.UpdateListener;
import com.ixlanor.helpdesk.model.AccountName;
import com.ixlanor.helpdesk.model.AppState;
import com.ixlanor.helpdesk.model.Attachable;
import com.ixlanor.helpdesk.model.Attachment;
import com.ixlanor.helpdesk.model.AttachmentId;
import com.ixlanor.helpdesk.model.Category;
import com.ixlanor.helpdesk.model.Comment;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Constants.ActionType;
import com.ixlanor.helpdesk.model.Constants.AppModeState;
import com.ixlanor.helpdesk.model.Constants.ErrorType;
import com.ixlanor.helpdesk.model.Constants.IncidentUpdateType;
import com.ixlanor.helpdesk.model.Constants.Priority;
import com.ixlanor.helpdesk.model.Constants.ResponseType;
import com.ixlanor.helpdesk.model.Credentials;
import com.ixlanor.helpdesk.model.CustomFieldValue;
import com.ixlanor.helpdesk.model.Department;
import com.ixlanor.helpdesk.model.Group;
import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.model.IncidentReport;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.model.Model;
import com.ixlanor.helpdesk.model.Notification;
import com.ixlanor.helpdesk.model.ResponseStringObject;
import com.ixlanor.helpdesk.model.Site;
import com.ixlanor.helpdesk.model.State;
import com.ixlanor.helpdesk.model.UpdateObject;
import com.ixlanor.helpdesk.model.User;
import com.ixlanor.helpdesk.model.ValueObject;
import com.ixlanor.helpdesk.utils.DialogUtils;
import com.ixlanor.helpdesk.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalStorage implements NetworkResponseListener {

    private static final String TAG = "LocalStorage";
    private VolleyManager mVolleyHelper;
    private Model mModel;
    /**
     * Created once with the singleton and never replaced, so the credentials loaded in the
     * constructor stay attached to it for the app's lifetime.
     */
    private final AppState mAppState = new AppState();
    /**
     * Iterated on every event while the firing methods also lock on the list object. clearModel
     * swaps in a new empty list, so listeners registered before that call stop receiving events.
     */
    private CopyOnWriteArrayList<UpdateListener> mUpdateListener = new CopyOnWriteArrayList<>();
    private volatile static LocalStorage instance;

    /**
     * Stored credentials are loaded before the network manager exists. This object is passed to
     * VolleyManager as its response listener, so every reply is routed back to the callbacks
     * below.
     */
    private LocalStorage() {
        mAppState.loadCredentials();
        mModel = new Model();
        mVolleyHelper = new VolleyManager(this);
    }

    /**
     * Lazily builds the single shared instance; the method lock keeps two threads from both
     * constructing it.
     */
    public static synchronized LocalStorage getInstance() {
        if (instance == null) {
            instance = new LocalStorage();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return mVolleyHelper.getRequestQueue();
    }

    public void cancelAllRequest() {
        // The filter accepts every request, so everything queued in the shared RequestQueue is
        // cancelled, unlike clearModel, which cancels only requests tagged with this object.
        mVolleyHelper.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    public AppState getAppState() {
        return mAppState;
    }

    public void addUpdateListener(UpdateListener listener) {
        synchronized (mUpdateListener) {
            mUpdateListener.add(listener);
        }
    }

    public void removeUpdateListener(UpdateListener listener) {
        synchronized (mUpdateListener) {
            mUpdateListener.remove(listener);
        }
    }

    /**
     * Listeners run on the caller's thread in registration order; onUpdateServer is the event used
     * for data that came from a server reply.
     */
    public void fireUpdateServerListener(UpdateObject updateObject) {
        synchronized (mUpdateListener) {
            for (UpdateListener listener : mUpdateListener) {
                listener.onUpdateServer(updateObject);
            }
        }
    }

    public void fireUpdateLocalListener(UpdateObject updateObject) {
        synchronized (mUpdateListener) {
            for (UpdateListener listener : mUpdateListener) {
                listener.onUpdateLocal(updateObject);
            }
        }
    }

    public void fireUpdateErrorListener(UpdateObject updateObject) {
        synchronized (mUpdateListener) {
            for (UpdateListener listener : mUpdateListener) {
                listener.onError(updateObject);
            }
        }
    }

    /**
     * Drops all cached data: a fresh Model replaces the old one, requests tagged with this object
     * are cancelled, and the listener list is replaced, so every screen has to call
     * addUpdateListener again afterwards.
     */
    public void clearModel() {
        mModel = new Model();
        mVolleyHelper.getRequestQueue().cancelAll(this);

        synchronized (mUpdateListener) {
            mUpdateListener = new CopyOnWriteArrayList<>();
        }
    }

    public void reloadIncident(String id) {
        mVolleyHelper.loadIncident(id);
    }

    /**
     * A cached incident is delivered synchronously through onUpdateServer. On a miss it is
     * requested instead, and the reply reaches listeners later through the GetIncident case of
     * dataObjectArrived, which also hands it to the Model.
     */
    public void getIncident(String id) {
        Incident incident = mModel.getIncident(id);

        if (incident != null) {
            fireUpdateServerListener(new UpdateObject(ActionType.GetIncident, null, ResponseType.Object, incident, null));
        } else {
            mVolleyHelper.loadIncident(id);
        }
    }

    /**
     * Wraps the single field in a map so that single-field and multi-field updates share one path.
     */
    public void updateIncident(String incidentId,
            ActionType actionType,
            IncidentUpdateType where,
            String fieldName,
            ValueObject value) {
        Map<String, ValueObject> fieldMap = new HashMap<>();
        fieldMap.put(fieldName, value);
        updateIncident(incidentId, actionType, where, fieldMap);
    }

    /**
     * For each field that asks for a local update, the value is validated and written to the
     * cached incident first. The server value of every field then goes into one {"incident":
     * {...}} body and one request. If any local update returns Error, the method returns before
     * sending, and fields processed earlier stay changed locally. HashMap iteration order decides
     * which fields those are.
     */
    public void updateIncident(String incidentId,
            ActionType actionType,
            IncidentUpdateType where,
            Map<String, ValueObject> fieldMap) {
        JSONObject jsonBody = new JSONObject();
        JSONObject fieldsJsonBody = new JSONObject();
        try {

            for (String fieldName : fieldMap.keySet()) {

                ValueObject value = fieldMap.get(fieldName);


                if (value.isUpdateLocal()) {
                    ResponseType responseType = updateLocalStorage(incidentId,
                            where,
                            fieldName,
                            value.getLocalValue());

                    if (responseType == ResponseType.Error) {
                        return;
                    }
                }


                // Fields that skip the local update are still sent to the server.
                fieldsJsonBody.put(fieldName, value.getServerValue());
            }

            jsonBody.put("incident", fieldsJsonBody);

            mVolleyHelper.updateIncidentRequest(incidentId, actionType, where, jsonBody, null);
        } catch (JSONException e) {
            // A JSON failure is only logged, so no request goes out, although local changes
            // already made remain.
            ErrorHandler.getInstance().log(TAG, e);
        }
    }

    public void createRequestItem(Incident incident, String item) {
        mVolleyHelper.createRequestItem(item,
                (incident.serializeToJsonTag(incident)));
    }

    public void createIncident(Incident incident) {
        mVolleyHelper.createIncident((incident.serializeToJsonTag(incident)));
    }

    /**
     * The incident must already be cached. The body is built first and the email list validated
     * next. Only a non-error result updates the cached cc list and cc groups, fires onUpdateLocal
     * and sends the request; otherwise listeners get onError.
     */
    public void updateCC(String incidentId,
            ActionType actionType,
            IncidentUpdateType where,
            String[] ccEmails,
            String[] ccGroupsJson) {
        Incident incident = mModel.getIncident(incidentId);
        JSONObject jsonBody = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject fieldsJsonBody = new JSONObject();


        for (String cc : ccEmails) {
            array.put(cc);
        }


        try {
            // An empty email array is sent as "cc_p": "" rather than as an empty "cc" array.
            if (array.length() > 0) {
                fieldsJsonBody.put("cc", array);
            } else {
                fieldsJsonBody.put("cc_p", "");
            }

            jsonBody.put("incident", fieldsJsonBody);
        } catch (JSONException e) {
            ErrorHandler.getInstance().log(TAG, e);
        }

        UpdateObject updateObject = incidentValidate(actionType, where, ccEmails, null);

        if (updateObject != null && updateObject.getResponseType() != ResponseType.Error) {
            incident.updateField(where, "cc", ccEmails);

            // if we have new cc group list then update local
            // otherwise clear the cc group list
            if (ccGroupsJson != null && ccGroupsJson.length > 0) {
                // Each entry is a JSON string, and one that doesn't deserialize to a Group leaves
                // a null slot, so the array keeps the input length. For example, two strings with
                // one unreadable give [group, null].
                Group[] ccGroups = new Group[ccGroupsJson.length];
                int i = 0;
                for (String groupJson : ccGroupsJson) {
                    JsonSerializable group = new Group().deserializeJson(groupJson);
                    ccGroups[i] =
                            group != null && group instanceof Group
                                    ? (Group) group
                                    : null;
                    ++i;
                }
                incident.setCC_group(ccGroups);
            } else {
                // Null or empty input clears the groups rather than keeping the previous ones.
                incident.setCC_group(new Group[] {
                });
            }

            fireUpdateLocalListener(updateObject);

            mVolleyHelper.updateIncidentRequest(incidentId, actionType, where, jsonBody, null);
        } else {
            fireUpdateErrorListener(updateObject);
        }
    }

    /**
     * A non-null group is what gets stored locally, while the server always receives fieldValue as
     * the value. Nothing is sent if the local update returns Error.
     */
    public void updateCustomFieldIncident(String incidentId,
            ActionType actionType,
            IncidentUpdateType where,
            String fieldName,
            String fieldValue,
            Group group) {
        ResponseType responseType = group != null
                ? updateLocalStorage(incidentId,
                where,
                fieldName,
                group) : updateLocalStorage(incidentId, where, fieldName, fieldValue);

        if (responseType == ResponseType.Error) {
            return;
        }

        JSONObject jsonBody = new JSONObject();
        JSONObject fieldsJsonBody = new JSONObject();
        JSONObject customFieldsJsonBody = new JSONObject();
        JSONObject customFieldJsonBody = new JSONObject();
        try {

            // Resulting shape: {"incident": {"custom_fields_values": {"custom_fields_value":
            // {"name": ..., "value": ...}}}}.
            customFieldJsonBody.put("name", fieldName);
            customFieldJsonBody.put("value", fieldValue);
            customFieldsJsonBody.put("custom_fields_value", customFieldJsonBody);
            fieldsJsonBody.put("custom_fields_values", customFieldsJsonBody);
            jsonBody.put("incident", fieldsJsonBody);
        } catch (JSONException e) {
            ErrorHandler.getInstance().log(TAG, e);
        }

        // Fires a second onUpdateLocal after the one already sent by updateLocalStorage, carrying
        // only the action and area.
        fireUpdateLocalListener(new UpdateObject(actionType, where));

        mVolleyHelper.updateIncidentRequest(incidentId, actionType, where, jsonBody, fieldName);
    }

    /**
     * The caller supplies the whole body. Nothing is validated or written to the cached incident
     * here; listeners just get onUpdateLocal before the request.
     */
    public void updateCategoryAndSubCategoryIncident(String incidentId,
            ActionType actionType,
            IncidentUpdateType where,
            JSONObject jsonBody) {

        fireUpdateLocalListener(new UpdateObject(actionType, where));

        mVolleyHelper.updateIncidentRequest(incidentId, actionType, where, jsonBody, null);
    }

    public void updateAttachment(Attachable attachable,
            ActionType actionType,
            IncidentUpdateType where) {
        // A serialization failure is only logged, so no request goes out and listeners hear
        // nothing.
        try {
            JSONObject jsonBody = attachable.serializeToJson(attachable);
            mVolleyHelper.updateIncidentAttachment(actionType, where, jsonBody);
        } catch (JSONException e) {
            ErrorHandler.getInstance().log(TAG, e);
        }
    }

    public void postComment(String incidentId,
            String body,
            List<String> attachments,
            boolean isPrivate) {

        mVolleyHelper.postComment(incidentId,
                Comment.createJsonComment(body, attachments, isPrivate));
    }

    public void deleteAttachment(ActionType actionType, String attachmentId) {
        mVolleyHelper.deleteAttachment(actionType, attachmentId);
    }

    /**
     * The incident must already be in the Model. The value is validated for the given area and
     * written to the cached incident only if validation returns Valid; custom fields go through
     * their CustomFieldValue. Listeners are told at once through onError or onUpdateLocal. The
     * response type is returned so callers can skip the server request on Error.
     */
    public ResponseType updateLocalStorage(String incidentId,
            IncidentUpdateType where,
            String fieldName,
            Object fieldValue) {
        UpdateObject updateObject;
        Incident incident = mModel.getIncident(incidentId);

        if (where == IncidentUpdateType.CustomField) {
            CustomFieldValue customFieldValue = incident.getCustomField(fieldName);
            updateObject = incidentValidate(ActionType.UpdateIncident,
                    where,
                    fieldValue,
                    customFieldValue);
            // A non-Valid validation result is kept as it is and reported below.
            if (updateObject.getResponseType() == ResponseType.Valid) {
                updateObject = incident.updateCustomField(where, fieldName, fieldValue);
            }
        } else {
            updateObject = incidentValidate(ActionType.UpdateIncident,
                    where,
                    fieldValue,
                    null);
            if (updateObject.getResponseType() == ResponseType.Valid) {
                updateObject = incident.updateField(where, fieldName, fieldValue);
            }
        }

        if (updateObject == null || updateObject.getResponseType() == ResponseType.Error) {
            // A null result from the incident's update method is turned into a generic update-fail
            // error so listeners always get an object.
            if (updateObject == null) {
                updateObject = new UpdateObject(ActionType.UpdateIncident,
                        where,
                        ResponseType.Error,
                        ServiceDeskApplication.getInstance()
                                .getApplicationContext()
                                .getString(R.string.error_message_update_fail),
                        ErrorType.update
                );
            }
            fireUpdateErrorListener(updateObject);
        } else {
            fireUpdateLocalListener(updateObject);
        }

        return updateObject.getResponseType();
    }


    /**
     * Writes a value straight back into the cached incident, with no validation and no listener
     * events.
     */
    public void rollbackLocalStorage(String incidentId,
            IncidentUpdateType where,
            String fieldName,
            Object fieldValue) {
        Incident incident = mModel.getIncident(incidentId);

        if (where == IncidentUpdateType.CustomField) {
            incident.updateCustomField(where, fieldName, fieldValue);
        } else {
            incident.updateField(where, fieldName, fieldValue);
        }
    }

    /**
     * Only custom fields, due dates and cc lists have validators; every other area gets a plain
     * UpdateIncident UpdateObject. updateLocalStorage passes a null customFieldValue for
     * non-custom areas, so the DueDate validator then receives a null name.
     */
    private UpdateObject incidentValidate(ActionType actionType,
            IncidentUpdateType where,
            Object fieldValue,
            CustomFieldValue customFieldValue) {
        switch (where) {
            case CustomField:
                return ValidationUtils.customFieldsValidation(actionType,
                        where,
                        customFieldValue,
                        fieldValue
                );
            case DueDate:
                return ValidationUtils.dueDateValidation(actionType,
                        where,
                        fieldValue,
                        customFieldValue != null ? customFieldValue.getName() : null
                );
            case CC:
                return ValidationUtils.ccEmailValidation(actionType,
                        where,
                        fieldValue
                );
        }
        return new UpdateObject(ActionType.UpdateIncident, where);
    }

    public Model getModel() {
        return mModel;
    }


    /**
     * Turns a single-object reply into a model object where the action and area call for one.
     * Every case ends with onUpdateServer, carrying that object (null for actions that only store
     * data or show a message) and the reply status. So cases that fire onError here, such as a
     * login without credentials or an unreadable incident, are still followed by an onUpdateServer
     * with a null object.
     */
    @Override
    public void dataObjectArrived(ActionType actionType,
            IncidentUpdateType where,
            JSONObject jsonObject,
            String status) {
        JsonSerializable jsonSerializable = null;

        switch (actionType) {
            case GetAccountName:
                jsonSerializable = new AccountName().deserializeJson(jsonObject.toString());
                break;
            case Login:
                // On login the app moves to resource loading, and the saved credentials have their
                // authentication flag cleared and are saved again. User, account and resolution
                // data are parsed from the reply, and then the remaining resources are requested.
                getAppState().setAppModeState(AppModeState.LoadingResources);

                Credentials credentials = LocalStorage.getInstance()
                        .getAppState()
                        .getCredentials();

                if (credentials != null) {
                    credentials.setAuthentication(false);
                    LocalStorage.getInstance().getAppState().saveCredentials(credentials);
                    mModel.parseUserInfo(jsonObject);
                    mModel.parseAccountInfo(jsonObject);
                    mModel.parseResolveResolutions(jsonObject);

                    loadResources();

                } else {
                    fireUpdateErrorListener(new UpdateObject(actionType,
                            where,
                            ResponseType.Error,
                            ServiceDeskApplication.getInstance()
                                    .getApplicationContext()
                                    .getString(R.string.error_message_unknown),
                            ErrorType.LoginFail
                    ));
                }
                break;
            case CreateRequestItem:
                // Only the RequestItem area means the item itself was created; the attachment
                // areas carry an Attachment or AttachmentId payload instead.
                if (where == IncidentUpdateType.RequestItem) {
                    ErrorHandler.getInstance()
                            .showToast(ServiceDeskApplication.getInstance()
                                    .getApplicationContext()
                                    .getString(R.string.request_create_message));

                    ServiceDeskApplication.getInstance().sendEventGoogleAnalytics(
                            "New request item",
                            "Catalog Item",
                            "Create",
                            ""
                    );
                } else if (where == IncidentUpdateType.VariableAttachment || where
                        == IncidentUpdateType.RequestItemAttachment) {
                    jsonSerializable = new Attachment().deserializeJson(jsonObject.toString());
                } else if (where == IncidentUpdateType.DeleteAttachment) {
                    jsonSerializable = new AttachmentId().deserializeJson(jsonObject.toString());
                }

                break;
            case CreateIncident:

                // A null area marks the incident itself being created, which shows the
                // confirmation toast and logs an analytics event.
                if (where == null) {
                    ErrorHandler.getInstance()
                            .showToast(ServiceDeskApplication.getInstance()
                                    .getApplicationContext()
                                    .getString(R.string.message_incident_created));

                    ServiceDeskApplication.getInstance().sendEventGoogleAnalytics(
                            "New Incident",
                            "Incident",
                            "Create",
                            ""
                    );
                }

                if (where == IncidentUpdateType.DeleteAttachment) {
                    jsonSerializable = new AttachmentId().deserializeJson(jsonObject.toString());
                }
                break;
            case GetIncident:

                jsonSerializable = new Incident().deserializeJson(jsonObject.toString());

                // A parsed incident goes to mModel.updateIncident; a null parse result is reported
                // as a serialization error.
                if (jsonSerializable != null) {
                    mModel.updateIncident((Incident) jsonSerializable);
                } else {
                    fireUpdateErrorListener(new UpdateObject(actionType,
                            where,
                            ResponseType.Error,
                            ServiceDeskApplication.getInstance()
                                    .getApplicationContext()
                                    .getString(R.string.error_message_general),
                            ErrorType.serializable
                    ));
                }
                break;
            case UploadParameters:
                mModel.parseUploadParameters(jsonObject);
                break;
            case Group:
                jsonSerializable = new Group().deserializeJson(jsonObject.toString());
                break;
            case User:
                jsonSerializable = new User().deserializeJson(jsonObject.toString());
                break;
            case UpdateNotificationsAsSeen:
                jsonSerializable =
                        new ResponseStringObject().deserializeJson(jsonObject.toString());
                break;
            case UpdateIncident:
                // Areas not listed here leave the object null.
                switch (where) {
                    case Comment:
                        jsonSerializable = new Comment().deserializeJson(jsonObject.toString());
                        break;
                    case DeleteAttachment:
                        jsonSerializable =
                                new AttachmentId().deserializeJson(jsonObject.toString());
                        break;
                    case VariableAttachment:
                    case IncidentAttachment:
                    case CommentAttachment:
                        jsonSerializable = new Attachment().deserializeJson(jsonObject.toString());
                        break;
                }
                break;
            case SendFeedback:
                ErrorHandler.getInstance()
                        .showToast(ServiceDeskApplication.getInstance()
                                .getApplicationContext()
                                .getString(R.string.message_feedback_send));
                break;
        }

        fireUpdateServerListener(new UpdateObject(actionType,
                where,
                ResponseType.Object,
                jsonSerializable,
                status
        ));
    }

    public void loadResources() {
        mVolleyHelper.loadResources();
    }

    /**
     * Parses list replies. Incident reports, categories, sites, departments and states are stored
     * in the Model, while groups are only passed on. Listeners always get onUpdateServer with the
     * list, which stays empty for actions not handled here.
     */
    @Override
    public void dataArrayArrived(ActionType actionType,
            IncidentUpdateType where,
            JSONArray jsonArray,
            String status) {

        List<JsonSerializable> dataList = new ArrayList<>();
        switch (actionType) {
            case IncidentsReport:
                dataList = new IncidentReport().deserializeJsonArray(jsonArray);
                mModel.setIncidentReport(dataList);
                break;
            case Groups:
                dataList = new Group().deserializeJsonArray(jsonArray);
                break;
            case Categories:
                dataList = new Category().deserializeJsonArray(jsonArray);
                mModel.setCategories(dataList);
                break;
            case Sites:
                dataList = new Site().deserializeJsonArray(jsonArray);
                mModel.setSites(dataList);
                break;
            case Departments:
                dataList = new Department().deserializeJsonArray(jsonArray);
                mModel.setDepartments(dataList);
                break;
            case States:
                try {
                    // Only states whose archived text equals "false" in any letter case are kept
                    // (e.g. "FALSE" is kept, "true" dropped), but every state, archived or not, is
                    // checked for the Closed key.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject current = (JSONObject) jsonArray.get(i);
                        State state = (State) new State().deserializeJson(current.toString());
                        if (state.getArchived().toLowerCase().equals("false")) {
                            dataList.add(state);
                        }

                        // Save the tag of "Closed" state
                        if (state.getOriginal_key() != null && state.getOriginal_key()
                                .equalsIgnoreCase("Closed")) {
                            // The static Constants.CLOSED_TAG takes the id of the last state whose
                            // original key matches "Closed" ignoring case. It is never cleared
                            // here, so a value from an earlier load survives if a later list has
                            // no such state.
                            Constants.CLOSED_TAG = state.getId();
                        }

                    }


                    if (Constants.CLOSED_TAG == null) {
                        ErrorHandler.getInstance()
                                .log(TAG, "Closed tag not found in itsm state table!");
                    }

                    mModel.setStates(dataList);
                } catch (JSONException e) {
                    // On a parse error the states are not stored and a LoginFail error is fired,
                    // yet the list built so far is still sent to onUpdateServer below.
                    ErrorHandler.getInstance().log(TAG, e);
                    fireUpdateErrorListener(new UpdateObject(actionType,
                            where,
                            ResponseType.Error,
                            ServiceDeskApplication.getInstance()
                                    .getApplicationContext()
                                    .getString(R.string.error_message_unknown),
                            ErrorType.LoginFail
                    ));
                }
                break;
        }

        fireUpdateServerListener(new UpdateObject(actionType, where, ResponseType.List, dataList));
    }

    @Override
    public void onError(ActionType actionType,
            IncidentUpdateType where,
            ErrorType errorType,
            String errorMessage,
            int statusCode, String status) {

        // if we don't have special update message let's show default update message
        if (actionType == ActionType.UpdateIncident && TextUtils.isEmpty(errorMessage)) {
            errorMessage = ServiceDeskApplication.getInstance()
                    .getApplicationContext()
                    .getString(R.string.error_message_update_fail);
        }

        // Network failures reach listeners as error UpdateObjects that also carry the HTTP status
        // code and status text.
        fireUpdateErrorListener(new UpdateObject(actionType,
                where,
                ResponseType.Error,
                errorMessage,
                errorType,
                statusCode, status
        ));
    }

    public void getGroup(String groupId) {
        mVolleyHelper.loadGroup(groupId);
    }

    public void validateCredentials(Credentials credentials) {
        mVolleyHelper.validateCredentials(credentials);
    }

    public void createFeedback(String message) {
        JSONObject jsonBody = new JSONObject();

        try {
            JSONObject feedbackBody = new JSONObject();
            feedbackBody.put("body", message);
            jsonBody.put("feedback", feedbackBody);
        } catch (JSONException e) {
            // A JSON failure is only logged, and the request is still sent with whatever body was
            // built.
            ErrorHandler.getInstance().log(TAG, e.getMessage(), e);
        }

        mVolleyHelper.createFeedback(ActionType.SendFeedback, jsonBody);
    }

    public void updateCategory(String incidentId, Category category) {
        // -1 is sent when the user sets category as None
        String id = category != null ? category.getId() : "-1";
        // Changing the category always sends the subcategory as "-1" with a null object too, so
        // both fields go through updateIncident in one request.
        Map<String, ValueObject> values = new HashMap<>();
        values.put("incident_type_id", new ValueObject(category, id));
        // Reset subcategory
        values.put("incident_sub_type_id", new ValueObject(null, "-1"));
        LocalStorage.getInstance()
                .updateIncident(incidentId,
                        ActionType.UpdateIncident,
                        IncidentUpdateType.Category,
                        values
                );
    }

    /**
     * category.getId() is read unconditionally, so category must not be null even when subCategory
     * is.
     */
    public void updateSubCategory(String incidentId, Category category, Category subCategory) {
        // -1 is sent when the user sets subcategory as None
        String id = subCategory != null ? subCategory.getId() : "-1";
        Map<String, ValueObject> values = new HashMap<>();
        // We need to put category into the request to update
        values.put("incident_type_id", new ValueObject(category, category.getId()));
        values.put("incident_sub_type_id", new ValueObject(subCategory, id));
        LocalStorage.getInstance()
                .updateIncident(incidentId,
                        ActionType.UpdateIncident,
                        IncidentUpdateType.Category,
                        values
                );
    }

    /**
     * Negative selections are clamped to 0 before the enum lookup, e.g. -1 becomes
     * Priority.values()[0]. The value pairs the enum's name with its numeric id as a string.
     */
    public void updatePriority(String incidentId, int prioritySelected) {
        if (prioritySelected < 0) {
            prioritySelected = 0;
        }

        Priority priority = Priority.values()[prioritySelected];
        int priorityId = priority.getId();
        ValueObject valueObject = new ValueObject(priority.name(), Integer.toString(priorityId));
        updateIncident(incidentId,
                ActionType.UpdateIncident,
                IncidentUpdateType.Priority,
                "priority",
                valueObject
        );

    }

    /**
     * -1 means no department, sent as "-1" with a null department. Any other value indexes the
     * Model's department list and must lie within it.
     */
    public void updateDepartment(String incidentId, int departmentSelected) {
        Department department = null;
        String departmentId = "-1";

        if (departmentSelected != -1) {
            department = (Department) mModel.getDepartments().get(departmentSelected);
            departmentId = department.getId();
        }

        ValueObject valueObject = new ValueObject(department, departmentId);
        updateIncident(incidentId,
                ActionType.UpdateIncident,
                IncidentUpdateType.Department,
                "department_id",
                valueObject
        );
    }

    /**
     * -1 means no site, sent as "-1" with a null site. Any other value indexes the Model's site
     * list.
     */
    public void updateSite(String incidentId, int siteSelected) {
        Site site = null;
        String siteId = "-1";

        if (siteSelected != -1) {
            site = (Site) mModel.getSites().get(siteSelected);
            siteId = site.getId();
        }

        ValueObject valueObject = new ValueObject(site, siteId);
        updateIncident(incidentId,
                ActionType.UpdateIncident,
                IncidentUpdateType.Site,
                "site_id",
                valueObject
        );
    }

    /**
     * stateSelected indexes the Model's state list, and a "Resolved" state must exist. Picking the
     * state whose value matches it opens the resolve dialog instead of sending an update, so
     * context must be an Activity. Nothing happens if the incident is already resolved. Any other
     * state is sent as state_id.
     */
    public void updateState(Context context, String incidentId, int stateSelected) {
        Incident incident = mModel.getIncident(incidentId);
        State incidentOriginalResolvedState = mModel.getStateByKey("Resolved");
        State currentState = (State) mModel.getStates().get(stateSelected);

        if (currentState.getValue().equals(incidentOriginalResolvedState.getValue())) {
            if (!incident.getState().equals(incidentOriginalResolvedState.getValue())) {
                DialogUtils.openResolveDialog((Activity) context,
                        incident.getId(),
                        incident.getNumber(),
                        incident.getName()
                );
            }
        } else {

            ValueObject valueObject = new ValueObject(currentState.getValue(),
                    currentState.getId());
            updateIncident(incidentId,
                    ActionType.UpdateIncident,
                    IncidentUpdateType.State,
                    "state_id",
                    valueObject
            );
        }
    }

    public boolean isMissingResources() {
        return mModel.isMissingResources();
    }

    /**
     * These calls go straight to VolleyManager; their replies come back through the callbacks
     * above.
     */
    public void getAccountNameByEmail(final String email) {
        mVolleyHelper.getAccountNameByEmail(email);
    }

    public void updateNotificationsCount() {
        mVolleyHelper.updateNotificationsCount();
    }

    public void updateNotificationsAsSeen() {
        mVolleyHelper.updateNotificationsAsSeen();
    }

    public void updateNotificationsAsRead(Notification notification) {
        mVolleyHelper.updateNotificationsAsRead(notification);
    }
}

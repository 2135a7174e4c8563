/*
 * Builds REST requests against Constants.SERVER_URL and sends every result back to a single
 * NetworkResponseListener. Each public method composes a URL, wraps it in one of the project's
 * request classes, and attaches a success listener and a VolleyErrorResponse. Both listeners carry
 * the same ActionType and, where given, an IncidentUpdateType and custom field name, so the
 * callback can match a reply to its request. Success listeners forward JSON arrays, JSON objects
 * or wrapped strings to the callback. The error listener turns a VolleyError into a user-facing
 * message and error type. All inner listeners read the one shared mCallback field at the moment a
 * response arrives.
 */
package com.ixlanor.helpdesk.manager;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.ServiceDeskApplication;
import com.ixlanor.helpdesk.listener.NetworkResponseListener;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Constants.ActionType;
import com.ixlanor.helpdesk.model.Constants.ErrorType;
import com.ixlanor.helpdesk.model.Constants.IncidentUpdateType;
import com.ixlanor.helpdesk.model.Credentials;
import com.ixlanor.helpdesk.model.Notification;
import com.ixlanor.helpdesk.network.AutoArrayRequest;
import com.ixlanor.helpdesk.network.AutoJsonObjectRequest;
import com.ixlanor.helpdesk.network.CustomRetryPolicy;
import com.ixlanor.helpdesk.network.NoCredentialsRequest;
import com.ixlanor.helpdesk.network.RegularRequest;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyManager {
    /**
     * Tag passed to ErrorHandler when logging JSON and Volley failures from the inner listeners.
     */
    private static final String TAG = VolleyManager.class.getSimpleName();

    /**
     * Created once in the constructor, so each manager instance owns a separate Volley queue.
     */
    private RequestQueue mRequestQueue;
    /**
     * Read by all four inner listener classes when a response arrives. The object and error
     * listeners report a null value, while the array and string listeners drop the response
     * without a report.
     */
    private NetworkResponseListener mCallback;

    /**
     * @param requestListener - implemented from NetworkResponseListener class
     */
    public VolleyManager(NetworkResponseListener requestListener) {
        this.mCallback = requestListener;

        // Built from the application context rather than a caller's context, so the queue's
        // lifetime does not depend on any screen.
        mRequestQueue = Volley.newRequestQueue(ServiceDeskApplication.getInstance().getApplicationContext());
    }

    /**
     * Gives callers this instance's queue, for example to cancel requests. Notification count
     * requests go to a different queue and are not reachable through it.
     */
    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Queues six independent requests at once. Their replies can arrive in any order and are told
     * apart only by ActionType. Groups are not loaded here; call loadGroups separately.
     */
    public void loadResources() {
        loadIncidentReport();
        getUploadParameters("Incident");
        loadStates();
        loadCategories();
        loadSites();
        loadDepartments();
    }

    public void loadIncidentReport() {
        String restAddress = Constants.SERVER_URL + "/custom.json?context=incidents";
		// Array requests take no HTTP method argument, and their success listener always passes a
		// null update type.
		AutoArrayRequest jsArrayRequest = new AutoArrayRequest(
				restAddress,
				new ArrayResponseListener(Constants.ActionType.IncidentsReport, null),
                new VolleyErrorResponse(Constants.ActionType.IncidentsReport, null, null, restAddress)
        );
        mRequestQueue.add(jsArrayRequest);
	}

    /**
     * Not part of loadResources, so group data is fetched only when a caller asks for it.
     */
    public void loadGroups() {
        String restAddress = Constants.SERVER_URL + "/groups/group_list.json";
        AutoArrayRequest jsArrayRequest = new AutoArrayRequest(
                restAddress,
                new ArrayResponseListener(Constants.ActionType.Groups, null),
                new VolleyErrorResponse(Constants.ActionType.Groups, null, null, restAddress)
        );
        mRequestQueue.add(jsArrayRequest);
    }

    public void loadStates() {
        String restAddress = Constants.SERVER_URL + "/itsm_states.json";
        AutoArrayRequest jsArrayRequest = new AutoArrayRequest(
                restAddress,
                new ArrayResponseListener(Constants.ActionType.States, null),
                new VolleyErrorResponse(Constants.ActionType.States, null, null, restAddress)
        );
        mRequestQueue.add(jsArrayRequest);
    }

    public void loadCategories() {
        String restAddress = Constants.SERVER_URL + "/incident_types/category_list.json";
        AutoArrayRequest jsArrayRequest = new AutoArrayRequest(
                restAddress,
                new ArrayResponseListener(Constants.ActionType.Categories, null),
                new VolleyErrorResponse(Constants.ActionType.Categories, null, null, restAddress)
        );
        mRequestQueue.add(jsArrayRequest);
    }

    public void loadSites() {
        String restAddress = Constants.SERVER_URL + "/sites.json";
        AutoArrayRequest jsArrayRequest = new AutoArrayRequest(
                restAddress,
                new ArrayResponseListener(Constants.ActionType.Sites, null),
                new VolleyErrorResponse(Constants.ActionType.Sites, null, null, restAddress)
        );
        mRequestQueue.add(jsArrayRequest);
    }

    public void loadDepartments() {
        String restAddress = Constants.SERVER_URL + "/departments.json";
        AutoArrayRequest jsArrayRequest = new AutoArrayRequest(
                restAddress,
                new ArrayResponseListener(Constants.ActionType.Departments, null),
                new VolleyErrorResponse(Constants.ActionType.Departments, null, null, restAddress)
        );
        mRequestQueue.add(jsArrayRequest);
    }

    /**
     * userId is concatenated into the path without encoding, so "42" gives SERVER_URL +
     * "/users/42.json". A null id becomes the literal text "null".
     */
    public void loadUser(String userId) {
        String restAddress = Constants.SERVER_URL + "/users/" + userId + ".json";
        AutoJsonObjectRequest jsObjectRequest = new AutoJsonObjectRequest(Request.Method.GET,
                restAddress,
                null,
                new ObjectResponseListener(Constants.ActionType.User, null, null),
                new VolleyErrorResponse(Constants.ActionType.User, null, null, restAddress)
        );
        mRequestQueue.add(jsObjectRequest);
    }

    /**
     * groupId goes into the path unencoded, the same way as in loadUser.
     */
    public void loadGroup(String groupId) {
        String restAddress = Constants.SERVER_URL + "/groups/" + groupId + ".json";
        AutoJsonObjectRequest jsObjectRequest = new AutoJsonObjectRequest(Request.Method.GET,
                restAddress,
                null,
                new ObjectResponseListener(Constants.ActionType.Group, null, null),
                new VolleyErrorResponse(Constants.ActionType.Group, null, null, restAddress)
        );
        mRequestQueue.add(jsObjectRequest);
    }

    // get full incident by Id
    public void loadIncident(String incidentId) {
        // The layout=long query asks for the full incident, which the GetIncident callback
        // receives as one JSON object.
        String restAddress = Constants.SERVER_URL + "/incidents/" + incidentId + ".json?layout=long";
        AutoJsonObjectRequest jsObjectRequest = new AutoJsonObjectRequest(Request.Method.GET,
                restAddress,
                null,
                new ObjectResponseListener(Constants.ActionType.GetIncident, null, null),
                new VolleyErrorResponse(Constants.ActionType.GetIncident, null, null, restAddress)
        );
        mRequestQueue.add(jsObjectRequest);
    }

    // update incident
    public void updateIncidentRequest(String incidentId, Constants.ActionType actionType, Constants.IncidentUpdateType incidentUpdateType, JSONObject jsonObject, String customFieldName) {
        String restAddress = Constants.SERVER_URL + "/incidents/" + incidentId + ".json?add_callbacks=true";

        AutoJsonObjectRequest jsObjectRequest = new AutoJsonObjectRequest(Request.Method.PUT,
                restAddress,
                jsonObject,
                new ObjectResponseListener(actionType, incidentUpdateType, customFieldName),
                new VolleyErrorResponse(actionType, incidentUpdateType, customFieldName, restAddress)
        );
        mRequestQueue.add(jsObjectRequest);
    }

    // update incident attachments
    public void updateIncidentAttachment(Constants.ActionType actionType, Constants.IncidentUpdateType incidentUpdateType, JSONObject jsonObject) {
        // type=1 - POST
        String restAddress = Constants.SERVER_URL + "/attachments.json?add_callbacks=true";

        // Sent as a POST whose target comes only from the JSON body, because the URL carries no
        // incident id.
        AutoJsonObjectRequest jsObjectRequest = new AutoJsonObjectRequest(Request.Method.POST,
                restAddress,
                jsonObject,
                new ObjectResponseListener(actionType, incidentUpdateType, null),
                new VolleyErrorResponse(actionType, incidentUpdateType, null, restAddress)
        );
        mRequestQueue.add(jsObjectRequest);
    }

    // create incident
    public void createIncident(JSONObject jsonObject) {
        String restAddress = Constants.SERVER_URL + "/incidents.json?add_callbacks=true";
        AutoJsonObjectRequest jsObjectRequest = new AutoJsonObjectRequest(Request.Method.POST,
                restAddress,
                jsonObject,
                new ObjectResponseListener(Constants.ActionType.CreateIncident, null, null),
                new VolleyErrorResponse(Constants.ActionType.CreateIncident, null, null, restAddress)
        );
        mRequestQueue.add(jsObjectRequest);
    }

    // create catalog request item
    public void createRequestItem(String catalogItemId, JSONObject jsonObject) {
        // catalogItemId is placed into the path unencoded. The reply is tagged with update type
        // RequestItem, so the callback can separate it from ordinary incident creation.
        String restAddress = Constants.SERVER_URL + "/catalog_items/" + catalogItemId + "/service_requests.json?add_callbacks=true";
        AutoJsonObjectRequest jsObjectRequest = new AutoJsonObjectRequest(Request.Method.POST,
                restAddress,
                jsonObject,
                new ObjectResponseListener(Constants.ActionType.CreateRequestItem, Constants.IncidentUpdateType.RequestItem, null),
                new VolleyErrorResponse(Constants.ActionType.CreateRequestItem, Constants.IncidentUpdateType.RequestItem, null, restAddress)
        );
        mRequestQueue.add(jsObjectRequest);
    }

    // post comment to incident
    public void postComment(String incidentId, JSONObject jsonObject) {
        // Reported as UpdateIncident with update type Comment, so the callback handles new
        // comments through the same path as other incident updates.
        String restAddress = Constants.SERVER_URL + "/incidents/" + incidentId + "/comments.json?add_callbacks=true";
        AutoJsonObjectRequest jsObjectRequest = new AutoJsonObjectRequest(Request.Method.POST,
                restAddress,
                jsonObject,
                new ObjectResponseListener(Constants.ActionType.UpdateIncident, Constants.IncidentUpdateType.Comment, null),
                new VolleyErrorResponse(Constants.ActionType.UpdateIncident, Constants.IncidentUpdateType.Comment, null, restAddress)
        );
        mRequestQueue.add(jsObjectRequest);
    }

    // validate user credentials by getting info
    public void validateCredentials(Credentials credentials) {
        String restAddress = Constants.SERVER_URL + "/info.json?get=current_user,current_account,resolve_resolutions";
        // Unlike the other object requests, this one carries the supplied credentials and a
        // CustomRetryPolicy built with zero arguments. The reply comes back under
        // ActionType.Login.
        AutoJsonObjectRequest jsObjectRequest = new AutoJsonObjectRequest(Request.Method.GET,
                restAddress,
                null,
                new ObjectResponseListener(Constants.ActionType.Login, null, null),
                new VolleyErrorResponse(Constants.ActionType.Login, null, null, restAddress),
                credentials,
                new CustomRetryPolicy(0, 0)
        );
        mRequestQueue.add(jsObjectRequest);
    }

    // get direct upload parameters
    public void getUploadParameters(String attachmentType) {
        // attachmentType is appended to the query unencoded. loadResources passes "Incident".
        String restAddress = Constants.SERVER_URL + "/attachments/direct_upload_parameters?attachable_type=" + attachmentType;
        AutoJsonObjectRequest jsObjectRequest = new AutoJsonObjectRequest(Request.Method.GET,
                restAddress,
                null,
                new ObjectResponseListener(Constants.ActionType.UploadParameters, null, null),
                new VolleyErrorResponse(Constants.ActionType.UploadParameters, null, null, restAddress)
        );
        mRequestQueue.add(jsObjectRequest);
    }

    public void deleteAttachment(Constants.ActionType actionType, String attachementId) {
        // The DELETE reply is tagged with update type DeleteAttachment, while the caller still
        // chooses the ActionType.
        String restAddress = Constants.SERVER_URL + "/attachments/" + attachementId + ".json?add_callbacks=true";
        AutoJsonObjectRequest jsObjectRequest = new AutoJsonObjectRequest(Request.Method.DELETE,
                restAddress,
                null,
                new ObjectResponseListener(actionType, Constants.IncidentUpdateType.DeleteAttachment, null),
                new VolleyErrorResponse(actionType, Constants.IncidentUpdateType.DeleteAttachment, null, restAddress)
        );
        mRequestQueue.add(jsObjectRequest);
    }

    public void createFeedback(Constants.ActionType actionType, JSONObject jsonObject) {
        // Unlike the other endpoints, this path has no .json suffix. The caller supplies the
        // ActionType used for both replies.
        String restAddress = Constants.SERVER_URL + "/feedback";
        AutoJsonObjectRequest jsObjectRequest = new AutoJsonObjectRequest(Request.Method.POST,
                restAddress,
                jsonObject,
                new ObjectResponseListener(actionType, null, null),
                new VolleyErrorResponse(actionType, null, null, restAddress)
        );
        mRequestQueue.add(jsObjectRequest);
    }

    // get account name by user email
    public void getAccountNameByEmail(String userEmail) {
        String restAddress = Constants.SERVER_URL + "/accounts/1" + ".json?" + "email=" + URLEncoder.encode(userEmail);
        NoCredentialsRequest noCredentialsRequest = new NoCredentialsRequest(Request.Method.GET,
                restAddress,
                new RegularResponseListener(Constants.ActionType.GetAccountName),
                new VolleyErrorResponse(Constants.ActionType.GetAccountName, null, null, restAddress)
        );
        mRequestQueue.add(noCredentialsRequest);
    }

    public void updateNotificationsCount() {
        String restAddress = Constants.SERVER_URL + "/notifications.json";
        AutoArrayRequest jsArrayRequest = new AutoArrayRequest(
                restAddress,
                new ArrayResponseListener(Constants.ActionType.UpdateNotificationsCount, null),
                new VolleyErrorResponse(Constants.ActionType.UpdateNotificationsCount, null, null, restAddress)
        );
        // Enqueued on LocalStorage's shared queue instead of mRequestQueue, so this request does
        // not go through this instance's queue.
        LocalStorage.getInstance().getRequestQueue().add(jsArrayRequest);
    }

    public void updateNotificationsAsSeen() {
        String restAddress = Constants.SERVER_URL + "/notifications/update_all.json?" + "attr=is_seen";
        // A POST with no body argument. RegularResponseListener hands the string reply to the
        // callback wrapped in a JSON object.
        RegularRequest regularRequest = new RegularRequest(Request.Method.POST,
                restAddress,
                new RegularResponseListener(Constants.ActionType.UpdateNotificationsAsSeen),
                new VolleyErrorResponse(Constants.ActionType.UpdateNotificationsAsSeen, null, null, restAddress)
        );
        mRequestQueue.add(regularRequest);
    }

    public void updateNotificationsAsRead(Notification notification) {
        String restAddress = Constants.SERVER_URL + "/notifications/" + notification.getId() + ".json";
        // The PUT body comes from notification.getIsReadJsonObject(). notification must be
        // non-null, since getId() is called while the URL is built.
        AutoJsonObjectRequest jsObjectRequest = new AutoJsonObjectRequest(Request.Method.PUT,
                restAddress,
                notification.getIsReadJsonObject(),
                new ObjectResponseListener(Constants.ActionType.UpdateNotificationAsRead, null, null),
                new VolleyErrorResponse(Constants.ActionType.UpdateNotificationAsRead, null, null, restAddress)
        );
        mRequestQueue.add(jsObjectRequest);
    }

    /**
     * Passes array responses straight to dataArrayArrived with a null custom field name. When
     * mCallback is null, the response is discarded without a report.
     */
    private class ArrayResponseListener implements Listener<JSONArray> {
        private final ActionType mType;
        private final IncidentUpdateType mUpdateType;

        private ArrayResponseListener(ActionType type, IncidentUpdateType updateType) {
            this.mType = type;
            this.mUpdateType = updateType;
        }

        @Override
        public void onResponse(JSONArray response) {
            if (mCallback != null) {
                mCallback.dataArrayArrived(mType, mUpdateType, response, null);
            }
        }
    }

    private class RegularResponseListener implements Listener<String> {
        private ActionType mType;

        private RegularResponseListener(ActionType type) {
            this.mType = type;
        }

        @Override
        public void onResponse(String response) {
            if (mCallback != null) {
                // Wraps the raw string as {"response": text}, so string replies reach the callback
                // through the same dataObjectArrived path as JSON objects.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("response", response);
                    mCallback.dataObjectArrived(mType, null, jsonObject, null);
                } catch (JSONException e) {
                    // If the wrap fails, it is only logged and the callback gets nothing for this
                    // request.
                    ErrorHandler.getInstance().log(TAG, e);
                }
            }
        }
    }

    /**
     * Carries the tags that dataObjectArrived needs to route the reply. A missing callback is
     * reported, not silently ignored.
     */
    private class ObjectResponseListener implements Listener<JSONObject> {
        private ActionType mType;
        private IncidentUpdateType mUpdateType;
        private String mCustomFieldName;

        private ObjectResponseListener(ActionType type, IncidentUpdateType updateType, String customFieldName) {
            this.mType = type;
            this.mUpdateType = updateType;
            this.mCustomFieldName = customFieldName;
        }

        @Override
        public void onResponse(JSONObject response) {
            if (mCallback != null) {
                mCallback.dataObjectArrived(mType, mUpdateType, response, mCustomFieldName);
            } else {
                ErrorHandler.getInstance().sendReport("ObjectResponseListener callback is null");
            }
        }
    }

    private class VolleyErrorResponse implements ErrorListener {
        private ActionType mType;
        private IncidentUpdateType mUpdateType;
        private String mCustomFieldName;
        /**
         * Kept only so that volleyLog can record which endpoint failed.
         */
        private String mUrl;

        private VolleyErrorResponse(ActionType type, IncidentUpdateType updateType, String customFieldName, String url) {
            this.mType = type;
            this.mUpdateType = updateType;
            this.mCustomFieldName = customFieldName;
            mUrl = url;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Context context = ServiceDeskApplication.getInstance().getApplicationContext();
            ErrorType errorType = ErrorType.volley;
            // volleyLog records the error for mUrl and returns the text used as the starting
            // message. That text may be null or empty.
            String errorMessage = ErrorHandler.getInstance().volleyLog(TAG, error, mUrl);
            // strip surrounding brackets and quotes from a JSON array message
            if (errorMessage != null && errorMessage.length() >= 4 && errorMessage.startsWith("[") && errorMessage.endsWith("]")) {
                // Only strings of at least four characters are trimmed, which keeps substring(2,
                // length - 2) within bounds. For example, ["Name is required"] becomes Name is
                // required. A two-element array such as ["a","b"] becomes a","b.
                errorMessage = errorMessage.substring(2, errorMessage.length() - 2);
            }
            if (mCallback != null) {
                // Stays 0 when Volley got no HTTP response, for example on a timeout or lost
                // connection.
                int statusCode = 0;
                if (error != null && error.networkResponse != null) {
                    statusCode = error.networkResponse.statusCode;
                }
                // A lost connection replaces any server message and sets type NoInternet. It
                // applies to a NoConnectionError or whenever the device currently reports no
                // network, whatever the actual error.
                if (error instanceof NoConnectionError || ErrorHandler.getInstance().getConnectivityStatus(context) == ErrorHandler.TYPE_NOT_CONNECTED) {
                    errorType = ErrorType.NoInternet;
                    errorMessage = context.getResources().getString(R.string.error_msg_no_interent);
                }
                // The "server down" text is used only for a timeout that produced no message of
                // its own.
                if (TextUtils.isEmpty(errorMessage) && error instanceof TimeoutError) {
                    errorMessage = context.getResources().getString(R.string.error_msg_server_down);
                }
                // Any message still empty gets the general error text, so onError never receives
                // an empty message from this listener.
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = context.getResources().getString(R.string.error_message_general);
                }
                // Runs after the fallbacks. An HTML error page is replaced by the general message
                // and its type becomes unknown, even if an earlier step set another type.
                if (!TextUtils.isEmpty(errorMessage) && errorMessage.contains("<html")) {
                    errorType = ErrorType.unknown;
                    errorMessage = context.getResources().getString(R.string.error_message_general);
                }
                // statusCode and the custom field name are passed through unchanged, so the
                // callback can react to specific HTTP codes for the request that failed.
                mCallback.onError(mType, mUpdateType, errorType, errorMessage, statusCode, mCustomFieldName);
            } else {
                // With no callback, the error is already logged by volleyLog and this report notes
                // the missing listener.
                ErrorHandler.getInstance().sendReport("onErrorResponse callback is null");
            }
        }
    }
}

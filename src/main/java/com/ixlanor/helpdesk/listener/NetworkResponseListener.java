/*
 * Callback for network replies: a JSON object or array result arrives with its action type,
 * incident update type and ticket id, or onError reports the failure with type, message, code and
 * response body.
 */
package com.ixlanor.helpdesk.listener;

import com.ixlanor.helpdesk.model.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

public interface NetworkResponseListener {
    void dataObjectArrived(Constants.ActionType actionType,
                     Constants.IncidentUpdateType incUpdType, JSONObject result, String ticketId);

    void dataArrayArrived(Constants.ActionType actionType,
                     Constants.IncidentUpdateType incUpdType, JSONArray result, String ticketId);

    void onError(Constants.ActionType actionType, Constants.IncidentUpdateType incUpdType,
                 Constants.ErrorType errorType, String msg, int errorCode, String errorResponse);
}

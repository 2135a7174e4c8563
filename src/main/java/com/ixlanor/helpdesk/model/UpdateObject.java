/*
 * Result message describing the outcome of one action: which action ran, which update type it
 * concerned, whether the response was valid, and the payload. Each constructor fills the fields
 * for one kind of outcome: a bare success, a field with a local object, a single response object,
 * a list, or an error. Fields a constructor does not set stay null, or 0 for the network status,
 * so readers should check getResponseType before choosing which getter to trust.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.model.Constants.ActionType;
import com.ixlanor.helpdesk.model.Constants.ErrorType;
import com.ixlanor.helpdesk.model.Constants.IncidentUpdateType;
import com.ixlanor.helpdesk.model.Constants.ResponseType;

import java.util.List;

public class UpdateObject {

    private ActionType actionType;
    private ResponseType responseType;
    private JsonSerializable responseObject;
    private List<JsonSerializable> responseList;
    private Object localObject;
    private String errorMessage;
    private ErrorType errorType;
    /**
     * Set only by the error constructor, and 0 for every other outcome.
     */
    private int networkResponseStatus;
    private IncidentUpdateType updateType;
    private String field;


    /**
     * The only constructor that fixes the response type itself, always to Valid. The other
     * constructors take it from the caller.
     */
    public UpdateObject(ActionType actionType, IncidentUpdateType updateType) {
        this.actionType = actionType;
        this.updateType = updateType;
        this.responseType = ResponseType.Valid;
    }

    /**
     * Pairs a changed field name with the local value it refers to, and carries no server response
     * object.
     */
    public UpdateObject(ActionType actionType, IncidentUpdateType updateType, ResponseType responseType, String field, Object localObject) {
        this.actionType = actionType;
        this.updateType = updateType;
        this.responseType = responseType;
        this.field = field;
        this.localObject = localObject;
    }

    public UpdateObject(ActionType actionType, IncidentUpdateType updateType, ResponseType responseType, JsonSerializable responseObject, String field) {
        this.actionType = actionType;
        this.updateType = updateType;
        this.responseType = responseType;
        this.responseObject = responseObject;
        this.field = field;
    }

    /**
     * Used for responses that return several items. field is left null.
     */
    public UpdateObject(ActionType actionType, IncidentUpdateType updateType, ResponseType responseType, List<JsonSerializable> responseList) {
        this.actionType = actionType;
        this.updateType = updateType;
        this.responseType = responseType;
        this.responseList = responseList;
    }

    /**
     * Error outcome carrying the message, its classification and the HTTP-style status.
     * setErrorMessage can later replace the message.
     */
    public UpdateObject(ActionType actionType, IncidentUpdateType updateType, ResponseType responseType, String errorMessage, ErrorType errorType,
                        int networkResponseStatus, String field) {
        this.actionType = actionType;
        this.updateType = updateType;
        this.responseType = responseType;
        this.errorMessage = errorMessage;
        this.errorType = errorType;
        this.networkResponseStatus = networkResponseStatus;
        this.field = field;
    }

    public ActionType getActionType() {
        return this.actionType;
    }

    public ResponseType getResponseType() {
        return this.responseType;
    }

    public Object getLocalObject() {
        return localObject;
    }

    public JsonSerializable getResponseObject() {
        return responseObject;
    }

    public List<JsonSerializable> getResponseList() {
        return responseList;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getField() {
        return field;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public IncidentUpdateType getUpdateType() {
        return updateType;
    }

    public int getNetworkResponseStatus() {
        return networkResponseStatus;
    }

}

/*
 * Holds the form fields of an upload as filled from JSON through JsonSerializable. Callers set url
 * and formData afterwards from other parts of the answer. The getters return values as read, with
 * no checks.
 */
package com.ixlanor.helpdesk.model;

/**
 * The browser-form upload policy: the field names match the server's "fields" object; url and
 * formData are set from the rest of the answer.
 */
public class UploadParameters extends JsonSerializable {

    private String key;
    private String acl;
    private String AWSAccessKeyId;
    private String policy;
    private String signature;
    /**
     * Kept as the text the server sent, not parsed as a number.
     */
    private String success_action_status;
    /**
     * Null until setUrl is called.
     */
    private String url;
    /**
     * Null until setFormData is called.
     */
    private FormData formData;

    public UploadParameters() {
        super(UploadParameters.class);
    }

    public String getKey() {
        return key;
    }

    public String getAcl() {
        return acl;
    }

    public String getAWSAccessKeyId() {
        return AWSAccessKeyId;
    }

    public String getPolicy() {
        return policy;
    }

    public String getSignature() {
        return signature;
    }

    public String getSuccess_action_status() {
        return success_action_status;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public FormData getFormData() {
        return formData;
    }

    public void setFormData(FormData formData) {
        this.formData = formData;
    }
}

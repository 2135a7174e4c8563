/*
 * Holds the uuid read from JSON through JsonSerializable. It has no setter, so only
 * deserialization fills it.
 */
package com.ixlanor.helpdesk.model;

/**
 * The upload's form_options.data: the uuid that names the uploaded object when it is registered.
 */
public class FormData extends JsonSerializable {

    private String uuid;

    public FormData() {
        super(FormData.class);
    }

    public String getUuid() {
        return uuid;
    }
}

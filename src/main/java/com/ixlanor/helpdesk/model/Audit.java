/*
 * Read-only audit entry holding a creation-time string and a message; no shown method assigns
 * either field.
 */
package com.ixlanor.helpdesk.model;

public class Audit extends JsonSerializable {
    private static final String TAG = Audit.class.getSimpleName();
    private String created_at;
    private String message;

    public Audit() {
        super(Audit.class);
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getMessage() {
        return message;
    }
}

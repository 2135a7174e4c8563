/*
 * Holds a report's name, URL and default flag, all filled only by JsonSerializable since none has
 * a setter.
 */
package com.ixlanor.helpdesk.model;

/**
 * A saved incident list from /custom.json: its name, the list URL with its filter, and whether it
 * is the default one.
 */
public class IncidentReport extends JsonSerializable {

    private String name;
    private String url;
    /**
     * Kept as text, not a boolean, so callers must compare the string themselves.
     */
    private String is_default;

    public IncidentReport() {
        super(IncidentReport.class);
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getIs_default() {
        return is_default;
    }
}

/*
 * Holds a resolution's id and name as filled from JSON through JsonSerializable; only the name has
 * a getter.
 */
package com.ixlanor.helpdesk.model;

/**
 * One resolution type offered when an incident is resolved. toString gives the name the choice
 * lists show.
 */
public class ResolveResolution extends JsonSerializable {

    private String id;
    private String name;

    public ResolveResolution() {
        super(ResolveResolution.class);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Null when the JSON had no name, since nothing else sets the field.
        return name;
    }
}

/*
 * Holds an account's settings (name, description, service desk name, default assignee group,
 * default category and priority, whether category and subcategory are mandatory, incident custom
 * forms, time zone offset and comment privacy) behind read-only getters. No shown method assigns
 * any field, so a field that is never filled reads as null, false or 0.
 */
package com.ixlanor.helpdesk.model;

public class Account extends JsonSerializable {
    private int id;
    private String name;
    private String description;
    private String service_desk_name;
    private Group default_incident_assignee ;
    private boolean category_is_mandatory;
    private boolean subcategory_is_mandatory;
    private CustomForm[] incident_custom_forms;
    private Category default_category;
    private int default_itsm_priority;
    private int time_zone_offset;
    private boolean comments_visibility_private;

    public Account() {
        // The base constructor receives Account.class, just as each model class here passes its
        // own class.
        super(Account.class);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getServiceDeskName() {
        return service_desk_name;
    }

    public Group getDefaultIncidentAssignee() {
        return default_incident_assignee;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCategoryMandatory() {
        return category_is_mandatory;
    }

    public boolean isSubcategory_is_mandatory() {
        return subcategory_is_mandatory;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes what this
     * account holds.
     */
    public CustomForm[] getIncidentCustomForms() {
        return incident_custom_forms;
    }

    public Category getDefaultCategory() {
        return default_category;
    }

    public int getDefaultItsmPriority() {
        return default_itsm_priority;
    }

    public int getTimeZoneOffset() {
        return time_zone_offset;
    }

    public boolean isCommentsVisibilityPrivate() {
        return comments_visibility_private;
    }
}

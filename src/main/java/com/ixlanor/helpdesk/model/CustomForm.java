/*
 * Read-only model of a custom form: its category and subcategory, which getCategory and
 * getSubCategory return from incident_type and incident_sub_type, and its array of form fields.
 */
package com.ixlanor.helpdesk.model;

public class CustomForm extends JsonSerializable {

    private static final String TAG = CustomForm.class.getSimpleName();

    private CustomFormField[] custom_form_fields;

    private String id;

    private String incident_type;

    private String incident_sub_type;

    public CustomForm() {
        super(CustomForm.class);
    }

    public String getCategory() {
        return incident_type;
    }

    public String getSubCategory() {
        return incident_sub_type;
    }

    public CustomFormField[] getFormFields() {
        return custom_form_fields;
    }

    public String getId() {
        return id;
    }
}

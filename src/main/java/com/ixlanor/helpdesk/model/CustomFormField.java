/*
 * Read-only model of one field placed on a custom form: it keeps form-specific settings
 * (mandatory, portal visibility, order) and hands name, type and sort flag to the wrapped
 * CustomField, which must be non-null for those three getters.
 */
package com.ixlanor.helpdesk.model;

public class CustomFormField extends JsonSerializable {
	private String id;

	private boolean mandatory;

	private boolean show_on_portal;

	private CustomField custom_field;

	private int order;

	public CustomFormField() {
		super(CustomFormField.class);
	}

	public String getId() {
		return id;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public boolean isShowOnPortal() {
		return show_on_portal;
	}

	public CustomField getCustomField() {
		return custom_field;
	}

	public String getName() {
		return custom_field.getName();
	}

	public int getType() {
		return custom_field.getType();
	}

	public boolean isSorted() {
		return custom_field.isSorted();
	}

	public int getOrder() {
		return order;
	}
}

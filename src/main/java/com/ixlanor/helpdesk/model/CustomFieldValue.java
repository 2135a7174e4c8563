/*
 * Holds one custom field's definition together with the value entered for it, and writes both to
 * JSON under fixed keys. The options text holds one choice per line: getOptionArray splits it, and
 * the two index lookups walk that array, so an option's position is its line order. The object
 * also carries a lastValue, a pending flag and a user Group, none of which are written to JSON.
 */
package com.ixlanor.helpdesk.model;

import android.text.TextUtils;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFieldValue extends JsonSerializable {

	public static final String CUSTOM_FIELDS_VALUES = "custom_fields_values";
	public static final String CUSTOM_FIELDS_VALUE = "custom_fields_value";

	public static final String NAME_TAG = "name";
	private static final String TYPE_NAME_TAG = "type_name";
	private static final String TYPE_TAG = "type";
	private static final String OPTIONS_TAG = "options";
	private static final String MANDATORY_TAG = "mandatory";
	public static final String VALUE_TAG = "value";
	public static final String ID_TAG = "id";
	public static final String CUSTOM_FIELD_ID_TAG = "custom_field_id";
	private static final String INDEX_TAG = "index";

	private static final String TAG = CustomFieldValue.class.getSimpleName();
	private static final String USER_TAG = "user";

	private String custom_field_id;

	private String name;
	private String type_name;
	private int type;
	private String value;
	private String options;
	private boolean mandatory;
	private int index;

	private String lastValue;

	private boolean isPending = false;

	private Group user;

	public CustomFieldValue() {
		super(CustomFieldValue.class);
	}

	/**
	 * type_name is looked up from type through Constants.CustomFieldType rather than passed in, so
	 * the two agree after this constructor.
	 */
	public CustomFieldValue(String custom_field_id, String name, int type,
			String options, boolean mandatory, int index) {
		super(CustomFieldValue.class);
		this.custom_field_id = custom_field_id;
		this.name = name;
		this.type_name = Constants.CustomFieldType.getCustomFieldType(type)
				.getTypeName();
		this.type = type;
		this.value = value;
		this.options = options;
		this.mandatory = mandatory;
		this.index = index;
	}

	public void setPending(boolean isPending){
		this.isPending = isPending;
	}
	
	public boolean isPending(){
		return this.isPending;
	}
	
	public String getCustomFieldId() {
		return custom_field_id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType_name() {
		return type_name;
	}

	public int getType() {
		return type;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public String getOptions() {
		return options;
	}

	public String getLastValue() {
		return lastValue;
	}

	public void setLastValue(String lastValue) {
		this.lastValue = lastValue;
	}

	public Group getUser() {
		return user;
	}

	public void setUser(Group user) {
		this.user = user;
	}

	@Override
	public JSONObject serializeToJson(JsonSerializable serializedObject)
			throws JSONException {
		// A null argument yields an empty object, and a getter that returns null leaves its key
		// out, because org.json removes a key that is set to null.
		JSONObject jsonObject = new JSONObject();
		if (serializedObject != null) {
			try {
				CustomFieldValue instance = (CustomFieldValue) serializedObject;

				jsonObject.put(NAME_TAG, instance.getName());
				jsonObject.put(TYPE_NAME_TAG, instance.getType_name());
				jsonObject.put(TYPE_TAG, instance.getType());
				jsonObject.put(MANDATORY_TAG, instance.isMandatory());
				jsonObject.put(VALUE_TAG, instance.getValue());
				jsonObject.put(OPTIONS_TAG, instance.getOptions());
				jsonObject.put(INDEX_TAG, instance.getIndex());
			} catch (JSONException e) {
				// On a JSONException the keys written so far are kept and the partial object is
				// returned.
				ErrorHandler.getInstance().log(TAG, e);
			}
		}
		return jsonObject;
	}

	public String[] getOptionArray() {
		if (!TextUtils.isEmpty(options)) {
			// Splits on \n, \r\n or a lone \r; for example "Low\r\nHigh" gives ["Low", "High"],
			// and trailing empty lines are dropped by split.
			return options.split("\r?\n|\r\n?");
		}
		// Null or empty options text gives null, not an empty array.
		return null;
	}

	/**
	 * Returns the position of the first option equal to currentValue, or -1 when none matches or
	 * there are no options. currentValue must be non-null. Example: options "A\nB" and
	 * currentValue "B" give 1.
	 */
	public int getSelectedOptionIndex(String currentValue) {
		String[] options = getOptionArray();
		if (options != null) {
			int index = 0;
			for (String option:options) {
				if (currentValue.equals(option)) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}

	/**
	 * Returns the option at position index, or null when index is negative, past the end, or there
	 * are no options; for example, options "A\nB" with index 2 give null.
	 */
	public String getOptionValue(int index) {
		String[] options = getOptionArray();
		if (options != null) {
			int i = 0;
			for (String option:options) {
				if (i == index) {
					return option;
				}
				i++;
			}
		}
		return null;
	}
}

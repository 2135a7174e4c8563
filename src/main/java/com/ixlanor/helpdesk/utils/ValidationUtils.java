/*
 * Field checks for incident updates, each returning an UpdateObject. A passing value gets the
 * two-argument form, and a failure gets the error form with a localized message, the validation
 * error type, 0 and the field key. Custom fields go through the mandatory check only when they are
 * marked mandatory, and CC lists are checked entry by entry against the platform email pattern.
 */
package com.ixlanor.helpdesk.utils;

import android.text.TextUtils;
import android.util.Patterns;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.ServiceDeskApplication;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.CustomFieldValue;
import com.ixlanor.helpdesk.model.UpdateObject;

import java.util.Date;

public class ValidationUtils {

	private static final String TAG = "ValidationUtils";

	/**
	 * A string of spaces passes, because TextUtils.isEmpty checks only for null or zero length.
	 */
	public static UpdateObject mandatoryValidation(Constants.ActionType actionType, Constants.IncidentUpdateType itemType, String key,
			Object obj) {
		// If the object is null then it's not valid
		if (obj == null) {
			return new UpdateObject(actionType, itemType, Constants.ResponseType.Error, ServiceDeskApplication.getInstance().getApplicationContext()
					.getString(R.string.error_message_required_field),
					Constants.ErrorType.validation, 0, key);
		} else {

			// If it is a string verify that it is not empty
			if (obj instanceof String) {
				String str = obj.toString();
				if (TextUtils.isEmpty(str)) {
					return new UpdateObject(actionType, itemType, Constants.ResponseType.Error, ServiceDeskApplication.getInstance().getApplicationContext()
							.getString(R.string.error_message_required_field),
							Constants.ErrorType.validation, 0, key);
				} else {
					return new UpdateObject(actionType, itemType);
				}
			} else {
				// Any other non-null value is valid
				return new UpdateObject(actionType, itemType);
			}

		}
	}

	/**
	 * A value that is neither a String nor a Date throws ClassCastException at the cast. A string
	 * is parsed by DateUtils.createDate before the comparison with the current date.
	 */
	public static UpdateObject dueDateValidation(Constants.ActionType actionType, Constants.IncidentUpdateType itemType, Object dueDateObject,
			String fieldName) {

		Date dueDate = null;
		if (dueDateObject instanceof String) {
			dueDate = DateUtils.createDate(dueDateObject.toString());
		} else {
			dueDate = (Date) dueDateObject;
		}

		if (DateUtils.isBeforeDay(dueDate, new Date())) {
			return new UpdateObject(actionType, itemType, Constants.ResponseType.Error, ServiceDeskApplication.getInstance().getApplicationContext()
					.getString(R.string.error_message_date_in_past),
					Constants.ErrorType.validation, 0, fieldName);
		} else {
			return new UpdateObject(actionType, itemType);
		}
	}

	/**
	 * A null value or one that is not a String array passes unchecked. The first bad entry stops
	 * the loop, and its error carries a null key.
	 */
	public static UpdateObject ccEmailValidation(Constants.ActionType actionType,
			Constants.IncidentUpdateType itemType, Object emails) {
		// Entries are either a plain address or "Name <address>"
		if (emails != null) {
			if (emails instanceof String[]) {
				String[] emailList = (String[]) emails;
				for (String email : emailList) {
					// For an entry of the form Name <address>, the split yields the name part and
					// "address>".
					String[] splitParts = email.split("<");
					String parsedEmail = splitParts[0].trim();
					if (splitParts.length > 1) {
						String emailWithBracket = splitParts[1];
						// The last character is assumed to be the closing bracket and is dropped;
						// an entry lacking it loses the address's final character.
						parsedEmail = emailWithBracket.substring(0,
								emailWithBracket.length() - 1);
					}
					if (!isValidEmail(parsedEmail)) {
						return new UpdateObject(actionType, itemType, Constants.ResponseType.Error, ServiceDeskApplication.getInstance().getApplicationContext()
								.getString(R.string.error_message_cc),
								Constants.ErrorType.validation, 0, null);
					}
				}
			}
		}

		return new UpdateObject(actionType, itemType);

	}

	public static UpdateObject customFieldsValidation(Constants.ActionType actionType, Constants.IncidentUpdateType requestType, CustomFieldValue customField, Object value) {
		if (customField.isMandatory()) {
			return ValidationUtils.mandatoryValidation(actionType, requestType, customField.getName(), value);
		} else {
			return new UpdateObject(actionType, requestType);
		}
	}

	/**
	 * A null or empty input is invalid before the pattern is tried.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target)
					.matches();
		}
	}

}

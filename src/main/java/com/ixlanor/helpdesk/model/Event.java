/*
 * Read-only model of an event on a subject, identified by subject type, id and number, with its
 * state, title, description, comment and event text. serializeToJson writes those eight string
 * fields under fixed keys. The initiator Person can be read through getInitiator but is not
 * written to JSON.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Event extends JsonSerializable {
	private static final String EVENT_TAG = "event";
	private static final String COMMENT_TAG = "comment";
	private static final String DESCRIPTION_TAG = "description";
	private static final String TITLE_TAG = "title";
	private static final String SUBJECT_TYPE_TAG = "subject_type";
	private static final String SUBJECT_ID_TAG = "subject_id";
	private static final String STATE_TAG = "state";
	private static final String INITIATOR_TAG = "initiator";
	private static final String SUBJECT_NUMBER_TAG = "subject_number";
	private static final String TAG = Event.class.getSimpleName();
	private Person initiator;
	private String description;
	private String comment;
	private String event;
	private String subject_number;
	private String title;
	private String subject_type;
	private String subject_id;
	private String state;

	public Event() {
		super(Event.class);
	}

	@Override
	public JSONObject serializeToJson(JsonSerializable serializedObject)
			throws JSONException {
		// A null argument gives an empty object, and any getter that returns null leaves its key
		// out, because org.json removes a key set to null.
		JSONObject jsonObject = new JSONObject();
		if (serializedObject != null) {
			try {
				Event instance = (Event) serializedObject;
				jsonObject.put(SUBJECT_ID_TAG, instance.getSubject_id());
				jsonObject.put(STATE_TAG, instance.getState());
				jsonObject.put(SUBJECT_TYPE_TAG, instance.getSubject_type());
				jsonObject.put(TITLE_TAG, instance.getTitle());
				jsonObject.put(DESCRIPTION_TAG, instance.getDescription());
				jsonObject.put(COMMENT_TAG, instance.getComment());
				jsonObject.put(EVENT_TAG, instance.getEvent());
				jsonObject.put(SUBJECT_NUMBER_TAG, instance.getSubject_number());
			} catch (JSONException e) {
				// If a put fails, the keys written before it are kept and the partial object is
				// returned.
				ErrorHandler.getInstance().log(TAG, e);
			}
		}
		return jsonObject;
	}

	public String getState() {
		return state;
	}

	public Person getInitiator() {
		return this.initiator;
	}

	public String getSubject_id() {
		return subject_id;
	}

	public String getSubject_type() {
		return subject_type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getComment() {
		return comment;
	}

	public String getSubject_number() {
		return subject_number;
	}

	public String getEvent() {
		return event;
	}

}

/*
 * Models a ticket comment, either read in or built locally from text, attachments and the
 * signed-in user. serializeToJson writes the full comment with a nested user and attachments. The
 * static createJsonComment builds the smaller {"comment":{...}} body, which carries only text,
 * privacy and attachment ids. The local constructor reads the user from LocalStorage's app state.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.utils.DateUtils;
import com.ixlanor.helpdesk.utils.Utils;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends JsonSerializable {
	private static final String TAG = Comment.class.getSimpleName();
	private static final String ID_TAG = "id";
	private static final String COMMENT_TAG = "comment";
	private static final String USER_TAG = "user";
	private static final String BODY_TAG = "body";
	private static final String UPDATE_AT_TAG = "updated_at";
	private static final String CREATED_AT_TAG = "created_at";
	private static final String IS_PRIVATE_TAG = "is_private";
	protected static final String ATTACHMENT_TAG = "attachments";
	
	private int id;
	private String created_at;
	private String body;
	private String updated_at;
	private User user;
	private boolean is_private;
	private Attachment[] attachments;
	
	/**
	 * Has a getter, but no code here assigns it, and serializeToJson omits it.
	 */
	private Requester requester;
	
	public Comment() {
		super(Comment.class);
	}
	
	public Comment(String body, Attachment[] attachments, boolean is_private) {
		this();
		
		// Local id drawn by Utils.randInt with bounds 10000 and 20000, not one assigned by the
		// server.
		this.id = Utils.randInt(10000, 20000);
		
		// Both timestamps come from separate new Date() calls in the same medium format, marking
		// creation and last update as now.
		this.created_at = DateUtils.getMediumFormattedDate(new Date());
		this.body = body;
		this.updated_at = DateUtils.getMediumFormattedDate(new Date());
		this.user = LocalStorage.getInstance().getAppState().getUser();
		this.attachments = attachments;
		this.is_private = is_private;
	}
	

	/**
	 * Example: body "Done", ids ["a1","b2"] and isPrivate true give
	 * {"comment":{"body":"Done","is_private":true,"attachment_ids":["a1","b2"]}}. A null or empty
	 * list omits attachment_ids.
	 */
	public static JSONObject createJsonComment(final String body, List<String> attachmentIds, final boolean isPrivate){
		JSONObject json = new JSONObject();
		JSONObject comment = new JSONObject();
		try {
			comment.put(BODY_TAG, body);
			comment.put(IS_PRIVATE_TAG, isPrivate);
			if (attachmentIds != null && attachmentIds.size() > 0){
				JSONArray array = new JSONArray();
				for (String id : attachmentIds){
					array.put(id);
				}
				comment.put("attachment_ids", array);
			}
			json.put(COMMENT_TAG, comment);
		} catch (JSONException e) {
			ErrorHandler.getInstance().log(TAG, e);
		}
		return json;
	}


	public int getId() {
		return id;
	}

	public String getCreated_at() {
		return created_at;
	}

	public String getBody() {
		return body;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public User getUser() {
		return user;
	}

	public boolean isPrivate() {
		return is_private;
	}

	public Attachment[] getAttachments() {
		return attachments;
	}

	public Requester getRequester(){
		return requester;
	}

	
	/**
	 * Writes id, body, both timestamps and is_private. The user is added as a nested object when
	 * present, and an attachments array only when there is at least one. The argument must be a
	 * Comment.
	 */
	@Override
	public JSONObject serializeToJson(JsonSerializable jsonSerializable)
			throws JSONException {
		JSONObject json = new JSONObject();
		if (jsonSerializable != null){
			Comment comment = (Comment) jsonSerializable;
			try {
				json.put(ID_TAG, comment.getId());
				if (comment.getUser() != null){
					json.put(USER_TAG, comment.getUser().serializeToJson(comment.getUser()));
				}
				json.put(BODY_TAG, comment.getBody());
				json.put(UPDATE_AT_TAG, comment.getUpdated_at());
				json.put(CREATED_AT_TAG, comment.getCreated_at());
				json.put(IS_PRIVATE_TAG, comment.isPrivate());
				
				if (comment.getAttachments() != null && comment.getAttachments().length > 0){
					JSONArray array = new JSONArray();
					for (Attachment attachment : comment.getAttachments()){
						array.put(attachment.serializeToJson(attachment));
					}
					json.put(ATTACHMENT_TAG, array);
				}
			} catch (JSONException e) {
				ErrorHandler.getInstance().log(TAG, e);
			}
		}
		return json;
	}
}

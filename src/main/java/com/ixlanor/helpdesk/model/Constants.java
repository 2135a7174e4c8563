/*
 * Collects app-wide fixed values: REST path fragments used with the mutable SERVER_URL, date
 * patterns, request codes, size limits and key strings. It also defines enums that map server
 * strings or numbers to typed values. The lookups on CustomFieldType, VariableType, Priority and
 * StateColorSet each scan values() and return null when nothing matches; the first two also log
 * through ErrorHandler with the outer TAG. getUserAgent assembles a header string from the current
 * user, package and device, then caches it in USER_AGENT for later calls.
 */
package com.ixlanor.helpdesk.model;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;

public class Constants {

	public static final String MAIL_INCIDENT_PREFIX = "incidents/";
	public static final String MAIL_COMMENT_INCIDENT_PREFIX =  "post_comment=true";
	public static final String ATTACHABLE_TYPE_INCIDENT = "Incident";
	public static final String ATTACHABLE_TYPE_COMMENT = "Comment";
	public static final String ATTACHABLE_TYPE_REQUEST_VARIABLE = "RequestVariable";
	/**
	 * Some fragments already end in a query string, like this one's ?add_callbacks=true. Others
	 * end in = and expect a value appended, as SERVER_API_ACCOUNTS does with an email.
	 */
	public static final String SERVER_API_SERVICE_REQUEST = "/service_requests.json?add_callbacks=true";

	public static final String SERVER_API_ACCOUNTS = "/accounts/1.json?email=";
	public static final String SERVER_API_INCIDENT_PREFIX = "/incidents/";
	public static final String SERVER_API_COMMENTS = "/comments";
	public static final String SERVER_API_USER_PREFIX = "/users/";
	public static final String SERVER_API_GROUP_PREFIX = "/groups/";
	public static final String SERVER_API_GROUPS = "/groups/group_list.json";
	public static final String SERVER_API_CATEGORY = "/incident_types/category_list.json";
	public static final String SERVER_API_DEPARTMENTS = "/departments.json";
	public static final String SERVER_API_SITES = "/sites.json";
	public static final String SERVER_API_STATES = "/itsm_states.json";
	public static final String SERVER_API_SOLUTIONS = "/solutions.json?state=3";
	public static final String SERVER_API_USEFUL_SOLUTIONS = "/solutions.json?state=3";
	public static final String SERVER_API_SOLUTION_PREFIX = "/solutions/";
	public static final String SERVER_API_HELPFUL_SOLUTIONS_LIKES = "?solution[likes]=true";
	public static final String SERVER_API_HELPFUL_SOLUTIONS_DISLIKES = "?solution[dislikes]=true";
	public static final String SERVER_API_CURRENT_VOTE = "/info.json?get=current_user_vote&solution_id=";
	public static final String SERVER_API_UPDATE_NOTIFICATIONS = "/notifications.json";
	public static final String SERVER_API_NOTIFICATIONS = "/notifications/";
	/**
	 * Built from SERVER_API_NOTIFICATIONS, giving "/notifications/update_all.json?attr=", with the
	 * attribute value appended after it.
	 */
	public static final String SERVER_API_NOTIFICATIONS_UPDATE_ALL = SERVER_API_NOTIFICATIONS + "update_all.json?attr=";
	public static final String SERVER_API_CATALOG_ITEMS = "/catalog_items.json";
	public static final String SERVER_API_CATALOG_ITEMS_PREFIX = "/catalog_items/";
	public static final String SERVER_API_SEARCH = "/search.json?q=";
	public static final String SERVER_API_ATTACHMENTS = "/attachments.json";
	public static final String SERVER_API_ATTACHMENTS_PREFIX = "/attachments/";
	public static final String SERVER_API_FEEDBACK = "/feedback";
	public static final String SERVER_API_REQUESTERS = "/requesters.json";
	public static final String SERVER_API_REQUESTER = "/requesters/";
	public static final String SERVER_API_REQUSTER_BY_USER_ID = "?user_id=";
	public static final String SERVER_API_INCIDENTS_REPORT = "/custom.json?context=incidents";
	/**
	 * Expands to "/attachments/direct_upload_parameters?attachable_type=", to which one of the
	 * Incident or Comment type names below is appended.
	 */
	public static final String SERVER_API_UPLOAD_PARAMETERS = SERVER_API_ATTACHMENTS_PREFIX+ "direct_upload_parameters?attachable_type=";
	public static final String SERVER_API_UPLOAD_PARAMETERS_INCIDENT = "Incident";
	public static final String SERVER_API_UPLOAD_PARAMETERS_COMMENT = "Comment";	
	public static final String SERVER_API_NEW_INCIDENT = "/incidents.json?add_callbacks=true";
	
	public static final String SERVER_API_LOGIN = "/info.json?get=current_user,current_account,resolve_resolutions";
	public static final String JSON_EXT = ".json";
	public static final String SERVER_API_INCIDENT_LAYOUT_LONG = "?layout=long";
	public static final String CALLBACKS = "?add_callbacks=true";
	
	/**
	 * In these patterns the quoted 'T' is a literal separator between date and time, and aa in
	 * DATE_FORMAT_TIME is the AM/PM marker.
	 */
	public static final String DATE_FORMAT_FULL = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String DATE_FORMAT_LARGE = "yyyy-MM-dd HH:mm";
	public static final String DATE_FORMAT_SMALL = "yyyy-MM-dd";
	public static final String DATE_FORMAT_MONTH = "dd MMM";
	public static final String DATE_FORMAT_TIME = "h:mm aa";
	public static final String DATE_FORMAT_SMALLER = "MM-dd";
	public static final String DEFAULT_TIME = "12:00AM";
	
	public final static String SPACE = " ";
	public final static String DEFAULT_ENCODING = "UTF-8";
	public final static String GOOGLE_TOKEN = "google_token ";
	public final static String SAML_TOKEN = "saml_token ";
	public final static String ACCOUNT_NAME = "account_name";
	public final static int RECORDS_PER_PAGE = 10;
	/**
	 * Not final, so it can be changed at run time; it starts at 1 * 1000 = 1000.
	 */
	public static long IDLE_SEARCH = 1 * 1000;
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes. PREFER_FILE_SIZE below is 2,097,152 bytes, a fifth of
	 * this.
	 */
	public final static long MAX_FILE_SIZE = 10 * 1024 * 1024;
	public final static long PREFER_FILE_SIZE = 2 * 1024 * 1024;
	public static final int RESIZE_IMAGE_STEPS = 3;
	/**
	 * A String.format template: the token replaces %s, so token abc gives { "access_token":"abc"}.
	 */
	public final static String ACCESS_TOKEN_JSON = "{ \"access_token\":\"%s\"}";
	public final static String REQUEST_TYPE = "request_type";
	public final static String TEXT_AREA = "text_area";
	public final static String TEXT_AREA_TITLE = "title";
	public final static String TEXT_AREA_ACTION_TITLE = "action_title";
	public final static String CUSTOM_FIELD_NAME = "custom_field_name";
	/**
	 * Mutable base URL, starting at the production entry of Servers. The path fragments above
	 * begin with / and attach to whichever URL it holds.
	 */
	public static String SERVER_URL = Servers.production.getUrl();
	public final static String IS_REQUESTERS = "isRequesters";
	public final static String INCIDENT_NUMBER = "incidentNumber";
	public final static String ATTACHMENT_TAG = "attachment";
	public final static String COMMENT_ATTACHMENT_ID = "attachmentsId";
	public final static String COMMENT_MESSAGE = "comment_message";
	public final static String COMMENT_IS_PRIVATE = "comment_IS_private";
	public final static String CLEAR_DEEP_LINK = "clear_deep_link";
	public final static String EXTERNAL_MODE_STATE = "external_mode_state";
	/**
	 * The dialog codes here use each value from 1 to 17 once, and the 102 to 112 codes below are
	 * distinct as well, so no two request constants share a value. Keep that when adding one.
	 */
	public final static int RESOLVE_INCIDENT_REQUEST = 14;
	public final static int REQUEST_DIALOG_RESOLVE_RESOLUTION = 17;
	public final static int REQUEST_CUSTOM_FIELD_DIALOG = 10;
	public final static int REQUEST_MULTI_CHOICE_VARIABLE = 16;
	public final static int REQUEST_MULTI_CHOICE_DIALOG = 9;
	public final static int REQUEST_ASSIGNEE_DIALOG = 11;
	public final static int REQUEST_REQUESTER_DIALOG = 12;
	public final static int REQUEST_DIALOG_USER = 13;
	public final static int REQUEST_DIALOG_SITE = 8;
	public final static int REQUEST_DIALOG_DEPARTMENT = 7;
	public final static int REQUEST_DIALOG_PRIORITY = 15;
	public final static int REQUEST_DIALOG_SUBCATEGORY = 6;
	public final static int REQUEST_DIALOG_CATEGORY = 5;
	public final static int REQUEST_DIALOG_STATE = 4;
	public final static int REQUEST_DIALOG_CC = 3;
	public final static int REQUEST_DIALOG_REQUESTER = 2;	
	public final static int REQUEST_DIALOG_ASSIGNEE = 1;
	public final static int REQUEST_GROUP = 105;
	public final static int REQUEST_SEARCH = 103;
	public static final int REQUEST_MULTI_CHOICE = 102;
	public final static int REQUEST_COMMENT = 106;
	public final static int REQUEST_CAMERA = 107;
	public final static int REQUEST_FILE = 108;
	public final static int REQUEST_TEXT_AREA = 109;
	public final static int REQUEST_FEEDBACK = 110;
	public static final int REQUEST_SAML_LOGIN = 111;
	public static final int REQUEST_DESCRIPTION = 112;
	
	public static final String SERVER_API_SEARCH_SOLUTIONS = "&filter=Solution";
	public static final String SERVER_API_SEARCH_INCIDENT = "&filter=Incident";
	public static final String SERVER_API_SEARCH_CATALOG_ITEM = "&filter=CatalogItem";
	
	public final static String FALSE = "false";
	public final static String TRUE = "true";
	public final static String YES = "Yes";
	public final static String NO = "No";
	
	private static final String TAG = Constants.class.getSimpleName();
	/**
	 * Not final, unlike most path constants in this class.
	 */
	public static String SAML_PREFIX = "/saml_login/";
	
	/**
	 * Each constant pairs a numeric id with a type name. The name lookup ignores case, so
	 * "checkbox" finds CheckBox and "Text_Area" finds TextArea.
	 */
	public static enum CustomFieldType {
		Text(1,"Text"),Dropdown(2,"Dropdown"),CheckBox(3,"Checkbox"),Date(4,"date"),Date_and_Time(5,"Date_and_Time"),TextArea(6,"Text_Area"), User(7,"User");


		private CustomFieldType(int type, String typeName) {
			mType = type;
			mTypeName = typeName;
		}

		/**
		 * A null or unknown name logs a "not found" message and returns null, since
		 * String.equalsIgnoreCase(null) is false for every constant.
		 */
		public static CustomFieldType getCustomFieldType(String typeName) {

			for (CustomFieldType a : values()) {
				if (a.getTypeName().equalsIgnoreCase(typeName)) {
					return a;
				}
			}
			ErrorHandler.getInstance()
			.log(TAG, "CustomFieldType " + typeName + " not found");
			return null;	

		}

		/**
		 * Only ids 1 through 7 resolve; any other int, such as 0, is logged and yields null.
		 */
		public static CustomFieldType getCustomFieldType(int type) {

			for (CustomFieldType a : values()) {
				if (a.getType()==type) {
					return a;
				}
			}
			ErrorHandler.getInstance()
			.log(TAG, "CustomFieldType " + type + " not found");
			return null;	

		}


		public String getTypeName() {
			return mTypeName;
		}

		public int getType() {
			return mType;
		}

		private int mType;
		private String mTypeName;

	}


	/**
	 * Maps variable type strings to constants, for example "multi_select" to MultiChoice and
	 * "drop_down_menu" to List. The match ignores case, and an unknown string logs and returns
	 * null.
	 */
	public static enum VariableType {
		List("drop_down_menu"), FreeText("free_text"), MultiChoice("multi_select"),CheckBox("check_box"),Date("date"),Attachment("attachment");

		private VariableType(String type) {
			mType = type;
		}

		public static VariableType getVariableType(String typeName) {

			for (VariableType a : values()) {
				if (a.getType().equalsIgnoreCase(typeName)) {
					return a;
				}
			}
			ErrorHandler.getInstance()
			.log(TAG, "VariableType " + typeName + " not found");
			return null;	

		}


		public String getType() {
			return mType;
		}

		/**
		 * Public and non-final, so code outside the enum can change a constant's type string,
		 * which getVariableType then matches against.
		 */
		public String mType;

	}

	public static enum ResponseType {
		Object, List, Error, Valid;
	}

	/**
	 * Each constant stores a base URL returned by getUrl; SERVER_URL starts from production's.
	 */
	public static enum Servers {
		production("https://app.ixlanor.com"),productionEuro("https://appeu.ixlanor.com"), stage("https://app.samanagestage.com"), cname("https://cname.example"), localhost("http://192.168.1.146:3000"), naf("http://192.168.1.128:3000"), jon("http://192.168.1.122:3000"), hadar("http://192.168.1.138:3000");

		public String mUrl; 
		Servers(String url){
			mUrl = url;
		}

		public String getUrl(){
			return mUrl;
		}
	}

	public static final String GOOGLE_SSO_SERVER_URL = "https://accounts.google.com/o/oauth2/auth";

	public static enum ActionType {SendFeedback, CreateIncident, UpdateIncident, CreateRequestItem, GetIncident, GetIncidents,States, UploadParameters, Login, Relogin, AttachFile, TakePhoto, Resolve, Categories, Departments, Sites, IncidentsReport, Groups, User, Group, GetAccountName, UpdateNotificationsAsSeen, UpdateNotificationAsRead, UpdateNotificationsCount}

	public static enum IncidentUpdateType {IncidentAttachment, DeleteAttachment, CommentAttachment, VariableAttachment, RequestItemAttachment,Assign,State,Comment,Priority,Requester,Resolve,CC, Category, Subcategory, DueDate, Department, Site, CustomFields, CustomField, Description, RequestItem };

	public static enum ErrorType {validation, update, insert, volley, serializable, unknown, NoInternet, LoginFail  };

	/**
	 * The ids run against severity: Critical is 1 and Low is 4, with None as -1. getPriority
	 * returns null, without logging, for any other id such as 0 or 5.
	 */
	public static enum Priority {

		None(-1), Low(4), Medium(3), High(2), Critical(1);

		private final int mId;

		Priority(int id) {
			this.mId = id;
		}

		public int getId() {
			return mId;
		}

		public static Priority getPriority(int id) {
			for (Priority p : values()) {
				if (p.getId() == id) {
					return p;
				}
			}
			return null;
		}
	}

	public enum AppModeState{
		SignOut, LoadingResources, SignIn, Init, Idle, Login, RELOGIN
	}

	public enum ExternalModeState{
		apply, notApply, delayApply
	}

	/**
	 * Both start null; USER_AGENT is filled by the first getUserAgent call.
	 */
	public static String CLOSED_TAG = null;
	public static String USER_AGENT = null;

	public static String getUserAgent(){
		// Cached after the first build, so the company part reflects the user at that moment. If
		// no user or account was loaded yet, "N/A" stays until USER_AGENT is cleared.
		if (!TextUtils.isEmpty(USER_AGENT)) return USER_AGENT; 
		String versionName = "";

		// Needs a current activity in the app state to read the package version.
		// NameNotFoundException is logged and leaves the version empty.
		Activity activity = LocalStorage.getInstance().getAppState().getCurrentActivity();
		try {
			versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ErrorHandler.getInstance().log(TAG, e);
		}

		// Produces, for example, "company=N/A;app name=SSP;app version=;os=android;os
		// version=...;device=...", with key=value pairs separated by semicolons.
		StringBuffer ua = new StringBuffer();
		ua.append("company=" + (LocalStorage.getInstance().getAppState().getUser() == null || LocalStorage.getInstance().getAppState().getUser().getAccount() == null ? "N/A" : LocalStorage.getInstance().getAppState().getUser().getAccount().getName()));
		ua.append(";app name=SSP");
		ua.append(";app version=" + versionName);
		ua.append(";os=android");
		ua.append(";os version=" + Build.VERSION.RELEASE);
		ua.append(";device=" + Build.MODEL);

		USER_AGENT = ua.toString();

		return ua.toString();
	}

	public enum EventType{
		incident_created_event, incident_resolved_event, incident_commented_event, incident_state_id_changed_event, incident_assignee_id_changed_event, incident_priority_changed_event,
		incident_due_at_changed_event, incident_incident_type_id_changed_event, task_created_event, task_reassigned_event, approval_task_created_event, sla_violation_event, announcement_event
	}
	
	/**
	 * Maps a color-set id such as "color_set_3" to its hex string "#e0e1f0". getStateColorSet
	 * ignores case and returns null for an id it lacks.
	 */
	public static enum StateColorSet {
		color0("color_set_0", "#caecff"),
		color1("color_set_1", "#dee7eb"),
		color2("color_set_2", "#fff5c9"),
		color3("color_set_3", "#e0e1f0"),
		color4("color_set_4", "#d2eed6"),
		color5("color_set_5", "#e4e4e4"),
		color6("color_set_6", "#dbcbf0"),
		color7("color_set_7", "#d7e3f6"),
		color8("color_set_8", "#e5ebc1"),
		color9("color_set_9", "#fce2bd"),
		color10("color_set_10", "#e9cee5"),
		color11("color_set_11", "#b4daed"),
		color12("color_set_12", "#fcc8d1"),
		color13("color_set_13", "#fad7b9"),
		color14("color_set_14", "#b7ebd4"),
		color15("color_set_15", "#f3eeb4"),
		color16("color_set_16", "#c1e5ef");
		
		private String mColorId;
		private String mColor;
		
		StateColorSet(String colorId, String color){
			mColor = color;
			mColorId = colorId;
		}
		
		public static StateColorSet getStateColorSet(String colorId){
			for (StateColorSet a : values()) {
				if (a.getColorId().equalsIgnoreCase(colorId)) {
					return a;
				}
			}
			return null;
		}
		
		public String getColor(){
			return mColor;
		}
		
		public String getColorId(){
			return mColorId;
		}
	}
}

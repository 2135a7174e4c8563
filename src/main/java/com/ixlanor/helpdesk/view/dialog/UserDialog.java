/*
 * Shows a person's profile card in a dialog, either an incident requester or an assignee group,
 * and lets the user close it or jump to a search dialog to pick a replacement. onCreate binds the
 * layout views and then fills them. An assignee group is rendered at once. A requester with a user
 * id is fetched from the server as JSON and rendered when the Volley response arrives, while a
 * requester without one shows only name, email and avatar. The clearDeepLink flag is passed on to
 * the search dialog and, on dismiss, resets a stored external-mode preference.
 */
package com.ixlanor.helpdesk.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Group;
import com.ixlanor.helpdesk.model.Requester;
import com.ixlanor.helpdesk.model.User;
import com.ixlanor.helpdesk.network.AutoJsonObjectRequest;
import com.ixlanor.helpdesk.utils.DateUtils;
import com.ixlanor.helpdesk.utils.DialogUtils;
import com.ixlanor.helpdesk.utils.Utils;

import org.json.JSONObject;

/**
 * Profile popup for either an incident requester or an assignee group, with a button that
 * dismisses it and opens the matching search dialog. REQUEST_ASSIGNEE_DIALOG expects the Group
 * constructor and REQUEST_REQUESTER_DIALOG the Requester constructor; the other field stays null,
 * so a mismatched pair fails in onCreate.
 */
public class UserDialog extends Dialog implements View.OnClickListener, Response.ErrorListener, DialogInterface.OnDismissListener {

	/**
	 * Log tag used by both error paths below: the null-user log and the Volley error log.
	 */
	private static final String TAG = UserDialog.class.getSimpleName();
	/**
	 * Must be an Activity whenever the replace button is pressed, because replace() casts it.
	 */
	private Context mContext;
	private Requester mRequester;
	private Group mAssignee;
	private Button mReplaceButton;
	private Button mCloseButton;
	/**
	 * Holds the URL of the last user request so that onErrorResponse can report which request
	 * failed.
	 */
	private String mUrl;
	/**
	 * Picks both the fill path in onCreate and the search dialog in replace(). Any value other
	 * than the two handled constants leaves the card unfilled, and the replace button then only
	 * closes the dialog.
	 */
	private int mRequestType;
	public static final String INCIDENT_ID = "incident_id";
	/**
	 * Forwarded to the search dialog. When true, onDismiss also writes the external mode
	 * preference.
	 */
	private boolean mClearDeepLink;
	private ImageView mUserAvatar;
	/**
	 * Given to Utils.renderAvatar together with mUserAvatar and the ic_person fallback drawable.
	 */
	private TextView mInitials;

	private TextView mName;
	private TextView mEmail;
	private TextView mRole;
	private TextView mDepartment;
	private TextView mSite;
	private TextView mCreated;
	private TextView mLastLogin;

	/**
	 * Requester variant; mAssignee stays null, so use it with REQUEST_REQUESTER_DIALOG.
	 */
	public UserDialog(Context context, int type, Requester requester, boolean clearDeepLink) {
		super(context);
		mContext = context;
		mRequestType = type;
		mRequester = requester;
		mAssignee = null;
		mClearDeepLink = clearDeepLink;
	}

	/**
	 * Assignee variant; mRequester stays null, so use it with REQUEST_ASSIGNEE_DIALOG.
	 */
	public UserDialog(Context context, int type, Group assignee, boolean clearDeepLink) {
		super(context);
		mContext = context;
		mRequestType = type;
		mRequester = null;
		mAssignee = assignee;
		mClearDeepLink = clearDeepLink;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView adds content; Android
		// rejects it afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_user);

		// The views can only be found after setContentView. The populate methods write to these
		// fields, so they must run after this block.
		mUserAvatar = (ImageView) findViewById(R.id.avatar);
		mInitials = (TextView) findViewById(R.id.initials);
		mInitials.setTypeface(Utils.getFontRegular());
		mName = (TextView) findViewById(R.id.userName);
		mName.setTypeface(Utils.getFontSemibold());
		mEmail = (TextView) findViewById(R.id.userEmail);
		mEmail.setTypeface(Utils.getFontSemibold());
		mRole = (TextView) findViewById(R.id.userRole);
		mRole.setTypeface(Utils.getFontRegular());
		mDepartment = (TextView) findViewById(R.id.userDepartment);
		mDepartment.setTypeface(Utils.getFontRegular());
		mSite = (TextView) findViewById(R.id.userSite);
		mSite.setTypeface(Utils.getFontRegular());
		mCreated = (TextView) findViewById(R.id.userCreated);
		mCreated.setTypeface(Utils.getFontRegular());
		mLastLogin = (TextView) findViewById(R.id.userLastLogin);
		mLastLogin.setTypeface(Utils.getFontRegular());

		mReplaceButton = (Button) findViewById(R.id.replaceButton);
		mReplaceButton.setOnClickListener(this);
		mReplaceButton.setTypeface(Utils.getFontSemibold());
		mCloseButton = (Button) findViewById(R.id.closeButton);
		mCloseButton.setOnClickListener(this);
		mCloseButton.setTypeface(Utils.getFontSemibold());

		// The requester case falls into default, which only breaks, so either branch ends here.
		switch (mRequestType) {
			case Constants.REQUEST_ASSIGNEE_DIALOG:
				populateExtraContent(mAssignee);
				break;
			case Constants.REQUEST_REQUESTER_DIALOG:
				// With a user id, the full profile is loaded asynchronously and the views keep
				// their layout text until the response arrives. Without one, only the fields
				// carried by the Requester are shown.
				if (mRequester.getUser_id() != null) {
					loadUserContent(mRequester.getUser_id());
				} else {
					populateRequester(mRequester);
				}
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Clicks are matched by view id against the two buttons; any other view is ignored.
		if (id == mCloseButton.getId()) {
			close();
		} else if (id == mReplaceButton.getId()) {
			replace();
		}
	}

	private void replace() {
		// Closes the card first, so the search dialog opens in its place rather than on top of it.
		close();
		switch (mRequestType) {
			case Constants.REQUEST_ASSIGNEE_DIALOG:
				// The two calls differ only in the title strings, the request code and the boolean
				// fifth argument: false here, true for requesters.
				DialogUtils.openSearchDialog(
						(Activity) mContext,
						mContext.getString(R.string.dialog_title_assignee),
						mContext.getString(R.string.action_title_assignee),
						Constants.REQUEST_DIALOG_ASSIGNEE,
						false,
						null,
						mClearDeepLink);
				break;
			case Constants.REQUEST_REQUESTER_DIALOG:
				DialogUtils.openSearchDialog(
						(Activity) mContext,
						mContext.getString(R.string.dialog_title_requester),
						mContext.getString(R.string.action_title_requester),
						Constants.REQUEST_DIALOG_REQUESTER, true,
						null,
						mClearDeepLink);
				break;
			default:
				break;
		}
	}

	private void close() {
		this.dismiss();
	}

	private void loadUserContent(String user_id) {
		// For example, user id "42" gives SERVER_URL + "/users/42.json".
		mUrl = Constants.SERVER_URL + "/users/" + user_id + ".json";

		// Success is handled by UserResponseListener and failure by this dialog's onErrorResponse.
		// The request runs on the app-wide queue held by LocalStorage.
		AutoJsonObjectRequest jsonRequest = new AutoJsonObjectRequest(
				Request.Method.GET, mUrl, null,
				new UserResponseListener(), this);
		LocalStorage.getInstance().getRequestQueue().add(jsonRequest);
	}

	private void populateRequester(Requester requester) {
		// The name is only overwritten when present, so otherwise the layout default stays. The
		// email is set as given.
		if (requester.getName() != null) {
			mName.setText(requester.getName());
		}

		mEmail.setText(requester.getEmail());
		Utils.renderAvatar(requester.getAvatar(), mUserAvatar, null, mInitials, R.drawable.ic_person, false);
	}

	/**
	 * Each optional row is hidden with GONE when its value is missing or empty. A filled row gets
	 * its localized label, a space and the value; for example, department "IT" shows as the
	 * department label followed by " IT".
	 */
	public void populateExtraContent(User user) {
		mName.setText(user.getName());

		mEmail.setText(user.getEmail());

		if (user.getRole() != null && !TextUtils.isEmpty(user.getRole().getName())) {
			mRole.setText(user.getRole().getName());
		} else {
			mRole.setVisibility(View.GONE);
		}

		if (user.getDepartment() != null && !TextUtils.isEmpty(user.getDepartment().getName())) {
			mDepartment.setText(mContext.getString(R.string.user_dialog_department) + " " + user.getDepartment().getName());
		} else {
			mDepartment.setVisibility(View.GONE);
		}

		if (user.getSite() != null && !TextUtils.isEmpty(user.getSite().getName())) {
			mSite.setText(mContext.getString(R.string.user_dialog_site) + " " + user.getSite().getName());
		} else {
			mSite.setVisibility(View.GONE);
		}

		// Timestamps are parsed from their string form by DateUtils.createDate and then shown in
		// medium date format.
		if (!TextUtils.isEmpty(user.getCreated_at())) {
			mCreated.setText(mContext.getString(R.string.user_dialog_created) + " " +
					DateUtils.getMediumFormattedDate(DateUtils.createDate(user.getCreated_at())));
		} else {
			mCreated.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(user.getLast_login())) {
			mLastLogin.setText(mContext.getString(R.string.user_dialog_last_login) + " " +
					DateUtils.getMediumFormattedDate(DateUtils.createDate(user.getLast_login())));
		} else {
			mLastLogin.setVisibility(View.GONE);
		}

		Utils.renderAvatar(user.getAvatar(), mUserAvatar, null, mInitials, R.drawable.ic_person, false);
	}

	/**
	 * Applies the same rules as the User overload to the Group getters; onCreate uses it directly
	 * for assignees.
	 */
	public void populateExtraContent(Group group) {
		mName.setText(group.getName());

		mEmail.setText(group.getEmail());

		if (group.getRole() != null && !TextUtils.isEmpty(group.getRole().getName())) {
			mRole.setText(group.getRole().getName());
		} else {
			mRole.setVisibility(View.GONE);
		}

		if (group.getDepartment() != null && !TextUtils.isEmpty(group.getDepartment().getName())) {
			mDepartment.setText(mContext.getString(R.string.user_dialog_department) + " " + group.getDepartment().getName());
		} else {
			mDepartment.setVisibility(View.GONE);
		}

		if (group.getSite() != null && !TextUtils.isEmpty(group.getSite().getName())) {
			mSite.setText(mContext.getString(R.string.user_dialog_site) + " " + group.getSite().getName());
		} else {
			mSite.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(group.getCreated_at())) {
			mCreated.setText(mContext.getString(R.string.user_dialog_created) + " " +
					DateUtils.getMediumFormattedDate(DateUtils.createDate(group.getCreated_at())));
		} else {
			mCreated.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(group.getLast_login())) {
			mLastLogin.setText(mContext.getString(R.string.user_dialog_last_login) + " " +
					DateUtils.getMediumFormattedDate(DateUtils.createDate(group.getLast_login())));
		} else {
			mLastLogin.setVisibility(View.GONE);
		}

		Utils.renderAvatar(group.getAvatar(), mUserAvatar, null, mInitials, R.drawable.ic_person, false);
	}

	/**
	 * Listener receiving a {@code JSONObject} and preparing it for further deserialization to {@link User}
	 */
	private class UserResponseListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			// The response is turned back into a string and deserialized; the returned object is
			// cast to User.
			User user = (User) new User().deserializeJson(response.toString());
			if (user != null) {
				populateExtraContent(user);
			} else {
				// A null result leaves the card as it was and logs the raw response for diagnosis.
				ErrorHandler.getInstance().log(TAG, "user is null, response = " + response);
			}
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// mUrl identifies which user request failed.
		ErrorHandler.getInstance().volleyLog(TAG, error, mUrl);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only when the dialog was opened with clearDeepLink is the stored state set to the name
		// of ExternalModeState.apply. Otherwise the preference is left untouched.
		if (mClearDeepLink) {
			PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.apply.name());
		}
	}
}

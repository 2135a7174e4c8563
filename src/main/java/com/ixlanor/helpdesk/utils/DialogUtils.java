/*
 * Static entry points that open the app's dialogs in two ways. Some start a dialog activity with
 * startActivityForResult, packing their arguments into intent extras, so the result comes back to
 * the calling Activity's onActivityResult under a request constant. Others construct a dialog
 * object with the context and, where there is one, a callback, and show it at once, so results
 * return through that callback instead. Many take an openFromDeepLink flag, passed on either as
 * the clear_deep_link extra or as a constructor argument. The snackbar helper attaches to
 * whichever activity the shared app state reports as current.
 */
package com.ixlanor.helpdesk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Group;
import com.ixlanor.helpdesk.model.Requester;
import com.ixlanor.helpdesk.view.api.MultiChoiceDialogCallback;
import com.ixlanor.helpdesk.view.api.SingleChoiceDialogCallback;
import com.ixlanor.helpdesk.view.dialog.CCDialog;
import com.ixlanor.helpdesk.view.dialog.GroupDialog;
import com.ixlanor.helpdesk.view.dialog.MultiChoiceDialog;
import com.ixlanor.helpdesk.view.dialog.ResolveIncidentDialog;
import com.ixlanor.helpdesk.view.dialog.SLADialog;
import com.ixlanor.helpdesk.view.dialog.SamlAccountChoiceDialog;
import com.ixlanor.helpdesk.view.dialog.SamlAnotherAccountDialog;
import com.ixlanor.helpdesk.view.dialog.SearchDialog;
import com.ixlanor.helpdesk.view.dialog.SingleChoiceDialog;
import com.ixlanor.helpdesk.view.dialog.UserDialog;
import com.ixlanor.helpdesk.view.snackbar.SnackBar;

import java.util.ArrayList;
import java.util.List;

public class DialogUtils {

    private static final String TAG = "DialogUtils";

    /**
     * Sends the CC entries twice, as display strings in ccArray and as their JSON forms in ccJson.
     * The extras are keyed by literal strings, and the receiving activity must read them under the
     * same keys.
     */
    public static void openCCDialog(Activity activity, String dialogTitle, String actionTitle, int requestType, String[] ccArray, String[] ccJson, String incidentId, boolean openFromDeepLink) {
        Intent intent = new Intent(activity, CCDialog.class);
        intent.putExtra("dialog_title", dialogTitle);
        intent.putExtra("action_title", actionTitle);
        intent.putExtra("incident_id", incidentId);
        intent.putExtra("request_type", requestType);
        intent.putExtra("cc_array", ccArray);
        intent.putExtra("cc_json", ccJson);
        // The deep-link flag travels as clear_deep_link, the same key the search dialog uses.
        intent.putExtra("clear_deep_link", openFromDeepLink);
        // CCDialog and SearchDialog both use REQUEST_SEARCH, so a caller that opens both cannot
        // tell their results apart by request code alone.
        activity.startActivityForResult(intent, Constants.REQUEST_SEARCH);
    }

    /**
     * isRequesters and custom_field_name are passed through for the search dialog to use. Results
     * arrive under the same request code as the CC dialog.
     */
    public static void openSearchDialog(Activity activity, String dialogTitle, String actionTitle, int requestType, boolean isRequesters, String customFieldName, boolean openFromDeepLink) {
        Intent intent = new Intent(activity, SearchDialog.class);
        intent.putExtra("dialog_title", dialogTitle);
        intent.putExtra("action_title", actionTitle);
        intent.putExtra("isRequesters", isRequesters);
        intent.putExtra("request_type", requestType);
        intent.putExtra("custom_field_name", customFieldName);
        intent.putExtra("clear_deep_link", openFromDeepLink);
        activity.startActivityForResult(intent, Constants.REQUEST_SEARCH);
    }

    /**
     * No request code is registered with the activity here; the chosen item is reported through
     * the SingleChoiceDialogCallback.
     */
    public static void openSingleChoiceDialog(Context context, String actionTitle, int requestType, int currentChoiceId, String[] items, boolean isSorted, SingleChoiceDialogCallback listener, boolean openFromDeepLink) {
        new SingleChoiceDialog(context, actionTitle, requestType, currentChoiceId, items, isSorted, listener, openFromDeepLink).show();
    }

    /**
     * The two UserDialog overloads differ only in the object they pass and the constant given with
     * it: REQUEST_REQUESTER_DIALOG for a requester, REQUEST_ASSIGNEE_DIALOG for a group.
     */
    public static void openUserDialog(Context context, Requester mRequester, boolean openFromDeepLink) {
        new UserDialog(context, Constants.REQUEST_REQUESTER_DIALOG, mRequester, openFromDeepLink).show();
    }

    public static void openUserDialog(Context context, Group mGroup, boolean openFromDeepLink) {
        new UserDialog(context, Constants.REQUEST_ASSIGNEE_DIALOG, mGroup, openFromDeepLink).show();
    }

    /**
     * The group is passed to GroupDialog with no request constant, unlike the UserDialog overload
     * that also takes a Group.
     */
    public static void openGroupDialog(Context context, Group mGroup, boolean openFromDeepLink) {
        new GroupDialog(context, mGroup, openFromDeepLink).show();
    }

    /**
     * Uses RESOLVE_INCIDENT_REQUEST, so its result is told apart from the search and CC dialogs by
     * request code. No deep-link flag is passed.
     */
    public static void openResolveDialog(Activity activity, String incidentId, String incidentNumber, String incidentName) {
        Intent intent = new Intent(activity, ResolveIncidentDialog.class);
        intent.putExtra("incident_number", incidentNumber);
        intent.putExtra("incident_name", incidentName);
        intent.putExtra("incident_id", incidentId);
        activity.startActivityForResult(intent, Constants.RESOLVE_INCIDENT_REQUEST);
    }

    /**
     * selectItems carries the indices already ticked, and the new selection comes back through the
     * MultiChoiceDialogCallback.
     */
    public static void openMultiChoiceDialog(Context context, String actionTitle, int requestType, String[] items, ArrayList<Integer> selectItems, MultiChoiceDialogCallback listener, boolean openFromDeepLink) {
        new MultiChoiceDialog(context, actionTitle, requestType, items, selectItems, listener, openFromDeepLink).show();
    }

    /**
     * The SLA dialog receives only the due time text and has no callback, so nothing is returned
     * to the caller.
     */
    public static void openSLADialog(Context context, String dueTime) {
        new SLADialog(context, dueTime).show();
    }

    /**
     * The account names are listed for the user, and the pick is delivered through the listener.
     */
    public static void openSamlAccountChoiceDialog(Context context, List<String> accounts, SingleChoiceDialogCallback listener) {
        new SamlAccountChoiceDialog(context, accounts, listener).show();
    }

    public static void openSamlAnotherAccountDialog(Context context, SingleChoiceDialogCallback listener) {
        new SamlAnotherAccountDialog(context, listener).show();
    }

    /**
     * Takes no Activity parameter; the snackbar is shown on whatever activity the LocalStorage app
     * state holds as current when this runs.
     */
    public static SnackBar showSlaSnackbar(String message, String actionTitle, SnackBar.OnMessageClickListener clickListener) {
        Activity currentActivity = LocalStorage.getInstance().getAppState().getCurrentActivity();
        // Uses the confirm style and the SLA background colour with a duration of 5000 passed as a
        // short, which fits because a short reaches 32767. The builder's show() yields the
        // snackbar, which is handed back so the caller can keep it.
        SnackBar mSnackbar = new SnackBar.Builder(currentActivity)
                .withOnClickListener(clickListener)
                .withMessage(message)
                .withActionMessage(actionTitle)
                .withStyle(SnackBar.Style.CONFIRM)
                .withBackgroundColorId(R.color.sla_message_background)
                .withDuration((short) 5000).show();
        return mSnackbar;
    }

}

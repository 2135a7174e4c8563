/*
 * Exercises the Attributes tab of an incident: each test opens an incident on that tab and changes
 * one field through a chooser, a search screen, the date picker, the CC screen or a custom-field
 * editor. It then waits until the server's copy of the incident holds the new value. Screens
 * started for a result are only recorded, so the tests start them from the recorded intent, act on
 * them, and hand their result back to the incident with receiveResult. Refusals are checked by
 * comparing the server's request count before and after the attempt.
 */
package com.ixlanor.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ex.chips.GroupRecipientEditTextView;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Group;
import com.ixlanor.helpdesk.view.activity.IncidentActivity;
import com.ixlanor.helpdesk.view.dialog.CCDialog;
import com.ixlanor.helpdesk.view.dialog.ResolveIncidentDialog;
import com.ixlanor.helpdesk.view.dialog.SearchDialog;
import com.ixlanor.helpdesk.view.dialog.SingleChoiceDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J12–J21: the Attributes tab's changes, each kept by the server. */
public class AttributesTest extends AppTestCase {

    /**
     * Signs in as ANN on every call and starts the incident with its id and deep_link extras. It
     * waits until the incident's name, as the server stores it, appears anywhere in the window,
     * and only then switches to tab 1, so the tab is never chosen before the incident has loaded.
     */
    private IncidentActivity attributes(String id) {
        signIn(ANN, ANN_PASSWORD);
        Intent intent = new Intent(context, IncidentActivity.class).putExtra("id", id).putExtra("deep_link", "deff0");
        final IncidentActivity incident = start(IncidentActivity.class, intent);
        waitFor("the incident", () -> texts(incident.getWindow().getDecorView()).contains(server.getIncident(id).get("name").getAsString()));
        tab(incident, 1);
        return incident;
    }

    /**
     * Every attribute row has its own fieldText child, so the row is found first and fieldText is
     * looked up inside it. Looking up fieldText on the activity itself would return whichever row
     * comes first.
     */
    private static TextView field(Activity incident, int row) {
        return (TextView) incident.findViewById(row).findViewById(R.id.fieldText);
    }

    /** Taps the row of the chooser that is showing, then OK. */
    private static void choose(int position) {
        SingleChoiceDialog dialog = (SingleChoiceDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialogList);
        // A ListView only holds child views for visible rows, so the list is scrolled to the row
        // and the child index is offset by the first visible position: position 4 with row 2 first
        // visible is child 2.
        list.setSelection(position);
        // The child may not exist until layout has run after setSelection, so the press waits for
        // it.
        waitFor("the row", () -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        press(list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.radioButton));
        press(dialog.findViewById(R.id.okButton));
    }

    /**
     * Both halves must hold in the same check. A toast left by an earlier change would satisfy the
     * toast half on its own, so the server condition is what ties the wait to this change.
     */
    private void updated(String what, java.util.function.BooleanSupplier onServer) {
        waitFor(what, () -> onServer.getAsBoolean() && "Incident updated".equals(ShadowToast.getTextOfLatestToast()));
    }

    private String incident(String id, String key) {
        // Returns "" when the key is absent, so callers can use equals without a null check.
        // Because getIncident is called on every evaluation, a lambda that polls this method
        // always sees the server's current state.
        return server.getIncident(id).has(key) ? server.getIncident(id).get(key).getAsString() : "";
    }

    /** Runs the search screen the click opened, picks the named row, and returns its result. */
    private void pick(IncidentActivity incident, View click, String name) {
        press(click);
        // The click is expected to have started the search screen with request code 103; the
        // recorded intent is used to start it by hand.
        ShadowActivity.IntentForResult request = nextForResult(incident, 103);
        final SearchDialog search = start(SearchDialog.class, request.intent);
        final ListView list = (ListView) search.findViewById(R.id.userList);
        // Rows arrive after the screen starts, so the loop below waits for at least one row; run
        // earlier, it would find nothing to click.
        waitFor("the rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Rows are either Group or Requester, compared by name. Null rows are skipped, and
            // every row whose name matches is clicked.
            if (row != null && name.equals(row instanceof Group ? ((Group) row).getName() : ((com.ixlanor.helpdesk.model.Requester) row).getName())) {
                list.performItemClick(null, i, i);
            }
        }
        press(search.findViewById(R.id.actionButton));
        // The search screen's result code and intent are fed back to the incident as if the screen
        // had returned.
        shadowOf(incident).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    @Test
    public void assigningToMeAssignsTheSignedInUser() {
        IncidentActivity incident = attributes("103");
        pick(incident, field(incident, R.id.assigneeLayout), "== Me ==");
        // "== Me ==" must store assignee_id 21 on the server and show the signed-in user's name,
        // "Ann Admin", in the field.
        updated("the assignee", () -> incident("103", "assignee_id").equals("21"));
        assertEquals("Ann Admin", field(incident, R.id.assigneeLayout).getText().toString());
    }

    @Test
    public void theRequesterIsReplaced() {
        IncidentActivity incident = attributes("103");
        pick(incident, field(incident, R.id.requesterLayout), "Carol Client");
        // Choosing Carol Client must set the incident's requester_id to 57 on the server.
        updated("the requester", () -> incident("103", "requester_id").equals("57"));
    }

    @Test
    public void theStateChangesAndResolvedOpensTheResolveForm() {
        IncidentActivity incident = attributes("103");
        press(field(incident, R.id.stateFieldLayout));
        // Row 1 of the state chooser is expected to store "In Progress".
        choose(1);
        updated("the state", () -> incident("103", "state").equals("In Progress"));

        press(field(incident, R.id.stateFieldLayout));
        // Row 3 is not sent directly: it starts the resolve form for a result with request code
        // 14, which is started and filled by hand.
        choose(3);
        ShadowActivity.IntentForResult request = nextForResult(incident, 14);
        ResolveIncidentDialog resolve = start(ResolveIncidentDialog.class, request.intent);
        press(field(resolve, R.id.resolutionTypeLayout));
        choose(1);
        ((EditText) resolve.findViewById(R.id.descriptionFieldLayout).findViewById(R.id.fieldEdit)).setText("Reinstalled the app");
        press(resolve.findViewById(R.id.resolveButton));
        // The resolve form sends state, resolution_type and resolution together. Row 1 of its type
        // chooser is stored as "2".
        waitFor("the resolution", () -> incident("103", "state").equals("Resolved"));
        assertEquals("2", incident("103", "resolution_type"));
        assertEquals("Reinstalled the app", incident("103", "resolution"));
    }

    @Test
    public void priorityAndSiteAreChosenFromTheirLists() {
        IncidentActivity incident = attributes("103");
        press(field(incident, R.id.priorityFieldLayout));
        // Row 4 of the priority chooser stores "Critical", and row 1 of the site chooser then
        // stores site_id 4.
        choose(4);
        updated("the priority", () -> incident("103", "priority").equals("Critical"));
        press(field(incident, R.id.siteFieldLayout));
        choose(1);
        updated("the site", () -> incident("103", "site_id").equals("4"));

        // A list closed without a choice lets deep links apply again.
        press(field(incident, R.id.priorityFieldLayout));
        press(ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton));
        // Cancelling the list must set the stored external_mode_state preference to "apply".
        waitFor("deep links to apply", () -> "apply".equals(PreferencesManager.getInstance().getPrefString("external_mode_state")));
    }

    @Test
    public void aCategoryWithMandatoryFieldsIsHeldBackAndOthersAreSent() {
        IncidentActivity incident = attributes("103");
        press(field(incident, R.id.categoryFieldLayout));
        // Row 0 is a category whose form has mandatory fields, so the app shows a warning and
        // sends nothing. category_id stays at its old value, 8.
        choose(0);
        waitFor("the warning", () -> texts(incident.getWindow().getDecorView()).toString().contains("Please fill the mandatory fields of "));
        assertEquals("8", incident("103", "category_id"));

        // Filling the held-back form's mandatory field sends it, then the category.
        EditText assetTag = (EditText) incident.findViewById(R.id.customFieldLayout).findViewById(R.id.fieldEdit);
        assetTag.setText("A-9");
        assetTag.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The held-back category, 5, reaches the server only after the custom form is sent with
        // its required value.
        waitFor("the category", () -> incident("103", "category_id").equals("5"));
        assertTrue(server.getIncident("103").get("custom_fields_values").toString().contains("A-9"));

        press(field(incident, R.id.categoryFieldLayout));
        // Row 2, category 10, has no mandatory fields and is sent at once.
        choose(2);
        updated("another category", () -> incident("103", "category_id").equals("10"));
    }

    @Test
    public void aDueDateInThePastIsRefused() {
        IncidentActivity incident = attributes("103");
        int before = server.getRequests().size();
        press(field(incident, R.id.dueDateFieldLayout));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so this picks 1 January 2020, a date in the past.
        picker.updateDate(2020, 0, 1);
        press(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor("the error", () -> texts(incident.findViewById(R.id.dueDateFieldLayout)).contains("The date is in the past"));
        // An unchanged request count shows the refused date never reached the server.
        assertEquals(before, server.getRequests().size());
    }

    @Test
    public void aDueDateTheServerRefusesGoesBackToTheOldOne() {
        // The due date is set before the incident opens, so the field starts out showing a 2027
        // date.
        server.getIncident("103").addProperty("due_at", "2027-03-01T00:00:00Z");
        IncidentActivity incident = attributes("103");
        String before = field(incident, R.id.dueDateFieldLayout).getText().toString();
        // The field's own text is the failure message, so a failing run shows what was displayed.
        assertTrue(before, before.contains("2027"));
        // The incident has gone from the server by the time the change reaches it.
        server.getIncident("103").addProperty("id", "9103");
        press(field(incident, R.id.dueDateFieldLayout));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 5 is June. The PUT still goes to /incidents/103, and once the server refuses it
        // the field must read the earlier date again.
        picker.updateDate(2027, 5, 1);
        press(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor("the old date", () -> server.getRequests().stream().anyMatch(r -> r.startsWith("PUT /incidents/103"))
                && before.equals(field(incident, R.id.dueDateFieldLayout).getText().toString()));
    }

    @Test
    public void theCcListTakesOnlyEmailAddresses() {
        IncidentActivity incident = attributes("103");
        press(incident.findViewById(R.id.ccLayout).findViewById(R.id.fieldCc));
        ShadowActivity.IntentForResult request = nextForResult(incident, 103);
        CCDialog cc = start(CCDialog.class, request.intent);
        GroupRecipientEditTextView chips = (GroupRecipientEditTextView) cc.findViewById(R.id.ccField);
        // The trailing comma completes the entry, which makes the CC screen check it and show the
        // address error.
        chips.append("nobody,");
        assertTrue(texts(cc.getWindow().getDecorView()).contains("Please enter valid e-mail addresses"));

        chips.setText("");
        // The field is cleared first so the rejected entry is not sent along with the valid
        // address.
        chips.append("dan@example.com");
        press(cc.findViewById(R.id.actionButton));
        shadowOf(incident).receiveResult(request.intent, shadowOf(cc).getResultCode(), shadowOf(cc).getResultIntent());
        updated("the cc", () -> server.getIncident("103").get("cc").toString().contains("dan@example.com"));
    }

    @Test
    public void aCustomFieldIsSentAndAMandatoryOneCannotBeEmptied() {
        // Incident 101 has an asset-tag text field, a "Model" dropdown and an "Under warranty"
        // checkbox among its custom fields. Pressing Done on the keyboard sends the text.
        IncidentActivity incident = attributes("101");
        EditText assetTag = (EditText) incident.findViewById(R.id.customFieldLayout).findViewById(R.id.fieldEdit);
        assetTag.setText("A-2");
        assetTag.onEditorAction(EditorInfo.IME_ACTION_DONE);
        updated("the field", () -> server.getIncident("101").get("custom_fields_values").toString().contains("A-2"));

        android.view.ViewGroup fields = (android.view.ViewGroup) incident.findViewById(R.id.customFieldLayout);
        // The dropdown is told apart from its siblings only by its hint starting with "Model". It
        // is pressed so its chooser opens for choose(1), which is expected to select "X2".
        for (int i = 0; i < fields.getChildCount(); i++) {
            TextView model = (TextView) fields.getChildAt(i).findViewById(R.id.fieldText);
            if (model != null && model.getHint() != null && model.getHint().toString().startsWith("Model")) {
                press(model);
            }
        }
        choose(1);
        updated("the dropdown", () -> server.getIncident("101").get("custom_fields_values").toString().contains("\"X2\""));
        press(((android.widget.CheckBox) fields.findViewById(R.id.fieldCheck)));
        // Ticking the checkbox stores "1" as the value of "Under warranty".
        waitFor("the checkbox", () -> server.getIncident("101").get("custom_fields_values").toString().contains("{\"name\":\"Under warranty\",\"value\":\"1\""));

        int before = server.getRequests().size();
        // Emptying the mandatory field must show "This field is required" without any new request
        // reaching the server.
        assetTag.setText("");
        assetTag.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the error", () -> texts(incident.findViewById(R.id.customFieldLayout)).contains("This field is required"));
        assertEquals(before, server.getRequests().size());
    }
}

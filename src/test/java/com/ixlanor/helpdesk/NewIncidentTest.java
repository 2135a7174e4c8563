/*
 * Checks the create-incident job end to end: the add button on the incident list opens the
 * new-incident form, whose defaults, attachment handling and validation are driven through its
 * views. The helpers below open that form, read a field row's text and pick a popup-menu entry by
 * title. The second test shows that a form without a title is refused and sends no request.
 */
package com.ixlanor.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.view.activity.MainActivity;
import com.ixlanor.helpdesk.view.activity.NewIncidentActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J23: create an incident from the Incidents list's add button. */
public class NewIncidentTest extends AppTestCase {

    /**
     * Presses the add button on the list and returns the form activity that this press starts.
     */
    private NewIncidentActivity openForm(MainActivity main) {
        press(main.findViewById(R.id.fabAdd));
        return follow(main, NewIncidentActivity.class);
    }

    /**
     * Each form row is a layout that holds a shared fieldText view, so the row id picks the row
     * and the inner id picks its text.
     */
    private static String text(Activity form, int row) {
        return ((android.widget.TextView) form.findViewById(row).findViewById(R.id.fieldText)).getText().toString();
    }

    /** Picks an entry of the popup menu that is showing, by its title. */
    private static void popup(String title) {
        // Reads the most recently shown popup window of the application, so it must be called
        // right after the press that opens the menu.
        PopupWindow window = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(window.getContentView());
        // Every entry whose title matches is clicked, not only the first; a title with no match
        // clicks nothing and raises no error.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Searches depth first and returns the first ListView met in child order, or null when the
     * tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // A view that is not a ViewGroup fails the condition at once, so leaves end the loop
        // without a cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void anIncidentWithAnAttachmentIsCreatedAndHeadsTheList() throws Exception {
        // The four defaults checked below come from the signed-in user and account: requester,
        // priority, site and assignee.
        final MainActivity main = signIn(ANN, ANN_PASSWORD);
        NewIncidentActivity form = openForm(main);
        assertEquals("Ann Admin", text(form, R.id.requesterLayout));
        assertEquals("Medium", text(form, R.id.priorityFieldLayout));
        assertEquals("HQ", text(form, R.id.siteFieldLayout));
        assertEquals("IT Team", text(form, R.id.assigneeLayout));

        ((EditText) form.findViewById(R.id.titleFieldLayout).findViewById(R.id.fieldEdit)).setText("Mouse broken");
        File file = new File(context.getCacheDir(), "mouse.txt");
        Files.write(file.toPath(), "left button".getBytes(StandardCharsets.UTF_8));
        press(form.findViewById(R.id.attachIncidentButton));
        popup("Attach file");
        // The file picker must have been started for a result with request code 108, and its
        // intent is reused to deliver the chosen file.
        ShadowActivity.IntentForResult picker = nextForResult(form, 108);
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        final LinearLayout attachments = (LinearLayout) form.findViewById(R.id.attachmentLayout);
        waitFor("the attachment", () -> attachments.getChildCount() == 1);

        // A second file, attached and then deleted again, is not sent with the incident.
        File cable = new File(context.getCacheDir(), "cable.txt");
        Files.write(cable.toPath(), "loose".getBytes(StandardCharsets.UTF_8));
        press(form.findViewById(R.id.attachIncidentButton));
        popup("Attach file");
        shadowOf(form).receiveResult(nextForResult(form, 108).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cable)));
        waitFor("the second attachment", () -> attachments.getChildCount() == 2);
        // Long-clicking the second attachment row opens a dialog; button1 is its positive button,
        // which confirms the deletion.
        attachments.getChildAt(1).performLongClick();
        press(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        waitFor("the deletion", () -> attachments.getChildCount() == 1);

        press(form.findViewById(R.id.createIncidentButton));
        waitFor("the new incident", () -> form.isFinishing());
        assertEquals("Incident created", ShadowToast.getTextOfLatestToast());
        // The new incident is expected at position 0 of the list, so a created incident heads the
        // list.
        waitFor("the list", () -> "Mouse broken".equals(((Incident) ((ListView) main.findViewById(R.id.list)).getAdapter().getItem(0)).getName()));
        // The POST request line is only the failure message; the check is that the server stored
        // exactly one attachment, which proves the deleted cable.txt was not sent. get() throws if
        // no POST was made.
        assertEquals(server.getRequests().stream().filter(r -> r.startsWith("POST /incidents.json")).findFirst().get(), 1, server.getIncident(((Incident) ((ListView) main.findViewById(R.id.list)).getAdapter().getItem(0)).getId())
                .getAsJsonArray("attachments").size());
    }

    @Test
    public void withoutATitleNothingIsSent() {
        MainActivity main = signIn(ANN, ANN_PASSWORD);
        NewIncidentActivity form = openForm(main);
        // The request count is taken before pressing, so an equal count afterwards shows the
        // failed validation sent nothing.
        int before = server.getRequests().size();
        press(form.findViewById(R.id.createIncidentButton));
        assertTrue(texts(form.findViewById(R.id.titleFieldLayout)).contains("This field is required"));
        assertTrue(texts(form.getWindow().getDecorView()).contains("Some fields are not valid"));
        assertFalse(form.isFinishing());
        assertEquals(before, server.getRequests().size());
    }
}

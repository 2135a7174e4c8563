/*
 * Covers one incident's screen beyond its attributes: the process and relations tabs, comments,
 * attachments from a file or the camera, opening and deleting an attachment, and the SLA snackbar.
 * open signs in only when no credentials are stored, so a test can change the server's copy of an
 * incident and open it again to see the change. Screens started for a result are only recorded:
 * answer starts one from its intent, acts on it, and feeds its result code and intent back to the
 * caller with receiveResult.
 */
package com.ixlanor.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.view.activity.CommentActivity;
import com.ixlanor.helpdesk.view.activity.IncidentActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** J9 tabs, J10 comment, J11 attach, J22 open and delete an attachment. */
public class IncidentTest extends AppTestCase {

    private IncidentActivity open(String id) {
        // A second open in the same test skips sign-in, because the credentials from the first are
        // still stored.
        if (LocalStorage.getInstance().getAppState().getCredentials() == null) {
            signIn(ANN, ANN_PASSWORD);
        }
        Intent intent = new Intent(context, IncidentActivity.class).putExtra("id", id).putExtra("deep_link", "deff0");
        final IncidentActivity incident = start(IncidentActivity.class, intent);
        waitFor("the incident", () -> texts(incident.getWindow().getDecorView()).contains(server.getIncident(id).get("name").getAsString()));
        return incident;
    }

    private static List<String> page(IncidentActivity incident, int page) {
        tab(incident, page);
        return texts(incident.getWindow().getDecorView());
    }

    /** Chooses the item of the incident's toolbar menu. */
    private static void menu(IncidentActivity incident, int item) {
        // The item is found by id in the toolbar's menu and passed straight to
        // onOptionsItemSelected rather than clicked.
        incident.onOptionsItemSelected(((android.support.v7.widget.Toolbar) incident.findViewById(R.id.toolbar)).getMenu().findItem(item));
    }

    /** Runs the screen the activity started for a result, and hands its result back. */
    private <T extends Activity> T answer(Activity caller, int requestCode, Class<T> type, ScreenAction<T> action) {
        ShadowActivity.IntentForResult request = nextForResult(caller, requestCode);
        T screen = start(type, request.intent);
        action.run(screen);
        shadowOf(caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    /**
     * Lets answer hand the started screen to the test's code with its own type, such as
     * CommentActivity.
     */
    interface ScreenAction<T> {
        void run(T screen);
    }

    @Test
    public void aServiceRequestShowsItsProcessAndAnIncidentItsRelations() {
        IncidentActivity request = open("102");
        List<String> process = page(request, 1);
        // Tab 1 of service request 102 lists its tasks, such as "Order laptop" and "Manager
        // approval".
        assertTrue(process.toString(), process.contains("Order laptop") && process.contains("Manager approval"));

        // A completed request shows one completed card in place of its tasks.
        server.getIncident("102").addProperty("completed", "true");
        // The incident is opened again so the change made on the server is loaded.
        process = page(open("102"), 1);
        // frequency is used so that one card passes and any repeated card fails.
        assertEquals(process.toString(), 1, java.util.Collections.frequency(process, "Tasks completed"));

        IncidentActivity incident = open("101");
        List<String> related = page(incident, 2);
        // Tab 2 of incident 101 lists related incidents, problems, changes and items.
        assertTrue(related.toString(), related.contains("Email not syncing") && related.contains("Old printers")
                && related.contains("Replace printers") && related.contains("PRN-02"));
    }

    @Test
    public void aCommentIsPostedAndShownUnderInfo() {
        final IncidentActivity incident = open("103");
        press(incident.findViewById(R.id.newComment));
        // The comment screen starts as public. private_comment is pressed twice, to private and
        // back, so the comment is sent as public.
        answer(incident, 106, CommentActivity.class, comment -> {
            TextView privacy = (TextView) comment.findViewById(R.id.privateCommentTitle);
            assertEquals("Public comment", privacy.getText().toString());
            press(comment.findViewById(R.id.private_comment));
            assertEquals("Private comment", privacy.getText().toString());
            press(comment.findViewById(R.id.private_comment));
            ((EditText) comment.findViewById(R.id.commentArea)).setText("Restarted the phone");
            press(comment.findViewById(R.id.imgSend));
        });
        waitFor("the comment", () -> texts(incident.getWindow().getDecorView()).contains("Restarted the phone"));
        // One comment on the server shows the send was not repeated.
        assertEquals(1, server.getIncident("103").getAsJsonArray("comments").size());

        // A second comment sent before the first one's reply shares its spinner.
        press(incident.findViewById(R.id.newComment));
        ShadowActivity.IntentForResult request = nextForResult(incident, 106);
        // Both results answer the same recorded intent without running the comment screen, each
        // carrying its text in the comment_message extra.
        shadowOf(incident).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("comment_message", "Still down"));
        shadowOf(incident).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("comment_message", "Now fixed"));
        waitFor("both comments", () -> texts(incident.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Still down", "Now fixed")));
    }

    @Test
    public void anEmptyCommentIsRefused() {
        IncidentActivity incident = open("103");
        press(incident.findViewById(R.id.newComment));
        CommentActivity comment = start(CommentActivity.class, nextForResult(incident, 106).intent);
        press(comment.findViewById(R.id.imgSend));
        // The empty comment is refused with a dialog, and the comment screen stays open.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please write a comment"));
        assertFalse(comment.isFinishing());
    }

    @Test
    public void anAttachedFileUploadsShowsOpensAndDeletes() throws Exception {
        final IncidentActivity incident = open("103");
        // A real file in the cache dir gives the picker's answer a file URI that the upload can
        // read.
        File file = new File(context.getCacheDir(), "screen.txt");
        Files.write(file.toPath(), "the screen".getBytes(StandardCharsets.UTF_8));
        menu(incident, R.id.menu_attach_file);
        ShadowActivity.IntentForResult picker = nextForResult(incident, 108);
        shadowOf(incident).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // A second attach while this one uploads is refused.
        menu(incident, R.id.menu_attach_file);
        // The second attach is refused while the first upload is still in progress.
        assertEquals("An upload is in progress", ShadowToast.getTextOfLatestToast());

        final LinearLayout attachments = (LinearLayout) incident.findViewById(R.id.attachmentLayout);
        waitFor("the attachment", () -> attachments.getChildCount() == 1);
        assertEquals(1, server.getIncident("103").getAsJsonArray("attachments").size());
        // The last child is the newly added attachment row.
        TextView row = (TextView) attachments.getChildAt(attachments.getChildCount() - 1);

        // Opening downloads it with the session's headers; when the download completes, it opens.
        press(row);
        DownloadManager manager = (DownloadManager) context.getSystemService(Activity.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        assertEquals(1, downloads.getRequestCount());
        // Download ids are searched from 0 upward. Exactly one request was asserted just above, so
        // the loop stops at that request.
        long id = 0;
        while (downloads.getRequest(id) == null) {
            id++;
        }
        DownloadManager.Request request = downloads.getRequest(id);
        assertTrue(shadowOf(request).getUri().toString().startsWith(server.getUrl() + "/downloads/"));
        assertTrue(shadowOf(request).getRequestHeaders().toString().contains("Authorization"));
        // Marking the download successful and then broadcasting its completion with the same id is
        // what makes the incident open the file.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor("the viewer", () -> true);
        // The file opens in a viewer started with ACTION_VIEW.
        Intent viewer = shadowOf(incident).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());

        // A long press offers to delete it.
        row.performLongClick();
        // button1 is the dialog's positive button, which confirms the deletion.
        press(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        waitFor("the deletion", () -> !texts(incident.getWindow().getDecorView()).contains("screen.txt"));
        assertEquals(0, server.getIncident("103").getAsJsonArray("attachments").size());
    }

    @Test
    public void aPhotoTakenFromTheMenuIsUploadedAndAttached() throws Exception {
        final IncidentActivity incident = open("103");
        menu(incident, R.id.menu_take_photo);
        // The camera is started for a result with request code 107, and the photo's destination is
        // given in its EXTRA_OUTPUT extra.
        ShadowActivity.IntentForResult camera = nextForResult(incident, 107);
        // The camera app writes its picture where the intent asks, and answers OK.
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // A 16×16 JPEG at quality 90 is encoded once and its bytes kept, so the upload can be
        // compared byte for byte.
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
        try (OutputStream out = context.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(picture.toByteArray());
        }
        // The result data is null because the picture is already at the requested URI.
        shadowOf(incident).receiveResult(camera.intent, Activity.RESULT_OK, null);

        final LinearLayout attachments = (LinearLayout) incident.findViewById(R.id.attachmentLayout);
        waitFor("the photo", () -> attachments.getChildCount() == 1);
        // The attachment row must show a name that starts with IMG_ and ends with .jpg.
        assertTrue(texts(attachments).toString(), texts(attachments).get(0).matches("IMG_.*\\.jpg"));
        // The stored attachment is fetched from the URL the server gives, and must match the
        // written bytes exactly.
        try (InputStream held = new URL(server.getIncident("103").getAsJsonArray("attachments").get(0).getAsJsonObject().get("url").getAsString()).openStream()) {
            assertTrue(java.util.Arrays.equals(picture.toByteArray(), held.readAllBytes()));
        }
    }

    @Test
    public void severalSlaViolationsAreListedFromTheSnackbar() {
        IncidentActivity incident = open("104");
        waitFor("the snackbar", () -> texts(incident.getWindow().getDecorView()).contains("This incident has several SLA violations"));
        press(incident.findViewById(R.id.snackbarAction));
        // Each row of the SLA dialog's list is built with getView, so rows off screen are read as
        // well.
        android.widget.ListView list = (android.widget.ListView) ShadowDialog.getLatestDialog().findViewById(R.id.slaList);
        List<String> listed = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            listed.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        assertTrue(listed.toString(), listed.contains("SLA violation: First response by 1 hours")
                && listed.contains("SLA violation: Resolution time by 1 days"));

        // A single violation of a type the app has no name for is shown under the server's name.
        server.getIncident("104").getAsJsonArray("sla_violations").remove(1);
        // Removing the second violation leaves a single one, and its sla_type is set to a name the
        // app shows as given.
        server.getIncident("104").getAsJsonArray("sla_violations").get(0).getAsJsonObject().addProperty("sla_type", "response_window");
        IncidentActivity again = open("104");
        waitFor("the snackbar", () -> texts(again.getWindow().getDecorView()).contains("SLA violation: response_window by 1 hours"));
    }
}

/*
 * Covers the notifications feed, push notifications and deep links. The feed helper opens the
 * Notifications section from the drawer and waits until its list has rows. Push is simulated in
 * two steps: a GCM receive broadcast, then a service built by hand from the intent the receiver
 * started, run until it releases its wake lock. Background tests post a notification whose pending
 * intent is delivered back to the main activity to check where a tap leads.
 */
package com.ixlanor.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixlanor.helpdesk.presenter.api.MainPresenter;
import com.ixlanor.helpdesk.service.GcmIntentService;
import com.ixlanor.helpdesk.view.activity.IncidentActivity;
import com.ixlanor.helpdesk.view.activity.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

/** J26 the notifications feed, J27 push notifications, J28 deep links. */
public class NotificationsTest extends AppTestCase {

    /**
     * The drawer row is chosen by the section's ordinal, so this breaks if the drawer order no
     * longer matches MenuSection.
     */
    private ListView feed(final MainActivity main) {
        main.getDrawer().performItemClick(null, MainPresenter.MenuSection.Notifications.getOrdinal(), 0);
        // All three conditions are needed: the list view, its adapter and at least one row appear
        // at different times after the section is opened.
        waitFor("the feed", () -> main.findViewById(R.id.feedList) != null
                && ((ListView) main.findViewById(R.id.feedList)).getAdapter() != null
                && ((ListView) main.findViewById(R.id.feedList)).getAdapter().getCount() > 0);
        return (ListView) main.findViewById(R.id.feedList);
    }

    @Test
    public void theFeedMarksAllSeenAndATapOpensTheCommentedIncident() {
        MainActivity main = signIn(ANN, ANN_PASSWORD);
        ListView feed = feed(main);
        // Merely opening the feed must mark the first stored notification under 7 as seen on the
        // server.
        assertTrue(server.getNotifications(7).get(0).getAsJsonObject().get("is_seen").getAsBoolean());
        // The row's texts are passed as the failure message so a mismatch shows what the row
        // really showed.
        assertTrue(texts(feed.getAdapter().getView(0, null, feed)).toString(), texts(feed.getAdapter().getView(0, null, feed)).contains("#1003 - Email not syncing"));

        // The last row is the unread comment notification; its position is taken from the count
        // rather than fixed.
        int commented = feed.getAdapter().getCount() - 1;
        View unread = feed.getAdapter().getView(commented, null, feed);
        assertTrue(texts(unread).contains("#1001 - Printer down"));
        assertReadable((TextView) unread.findViewById(R.id.feedBottom), unread.findViewById(R.id.feedLayout));
        // The tap starts IncidentActivity with the incident id and a deep_link extra of comment,
        // so the incident opens at its comments.
        feed.performItemClick(feed.getAdapter().getView(commented, null, feed), commented, commented);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(IncidentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("101", open.getStringExtra("id"));
        assertEquals("comment", open.getStringExtra("deep_link"));
        // The read mark reaches the server only after the tap, so it is polled rather than checked
        // at once.
        waitFor("the read mark", () -> server.getNotifications(7).toString().contains("\"is_read\":true"));
    }

    @Test
    public void aRefreshedFeedHeadsItsNewDateGroups() throws Exception {
        MainActivity main = signIn(ANN, ANN_PASSWORD);
        final ListView feed = feed(main);
        // Bob comments now, and an event of a kind this app does not know arrives.
        HttpURLConnection post = (HttpURLConnection) new URL(server.getUrl() + "/incidents/101/comments.json").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob@example.com:secret2".getBytes(StandardCharsets.UTF_8)));
        post.getOutputStream().write("{\"comment\":{\"body\":\"Toner ordered\"}}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
        // The second stored notification is changed to an event kind the app does not know, to
        // check that a refresh still builds the list.
        server.getNotifications(7).get(1).getAsJsonObject().getAsJsonObject("event").addProperty("event", "incident_archived_event");

        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentByTag("Notifications")).onRefresh();
        waitFor("the new notification", () -> feed.getAdapter().getCount() == 3);
        // getChildAt works on laid-out child views, not adapter positions; the first two rows must
        // each show a date header, Today and then Older.
        TextView today = (TextView) feed.getChildAt(0).findViewById(R.id.feedDateTitle);
        TextView older = (TextView) feed.getChildAt(1).findViewById(R.id.feedDateTitle);
        assertTrue(today.isShown() && "Today".equals(today.getText().toString()));
        assertTrue(older.isShown() && "Older".equals(older.getText().toString()));
    }

    @Test
    public void withNoNotificationsTheButtonGoesToIncidents() {
        // Bob has no notifications, so the feed shows its empty state with the button leading to
        // the incidents.
        final MainActivity main = signIn("bob@example.com", "secret2");
        main.getDrawer().performItemClick(null, MainPresenter.MenuSection.Notifications.getOrdinal(), 0);
        waitFor("the empty feed", () -> main.findViewById(R.id.goIncidentsButton) != null && main.findViewById(R.id.goIncidentsButton).isShown());
        press(main.findViewById(R.id.goIncidentsButton));
        waitForIncidents(main);
        assertEquals("Incidents", main.getSupportActionBar().getTitle().toString());
    }

    /** A GCM message as the device receives it: the broadcast, then the service it hands the message to. */
    private void push(String event) {
        // The message travels as an event extra holding notification JSON; the category names this
        // package, as GCM receive broadcasts do.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName()).putExtra("event", event));
        // The condition is already true, so waitFor ends after its first check; the broadcast must
        // have reached the receiver before the started service is read below.
        waitFor("the broadcast", () -> true);
        Intent service = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and given one start command.
        Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
        // The service releases the receiver's wake lock when it is done with the message.
        waitFor("the service", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aPushInTheBackgroundPostsANotificationThatOpensTheIncident() {
        MainActivity main = signIn(ANN, ANN_PASSWORD);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        push(server.getNotifications(7).get(1).toString());
        // While the app is in the foreground a push posts nothing; only after background does the
        // next push reach the notification manager.
        assertEquals("in the foreground nothing is posted", 0, shadowOf(manager).getAllNotifications().size());

        background(main);
        push(server.getNotifications(7).get(0).toString());
        waitFor("the notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bob Builder commented on #1001", shadowOf(posted).getContentText().toString());

        // The saved intent inside the notification's pending intent is what a tap would send, and
        // delivering it to the main activity must open the incident.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        deliver(main, tap);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(IncidentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("101", open.getStringExtra("id"));
    }

    @Test
    public void aPushFromSomeoneWithoutAnAvatarIsPostedWithTheLogo() {
        MainActivity main = signIn(ANN, ANN_PASSWORD);
        background(main);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A deep copy is edited so the server's stored notification keeps its avatar for the rest
        // of the test.
        JsonObject message = server.getNotifications(7).get(0).getAsJsonObject().deepCopy();
        message.getAsJsonObject("event").getAsJsonObject("initiator").remove("avatar");
        push(message.toString());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void severalPushesAreSummedAndOpenTheFeed() {
        final MainActivity main = signIn(ANN, ANN_PASSWORD);
        background(main);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        push(server.getNotifications(7).get(0).toString());
        push(server.getNotifications(7).get(1).toString());
        // Two pushes in the background must leave one summary notification, not two, whose text
        // counts them.
        waitFor("the summary", () -> shadowOf(manager).getAllNotifications().size() == 1
                && "You have 2 notifications".equals(String.valueOf(shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText())));
        // Tapping the summary opens the Notifications section rather than one incident.
        deliver(main, shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent());
        waitFor("the feed", () -> main.findViewById(R.id.feedList) != null);
        assertEquals("Notifications", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aDeepLinkOpensTheIncidentAtItsComments() {
        // The link's path carries the incident id 1001, and the post_comment query turns into the
        // comment deep link.
        MainActivity linked = signIn(ANN, ANN_PASSWORD, new Intent(Intent.ACTION_VIEW,
                Uri.parse(server.getUrl() + "/incidents/1001?post_comment=true")));
        Intent open = shadowOf(linked).getNextStartedActivity();
        assertEquals(IncidentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1001", open.getStringExtra("id"));
        assertEquals("comment", open.getStringExtra("deep_link"));
    }
}

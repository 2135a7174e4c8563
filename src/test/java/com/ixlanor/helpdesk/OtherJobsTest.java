/*
 * Covers feedback, the settings switch, the solutions list and the user screen, each reached
 * through the drawer or by placing a fragment in the main frame. The feedback form is a separate
 * activity started for a result, so tests start it from the recorded intent and hand its result
 * back to the main activity by hand. Solution votes and the notification preference are checked to
 * survive reopening the screen.
 */
package com.ixlanor.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.presenter.api.MainPresenter;
import com.ixlanor.helpdesk.view.activity.MainActivity;
import com.ixlanor.helpdesk.view.activity.SolutionActivity;
import com.ixlanor.helpdesk.view.activity.TextAreaActivity;
import com.ixlanor.helpdesk.view.fragment.SolutionsFragment;
import com.ixlanor.helpdesk.view.fragment.UserFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J29 feedback, J30 settings, J31 solutions, J32 the user screen. */
public class OtherJobsTest extends AppTestCase {

    /**
     * The request is returned through the one-element array because the caller needs both the form
     * and the recorded request; the feedback item must start the form with request code 110.
     */
    private TextAreaActivity feedbackForm(MainActivity main, ShadowActivity.IntentForResult[] request) {
        main.getDrawer().performItemClick(null, MainPresenter.MenuSection.Feedback.getOrdinal(), 0);
        request[0] = nextForResult(main, 110);
        return start(TextAreaActivity.class, request[0].intent);
    }

    @Test
    public void feedbackIsSentWithTheDeviceInfo() {
        MainActivity main = signIn(ANN, ANN_PASSWORD);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        TextAreaActivity form = feedbackForm(main, request);
        ((EditText) form.findViewById(R.id.textArea)).setText("Nice app");
        press(form.findViewById(R.id.actionButton));
        // The form's result code and intent are passed back to the main activity by hand, which is
        // what makes it send the feedback.
        shadowOf(main).receiveResult(request[0].intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        waitFor("the feedback", () -> server.getFeedback().size() == 1);
        // The sent body is the typed text, a blank line, then a Device info block starting with
        // the OS version.
        assertTrue(server.getFeedback().get(0), server.getFeedback().get(0).startsWith("Nice app\n\nDevice info:\nOSVersion: "));
        waitFor("the toast", () -> "Thank you for your feedback".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyFeedbackIsRefused() {
        MainActivity main = signIn(ANN, ANN_PASSWORD);
        TextAreaActivity form = feedbackForm(main, new ShadowActivity.IntentForResult[1]);
        press(form.findViewById(R.id.actionButton));
        // An empty text is refused with a dialog, and the form stays open.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please write your feedback"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void theSettingsSwitchStoresTheNotificationPreference() {
        final MainActivity main = signIn(ANN, ANN_PASSWORD);
        main.getDrawer().performItemClick(null, MainPresenter.MenuSection.Setting.getOrdinal(), 0);
        waitFor("the settings", () -> main.findViewById(R.id.notificationSwitch) != null);
        // The preference is stored as the string true or false, and each press flips it.
        press(((SwitchCompat) main.findViewById(R.id.notificationSwitch)));
        assertEquals("true", PreferencesManager.getInstance().getPrefString("show_notification"));
        press(((SwitchCompat) main.findViewById(R.id.notificationSwitch)));
        assertEquals("false", PreferencesManager.getInstance().getPrefString("show_notification"));

        // Leaving for the incidents and opening the settings again rebuilds the switch from the
        // stored value, which must still be false.
        main.getDrawer().performItemClick(null, MainPresenter.MenuSection.Incidents.getOrdinal(), 0);
        waitForIncidents(main);
        main.getDrawer().performItemClick(null, MainPresenter.MenuSection.Setting.getOrdinal(), 0);
        waitFor("the settings again", () -> main.findViewById(R.id.notificationSwitch) != null);
        assertFalse(((SwitchCompat) main.findViewById(R.id.notificationSwitch)).isChecked());
    }

    private void host(MainActivity main, Fragment fragment) {
        // commitNow applies the replacement at once, so the fragment's views can be looked up on
        // the next line.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commitNow();
    }

    @Test
    public void aSolutionIsReadAndVotedOnce() {
        final MainActivity main = signIn(ANN, ANN_PASSWORD);
        host(main, new SolutionsFragment());
        // Both solutions must be loaded before the second row, index 1, is tapped.
        waitFor("the solutions", () -> ((ListView) main.findViewById(R.id.list)).getAdapter().getCount() == 2);
        ListView list = (ListView) main.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        final SolutionActivity solution = follow(main, SolutionActivity.class);
        assertTrue(texts(solution.getWindow().getDecorView()).contains("Reset your password"));
        // The vote buttons become enabled only later, so pressing earlier could miss the vote.
        waitFor("the vote buttons", () -> solution.findViewById(R.id.btnHelpful).isEnabled());
        press(solution.findViewById(R.id.btnHelpful));
        waitFor("the thanks", () -> texts(solution.getWindow().getDecorView()).contains("Thank you for your vote"));

        // Reopening the same solution must show the vote already given, so a solution is voted
        // only once.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        final SolutionActivity again = follow(main, SolutionActivity.class);
        waitFor("the vote given", () -> texts(again.getWindow().getDecorView()).contains("You found this solution helpful"));
    }

    @Test
    public void theUserScreenShowsTheSignedInUser() {
        MainActivity main = signIn(ANN, ANN_PASSWORD);
        host(main, new UserFragment());
        assertEquals(ANN, ((EditText) main.findViewById(R.id.emailField)).getText().toString());
        // The user's picture must be a bitmap drawable by the time the fragment is shown.
        assertTrue(((ImageView) main.findViewById(R.id.imgUser)).getDrawable() instanceof BitmapDrawable);
    }
}

/*
 * Covers starting the app, e-mail sign-in and signing out, through the launcher activity, the
 * login form and the stored session. Without credentials the launcher hands over to login and
 * finishes; a successful sign-in stores the user and server in encrypted preferences so a fresh
 * process can restore them. A failed sign-in also passes through the main activity, which then
 * returns to login with the server's message, and signing out clears the stored session.
 */
package com.ixlanor.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.presenter.api.MainPresenter;

import com.ixlanor.helpdesk.model.NavigationDrawerItem;
import com.ixlanor.helpdesk.view.activity.LoginActivity;
import com.ixlanor.helpdesk.view.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J1 start, J2 e-mail sign-in, J5 sign out. */
public class SessionTest extends AppTestCase {

    @Test
    public void withoutStoredCredentialsTheLauncherOpensLogin() {
        // A null intent starts the launcher as the system would; with no stored credentials it
        // must start login and finish itself.
        MainActivity main = start(MainActivity.class, null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void signedInTheLauncherShowsTheDrawerAndTheIncidents() {
        MainActivity main = signIn(ANN, ANN_PASSWORD);
        assertEquals("Incidents", main.getSupportActionBar().getTitle().toString());
        ListView drawer = main.getDrawer();
        // The drawer has seven rows: the account row first and Feedback last.
        assertEquals(7, drawer.getAdapter().getCount());
        assertEquals("Acme Desk", ((NavigationDrawerItem) drawer.getAdapter().getItem(0)).getContent());
        assertEquals("Feedback", ((NavigationDrawerItem) drawer.getAdapter().getItem(6)).getTitle());
        main.getDrawerLayout().openDrawer(drawer, false);
        waitFor("the drawer", drawer::isShown);
        java.util.List<String> accountRow = texts(drawer.getChildAt(0));
        assertTrue(accountRow.toString(), accountRow.containsAll(java.util.Arrays.asList("Ann Admin", "Acme Desk")));
        assertTrue(drawer.getChildAt(1).findViewById(R.id.title).isShown());
        // Menu rows and the account row share one item layout, so a menu row must hide the
        // account's avatar while showing its title.
        assertFalse("a menu row shows the account's views", drawer.getChildAt(1).findViewById(R.id.avatar).isShown());
        // The first request after sign-in must fetch the current user, the account and the
        // resolutions in one call.
        assertTrue(server.getRequests().toString(), server.getRequests().get(0).startsWith("GET /info.json?get=current_user,current_account,resolve_resolutions"));
    }

    private LoginActivity openLogin() {
        return follow(start(MainActivity.class, null), LoginActivity.class);
    }

    private static void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Pressing login with both fields filled is what starts the sign-in.
        press(login.findViewById(R.id.btnLogin));
    }

    @Test
    public void signingInWithEmailAndPasswordShowsTheIncidents() throws Exception {
        LoginActivity login = openLogin();
        type(login, ANN, ANN_PASSWORD);
        final MainActivity main = follow(login, MainActivity.class);
        waitForIncidents(main);
        // The session and the server it was made with are stored for the next start.
        assertEquals(ANN, PreferencesManager.getInstance().getPrefStringEnc("username"));
        assertEquals(server.getUrl(), PreferencesManager.getInstance().getPrefStringEnc("server"));

        // The next start restores that session, and the server it was made with.
        LocalStorage.getInstance().cancelAllRequest();
        newProcess();
        // The server URL is reset to production, so only the stored server can bring it back to
        // the test server.
        Constants.SERVER_URL = Constants.Servers.production.getUrl();
        waitForIncidents(start(MainActivity.class, null));
        assertEquals(server.getUrl(), Constants.SERVER_URL);
    }

    @Test
    public void aWrongPasswordComesBackToLoginWithTheServersMessage() {
        LoginActivity login = openLogin();
        type(login, ANN, "wrong");
        // A wrong password still reaches the main activity, which finishes and goes back to login
        // showing the server's message and storing no credentials.
        final MainActivity main = follow(login, MainActivity.class);
        waitFor("the way back to login", main::isFinishing);
        LoginActivity again = follow(main, LoginActivity.class);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Invalid email or password"));
        assertNull(LocalStorage.getInstance().getAppState().getCredentials());
        assertTrue(!again.isFinishing());
    }

    @Test
    public void anEmptyFieldSendsNothing() {
        LoginActivity login = openLogin();
        // An empty password starts nothing and sends no request.
        type(login, ANN, "");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void signingOutClearsTheSessionAndReturnsToLogin() {
        MainActivity main = signIn(ANN, ANN_PASSWORD);
        main.getDrawer().performItemClick(null, MainPresenter.MenuSection.Signout.getOrdinal(), 0);
        LoginActivity login = follow(main, LoginActivity.class);
        assertEquals("You are signed out", ShadowToast.getTextOfLatestToast());
        assertNull(LocalStorage.getInstance().getAppState().getCredentials());
        // Signing out leaves the stored user and server as empty strings, so the next start finds
        // no session.
        assertEquals("", PreferencesManager.getInstance().getPrefStringEnc("username"));
        assertEquals("", PreferencesManager.getInstance().getPrefStringEnc("server"));
        assertTrue(!login.isFinishing());
    }
}

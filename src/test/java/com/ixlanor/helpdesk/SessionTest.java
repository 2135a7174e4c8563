package com.ixlanor.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.ixlanor.helpdesk.model.NavigationDrawerItem;
import com.ixlanor.helpdesk.view.activity.LoginActivity;
import com.ixlanor.helpdesk.view.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1 start, J2 e-mail sign-in, J5 sign out. */
public class SessionTest extends AppTestCase {

    @Test
    public void withoutStoredCredentialsTheLauncherOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void signedInTheLauncherShowsTheDrawerAndTheIncidents() {
        MainActivity main = signIn(ANN, ANN_PASSWORD);
        assertEquals("Incidents", main.getSupportActionBar().getTitle().toString());
        ListView drawer = main.getDrawer();
        assertEquals(7, drawer.getAdapter().getCount());
        assertEquals("Acme Desk", ((NavigationDrawerItem) drawer.getAdapter().getItem(0)).getContent());
        assertEquals("Feedback", ((NavigationDrawerItem) drawer.getAdapter().getItem(6)).getTitle());
        assertTrue(server.getRequests().toString(), server.getRequests().get(0).startsWith("GET /info.json?get=current_user,current_account,resolve_resolutions"));
    }
}

/*
 * Drives the service catalogue from MainActivity's drawer. openLaptop walks the category,
 * subcategory and item lists by the text their rows show, then follows the CatalogItemActivity the
 * last click starts. One test checks the item screen, the stored model and back navigation through
 * the levels. The other tries to order without the required variable, fills it through a
 * TextAreaActivity whose result is handed back by hand, and checks the service request on the
 * server and at the head of the Incidents list.
 */
package com.ixlanor.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.presenter.api.MainPresenter;
import com.ixlanor.helpdesk.view.activity.CatalogItemActivity;
import com.ixlanor.helpdesk.view.activity.MainActivity;
import com.ixlanor.helpdesk.view.activity.TextAreaActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J24 browse the service catalogue, J25 order an item. */
public class CatalogTest extends AppTestCase {

    /**
     * Each row view is built with getView and its texts are compared, because rows off screen have
     * no child view. The first match is clicked; if no row matches, the search fails with the
     * missing text.
     */
    private static void click(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, i);
                // The always-true condition gives waitFor a single pass, so the click's effects
                // are handled before the next level's list is looked up.
                waitFor("the next level", () -> true);
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    private static ListView list(MainActivity main, int id) {
        // Looking inside frame_container limits the search to the shown fragment's list.
        return (ListView) main.findViewById(R.id.frame_container).findViewById(id);
    }

    /**
     * Searches depth-first and returns the first TextView whose hint starts with the given text,
     * or null. The loop condition also checks for ViewGroup, so a leaf view ends its branch.
     */
    private static TextView hinted(View view, String hint) {
        if (view instanceof TextView && ((TextView) view).getHint() != null && ((TextView) view).getHint().toString().startsWith(hint)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = hinted(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private CatalogItemActivity openLaptop(final MainActivity main) {
        // The drawer position is the ServiceCatalog section's ordinal, so the click matches
        // whatever order the sections have.
        main.getDrawer().performItemClick(null, MainPresenter.MenuSection.ServiceCatalog.getOrdinal(), 0);
        waitFor("the categories", () -> list(main, R.id.list) != null && list(main, R.id.list).getAdapter().getCount() > 0);
        assertTrue(texts(list(main, R.id.list).getAdapter().getView(0, null, list(main, R.id.list))).contains("Hardware"));
        click(list(main, R.id.list), "Hardware");
        click(list(main, R.id.subcategoriesItemList), "Laptop");
        click(list(main, R.id.serviceCatalogItemList), "New laptop");
        return follow(main, CatalogItemActivity.class);
    }

    @Test
    public void theCatalogueIsBrowsedLevelByLevel() {
        MainActivity main = signIn(ANN, ANN_PASSWORD);
        CatalogItemActivity item = openLaptop(main);
        assertTrue(texts(item.getWindow().getDecorView()).contains("New laptop"));
        // Asking for item 301 under a subcategory the category lacks must give null from the
        // stored model.
        assertNull("a subcategory the category lacks holds no item", LocalStorage.getInstance().getModel().getCatalogItem("Hardware", "Tablet", "301"));
        // Each back press climbs one level, and the action bar title shows which level is current.
        main.onBackPressed();
        assertEquals("Hardware", main.getSupportActionBar().getTitle().toString());
        main.onBackPressed();
        assertEquals("Service Catalog", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void anOrderWithItsRequiredVariableBecomesAServiceRequest() {
        final MainActivity main = signIn(ANN, ANN_PASSWORD);
        final CatalogItemActivity item = openLaptop(main);
        int before = server.getRequests().size();
        // Without the required variable the order is refused with a message, and the request count
        // stays unchanged.
        press(item.findViewById(R.id.createIncidentButton));
        assertTrue(texts(item.getWindow().getDecorView()).contains("Some fields are not valid"));
        assertEquals(before, server.getRequests().size());

        press(hinted(item.findViewById(R.id.variablesLayout), "Purpose"));
        // Pressing the "Purpose" variable starts a TextAreaActivity for a result with request code
        // 109.
        ShadowActivity.IntentForResult request = nextForResult(item, 109);
        TextAreaActivity text = start(TextAreaActivity.class, request.intent);
        ((EditText) text.findViewById(R.id.textArea)).setText("For the new hire");
        press(text.findViewById(R.id.actionButton));
        shadowOf(item).receiveResult(request.intent, shadowOf(text).getResultCode(), shadowOf(text).getResultIntent());

        press(item.findViewById(R.id.createIncidentButton));
        // The item screen finishes once the request is created, and that finish is what the wait
        // polls for.
        waitFor("the request", item::isFinishing);
        assertEquals("Request created", ShadowToast.getTextOfLatestToast());
        // The request heads the Incidents list.
        main.getDrawer().performItemClick(null, MainPresenter.MenuSection.Incidents.getOrdinal(), 0);
        waitFor("the list", () -> list(main, R.id.list) != null && list(main, R.id.list).getAdapter().getCount() > 0
                && "New laptop".equals(((Incident) list(main, R.id.list).getAdapter().getItem(0)).getName()));
        // The first row's id is used to read the created incident back from the server.
        JsonObject created = server.getIncident(((Incident) list(main, R.id.list).getAdapter().getItem(0)).getId());
        assertEquals("New laptop", created.get("name").getAsString());
        assertTrue(created.get("request_variables").toString().contains("For the new hire"));
        assertTrue(created.get("is_service_request").getAsBoolean());
    }
}

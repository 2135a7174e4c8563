/*
 * Covers the Incidents list in MainActivity: the first page's size and order, loading the next
 * page while scrolling, pull to refresh, a saved report from the toolbar menu, search and leaving
 * it, and opening a row. numbers reads the adapter's items rather than views and counts only
 * Incident items, so other entries in the adapter are ignored. The server's request log shows
 * which page or search was fetched.
 */
package com.ixlanor.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.view.activity.IncidentActivity;
import com.ixlanor.helpdesk.view.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J6 list, J7 reports, J8 search, J9 one incident and its tabs. */
public class IncidentsTest extends AppTestCase {

    private static List<String> numbers(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.list);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Incident) {
                numbers.add(((Incident) item).getNumber());
            }
        }
        return numbers;
    }

    private static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.list);
    }

    @Test
    public void theListShowsTheNewestTenThenPagesAndRefreshes() {
        final MainActivity main = signIn(ANN, ANN_PASSWORD);
        assertEquals(10, numbers(main).size());
        // The first row is the newest incident, number 1012.
        assertEquals("1012", numbers(main).get(0));
        List<String> row = texts(list(main).getAdapter().getView(0, null, list(main)));
        assertTrue(row.toString(), row.contains("Projector bulb") && row.contains("Carol Client") && row.contains("#1012"));

        // Scrolled a little at a time, as a finger does: the next page loads near the end.
        ListView list = list(main);
        // Scrolls 20 pixels per step, at most 200 steps, and stops early once both pages (12
        // incidents) are shown; the cap ends the loop if paging never starts.
        for (int i = 0; i < 200 && numbers(main).size() < 12; i++) {
            list.scrollListBy(20);
            waitFor("a frame", () -> true);
        }
        waitFor("page 2", () -> numbers(main).size() == 12);
        // The second page is requested as page 2 of 10 per page.
        assertTrue(server.getRequests().toString(), server.getRequests().stream().anyMatch(r -> r.contains("per_page=10&page=2")));

        int before = server.getRequests().size();
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentByTag("Incidents")).onRefresh();
        // Waiting for a new request as well as 10 rows keeps the wait from passing on the old
        // list.
        waitFor("page 1 again", () -> server.getRequests().size() > before && numbers(main).size() == 10);
    }

    @Test
    public void aSavedReportFiltersTheList() {
        final MainActivity main = signIn(ANN, ANN_PASSWORD);
        Menu menu = main.getToolbar().getMenu();
        MenuItem high = null;
        for (int i = 0; i < menu.size(); i++) {
            // The report is found by its menu title. If no item has that title, high stays null.
            if ("High priority".equals(String.valueOf(menu.getItem(i).getTitle()))) {
                high = menu.getItem(i);
            }
        }
        main.onOptionsItemSelected(high);
        waitFor("the report", () -> numbers(main).size() == 2);
        // The report shows only incidents 1007 and 1001, in that order.
        assertEquals("[1007, 1001]", numbers(main).toString());
    }

    @Test
    public void searchFiltersByTheTypedTextAndClosingReloads() {
        final MainActivity main = signIn(ANN, ANN_PASSWORD);
        main.onOptionsItemSelected(main.getToolbar().getMenu().findItem(R.id.action_search));
        assertEquals(android.view.View.VISIBLE, main.getSearchContainer().getVisibility());

        int before = server.getRequests().size();
        main.getSearchBox().setText("");
        main.getSearchBox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty search must not send a request.
        assertEquals("an empty search is ignored", before, server.getRequests().size());

        main.getSearchBox().setText("printer");
        main.getSearchBox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the search", () -> numbers(main).size() == 1);
        assertEquals("[1001]", numbers(main).toString());

        press(main.getSearchExitImg());
        // Leaving search reloads the first page of 10.
        waitFor("the list without the search", () -> numbers(main).size() == 10);
    }

    @Test
    public void aRowOpensTheIncidentWithItsInfoAndItsSlaSnackbar() {
        MainActivity main = signIn(ANN, ANN_PASSWORD);
        main.getSearchBox().setText("printer");
        main.getSearchBox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the search", () -> numbers(main).size() == 1);
        ListView list = list(main);
        // The click passes a built view for row 0 of the one-row search result.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        final IncidentActivity incident = follow(main, IncidentActivity.class);
        // The second supplier gives waitFor the window's texts, so a failed wait shows what was
        // displayed.
        waitFor("the incident", () -> texts(incident.getWindow().getDecorView()).contains("The printer on floor 2 shows an error."),
                () -> texts(incident.getWindow().getDecorView()).toString());
        List<String> shown = texts(incident.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Printer down", "New", "Ann Admin", "Looking into it.")));
        // Incident 1001's SLA violation is shown by name and amount, here "First response by 2
        // hours".
        assertTrue(shown.toString(), shown.contains("SLA violation: First response by 2 hours"));
    }
}

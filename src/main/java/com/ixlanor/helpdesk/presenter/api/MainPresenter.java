/*
 * Contract for the main screen presenter. It covers navigation between menu sections, search,
 * feedback, incident creation, the options menu, login state and lifecycle hooks.
 */
package com.ixlanor.helpdesk.presenter.api;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixlanor.helpdesk.model.Credentials;

public interface MainPresenter {
    void handleIntent(Intent intent);

    /**
     * Callers such as ServiceCatalogPresenterImp pass a MenuSection's getOrdinal() value as
     * position, with arguments for that section in the bundle.
     */
    void displayView(int position, Bundle bundle);

    void onSearchClose();

    void search(SearchType searchType, String query);

    void createFeedback(String feedback);

    void createNewIncident();

    boolean onOptionsItemSelected(MenuItem item);

    void supportInvalidateOptionsMenu();

    void onSaveInstanceState(Bundle outState);

    void onDestroy();

    void logOut();

    void onResume();

    void relogin();

    void relogin(Credentials credentials);

    void setTitle(String title);

    void switchSearch(boolean visibility);

    void onPrepareOptionsMenu(Menu menu);

    public void startActivityForResult(Intent intent, int requestCode);

    boolean onBackPressed();

    // Search Type
    public enum SearchType {
        All, Solutions, Incident, CatalogItem
    }

    /**
     * Each section carries an explicit index that matches its declaration order, from Account 0 to
     * ServiceCatalogItems 8. getOrdinal returns this index rather than Enum.ordinal().
     */
    public enum MenuSection {
        Account (0), Incidents (1), ServiceCatalog (2),
        Notifications (3), Setting (4), Signout (5),
        Feedback (6), ServiceCatalogCategoriesItems(7),
        ServiceCatalogItems(8);

        public int mOrdinal;

        public int getOrdinal() {
            return mOrdinal;
        }

        MenuSection(int ordinal) {
            mOrdinal = ordinal;
        }

        /**
         * Checks the sections one by one. For example, 7 returns "ServiceCatalogCategoriesItems",
         * and 9, which matches no section, returns null.
         */
        public static String getMenuTitle(int ordinal) {
            for (MenuSection section : values()) {
                if(section.getOrdinal() ==  ordinal) {
                    return section.name();
                }
            }
            return null;
        }
    }

    /**
     * Interface fields are implicitly public static final. These two distinct request codes, 1 and
     * 2, are named for the new-incident and update-incident flows.
     */
    int NewIncidentCodeRequest = 1;
    int UpdateIncidentCodeRequest = 2;
}

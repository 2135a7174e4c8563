/*
 * Runs the main screen: it logs in through the shared LocalStorage, builds the navigation drawer,
 * swaps the section fragments and routes deep links and push notifications to the incident
 * screens. The constructor registers this presenter as an update listener before calling login(),
 * so that the credential and resource results reach onUpdateServer and onError. Once every
 * resource is loaded outside SignIn mode, initApp handles the start intent, registers the
 * receivers and builds the UI. Each fragment is tagged, and its back-stack entry named, with its
 * screen title, so titles are how fragments are found again and how the drawer highlight is
 * restored after Back. A drawer position is used directly as a MenuSection ordinal throughout.
 */
package com.ixlanor.helpdesk.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.android.volley.Response;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.ServiceDeskApplication;
import com.ixlanor.helpdesk.adapter.DrawerListAdapter;
import com.ixlanor.helpdesk.listener.UpdateListener;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.manager.PubnubManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Credentials;
import com.ixlanor.helpdesk.model.IncidentReport;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.model.NavigationDrawerItem;
import com.ixlanor.helpdesk.model.Notification;
import com.ixlanor.helpdesk.model.UpdateObject;
import com.ixlanor.helpdesk.presenter.api.MainPresenter;
import com.ixlanor.helpdesk.receiver.PubnubBroadcastReceiver;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.activity.IncidentActivity;
import com.ixlanor.helpdesk.view.activity.LoginActivity;
import com.ixlanor.helpdesk.view.activity.NewIncidentActivity;
import com.ixlanor.helpdesk.view.activity.TextAreaActivity;
import com.ixlanor.helpdesk.view.api.MainView;
import com.ixlanor.helpdesk.view.dialog.MessageDialog;
import com.ixlanor.helpdesk.view.dialog.ProgressDialog;
import com.ixlanor.helpdesk.view.fragment.FeedFragment;
import com.ixlanor.helpdesk.view.fragment.IncidentsFragment;
import com.ixlanor.helpdesk.view.fragment.ServiceCatalogFragment;
import com.ixlanor.helpdesk.view.fragment.ServiceCatalogItemsCategoriesFragment;
import com.ixlanor.helpdesk.view.fragment.ServiceCatalogItemsFragment;
import com.ixlanor.helpdesk.view.fragment.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Serves two callers: the view calls the presenter methods, and LocalStorage reports server
 * results and failures through the UpdateListener methods.
 */
public class MainPresenterImp implements MainPresenter, UpdateListener {

    /**
     * Group for the report filter items that loadReportMenu adds. onPrepareOptionsMenu removes the
     * whole group first, so the items are not added again each time the menu is rebuilt.
     */
    private static final int INCIDENTS_MENU_GROUP_ID = 1;
    private static final String TAG = "MainPresenterImp";
    /**
     * Bundle keys written by onSaveInstanceState and read back in the constructor.
     */
    private static final String APP_TITLE = "appTitle";
    private static final String MENU_SELECTED = "MenuSelected";

    private Context mContext;

    /**
     * Stays -1 when there is no saved state. Only values of 1 or more are turned into a
     * MenuSection.
     */
    private int mMenuSelectedSavedInstanceState = -1;

    /**
     * Null until initUI runs. handleIntent uses this to tell whether the drawer exists yet. Titles
     * are read from it with a MenuSection ordinal as the index, so the order of the add calls in
     * initUI must match those ordinals.
     */
    private ArrayList<NavigationDrawerItem> navDrawerItems;
    private DrawerListAdapter mDrawerAdapter;
    /**
     * Null until displayView runs or a saved selection is restored. Search, filter and menu
     * handling act only when it is Incidents.
     */
    private MainPresenter.MenuSection mMenuSelected;

    private MainView mView;

    /**
     * Title of the screen on show. displayView also uses it as the fragment tag and the back-stack
     * name, and onBackPressed reads it back from the entry name.
     */
    private String mTitle = "";

    /**
     * Created fresh by each loadingProgress call. It is dismissed in initApp, in onError and in
     * onDestroy.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Lets initUI choose between restoring the saved selection and showing a default section.
     * relogin sets it to null to force the default.
     */
    private Bundle mSavedInstanceState;
    private FragmentManager mFragmentManager;
    /**
     * Tag of the incidents fragment, which displayView sets from the drawer title. The search,
     * filter and reload paths use it to find that fragment.
     */
    private String incidentsTitle;

    /**
     * Set by handleIntent when a multi-notification intent arrives before the drawer exists.
     * initUI then opens Notifications instead of Incidents and resets the flag.
     */
    private boolean showNotificationList = false;

    private PubnubBroadcastReceiver mReceiver;

    /**
     * Start intent. It is only handled once login has finished, in initApp.
     */
    private final Intent mIntent;

    /**
     * Restores the saved section and title, then registers for updates and starts login at once.
     * For example, a saved MENU_SELECTED of 2 becomes MenuSection.values()[2]. A stored 0, or a
     * missing key (getInt returns 0), leaves mMenuSelected null.
     */
    public MainPresenterImp(Context context, MainView view, Bundle savedInstanceState, Intent intent) {
        mContext = context;
        mView = view;
        mIntent = intent;
        mSavedInstanceState = savedInstanceState;
        if (mSavedInstanceState != null) {
            mMenuSelectedSavedInstanceState = savedInstanceState.getInt(MENU_SELECTED);
            if (mMenuSelectedSavedInstanceState >= 1) {
                mMenuSelected = MainPresenter.MenuSection.values()[mMenuSelectedSavedInstanceState];
            }
            mTitle = savedInstanceState.getString(APP_TITLE);
        }
        LocalStorage.getInstance().addUpdateListener(this);
        login();
    }

    /**
     * Puts the app state into Login mode. With stored credentials it shows a progress dialog and
     * asks LocalStorage to validate them; the outcome arrives later through the listener
     * callbacks. Without credentials it leaves straight away for the login screen.
     */
    private void login() {
        LocalStorage.getInstance().getAppState().setAppModeState(Constants.AppModeState.Login);
        Credentials credentials = LocalStorage.getInstance().getAppState().getCredentials();
        if (credentials != null) {
            loadingProgress();
            LocalStorage.getInstance().validateCredentials(credentials);
        } else {
            openLoginActivity("false", "", 0);
        }
    }

    /**
     * handleIntent runs before initUI so that a pending notification list flag is already set when
     * initUI picks the first section. The dialog dismissed here is the one that loadingProgress
     * showed in login().
     */
    private void initApp() {
        handleIntent(mIntent);
        LocalStorage.getInstance().getAppState().setMainPresenter(this);
        InitNotification();
        initUI();
        LocalStorage.getInstance().getAppState().init();
        mProgressDialog.dismiss();
    }

    /**
     * Returns at once if a relogin is already in progress. Otherwise it cancels the requests,
     * clears the model and loads the stored credentials again. login() at the end switches the
     * mode back to Login.
     */
    @Override
    public void relogin() {

        if (LocalStorage.getInstance().getAppState().getAppModeState() == Constants.AppModeState.RELOGIN) {
            return;
        }
        LocalStorage.getInstance().cancelAllRequest();
        LocalStorage.getInstance().getAppState().setAppModeState(Constants.AppModeState.RELOGIN);

        LocalStorage.getInstance().clearModel();
        // Registers this presenter again after the model is cleared, so the new validation results
        // still reach this presenter.
        LocalStorage.getInstance().addUpdateListener(this);
        LocalStorage.getInstance().getAppState().loadCredentials();

        // Unregistered here because InitNotification registers a new receiver when initApp runs
        // again.
        if (mReceiver != null) {
            mView.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // The whole back stack is cleared so the UI rebuilt by initApp starts from an empty stack,
        // and shows its first screen as on a fresh start.
        mView.getSupportFragmentManager().popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Makes initUI take its fresh-start branch instead of restoring the selection that was
        // saved before the relogin.
        mSavedInstanceState = null;

        login();
    }

    /**
     * The extras tell the login screen whether this is a logout ("true" or "false") and carry an
     * error text and status. A code of 0 is passed when there is no error. The view is closed
     * after the login screen starts.
     */
    private void openLoginActivity(String logout, String message, int code) {
        Intent logoutIntent = new Intent(mContext, LoginActivity.class);
        logoutIntent.putExtra("logout", logout);
        logoutIntent.putExtra("error_message", message);
        logoutIntent.putExtra("error_code", code);
        mView.startActivity(logoutIntent);
        mView.close();
    }

    /**
     * Builds a new dialog on each call rather than reusing an earlier one.
     */
    private void loadingProgress() {
        mProgressDialog = new ProgressDialog(mContext, mContext.getString(
                R.string.dialog_loading));
        mProgressDialog.show();
    }

    /**
     * Clears any notifications on display, registers a receiver for connectivity broadcasts and
     * asks the push manager to register for push messages.
     */
    private void InitNotification() {

        Utils.clearNotification();

        PubnubManager.getInstance();

        // A receiver left from an earlier initApp is replaced, not kept registered beside the new one.
        if (mReceiver != null) {
            mView.unregisterReceiver(mReceiver);
        }
        mReceiver = new PubnubBroadcastReceiver();

        mView.registerReceiver(mReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        PubnubManager.getInstance().gcmRegister();
    }

    /**
     * Wires the search bar, builds the drawer rows in MenuSection order, and then either shows a
     * default section or restores the saved one.
     */
    private void initUI() {

        mView.getSearchExitImg().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSearch(false);
            }
        });

        mView.getSearchClearImg().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.getSearchBox().setText("");
                Utils.openKeyboard(mContext, mView.getSearchBox());
            }
        });

        // Only the search action with non-empty text starts a search and closes the keyboard. Both
        // paths return false, so the event is not marked as consumed.
        mView.getSearchBox().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(mView.getSearchBox().getText().toString())) {
                        search(SearchType.Incident, mView.getSearchBox().getText()
                                .toString());
                        Utils.closeKeyboard(mContext, mView.getSearchBox());
                    }
                    return false;
                }
                return false;
            }
        });

        navDrawerItems = new ArrayList<NavigationDrawerItem>();

        mFragmentManager = mView.getSupportFragmentManager();

        // The drawer header takes the first non-empty name in this order: the service desk name,
        // then the account name, then the app name.
        final String userName = LocalStorage.getInstance().getAppState().getUser().getName();
        String accountName = LocalStorage.getInstance().getAppState().getUser()
                .getAccount().getServiceDeskName();
        if (TextUtils.isEmpty(accountName)) {
            accountName = LocalStorage.getInstance().getAppState().getUser()
                    .getAccount().getName();
        }
        if (TextUtils.isEmpty(accountName)) {
            accountName = mContext.getString(R.string.app_name);
        }

        final String notifications = mContext.getString(R.string.menu_notification);
        incidentsTitle = mContext.getString(R.string.menu_incidents);
        final String serviceCatalog = mContext.getString(R.string.menu_service_catalog);
        final String setting = mContext.getString(R.string.menu_setting);
        final String signOut = mContext.getString(R.string.menu_signout);
        final String feedback = mContext.getString(R.string.menu_feedback);

        // Index 0 is the user header. The rows after it must stay in the order of the MenuSection
        // ordinals, because displayView and setShowNotificationCount look rows up by ordinal.
        navDrawerItems.add(new NavigationDrawerItem(userName, R.drawable.ic_person, accountName));
        navDrawerItems.add(new NavigationDrawerItem(incidentsTitle, R.drawable.icn_menu_incidents_off));
        navDrawerItems.add(new NavigationDrawerItem(serviceCatalog, R.drawable.icn_menu_cataog_off));
        navDrawerItems.add(new NavigationDrawerItem(notifications, R.drawable.icn_menu_notifications_off));
        navDrawerItems.add(new NavigationDrawerItem(setting, R.drawable.icn_menu_settings_off));
        navDrawerItems.add(new NavigationDrawerItem(signOut, R.drawable.icn_menu_signout_off));
        navDrawerItems.add(new NavigationDrawerItem(feedback, R.drawable.feedback_icon));

        mDrawerAdapter = new DrawerListAdapter(mContext, navDrawerItems);
        mView.getDrawer().setAdapter(mDrawerAdapter);

        // On a fresh start it opens Notifications when a notification intent asked for it, and
        // Incidents otherwise.
        if (mSavedInstanceState == null) {
            if (showNotificationList) {
                showNotificationList = false;
                displayView(MenuSection.Notifications.getOrdinal(), null);
            } else {
                displayView(MenuSection.Incidents.getOrdinal(), null);
            }
        } else {
            // Rebuilds the title from the selection when the saved title is empty.
            if (TextUtils.isEmpty(mTitle) && mMenuSelected != null) {
                mTitle = getTitle(mMenuSelected.getOrdinal());
            }
            mView.setTitle(mTitle);
            // For a catalog sub-screen the back stack is cleared and the catalog root is shown in
            // its place. For any other section only the drawer highlight is restored.
            if (mMenuSelected != null
                    && (mMenuSelected == MenuSection.ServiceCatalogItems || mMenuSelected == MenuSection.ServiceCatalogCategoriesItems)) {
                mView.getSupportFragmentManager().popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                displayView(MenuSection.ServiceCatalog.getOrdinal(), null);

            } else if (mMenuSelected != null) {
                updateDrawer(mMenuSelected.getOrdinal());
            }
            updateDrawerIcon(true);
        }
        // Rebuilds the options menu so that onPrepareOptionsMenu sets the search item and the
        // filters for the current section.
        mView.supportInvalidateOptionsMenu();
    }

    @Override
    public void createNewIncident() {
        final Intent intent = new Intent(mContext, NewIncidentActivity.class);
        // This request code marks new-incident results. Incident detail screens use
        // UpdateIncidentCodeRequest.
        mView.startActivityForResult(intent, NewIncidentCodeRequest);
    }

    /**
     * Cancels pending requests and opens the login screen with logout "true".
     */
    @Override
    public void logOut() {

        LocalStorage.getInstance().cancelAllRequest();
        openLoginActivity("true", "", 0);
    }

    /**
     * position is a MenuSection ordinal. The search item is hidden first, and onPrepareOptionsMenu
     * shows it again only for Incidents. Signout and Feedback create no fragment, so for them only
     * the drawer update at the end runs, but mMenuSelected still takes their value.
     */
    @Override
    public void displayView(int position, Bundle bundle) {

        mView.getSearchMenuItem().setVisible(false);

        mMenuSelected = MenuSection.values()[position];
        Fragment fragment = null;

        switch (mMenuSelected) {
            case Notifications:
                // Marks the notifications as seen. The resulting UpdateNotificationsAsSeen update
                // clears the drawer badge in onUpdateServer.
                LocalStorage.getInstance().updateNotificationsAsSeen();
                fragment = new FeedFragment();
                break;
            case Incidents:
                fragment = new IncidentsFragment();
                break;
            case ServiceCatalog:
                fragment = new ServiceCatalogFragment();
                break;
            case Setting:
                fragment = new SettingsFragment();
                break;
            case Signout:
                logOut();
                break;
            case ServiceCatalogCategoriesItems:
                // Catalog sub-screens hide the drawer indicator. onBackPressed turns it back on
                // when leaving the categories screen.
                updateDrawerIcon(false);
                fragment = new ServiceCatalogItemsCategoriesFragment();
                break;
            case ServiceCatalogItems:
                updateDrawerIcon(false);
                fragment = new ServiceCatalogItemsFragment();
                break;
            case Feedback:
                openFeedbackForm();
                break;
            default:
                break;
        }

        if (fragment != null) {
            if (bundle != null) {
                fragment.setArguments(bundle);
            }
            // Top-level sections take their drawer title. Catalog sub-screens take
            // "catalog_item_title" from the bundle, or the default catalog item string when the
            // bundle is null.
            if (MenuSection.ServiceCatalogCategoriesItems.getOrdinal() != position
                    && MenuSection.ServiceCatalogItems.getOrdinal() != position) {
                mTitle = navDrawerItems.get(position).getTitle();
            } else {

                mTitle = bundle != null ? bundle.getString("catalog_item_title")
                        : mContext.getString(R.string.catalog_item);
            }
            // The title serves as both the fragment tag and the back-stack name, which
            // findFragmentByTag and onBackPressed rely on. commitAllowingStateLoss lets the commit
            // go through even after the activity state has been saved.
            mFragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment, mTitle).addToBackStack(mTitle)
                    .commitAllowingStateLoss();

            mView.setTitle(mTitle);
        }
        updateDrawer(position);
    }

    /**
     * true turns the drawer indicator and the home button back on. false turns the indicator off
     * and sets the default up indicator (resource 0).
     */
    private void updateDrawerIcon(boolean drawer) {
        if (drawer) {
            mView.getDrawerToggle().setDrawerIndicatorEnabled(true);
            mView.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mView.getSupportActionBar().setHomeButtonEnabled(true);
        } else {
            mView.getDrawerToggle().setDrawerIndicatorEnabled(false);
            mView.getDrawerToggle().setHomeAsUpIndicator(0);
        }
    }

    /**
     * Highlights the row in both the adapter and the list, then closes the drawer.
     */
    private void updateDrawer(int position) {
        if (mDrawerAdapter != null) {
            mDrawerAdapter.setSelection(position);
        }
        mView.getDrawer().setItemChecked(position, true);
        mView.getDrawer().setSelection(position);
        mView.getDrawerLayout().closeDrawer(Gravity.LEFT);
    }

    /**
     * Only acts in the Incidents section. The item text, which is a report name added by
     * loadReportMenu, is passed to the incidents fragment as a filter. It always returns false, so
     * the item is not marked as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (mMenuSelected != null && mMenuSelected.equals(MenuSection.Incidents)) {
            if (mFragmentManager == null) {
                mFragmentManager = mView.getSupportFragmentManager();
            }
            if (mFragmentManager != null) {
                Fragment fragment = mFragmentManager.findFragmentByTag(incidentsTitle);
                if (fragment != null && fragment instanceof IncidentsFragment) {
                    ((IncidentsFragment) fragment).onReportSelected(item.toString());
                    ServiceDeskApplication.getInstance()
                            .sendEventGoogleAnalytics("Incidents index",
                                    "Incident", "Filter", "");
                }
            }
        }
        return false;
    }

    /**
     * Does nothing before a section is chosen. Otherwise it drops the old report items and adds
     * them again only for Incidents, along with the search item.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (mMenuSelected == null) {
            return;
        }

        menu.removeGroup(MainPresenterImp.INCIDENTS_MENU_GROUP_ID);

        switch (mMenuSelected) {
            case Incidents:
                mView.getSearchMenuItem().setVisible(true);
                loadReportMenu(menu);
                break;
            default:
                mView.getSearchMenuItem().setVisible(false);
                break;
        }
    }

    /**
     * Adds one overflow item for each incident report in the model. Every item has id 0 and order
     * 0, so the selection handler tells them apart by their text.
     */
    private void loadReportMenu(Menu menu) {

        List<JsonSerializable> incidentReport = LocalStorage.getInstance().getModel().getIncidentReport();
        if (incidentReport != null) {
            for (JsonSerializable jsonSerializable : incidentReport) {
                String name = ((IncidentReport) jsonSerializable).getName();
                MenuItem item = menu.add(INCIDENTS_MENU_GROUP_ID, 0, 0, name);
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    /**
     * Finds the incidents fragment by its tag. If another fragment, or none, is shown, only the
     * toolbar, the search bar and the keyboard change.
     */
    @Override
    public void switchSearch(boolean show) {
        if (mFragmentManager == null) {
            mFragmentManager = mView.getSupportFragmentManager();
        }
        Fragment fragment = null;
        if (mFragmentManager != null) {
            fragment = mFragmentManager.findFragmentByTag(incidentsTitle);
        }
        if (fragment != null && fragment instanceof IncidentsFragment) {
            fragment = (IncidentsFragment) fragment;
        } else {
            fragment = null;
        }

        // Opening the search hides the floating button and the toolbar and focuses the search box.
        // Closing it does the reverse and clears the search in the fragment through onSearchClose.
        if (show) {
            if (fragment != null) {
                ((IncidentsFragment) fragment).getFab().setVisibility(View.GONE);
            }
            mView.getToolbar().setVisibility(View.GONE);
            mView.getSearchContainer().setVisibility(View.VISIBLE);
            mView.getSearchBox().requestFocus();
            Utils.openKeyboard(mContext, mView.getSearchBox());
        } else {
            if (fragment != null) {
                ((IncidentsFragment) fragment).getFab().setVisibility(View.VISIBLE);
            }
            mView.getToolbar().setVisibility(View.VISIBLE);
            mView.getSearchContainer().setVisibility(View.GONE);
            Utils.closeKeyboard(mContext, mView.getSearchBox());
            onSearchClose();
        }
    }

    /**
     * Validates the credentials given by the caller. As in login(), the result arrives through
     * onUpdateServer or onError.
     */
    @Override
    public void relogin(Credentials credentials) {
        loadingProgress();
        LocalStorage.getInstance().validateCredentials(credentials);
    }

    /**
     * Saves nothing until a section has been chosen, so the constructor then finds no
     * MENU_SELECTED key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mMenuSelected != null) {
            outState.putInt(MENU_SELECTED, mMenuSelected.getOrdinal());
            outState.putString(APP_TITLE, mTitle);
        }
    }

    /**
     * Reads, without popping, the entry below the top of the back stack, because that one becomes
     * visible after Back. It returns true only when there are at least two entries. Example: with
     * entries [Incidents, Service Catalog, item], index 1 gives "Service Catalog", and getPosition
     * maps that title to the ServiceCatalog ordinal for the drawer.
     */
    @Override
    public boolean onBackPressed() {

        if (mFragmentManager == null) {
            mFragmentManager = mView.getSupportFragmentManager();
        }
        boolean bkToStack = false;
        int lastSelectedIndex = -1;
        if (mFragmentManager != null) {
            bkToStack = (mFragmentManager.getBackStackEntryCount() > 1);

            if (bkToStack) {
                int index = mFragmentManager.getBackStackEntryCount() - 2;
                FragmentManager.BackStackEntry entry = mFragmentManager.getBackStackEntryAt(index);
                mTitle = entry.getName();
                mView.setTitle(mTitle);
                lastSelectedIndex = getPosition(mTitle);
                updateDrawer(lastSelectedIndex);
            }
        }

        // Leaving the categories screen brings the drawer indicator back. Leaving the items screen
        // steps the state back to categories. If the title below maps to a drawer section, that
        // section replaces the state in either case.
        if (mMenuSelected != null && mMenuSelected == MenuSection.ServiceCatalogCategoriesItems) {
            updateDrawerIcon(true);
        }

        if (mMenuSelected != null && mMenuSelected == MenuSection.ServiceCatalogItems) {
            mMenuSelected = MenuSection.ServiceCatalogCategoriesItems;
        }

        if (lastSelectedIndex != -1) {
            mMenuSelected = MenuSection.values()[lastSelectedIndex];
        }
        supportInvalidateOptionsMenu();

        return bkToStack;
    }

    /**
     * An empty message is ignored. Otherwise a blank line and a device block are appended, such as
     * "Device info:", "OSVersion: …", "OS API Level: …", "Device: …" and "Model …", each on its
     * own line, before the message is sent.
     */
    @Override
    public void createFeedback(String message) {
        if (!TextUtils.isEmpty(message)) {
            final String lineDelimiter = "\n";

            message += lineDelimiter;
            message += lineDelimiter;
            message += "Device info:";
            message += lineDelimiter;
            message += "OSVersion: " + Build.VERSION.RELEASE;
            message += lineDelimiter;
            message += "OS API Level: " + Build.VERSION.SDK_INT;
            message += lineDelimiter;
            message += "Device: " + Build.DEVICE;
            message += lineDelimiter;
            message += "Model " + Build.MODEL;

            LocalStorage.getInstance().createFeedback(message);
        }
    }

    @Override
    public void setTitle(String title) {
        mView.setTitle(title);
    }

    /**
     * Returns null for indexes below 1, and when the drawer is not built yet. Catalog sub-screen
     * titles come from "catalog_item_title" in the saved state, or from the default catalog item
     * string.
     */
    private String getTitle(int index) {
        if (index >= 1) {
            if (MenuSection.ServiceCatalogCategoriesItems.getOrdinal() == index
                    || MenuSection.ServiceCatalogItems.getOrdinal() == index) {
                return mSavedInstanceState != null ? mSavedInstanceState
                        .getString("catalog_item_title")
                        : mContext.getString(R.string.catalog_item);
            } else if (navDrawerItems != null) {
                return navDrawerItems.get(index).getTitle();
            }
        }
        return null;
    }

    /**
     * Maps a drawer title back to its MenuSection ordinal by comparing it with the same strings
     * initUI used. Catalog item titles and any other text give -1.
     */
    private int getPosition(String title) {

        if (title.equals(mContext.getString(R.string.menu_notification))) {
            return MainPresenter.MenuSection.Notifications
                    .getOrdinal();
        } else if (title.equals(mContext.getString(R.string.menu_incidents))) {
            return MainPresenter.MenuSection.Incidents
                    .getOrdinal();
        } else if (title.equals(mContext.getString(R.string.menu_service_catalog))) {
            return MainPresenter.MenuSection.ServiceCatalog
                    .getOrdinal();
        } else if (title.equals(mContext.getString(R.string.menu_setting))) {
            return MainPresenter.MenuSection.Setting
                    .getOrdinal();
        } else if (title.equals(mContext.getString(R.string.menu_signout))) {
            return MainPresenter.MenuSection.Signout
                    .getOrdinal();
        } else if (title.equals(mContext.getString(R.string.menu_feedback))) {
            return MainPresenter.MenuSection.Feedback
                    .getOrdinal();
        }

        return -1;
    }

    /**
     * Runs only while Incidents is selected and its fragment is found by tag. It sends an
     * analytics event and then passes the text to the fragment.
     */
    @Override
    public void search(SearchType searchType, String text) {
        if (mMenuSelected != null && mMenuSelected.equals(MenuSection.Incidents)) {
            if (mFragmentManager == null) {
                mFragmentManager = mView.getSupportFragmentManager();
            }
            if (mFragmentManager != null) {
                Fragment fragment = mFragmentManager.findFragmentByTag(incidentsTitle);
                if (fragment != null && fragment instanceof IncidentsFragment) {
                    ServiceDeskApplication.getInstance()
                            .sendEventGoogleAnalytics("Incidents index",
                                    "Incident", "Search", "");
                    ((IncidentsFragment) fragment).onSearch(text);
                }
            }
        }
    }

    /**
     * Same conditions as search(). It tells the incidents fragment that the search has ended.
     */
    @Override
    public void onSearchClose() {
        if (mMenuSelected != null && mMenuSelected.equals(MenuSection.Incidents)) {
            if (mFragmentManager == null) {
                mFragmentManager = mView.getSupportFragmentManager();
            }
            if (mFragmentManager != null) {
                Fragment fragment = mFragmentManager.findFragmentByTag(incidentsTitle);
                if (fragment != null && fragment instanceof IncidentsFragment) {
                    ((IncidentsFragment) fragment).onSearchClose();
                }
            }
        }
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        mView.supportInvalidateOptionsMenu();
    }

    /**
     * Dismisses any open dialog, unregisters the connectivity receiver and stops listening to
     * LocalStorage.
     */
    @Override
    public void onDestroy() {

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (mReceiver != null) {
            mView.unregisterReceiver(mReceiver);
        }

        LocalStorage.getInstance().removeUpdateListener(this);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        mView.startActivityForResult(intent, requestCode);
    }

    /**
     * Handles two kinds of start intent. A URI is treated as a deep link to an incident, and
     * extras carrying "NotificationMessage" are treated as a tapped push notification.
     */
    @Override
    public void handleIntent(Intent intent) {

        String deepLinkedIncidentNumber;
        final Uri uri = intent.getData();
        if (uri != null) {
            // When no incident id can be taken from the path, it returns at once. The notification
            // extras are then not checked.
            deepLinkedIncidentNumber = Utils.getIncidentIdFromPath(uri.getPath());

            if (TextUtils.isEmpty(deepLinkedIncidentNumber)) {
                return;
            }

            final Intent intentActivity = new Intent(mContext,
                    IncidentActivity.class);
            intentActivity.putExtra("id", deepLinkedIncidentNumber);

            // A URI containing "post_comment=true" opens the incident in comment mode. Any other
            // URI gets the "deff0" value.
            if (uri.toString().contains("post_comment=true")) {
                intentActivity.putExtra("deep_link", "comment");
            } else {
                intentActivity.putExtra("deep_link", "deff0");
            }

            LocalStorage.getInstance().getAppState().initExternalLinkState();

            mView.startActivityForResult(intentActivity, UpdateIncidentCodeRequest);

            return;
        }

        final Bundle bundle = intent.getExtras();

        if (bundle != null && bundle.containsKey("NotificationMessage")) {

            ServiceDeskApplication.getInstance().sendEventGoogleAnalytics(
                    "Notification",
                    "Notification", "Click", "");

            Utils.clearNotification();

            // A counter above 1 opens the notification list, or refreshes it if it is already
            // shown. A single notification opens the incident named by "EventObjectId", when that
            // is not empty.
            if (bundle.getInt("NotificationCounter") > 1) {
                if (mMenuSelected != null && mMenuSelected.equals(MenuSection.Notifications)) {
                    if (mFragmentManager == null) {
                        mFragmentManager = mView.getSupportFragmentManager();
                    }
                    if (mFragmentManager != null) {
                        String tag = mContext.getString(R.string.menu_notification);
                        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
                        if (fragment != null && fragment instanceof FeedFragment) {
                            ((FeedFragment) fragment).onRefresh();
                        }
                    }
                } else {
                    // Before initUI has built the drawer, the request is stored in
                    // showNotificationList and carried out by initUI.
                    if (navDrawerItems != null) {
                        displayView(MenuSection.Notifications.getOrdinal(), null);
                    } else {
                        showNotificationList = true;
                    }
                }
            } else {
                String incidentNumber = bundle.getString("EventObjectId");
                if (!TextUtils.isEmpty(incidentNumber)) {
                    final Intent intentDetails = new Intent(mContext, IncidentActivity.class);
                    intentDetails.putExtra("id", incidentNumber);
                    intentDetails.putExtra("deep_link", "deff0");
                    mView.startActivityForResult(intentDetails, UpdateIncidentCodeRequest);
                }
            }
        }
    }

    /**
     * In Idle, Init, SignOut or SignIn mode, missing resources start a full relogin and skip the
     * external link check. In every other mode the check runs directly.
     */
    @Override
    public void onResume() {

        switch (LocalStorage.getInstance().getAppState().getAppModeState()) {

            case Idle:
            case Init:
            case SignOut:
            case SignIn:

                if (LocalStorage.getInstance().isMissingResources()) {
                    relogin();
                    return;
                }
                break;
            default:
                break;
        }

        checkExternalState();
    }

    /**
     * Opens an incident held back in preferences, but only when the stored external state is
     * delayApply and an incident number is stored. The stored deep_link value is passed on, and
     * initExternalLinkState is called before the screen opens.
     */
    private void checkExternalState() {

        final String incidentNumber = PreferencesManager.getInstance().getPrefString(
                "incidentNumber");
        final String externalState = PreferencesManager.getInstance().getPrefString(
                "external_mode_state");

        if (!TextUtils.isEmpty(externalState)
                && externalState.equals(Constants.ExternalModeState.delayApply
                .name()) && !TextUtils.isEmpty(incidentNumber)) {
            final Intent intent = new Intent(mContext, IncidentActivity.class);
            intent.putExtra("id", incidentNumber);
            intent.putExtra("deep_link",
                    PreferencesManager.getInstance().getPrefString("deep_link"));
            LocalStorage.getInstance().getAppState().initExternalLinkState();
            mView.startActivityForResult(intent, UpdateIncidentCodeRequest);
        }
    }

    /**
     * Resource updates mark their type as loaded. Whenever an update finds every resource loaded
     * and the mode is not SignIn, initApp runs, and it runs again on each later such update.
     */
    @Override
    public void onUpdateServer(UpdateObject updateObject) {

        switch (updateObject.getActionType()) {
            case IncidentsReport:
            case UploadParameters:
            case States:
            case Categories:
            case Sites:
            case Departments:

                LocalStorage.getInstance().getModel().updateResource(updateObject.getActionType());

                if (LocalStorage.getInstance().getAppState().getAppModeState() != Constants.AppModeState.SignIn
                        && LocalStorage.getInstance().getModel().isResourceLoaded()) {
                    initApp();
                }
                break;
            case CreateIncident:
                // Reloads the incident list only when Incidents is on show and the update carries
                // no update type.
                if (mMenuSelected != null && mMenuSelected.equals(MenuSection.Incidents)) {
                    if (updateObject.getUpdateType() == null) {
                        if (mFragmentManager == null) {
                            mFragmentManager = mView.getSupportFragmentManager();
                        }
                        if (mFragmentManager != null) {
                            Fragment fragment = mFragmentManager.findFragmentByTag(incidentsTitle);
                            if (fragment != null && fragment instanceof IncidentsFragment) {
                                ((IncidentsFragment) fragment).reload();
                            }
                        }
                    }
                }
                break;
            // The count of 0 clears the badge text.
            case UpdateNotificationsAsSeen:
                setShowNotificationCount(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onUpdateLocal(UpdateObject updateObject) {
        // Not in use
    }

    /**
     * A failed resource load or a failed login sends the user to the login screen with the error
     * message and the network status. Feedback errors, and some incident errors, are shown in a
     * dialog instead.
     */
    @Override
    public void onError(UpdateObject error) {

        switch (error.getActionType()) {
            case IncidentsReport:
            case UploadParameters:
            case States:
            case Categories:
            case Sites:
            case Departments:
                LocalStorage.getInstance().cancelAllRequest();
                mProgressDialog.dismiss();

                openLoginActivity("false", error.getErrorMessage(),
                        error.getNetworkResponseStatus());
                break;
            case Login:
                mProgressDialog.dismiss();

                // Retry once against the European server before giving up
                if (Constants.SERVER_URL.equals(Constants.Servers.production.getUrl())) {
                    Constants.SERVER_URL = Constants.Servers.productionEuro.getUrl();
                    login();
                    return;
                }

                LocalStorage.getInstance().cancelAllRequest();
                openLoginActivity("false", error.getErrorMessage(),
                        error.getNetworkResponseStatus());
                break;
            case SendFeedback:
                new MessageDialog(mContext, mContext.getString(R.string.error_title),
                        error.getErrorMessage()).show();
                break;
            // Only a missing connection or a not-found status shows a dialog. Any other failure to
            // fetch an incident is ignored here.
            case GetIncident:

                if (error.getErrorType() == Constants.ErrorType.NoInternet) {
                    new MessageDialog(mContext, mContext.getString(R.string.error_title),
                            error.getErrorMessage()).show();
                    break;
                }

                if (error.getNetworkResponseStatus() == ErrorHandler.SERVER_ERROR_CODE_NOT_FOUND) {
                    new MessageDialog(mContext, mContext.getString(R.string.error_title),
                            error.getErrorMessage()).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts the unseen notifications in a JSON array response and shows that count on the drawer
     * badge. Example: five notifications of which two are unseen give a badge of "2".
     */
    public class ArrayResponseListener implements Response.Listener<JSONArray> {

        @Override
        public void onResponse(JSONArray jsonArray) {

            int counter = 0;
            final Notification notification = new Notification();
            final List<JsonSerializable> notifications = notification.deserializeJsonArray(jsonArray);

            for (JsonSerializable jsonSeriazible : notifications) {
                Notification tempNotification = (Notification) jsonSeriazible;
                if (!tempNotification.isSeen()) {
                    counter++;
                }
            }

            setShowNotificationCount(counter);
        }
    }

    /**
     * Does nothing before the drawer adapter exists. The badge sits on the row at the
     * Notifications ordinal, and a count of 0 sets empty text instead of "0".
     */
    private void setShowNotificationCount(int counter) {

        if (mDrawerAdapter != null) {

            final NavigationDrawerItem notificationItem = (NavigationDrawerItem) mDrawerAdapter
                    .getItem(MenuSection.Notifications.getOrdinal());

            if (notificationItem != null) {
                String extraInfo = "";
                if (counter > 0) {
                    extraInfo = String.valueOf(counter);
                }
                notificationItem.setExtraInfo(extraInfo);
                mDrawerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Opens the feedback text screen with its action and screen titles. The slide-up transition is
     * applied only when the context is an Activity.
     */
    public void openFeedbackForm() {

        final Intent intent = new Intent(mContext, TextAreaActivity.class);
        intent.putExtra("action_title", mContext.getString(R.string.action_title_feedback));
        intent.putExtra("title", mContext.getString(R.string.feedback_title));
        // The same code is used as the extra and as the request code.
        intent.putExtra("request_type", Constants.REQUEST_FEEDBACK);
        mView.startActivityForResult(intent, Constants.REQUEST_FEEDBACK);

        if (mContext instanceof Activity) {
            ((Activity) mContext).overridePendingTransition(R.anim.slide_up, R.anim.no_change);
        }
    }
}

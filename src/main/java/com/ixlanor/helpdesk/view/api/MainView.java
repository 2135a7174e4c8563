/*
 * Contract for the main screen a presenter drives: toolbar and action bar, the navigation drawer
 * with its toggle and list, a search container with its box and clear and exit icons, and the
 * fragment manager for swapping content. It also lets the presenter start activities, register and
 * unregister a PubNub broadcast receiver, set the title, invalidate the options menu and close the
 * screen.
 */
package com.ixlanor.helpdesk.view.api;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixlanor.helpdesk.receiver.PubnubBroadcastReceiver;

public interface MainView {

    public Toolbar getToolbar();

    public DrawerLayout getDrawerLayout();

    public ActionBarDrawerToggle getDrawerToggle();

    void startActivity(Intent i);

    void startActivityForResult(Intent intent, int requestCode);

    public MenuItem getSearchMenuItem();

    public LinearLayout getSearchContainer();

    public EditText getSearchBox();

    public ImageView getSearchClearImg();

    public ImageView getSearchExitImg();

    public ListView getDrawer();

    /**
     * Registering takes the concrete PubnubBroadcastReceiver while unregistering accepts any
     * BroadcastReceiver; Android requires unregistering the same instance that was registered.
     */
    public void registerReceiver(PubnubBroadcastReceiver receiver, IntentFilter userFilter);

    public void unregisterReceiver(BroadcastReceiver receiver);

    public void close();

    public ActionBar getSupportActionBar();

    public void setTitle(CharSequence title);

    public FragmentManager getSupportFragmentManager();

    public void supportInvalidateOptionsMenu();

}

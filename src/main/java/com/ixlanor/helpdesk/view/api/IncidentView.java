/*
 * Contract for the incident screen host: a presenter uses it to reach the view pager and current
 * page, the sliding tabs, toolbar and menu, to set the title and show upload progress with file
 * name and size, and to launch activities, set a result, finish or close.
 */
package com.ixlanor.helpdesk.view.api;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.RelativeLayout;
import android.widget.TextView;

public interface IncidentView {

    public void startActivityForResult(Intent intent, int requestCode);

    public void finish();

    public void setResult(int requestCode, Intent intent);

    public ViewPager getViewPager();

    public int getCurrentPage();

    public Toolbar getToolbarView();

    public void close();

    public Menu getMenu();

    public SlidingTabLayout getSlidingTabLayout();

    public FragmentManager getSupportFragmentManager();


    public void setTitle(CharSequence title);


    public RelativeLayout getUploadingLayout();


    public TextView getUploadFileName();


    public TextView getUploadFileSize();


}

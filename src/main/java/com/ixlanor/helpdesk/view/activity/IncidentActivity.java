/*
 * Shows an incident in tabbed pages with an upload progress row, and hands almost all behaviour to
 * an IncidentPresenterImp built in onCreate from the launch extras. The presenter reaches the
 * views through the IncidentView getters for the pager, tabs, toolbar, menu and upload row. The
 * activity passes resume, destroy, menu clicks, activity results and the upload-cancel tap to the
 * presenter. Every forwarding method uses mPresenter, so each relies on onCreate having run first.
 */
package com.ixlanor.helpdesk.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.presenter.IncidentPresenterImp;
import com.ixlanor.helpdesk.presenter.api.IncidentPresenter;
import com.ixlanor.helpdesk.view.api.IncidentView;
import com.ixlanor.helpdesk.view.api.SlidingTabLayout;

public class IncidentActivity extends AppCompatActivity implements IncidentView, View.OnClickListener {

    private static final String TAG = "IncidentActivity";
    private Toolbar mToolbarView;
    private ViewPager mPager;
    private SlidingTabLayout mSlidingTabLayout;
    private Menu mMenu;
    private IncidentPresenter mPresenter;
    private TextView mUploadFileName;
    private TextView mUploadFileSize;
    private ImageView mUploadCancel;
    private RelativeLayout mUploadingLayout;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incident_footer);
        // Records this screen in LocalStorage's app state as the current activity.
        LocalStorage.getInstance().getAppState().setCurrentActivity(this);
        mToolbarView = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbarView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mPager = (ViewPager) findViewById(R.id.pager);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        mUploadingLayout = (RelativeLayout) findViewById(R.id.uploadingLayout);
        LinearLayout uploadingLayout = (LinearLayout) mUploadingLayout.findViewById(R.id.uploadLayout);
        mUploadFileName = (TextView) uploadingLayout.findViewById(R.id.fileName);
        mUploadFileSize = (TextView) uploadingLayout.findViewById(R.id.fileSize);
        mUploadCancel = (ImageView) uploadingLayout.findViewById(R.id.uploadCancelFile);
        mUploadCancel.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        // Built last, after every view field is assigned, so the getters already return the views
        // if the presenter's constructor calls them.
        mPresenter = new IncidentPresenterImp(this, this, extras);
    }

    public IncidentPresenter getPresenter() {
        return mPresenter;
    }

    @Override
    public int getCurrentPage() {
        // Returns -1 when the pager view was not found in the layout.
        return mPager == null ? -1 : mPager.getCurrentItem();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Stored before toggleMenuItems runs so the presenter can reach the menu through getMenu;
        // getMenu returns null until the first prepare.
        mMenu = menu;
        // Items are toggled only when the superclass says the menu should be shown; otherwise
        // false is returned unchanged.
        if (super.onPrepareOptionsMenu(menu)) {
            mPresenter.toggleMenuItems();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_incident, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        mPresenter.onItemClick(item);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for every request code go straight to the presenter.
        mPresenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public ViewPager getViewPager() {
        return mPager;
    }

    @Override
    public Toolbar getToolbarView() {
        return mToolbarView;
    }

    @Override
    public Menu getMenu() {
        return mMenu;
    }

    @Override
    public SlidingTabLayout getSlidingTabLayout() {
        return mSlidingTabLayout;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is told only after the superclass has finished its own destroy.
        mPresenter.onDestroy();
    }

    @Override
    public RelativeLayout getUploadingLayout() {
        return mUploadingLayout;
    }

    @Override
    public TextView getUploadFileName() {
        return mUploadFileName;
    }

    @Override
    public TextView getUploadFileSize() {
        return mUploadFileSize;
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only mUploadCancel registers this listener; the cancelling itself is left to the
        // presenter.
        if(mUploadCancel.getId() == id){
            mPresenter.cancelUpload();
        }
    }
}

/*
 * Drives the incident detail screen: it loads one incident through the shared LocalStorage, builds
 * the tabbed pages once the data arrives, and turns menu actions into dialogs whose answers go
 * back to LocalStorage as updates. The constructor shows a progress dialog, registers this object
 * as an update listener and asks for a reload. The first GetIncident reply to onUpdateServer
 * builds the tabs and checks SLAs. Update results come back through onUpdateServer or onError.
 * Attachments run from a menu item, through onActivityResult and an upload task, to response() and
 * then onUpdateServer. onDestroy must run to remove the listener and the download receiver.
 */
package com.ixlanor.helpdesk.presenter;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.ServiceDeskApplication;
import com.ixlanor.helpdesk.listener.UpdateListener;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Attachable;
import com.ixlanor.helpdesk.model.Attachment;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.CustomFieldValue;
import com.ixlanor.helpdesk.model.FileInfo;
import com.ixlanor.helpdesk.model.Group;
import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.model.Requester;
import com.ixlanor.helpdesk.model.SLA;
import com.ixlanor.helpdesk.model.State;
import com.ixlanor.helpdesk.model.UpdateObject;
import com.ixlanor.helpdesk.model.UploadParameters;
import com.ixlanor.helpdesk.model.ValueObject;
import com.ixlanor.helpdesk.presenter.api.IncidentPresenter;
import com.ixlanor.helpdesk.service.ResponseCallBack;
import com.ixlanor.helpdesk.service.UploadFileTask;
import com.ixlanor.helpdesk.utils.DialogUtils;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.activity.IncidentActivity;
import com.ixlanor.helpdesk.view.api.DateDialogCallback;
import com.ixlanor.helpdesk.view.api.IncidentView;
import com.ixlanor.helpdesk.view.api.SingleChoiceDialogCallback;
import com.ixlanor.helpdesk.view.dialog.MessageDialog;
import com.ixlanor.helpdesk.view.dialog.ProgressDialog;
import com.ixlanor.helpdesk.view.fragment.IncidentAttrFragment;
import com.ixlanor.helpdesk.view.fragment.IncidentInfoFragment;
import com.ixlanor.helpdesk.view.fragment.IncidentProcessFragment;
import com.ixlanor.helpdesk.view.fragment.IncidentRelatedFragment;
import com.ixlanor.helpdesk.view.snackbar.SnackBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements several callback interfaces, so LocalStorage, the single-choice dialog, the upload
 * task and the snackbar all report back to this one object.
 */
public class IncidentPresenterImp implements IncidentPresenter, UpdateListener, DateDialogCallback, SingleChoiceDialogCallback, ResponseCallBack, SnackBar.OnMessageClickListener {
    private static final String TAG = IncidentPresenterImp.class.getSimpleName();
    /**
     * The length of the array in use decides the page layout: three titles give info, attributes
     * and related, and four add a process page at position 1.
     */
    private static final String[] TITLES = {"INFO", "ATTRIBUTES", "RELATED"};
    private static final String[] TITLES_TASK = {"INFO", "PROCESS", "ATTRIBUTES", "RELATED"};
    /**
     * These indexes are static and mutable. getIncidentAttrFragment rewrites the attributes,
     * related and process values from the current tab count, so every instance sees the last
     * layout checked. The info page is at 0 in both layouts.
     */
    private static int INCIDENT_INFO_PAGE_ORDER = 0;
    private static int INCIDENT_PROCESS_PAGE_ORDER = 1;
    private static int INCIDENT_ATTR_PAGE_ORDER = 2;
    private static int INCIDENT_RELATED_PAGE_ORDER = 3;


    private final IncidentView mView;
    private final Context mContext;
    /**
     * Static so that the static nested PageAdapter can put it into fragment arguments. It is
     * shared across instances, so the last constructor that received an id sets it.
     */
    private static String mIncidentId;
    private String mDeepLink = null;
    private ProgressDialog mProgressDialog;
    private Incident mIncident;
    /**
     * Set on the first usable GetIncident reply. It keeps the tabs from being built a second time,
     * and onError uses it to decide whether a load failure should close the screen.
     */
    private boolean isPopulated = false;
    private PageAdapter mAppSectionsPagerAdapter;
    BroadcastReceiver onComplete = null;
    private File mImageCameraFile;
    private UploadFileTask mUploadFileTask;
    /**
     * Set to true when the picker or camera is launched, before any result exists, so a second
     * attach request is refused. It is cleared on cancel, on failure and after the attachment is
     * stored.
     */
    private boolean isUploadInProgress = false;
    private SnackBar mSnackBar;


    /**
     * The progress dialog is shown before anything else. Without an "id" extra, no listener is
     * registered and no reload is requested, so the dialog stays up until onDestroy dismisses it.
     */
    public IncidentPresenterImp(IncidentActivity context, IncidentView view, Bundle extras) {
        mContext = context;
        mView = view;
        loadingProgress();

        if (extras != null && extras.getString("id") != null) {
            mIncidentId = extras.getString("id");
            String number = extras.getString("number");
            mDeepLink = extras.getString("deep_link");

            String title = mContext.getString(R.string.incident_prefix_title);
            // With a number such as "1042", the title becomes the prefix followed by " #1042". A
            // null or empty number leaves only the prefix.
            if (!TextUtils.isEmpty(number)) {
                title += " #" + number;
            }

            mView.setTitle(title);
            // The listener is added before the reload is requested so that the reply reaches
            // onUpdateServer.
            LocalStorage.getInstance().addUpdateListener(this);
            LocalStorage.getInstance().reloadIncident(mIncidentId);
        }

        // setReceiver must run first, because it creates the onComplete receiver that the next
        // line registers.
        setReceiver();
        // This hears every DownloadManager completion, not just this screen's, and stays
        // registered until onDestroy.
        mContext.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void setReceiver() {
        onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // Looks up the finished download by the id in the broadcast and opens the local
                // file only when the status is successful. If no row matches, nothing happens. The
                // cursor is closed on every path through this method.
                DownloadManager dm = (DownloadManager) ctxt.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();

                Bundle bundle = intent.getExtras();
                long id = bundle.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
                query.setFilterById(id);

                Cursor c = dm.query(query);
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        Uri fileUri = dm.getUriForDownloadedFile(id);
                        try {
                            // A file that cannot be opened is only logged, so the user sees no
                            // message.
                            Utils.openFile(ctxt, fileUri, filename);
                        } catch (IOException e) {
                            ErrorHandler.getInstance().log(TAG, "failed to open file: " + fileUri.toString());
                        }
                    }
                }
                c.close();
            }
        };
    }

    @Override
    public void toggleMenuItems() {
        toggleResolveMenu();
    }

    @Override
    public PageAdapter getPagerAdapter() {
        // Null until the first successful GetIncident builds the UI, so callers must handle null.
        return mAppSectionsPagerAdapter;
    }

    private void loadingProgress() {
        mProgressDialog = new ProgressDialog(mContext, mContext.getString(R.string.dialog_loading));
        mProgressDialog.show();
    }

    private void buildUI(String[] titles) {
        // The deep link is passed to the adapter so that each page fragment receives it in its
        // arguments.
        mAppSectionsPagerAdapter = new PageAdapter(mView.getSupportFragmentManager(), titles, mDeepLink);
        mView.getViewPager().setAdapter(mAppSectionsPagerAdapter);

        mView.getSlidingTabLayout().setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        mView.getSlidingTabLayout().setSelectedIndicatorColors(mContext.getResources().getColor(R.color.white));
        mView.getSlidingTabLayout().setViewPager(mView.getViewPager());
    }

    private void toggleResolveMenu() {
        // The resolved state is looked up by its key. If the model has no such state, the menu is
        // left as it is.
        State state = LocalStorage.getInstance().getModel().getStateByKey("Resolved");
        if (state == null) {
            return;
        }

        if (mIncidentId == null || mIncident == null || mIncident.getState() == null) {
            return;
        }

        // Compares the incident's state string with the resolved state's value and hides
        // menu_resolve when they match. For example, an incident already in the resolved state
        // gets no resolve item.
        boolean isResolved = mIncident.getState().equals(state.getValue());
        mView.getMenu().findItem(R.id.menu_resolve).setVisible(!isResolved);
    }

    /**
     * Rebuilds the tag that FragmentPagerAdapter gives each page by default. For example, a pager
     * with id 7 and item id 1 gives "android:switcher:7:1". It returns null before the adapter
     * exists or when that page has not been created.
     */
    public Fragment findFragmentByPosition(int position) {
        if (mAppSectionsPagerAdapter != null) {
            FragmentManager fm = mView.getSupportFragmentManager();
            return fm.findFragmentByTag("android:switcher:" + mView.getViewPager().getId() + ":"
                    + mAppSectionsPagerAdapter.getItemId(position));
        } else {
            return null;
        }
    }

    /**
     * The request codes pair with the callers: REQUEST_SEARCH is the search dialog, REQUEST_CAMERA
     * the camera (menu_take_photo), REQUEST_FILE the file picker (menu_attach_file).
     * REQUEST_COMMENT and REQUEST_TEXT_AREA are forwarded to the info and attributes fragments.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // New upload parameters are made for every OK result, but only the camera and file
            // cases use them.
            UploadParameters newUploadParams = Utils.getNewUploadFileParameters();
            switch (requestCode) {
                case Constants.REQUEST_SEARCH:
                    if (data != null) {
                        int requestType = data.getIntExtra("request_type", 0);
                        onSearchDialogResult(requestType, data);
                    }
                    break;
                case Constants.REQUEST_COMMENT:
                    if (getIncidentInfoFragment() != null)
                        getIncidentInfoFragment().onActivityResult(requestCode, resultCode, data);
                    break;
                case Constants.REQUEST_CAMERA:
                    // mImageCameraFile was set when the camera was launched. The upload row is
                    // shown only if a task was actually created; without one, the flag set at
                    // launch is cleared.
                    isUploadInProgress = false;
                    if (mImageCameraFile != null) {
                        mUploadFileTask = Utils.uploadImage(mIncidentId, "Incident", newUploadParams, mImageCameraFile, this);
                        if (mUploadFileTask != null) {
                            isUploadInProgress = true;
                            mView.getUploadFileName().setText(mImageCameraFile.getName());
                            long numBytes = mImageCameraFile.length();
                            String text = Utils.humanReadableByteCount(numBytes, true);
                            mView.getUploadFileSize().setText(text);
                            mView.getUploadingLayout().setVisibility(View.VISIBLE);

                            ServiceDeskApplication.getInstance().sendEventGoogleAnalytics("View Incident", "Incident", "Attach image", "");
                        }
                    }

                    break;
                case Constants.REQUEST_FILE:
                    isUploadInProgress = false;
                    // The upload row is shown only when the task exposes file info. Otherwise
                    // isUploadInProgress stays false, and a new attach is allowed.
                    if (data != null && data.getData() != null) {
                        Uri uri = data.getData();
                        mUploadFileTask = Utils.uploadFile(mIncidentId, "Incident", newUploadParams, uri, this);
                        if (mUploadFileTask != null) {
                            FileInfo fileInfo = mUploadFileTask.getFileInfo();
                            if (fileInfo != null) {
                                isUploadInProgress = true;
                                mView.getUploadFileName().setText(fileInfo.getFileName());
                                long numBytes = fileInfo.getFileSize();
                                String text = Utils.humanReadableByteCount(numBytes, true);
                                mView.getUploadFileSize().setText(text);
                                mView.getUploadingLayout().setVisibility(View.VISIBLE);
                                ServiceDeskApplication.getInstance().sendEventGoogleAnalytics("View Incident", "Incident", "Attach file", "");
                            }
                        }
                    }
                    break;
                case Constants.REQUEST_TEXT_AREA:
                    if (getIncidentAttrFragment() != null)
                        getIncidentAttrFragment().onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancelling clears the upload flag only for the file and camera requests, which are
            // the two that set it at launch.
            if (requestCode == Constants.REQUEST_FILE || requestCode == Constants.REQUEST_CAMERA) {
                isUploadInProgress = false;
            }
        }
    }

    /**
     * Request types: the assignee group, the requester, the CC names and groups, and a custom field
     * value chosen in the search dialog.
     */
    public void onSearchDialogResult(int requestType, Intent data) {
        // The selection is read once as JSON for every branch. The CC branch instead reads two
        // string arrays.
        String json = data.getStringExtra("json_selected");
        ValueObject valueObject;
        switch (requestType) {
            case Constants.REQUEST_DIALOG_ASSIGNEE:
                // If deserialization returns null, no update is sent.
                Group assigneeGroup = (Group) new Group().deserializeJson(json);
                if (assigneeGroup != null) {
                    valueObject = new ValueObject(assigneeGroup, assigneeGroup.getId());
                    LocalStorage.getInstance().updateIncident(mIncidentId,
                            Constants.ActionType.UpdateIncident,
                            Constants.IncidentUpdateType.Assign,
                            "assignee_id",
                            valueObject);
                }
                break;
            case Constants.REQUEST_DIALOG_REQUESTER:
                Requester requester = (Requester) new Requester().deserializeJson(json);
                if (requester != null) {
                    valueObject = new ValueObject(requester, requester.getId());
                    LocalStorage.getInstance().updateIncident(mIncidentId,
                            Constants.ActionType.UpdateIncident,
                            Constants.IncidentUpdateType.Requester,
                            "requester_id",
                            valueObject);
                }
                break;
            case Constants.REQUEST_DIALOG_CC:
                String[] ccNames = data.getStringArrayExtra("cc_array");
                String[] groupNames = data.getStringArrayExtra("group_array");
                LocalStorage.getInstance().updateCC(mIncidentId,
                        Constants.ActionType.UpdateIncident,
                        Constants.IncidentUpdateType.CC,
                        ccNames,
                        groupNames);
                break;
            case Constants.REQUEST_DIALOG_USER:
                // The chosen custom field value is deserialized as a Group, and its id is sent as
                // the field value.
                Group customFields = (Group) new Group().deserializeJson(json);
                if (customFields != null) {

                    String customFieldName = data.getStringExtra("custom_field_name");

                    if (getIncidentAttrFragment() != null) {
                        // When the attributes presenter holds a pending custom field, the choice
                        // is handed to it for a later save instead of being sent now. This needs
                        // mIncident to be loaded. If the attributes page does not exist, the
                        // choice is dropped.
                        if (getIncidentAttrFragment().getPresenter().isCustomFieldPending()) {

                            CustomFieldValue customFieldValue = mIncident.getCustomField(customFieldName);
                            if (customFieldValue != null) {
                                getIncidentAttrFragment().getPresenter().updatePendingCustomField(
                                        customFieldValue, customFields.getId(), customFields);
                            }
                        } else {
                            LocalStorage.getInstance().updateCustomFieldIncident(mIncidentId,
                                    Constants.ActionType.UpdateIncident,
                                    Constants.IncidentUpdateType.CustomField,
                                    customFieldName,
                                    customFields.getId(),
                                    customFields);
                        }
                    }
                }
                break;
        }
    }


    @Override
    public void onItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_assign:
                // This request type routes the search result to the assignee branch of
                // onSearchDialogResult.
                DialogUtils.openSearchDialog((Activity) mContext,
                        mContext.getString(R.string.dialog_title_assignee),
                        mContext.getString(R.string.action_title_assignee),
                        Constants.REQUEST_DIALOG_ASSIGNEE,
                        false, null, true);
                ServiceDeskApplication.getInstance().sendEventGoogleAnalytics("View Incident", "Incident", "Assign", "from menu");
                break;
            case R.id.menu_state:
                // The state list is converted to an array, and the incident's current state gives
                // the preselected index. The dialog opens only when the model holds the incident.
                Incident incident = LocalStorage.getInstance().getModel().getIncident(mIncidentId);
                String[] arrayStates = Utils.convertJsonListToArray(LocalStorage.getInstance().getModel().getStates());
                if (incident != null) {
                    // This request type sends the chosen index to updateState in onReturnValue.
                    DialogUtils.openSingleChoiceDialog((Activity) mContext,
                            mContext.getString(R.string.incident_attr_states),
                            Constants.REQUEST_DIALOG_STATE,
                            Utils.getArraySelectedIndex(arrayStates, incident.getState()),
                            arrayStates,
                            false, this, true);
                }
                break;
            case R.id.menu_resolve:
                // This reads a fresh copy from the model and leaves the mIncident field unchanged.
                incident = LocalStorage.getInstance().getModel().getIncident(mIncidentId);
                if (incident != null) {
                    DialogUtils.openResolveDialog((Activity) mContext, mIncidentId, incident.getNumber(), incident.getName());
                }
                ServiceDeskApplication.getInstance().sendEventGoogleAnalytics("View Incident", "Incident", "Resolve", "from menu");
                break;
            case R.id.menu_priority:
                incident = LocalStorage.getInstance().getModel().getIncident(mIncidentId);
                // The same priority list supplies both the preselected index and the entries
                // shown.
                String[] priorityArray = Utils.getPrioritiesArray();
                if (incident != null) {
                    DialogUtils.openSingleChoiceDialog((Activity) mContext,
                            mContext.getString(R.string.incident_attr_priority),
                            Constants.REQUEST_DIALOG_PRIORITY,
                            Utils.getArraySelectedIndex(priorityArray, incident.getPriority()),
                            Utils.getPrioritiesArray(),
                            false, this, true);
                }
                break;
            case R.id.menu_attach_file:
                // A second attach is refused while one is running or while the picker is still
                // open.
                if (isUploadInProgress) {
                    ErrorHandler.getInstance().showToast(mContext.getString(R.string.message_upload_in_progress), Toast.LENGTH_SHORT);
                } else {
                    isUploadInProgress = true;
                    Intent fileIntent = Utils.attachFile();
                    mView.startActivityForResult(fileIntent, Constants.REQUEST_FILE);
                }
                break;
            case R.id.menu_take_photo:
                if (isUploadInProgress) {
                    ErrorHandler.getInstance().showToast(mContext.getString(R.string.message_upload_in_progress), Toast.LENGTH_SHORT);
                } else {
                    isUploadInProgress = true;
                    // create a file to save the image
                    mImageCameraFile = Utils.getOutputMediaFile();
                    Intent intent = Utils.takePhoto(mImageCameraFile);
                    // start the image capture Intent
                    mView.startActivityForResult(intent, Constants.REQUEST_CAMERA);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog, removes the LocalStorage listener, unregisters the receiver that
        // the constructor registered, and hides any snackbar, so that no callback reaches a
        // finished screen.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        LocalStorage.getInstance().removeUpdateListener(this);
        if (onComplete != null) {
            mContext.unregisterReceiver(onComplete);
        }

        if (mSnackBar != null) {
            mSnackBar.hide();
            mSnackBar = null;
        }
    }

    /**
     * The info page is at position 0 in both layouts, so no recomputation is needed here.
     */
    public IncidentInfoFragment getIncidentInfoFragment() {
        Fragment fragment = findFragmentByPosition(INCIDENT_INFO_PAGE_ORDER);

        if (fragment != null) {
            return (IncidentInfoFragment) fragment;
        }

        return null;
    }

    public IncidentAttrFragment getIncidentAttrFragment() {
        // Resets the page indexes from the tab count. For example, three tabs put attributes at 1
        // and related at 2, and four put process at 1, attributes at 2 and related at 3. It
        // returns null before the UI is built.
        if (mAppSectionsPagerAdapter != null) {
            final int numTabs = mAppSectionsPagerAdapter.getCount();
            if (numTabs == 3) {
                INCIDENT_ATTR_PAGE_ORDER = 1;
                INCIDENT_RELATED_PAGE_ORDER = 2;
            } else {
                INCIDENT_ATTR_PAGE_ORDER = 2;
                INCIDENT_PROCESS_PAGE_ORDER = 1;
                INCIDENT_RELATED_PAGE_ORDER = 3;
            }

            Fragment fragment = findFragmentByPosition(INCIDENT_ATTR_PAGE_ORDER);
            if (fragment != null) {
                return (IncidentAttrFragment) fragment;
            }
        }
        return null;
    }

    @Override
    public void onUpdateServer(UpdateObject updateObject) {
        switch (updateObject.getActionType()) {
            case GetIncident:
                // mIncident is refreshed on every GetIncident reply, even after the tabs exist, so
                // toggleResolveMenu and custom field lookups read the latest copy.
                mIncident = LocalStorage.getInstance().getModel().getIncident(mIncidentId);
                if (!isPopulated && mIncident != null) {
                    String title = mContext.getString(R.string.incident_prefix_title) + " #" + mIncident.getNumber();
                    mView.setTitle(title);

                    isPopulated = true;
                    // isPopulated becomes true even when the response object is null. In that case
                    // no tabs are built here, and later replies skip this block.
                    mProgressDialog.dismiss();

                    if (updateObject.getResponseObject() != null) {
                        // A service request with a process gets the four-page layout. All others
                        // get three evenly spaced tabs.
                        if (mIncident.isServiceRequest() && mIncident.hasProcess()) {
                            buildUI(TITLES_TASK);
                        } else {
                            mView.getSlidingTabLayout().setDistributeEvenly(true);
                            buildUI(TITLES);
                        }
                        // all fragments should maintain themselves with no refresh
                        mView.getViewPager().setOffscreenPageLimit(4);
                        // SLAs are checked only on this first population, not on later reloads.
                        checkSLA(mIncident);
                    }
                }
                break;

            case UpdateIncident:
                switch (updateObject.getUpdateType()) {
                    // These update types only confirm success with a toast. The pages refresh
                    // themselves.
                    case State:
                    case Priority:
                    case Assign:
                    case Requester:
                    case Category:
                    case Subcategory:
                    case Site:
                    case Department:
                    case DueDate:
                    case CC:
                    case CustomField:
                    case CustomFields:
                        ErrorHandler.getInstance().showToast(mContext.getString(R.string.incident_update_message), Toast.LENGTH_SHORT);
                        break;

                    case Resolve:
                        // A resolve also re-evaluates whether the resolve menu item should be
                        // visible.
                        toggleResolveMenu();
                        ErrorHandler.getInstance().showToast(mContext.getString(R.string.incident_update_message), Toast.LENGTH_SHORT);
                        break;

                    case IncidentAttachment:
                        // The uploaded attachment is added to the local "attachments" list, and
                        // then the upload row is reset so a new upload can start.
                        Attachment attachment = (Attachment) updateObject.getResponseObject();
                        LocalStorage.getInstance().updateLocalStorage(mIncidentId,
                                updateObject.getUpdateType(),
                                "attachments", attachment);

                        isUploadInProgress = false;
                        mView.getUploadFileName().setText("");
                        mView.getUploadFileSize().setText("");
                        mView.getUploadingLayout().setVisibility(View.GONE);
                        ErrorHandler.getInstance().showToast(mContext.getString(R.string.message_upload_successfully));
                        break;
                }
                break;
        }
    }

    @Override
    public void onUpdateLocal(UpdateObject updateObject) {

    }

    @Override
    public void onError(UpdateObject updateObject) {
        // The dialog is dismissed but the field is kept. onDestroy dismisses it again and then
        // clears it.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // A no-internet error that carries a message closes the screen, whatever the action was.
        if (updateObject != null && updateObject.getErrorMessage() != null && updateObject.getErrorType() == Constants.ErrorType.NoInternet) {
            mView.close();
            return;
        }

        switch (updateObject.getActionType()) {
            case GetIncident:
                // A load failure closes the screen only before the first population. Errors from
                // later reloads leave the loaded screen open.
                if (!isPopulated) {
                    mView.close();
                }
                break;

            case UpdateIncident:
                switch (updateObject.getUpdateType()) {
                    case Resolve:
                    case State:
                    case Priority:
                    case Assign:
                    case Requester:
                    case Category:
                    case Subcategory:
                    case Site:
                    case Department:
                    case DueDate:
                    case CC:
                    case CustomField:
                    case CustomFields:
                    case IncidentAttachment:
                        // A failed attachment also clears the upload row and flag, so the user can
                        // retry.
                        if (updateObject.getUpdateType() == Constants.IncidentUpdateType.IncidentAttachment) {
                            isUploadInProgress = false;
                            mView.getUploadFileName().setText("");
                            mView.getUploadFileSize().setText("");
                            mView.getUploadingLayout().setVisibility(View.GONE);
                        }

                        // Any earlier snackbar is hidden so that only one is shown. Validation
                        // errors get their own message, and all other errors get the general one.
                        if (mSnackBar != null) {
                            mSnackBar.hide();
                        }
                        String message = mContext.getString(R.string.error_message_general_update_fail);
                        if (updateObject.getErrorType() == Constants.ErrorType.validation) {
                            message = mContext.getString(R.string.error_update_fields_invalid);
                        }

                        // The OK button text does not match the view-all check in onMessageClick,
                        // so clicking it opens nothing.
                        mSnackBar = DialogUtils.showSlaSnackbar(message, mContext.getString(R.string.snackbar_button_ok), this);
                        break;
                }
                break;
        }
    }

    @Override
    public SnackBar getSnackBar() {
        return mSnackBar;
    }

    @Override
    public void setSnackBar(SnackBar snackBar) {
        mSnackBar = snackBar;
    }

    @Override
    public void cancelUpload() {
        // Replaces the file name with the cancel text. This method does not clear
        // isUploadInProgress or hide the row; onCancelled does both.
        if (mUploadFileTask != null && !mUploadFileTask.isCancelled()) {
            mUploadFileTask.cancel(true);
            mView.getUploadFileName().setText(mContext.getString(R.string.error_msg_upload_cancel));
            mView.getUploadFileSize().setText("");
        }
    }

    @Override
    public void reportProgress(String message) {

    }

    @Override
    public void setDate(Date date, Object position) {

    }

    /**
     * Counts resolved SLAs and collects the rest. For example, three violations with two resolved
     * leave one, which gets its own message and an OK button. Two or more unresolved give the
     * general message with a view-all button, and all resolved shows nothing.
     */
    private void checkSLA(Incident incident) {
        SLA[] slaArray = incident.getSLAViolations();
        List<SLA> unresolvedSLAArray = new ArrayList<>();
        if (slaArray != null && slaArray.length > 0) {
            int count = 0;
            for (SLA sla : slaArray) {
                // The resolved flag is a string compared with "true" ignoring case, so "TRUE"
                // counts as resolved.
                if (sla.getResolved().equalsIgnoreCase("true")) {
                    count++;
                } else {
                    unresolvedSLAArray.add(sla);
                }
            }
            // all are resolved return
            if (slaArray.length == count) {
                return;
            }

            int numSLAs = slaArray.length;
            String message = "";
            if (unresolvedSLAArray.size() > 1) {
                // show multi button and  messages
                message = mContext.getString(R.string.sla_multi_message);
                mSnackBar = DialogUtils.showSlaSnackbar(message, mContext.getString(R.string.sla_button_view_all), this);
            } else {
                SLA sla = unresolvedSLAArray.get(0);
                // The SLA writes its own message, naming its type as it does in the SLA list.
                message = sla.toString();

                mSnackBar = DialogUtils.showSlaSnackbar(message, mContext.getString(R.string.snackbar_button_ok), this);
            }
        }
    }

    @Override
    public void onMessageClick(String message) {
        // Clicks are routed by the button text. Only the view-all button opens the SLA list.
        if (message.equals(mContext.getString(R.string.sla_button_view_all))) {
            DialogUtils.openSLADialog(mContext, mIncidentId);
        }
    }

    @Override
    public void onReturnValue(Intent intent) {
        // user clicked ok on single choice dialog
        int requestType = intent.getIntExtra("request_type", 0);
        // The selected index defaults to -1 when the extra is missing, and it is passed to
        // LocalStorage unchanged.
        int selectedId = intent.getIntExtra("selected_item", -1);

        switch (requestType) {
            case Constants.REQUEST_DIALOG_PRIORITY:
                LocalStorage.getInstance().updatePriority(mIncidentId, selectedId);
                break;

            case Constants.REQUEST_DIALOG_STATE:
                LocalStorage.getInstance().updateState(mContext, mIncidentId, selectedId);
                break;
        }
    }

    @Override
    public void response(Object response, String error) {
        // A successful upload hands the Attachable to LocalStorage. The stored result then comes
        // back through onUpdateServer or onError as an IncidentAttachment update. Any other
        // response counts as a failure.
        if (response != null && response instanceof Attachable) {
            Attachable attachable = (Attachable) response;
            LocalStorage.getInstance().updateAttachment(attachable,
                    Constants.ActionType.UpdateIncident,
                    Constants.IncidentUpdateType.IncidentAttachment);
        } else {
            isUploadInProgress = false;
            mView.getUploadFileName().setText("");
            mView.getUploadFileSize().setText("");
            mView.getUploadingLayout().setVisibility(View.GONE);
            isUploadInProgress = false;
            // The server's error text is shown when present. Otherwise the general update failure
            // message is used.
            String errorMessage = error == null ? mContext.getString(R.string.error_message_general_update_fail) : error;
            MessageDialog msgDialog = new MessageDialog(mContext,
                    mContext.getString(R.string.error_title),
                    errorMessage);
            msgDialog.show();
        }
    }

    @Override
    public void onResume() {
        // The screen finishes when the model lacks resources, or when external mode is waiting in
        // delayApply with a stored incident number. Otherwise the external link state is reset.
        String extrenalNumber = PreferencesManager.getInstance().getPrefString("incidentNumber");
        String externalModeState = PreferencesManager.getInstance().getPrefString("external_mode_state");
        // resources are missing, or the user didn't apply after leaving the external page
        if (LocalStorage.getInstance().getModel().isMissingResources() || (externalModeState.equals(Constants.ExternalModeState.delayApply.name()) && !TextUtils.isEmpty(extrenalNumber))) {
            mView.finish();
        } else {
            LocalStorage.getInstance().getAppState().initExternalLinkState();
        }
    }

    @Override
    public void onCancelled() {
        // Clears the upload flag and row, which cancelUpload leaves in place.
        isUploadInProgress = false;
        mView.getUploadFileName().setText("");
        mView.getUploadFileSize().setText("");
        mView.getUploadingLayout().setVisibility(View.GONE);
    }


    /**
     * Being static, the adapter has no outer instance and reads the static mIncidentId for every
     * fragment it creates.
     */
    public static class PageAdapter extends FragmentPagerAdapter {
        String[] mTabs;
        private String mDeepLink;

        public PageAdapter(FragmentManager fm, String[] tabs, String deepLink) {
            super(fm);
            mTabs = tabs;
            mDeepLink = deepLink;
        }

        @Override
        public int getCount() {
            return mTabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Every page fragment receives the same incident id and deep link as arguments.
            Bundle bundle = new Bundle();
            bundle.putString("id", mIncidentId);
            bundle.putString("deep_link", mDeepLink);
            Fragment fragment;
            // The tab count picks the layout, and the positions match the page indexes that
            // getIncidentAttrFragment sets for the same count.
            if (mTabs.length == 3) {
                switch (position) {
                    case 0:
                        fragment = new IncidentInfoFragment();
                        break;
                    case 1:
                        fragment = new IncidentAttrFragment();
                        break;
                    case 2:
                        fragment = new IncidentRelatedFragment();
                        break;
                    default:
                        fragment = null;
                        break;
                }
            } else if (mTabs.length == 4) {
                switch (position) {
                    case 0:
                        fragment = new IncidentInfoFragment();
                        break;
                    case 1:
                        fragment = new IncidentProcessFragment();
                        break;
                    case 2:
                        fragment = new IncidentAttrFragment();
                        break;
                    case 3:
                        fragment = new IncidentRelatedFragment();
                        break;
                    default:
                        fragment = null;
                        break;
                }
            } else {
                fragment = null;
            }
            fragment.setArguments(bundle);
            return fragment;
        }
    }

}

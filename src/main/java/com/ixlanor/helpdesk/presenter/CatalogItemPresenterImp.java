/*
 * Runs the screen for ordering one catalog item. It loads the item named in the Bundle from
 * LocalStorage, fills the header fields and builds one input view per catalog variable. On submit,
 * it turns what the user entered into an Incident sent through LocalStorage.createRequestItem.
 * Picker results come back through onActivityResult, onReturnValue and setDate, and each is
 * written into a view text field that createRequestItem later reads again. File and camera uploads
 * share two request codes; mAttachActionType, mAttachUpdateType and mFileIndex are set before a
 * picker opens and decide whether the upload belongs to one variable or to the whole request.
 * Outcomes arrive through the upload callbacks and the LocalStorage listener, while
 * isUploadInProgress blocks a second upload or a submit in the meantime.
 */
package com.ixlanor.helpdesk.presenter;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Rfc822Tokenizer;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.GroupRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.listener.UpdateListener;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Attachable;
import com.ixlanor.helpdesk.model.Attachment;
import com.ixlanor.helpdesk.model.AttachmentId;
import com.ixlanor.helpdesk.model.Avatar;
import com.ixlanor.helpdesk.model.CatalogItem;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Department;
import com.ixlanor.helpdesk.model.FileInfo;
import com.ixlanor.helpdesk.model.Group;
import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.model.Requester;
import com.ixlanor.helpdesk.model.Site;
import com.ixlanor.helpdesk.model.UpdateObject;
import com.ixlanor.helpdesk.model.UploadParameters;
import com.ixlanor.helpdesk.model.Variable;
import com.ixlanor.helpdesk.presenter.api.CatalogItemPresenter;
import com.ixlanor.helpdesk.service.ResponseCallBack;
import com.ixlanor.helpdesk.service.UploadFileTask;
import com.ixlanor.helpdesk.utils.CharacterDrawable;
import com.ixlanor.helpdesk.utils.DateUtils;
import com.ixlanor.helpdesk.utils.DialogUtils;
import com.ixlanor.helpdesk.utils.HTMLTagHandler;
import com.ixlanor.helpdesk.utils.RoundedImageView;
import com.ixlanor.helpdesk.utils.URLImageParser;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.utils.ValidationUtils;
import com.ixlanor.helpdesk.view.api.AttachmentListener;
import com.ixlanor.helpdesk.view.api.CatalogItemView;
import com.ixlanor.helpdesk.view.api.DateDialogCallback;
import com.ixlanor.helpdesk.view.api.SingleChoiceDialogCallback;
import com.ixlanor.helpdesk.view.api.UpdateView;
import com.ixlanor.helpdesk.view.api.VariableView;
import com.ixlanor.helpdesk.view.dialog.MessageDialog;
import com.ixlanor.helpdesk.view.dialog.ProgressDialog;
import com.ixlanor.helpdesk.view.dialog.ShowDateDialog;
import com.ixlanor.helpdesk.view.snackbar.SnackBar;
import com.ixlanor.helpdesk.view.variable.AttachmentVariableView;
import com.ixlanor.helpdesk.view.variable.CheckBoxVariableView;
import com.ixlanor.helpdesk.view.variable.DatePickerVariableView;
import com.ixlanor.helpdesk.view.variable.DropDownVariableView;
import com.ixlanor.helpdesk.view.variable.EditTextVariableView;
import com.ixlanor.helpdesk.view.variable.MultiChoiceVariableView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object takes every callback the screen needs: clicks, long clicks, date picks, single-choice
 * picks, variable attachment requests, upload results, snackbar clicks and LocalStorage updates.
 * Most handlers pick their branch from a view tag, a request code or the update type carried by
 * the event.
 */
public class CatalogItemPresenterImp implements CatalogItemPresenter, View.OnClickListener, DateDialogCallback, SingleChoiceDialogCallback, AttachmentListener, ResponseCallBack, UpdateListener, SnackBar.OnMessageClickListener, View.OnLongClickListener {

    /**
     * Log tag passed to ErrorHandler for logged errors and for the resources report sent when the
     * screen cannot load its item.
     */
    private static final String TAG = "CatalogItemPresenterImp";

    private final Context mContext;
    private final CatalogItemView mView;
    /**
     * Together with the catalog item id, both names are used to look up the item in the local
     * model; they are also shown as the category and subcategory text.
     */
    private final String mRootCategoryName;
    private final String mCategoryName;
    /**
     * Stays null when the lookup fails; in that case only exitWithLog runs, and no listeners,
     * fields or receiver are set up.
     */
    private final CatalogItem mCatalogItem;

    /**
     * Keys run 0, 1, 2… in the order buildVariables created the views. count only advances when a
     * view was built, so the keys have no gaps; validate reads with get(i) and getJsonVariables
     * with valueAt(i), and both see the same views.
     */
    private SparseArray <VariableView> variablesMap = new SparseArray <>();
    /**
     * Key in variablesMap of the attachment variable whose upload is pending. It is set by
     * onAttachment and read when the picker result, the server result, an error or a cancellation
     * arrives.
     */
    private int mFileIndex;
    /**
     * Maps an attachment id to the TextView shown for it, so removeAttachment can find the view
     * again. It is created the first time addAttachment runs.
     */
    private Map <String, View> mAttachmentsMapView;
    /**
     * File handed to the camera intent before it starts; the REQUEST_CAMERA result uploads
     * whatever the camera wrote into it.
     */
    private File mImageCameraFile;
    /**
     * Routing for the next REQUEST_FILE or REQUEST_CAMERA result: each branch in onActivityResult
     * needs CreateRequestItem here and a matching mAttachUpdateType.
     */
    private Constants.ActionType mAttachActionType = null;
    /**
     * VariableAttachment or RequestItemAttachment while a pick or upload is pending. It is reset
     * to null after a server success or error for that upload, and when the picker returns without
     * RESULT_OK, so a later result matches no branch until a new pick sets it.
     */
    private Constants.IncidentUpdateType mAttachUpdateType = null;
    /**
     * Ids of the attachments uploaded for the whole request. An id is added when the server
     * confirms an upload and removed when a delete comes back. The list is sent with the incident
     * only when it is non-empty, and when it is empty the attachment section is hidden.
     */
    private List <String> mAttachment_ids = new ArrayList <>();
    private ProgressDialog mProgressDialog;
    private SnackBar mSnackBar;
    /**
     * Set to true when an upload starts and its progress row is shown. It is cleared by a failed
     * response, onCancelled, a server success or error for an attachment, or a cancelled picker.
     * While it is true, onAttachment, attachFile and createRequestItem refuse with a toast.
     */
    private boolean isUploadInProgress = false;
    private Requester mRequester;
    /**
     * Most recent upload task; cancelUpload acts on it.
     */
    private UploadFileTask mUploadFileTask = null;
    /**
     * Null unless the constructor found the catalog item. onDestroy unregisters it only when it is
     * non-null.
     */
    BroadcastReceiver onComplete = null;

    /**
     * Reads catalog_item_id, root_catalog_item_title and catalog_item_title from the bundle.
     * setListener runs before populateCatalogItem, so the fields already carry their tags and
     * listeners when they are filled. setReceiver must run before registerReceiver, because it
     * creates the receiver object that gets registered.
     */
    public CatalogItemPresenterImp(final Context context, final CatalogItemView view, final Bundle bundle) {
        this.mContext = context;
        this.mView = view;

        // external_mode_state stays notApply for as long as this screen is alive. onDestroy sets
        // it back to apply.
        PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.notApply.name());

        // A missing bundle sends a report and asks the view to close.
        if (null == bundle) {
            exitWithLog("can't find catalog item Bundle is null");
        }

        String catalogItemId = bundle.getString("catalog_item_id");
        this.mRootCategoryName = bundle.getString("root_catalog_item_title");
        this.mCategoryName = bundle.getString("catalog_item_title");
        // The item is looked up by root category name, subcategory name and item id together.
        this.mCatalogItem = LocalStorage.getInstance().getModel().getCatalogItem(mRootCategoryName, mCategoryName, catalogItemId);
        if (null == mCatalogItem) {
            exitWithLog("can't find catalog item for categories: " + mRootCategoryName);
        } else {
            setListener();
            populateCatalogItem();
            setReceiver();
            // The receiver is registered only when the item was found. onDestroy relies on this
            // pairing when it checks onComplete for null.
            this.mContext.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        }
    }

    /**
     * Builds the receiver for the download-complete broadcast. It queries DownloadManager for the
     * download id carried by the broadcast and, if that download succeeded, opens the file through
     * Utils.openFile. It does not check which code started the download.
     */
    private void setReceiver() {

        onComplete = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctxt, Intent intent) {
                DownloadManager mgr = (DownloadManager) ctxt.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                long enqueue = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
                query.setFilterById(enqueue);
                Cursor c = mgr.query(query);
                // No row comes back when the id is no longer known to DownloadManager; nothing is
                // opened then, but the cursor is still closed below.
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        // The local file name column supplies the name passed to openFile, while
                        // the content Uri comes from getUriForDownloadedFile. A failure to open is
                        // only logged.
                        String fileName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        Uri uri = mgr.getUriForDownloadedFile(enqueue);
                        try {
                            Utils.openFile(ctxt, uri, fileName);
                        } catch (IOException e) {
                            ErrorHandler.getInstance().log(TAG, "failed to open file: " + uri.toString());
                        }
                    }
                }
                c.close();
            }
        };
    }

    /**
     * Puts the ErrorHandler resources log first, then the message on a new line, sends that text
     * as a report and closes the view.
     */
    private void exitWithLog(String msg) {
        String resourcesLog = ErrorHandler.getInstance().printResourcesLog(TAG);
        ErrorHandler.getInstance().sendReport(resourcesLog + "\n" + msg);
        mView.close();
    }

    /**
     * Fills the screen from mCatalogItem and the logged-in user. It sets the default requester,
     * title, HTML description, image, category rows, price, default priority, preset site and
     * department, and then the variable views. Rows with no value are hidden with GONE, and the
     * attachment section starts hidden because nothing has been uploaded yet.
     */
    private void populateCatalogItem() {

        // With no logged-in user, no requester is set here; mRequester stays null until one is
        // picked through the search dialog.
        if (LocalStorage.getInstance().getAppState().getUser() != null) {

            updateRequester(LocalStorage.getInstance().getAppState().getUser().getRequester());
        }

        mView.getRequestTitle().setText(mCatalogItem.getName());

        if (!TextUtils.isEmpty(mCatalogItem.getDescription())) {

            mView.getRequestDescription().setVisibility(View.VISIBLE);

            Spanned htmlDescription;
            String requestDescription = mCatalogItem.getDescription();

            // The description is always parsed as HTML. When it contains both "http" and "src",
            // URLImageParser is supplied so remote images inside it load into the TextView.
            // Anything else, such as "<p>Laptop</p>", is parsed with no image getter.
            if (requestDescription.contains("http") && requestDescription.contains("src")) {
                htmlDescription = Html.fromHtml(requestDescription, new URLImageParser(mView.getRequestDescription(), mContext), new HTMLTagHandler());
                mView.getRequestDescription().setText(htmlDescription);

            } else {
                htmlDescription = Html.fromHtml(requestDescription, null, new HTMLTagHandler());
                mView.getRequestDescription().setText(htmlDescription);
            }

        } else {
            mView.getRequestDescription().setVisibility(View.GONE);
        }

        // The image row is shown only for a non-empty href, and Picasso loads the image in the
        // background. With no href the row keeps the visibility its layout gives it.
        if (!TextUtils.isEmpty(mCatalogItem.getImage_href())) {
            mView.getRequestImage().setVisibility(View.VISIBLE);
            mView.getImageMargin().setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(mCatalogItem.getImage_href()).into(mView.getRequestImage());
        }

        // The leading space separates each value from the label printed before it.
        mView.getCategoryField().setText(" " + mRootCategoryName);

        if (!TextUtils.isEmpty(mCategoryName)) {
            mView.getSubCategoryField().setText(" " + mCategoryName);
        } else {
            setViewVisible(mView.getSubcategoryLayout(), false);
        }

        if (!TextUtils.isEmpty(mCatalogItem.getDue_days())) {
            mView.getDeliveryTimeField().setText(" " + mCatalogItem.getDue_days());
        } else {
            setViewVisible(mView.getDeliveryTimeLayout(), false);
        }

        // The price shows only when it is non-null and show_price is exactly the string "true";
        // "True" hides the row. For price 100 and currency EUR the row reads " 100 EUR".
        if (mCatalogItem.getPrice() != null && mCatalogItem.getShow_price().equals("true")) {
            mView.getPriceField().setText(" " + mCatalogItem.getPrice() + " " + mCatalogItem.getCurrency());
        } else {
            setViewVisible(mView.getPriceLayout(),false);
        }


        // The default priority comes from the user's account. If Constants.Priority.getPriority
        // finds no match, the field keeps its layout text. The priority title is always shown,
        // while the due date title stays hidden until setDate fills the field.
        if (null != LocalStorage.getInstance().getAppState().getUser() && LocalStorage.getInstance().getAppState().getUser().getAccount() != null) {
            Constants.Priority currentPriority = Constants.Priority.getPriority(LocalStorage.getInstance().getAppState().getUser().getAccount().getDefaultItsmPriority());
            if (null != currentPriority) {
                mView.getPriorityView().getField().setText(currentPriority.name());
            }
        }
        setViewVisible(mView.getPriorityView().getTitle(), true);
        setViewVisible(mView.getDueDateView().getTitle(), false);

        // Site and department are preset from the catalog item. Their titles are hidden when the
        // item has none, and the user can still pick one later through onClick.
        if (mCatalogItem.getSite() != null) {
            mView.getSiteView().getField().setText(mCatalogItem.getSite().getName());
            setViewVisible(mView.getSiteView().getTitle(), true);
        } else {
            setViewVisible(mView.getSiteView().getTitle(), false);
        }

        if (mCatalogItem.getDepartment() != null) {
            mView.getDepartmentView().getField().setText(mCatalogItem.getDepartment().getName());
            setViewVisible(mView.getDepartmentView().getTitle(), true);
        } else {
            setViewVisible(mView.getDepartmentView().getTitle(), false);
        }

        // Variable views are added before the scroll is posted, so the scroll to the top applies
        // to the full form.
        buildVariables(mCatalogItem.getVariables());
        setAttachmentsEnabled(false);

        scrollFocusUp();
    }

    /**
     * Each clickable field gets a Constants.IncidentUpdateType tag. onClick and onLongClick turn
     * the tag back into the enum with valueOf(tag.toString()). The requester name, image and
     * initials share the Requester tag, so a tap or long press on any of them behaves the same.
     */
    private void setListener() {

        mView.getPriorityView().getField().setOnClickListener(this);
        mView.getPriorityView().getField().setTag(Constants.IncidentUpdateType.Priority);

        mView.getCategoryField().setOnClickListener(this);
        mView.getCategoryField().setTag(Constants.IncidentUpdateType.Category);

        mView.getSubCategoryField().setOnClickListener(this);
        mView.getSubCategoryField().setTag(Constants.IncidentUpdateType.Subcategory);


        // DueDate
        mView.getDueDateView().getField().setOnClickListener(this);
        mView.getDueDateView().getField().setTag(Constants.IncidentUpdateType.DueDate);

        mView.getSiteView().getField().setOnClickListener(this);
        mView.getSiteView().getField().setTag(Constants.IncidentUpdateType.Site);

        mView.getDepartmentView().getField().setOnClickListener(this);
        mView.getDepartmentView().getField().setTag(Constants.IncidentUpdateType.Department);

        mView.getRequesterName().setOnClickListener(this);
        mView.getRequesterName().setOnLongClickListener(this);
        mView.getRequesterName().setTag(Constants.IncidentUpdateType.Requester);

        mView.getRequesterImage().setOnClickListener(this);
        mView.getRequesterImage().setOnLongClickListener(this);
        mView.getRequesterImage().setTag(Constants.IncidentUpdateType.Requester);

        mView.getRequesterInitials().setOnClickListener(this);
        mView.getRequesterInitials().setOnLongClickListener(this);
        mView.getRequesterInitials().setTag(Constants.IncidentUpdateType.Requester);

        //CC
        mView.getCCView().getCcTextField().setOnClickListener(this);
        mView.getCCView().getCcTextField().setTag(Constants.IncidentUpdateType.CC);
        // The CC field cannot take focus, so a tap reaches onClick and opens the CC dialog instead
        // of starting text entry. Chips are only added through populateCC.
        mView.getCCView().getCcTextField().setFocusable(false);
        // Rfc822Tokenizer splits the field's text into address-style tokens for the chips widget;
        // the adapter starts with an empty list.
        mView.getCCView().getCcTextField().setTokenizer(new Rfc822Tokenizer());
        mView.getCCView().getCcTextField().setThreshold(1);
        mView.getCCView().getCcTextField().setAdapter(new GroupRecipientAdapter(mContext, 4, new ArrayList <>()));
        // When the chip set changes, the CC field is hidden once it has no chips left, and the CC
        // view's onAccept is called, as validateCcField does when the addresses pass.
        mView.getCCView().getCcTextField().setChipListener(new RecipientEditTextView.IChipListener() {

            @Override
            public void onDataChanged() {

                setViewVisible(mView.getCCView().getCcTextField(), (mView.getCCView().getCcTextField().getChosenRecipients() != null && mView.getCCView().getCcTextField().getChosenRecipients()
                        .size() > 0));
                mView.getCCView().onAccept();
            }
        });

        // Registers for LocalStorage updates so upload and create outcomes reach onUpdateServer
        // and onError; onDestroy removes the registration.
        LocalStorage.getInstance().addUpdateListener(this);

    }

    /**
     * Request codes: REQUEST_SEARCH returns from the search or CC dialog, REQUEST_CAMERA from the
     * camera, REQUEST_FILE from the file picker, REQUEST_TEXT_AREA from the text-area editor.
     * Which upload branch runs depends on whether onAttachment (variable) or attachFile (request
     * item) set mAttachUpdateType.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A picker or dialog that returns anything other than RESULT_OK goes to the else branch at
        // the end.
        if (resultCode == Activity.RESULT_OK) {
            // A new set of upload parameters is made for every result, including results that
            // upload nothing.
            UploadParameters uploadParameters = Utils.getNewUploadFileParameters();

            switch (requestCode) {
                case Constants.REQUEST_SEARCH:
                    // request_type matches the code passed when the dialog was opened: the
                    // requester search or the CC dialog.
                    int requestType = data.getIntExtra("request_type", 0);
                    if (requestType == Constants.REQUEST_DIALOG_REQUESTER) {
                        String jsonRequester = data.getStringExtra("json_selected");
                        // The requester comes back as JSON; if it cannot be deserialized, the
                        // current requester stays.
                        Requester requester = (Requester) new Requester().deserializeJson(jsonRequester);
                        if (null != requester) {
                            updateRequester(requester);
                        }
                    } else if (requestType == Constants.REQUEST_DIALOG_CC) {
                        // group_array holds Group objects as JSON strings, the same form
                        // createCCArray gives the dialog. populateCC replaces all current chips
                        // with them.
                        String[] selectedNames = data.getStringArrayExtra("group_array");
                        populateCC(selectedNames);
                    }
                    break;
                case Constants.REQUEST_FILE:
                    if (data != null && data.getData() != null) {
                        Uri selectedfile = data.getData();
                        // Variable upload: the file goes up with the "RequestVariable" type. The
                        // progress row and isUploadInProgress are set only when the view at
                        // mFileIndex is an AttachmentVariableView, the task was created and it has
                        // FileInfo.
                        if(mAttachActionType == Constants.ActionType.CreateRequestItem && mAttachUpdateType == Constants.IncidentUpdateType.VariableAttachment) {

                            mUploadFileTask = Utils.uploadFile("", "RequestVariable", uploadParameters, selectedfile, this);
                            VariableView view = variablesMap.get(mFileIndex);
                            if(view != null && view instanceof AttachmentVariableView) {
                                if(mUploadFileTask != null) {
                                    FileInfo fileInfo = mUploadFileTask.getFileInfo();
                                    if(fileInfo != null) {
                                        ((AttachmentVariableView) view).setUploadInProgress(true);
                                        isUploadInProgress = true;
                                        mView.getUploadFileName().setText(fileInfo.getFileName());
                                        // Size text comes from Utils.humanReadableByteCount with
                                        // its second argument set to true.
                                        long fizeSize = fileInfo.getFileSize();
                                        mView.getUploadFileSize().setText(Utils.humanReadableByteCount(fizeSize, true));
                                        mView.getUploadingLayout().setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                        }else if(mAttachActionType == Constants.ActionType.CreateRequestItem && mAttachUpdateType == Constants.IncidentUpdateType.RequestItemAttachment) {

                            // Upload for the whole request: the file goes up with the "Incident"
                            // type, and no variable view is involved. The result later adds its id
                            // to mAttachment_ids in onUpdateServer.
                            mUploadFileTask = Utils.uploadFile("", "Incident", uploadParameters, selectedfile, this);
                            if(mUploadFileTask != null) {
                                FileInfo fileInfo = mUploadFileTask.getFileInfo();
                                if(fileInfo != null) {
                                    isUploadInProgress = true;
                                    mView.getUploadFileName().setText(fileInfo.getFileName());
                                    long fizeSize = fileInfo.getFileSize();
                                    mView.getUploadFileSize().setText(Utils.humanReadableByteCount(fizeSize, true));
                                    mView.getUploadingLayout().setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    break;
                case Constants.REQUEST_CAMERA:
                    // Camera results upload the file chosen in onAttachment or attachFile. Name
                    // and size are read from that File itself, not from the task's FileInfo.
                    if (mImageCameraFile != null) {
                        if(mAttachActionType == Constants.ActionType.CreateRequestItem && mAttachUpdateType == Constants.IncidentUpdateType.VariableAttachment){

                            mUploadFileTask = Utils.uploadImage("", "RequestVariable", uploadParameters, mImageCameraFile, this);
                            VariableView view = variablesMap.get(mFileIndex);
                            if(view != null && view instanceof AttachmentVariableView) {
                                if(mUploadFileTask != null) {
                                    AttachmentVariableView attachmentVariableView = (AttachmentVariableView) view;
                                    mView.getUploadFileName().setText(mImageCameraFile.getName());
                                    long fileSizeLong = mImageCameraFile.length();
                                    mView.getUploadFileSize().setText(Utils.humanReadableByteCount(fileSizeLong, true));
                                    mView.getUploadingLayout().setVisibility(View.VISIBLE);
                                    isUploadInProgress = true;

                                }
                            }
                        }else if(mAttachActionType == Constants.ActionType.CreateRequestItem && mAttachUpdateType == Constants.IncidentUpdateType.RequestItemAttachment){
                            // Same as the file branch for the whole request, but through
                            // uploadImage with the captured file.
                            mUploadFileTask = Utils.uploadImage("", "Incident", uploadParameters, mImageCameraFile, this);
                            if (mUploadFileTask != null) {
                                mView.getUploadFileName().setText(mImageCameraFile.getName());
                                long fileSizeLong = mImageCameraFile.length();
                                mView.getUploadFileSize().setText(Utils.humanReadableByteCount(fileSizeLong, true));
                                mView.getUploadingLayout().setVisibility(View.VISIBLE);
                                isUploadInProgress = true;
                            }
                        }
                    }

                    break;
                case Constants.REQUEST_TEXT_AREA:
                    // The text-area editor returns the edited text and the name of the field it
                    // belongs to. The loop stops at the first variable view whose name matches. A
                    // view's request variable name, when present, takes the place of its variable
                    // name for the match.
                    String fieldValue = data.getStringExtra("text_area");
                    int index = 0;
                    VariableView variableView = null;
                    String key;
                    String fieldName = data.getStringExtra("custom_field_name");
                    while (index < variablesMap.size()) {
                        key = "";
                        variableView = variablesMap.valueAt(index);
                        if(variableView.getVariable() != null) {
                            key = variableView.getVariable().getName();
                        }
                        if(variableView.getRequestVariable() != null) {
                            key = variableView.getRequestVariable().getName();
                        }
                        if (key != null && key.equals(fieldName)) {
                            break;
                        }
                        index++;
                    }
                    if (variableView != null) {
                        // The matched view is treated as a free-text view. populateValue puts the
                        // text in the view, setValue copies it into the model, and mandatory
                        // fields are marked accepted.
                        EditTextVariableView editTextVariableView = (EditTextVariableView) variableView;
                        editTextVariableView.populateValue(fieldValue);
                        variableView.setValue();
                        if(variableView.getVariable().isMandatory()) {
                            variableView.onAccept();
                        }
                    }
                    break;
            }

        } else {
            // A cancelled camera or file picker drops the routing and the in-progress flag, so the
            // user can start another attachment.
            if(requestCode == Constants.REQUEST_CAMERA || requestCode == Constants.REQUEST_FILE) {
                mAttachUpdateType = null;
                isUploadInProgress = false;
            }
        }

    }

    /**
     * The scroll is posted to the view's message queue, so it runs after the current pass, once
     * the views just added can be laid out.
     */
    private void scrollFocusUp() {
        mView.getScrollView().post(new Runnable() {

            public void run() {
                mView.getScrollView().fullScroll(View.FOCUS_UP);
            }
        });
    }

    /**
     * A view without a tag is ignored. Every tag set in setListener is an IncidentUpdateType
     * constant, so its toString is a name valueOf accepts.
     */
    @Override
    public void onClick(final View view) {

        Object tag = view.getTag();
        if (tag == null) {
            return;
        }

        Constants.IncidentUpdateType incidentUpdateType = Constants.IncidentUpdateType.valueOf(tag.toString());

        if (null == incidentUpdateType) {
            return;
        }

        switch (incidentUpdateType) {

            case DueDate:
                // The current due date text is normalised by getFixedDate to seed the date dialog.
                // The DueDate tag is passed as the dialog extra, so setDate knows which field to
                // fill.
                String date = DateUtils.getFixedDate(mView.getDueDateView().getField().getText().toString());
                new ShowDateDialog(mContext, date, this, Constants.IncidentUpdateType.DueDate, false).show();
                break;

            case Requester:
                // The requester search dialog returns through onActivityResult with REQUEST_SEARCH
                // and request_type REQUEST_DIALOG_REQUESTER.
                DialogUtils.openSearchDialog((Activity) mContext, mContext.getString(R.string.dialog_title_requester), mContext.getString(R.string.action_title_requester),
                        Constants.REQUEST_DIALOG_REQUESTER, true, null, false);
                break;
            case Assign:
                DialogUtils.openSearchDialog((Activity) mContext, mContext.getString(R.string.dialog_title_assignee), mContext.getString(R.string.action_title_assignee),
                        Constants.REQUEST_DIALOG_ASSIGNEE, false, null, false);
                break;

            case Priority:
                // The current priority text is looked up in the priorities array to preselect an
                // entry. The choice returns through onReturnValue to updatePriority.
                String[] priorityArray = Utils.getPrioritiesArray();
                int selectedIndex = Utils.getArraySelectedIndex(priorityArray, mView.getPriorityView().getField().getText().toString());
                DialogUtils.openSingleChoiceDialog(mContext, mContext.getString(R.string.incident_attr_priority), Constants.REQUEST_DIALOG_PRIORITY, selectedIndex, priorityArray, false,
                        this, false);
                break;
            case Department:
                // With no departments in the model, no dialog opens. The index of the department
                // named by the current field text is preselected; indexOf gives -1 when the text
                // matches none, for example an empty field.
                List <JsonSerializable> departments = LocalStorage.getInstance().getModel().getDepartments();

                if (null != departments && departments.size() > 0) {
                    String[] departmentsArray = Utils.convertJsonListToArray(departments);

                    Department mDepartment = LocalStorage.getInstance().getModel().getDepartment(mView.getDepartmentView().getField().getText().toString());
                    // The department list is used both for the dialog entries and, later, in
                    // updateDepartment, so a returned index points back into this same list.
                    selectedIndex = departments.indexOf(mDepartment);
                    DialogUtils.openSingleChoiceDialog(mContext, mContext.getString(R.string.incident_attr_department), Constants.REQUEST_DIALOG_DEPARTMENT, selectedIndex, departmentsArray,
                            true, this, false);
                }
                break;
            case Site:
                // Works like the department case: no dialog for an empty list, and the current
                // site is preselected by name.
                List <JsonSerializable> sites = LocalStorage.getInstance().getModel().getSites();

                if (null != sites && sites.size() > 0) {
                    String[] sitesArray = Utils.convertJsonListToArray(sites);

                    Site mSite = LocalStorage.getInstance().getModel().getSite(mView.getSiteView().getField().getText().toString());
                    selectedIndex = sites.indexOf(mSite);
                    DialogUtils.openSingleChoiceDialog(mContext, mContext.getString(R.string.incident_attr_site), Constants.REQUEST_DIALOG_SITE, selectedIndex, sitesArray, true, this, false);
                }
                break;

            case CC:
                // The CC dialog gets the current chips as Group JSON so it can show them as
                // chosen. Its answer comes back as REQUEST_SEARCH with REQUEST_DIALOG_CC.
                DialogUtils.openCCDialog((Activity) mContext, mContext.getString(R.string.dialog_title_cc), mContext.getString(R.string.action_title_user), Constants.REQUEST_DIALOG_CC, null,
                        createCCArray(), null, false);

                break;

        }

    }

    /**
     * Serialises each chosen chip to Group JSON. A chip without a Group gets one built from its
     * display name and destination. Returns null when the field reports no chosen set.
     */
    private String[] createCCArray() {

        if (mView.getCCView().getCcTextField().getChosenRecipients() != null) {
            String[] selectedNames = new String[mView.getCCView().getCcTextField().getChosenRecipients().size()];
            int index = 0;
            Group group;
            for (RecipientEntry entry : mView.getCCView().getCcTextField().getChosenRecipients()) {
                try {
                    group = entry.getGroup();
                    if (group == null) {
                        group = new Group(entry.getDisplayName(), entry.getDestination());
                    }
                    selectedNames[index] = group.serializeToJson(group).toString();
                    index = index + 1;
                } catch (JSONException e) {
                    ErrorHandler.getInstance().log(TAG, e);
                }
            }
            return selectedNames;
        }
        return null;
    }

    /**
     * Removes all chips, then adds one group chip for each JSON string that deserialises to a
     * Group. Each chip gets an avatar image from the Group's avatar URL or from its initials and
     * colour.
     */
    public void populateCC(String[] groups) {
        mView.getCCView().getCcTextField().removeAllRecipients(false);
        int i = 0;
        RecipientEntry entry = null;
        for (String group : groups) {
            JsonSerializable serializable = new Group().deserializeJson(group);
            Group groupObj = null;
            if (serializable != null && (serializable instanceof Group)) {
                groupObj = (Group) serializable;
            }
            if (groupObj != null) {
                i += 1;
                // i counts the groups parsed so far, so the chips get ids 1, 2, 3… in array order.
                entry = RecipientEntry.constructGroupEntry(groupObj, i);

                // The image view comes from inflating the dropdown item layout without a parent,
                // and only its icon view is kept for the chip.
                entry.setImageView((RoundedImageView) LayoutInflater.from(mContext).inflate(R.layout.chips_recipient_dropdown_item, null, false).findViewById(R.id.chipsIcon));
                Avatar avatar = groupObj.getAvatar();
                if (avatar != null && avatar.getAvatar_url() != null) {
                    final RecipientEntry finalEntry = entry;
                    // Picasso loads the avatar in the background. Only when loading succeeds is
                    // fetchPhoto called, so the chip picks up the image then.
                    Picasso.with(mContext).load(avatar.getAvatar_url()).into(entry.getImageView(), new Callback() {
                        @Override
                        public void onSuccess() {
                            mView.getCCView().getCcTextField().getAdapter().fetchPhoto(finalEntry, null);
                        }

                        @Override
                        public void onError() {
                        }
                    });
                } else if (avatar != null && avatar.getInitials() != null && avatar.getColor() != null) {
                    // Chips with no avatar URL but with initials and a colour get a drawn letter
                    // avatar. Color.parseColor reads the colour string.
                    CharacterDrawable drawable = new CharacterDrawable(avatar.getInitials(), Color.parseColor(avatar.getColor()));
                    entry.getImageView().setImageBitmap(Utils.drawableToBitmap(drawable));
                    mView.getCCView().getCcTextField().getAdapter().fetchPhoto(entry, null);
                }
            }
            if (null != entry) {
                mView.getCCView().getCcTextField().addRecipient(entry, true);
            }

        }

    }

    /**
     * The attachment section becomes visible with the first attachment. Each attachment's view is
     * built by Utils and stored under its id, so removeAttachment can take it out again.
     */
    public void addAttachment(Attachment attachment) {
        if(mView.getAttachmentLayout().getVisibility() != View.VISIBLE) {
            setAttachmentsEnabled(true);
        }
        if(mAttachmentsMapView == null) {
            mAttachmentsMapView = new HashMap <>();
        }

        TextView textView = Utils.getAttachmentView(mContext, Constants.ActionType.CreateRequestItem, attachment, 48, true, true);

        mAttachmentsMapView.put(attachment.getId(), textView);
        mView.getAttachmentLayout().addView(textView);
    }

    /**
     * Removes the view stored for this id and the id itself. The section is hidden when no
     * whole-request attachment ids remain.
     */
    public void removeAttachment(String attachmentID) {
        mView.getAttachmentLayout().removeView(mAttachmentsMapView.get(attachmentID));
        mAttachment_ids.remove(attachmentID);
        if (mAttachment_ids.size() <= 0) {
            setAttachmentsEnabled(false);
        }
    }

    /**
     * Clears the upload name and size and hides the uploading row; the in-progress flag is left to
     * the caller.
     */
    public void hideProgress() {

        mView.getUploadFileName().setText("");
        mView.getUploadFileSize().setText("");

        mView.getUploadingLayout().setVisibility(View.GONE);

    }


    /**
     * The separator, list, title and spacer of the attachment section always change visibility
     * together.
     */
    private void setAttachmentsEnabled(boolean enabled) {
        if (enabled) {
            mView.getAttachmentSeparator().setVisibility(View.VISIBLE);
            mView.getAttachmentLayout().setVisibility(View.VISIBLE);
            mView.getAttachmentsTitle().setVisibility(View.VISIBLE);
            mView.getAttachmentSpace().setVisibility(View.VISIBLE);
        } else {
            mView.getAttachmentSeparator().setVisibility(View.GONE);
            mView.getAttachmentLayout().setVisibility(View.GONE);
            mView.getAttachmentsTitle().setVisibility(View.GONE);
            mView.getAttachmentSpace().setVisibility(View.GONE);
        }
    }

    /**
     * GONE rather than INVISIBLE, so hidden rows take no space in the layout.
     */
    private void setViewVisible(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * extra is the tag given to ShowDateDialog in onClick; a null extra is ignored.
     */
    @Override
    public void setDate(Date date, Object extra) {
        if (extra == null) {
            return;
        }
        Constants.IncidentUpdateType incidentUpdateType = Constants.IncidentUpdateType.valueOf(extra.toString());

        if (null == incidentUpdateType) {
            return;
        }

        if (incidentUpdateType == Constants.IncidentUpdateType.DueDate) {
            // The date is written in the medium format. validateDueDateField reads that format
            // back with createMediumDate, so the two must stay the same.
            mView.getDueDateView().getField().setText(DateUtils.getMediumFormattedDate(date));
            setViewVisible(mView.getDueDateView().getTitle(), true);
        }
    }

    /**
     * The index comes from the department dialog and is applied to the same getDepartments list
     * that filled it. -1, the default when no selected_item is returned, clears the field and
     * hides its title.
     */
    private void updateDepartment(int selectedIndex) {

        if (selectedIndex != -1) {
            setViewVisible(mView.getDepartmentView().getTitle(), true);

            Department department = (Department) LocalStorage.getInstance().getModel().getDepartments().get(selectedIndex);

            mView.getDepartmentView().getField().setText(department.getName());

        } else {
            setViewVisible(mView.getDepartmentView().getTitle(), false);
            mView.getDepartmentView().getField().setText("");
        }

    }

    /**
     * A negative index falls back to the first priority. The index is applied to
     * Constants.Priority.values(), so it names the right priority only if getPrioritiesArray lists
     * priorities in enum order.
     */
    private void updatePriority(int selectedIndex) {
        if (selectedIndex < 0)
            selectedIndex = 0;
        Constants.Priority mPriority = Constants.Priority.values()[selectedIndex];

        mView.getPriorityView().getField().setText(mPriority.toString());

    }

    /**
     * Ignores null and non-Requester values. Otherwise it keeps the requester for
     * createRequestItem and draws its avatar, with ic_person as the fallback image, next to its
     * name.
     */
    private void updateRequester(Object value) {
        if (null != value) {
            if (value instanceof Requester) {

                this.mRequester = (Requester) value;
                Utils.renderAvatar(mRequester.getAvatar(), mView.getRequesterImage(), null, mView.getRequesterInitials(), R.drawable.ic_person, false);
                mView.getRequesterName().setText(mRequester.getName());

            }
        }
    }

    /**
     * Same as updateDepartment, but for sites: the index goes into getSites, and -1 clears the
     * field and hides the title.
     */
    private void updateSite(int selectedIndex) {

        if (selectedIndex != -1) {
            setViewVisible(mView.getSiteView().getTitle(), true);

            Site site = (Site) LocalStorage.getInstance().getModel().getSites().get(selectedIndex);

            mView.getSiteView().getField().setText(site.getName());

        } else {
            setViewVisible(mView.getSiteView().getTitle(), false);
            mView.getSiteView().getField().setText("");
        }

    }

    /**
     * Results from single-choice dialogs: request_type picks the field, and a missing
     * selected_item arrives as -1.
     */
    @Override
    public void onReturnValue(Intent data) {
        int requestType = data.getIntExtra("request_type", 0);
        int selectedItem = data.getIntExtra("selected_item", -1);

        switch (requestType) {

            case Constants.REQUEST_DIALOG_DEPARTMENT:
                updateDepartment(selectedItem);
                break;
            case Constants.REQUEST_DIALOG_SITE:
                updateSite(selectedItem);
                break;

            case Constants.REQUEST_DIALOG_PRIORITY:
                updatePriority(selectedItem);
                break;

        }

    }

    /**
     * Builds one view per variable whose kind, normalised by Utils.fixKind, maps to a known
     * VariableType. Unknown kinds are skipped and use no position. For kinds FreeText, unknown,
     * Date, the Date view gets position 1. Attachment views receive this presenter, so they report
     * their position back through onAttachment.
     */
    private void buildVariables(Variable[] variables) {

        int count = 0;
        
        LinearLayout variableLayout = mView.getVariableLayout();
        for (Variable variable : variables) {
            VariableView view = null;
            Constants.VariableType variableType = Constants.VariableType.getVariableType(Utils.fixKind(variable.getKind()));
            if (null != variableType) {
                switch (variableType) {

                    case FreeText:
                        view = new EditTextVariableView(mContext, mView.getActivity(), variable, count);
                        break;
                    case List:
                        view = new DropDownVariableView(mContext, variable, count);
                        break;
                    case CheckBox:
                        view = new CheckBoxVariableView(mContext, variable, count);
                        break;
                    case Date:
                        view = new DatePickerVariableView(mContext, variable, count);
                        break;
                    case Attachment:
                        view = new AttachmentVariableView(mView, mContext, variable, count, this);
                        break;
                    case MultiChoice:
                        view = new MultiChoiceVariableView((Activity) mContext, variable, count);
                        break;
                }
                if(null != view) {
                    variableLayout.addView(view.getView());
                    variablesMap.put(count , view);
                    count++;
                }
            }
        }

    }


    /**
     * Refused with a toast while an upload is running. Otherwise it routes the next result to this
     * variable: position becomes mFileIndex, which later finds the view again. The file picker
     * opens inside a chooser, and the camera opens with a freshly chosen output file.
     */
    @Override
    public void onAttachment(int position, int requestCode) {

        if(!isUploadInProgress) {
            mAttachActionType = Constants.ActionType.CreateRequestItem;
            mAttachUpdateType = Constants.IncidentUpdateType.VariableAttachment;
            mFileIndex = position;

            if (requestCode == Constants.REQUEST_FILE) {
                Intent fileIntent = Utils.attachFile();
                mView.startActivityForResult(Intent.createChooser(fileIntent, mContext.getString(R.string.select_file_desc)), Constants.REQUEST_FILE);

            } else if (requestCode == Constants.REQUEST_CAMERA) {
                // The output file is chosen before the camera starts. The camera result reads it
                // back from mImageCameraFile.
                mImageCameraFile = Utils.getOutputMediaFile();
                Intent intent = Utils.takePhoto(mImageCameraFile);
                mView.startActivityForResult(intent, Constants.REQUEST_CAMERA);
            }

        }else ErrorHandler.getInstance().showToast(mContext.getString(R.string.message_upload_in_progress), Toast.LENGTH_SHORT);
    }

    /**
     * Upload task callback. An Attachable result is handed to LocalStorage.updateAttachment with
     * the current routing; the in-progress flag is not cleared here, but in onUpdateServer or
     * onError. Any other result ends the upload and shows the error text, or a general failure
     * message when the error is null.
     */
    @Override
    public void response(Object response, String error) {
        if (null != response && response instanceof Attachable) {
            Attachable item = (Attachable) response;
            LocalStorage.getInstance().updateAttachment(item, mAttachActionType, mAttachUpdateType);
        } else {
            isUploadInProgress = false;
            hideProgress();
            if (error == null) {
                error = mContext.getString(R.string.error_message_general_update_fail);
            }
            final String errorToShow = error;
            MessageDialog mMessage = new MessageDialog(mContext, mContext.getString(R.string.error_title), errorToShow);
            mMessage.show();
        }

    }

    /**
     * Runs only for a task that exists and is not yet cancelled. It cancels the task and shows the
     * cancel message in the name row, while clearing the flag and hiding the row are left to
     * onCancelled.
     */
    @Override
    public void cancelUpload() {
        if(mUploadFileTask != null && !mUploadFileTask.isCancelled()) {
            mUploadFileTask.cancel(true);
            mView.getUploadFileName().setText(mContext.getString(R.string.error_msg_upload_cancel));
            mView.getUploadFileSize().setText("");
        }
    }

    /**
     * Ends a cancelled upload: clears the flag, hides the progress row and, for a variable upload,
     * tells the view at mFileIndex it is no longer uploading.
     */
    @Override
    public void onCancelled() {
        isUploadInProgress = false;
        hideProgress();
        if(mAttachUpdateType != null && mAttachUpdateType == Constants.IncidentUpdateType.VariableAttachment) {
            VariableView view = variablesMap.get(mFileIndex);
            if(view != null && view instanceof AttachmentVariableView) {
                ((AttachmentVariableView) view).setUploadInProgress(false);
            }
        }
    }

    /**
     * Refused while an upload is running. After validate passes, a progress dialog is shown and
     * stays until onUpdateServer or onError handles the RequestItem result. Invalid input shows a
     * snackbar instead, and any earlier snackbar is hidden first, so only one is on screen.
     */
    @Override
    public void createRequestItem() {

        if (!isUploadInProgress) {
            if (validate()) {

                mProgressDialog = new ProgressDialog(mContext, mContext.getString(R.string.creating_request_item));
                mProgressDialog.show();

                // Only display text is kept in the fields, so site and department objects are
                // found again in the model by the shown name. Priority and due date are sent as
                // their text.
                Site mSite = LocalStorage.getInstance().getModel().getSite(mView.getSiteView().getField().getText().toString());
                Department mDepartment = LocalStorage.getInstance().getModel().getDepartment(mView.getDepartmentView().getField().getText().toString());
                String priority = mView.getPriorityView().getField().getText().toString();

                String dueDate = mView.getDueDateView().getField().getText().toString();

                // Name, description and category come from the catalog item itself; the chips give
                // the CC list in "Name <destination>" form.
                Incident incident = new Incident(mCatalogItem.getName(), mCatalogItem.getDescription(), mCatalogItem.getCategory(), mSite, mDepartment, mRequester, priority, dueDate, buildCCArray());

                JSONObject variables = getJsonVariables();
                incident.setJsonVariables(variables);

                if (mAttachment_ids.size() > 0) {
                    incident.setAttachment_ids(mAttachment_ids);
                }

                // The catalog item id goes with the incident; the outcome comes back through
                // onUpdateServer or onError.
                LocalStorage.getInstance().createRequestItem(incident, mCatalogItem.getId());
            } else {
                if (null != mSnackBar) {
                    mSnackBar.hide();
                }
                mSnackBar = DialogUtils.showSlaSnackbar(mContext.getString(R.string.error_create_fields_invalid), mContext.getString(R.string.snackbar_button_ok), this);
            }

        }else ErrorHandler.getInstance().showToast(mContext.getString(R.string.message_upload_in_progress_wait), Toast.LENGTH_SHORT);
    }

    /**
     * Whole-request attachments go through the same camera and file codes as variable ones.
     * mAttachUpdateType is what sends the result to the request-item branch.
     */
    @Override
    public void attachFile(View button) {

        // Refused while an upload is running. Otherwise it offers a popup to pick a file or take a
        // photo for the whole request. Unlike onAttachment, the file intent starts without a
        // chooser.
        if(!isUploadInProgress) {
            //Creating the instance of PopupMenu
            PopupMenu popup = new PopupMenu(mContext, button);
            //Inflating the Popup using xml file
            popup.getMenuInflater().inflate(R.menu.menu_attachment, popup.getMenu());

            // Routing is set only when a menu entry is picked, so closing the popup leaves earlier
            // routing as it was.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.attach_file:
                            mAttachActionType = Constants.ActionType.CreateRequestItem;
                            mAttachUpdateType = Constants.IncidentUpdateType.RequestItemAttachment;
                            Intent fileIntent = Utils.attachFile();
                            mView.startActivityForResult(fileIntent, Constants.REQUEST_FILE);
                            return true;
                        case R.id.take_photo:
                            mAttachActionType = Constants.ActionType.CreateRequestItem;
                            mAttachUpdateType = Constants.IncidentUpdateType.RequestItemAttachment;
                            mImageCameraFile = Utils.getOutputMediaFile();
                            Intent intent = Utils.takePhoto(mImageCameraFile);
                            mView.startActivityForResult(intent, Constants.REQUEST_CAMERA);
                            return true;

                        default:
                            return false;
                    }
                }
            });

            popup.show();
        }else ErrorHandler.getInstance().showToast(mContext.getString(R.string.message_upload_in_progress), Toast.LENGTH_SHORT);
    }

    /**
     * Every check runs even after one fails, so each invalid field shows its own error at once.
     * setValue is called on each view before its value is read, which copies the view's current
     * input into the Variable.
     */
    private boolean validate() {

        boolean result = true;

        if (!validateDueDateField()) { // dueDate Validation
            result = false;
        }

        if(variablesMap != null) {
            for(int i=0 ; i < variablesMap.size();i++){
                VariableView variableView = variablesMap.get(i);
                Variable variable = variableView.getVariable();
                variableView.setValue();
                if(variable.isMandatory()) {
                    if(!validateMandatoryField(variable.getValue() , variableView)) {
                        result = false;
                    }
                }
            }

        }

        if (!validateCcField()) {
            result = false;
        }

        return result;
    }

    /**
     * Asks ValidationUtils.mandatoryValidation about the value. The view is put in its error state
     * with the returned message, or accepted when there is no error.
     */
    private boolean validateMandatoryField(String value, UpdateView updateView) {
        UpdateObject updateObject = ValidationUtils.mandatoryValidation(Constants.ActionType.CreateRequestItem, null, "", value);
        if (updateObject.getResponseType() == Constants.ResponseType.Error) {
            updateView.onError(updateObject.getErrorMessage());
            return false;
        }
        updateView.onAccept();
        return true;
    }


    /**
     * An empty due date counts as valid and leaves the view untouched. Otherwise the medium-format
     * text is parsed and checked by dueDateValidation under the CreateIncident action type.
     */
    private boolean validateDueDateField() {
        String dueDate = mView.getDueDateView().getField().getText().toString();
        if (!TextUtils.isEmpty(dueDate)) {
            Date date = DateUtils.createMediumDate(dueDate);
            UpdateObject updateObject = ValidationUtils.dueDateValidation(Constants.ActionType.CreateIncident, null, date, null);
            if (updateObject.getResponseType() == Constants.ResponseType.Error) {
                mView.getDueDateView().onError(updateObject.getErrorMessage());
                return false;
            }
            mView.getDueDateView().onAccept();
        }
        return true;
    }

    /**
     * Checks only when there are chips; each address is in the display form built by getCcArray.
     */
    private boolean validateCcField() {
        String[] emails = getCcArray();
        if (emails.length > 0) {
            UpdateObject updateObject = ValidationUtils.ccEmailValidation(Constants.ActionType.CreateIncident, null, emails);
            if (updateObject.getResponseType() == Constants.ResponseType.Error) {
                mView.getCCView().onError(updateObject.getErrorMessage());
                return false;
            }
            mView.getCCView().onAccept();
        }
        return true;
    }

    /**
     * Formats each chip as its display name alone when it has no destination, or as "Name
     * <destination>" otherwise.
     */
    private String[] getCcArray() {

        Set <RecipientEntry> list = mView.getCCView().getCcTextField().getChosenRecipients();
        String str[] = new String[list.size()];
        int count = 0;
        for (RecipientEntry entries : list) {
            str[count] = (TextUtils.isEmpty(entries.getDestination())) ? entries.getDisplayName() : entries.getDisplayName() + " <" + entries.getDestination() + ">";
            count++;
        }
        return str;
    }

    /**
     * Returns one JSON entry per variable view, keyed by position as a string: "0", "1", and so
     * on. setValue runs first, so each serialised Variable holds the current input. A
     * JSONException ends the loop, and the entries built so far are returned.
     */
    private JSONObject getJsonVariables() {

        JSONObject mainObject = new JSONObject();
        JSONObject obj = new JSONObject();

        List <Variable> variables = new ArrayList <>();
        int count = 0;

        try {
            while (count < variablesMap.size()) {
                VariableView variableView = variablesMap.valueAt(count);
                variableView.setValue();
                variables.add(variableView.getVariable());
                obj = new Variable().serializeToJson(variableView.getVariable());
                mainObject.put(count + "", obj);
                count++;
            }

        } catch (JSONException e) {
            ErrorHandler.getInstance().log(TAG, e);
        }

        return mainObject;

    }

    /**
     * Same format as getCcArray, but a null or empty chip set gives an empty array, never null.
     */
    public String[] buildCCArray() {
        String[] array = new String[0];
        Set <RecipientEntry> list = mView.getCCView().getCcTextField().getChosenRecipients();
        if (null != list && list.size() > 0) {
            array = new String[list.size()];
            int count = 0;
            for (RecipientEntry entries : list) {
                array[count] = (TextUtils.isEmpty(entries.getDestination())) ? entries.getDisplayName() : entries.getDisplayName() + " <" + entries.getDestination() + ">";
                count++;
            }
        }
        return array;
    }

    /**
     * Progress updates from the upload task are ignored; the row shows only name and size.
     */
    @Override
    public void reportProgress(String progressValue) {

    }

    /**
     * The snackbar's OK button triggers no presenter action.
     */
    @Override
    public void onMessageClick(String dilogTag) {
    }


    /**
     * Local model updates need no change on this screen; only server outcomes are handled.
     */
    @Override
    public void onUpdateLocal(UpdateObject object) {

    }

    /**
     * Only CreateRequestItem outcomes are handled. A created request closes the screen. A variable
     * upload stores the attachment id in its variable and shows it in the view. A whole-request
     * upload records the id, so createRequestItem sends it. A delete removes the id and its view.
     */
    @Override
    public void onUpdateServer(UpdateObject object) {
        Attachment attachment;
        switch (object.getActionType()) {

            case CreateRequestItem:

                switch (object.getUpdateType()) {
                    case RequestItem:
                        mProgressDialog.dismiss();
                        mView.close();
                        break;
                    case VariableAttachment:
                        attachment = (Attachment) object.getResponseObject();
                        if (null != attachment) {

                            VariableView view = variablesMap.get(mFileIndex);
                            if(view != null && view instanceof AttachmentVariableView) {
                                AttachmentVariableView attachmentVariableView = (AttachmentVariableView) view;
                                // The attachment id becomes the variable's value, which
                                // getJsonVariables later sends with the request.
                                attachmentVariableView.getVariable().setValue(attachment.getId());
                                attachmentVariableView.addAttachment(attachment);
                                ((AttachmentVariableView) view).setUploadInProgress(false);
                            }
                            ErrorHandler.getInstance().showToast(mContext.getString(R.string.message_upload_successfully));
                        }
                        // These run even when no attachment came back, so the flag and progress
                        // row are always reset for this update type.
                        hideProgress();
                        isUploadInProgress = false;
                        mAttachUpdateType = null;
                        break;

                    case DeleteAttachment:

                        AttachmentId attachmentId = (AttachmentId) object.getResponseObject();
                        if (null != attachmentId) {
                            removeAttachment(attachmentId.getId());
                            if (mAttachment_ids.size() <= 0) {
                                setAttachmentsEnabled(false);
                            }
                        }
                        break;
                    case RequestItemAttachment:
                        attachment = (Attachment) object.getResponseObject();
                        if (null != attachment) {
                            // The id is added before addAttachment, so the list and the shown
                            // views stay matched for removeAttachment.
                            mAttachment_ids.add(attachment.getId());
                            hideProgress();
                            addAttachment(attachment);
                        }
                        isUploadInProgress = false;
                        mAttachUpdateType = null;
                        ErrorHandler.getInstance().showToast(mContext.getString(R.string.message_upload_successfully));
                        break;


                }

                break;

        }

    }

    /**
     * A failed request creation dismisses the progress dialog, shows a snackbar and, when the
     * server sent a message, a dialog with it. Failed attachment uploads of either kind clear the
     * flag, routing and progress row. Variable uploads also take the view at mFileIndex out of its
     * uploading state.
     */
    @Override
    public void onError(UpdateObject error) {
        switch (error.getActionType()) {

            case CreateRequestItem:
                // Attachment uploads report their errors under this action type too; they are
                // handled after the switch.
                if (error.getUpdateType() != Constants.IncidentUpdateType.RequestItem) {
                    break;
                }
                mProgressDialog.dismiss();
                if (null != mSnackBar) {
                    mSnackBar.hide();
                }
                mSnackBar = DialogUtils.showSlaSnackbar(mContext.getString(R.string.error_service_request_failed_to_created), mContext.getString(R.string.snackbar_button_ok), this);
                if (!TextUtils.isEmpty(error.getErrorMessage())) {
                    MessageDialog mMessage = new MessageDialog(mContext, mContext.getString(R.string.error_title), error.getErrorMessage());
                    mMessage.show();

                }

                break;
        }

        if(error.getUpdateType() != null && (error.getUpdateType() == Constants.IncidentUpdateType.RequestItemAttachment || error.getUpdateType() == Constants.IncidentUpdateType.VariableAttachment)) {
            isUploadInProgress = false;
            mAttachUpdateType = null;
            hideProgress();
        }
        if(error.getUpdateType() != null && error.getUpdateType() == Constants.IncidentUpdateType.VariableAttachment) {
            VariableView view = variablesMap.get(mFileIndex);
            if(view != null && view instanceof AttachmentVariableView) {
                ((AttachmentVariableView) view).setUploadInProgress(false);
            }
        }
    }

    /**
     * Only the Requester tag is handled: a long press opens the user dialog for the current
     * requester. It returns true to consume the press, and false when no requester is set.
     */
    @Override
    public boolean onLongClick(View v) {
        Object tag = v.getTag();
        if (tag == null) {
            return false;
        }

        Constants.IncidentUpdateType incidentUpdateType = Constants.IncidentUpdateType.valueOf(tag.toString());

        if (null == incidentUpdateType) {
            return false;
        }

        switch (incidentUpdateType) {

            case Requester: {
                if (null == mRequester) {
                    return false;
                }
                DialogUtils.openUserDialog(mContext, mRequester, false);
            }
            return true;

        }

        return false;
    }

    /**
     * Undoes the constructor: removes the LocalStorage listener, unregisters the download receiver
     * when one was created, and sets external_mode_state back to apply.
     */
    @Override
    public void onDestroy() {
        LocalStorage.getInstance().removeUpdateListener(this);
        if(null != onComplete) {
            mContext.unregisterReceiver(onComplete);
        }
        PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.apply.name());
    }
    
    private enum AttachSource {
        Variable,
        RequestItem,
        Idle
    }
}

/*
 * Collects a comment's text, a private flag and any uploaded attachments, and hands them back to
 * the calling screen as an activity result. A camera photo or a picked file starts an
 * UploadFileTask in onActivityResult. On success, response passes the Attachable to LocalStorage,
 * and LocalStorage's onUpdateServer callback adds the attachment row to the list. mAttachmentMap,
 * keyed by attachment id, and isUploadInProgress are shared by these callbacks: the map supplies
 * the ids sent back and lets delete buttons find their rows, and the flag blocks the attach menu
 * while an upload runs. Send returns RESULT_OK with extras, while the cancel icon returns
 * RESULT_CANCELED.
 */
package com.ixlanor.helpdesk.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.listener.UpdateListener;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.Attachable;
import com.ixlanor.helpdesk.model.Attachment;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.FileInfo;
import com.ixlanor.helpdesk.model.UpdateObject;
import com.ixlanor.helpdesk.model.UploadParameters;
import com.ixlanor.helpdesk.service.ResponseCallBack;
import com.ixlanor.helpdesk.service.UploadFileTask;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.dialog.MessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements ResponseCallBack to hear from the upload task and UpdateListener to hear from
 * LocalStorage, besides the click and switch listeners for its own views.
 */
public class CommentActivity extends AppCompatActivity implements View.OnClickListener, ResponseCallBack, CompoundButton.OnCheckedChangeListener, UpdateListener {
    private static final String TAG = "CommentActivity";
    private EditText mCommentArea;
    private ImageView mImgSend;
    private ImageView mImgAttach;
    private ImageView mCancelImg;
    private TextView mPrivateCommentTitle;
    private SwitchCompat mPrivateCommentSwitch;

    private LinearLayout mPrivateLayout;


    private Context mContext;
    private LinearLayout mCommentAttachmentLayout;
    private ImageView mUploadCancel;
    /**
     * Target file for the camera, set by takePhoto before launch and read in onActivityResult; it
     * is also written to and restored from the saved state.
     */
    private File mImageCameraFile;
    /**
     * Copied from the launching Intent's "request_type" extra and returned unchanged in the
     * result, so the caller can match the comment to its request; stays 0 when the Intent has no
     * extras or no such key.
     */
    private int mRequestType = 0;

    /**
     * Latest upload started from this screen; cancelUpload and onDestroy cancel it.
     */
    private UploadFileTask mUploadFileTask;
    private TextView mUploadFileName;
    private TextView mUploadFileSize;
    private RelativeLayout mUploadingLayout;
    private Handler mHandler;
    /**
     * Posted once from onCreate with a 500 ms delay to focus the comment box and open the keyboard
     * half a second after creation.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            setCommentFocus();
        }
    };

    /**
     * Maps each uploaded attachment id to its row view; its keys become the "attachmentsId" extra,
     * and a delete tap removes both the entry and the row.
     */
    private Map<String, View> mAttachmentMap = new HashMap<>();
    /**
     * Set when an upload's progress row is shown and cleared on failure, cancel, error or a
     * successful server update; while set, the attach button shows a toast instead of the menu.
     */
    private boolean isUploadInProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_footer);
        mContext = this;
        // The camera may outlive this screen; its photo file comes back with the saved state.
        if (savedInstanceState != null) {
            mImageCameraFile = (File) savedInstanceState.getSerializable("camera_file");
        }
        Toolbar commentToolbar = (Toolbar) findViewById(R.id.commentToolbar);
        setSupportActionBar(commentToolbar);
        setTitle("");

        mCancelImg = (ImageView) findViewById(R.id.imgCancel);
        mCancelImg.setOnClickListener(this);

        mImgSend = (ImageView) findViewById(R.id.imgSend);
        mImgSend.setOnClickListener(this);

        mImgAttach = (ImageView) findViewById(R.id.imgAttach);
        mImgAttach.setOnClickListener(this);

        mPrivateLayout = (LinearLayout) findViewById(R.id.privateLayout);
        mPrivateCommentTitle = (TextView) findViewById(R.id.privateCommentTitle);
        mPrivateCommentSwitch = (SwitchCompat) findViewById(R.id.private_comment);
        mPrivateCommentSwitch.setOnCheckedChangeListener(this);
        // The switch starts from the account's comment visibility setting; the listener is
        // attached first so that, if this changes the switch's state, onCheckedChanged restyles
        // the title to match.
        mPrivateCommentSwitch.setChecked(LocalStorage.getInstance().getAppState()
                .getUser().getAccount().isCommentsVisibilityPrivate());

        mCommentArea = (EditText) findViewById(R.id.commentArea);
        mCommentArea.setTypeface(Utils.getFontRegular());
        mCommentAttachmentLayout = (LinearLayout) findViewById(R.id.commentAttachmentLayout);

        mUploadingLayout = (RelativeLayout) findViewById(R.id.uploadingLayout);
        LinearLayout uploadingLayout = (LinearLayout) mUploadingLayout.findViewById(R.id.uploadLayout);
        mUploadFileName = (TextView) uploadingLayout.findViewById(R.id.fileName);
        mUploadFileSize = (TextView) uploadingLayout.findViewById(R.id.fileSize);
        mUploadCancel = (ImageView) uploadingLayout.findViewById(R.id.uploadCancelFile);
        mUploadCancel.setOnClickListener(this);
        // Needed so onUpdateServer and onError receive the outcome of uploads handed to
        // LocalStorage; onDestroy removes the listener again.
        LocalStorage.getInstance().addUpdateListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mRequestType = extras.getInt("request_type");
        }
        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, 500);
    }

    /**
     * The menu's two items lead to takePhoto or attachFile; any other item returns false and
     * leaves the click unhandled.
     */
    private void showAttachmentPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_attachment, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.take_photo:
                        takePhoto();
                        break;
                    case R.id.attach_file:
                        attachFile();
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        popup.show();

    }

    /**
     * Unlike back, which only closes, this sets RESULT_CANCELED explicitly with no data.
     */
    private void cancel() {
        setResult(Activity.RESULT_CANCELED, null);
        close();
    }

    private void sendComment() {
        // An empty box shows an error dialog and keeps the screen open without setting a result.
        if (TextUtils.isEmpty(mCommentArea.getText())) {
            new MessageDialog(this, getString(R.string.error_title),
                    getString(R.string.error_message_comment_is_empty)).show();
            return;
        }

        if (!TextUtils.isEmpty(mCommentArea.getText())) {
            Intent commentIntent = new Intent();
            String commentMessage = mCommentArea.getText().toString();
            boolean isComment_IS_PRIVATE = mPrivateCommentSwitch.isChecked();
            // comment_IS_private
            // comment_message
            // attachmentsId
            if (mAttachmentMap != null && mAttachmentMap.size() > 0) {
                ArrayList<String> attachmentList = new ArrayList<>();
                attachmentList.addAll(mAttachmentMap.keySet());
                commentIntent.putStringArrayListExtra("attachmentsId", attachmentList);
            }
            commentIntent.putExtra("comment_IS_private", isComment_IS_PRIVATE);
            commentIntent.putExtra("comment_message", commentMessage);
            commentIntent.putExtra("request_type", mRequestType);
            setResult(Activity.RESULT_OK, commentIntent);
            close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If LocalStorage reports missing resources the screen finishes at once, without setting a
        // result.
        if (LocalStorage.getInstance().getModel().isMissingResources()) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("camera_file", mImageCameraFile);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks do nothing, so no progress row appears and the attach button
        // stays available.
        if (resultCode != RESULT_OK) {
            return;
        }
        UploadParameters uploadParams = Utils.getNewUploadFileParameters();

        switch (requestCode) {
            // This is the request code used by takePhoto. The photo is read from mImageCameraFile,
            // which takePhoto set before launching the camera.
            case Constants.REQUEST_CAMERA:
                if (mImageCameraFile != null) {
                    // The progress row and the in-progress flag are set only when a task comes
                    // back; a null task leaves the screen as it was.
                    mUploadFileTask = Utils.uploadImage("", "Comment", uploadParams, mImageCameraFile, this);
                    if (mUploadFileTask != null) {
                        isUploadInProgress = true;
                        mUploadFileName.setText(mImageCameraFile.getName());
                        long iFileSize = mImageCameraFile.length();
                        mUploadFileSize.setText(Utils.humanReadableByteCount(iFileSize, true));
                        mUploadingLayout.setVisibility(View.VISIBLE);
                    }
                }
                break;

            // This is the request code used by attachFile. The picked file comes only from the
            // result Intent's data URI.
            case Constants.REQUEST_FILE:
                if (data != null && data.getData() != null) {
                    mUploadFileTask = Utils.uploadFile("", "Comment", uploadParams, data.getData(), this);
                    if (mUploadFileTask != null) {
                        FileInfo uploadFileInfo = mUploadFileTask.getFileInfo();
                        // Name and size come from the task's FileInfo because a content URI has no
                        // local File to measure; without FileInfo the row stays hidden even though
                        // a task exists.
                        if (uploadFileInfo != null) {
                            isUploadInProgress = true;
                            mUploadFileName.setText(uploadFileInfo.getFileName());
                            long iFileSize = uploadFileInfo.getFileSize();
                            mUploadFileSize.setText(Utils.humanReadableByteCount(iFileSize, true));
                            mUploadingLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * A new output file is chosen on every call and stored before the camera starts, so
     * onActivityResult reads the file for this shot; if Utils returns no Intent, nothing launches
     * but the field has still been replaced.
     */
    private void takePhoto() {
        mImageCameraFile = Utils.getOutputMediaFile();
        Intent cameraIntent = Utils.takePhoto(mImageCameraFile);
        if (cameraIntent != null) {
            startActivityForResult(cameraIntent, Constants.REQUEST_CAMERA);
        }
    }

    private void attachFile() {
        Intent attachFileIntent = Utils.attachFile();
        if (attachFileIntent != null) {
            // Wrapped in a chooser titled with select_file_desc, so the user picks which app
            // supplies the file.
            startActivityForResult(Intent.createChooser(attachFileIntent, getString(R.string.select_file_desc)), Constants.REQUEST_FILE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Checks run in order: send, attach, upload cancel, screen cancel; only an ImageView click
        // matching none of these ids is treated as an attachment delete.
        if (mImgSend.getId() == id) {
            sendComment();
        } else if (mImgAttach.getId() == id) {
            if (!isUploadInProgress) {
                showAttachmentPopup(v);
            } else {
                ErrorHandler.getInstance().showToast(mContext.getString(R.string.message_upload_in_progress), Toast.LENGTH_SHORT);
            }
        } else if (id == mUploadCancel.getId()) {
            cancelUpload();
        } else if (mCancelImg.getId() == id) {
            cancel();
        } else if (v instanceof ImageView) {
            // delete buttons of attachments carry the attachment id as tag
            Object obj = v.getTag();
            if (obj != null && !TextUtils.isEmpty(obj.toString())) {
                String attachmentId = obj.toString();
                // Dropping the map entry removes the id from what sendComment returns; the
                // uploaded file itself is not touched here.
                View attachmentMapMatchedV = mAttachmentMap.remove(attachmentId);
                mCommentAttachmentLayout.removeView(attachmentMapMatchedV);
            }
        }
    }

    private void cancelUpload() {
        // A task that is already cancelled is left alone. The progress row is not hidden here: it
        // shows a cancelled message until onCancelled clears it and resets isUploadInProgress.
        if (mUploadFileTask != null && !mUploadFileTask.isCancelled()) {
            mUploadFileTask.cancel(true);
            mUploadFileName.setText(mContext.getString(R.string.error_msg_upload_cancel));
            mUploadFileSize.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through close, so the keyboard is dismissed and the slide-down animation
        // plays, but no result is set here.
        close();
    }

    private void close() {
        Utils.closeKeyboard(this, mCommentArea);
        finish();
        // Called right after finish, so the slide-down exit animation applies to this screen's
        // closing.
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    private void setCommentFocus() {
        mCommentArea.setFocusableInTouchMode(true);
        mCommentArea.setFocusable(true);
        mCommentArea.requestFocus();
        Utils.openKeyboard(this, mCommentArea);
    }

    @Override
    public void reportProgress(String object) {
        //unused here
    }

    @Override
    public void response(Object object, String errorMessage) {
        // Success: the Attachable goes to LocalStorage as a comment-attachment incident update.
        // The progress row stays visible until onUpdateServer or onError reports the outcome.
        if (object != null && object instanceof Attachable) {
            Attachable attachable = (Attachable) object;
            LocalStorage.getInstance().updateAttachment(attachable, Constants.ActionType.UpdateIncident, Constants.IncidentUpdateType.CommentAttachment);
        } else {
            // Anything else counts as failure: the upload state is reset and a dialog shows
            // errorMessage, or the generic upload-failed text when it is null.
            isUploadInProgress = false;
            mUploadFileName.setText("");
            mUploadFileSize.setText("");
            mUploadingLayout.setVisibility(View.GONE);
            String errorStr = errorMessage;
            if (errorStr == null) {
                errorStr = mContext.getString(R.string.error_msg_upload_failed);
            }
            new MessageDialog(mContext, mContext.getString(R.string.error_title),
                    errorStr).show();
        }
    }

    /**
     * Adds the row to the visible list and records it under the attachment id; a repeated id would
     * replace the map entry while the earlier row stays in the layout.
     */
    private void addAttachment(Attachment attachment) {
        LinearLayout commentAttachmentLayout = createAttachmentLayout(attachment);
        mCommentAttachmentLayout.addView(commentAttachmentLayout);
        mAttachmentMap.put(attachment.getId(), commentAttachmentLayout);
    }

    private LinearLayout createAttachmentLayout(Attachment attachment) {
        LinearLayout layout = (LinearLayout) LayoutInflater
                .from(this).inflate(R.layout.comment_attachment_element, null, false);
        TextView fileName = (TextView) layout.findViewById(R.id.fileName);
        fileName.setTypeface(Utils.getFontRegular());

        TextView fileSize = (TextView) layout.findViewById(R.id.fileSize);
        fileSize.setTypeface(Utils.getFontRegular());

        ImageView deleteImg = (ImageView) layout.findViewById(R.id.imgDeleteFile);
        // The tag holds the attachment id, which onClick reads to find this row in mAttachmentMap.
        deleteImg.setTag(attachment.getId());
        deleteImg.setOnClickListener(this);

        fileName.setText(attachment.getFilename());
        // The size arrives as a string and is parsed as a long byte count before formatting.
        long size = Long.parseLong(attachment.getSize());
        fileSize.setText(Utils.humanReadableByteCount(size, true));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Margins are set in raw pixels.
        params.setMargins(48, 6, 48, 6);
        layout.setLayoutParams(params);
        return layout;
    }

    @Override
    public void onCancelled() {
        isUploadInProgress = false;
        mUploadFileName.setText("");
        mUploadFileSize.setText("");
        mUploadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switch on gives the private title the active background with white text; off gives a
        // white background with light text.
        if (isChecked) {
            mPrivateCommentTitle.setText(getString(R.string.dialog_comment_private_on));
            mPrivateLayout.setBackgroundColor(getResources().getColor(R.color.private_comment_layout_active));
            mPrivateCommentTitle.setTextColor(getResources().getColor(R.color.white));
        } else {
            mPrivateCommentTitle.setText(getString(R.string.dialog_comment_private_off));
            mPrivateLayout.setBackgroundColor(getResources().getColor(R.color.white));
            mPrivateCommentTitle.setTextColor(getResources().getColor(R.color.text_light));
        }
    }

    @Override
    public void onUpdateLocal(UpdateObject updateObject) {
    }

    @Override
    public void onUpdateServer(UpdateObject updateObject) {
        // Only CommentAttachment updates carrying an Attachment are handled: they add the row and
        // end the upload state. Other update types, or such an update without an Attachment, are
        // ignored.
        if (updateObject != null && updateObject.getUpdateType() != null) {
            if (updateObject.getUpdateType() == Constants.IncidentUpdateType.CommentAttachment) {
                if (updateObject.getResponseObject() != null
                        && updateObject.getResponseObject() instanceof Attachment) {
                    Attachment attachment = (Attachment) updateObject.getResponseObject();
                    addAttachment(attachment);
                    isUploadInProgress = false;
                    mUploadFileName.setText("");
                    mUploadFileSize.setText("");
                    mUploadingLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onError(UpdateObject updateObject) {
        // A failed CommentAttachment update resets the upload row without a dialog; other update
        // types change nothing.
        switch (updateObject.getUpdateType()) {
            case CommentAttachment:
                isUploadInProgress = false;
                mUploadFileName.setText("");
                mUploadFileSize.setText("");
                mUploadingLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalStorage.getInstance().removeUpdateListener(this);
        // An upload still running would report to this finished screen.
        if (mUploadFileTask != null) {
            mUploadFileTask.cancel(true);
        }
    }
}

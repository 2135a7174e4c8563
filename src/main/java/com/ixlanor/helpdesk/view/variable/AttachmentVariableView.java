/*
 * Shows a catalog item's file attachment field in one of two modes. With a Variable it is
 * editable: initUI adds an attach button whose popup asks the AttachmentListener for a camera or
 * file pick under this view's index. The caller later hands the result to addAttachment, which
 * swaps the button for a name-and-size row with a delete icon, and removeAttachment swaps back and
 * clears the value. The mUploadInProgress flag is set from outside and blocks new picks while
 * true. With only a RequestVariable, the view just renders that variable's stored attachment.
 */
package com.ixlanor.helpdesk.view.variable;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.model.Attachment;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.RequestVariable;
import com.ixlanor.helpdesk.model.Variable;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.AttachmentListener;
import com.ixlanor.helpdesk.view.api.CatalogItemView;
import com.ixlanor.helpdesk.view.api.UpdateView;
import com.ixlanor.helpdesk.view.api.VariableView;

/**
 * Definition of the view responsible to show an Attachment item.
 */
public class AttachmentVariableView extends VariableView implements View.OnClickListener {

    /**
     * Row built by createAttachmentLayout for the current attachment; it is removed from this view
     * on delete.
     */
    private LinearLayout mAttachmentLayout;
    /**
     * Delete icon inside mAttachmentLayout, assigned only when a row is built, so delete clicks
     * can only arrive after addAttachment.
     */
    private ImageView mImgDeleteFile;
    /**
     * Receives camera or file requests tagged with this view's index; only the editable
     * constructor sets it.
     */
    private AttachmentListener mListener;
    private CatalogItemView mView;
    /**
     * While true, tapping the attach button shows a toast instead of the popup; removeAttachment
     * resets it to false.
     */
    private boolean mUploadInProgress = false;
    private Button mAttachButton;

    /**
     * View constructor
     * @param mContext context
     * @param requestVariable an item from the service response
     * @param index Object index.
     */
    public AttachmentVariableView(Context mContext, RequestVariable requestVariable, int index) {
        // Read-only form: no listener is set, and initUI takes the RequestVariable branch.
        super(mContext, requestVariable, index);
    }

    /**
     * View constructor
     * @param mContext context
     * @param index Object index.
     */
    public AttachmentVariableView(CatalogItemView view, Context mContext, Variable var, int index, AttachmentListener listener) {
        // Editable form used to pick files; the listener must be non-null before the popup menu is
        // used.
        super(mContext, var, index);
        this.mListener = listener;
        this.mView = view;
    }

    @Override
    public void initUI() {
        addView(mTitle);
        if (mVariable != null) {
            // The button is inflated without a parent, so its layout params are set explicitly
            // below.
            mAttachButton = (Button) LayoutInflater.from(mContext).inflate(R.layout.material_button, null);
            mAttachButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            mAttachButton.setTypeface(Utils.getFontRegular());
            mAttachButton.setText(mContext.getString(R.string.catalog_item_attach_file));
            mAttachButton.setOnClickListener(this);

            showButton();

            // Line
            mLine.setVisibility(GONE);
            // The line is added hidden after the button, so the children read title, button, line,
            // error message.
            addView(mLine);

            addView(mErrorMessage);

        }
        else if (mRequestVariable != null && mRequestVariable.getAttachment() != null) {
            // Renders the stored attachment with the shared helper; with neither a variable nor an
            // attachment, only the title is shown.
            addView(Utils.getAttachmentView(mContext, Constants.ActionType.CreateRequestItem, mRequestVariable.getAttachment(), 48, false, false));
        }
    }

    @Override
    public void onClick(View v) {
        // Two click sources share this listener, and they are told apart by view id.
        if (v.getId() == mAttachButton.getId()) {
            if (!mUploadInProgress) {
                showAttachmentPopup(v);
            } else {
                ErrorHandler.getInstance().showToast(mContext.getString(R.string.message_upload_in_progress), Toast.LENGTH_SHORT);
            }
        }
        else if (v.getId() == mImgDeleteFile.getId()) {
            removeAttachment();
        }
    }

    /**
     * Reverses addAttachment: the row comes out, the button goes back, the value becomes the empty
     * string, and the upload flag is cleared so a new pick is allowed.
     */
    private void removeAttachment() {
        this.removeView(mAttachmentLayout);
        showButton();
        mVariable.setValue("");
        mUploadInProgress = false;
    }

    /**
     * Appends the button as the last child of this view.
     */
    public void showButton() {
        this.addView(mAttachButton);
    }

    public void hideButton() {
        this.removeView(mAttachButton);
    }


    @Override
    public void setValue() {

    }

    /**
     * Builds the attach menu anchored at the clicked button, and each choice is forwarded to the
     * listener with mIndex so the caller knows which field the result belongs to.
     */
    private void showAttachmentPopup(View v) {
        final PopupMenu popup = new PopupMenu(mContext, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_attachment, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Returning true marks the item as handled; unknown ids return false.
                    case R.id.take_photo:
                        // Camera picture request
                        mListener.onAttachment(mIndex, Constants.REQUEST_CAMERA);
                        return true;
                    case R.id.attach_file:
                        // File load request
                        mListener.onAttachment(mIndex, Constants.REQUEST_FILE);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Called with a finished attachment: replaces the button with the file row, marks the field
     * accepted, and hides the error text and the line.
     */
    public void addAttachment(Attachment attachment) {
        mAttachmentLayout = createAttachmentLayout(attachment);
        hideButton();
        this.addView(mAttachmentLayout);
        setViewState(UpdateView.ViewState.accept);
        mErrorMessage.setVisibility(View.GONE);
        mLine.setVisibility(GONE);
    }

    private LinearLayout createAttachmentLayout(Attachment attachment) {

        /* Inflate Attachment Element. */
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // This local shadows the field; addAttachment stores the returned layout in the field.
        LinearLayout mAttachmentLayout = (LinearLayout) inflater.inflate(R.layout.comment_attachment_element, null, false);

        /* File Name TextView. */
        TextView mFileNameTextView = (TextView) mAttachmentLayout.findViewById(R.id.fileName);
        mFileNameTextView.setTypeface(Utils.getFontRegular());

        /* File Size TextView. */
        TextView mFileSizeTextView = (TextView) mAttachmentLayout.findViewById(R.id.fileSize);
        mFileSizeTextView.setTypeface(Utils.getFontRegular());

        /* Delete Attachment Button. */
        mImgDeleteFile = (ImageView) mAttachmentLayout.findViewById(R.id.imgDeleteFile);
        mImgDeleteFile.setOnClickListener(this);

        /* Set Values. */
        mFileNameTextView.setText(attachment.getFilename());
        // The size is parsed as a decimal long, so a non-numeric size string throws
        // NumberFormatException here.
        mFileSizeTextView.setText(Utils.humanReadableByteCount(Long.parseLong(attachment.getSize()), true));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Margins are in pixels: 6 above and below, 48 on the right.
        params.setMargins(0, 6, 48, 6);
        mAttachmentLayout.setLayoutParams(params);
        return mAttachmentLayout;

    }

    /**
     * Set by the caller around an upload, and read by onClick to choose between the popup and a
     * toast.
     */
    public void setUploadInProgress(boolean inProgress) {
        this.mUploadInProgress = inProgress;
    }

    public boolean isUploadInProgress() {
        return mUploadInProgress;
    }

	@Override
	public UpdateView getUpdateView() {
		return null;
	}

	@Override
	public View getView() {
		return this;
	}
}

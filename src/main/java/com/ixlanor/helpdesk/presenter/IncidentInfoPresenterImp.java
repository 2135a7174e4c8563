/*
 * Runs the incident detail screen. The constructor creates the comment spinner, registers with
 * LocalStorage as an UpdateListener and requests the incident; everything after that arrives
 * through onUpdateServer, onUpdateLocal and onError. The first GetIncident reply fills the state,
 * requester, date, description, attachments, comments and SLA icon. Later replies add or remove
 * attachments, append posted comments and recolour the state. Posting goes from the new-comment
 * click to CommentActivity, then back through onActivityResult into postComment, which shows the
 * spinner until a Comment update or error arrives; onDestroy must be called to unregister from
 * LocalStorage.
 */
package com.ixlanor.helpdesk.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.ServiceDeskApplication;
import com.ixlanor.helpdesk.listener.UpdateListener;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Attachment;
import com.ixlanor.helpdesk.model.AttachmentId;
import com.ixlanor.helpdesk.model.Comment;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.model.SLA;
import com.ixlanor.helpdesk.model.State;
import com.ixlanor.helpdesk.model.UpdateObject;
import com.ixlanor.helpdesk.presenter.api.IncidentInfoPresenter;
import com.ixlanor.helpdesk.utils.DateUtils;
import com.ixlanor.helpdesk.utils.HTMLTagHandler;
import com.ixlanor.helpdesk.utils.URLImageParser;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.activity.CommentActivity;
import com.ixlanor.helpdesk.view.api.CommentView;
import com.ixlanor.helpdesk.view.api.IncidentInfoView;
import com.ixlanor.helpdesk.view.fragment.IncidentInfoFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncidentInfoPresenterImp implements IncidentInfoPresenter,
        DialogInterface.OnCancelListener,
        View.OnClickListener, UpdateListener {

    public static final String TAG = IncidentInfoFragment.class.getSimpleName();

    /**
     * One spinner, built once by setProgressView and reused for every post; whether it has a
     * parent tells postComment if it is already shown.
     */
    private ProgressBar mProgressView;
    private IncidentInfoView mView;
    private Context mContext;
    private String mIncidentId;
    /**
     * When this equals "comment", populateIncident scrolls to the last comment after building
     * them.
     */
    private String mDeepLink = "";
    /**
     * Guards against building the screen twice: only the first GetIncident reply is rendered.
     */
    private boolean isPopulated = false;
    private List<String> mAttachmentHighlight = new ArrayList<>();
    /**
     * Maps an attachment id to its view in the attachments layout so removeAttachment can find it;
     * addAttachment creates the map on first use.
     */
    private Map<String, View> mAttachmentsMapView;

    public IncidentInfoPresenterImp(Context context, IncidentInfoView view, String IncidentId,
                                    String deepLink) {

        mView = view;
        mContext = context;
        mIncidentId = IncidentId;
        mDeepLink = deepLink;

        // The spinner must exist before any callback arrives, since the Comment and error handlers
        // pass it to removeView. The listener is added before the request, so a reply delivered
        // during getIncident still reaches onUpdateServer.
        setProgressView();
        LocalStorage.getInstance().addUpdateListener(this);
        LocalStorage.getInstance().getIncident(mIncidentId);
    }

    /**
     * Sends a comment through LocalStorage and records an analytics event labelled Private or
     * Public. The result comes back later as a Comment update or an error, not from this call.
     */
    @Override
    public void postComment(String message, boolean isPrivate, List<String> attachmentsIds) {

        // The comments section is GONE when the incident had no comments, so it is revealed first;
        // otherwise the spinner and the new comment would go into a hidden layout.
        if (mView.getCommentsLayout().getVisibility() == View.GONE)
            setCommentsEnabled(true);

        // The spinner stays until a Comment update or a Comment error arrives. Either one removes
        // it. A comment sent while it shows keeps the one spinner.
        if (mProgressView.getParent() == null) {
            mView.getCommentsLayout().addView(mProgressView);
        }

        LocalStorage.getInstance().postComment(mIncidentId, message, attachmentsIds, isPrivate);

        String value = isPrivate
                ? "Private"
                : "Public";

        ServiceDeskApplication.getInstance().sendEventGoogleAnalytics(
                "View Incident",
                "Incident",
                "Add comment",
                value);
    }

    /**
     * Fills every section of the screen from one incident; buildComments and checkSLA run after
     * the description and attachments are in place.
     */
    private void populateIncident(final Incident incident) {

        mView.getStateField().setText(incident.getState());

        // The state colour is looked up in the model by the same state name that is shown in the
        // field.
        setStateColor(LocalStorage.getInstance().getModel().getState(incident.getState()));

        if (incident.getRequester() != null) {

            if (!TextUtils.isEmpty(incident.getRequester().getName()))
                mView.getRequesterName().setText(incident.getRequester().getName());

            Utils.renderAvatar(incident.getRequester().getAvatar(), mView.getRequesterImage(), null,
                    mView.getRequesterInitials(), R.drawable.ic_person, false);
        }

        if (!TextUtils.isEmpty(incident.getCreated_at())) {

            // A date from today shows only its time, lowercased; any other date uses the
            // month-formatted form.
            Date date = DateUtils.createDate(incident.getCreated_at());

            if (DateUtils.isToday(date))
                mView.getCreatedDate().setText(DateUtils.getTimeFormattedDate(date)
                        .toLowerCase());
            else
                mView.getCreatedDate().setText(DateUtils.getMonthFormattedDate(date));
        }

        mView.getName().setText(incident.getName());

        if (!TextUtils.isEmpty(incident.getDescription())) {

            String content = incident.getDescription();
            CharSequence text;

            // Descriptions containing "src" are parsed with a URLImageParser that loads images
            // into the description view; the rest are parsed with no image getter. Both paths drop
            // trailing blank lines.
            if (content.contains("src")) {

                Spanned spanned = Html.fromHtml(content, new URLImageParser(mView.getDescription(), mContext), new HTMLTagHandler());

                mView.getDescription().setMovementMethod(LinkMovementMethod.getInstance());

                text = Utils.noTrailingwhiteLines(spanned);
                mView.getDescription().setText(text);

            } else {

                text = Utils.noTrailingwhiteLines(Html.fromHtml(content, null, new HTMLTagHandler()));
                mView.getDescription().setText(text);
            }

            mView.getDescription().setGravity(Gravity.LEFT);
            mView.getDescription().setLinksClickable(true);
            // LinkMovementMethod makes links in the parsed HTML respond to taps.
            mView.getDescription().setMovementMethod(LinkMovementMethod.getInstance());
        }

        buildAttachments(incident);

        boolean scrollToComment = !TextUtils.isEmpty(mDeepLink) && mDeepLink.equals("comment");

        buildComments(incident.getComments(), scrollToComment);

        // The commenter avatar is drawn only when the app state holds a user.
        if (LocalStorage.getInstance().getAppState().getUser() != null) {

            Utils.renderAvatar(LocalStorage.getInstance().getAppState().getUser().getAvatar(),
                    mView.getCommenterImage(), null, mView.getInitialsCommenter(), R.drawable.ic_person, false);
        }

        mView.getNewComment().setOnClickListener(this);
        checkSLA(incident.getSLAViolations());
    }

    private void buildAttachments(Incident incident) {

        // A null or empty attachment array hides the whole attachments section. Otherwise each
        // attachment goes through addAttachment, which also shows the section.
        if (incident.getAttachments() == null || incident.getAttachments().length <= 0)
            setAttachmentsEnabled(false);
        else {

            mView.getAttachmentsTitle().setTypeface(Utils.getFontRegular());

            for (Attachment attachment : incident.getAttachments())
                addAttachment(attachment);
        }
    }

    // The SLA icon is shown inactive only when every violation is resolved
    private void checkSLA(SLA[] sla) {

        if (sla != null && sla.length > 0) {

            // i counts resolved entries from the start, and the loop stops at the first unresolved
            // one. For three violations with the second unresolved, i ends at 1, which is not 3,
            // so the active icon is shown.
            int i = 0;

            for (SLA slaValue : sla) {

                if (slaValue.getResolved().equalsIgnoreCase("true"))
                    i++;
                else
                    break;
            }

            if (sla.length == i)
                mView.getImgSLA().setImageResource(R.drawable.ic_sla_inactive_15dp);
            else
                mView.getImgSLA().setImageResource(R.drawable.ic_sla_active_15dp);

        } else
            mView.getImgSLA().setImageDrawable(null);
    }

    /**
     * Also called for attachments uploaded after the screen was built; it reveals the section if
     * it was hidden because the incident had none.
     */
    public void addAttachment(Attachment attachment) {

        if (mView.getAttachmentLayout().getVisibility() == View.GONE)
            setAttachmentsEnabled(true);

        if (mAttachmentsMapView == null)
            mAttachmentsMapView = new HashMap<>();

        TextView attachmentView = Utils.getAttachmentView(mContext, Constants.ActionType.UpdateIncident,
                attachment, 48, true, true);

        // Keyed by attachment id, so a later DeleteAttachment update removes this exact view.
        mAttachmentsMapView.put(attachment.getId(), attachmentView);
        mView.getAttachmentLayout().addView(attachmentView);
    }

    /**
     * Removes the view and the map entry for the id, then hides the section once the map holds no
     * more attachment views.
     */
    public void removeAttachment(AttachmentId attachmentId) {

        mView.getAttachmentLayout().removeView(mAttachmentsMapView.get(attachmentId.getId()));
        mAttachmentsMapView.remove(attachmentId.getId());

        if (mAttachmentsMapView == null || mAttachmentsMapView.size() <= 0)
            setAttachmentsEnabled(false);
    }

    private void buildComments(Comment[] commentArray, final boolean scollToFocus) {

        // Arrays.asList is backed by commentArray, so the sort below also reorders the incident's
        // own array. Comments end up oldest first by created_at.
        List<Comment> comments = Arrays.asList(commentArray);

        Collections.sort(comments, new Comparator<Comment>() {

            @Override
            public int compare(Comment c1, Comment c2) {
                return DateUtils.createDate(c1.getCreated_at())
                        .compareTo(DateUtils.createDate(c2.getCreated_at()));
            }
        });

        if (comments == null || comments.size() <= 0)
            setCommentsEnabled(false);
        else {

            for (Comment comment : comments)
                addComment(comment);

            // The scroll waits until all comments are added, so the bottom it reaches is the last
            // comment.
            if (scollToFocus)
                scrollFocusDown();
        }
    }

    private void scrollFocusDown() {

        // Posting defers the scroll until after the pending layout pass, so the views just added
        // count toward the bottom.
        mView.getScrollView().post(new Runnable() {

            public void run() {

                mView.getScrollView().fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    private void addComment(Comment comment) {

        // withAttachments is true only for a non-null, non-empty attachment array; the attachment
        // views themselves are added to the same layout right after the comment view.
        boolean withAttachments = comment.getAttachments() != null && comment.getAttachments().length > 0;

        mView.getCommentsLayout().addView(new CommentView(mContext, comment, withAttachments));

        if (comment.getAttachments() != null) {

            for (Attachment attachment : comment.getAttachments())
                mView.getCommentsLayout().addView(Utils.getAttachmentView(mContext,
                        Constants.ActionType.UpdateIncident, attachment,
                        216,
                        true, false));

            if (comment.getAttachments().length > 0) {
                // Spacer below the comment's attachments
                View spacer = new View(mContext);
                spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 36));
                mView.getCommentsLayout().addView(spacer);
            }
        }
    }

    /**
     * A null state, a missing colour-set name, or a name with no matching StateColorSet leaves the
     * current background unchanged.
     */
    private void setStateColor(State value) {

        if (value != null && value.getColorSet() != null) {

            Constants.StateColorSet colorSet = Constants.StateColorSet.getStateColorSet(value.getColorSet());

            if (colorSet != null)
                mView.getStateField().setBackgroundColor(Color.parseColor(colorSet.getColor()));
        }
    }

    public void setProgressView() {

        mProgressView = new ProgressBar(mContext);
        // LightingColorFilter multiplies RGB by the first colour and then adds the second.
        // Multiplying by black zeroes every channel, so each pixel becomes the progress colour
        // while keeping its alpha.
        mProgressView.getIndeterminateDrawable().setColorFilter(
                new LightingColorFilter(0xFF000000, mContext.getResources().getColor(R.color.progress)));
    }

    private void openCommentDialog() {

        Intent intent = new Intent(mContext, CommentActivity.class);
        // The same code is sent as an extra and used as the request code. onActivityResult only
        // handles this code.
        intent.putExtra("request_type", Constants.REQUEST_COMMENT);

        mView.startParentActivityForResult(intent, 106);
        mView.overridePendingTransition(R.anim.slide_up, R.anim.no_change);
    }

    @Override
    public void onClick(View view) {

        // The new-comment button is matched by view id. A preference records notApply for
        // external_mode_state before the comment screen opens.
        if (view.getId() == mView.getNewComment().getId()) {

            PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.notApply.name());
            openCommentDialog();

        } else if (view instanceof TextView) {

            // Any other TextView click is taken to be an attachment: its tag holds the Attachment
            // and its text holds the URI to open. An IOException from opening is logged, and the
            // click then does nothing more.
            TextView v = (TextView) view;
            Attachment attachment = (Attachment) v.getTag();
            Uri path = Uri.parse(v.getText().toString());

            try {
                Utils.openFile(mContext, path, attachment.getFilename());
            } catch (IOException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }
    }

    private void setCommentsEnabled(boolean isEnabled) {

        // Separator, layout and title are toggled together; GONE also takes them out of the
        // layout.
        if (isEnabled) {

            mView.getSeparator2().setVisibility(View.VISIBLE);
            mView.getCommentsLayout().setVisibility(View.VISIBLE);
            mView.getCommentsTitle().setVisibility(View.VISIBLE);

        } else {

            mView.getSeparator2().setVisibility(View.GONE);
            mView.getCommentsLayout().setVisibility(View.GONE);
            mView.getCommentsTitle().setVisibility(View.GONE);
        }
    }

    private void setAttachmentsEnabled(boolean isEnabled) {

        if (isEnabled) {

            mView.getSeparator1().setVisibility(View.VISIBLE);
            mView.getAttachmentLayout().setVisibility(View.VISIBLE);
            mView.getAttachmentsTitle().setVisibility(View.VISIBLE);

        } else {

            mView.getSeparator1().setVisibility(View.GONE);
            mView.getAttachmentLayout().setVisibility(View.GONE);
            mView.getAttachmentsTitle().setVisibility(View.GONE);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {}


    /**
     * If the attachmentsId extra is absent, getStringArrayListExtra returns null, and that null is
     * passed on to postComment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == Constants.REQUEST_COMMENT) {

            // The message is wrapped in a paragraph before posting, so "hi" is sent as
            // "<p>hi</p>". data must be non-null for REQUEST_COMMENT.
            postComment(new StringBuilder().append("<p>").
                            append(data.getStringExtra("comment_message"))
                            .append("</p>").toString(),
                    data.getBooleanExtra("comment_IS_private", false),
                    data.getStringArrayListExtra("attachmentsId"));
        }
    }

    /**
     * Unregisters from LocalStorage so no further callbacks reach this presenter or its view.
     */
    @Override
    public void onDestroy() {
        LocalStorage.getInstance().removeUpdateListener(this);
    }

    private void updateState(UpdateObject uo) {

        // For State and Resolve updates the local object is the state name. The model resolves it
        // to a State whose value is shown and whose colour set tints the field.
        State state = LocalStorage.getInstance().getModel().getState((String) uo.getLocalObject());

        mView.getStateField().setText(state.getValue());

        setStateColor(state);
    }

    @Override
    public void onUpdateServer(UpdateObject uo) {

        switch (uo.getActionType()) {

            case GetIncident:
                // isPopulated is set even when the response is null, so after a null first reply
                // no later GetIncident reply is rendered.
                if (!isPopulated) {

                    isPopulated = true;
                    if (uo.getResponseObject() != null)
                        populateIncident((Incident) uo.getResponseObject());
                }
                break;

            case UpdateIncident:

                switch (uo.getUpdateType()) {

                    case IncidentAttachment:

                        Attachment attachment = (Attachment) uo.getResponseObject();
                        addAttachment(attachment);
                        break;

                    case DeleteAttachment:

                        AttachmentId id = (AttachmentId) uo.getResponseObject();
                        removeAttachment(id);
                        break;

                    case Comment:

                        // The spinner is removed before the response is checked, so it goes away
                        // even when the reply carries no comment.
                        mView.getCommentsLayout().removeView(mProgressView);

                        if (uo.getResponseObject() != null) {

                            Comment comment = (Comment) uo.getResponseObject();

                            // The comment is first written into the stored incident under
                            // "comments". It is shown only if that write does not return Error,
                            // and scrollFocusDown then brings it into view.
                            if (LocalStorage.getInstance().updateLocalStorage(mIncidentId,
                                    uo.getUpdateType(), "comments", comment) != Constants.ResponseType.Error) {

                                addComment(comment);
                                scrollFocusDown();
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onUpdateLocal(UpdateObject uo) {

        // State and Resolve both change the incident state, so both refresh the state field; other
        // local updates are ignored.
        switch (uo.getUpdateType()) {

            case State:
            case Resolve:
                updateState(uo);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(UpdateObject uo) {

        switch (uo.getActionType()) {

            case UpdateIncident:
                // Only failed comment posts are handled, by removing the spinner; other errors
                // leave the screen as it is.
                if (uo.getUpdateType() == Constants.IncidentUpdateType.Comment)
                    mView.getCommentsLayout().removeView(mProgressView);
                break;
            default:
                break;
        }
    }
}

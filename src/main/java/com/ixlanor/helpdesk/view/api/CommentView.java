/*
 * Builds in code a horizontal row for one comment: an avatar on the left and a vertical text
 * column on the right. The avatar comes from the comment's user, else its requester; a URL is
 * loaded with Picasso into a rounded image, initials with a color become a colored text badge, and
 * otherwise the default person icon stays. The text column stacks an optional private badge, a
 * title naming the commenter and when they commented, a spacer, the HTML-rendered body and a
 * bottom spacer. All work happens in the constructor, so changed data needs a new CommentView.
 */
package com.ixlanor.helpdesk.view.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.model.Avatar;
import com.ixlanor.helpdesk.model.Comment;
import com.ixlanor.helpdesk.utils.DateUtils;
import com.ixlanor.helpdesk.utils.HTMLTagHandler;
import com.ixlanor.helpdesk.utils.RoundedImageView;
import com.ixlanor.helpdesk.utils.URLImageParser;
import com.ixlanor.helpdesk.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.Date;

public class CommentView extends LinearLayout {


    private Comment mComment = null;
    private RoundedImageView mImage = null;
    /**
     * Set only when the avatar has initials and a color but no URL; it decides which avatar view
     * is added at the end.
     */
    private TextView mInitialsView = null;
    private TextView mCommentTitle;
    private TextView mCommentContent;

    /**
     * isPrivate only sets the bottom spacer height, 30 pixels when true and 80 otherwise; the
     * private badge follows comment.isPrivate() instead.
     */
    public CommentView(final Context context, Comment comment , boolean isPrivate) {

        super(context);

        mComment = comment;

        setOrientation(LinearLayout.HORIZONTAL);

        mImage = new RoundedImageView(context);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Sizes and margins here are raw pixels, not dp: a 120 by 120 avatar with a 48 pixel left
        // margin.
        LayoutParams params = new LayoutParams(120, 120);
        params.setMargins(48, 0, 0, 0);
        mImage.setLayoutParams(params);
        mImage.setOval(true);
        mImage.setMutateBackground(true);
        // Default icon, kept when the comment has no avatar at all.
        mImage.setImageResource(R.drawable.ic_person);

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(VERTICAL);
        LayoutParams paramsText = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        paramsText.setMargins(48, 0, 48, 0);
        textLayout.setLayoutParams(paramsText);

        Avatar avatar = null;

        // A user avatar wins over a requester avatar; a user without an avatar falls through to
        // the requester's.
        if (comment.getUser() != null && comment.getUser().getAvatar() != null) {

            avatar = comment.getUser().getAvatar();

        }
        else if (comment.getRequester() != null && comment.getRequester().getAvatar() != null) {

            avatar = comment.getRequester().getAvatar();

        }

        if (avatar != null) {

            if (avatar != null && avatar.getAvatar_url() != null) {

                Picasso.with(context)
                        .load(avatar.getAvatar_url())
                        .into(mImage);
            }

            else if (avatar != null && avatar.getInitials() != null && avatar.getColor() != null) {

                // Inflated without a parent, so the layout file's root layout params are ignored
                // and set again just below.
                mInitialsView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.initials_text, null, false);
                mInitialsView.setText(avatar.getInitials());
                LayoutParams paramsInitials = new LayoutParams(120, 120);
                paramsInitials.setMargins(48, 0, 0, 0);
                mInitialsView.setLayoutParams(params);

                // Requires the initials layout's background to be a GradientDrawable;
                // Color.parseColor throws on a color string it cannot parse, which fails the whole
                // constructor.
                GradientDrawable background = (GradientDrawable) mInitialsView.getBackground();
                background.setColor(Color.parseColor(avatar.getColor()));
            }
            else {

                mImage.setImageResource(R.drawable.ic_person);

            }
        }

        mCommentTitle = new TextView(context);

        // Stays empty when neither user nor requester has a name, so a dated title then starts
        // with a space and the commented phrase.
        String commenter = "";

        if (comment.getUser() != null && comment.getUser().getName() != null) {

            commenter = comment.getUser().getName();
        }
        else if (comment.getRequester() != null && comment.getRequester().getName() != null) {

            commenter = comment.getRequester().getName();
        }
        StringBuffer commentBuffer = new StringBuffer(commenter);
        // Without a creation date the title is just the commenter name.
        if (!TextUtils.isEmpty(comment.getCreated_at())) {

            commentBuffer.append(" ");
            commentBuffer.append(context.getString(R.string.commented_incident));
            commentBuffer.append(" ");

            Date d = DateUtils.createDate(comment.getCreated_at());

            // A comment from today shows only a lower-cased time, while older comments show a
            // medium date and time.
            if (DateUtils.isToday(d)) {

                commentBuffer.append(DateUtils.getTimeFormattedDate(d).toLowerCase());
            } else {

                commentBuffer.append(DateUtils.getMediumFormattedTimeDate(d));
            }
        }
        mCommentTitle.setTextColor(context.getResources().getColor(R.color.text_light));
        mCommentTitle.setTypeface(Utils.getFontLight());
        mCommentTitle.setTextSize(14);
        mCommentTitle.setText(commentBuffer);

        mCommentContent = new TextView(context);
        mCommentContent.setTextColor(context.getResources().getColor(R.color.dialog_title));
        // Adds 7 dp of extra line spacing, converted to pixels for this screen's density; the
        // multiplier of 1 leaves base spacing unchanged.
        mCommentContent.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics()), 1);
        mCommentContent.setTypeface(Utils.getFontLight());
        mCommentContent.setTextSize(15);

        if (comment.getBody() != null) {

            String body = comment.getBody().trim();

            // A body containing both http and src is rendered as HTML with URLImageParser fetching
            // images; any other body first has newlines turned into br tags, since Html.fromHtml
            // otherwise collapses them into spaces.
            if (body.contains("http") && body.contains("src")) {

                mCommentContent.setText(Utils.noTrailingwhiteLines(Html.fromHtml(body,
                        new URLImageParser(mCommentContent, context), new HTMLTagHandler())));

            } else {
                mCommentContent.setText(Utils.noTrailingwhiteLines(Html.fromHtml(body.replace("\n", "<br/>"), null, new HTMLTagHandler())));

            }

        }

        // The private badge goes first in the column, above the title: white 9sp text on the
        // rounded_corner shape recolored to the private comment color.
        if (comment.isPrivate()) {

            TextView privateBox = new TextView(context);
            privateBox.setTextColor(context.getResources().getColor(R.color.white));
            privateBox.setTextSize(9);
            privateBox.setTypeface(Utils.getFontLight());
            privateBox.setBackgroundResource(R.drawable.rounded_corner);
            GradientDrawable backgroundBox = (GradientDrawable) privateBox.getBackground();
            backgroundBox.setColor(getResources().getColor(R.color.private_comment_active));
            LayoutParams paramsPrivate = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            privateBox.setText(R.string.incident_info_comment_private);
            textLayout.addView(privateBox, paramsPrivate);

        }

        textLayout.addView(mCommentTitle);
        View view = new View(context);
        // 18 pixel gap between the title and the body.
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 18));
        textLayout.addView(view);
        textLayout.addView(mCommentContent);
        View separator = new View(context);
        separator.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, isPrivate ? 30 : 80));
        textLayout.addView(separator);

        // Exactly one avatar view is added: the initials badge when it was built, otherwise the
        // image.
        if (mInitialsView == null) {

            addView(mImage);
        } else {

            addView(mInitialsView);
        }

        addView(textLayout);
    }
}

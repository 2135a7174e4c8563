/*
 * Shows a paged feed of notifications in a list, using the item store and paging flags of
 * JsonPageBaseAdapter. loadMoreData asks for one page of notifications, newest id first, and adds
 * it to the shared request queue. ArrayResponseListener turns the JSON array into Notification
 * items and adds them, or first clears the list on a reload. ErrorListener marks the load as
 * failed. getExtendView fills each row from its notification's event: the read state sets the
 * colours, the initiator's avatar sets the picture, the creation date picks a Today, Yesterday or
 * Older heading, and the event type picks the texts.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.Avatar;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Event;
import com.ixlanor.helpdesk.model.IncidentReport;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.model.Notification;
import com.ixlanor.helpdesk.network.AutoArrayRequest;
import com.ixlanor.helpdesk.utils.DateUtils;
import com.ixlanor.helpdesk.utils.RoundedImageView;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.FeedView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class FeedAdapter extends JsonPageBaseAdapter {

    /**
     * Log tag passed to ErrorHandler for unknown event names and failed requests.
     */
    protected static final String TAG = FeedAdapter.class.getSimpleName();

    /**
     * Set by each loadMoreData call and read by ErrorListener when it logs a failure.
     */
    private String mUrl;

    /**
     * Each isXShow flag records that a row of that date group has been bound. The matching
     * position field keeps the first such position, and that is the only row that shows the
     * group's heading. ArrayResponseListener clears the flags on a reload.
     */
    private boolean isTodayShow = false;
    private int todayPosition = -1;
    private int yesterdayPosition = -1;
    private int olderPosition = -1;
    private boolean isYesterdayShow = false;
    private boolean isOlderShow = false;
    /**
     * Set after the first response so that the empty view is attached to the list only once.
     */
    private boolean isSetEmptyList = false;

    /**
     * The footer is added here, so the list starts with it. reload removes it before asking for
     * page 1, and later pages add it again while they load.
     */
    public FeedAdapter(Context mContext, int mLayout, FeedView mView) {
        super(mContext, mLayout, mView, false);
        mView.getListView().addFooterView(mFooterView);
    }

    @Override
    protected View getExtendView(int position, View convertView, ViewGroup parent) {
        // Binds one notification row and reuses the row's ViewHolder when convertView is recycled.
        // If the item or its event is null, the row is returned unchanged, so a recycled row keeps
        // the texts of its previous notification.
        ViewHolder holder;
        Constants.EventType eventType = null;
        final Notification notification;

        // View lookups and typefaces are done once for each inflated row and kept in its tag.
        // Recycled rows go straight to binding.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.feed_list_element, null, false);
            holder = new ViewHolder();

            holder.feedLayout = (LinearLayout) convertView.findViewById(R.id.feedLayout);
            holder.feedDateGroup = (TextView) convertView.findViewById(R.id.feedDateTitle);
            holder.requesterIcon = (RoundedImageView) convertView.findViewById(R.id.requesterIcon);
            holder.initialsView = (TextView) convertView.findViewById(R.id.initials);
            holder.initialsView.setTypeface(Utils.getFontRegular());

            // The title and date views are looked up inside the top-line container rather than the
            // whole row.
            RelativeLayout topLine = (RelativeLayout) convertView.findViewById(R.id.feedTopLine);
            holder.feedTitle = (TextView) topLine.findViewById(R.id.feedTitle);
            holder.feedCreateDate = (TextView) topLine.findViewById(R.id.feedCreateDate);
            holder.feedDesc = (TextView) convertView.findViewById(R.id.feedDesc);
            holder.feedBottom = (TextView) convertView.findViewById(R.id.feedBottom);

            holder.feedTitle.setTypeface(Utils.getFontLight());
            holder.feedCreateDate.setTypeface(Utils.getFontLight());
            holder.feedDesc.setTypeface(Utils.getFontRegular());
            holder.feedBottom.setTypeface(Utils.getFontNarrow());

            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        notification = (Notification) getItem(position);
        if (notification == null) return convertView;

        boolean isRead = notification.isRead();
        final Event event = notification.getEvent();
        if (event == null) return convertView;

        // setAvatar also takes the read state, so a read row gets grey colours and a grey picture
        // together.
        setReadable(holder, isRead);
        setAvatar(event, isRead, holder.requesterIcon, holder.initialsView);

        Date created_at = DateUtils.createDate(notification.getCreated_at());
        setDateTitle(holder, created_at, position);

        // Today's items show only the clock time, moved by the account's time-zone offset in
        // seconds. For example, an offset of 3600 adds 3,600,000 ms, which is one hour. With no
        // user or account, the date text is left as the recycled row had it. Items from other days
        // show the month-formatted date with no offset applied.
        if (DateUtils.isToday(created_at)) {
            if (LocalStorage.getInstance()
                    .getAppState().getUser() != null &&
                    LocalStorage.getInstance()
                            .getAppState().getUser().getAccount() != null) {
                int zoneOffset = LocalStorage.getInstance()
                        .getAppState().getUser().getAccount().getTimeZoneOffset();
                Date d = new Date(created_at.getTime() + zoneOffset * 1000);
                holder.feedCreateDate.setText(DateUtils.getTimeFormattedDate(d).toLowerCase());
            }
        } else holder.feedCreateDate.setText(DateUtils.getMonthFormattedDate(created_at));

        // Both strings start empty, so a missing initiator, number or title gives blank text
        // rather than null. For example, number 42 and title "Printer down" give "#42 - Printer
        // down". The title alone gives " - Printer down".
        String creator_name = "";
        String bottom_text = "";
        if (event.getInitiator() != null &&
                !TextUtils.isEmpty(event.getInitiator().getName()))
            creator_name = event.getInitiator().getName();

        if (!TextUtils.isEmpty(event.getSubject_number()))
            bottom_text = "#" + event.getSubject_number();

        if (!TextUtils.isEmpty(event.getTitle()))
            bottom_text = bottom_text + " - " + event.getTitle();

        // The event string must equal an EventType constant name exactly. An unknown event is
        // logged, and its texts are left as they are, as for an empty event.
        if (!TextUtils.isEmpty(event.getEvent()))
            try {
                eventType = Constants.EventType.valueOf(event.getEvent());
            } catch (IllegalArgumentException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }

        if (eventType != null) {
            // Every branch sets the bottom line's visibility, because a recycled row may still
            // carry the other state from its previous notification.
            switch (eventType) {
                case incident_commented_event:
                    holder.feedTitle.setText(creator_name + " " +
                            mContext.getString(R.string.feed_commented));
                    // The comment holds HTML, so Utils.getPlainHTML reduces it to plain text
                    // before it is shown.
                    holder.feedDesc.setText(Utils.getPlainHTML(event.getComment()));
                    holder.feedBottom.setVisibility(View.VISIBLE);
                    holder.feedBottom.setText(bottom_text);
                    break;
                case incident_created_event:
                    holder.feedTitle.setText(mContext.getString(R.string.feed_new_incident_created));
                    holder.feedDesc.setText(bottom_text);
                    holder.feedBottom.setVisibility(View.GONE);
                    break;
                case sla_violation_event:
                    holder.feedTitle.setText(mContext.getString(R.string.feed_sla));
                    holder.feedDesc.setText(notification.getMessage());
                    holder.feedBottom.setVisibility(View.VISIBLE);
                    holder.feedBottom.setText(bottom_text);
                    break;
                case incident_state_id_changed_event:
                    holder.feedTitle.setText(bottom_text);
                    holder.feedDesc.setText(notification.getMessage());
                    holder.feedBottom.setVisibility(View.GONE);
                    break;
                case incident_assignee_id_changed_event:
                    holder.feedTitle.setText(bottom_text);
                    holder.feedDesc.setText(notification.getMessage());
                    holder.feedBottom.setVisibility(View.GONE);
                    break;
                case incident_priority_changed_event:
                    holder.feedTitle.setText(bottom_text);
                    holder.feedDesc.setText(notification.getMessage());
                    holder.feedBottom.setVisibility(View.GONE);
                    break;
                default:
                    holder.feedTitle.setText(creator_name);
                    holder.feedDesc.setText(notification.getMessage());
                    holder.feedBottom.setVisibility(View.VISIBLE);
                    holder.feedBottom.setText(bottom_text);
                    break;
            }
        }
        return convertView;
    }

    /**
     * Shows a heading only on the first position bound for each date group since the flags were
     * last cleared. That position is remembered, so scrolling back to it shows the heading again,
     * and every other row of the group hides it. For example, if rows 0 to 2 are from today and
     * row 3 is from yesterday, binding row 0 fixes todayPosition at 0 and binding row 3 fixes
     * yesterdayPosition at 3.
     */
    private void setDateTitle(ViewHolder holder, Date created_at, int position) {
        if (DateUtils.isToday(created_at)) {
            if (!isTodayShow) {
                todayPosition = position;
                isTodayShow = true;
            }

            if (todayPosition == position) {
                holder.feedDateGroup.setVisibility(View.VISIBLE);
                holder.feedDateGroup.setText(mContext.getString(R.string.feed_date_today));
            } else holder.feedDateGroup.setVisibility(View.GONE);

        } else if (DateUtils.isYesterday(created_at)) {
            if (!isYesterdayShow) {
                yesterdayPosition = position;
                isYesterdayShow = true;
            }

            if (yesterdayPosition == position) {
                holder.feedDateGroup.setVisibility(View.VISIBLE);
                holder.feedDateGroup.setText(mContext.getString(R.string.feed_date_yesterday));
            } else holder.feedDateGroup.setVisibility(View.GONE);
        } else {
            if (!isOlderShow) {
                olderPosition = position;
                isOlderShow = true;
            }

            // The position > 0 test keeps the Older heading off the top row, so a list made only
            // of older items starts with no heading.
            if (olderPosition == position && position > 0) {
                holder.feedDateGroup.setVisibility(View.VISIBLE);
                holder.feedDateGroup.setText(mContext.getString(R.string.feed_date_older));
            } else holder.feedDateGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Both branches set every colour, so a recycled row never keeps the colours of its previous
     * notification's read state.
     */
    private void setReadable(ViewHolder holder, boolean isRead) {
        if (isRead) {
            holder.feedLayout.setBackgroundColor(mContext.getResources().getColor(R.color.feed_read_item_background));
            holder.feedTitle.setTextColor(mContext.getResources().getColor(R.color.feed_read_item_title));
            holder.feedCreateDate.setTextColor(mContext.getResources().getColor(R.color.feed_read_item_title));
            holder.feedDesc.setTextColor(mContext.getResources().getColor(R.color.feed_read_item_content));
            holder.feedBottom.setTextColor(mContext.getResources().getColor(R.color.feed_read_item_bottom));
        } else {
            holder.feedLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            holder.feedTitle.setTextColor(mContext.getResources().getColor(R.color.feed_unread_item_title));
            holder.feedCreateDate.setTextColor(mContext.getResources().getColor(R.color.feed_unread_item_title));
            holder.feedDesc.setTextColor(mContext.getResources().getColor(R.color.feed_unread_item_content));
            holder.feedBottom.setTextColor(mContext.getResources().getColor(R.color.title_light));
        }
    }

    /**
     * Picks the avatar image from its URL first, then coloured initials, then the default person
     * icon.
     */
    private void setAvatar(Event event, final boolean isRead, final RoundedImageView personImage, final TextView initialsView) {
        final Avatar avatar = getAvatar(event);
        // A load still pending for the row's earlier notification sees another tag and is dropped.
        personImage.setTag(avatar);

        if (avatar != null) {
            // While the image loads, onPrepareLoad does nothing, so the row keeps whatever picture
            // and visibility it had before.
            if (avatar != null && avatar.getAvatar_url() != null) {
                Picasso.with(mContext).
                        load(avatar.getAvatar_url()).
                        into(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // The check compares object identity, so a row bound again to
                                // another notification ignores this bitmap even if the new avatar
                                // has the same URL.
                                if (personImage.getTag() != avatar) return;
                                personImage.setVisibility(View.VISIBLE);
                                initialsView.setVisibility(View.GONE);

                                // Read rows get a black-and-white copy of the bitmap to match
                                // their grey colours.
                                if (isRead)
                                    personImage.setImageBitmap(Utils.convertColorIntoBlackAndWhiteImage(bitmap));
                                else personImage.setImageBitmap(bitmap);
                            }

                            // If the load fails, nothing changes and the row keeps what it showed
                            // before.
                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        });

            } else if (avatar != null && avatar.getInitials() != null && avatar.getColor() != null) {
                // Initials need both the text and a colour string. Read rows use the fixed
                // initials_b_w colour in place of the avatar's own colour.
                initialsView.setText(avatar.getInitials());
                // The initials view's background must be a GradientDrawable, or this cast fails.
                // It is recoloured in place.
                GradientDrawable drawable = (GradientDrawable) initialsView.getBackground();
                if (isRead)
                    drawable.setColor(mContext.getResources().getColor(R.color.initials_b_w));
                else drawable.setColor(Color.parseColor(avatar.getColor()));

                personImage.setVisibility(View.GONE);
                initialsView.setVisibility(View.VISIBLE);

            } else {
                // An avatar with neither a URL nor both initials and colour falls back to the
                // default person icon.
                personImage.setVisibility(View.VISIBLE);
                initialsView.setVisibility(View.GONE);
                personImage.setImageResource(R.drawable.ic_person);
            }
        } else {
            // With no avatar, the default person icon replaces what the row showed before.
            personImage.setVisibility(View.VISIBLE);
            initialsView.setVisibility(View.GONE);
            personImage.setImageResource(R.drawable.ic_person);
        }
    }

    /**
     * Clears the end and error flags and asks for page 1 with reload set, so the response replaces
     * the list instead of adding to it. The footer is removed because page 1 shows the swipe
     * spinner instead.
     */
    @Override
    public void reload() {
        mView.getListView().removeFooterView(mFooterView);
        mIsEnd = false;
        mIsError = false;
        loadMoreData(1, true);
    }

    /**
     * Page 1 shows the swipe-refresh spinner, and later pages add the footer as a loading row.
     * mLoading stays true until one of the listeners clears it. For page 3 the URL ends with
     * "/notifications.json?per_page=10&page=3&sort_by=id&sort_order=DESC".
     */
    @Override
    protected void loadMoreData(int page, boolean reload) {
        mLoading = true;
        if (page == 1) swipeProgress();
        else mView.getListView().addFooterView(mFooterView);
        mCurrentPage = page;

        mUrl = Constants.SERVER_URL +
                "/notifications.json?per_page=10&page=" +
                mCurrentPage + "&sort_by=id&sort_order=DESC";

        AutoArrayRequest request = new AutoArrayRequest(mUrl,
                new ArrayResponseListener(reload), new ErrorListener());
        LocalStorage.getInstance().getRequestQueue().add(request);
    }

    /**
     * Posts setRefreshing(true) to the calling thread's looper with no delay, so the spinner turns
     * on after the current call returns rather than during it.
     */
    private void swipeProgress() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mView.getSwipeLayout().setRefreshing(true);
            }
        }, 0);
    }

    /**
     * The feed has no search, filter or report, so these four callbacks do nothing.
     */
    @Override
    public void activeSearch(String query) {

    }

    @Override
    public void onSearchClose() {

    }

    @Override
    public void activeFilter(String title) {

    }

    @Override
    public void activeReport(IncidentReport report) {

    }

    /**
     * Returns the initiator's avatar, or null if the event, its initiator or the avatar is
     * missing.
     */
    private Avatar getAvatar(Event event) {
        Avatar avatar = null;

        if (event != null && event.getInitiator() != null &&
                event.getInitiator().getAvatar() != null)
            avatar = event.getInitiator().getAvatar();

        return avatar;
    }

    /**
     * Child views of one feed row, cached as the row's tag.
     */
    private class ViewHolder {
        public LinearLayout feedLayout;
        public TextView initialsView;
        public TextView feedTitle;
        public TextView feedCreateDate;
        public TextView feedDateGroup;
        public TextView feedDesc;
        public TextView feedBottom;
        public RoundedImageView requesterIcon;
    }

    /**
     * Holds whether its request was a reload, fixed when the request is made, so a reload response
     * clears the old items before adding the page.
     */
    private class ArrayResponseListener implements Response.Listener<JSONArray> {
        boolean reload = false;

        public ArrayResponseListener(boolean reload) {
            this.reload = reload;
        }

        @Override
        public void onResponse(JSONArray response) {
            List<JsonSerializable> list = new Notification().deserializeJsonArray(response);
            // A page with fewer items than Constants.RECORDS_PER_PAGE, including an empty one,
            // marks the end of the feed.
            if (list.size() < Constants.RECORDS_PER_PAGE) mIsEnd = true;
            if (reload) {
                removeAllItem();
                // The new first page decides again which rows carry the date headings.
                isTodayShow = isYesterdayShow = isOlderShow = false;
            }

            mView.getSwipeLayout().setRefreshing(false);
            mView.getListView().removeFooterView(mFooterView);
            addAllItem(list);
            mLoading = false;
            reload = false;
            // The empty view is attached only after the first response, so the list does not show
            // it while the first page is still loading.
            if (!isSetEmptyList) {
                isSetEmptyList = true;
                mView.getListView().setEmptyView(((FeedView) mView).getEmptyView());
            }
        }
    }

    /**
     * Stops both loading indicators, clears mLoading and sets mIsError, which reload clears again.
     * It logs the URL of the last request and checks connectivity.
     */
    private class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            mView.getSwipeLayout().setRefreshing(false);
            mView.getListView().removeFooterView(mFooterView);
            mLoading = false;
            mIsError = true;
            ErrorHandler.getInstance().volleyLog(TAG, error, mUrl);
            ErrorHandler.getInstance().checkConnectivity(mContext);
        }
    }
}

/*
 * Drives a feed list of notifications. The constructor wires a FeedAdapter to the view's list and
 * loads it. A tap on an incident notification marks it read and opens that incident, and a swipe
 * reloads the adapter. The adapter is the one source of items for both the click handler and the
 * refresh, so positions passed to onItemClick index into its current contents.
 */
package com.ixlanor.helpdesk.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.ixlanor.helpdesk.ServiceDeskApplication;
import com.ixlanor.helpdesk.adapter.FeedAdapter;
import com.ixlanor.helpdesk.adapter.JsonPageBaseAdapter;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.Event;
import com.ixlanor.helpdesk.model.Notification;
import com.ixlanor.helpdesk.presenter.api.BaseListPresenter;
import com.ixlanor.helpdesk.presenter.api.MainPresenter;
import com.ixlanor.helpdesk.view.activity.IncidentActivity;
import com.ixlanor.helpdesk.view.api.FeedView;

public class FeedPresenterImp implements BaseListPresenter {

    private static final String TAG = FeedPresenterImp.class.getSimpleName();
    public static final String INCIDENT_TAG = "Incident";

    private FeedView mView;
    private Context mContext;
    private JsonPageBaseAdapter mAdapter;

    public FeedPresenterImp(Context context, FeedView view) {

        mView = view;
        mContext = context;

        mAdapter = new FeedAdapter(mContext, android.R.layout.simple_list_item_1, mView);
        mView.getListView().setAdapter(mAdapter);

        mAdapter.reload();
    }

    @Override
    public void onItemClick(final int position) {

        // The cast assumes every adapter item is a Notification; a null item, or one without an
        // event, is ignored.
        Notification notification = (Notification) mAdapter.getItem(position);

        if (notification != null && notification.getEvent() != null) {

            Event event = notification.getEvent();

            if (event.getSubject_type() != null && event.getSubject_id() != null) {

                String subjectType = event.getSubject_type();

                // Only incident events open a screen. Other subject types, or a missing subject
                // id, make the tap do nothing, and the notification is not marked read.
                if (subjectType.equals(INCIDENT_TAG)) {

                    notification.setRead(true);
                    LocalStorage.getInstance().updateNotificationsAsRead(notification);

                    ServiceDeskApplication.getInstance().sendEventGoogleAnalytics(
                            "View Incident",
                            "Incident",
                            "Open",
                            "Access from Feed");

                    Intent intent = new Intent(mContext, IncidentActivity.class);
                    intent.putExtra("id", event.getSubject_id());

                    // The deep_link extra is "comment" when the event carries non-empty comment
                    // text, and the other value otherwise.
                    if (TextUtils.isEmpty(event.getComment()))
                        intent.putExtra("deep_link", "deff0");
                    else
                        intent.putExtra("deep_link", "comment");

                    mView.startActivityForResult(intent, MainPresenter.UpdateIncidentCodeRequest);
                    // Redraws the list so the row shows the read flag set above.
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onSwipeRefresh() {

        Handler handler = new Handler();
        // The spinner is hidden after a fixed three seconds, however long the reload started below
        // actually takes.
        handler.postDelayed(new Runnable() {
            public void run() {
                mView.getSwipeLayout().setRefreshing(false);
            }
        }, 3000);

        mAdapter.reload();
    }
}

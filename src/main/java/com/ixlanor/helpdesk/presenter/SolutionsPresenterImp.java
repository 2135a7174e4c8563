/*
 * Lists solutions through a SolutionsAdapter that the constructor attaches to the view's list and
 * loads at once. A swipe refresh reloads the adapter and stops the spinner on a fixed timer.
 * Tapping a row serializes that Solution to JSON and opens SolutionActivity with it under the
 * "solution" extra.
 */
package com.ixlanor.helpdesk.presenter;

import android.content.Context;
import android.content.Intent;

import com.ixlanor.helpdesk.adapter.JsonPageBaseAdapter;
import com.ixlanor.helpdesk.adapter.SolutionsAdapter;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.model.Solution;
import com.ixlanor.helpdesk.presenter.api.BaseListPresenter;
import com.ixlanor.helpdesk.view.activity.SolutionActivity;
import com.ixlanor.helpdesk.view.api.BaseListView;

import org.json.JSONException;

public class SolutionsPresenterImp implements BaseListPresenter {

    private final static String TAG = SolutionsPresenterImp.class.getSimpleName();

    private Context mContext;
    private BaseListView mView;
    private JsonPageBaseAdapter mAdapter;

    public SolutionsPresenterImp(Context context, BaseListView view, String query) {
        mView = view;
        mContext = context;

        // Set adapter
        mAdapter = new SolutionsAdapter(mContext, android.R.layout.simple_list_item_1, mView);
        mView.getListView().setAdapter(mAdapter);
        // Loading starts immediately, so the list fills without a swipe.
        mAdapter.reload();
    }


    @Override
    public void onSwipeRefresh() {
        // The spinner stop is scheduled 3000 ms ahead on the calling thread's looper, separately
        // from the reload that follows.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mView.getSwipeLayout().setRefreshing(false);
            }
        }, 3000); // Stop animation (This will be after 3 seconds)
        mAdapter.reload();
    }

    @Override
    public void onItemClick(int position) {
        // The cast assumes every adapter item is a Solution.
        Solution solution = (Solution) mAdapter.getItem(position);

        // start activity
        Intent intent = new Intent(mContext, SolutionActivity.class);

        // Serialize the solution
        try {
            // If serialization throws, the activity is not started and the error is only logged.
            String solutionJson = solution.serializeToJson(solution).toString();
            // The key "solution" matches the one SolutionPresenterImp reads from its bundle.
            intent.putExtra("solution", solutionJson);
            mContext.startActivity(intent);
        } catch(JSONException e) {
            ErrorHandler.getInstance().log(TAG, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Currently not used in solutions presenter
    }
}

/*
 * Base fragment for list screens: it inflates one layout holding a progress bar, a
 * swipe-to-refresh container, a list, an add button and an empty-list view, and passes user
 * actions to a presenter. Subclasses do their own setup in init, which runs only after every
 * widget field is looked up. mPresenter is never assigned in this class, so refresh, item clicks
 * and activity results reach a presenter only once a subclass sets it; until then each forwarding
 * method drops the event. The presenter reaches the widgets back through the BaseListView getters.
 */
package com.ixlanor.helpdesk.view.api;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.melnykov.fab.FloatingActionButton;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.presenter.api.BaseListPresenter;

public abstract class BaseListFragment extends Fragment implements BaseListView, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Target of refresh, item-click and activity-result events; null until a subclass assigns it.
     */
    protected BaseListPresenter mPresenter;

    protected ProgressBar mProgressBar;

    private View mEmptyList;
    protected ListView mListView;
    protected SwipeRefreshLayout mSwipeLayout;
    private FloatingActionButton mAddButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_progress, container, false);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        // Three colors make the refresh spinner cycle swipe2, swipe1, swipe2.
        mSwipeLayout.setColorSchemeResources(R.color.swipe2, R.color.swipe1,
                R.color.swipe2);
        mListView = (ListView) rootView.findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        mAddButton = (FloatingActionButton) rootView.findViewById(R.id.fabAdd);
        mEmptyList = rootView.findViewById(R.id.emptyList);
        // Called last, so subclass setup can rely on every field above being set.
        init(rootView);
        return rootView;
    }

    public abstract void init(View rootView);

    @Override
    public void onRefresh() {
        if (mPresenter != null) {
            mPresenter.onSwipeRefresh();
        }
    }

    @Override
    public SwipeRefreshLayout getSwipeLayout() {

        return mSwipeLayout;
    }

    @Override
    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mPresenter != null) {
            // Passes the list position, not the row id, so the presenter indexes its own data by
            // position.
            mPresenter.onItemClick(position);
        }
    }

    @Override
    public ListView getListView() {
        return mListView;
    }

    /**
     * Lets a presenter that launched an activity through startActivityForResult receive its
     * outcome.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPresenter != null) {
            mPresenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    public FloatingActionButton getAddButton() {
        return mAddButton;
    }

    public View getEmptyView() {
        return mEmptyList;
    }
}

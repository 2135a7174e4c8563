/*
 * Shows the feed list inside a swipe-to-refresh container and forwards user actions to a
 * FeedPresenterImp, which is built in onCreateView with this fragment as its view. Row taps and
 * pull-to-refresh go to the presenter, which reaches the list, swipe layout and empty view through
 * the getters. The empty view's button switches the main screen to the incidents section, but only
 * while MainActivity is the current activity.
 */
package com.ixlanor.helpdesk.view.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.presenter.FeedPresenterImp;
import com.ixlanor.helpdesk.presenter.api.MainPresenter;
import com.ixlanor.helpdesk.view.activity.MainActivity;
import com.ixlanor.helpdesk.view.api.BaseListFragment;
import com.ixlanor.helpdesk.view.api.FeedView;

public class FeedFragment extends BaseListFragment implements FeedView, AdapterView.OnItemClickListener, View.OnClickListener {

	private FeedPresenterImp mPresenter;
	private View mEmptyView;
	private Button mGoIncidentsButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.feed_list, container, false);
		// mProgressBar, mSwipeLayout and mListView are inherited from BaseListFragment and are
		// assigned here.
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		// Setup refresh listener which triggers new data loading
		mSwipeLayout.setOnRefreshListener(this);
		// Configure the refreshing colors
		mSwipeLayout.setColorSchemeResources(R.color.swipe2, R.color.swipe1, R.color.swipe2);

		mListView = (ListView) rootView.findViewById(R.id.feedList);
		mListView.setOnItemClickListener(this);

		mEmptyView = rootView.findViewById(R.id.emptyList);
		mGoIncidentsButton = (Button) mEmptyView.findViewById(R.id.goIncidentsButton);
		mGoIncidentsButton.setOnClickListener(this);

		// The presenter is built last, once every view it can reach through the getters exists.
		mPresenter = new FeedPresenterImp(getActivity(), this);
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
	{
		// Before onCreateView has run there is no presenter, so taps and refreshes are dropped.
		if (mPresenter != null) {
			mPresenter.onItemClick(position);
		}
	}

	@Override
	public void init(View view) {
	}

	@Override
	public ListView getListView() {
		return mListView;
	}

	@Override
	public SwipeRefreshLayout getSwipeLayout() {
		return mSwipeLayout;
	}

	@Override
	public View getEmptyView() {
		return mEmptyView;
	}

	@Override
	public void onRefresh() {
		if (mPresenter != null) {
			mPresenter.onSwipeRefresh();
		}
	}

	@Override
	public void showProgress() {

	}

	@Override
	public void hideProgress() {

	}

	@Override
	public void onClick(View view) {
		if (mGoIncidentsButton.getId() == view.getId()) {
			// The main presenter is only used when MainActivity is in front; from any other
			// activity the button does nothing.
			if (LocalStorage.getInstance().getAppState().getCurrentActivity() instanceof MainActivity) {
				// move to incidents
				LocalStorage.getInstance().getAppState()
						.getMainPresenter().displayView(MainPresenter.MenuSection.Incidents.getOrdinal(), null);

				// The options menu is rebuilt after the section switch so that its actions match
				// the incidents screen.
				LocalStorage.getInstance().getAppState().getMainPresenter().supportInvalidateOptionsMenu();
			}
		}
	}

}

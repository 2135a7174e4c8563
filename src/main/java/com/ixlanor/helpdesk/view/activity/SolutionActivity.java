/*
 * Displays one solution whose content is filled in by SolutionPresenterImp. The presenter receives
 * this activity as view and context, plus the intent extras. It writes into the screen's widgets
 * through the SolutionView getters. The helpful and not-helpful buttons forward a vote to the
 * presenter, which calls setVoteState back to show either the buttons or a message. The screen
 * slides up on open and slides down on cancel.
 */
package com.ixlanor.helpdesk.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.presenter.SolutionPresenterImp;
import com.ixlanor.helpdesk.presenter.api.SolutionPresenter;
import com.ixlanor.helpdesk.utils.RoundedImageView;
import com.ixlanor.helpdesk.view.api.BaseActivity;
import com.ixlanor.helpdesk.view.api.SolutionView;

public class SolutionActivity extends BaseActivity implements SolutionView {

    //UI INFO
    private TextView mLblTitle;
    private TextView mLblDesc;
    private TextView mToolbarTitle;
    private TextView mVoteMessage;
    private ImageView mCancelImg;
    private Button mHelpfulButton;
    private Button mNoHelpfulButton;
    private TextView mCreatorTitle;
    private TextView mCreatorContent;
    private RoundedImageView mCreatorIcon;

    private SolutionPresenter mPresenter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solution);

        mLblTitle = (TextView) findViewById(R.id.lblTitle);
        mLblDesc = (TextView) findViewById(R.id.lblDesc);
        mToolbarTitle = (TextView) findViewById(R.id.solutionTitle);
        mCancelImg = (ImageView) findViewById(R.id.imgCancel);
        mCancelImg.setOnClickListener(this);
        LinearLayout creatorIncludeLayout = (LinearLayout) findViewById(R.id.includeCreator);
        // The creator's row widgets are looked up inside the included layout, so the search is
        // limited to that row.
        mCreatorTitle = (TextView) creatorIncludeLayout.findViewById(R.id.rowTitle);
        mCreatorContent = (TextView) creatorIncludeLayout.findViewById(R.id.rowContent);
        mCreatorIcon = (RoundedImageView) creatorIncludeLayout.findViewById(R.id.rowIcon);
        mHelpfulButton = (Button) findViewById(R.id.btnHelpful);
        mHelpfulButton.setOnClickListener(this);
        mNoHelpfulButton = (Button) findViewById(R.id.btnNoHelpful);
        mNoHelpfulButton.setOnClickListener(this);
        mVoteMessage = (TextView) findViewById(R.id.voteMessage);

        Bundle bundle = getIntent().getExtras();
        // The presenter is built only after every view is bound, so the getters it uses return
        // real widgets and not null.
        mPresenter = new SolutionPresenterImp(this, this, bundle);

        // The slide-up entry pairs with the slide-down exit in cancel.
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == mHelpfulButton.getId()){
            // true marks the solution as helpful and false as not helpful; the presenter decides
            // what is sent and reports back through setVoteState.
            mPresenter.sendHelpfulFeedback(true);
        } else if(id == mNoHelpfulButton.getId()){
            mPresenter.sendHelpfulFeedback(false);
        } else if(id == mCancelImg.getId()){
            cancel();
        }
    }

    @Override
    public void close() {
        // Finishes with the default transition, unlike cancel, which plays the slide-down
        // animation.
        finish();
    }

    @Override
    public TextView getName() {
        return mLblTitle;
    }

    @Override
    public TextView getToolbarTitle() {
        return mToolbarTitle;
    }

    @Override
    public TextView getDescription() {
        return mLblDesc;
    }

    @Override
    public TextView getCreatorTitle() {
        return mCreatorTitle;
    }

    @Override
    public TextView getCreatorContent() {
        return mCreatorContent;
    }

    @Override
    public RoundedImageView getCreatorIcon() {
        return mCreatorIcon;
    }

    @Override
    public void setVoteState(boolean vote, String message) {
        // vote true means voting is still possible, so both buttons are shown and the message is
        // hidden. False shows the message text in place of the buttons.
        if(vote){
            mVoteMessage.setVisibility(View.GONE);
            mHelpfulButton.setVisibility(View.VISIBLE);
            mNoHelpfulButton.setVisibility(View.VISIBLE);
        } else {
            mVoteMessage.setVisibility(View.VISIBLE);
            mVoteMessage.setText(message);
            mHelpfulButton.setVisibility(View.GONE);
            mNoHelpfulButton.setVisibility(View.GONE);
        }
    }

    private void cancel() {
        finish();
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }
}

/*
 * Shows one solution and handles the user's helpful or unhelpful vote on it. The constructor
 * rebuilds the Solution from the JSON string under the "solution" bundle key and fills the view.
 * It then asks the server for the current user's vote, and VoteResponseListener enables or
 * disables voting from the reply. sendHelpfulFeedback sends the vote with a PUT, and on success
 * HelpfulResponseListener disables voting with a thank-you message. Failures of both requests
 * reach onErrorResponse.
 */
package com.ixlanor.helpdesk.presenter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.Avatar;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Solution;
import com.ixlanor.helpdesk.network.AutoJsonObjectRequest;
import com.ixlanor.helpdesk.presenter.api.SolutionPresenter;
import com.ixlanor.helpdesk.utils.CharacterDrawable;
import com.ixlanor.helpdesk.utils.DateUtils;
import com.ixlanor.helpdesk.utils.HTMLTagHandler;
import com.ixlanor.helpdesk.utils.URLImageParser;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.SolutionView;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class SolutionPresenterImp implements SolutionPresenter, Response.ErrorListener {

    private final static String TAG = SolutionPresenterImp.class.getSimpleName();

    // Votes
    private final static String UNHELPFUL_VOTE = "-1";
    /**
     * These are compared as strings against current_user_vote in VoteResponseListener. Any other
     * value means the user has not voted yet.
     */
    private final static String HELPFUL_VOTE = "1";

    // Vote Tag
    private final static String CURRENT_USER_VOTE_TAG = "current_user_vote";


    private Context mContext;
    private SolutionView mView;
    /**
     * Stays null when the bundle has no "solution" entry. In that case the view is left unfilled
     * and checkVoted sends nothing.
     */
    private Solution mSolution;

    public SolutionPresenterImp(Context context, SolutionView view, Bundle bundle) {
        mContext = context;
        mView = view;

        // populateSolution must run first, because checkVoted reads the id from mSolution.
        populateSolution(bundle);
        checkVoted(); // Fetch latest vote from the server
    }


    private void populateSolution(Bundle bundle) {
        if(bundle != null) {
            String solutionJson = bundle.getString("solution");

            if(solutionJson != null) {
                mSolution = (Solution) new Solution().deserializeJson(solutionJson);
            }
        }

        if(mSolution != null) {

            // View
            mView.getToolbarTitle().setText(mContext.getString(R.string.solutions_title) + mSolution.getNumber());
            mView.getName().setText(mSolution.getName());

            if (mSolution.getDescription() != null) {
                // When both "http" and "src" appear, a URLImageParser is passed so Html.fromHtml
                // can load img sources into the description view. Otherwise no image getter is
                // used.
                if (mSolution.getDescription().contains("http") && mSolution.getDescription().contains("src")) {
                    URLImageParser p = new URLImageParser(mView.getDescription(), mContext);

                    Spanned htmlSpan = Html.fromHtml(mSolution.getDescription(), p, new HTMLTagHandler());
                    mView.getDescription().setText(htmlSpan);
                } else {
                    mView.getDescription().setText(Html.fromHtml(mSolution.getDescription(), null, new HTMLTagHandler()));
                }
            }

            if(mSolution.getCreator() != null) {
                mView.getCreatorTitle().setText(mSolution.getCreator().getName() + " " + mContext.getResources().getString(R.string.posted_solution));
                mView.getCreatorContent().setText(DateUtils.getHumanDate(mSolution.getCreated_at()));

                if(mSolution.getCreator().getAvatar() != null) {
                    Avatar avatar = mSolution.getCreator().getAvatar();

                    // A remote avatar URL takes priority. Without one, a drawn initials badge is
                    // used, but only when both initials and a color are present. Color.parseColor
                    // throws IllegalArgumentException for a color string it cannot parse.
                    if((avatar != null) && (avatar.getAvatar_url() != null)) {
                        Picasso.with(mContext).load(avatar.getAvatar_url()).into(mView.getCreatorIcon());
                    } else if((avatar != null) && (avatar.getInitials() != null) && (avatar.getColor() != null)){
                        CharacterDrawable drawable = new CharacterDrawable( avatar.getInitials(), Color.parseColor(avatar.getColor()));
                        mView.getCreatorIcon().setImageBitmap(Utils.drawableToBitmap(drawable));
                    }
                }
            }
        }
    }

    // Before the app can vote. It has to fetch the latest
    // vote status on the server.
    private void checkVoted() {
        if(mSolution != null) {
            // Example: for solution id 42 the URL is SERVER_URL +
            // "/info.json?get=current_user_vote&solution_id=42".
            StringBuffer url = new StringBuffer(Constants.SERVER_URL).append("/info.json")
                    .append("?get="+CURRENT_USER_VOTE_TAG)
                    .append("&solution_id="+mSolution.getId());


            // No request body is sent. The reply goes to VoteResponseListener and failures go to
            // this presenter's onErrorResponse.
            AutoJsonObjectRequest jsonRequest = new AutoJsonObjectRequest(Request.Method.GET, url.toString(), null, new VoteResponseListener(), this);

            // Add the request to the RequestQueue.
            LocalStorage.getInstance().getRequestQueue().add(jsonRequest);
        }
    }

    @Override
    public void sendHelpfulFeedback(boolean isHelpful) {

        // Only one of likes or dislikes is sent, as a query parameter on the PUT URL.
        String helpfulParam = isHelpful ? "?solution[likes]=true" : "?solution[dislikes]=true";

        // Requires mSolution to have been loaded from the bundle. Example: id 42 with isHelpful
        // true gives SERVER_URL + "/solutions/42.json?solution[likes]=true".
        StringBuffer url = new StringBuffer(Constants.SERVER_URL).append("/solutions").append("/").append(mSolution.getId()).append(".json").append(helpfulParam);

        AutoJsonObjectRequest jsonRequest = new AutoJsonObjectRequest(Request.Method.PUT, url.toString(), null, new HelpfulResponseListener(), this);

        // Add the request to the RequestQueue.
        LocalStorage.getInstance().getRequestQueue().add(jsonRequest);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Errors are only logged, so the vote controls keep whatever state they had.
        ErrorHandler.getInstance().volleyLog(TAG, volleyError, "");
    }


    /**
     * Maps the server's current_user_vote to the view. "1" or "-1" disables voting and shows the
     * matching message; anything else enables voting.
     */
    private class VoteResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // getString throws JSONException when the key is absent. The view update is then
                // skipped and the error is only logged.
                String vote = response.getString(CURRENT_USER_VOTE_TAG);

                String msg = null;
                if (vote.equals(HELPFUL_VOTE)) {
                    msg = mContext.getString(R.string.vote_solution_helpful);
                } else if (vote.equals(UNHELPFUL_VOTE)) {
                    msg = mContext.getString(R.string.vote_solution_unhelpful);
                }

                if (msg != null) {
                    // 2. User done the voting. Disable voting and show
                    // the user vote ( +1 or -1).
                    mView.setVoteState(false, msg);
                } else {
                    // 1. User hasn't give any vote yet. So enable voting button
                    mView.setVoteState(true, null);
                }
            } catch(JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }
    }

    /**
     * Any successful PUT reply disables voting and shows a thank-you message. The reply body is
     * not read.
     */
    private class HelpfulResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            mView.setVoteState(false, mContext.getString(R.string.vote_solution_thanks));
        }
    }
}

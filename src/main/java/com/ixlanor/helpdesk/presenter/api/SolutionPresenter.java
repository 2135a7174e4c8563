/*
 * Sends the user's helpful or unhelpful vote for the shown solution.
 */
package com.ixlanor.helpdesk.presenter.api;

public interface SolutionPresenter {
    void sendHelpfulFeedback(boolean isHelpful);
}

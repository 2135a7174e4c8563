/*
 * Builds and shows a bottom message bar inside an activity's content view. A caller configures
 * Builder and calls show, which constructs the bar at once. The constructor inflates the layout,
 * applies the text and style, adds the view to android.R.id.content pinned to the bottom, and
 * posts a delayed hide. Pressing the action hides the bar first, then passes the action label to
 * the listener. hide may be called any number of times.
 */
package com.ixlanor.helpdesk.view.snackbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;

/**
 * A message bar at the bottom of an activity with one action button. It hides itself after its
 * duration, or when the action is pressed, which reports the action's label to the listener.
 */
public class SnackBar {

    public enum Style {
        CONFIRM
    }

    public interface OnMessageClickListener {
        void onMessageClick(String tag);
    }

    /**
     * The inflated bar: the constructor adds it to the activity and hide removes it.
     */
    private final View mView;
    /**
     * Held as one instance so that hide can cancel exactly the callback the constructor posted.
     */
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private SnackBar(Activity activity, final Builder builder) {
        // Inflated without a parent; its layout params are supplied when it is added to the
        // content view below.
        mView = LayoutInflater.from(activity).inflate(R.layout.snackbar, null, false);
        mView.setBackgroundColor(activity.getResources().getColor(builder.mBackgroundColorId));
        ((TextView) mView.findViewById(R.id.snackbarMessage)).setText(builder.mMessage);
        Button action = (Button) mView.findViewById(R.id.snackbarAction);
        action.setText(builder.mActionMessage);
        // CONFIRM is both the only style and the default, so every bar gets a white action label
        // on a transparent button.
        if (builder.mStyle == Style.CONFIRM) {
            action.setTextColor(Color.WHITE);
            action.setBackgroundColor(Color.TRANSPARENT);
        }
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (builder.mListener != null) {
                    // The listener receives the action label, not the message, so callers tell
                    // actions apart by their text.
                    builder.mListener.onMessageClick(builder.mActionMessage);
                }
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(mView, params);
        // Posted on the bar's own view so it runs on the main thread; with the defaults the bar
        // goes 3000 ms after showing.
        mView.postDelayed(mHide, builder.mDuration);
    }

    public void hide() {
        // Cancels the pending timed hide, so an early hide from the action does not run a second
        // time later.
        mView.removeCallbacks(mHide);
        // The parent check turns a second hide into a no-op once the view is gone.
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
    }

    public static class Builder {
        private final Activity mActivity;
        private OnMessageClickListener mListener;
        private String mMessage;
        private String mActionMessage;
        private Style mStyle = Style.CONFIRM;
        private int mBackgroundColorId = R.color.black;
        /**
         * Stored as a short, so a duration above 32767 ms cannot be held.
         */
        private short mDuration = 3000;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder withOnClickListener(OnMessageClickListener listener) {
            mListener = listener;
            return this;
        }

        public Builder withMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder withActionMessage(String actionMessage) {
            mActionMessage = actionMessage;
            return this;
        }

        public Builder withStyle(Style style) {
            mStyle = style;
            return this;
        }

        public Builder withBackgroundColorId(int colorId) {
            mBackgroundColorId = colorId;
            return this;
        }

        /**
         * In milliseconds.
         */
        public Builder withDuration(Short duration) {
            // The boxed value is unboxed here, so passing null throws NullPointerException.
            mDuration = duration;
            return this;
        }

        public SnackBar show() {
            // Each call builds and shows a new bar, so one builder can show the same bar more than
            // once.
            return new SnackBar(mActivity, this);
        }
    }
}

/*
 * Adapts the platform progress dialog into a styled form that cannot be cancelled and shows a
 * fixed message. Its window width comes from display metrics read once at construction.
 */
package com.ixlanor.helpdesk.view.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ixlanor.helpdesk.R;

public class ProgressDialog extends android.app.ProgressDialog {

    private static final String TAG = ProgressDialog.class.getSimpleName();

    private final DisplayMetrics metrics;

    public ProgressDialog(Context context, String msg) {
        super(context, R.style.DialogCompactProgress);
        setCancelable(false);
        setMessage(msg);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        metrics = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(metrics);
    }

    @Override
    public void show() {
        super.show();
        // Displays wider than 1000 px get a 960 px window; e.g. a 1080 px width gives 960, while
        // an 800 px width gives 800 − 200 = 600.
        if (metrics.widthPixels > 1000) {
            getWindow().setLayout(960, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            getWindow().setLayout((int) (metrics.widthPixels - (0.25d*metrics.widthPixels)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

}

/*
 * Variant of UpdateFieldView for a state row that has no field text view, which is why null goes
 * to the parent for that slot. The separator stays hidden until an error occurs, and is then shown
 * in the error colour. Accept hides the progress bar and error text but leaves the separator as it
 * is.
 */
package com.ixlanor.helpdesk.view.api;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.ServiceDeskApplication;

public class UpdateStateView extends UpdateFieldView {

	public UpdateStateView(LinearLayout layout, TextView title, ProgressBar progress, View separatorLine, TextView errorTextView) {
		super(layout, null, title, progress, separatorLine, errorTextView);
		// init runs here, so the row starts with progress, separator and error hidden without the
		// caller having to call it.
		init();
	}

	@Override
	public void init() {

		progress.setVisibility(View.GONE);
		separatorLine.setVisibility(View.GONE);
		errorTextView.setVisibility(View.GONE);

	}

	@Override
	public void onUpdate() {
		errorTextView.setVisibility(View.GONE);
		separatorLine.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAccept() {
		errorTextView.setText("");
		errorTextView.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
	}

	@Override
	public void onError(String msg) {

		if(!TextUtils.isEmpty(msg)) {
			errorTextView.setVisibility(View.VISIBLE);
			errorTextView.setText(msg);
		} else {
			errorTextView.setVisibility(View.GONE);

		}

		progress.setVisibility(View.GONE);

		separatorLine.setVisibility(View.VISIBLE);

		separatorLine.setBackgroundColor(ServiceDeskApplication.getInstance().getApplicationContext().getResources().getColor(R.color.error_message));
	}

}

/*
 * Wraps a platform DatePickerDialog that opens at a date parsed from text and reports the picked
 * date, with the caller's tag, through DateDialogCallback. The constructor fixes the initial year,
 * month and day, and each show() call builds and displays a new picker. When clearDeepLink is set,
 * both picking a date and pressing cancel write the apply state to the external_mode_state
 * preference.
 */
package com.ixlanor.helpdesk.view.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.utils.DateUtils;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.DateDialogCallback;

import java.util.Calendar;
import java.util.Date;

public class ShowDateDialog {
	private Context mContext;
	private DateDialogCallback mCallBack;
	
	/**
	 * Shared by every pick; set(year, month, day) changes only date fields, so the returned Date
	 * keeps the time of day from when this object was created.
	 */
	private Calendar calendar = Calendar.getInstance();
	private DatePickerDialog mDatePicker;
	private String mTextDate;
	private Object mTag;

    private boolean mClearDeepLink = true;
	
	private int mYear;
	private int mMonth;
	private int mDay;
	
	public ShowDateDialog(Context context, String textDate, DateDialogCallback callBack, Object tag, boolean clearDeepLink) {
		mContext = context;
		mCallBack = callBack;
		mTextDate = textDate;
        mTag = tag;
		Date date;
		// Text that fails validation against the medium format falls back to today's date.
		if (Utils.isDateValid(mTextDate, DateUtils.sdMediumParseDateFormat)) {
			date = DateUtils.createMediumDate(mTextDate);
		} else {
			date = new Date();
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		mYear = cal.get(Calendar.YEAR);
		// MONTH is zero-based, which matches what DatePickerDialog expects; March gives 2.
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);

        mClearDeepLink = clearDeepLink;
	}
	
	public void show() {
		DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {
		    @Override
		    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		    	// Storing the picked values makes a later show() open at the last picked date.
		    	mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
		    	
		        calendar.set(year, monthOfYear, dayOfMonth);
		        Date newDate = calendar.getTime();

                if (mClearDeepLink) {
                    PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.apply.name());
                }

                mCallBack.setDate(newDate, mTag);
		    }
		};
		
		
		
		mDatePicker = new DatePickerDialog(mContext, mDateListener, mYear, mMonth, mDay);
        // The negative button is replaced so that cancelling can also reset the preference.
        mDatePicker.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.user_dialog_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE && mClearDeepLink) {
                    // Cancel button click
                    PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.apply.name());
                }
            }
        });

		mDatePicker.show();
	}
	
}

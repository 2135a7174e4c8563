/*
 * Shows a platform TimePickerDialog in 24-hour mode, starting from a given Time or from the
 * current time. It reports the result through TimeDialogCallback as a Time with an AM/PM label,
 * together with the caller's view id. When clearDeepLink is set, both setting a time and pressing
 * cancel write the apply state to the external_mode_state preference.
 */
package com.ixlanor.helpdesk.view.dialog;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Time;
import com.ixlanor.helpdesk.view.api.TimeDialogCallback;

import java.util.Calendar;

public class ShowTimeDialog {
	private Context mContext;
	private TimePickerDialog mTimePicker;
	private TimeDialogCallback mCallBack;
	private Time mTime;
	/**
	 * Captured at construction: a null Time becomes the hour and minute of that moment, and
	 * createTime later reuses this calendar as scratch space.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	private int mViewID;

	private boolean clearDeepLink = true;

	public ShowTimeDialog(Context mContext, Time time, TimeDialogCallback callBack, int viewID, boolean clearDeepLink) {
		this.mContext = mContext;
		this.mCallBack = callBack;
		this.mViewID = viewID;

		if (time == null) {
			mTime = createTime(mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));
		} else {
			mTime = time;
		}

		this.clearDeepLink = clearDeepLink;
	}
	
	public void show() {
		TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker picker, int hour, int minute) {

				if (clearDeepLink) {
					PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.apply.name());
				}

				mCallBack.setTime(createTime(hour, minute), mViewID);
			}
		};

		// The final true selects 24-hour display.
		mTimePicker = new TimePickerDialog(mContext, mTimeSetListener, mTime.getHour(), mTime.getMinute(), true);
        // The negative button is replaced so that cancelling can also reset the preference.
        mTimePicker.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.user_dialog_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE && clearDeepLink) {
                    // Cancel button click
                    PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.apply.name());
                }
            }
        });
		mTimePicker.show();
	}
	
	/**
	 * Writes the hour and minute into the shared calendar only to read its AM_PM field, while the
	 * hour itself is stored unchanged. Hour 0 gives AM, hour 12 gives PM, and 13:05 becomes
	 * Time(13, 5, "PM").
	 */
	private Time createTime(int hour, int min) {
		String AM_PM = "";
		mCalendar.set(Calendar.HOUR_OF_DAY, hour);
		mCalendar.set(Calendar.MINUTE, min);
		if (mCalendar.get(Calendar.AM_PM) == Calendar.AM) {
			AM_PM = "AM";
		} else if (mCalendar.get(Calendar.AM_PM) == Calendar.PM) {
			AM_PM = "PM";
		}
		
		return new Time(hour, min, AM_PM);
	}
	
}

/*
 * Shows a custom field holding a date and a time as two tappable texts, read from and written back
 * as one string of the form "date - time". Tapping either text opens a date or time picker. The
 * picker calls setDate or setTime here, which joins the new part with the other part's current
 * text and hands the joined string to the updater given at construction. The lifecycle overrides
 * onPending, onError, onUpdate and onAccept only switch separator lines: init shows the date and
 * time underlines and hides the main one, and the others hide them.
 */
package com.ixlanor.helpdesk.view.custom_field;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.CustomFieldValue;
import com.ixlanor.helpdesk.model.Time;
import com.ixlanor.helpdesk.utils.DateUtils;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.DateDialogCallback;
import com.ixlanor.helpdesk.view.api.TimeDialogCallback;
import com.ixlanor.helpdesk.view.api.UpdateDateTimeView;
import com.ixlanor.helpdesk.view.api.UpdatePersonView;
import com.ixlanor.helpdesk.view.api.UpdateView;
import com.ixlanor.helpdesk.view.dialog.ShowDateDialog;
import com.ixlanor.helpdesk.view.dialog.ShowTimeDialog;

import java.util.Date;

public class DateTimeCustomFieldView extends CustomFieldView implements View.OnClickListener, DateDialogCallback, TimeDialogCallback {

    private static final String TAG = "DateTimeCustomFieldView";
    private final UpdateDateTimeView mUpdateFieldView;
    /**
     * When true, each tap on the date or time text sets the "external_mode_state" preference to
     * notApply before the picker opens, and the flag is also passed on to the dialog.
     */
    private boolean mClearDeepLink = false;

    public DateTimeCustomFieldView(Context context, CustomFieldValue customFieldValue, UpdatePersonView.CustomFieldUpdater customFieldUpdater, boolean clearDeepLink) {
        super(context, customFieldValue, customFieldUpdater);

        // Inflated with no parent and attached to this view only by the addView call below.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.title_date_time, null, false);
        mUpdateFieldView = (UpdateDateTimeView) Utils.buildDateTimeProgressView(layout, getTitle());
        mUpdateFieldView.getField().setOnClickListener(this);
        mUpdateFieldView.getTextTimeField().setOnClickListener(this);
        // Click listeners are set before the first populateValue. populateValue does not read
        // mClearDeepLink, so assigning that flag last does not change the first render.
        populateValue(customFieldValue.getValue());
        addView(layout);
        mClearDeepLink = clearDeepLink;
    }

    @Override
    public UpdateView getUpdateView() {
        return mUpdateFieldView;
    }

    @Override
    public void populateValue(String value) {

        // Null or empty clears both texts. Otherwise "Sep 17, 2015 - 12:00PM" splits on "-" into
        // "Sep 17, 2015 " and " 12:00PM", and only the first two pieces are used, so any further
        // "-" is ignored.
        if (!TextUtils.isEmpty(value)) {
            //Sep 17, 2015 - 12:00PM
            String[] date_time = value.split("-");

            // A value with no "-" gives one piece. It is logged, and both texts keep what they
            // showed before.
            if (date_time != null && date_time.length > 1) {

                String date = date_time[0].trim();

                // A missing date part, as in " - 3:00PM", falls back to today's date in the medium
                // format.
                if (TextUtils.isEmpty(date)) {
                    date = DateUtils.getMediumFormattedDate(new Date());
                }

                mUpdateFieldView.getField().setText(date);

                String time = date_time[1].trim();

                // An empty time part becomes midnight, "12:00AM", before it is normalised.
                if (TextUtils.isEmpty(time)) {
                    time = "12:00AM";
                }

                time = fixTime(time);
                mUpdateFieldView.getTextTimeField().setText(time);

            } else {

                ErrorHandler.getInstance().log(TAG, "Error while parsing datetime, mField.getValue() =  " + getField().getValue());
            }
        } else {
            mUpdateFieldView.getField().setText("");
            mUpdateFieldView.getTextTimeField().setText("");
        }
    }

    /**
     * 12:00PM
     * 2:00PM
     *
     * @param time
     * @return String a fixed String
     */
    private String fixTime(String time) {

        // Pads single-digit minutes. For "2:5PM", amPm is "PM", the pieces are "2" and "5PM", the
        // minutes lose their last two chars to give "5", that is padded to "05", and the result is
        // "2:05PM". The input must end in the two-letter suffix and contain a ":".
        if (TextUtils.isEmpty(time)) {
            return time;
        }

        String amPm = time.substring(time.length() - 2, time.length());
        String times[] = time.split(":");

        String hour = times[0].trim();
        String minutes = times[1].trim();

        if (minutes != null) {
            minutes = minutes.substring(0, minutes.length() - 2);
            if (minutes.length() == 1) {
                minutes = "0" + minutes;
            }
        }

        return hour + ":" + minutes + amPm;
    }

    @Override
    public void onClick(View v) {
        // One listener serves both texts, and the view's identity decides which picker opens. The
        // tapped text's id is passed to each dialog.
        if (v.equals(mUpdateFieldView.getField())) {

            if (mClearDeepLink) {
                PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.notApply.name());
            }
            // The picker starts from the date that DateUtils.getFixedDate parses out of the
            // current date text.
            new ShowDateDialog(getContext(), DateUtils.getFixedDate(mUpdateFieldView.getField().getText().toString()),
                    DateTimeCustomFieldView.this, mUpdateFieldView.getField().getId(), mClearDeepLink).show();

        } else if (v.equals(mUpdateFieldView.getTextTimeField())) {

            if (mClearDeepLink) {
                PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.notApply.name());
            }

            // When no time is shown, null goes to the dialog. Otherwise the shown text, e.g.
            // "2:05PM", is parsed into a Time.
            Time time = null;
            if (!TextUtils.isEmpty(mUpdateFieldView.getTextTimeField().getText().toString())) {
                time = new Time(mUpdateFieldView.getTextTimeField().getText().toString());
            }

            new ShowTimeDialog(getContext(), time,
                    DateTimeCustomFieldView.this, mUpdateFieldView.getTextTimeField().getId(), mClearDeepLink).show();
        }
    }

    @Override
    public void setDate(Date date, Object extra) {
        // The new date is joined with the time text as it is shown now, e.g. "Oct 1, 2015 -
        // 2:05PM". The texts on screen are not changed here; only the updater receives the string.
        String dateAndTime = DateUtils.getMediumFormattedDate(date) + " - " + mUpdateFieldView.getTextTimeField().getText().toString();
        updateField(dateAndTime);
    }

    @Override
    public void setTime(Time time, int requestCode) {
        int hour = 0;

        // Converts a 0–23 hour to 12-hour form: 13 becomes 1, 0 becomes 12, and 12 and 1–11 stay
        // as they are. The AM/PM suffix comes from time.getAm_pm(), not from this hour.
        if (time.getHour() > 12) {
            hour = time.getHour() - 12;
        } else if (time.getHour() == 0) {
            hour = time.getHour() + 12;
        } else {
            hour = time.getHour();
        }

        String hours = String.valueOf(hour);

        String minutes;

        // Pads minutes to two digits: 0 gives "00", 7 gives "07", 45 gives "45". Hour 14 with
        // minute 7 yields "date - 2:07" plus the suffix.
        if (time.getMinute() == 0) {
            minutes = "00";
        } else if (time.getMinute() > 0 && time.getMinute() < 10) {
            minutes = "0" + String.valueOf(time.getMinute());
        } else {
            minutes = String.valueOf(time.getMinute());
        }

        String dateAndTime = mUpdateFieldView.getField().getText().toString() + " - " + hours + ":"
                + minutes + time.getAm_pm();

        updateField(dateAndTime);
    }

    /**
     * Without an updater the chosen date or time is dropped.
     */
    private void updateField(String value) {
        if (getUpdater() != null) {
            getUpdater().update(value);
        }
    }

    @Override
    public void onError(String value) {

        super.onError(value);
        // After the base handling, both per-part underlines are hidden while the field shows the
        // error state.
        mUpdateFieldView.getDateSeparatorLine().setVisibility(GONE);
        mUpdateFieldView.getTimeSeparatorLine().setVisibility(GONE);
    }

    @Override
    public void onPending(String value) {

        super.onPending(value);
        mUpdateFieldView.getDateSeparatorLine().setVisibility(GONE);
        mUpdateFieldView.getTimeSeparatorLine().setVisibility(GONE);
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        // Zero-height params collapse the main separator as well as hiding it, and the part
        // underlines are hidden too.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        mUpdateFieldView.getSeparatorLine().setLayoutParams(params);
        mUpdateFieldView.getSeparatorLine().setVisibility(View.INVISIBLE);
        mUpdateFieldView.getDateSeparatorLine().setVisibility(GONE);
        mUpdateFieldView.getTimeSeparatorLine().setVisibility(GONE);
    }

    @Override
    public void onAccept() {
        super.onAccept();
        // init restores the idle look after the base acceptance handling: the main separator is
        // gone and the date and time underlines are shown.
        init();
    }

    @Override
    public void init() {

        mUpdateFieldView.getSeparatorLine().setVisibility(GONE);
        mUpdateFieldView.getDateSeparatorLine().setVisibility(VISIBLE);
        mUpdateFieldView.getTimeSeparatorLine().setVisibility(VISIBLE);
    }
}

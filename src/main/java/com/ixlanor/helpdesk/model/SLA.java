/*
 * Service-level-agreement model that the app can send as JSON and show as a readable line of text.
 * serializeToJson writes the id, SLA id, type and resolved flag. toString turns the type into a
 * localized label through the application's string resources and, when a delay is present, appends
 * it with its unit. Two instances are equal when their ids match.
 */
package com.ixlanor.helpdesk.model;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.ServiceDeskApplication;
import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class SLA extends JsonSerializable {

    private static final String TAG = SLA.class.getSimpleName();

    private static final String ID_TAG = "id";
    private static final String SLA_ID_TAG = "sla_id";
    private static final String SLA_TYPE_TAG = "sla_type";
    private static final String RESOLVED_TAG = "resolved";
    /**
     * The time tags are declared alongside the others, but serializeToJson writes neither
     * time_delay nor time_units.
     */
    private static final String TIME_DELAY_TAG = "time_delay";
    private static final String TIME_UNIT_TAG = "time_units";

    public SLA() {
        super(SLA.class);
    }

    private String id;
    private String sla_id;
    private String sla_type;
    private String time_delay;
    private String time_units;
    private String resolved;

    public String getId() {
        return id;
    }

    public String getSLAId() {
        return this.sla_id;
    }

    public String getSLAType() {
        return this.sla_type;
    }

    public String getResolved() {
        return resolved;
    }

    public String getTime_delay() {
        return time_delay;
    }

    public String getTime_units() {
        return time_units;
    }

    /**
     * With org.json, putting a null value removes the key, so any null field is left out of the
     * result instead of being written as null. A JSONException is logged, not thrown.
     */
    @Override
    public JSONObject serializeToJson(JsonSerializable genericObject)
            throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        if (genericObject != null) {
            final SLA sla = (SLA) genericObject;
            try {
                jsonObject.put(ID_TAG, sla.getId());
                jsonObject.put(SLA_ID_TAG, sla.getSLAId());
                jsonObject.put(SLA_TYPE_TAG, sla.getSLAType());
                jsonObject.put(RESOLVED_TAG, sla.getResolved());
            } catch (final JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }
        return jsonObject;
    }

    /**
     * Equality rests on id alone, so two SLAs with the same id but different types or delays
     * compare equal. The id of this instance must be non-null for the comparison to run.
     */
    @Override
    public boolean equals(Object earled) {
        if (earled != null && earled instanceof SLA) {
            final SLA sla = (SLA) earled;
            return id.equals(sla.getId());
        }
        return false;
    }

    /**
     * Reads resources through the application singleton, so the application instance must exist
     * before this is called.
     */
    @Override
    public String toString() {
        final Context context = ServiceDeskApplication.getInstance().getApplicationContext();
        final Resources resources = context.getResources();
        // the SLA type names a string resource
        final int stringIntId = sla_type != null ? resources.getIdentifier(sla_type, "string", context.getPackageName()) : 0;
        // A type with no string resource is shown as it is. With time_delay "2" and time_units
        // "hours", the second form ends in the time prefix followed by "2 hours".
        final String type = stringIntId != 0 ? context.getString(stringIntId) : TextUtils.isEmpty(sla_type) ? "" : sla_type;

        if (TextUtils.isEmpty(time_delay)) {
            return context.getString(R.string.sla_prefix) + " " + type;
        } else {
            return context.getString(R.string.sla_prefix) + " " + type + " " + context.getString(R.string.sla_time_prefix)
                    + " " + time_delay + " " + time_units;
        }
    }
}

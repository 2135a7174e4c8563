/*
 * Checks the helper and model rules that the jobs depend on: date parsing, formatting and due-date
 * checks, choice lists, deep-link paths, times and sizes, model equality and JSON, the recipients
 * chips field, and inflation of every layout. Each test calls the helpers directly with worked
 * inputs and expected outputs, without going through the screens. The day helper gives dates
 * relative to now for the checks that depend on today.
 */
package com.ixlanor.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.android.ex.chips.GroupRecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.google.gson.Gson;
import com.ixlanor.helpdesk.model.Avatar;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Memberships;
import com.ixlanor.helpdesk.model.Person;
import com.ixlanor.helpdesk.model.RequestVariable;
import com.ixlanor.helpdesk.model.SLA;
import com.ixlanor.helpdesk.model.State;
import com.ixlanor.helpdesk.model.Time;
import com.ixlanor.helpdesk.utils.DateUtils;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.utils.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules of the added helpers, and of the models, that the jobs rest on. */
public class RulesTest extends AppTestCase {

    /**
     * Returns the current moment shifted by the given number of days, with the time of day kept.
     */
    private static Calendar day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, offset);
        return day;
    }

    @Test
    public void datesAreReadWrittenAndCheckedByTheDay() {
        // An ISO timestamp reads into a date shown as Mar 5, 2024, and a Date.toString-style text
        // reads into 2024-03-05; text that is no date gives null.
        assertEquals("Mar 5, 2024", DateUtils.getMediumFormattedDate(DateUtils.createDate("2024-03-05T14:07:00Z")));
        assertEquals("2024-03-05", DateUtils.getSmallFormattedDate(DateUtils.createDate("Tue Mar 05 00:00:00 GMT 2024")));
        assertEquals("Sep 17, 2015", DateUtils.getFixedDate("Sep 17, 2015 - 2:00PM"));
        assertNull(DateUtils.createDate("soon"));
        assertTrue(Utils.isDateValid("Sep 17, 2015", DateUtils.sdMediumParseDateFormat));
        // September has 30 days, so Sep 31 must be rejected rather than rolled into October.
        assertFalse(Utils.isDateValid("Sep 31, 2015", DateUtils.sdMediumParseDateFormat));

        // A due date earlier today is not in the past; yesterday is.
        Calendar earlierToday = day(0);
        // Hour 0 moves the time earlier on the same day; the due-date check goes by the day, so
        // this still counts as Valid while yesterday is an Error.
        earlierToday.set(Calendar.HOUR_OF_DAY, 0);
        assertEquals(Constants.ResponseType.Valid, ValidationUtils.dueDateValidation(Constants.ActionType.UpdateIncident,
                Constants.IncidentUpdateType.DueDate, earlierToday.getTime(), "due_at").getResponseType());
        assertEquals(Constants.ResponseType.Error, ValidationUtils.dueDateValidation(Constants.ActionType.UpdateIncident,
                Constants.IncidentUpdateType.DueDate, day(-1).getTime(), "due_at").getResponseType());
        assertTrue(DateUtils.isYesterday(day(-1).getTime()));
    }

    @Test
    public void choiceListsKeepTheirOrderAndMissingValuesGiveMinusOne() {
        String[] priorities = Utils.getPrioritiesArray();
        for (int i = 0; i < priorities.length; i++) {
            assertEquals(Constants.Priority.values()[i].name(), priorities[i]);
        }
        // Critical is the fifth priority, so its index is 4; a name not in the list, or null,
        // gives -1.
        assertEquals(4, Utils.getArraySelectedIndex(priorities, "Critical"));
        assertEquals(-1, Utils.getArraySelectedIndex(priorities, "Urgent"));
        assertEquals(-1, Utils.getArraySelectedIndex(priorities, null));
        // fixKind has to turn the loosely written " Drop down-menu" into a kind that maps to the
        // List variable type.
        assertEquals(Constants.VariableType.List, Constants.VariableType.getVariableType(Utils.fixKind(" Drop down-menu")));
    }

    @Test
    public void deepLinkPathsTimesAndSizesAreRead() {
        assertEquals("1001", Utils.getIncidentIdFromPath("/incidents/1001"));
        // The id is read from the incidents segment even under a leading account path and with a
        // slug after a dash; other paths and null give an empty string.
        assertEquals("1001", Utils.getIncidentIdFromPath("/acme/incidents/1001-printer-down"));
        assertEquals("", Utils.getIncidentIdFromPath("/solutions/11"));
        assertEquals("", Utils.getIncidentIdFromPath(null));

        // Twelve-hour times convert as 12AM to hour 0, 12PM to 12 and 2PM to 14, with the minutes
        // kept.
        assertEquals(0, new Time("12:00AM").getHour());
        assertEquals(12, new Time("12:30PM").getHour());
        assertEquals(14, new Time("2:05PM").getHour());
        assertEquals(5, new Time("2:05PM").getMinute());

        // With SI units, 1234567 bytes is 1.23 MB and shows as 1.2 MB; 999 is below one unit, so
        // it stays in bytes.
        assertEquals("1.2 MB", Utils.humanReadableByteCount(1234567, true));
        assertEquals("999 B", Utils.humanReadableByteCount(999, false));
        // Runs of spaces collapse to one and both ends are trimmed.
        assertEquals("vpn down", Utils.fixSpace("  vpn   down "));
    }

    @Test
    public void modelsWithMissingPartsCompareSerializeAndShow() throws Exception {
        Gson gson = new Gson();
        Person ann = gson.fromJson("{\"id\":\"7\",\"name\":\"Ann\"}", Person.class);
        assertEquals(ann, gson.fromJson("{\"id\":\"7\",\"name\":\"Ann\"}", Person.class));
        // Person equality takes the avatar into account, so the same id and name with an avatar
        // are not equal.
        assertFalse(ann.equals(gson.fromJson("{\"id\":\"7\",\"name\":\"Ann\",\"avatar\":{\"initials\":\"AA\",\"color\":\"#3F8FD2\"}}", Person.class)));
        assertTrue(gson.fromJson("{\"initials\":\"AA\"}", Avatar.class).equals(gson.fromJson("{\"initials\":\"AA\"}", Avatar.class)));

        Memberships member = (Memberships) new Memberships().deserializeJson("{\"id\":\"3\"}");
        // Two memberships with the same id land in a HashSet once, so equals and hashCode agree on
        // them; without a name toString gives an empty string.
        assertEquals(1, new HashSet<>(Arrays.asList(member, new Memberships().deserializeJson("{\"id\":\"3\"}"))).size());
        assertEquals("", member.toString());

        // A model without a writer of its own is written field by field.
        State state = (State) new State().deserializeJson("{\"id\":\"4\",\"value\":\"Resolved\"}");
        assertEquals("Resolved", state.serializeToJson(state).getString("value"));
        RequestVariable file = (RequestVariable) new RequestVariable().deserializeJson("{\"name\":\"Photo\",\"attachment\":{\"id\":\"9\",\"filename\":\"a.jpg\"}}");
        // The nested attachment is written as its own JSON object, keeping its filename.
        assertEquals("a.jpg", file.serializeToJson(file).getJSONObject("attachment").getString("filename"));

        SLA sla = (SLA) new SLA().deserializeJson("{\"sla_type\":\"response_window\",\"time_delay\":\"2\",\"time_units\":\"hours\"}");
        // The SLA text is built from its type, delay and units.
        assertEquals("SLA violation: response_window by 2 hours", sla.toString());
    }

    @Test
    public void theChipsFieldKeepsAddressesAsRecipientsAndReportsOthers() {
        AttributeSet attributes = Xml.asAttributeSet(context.getResources().getLayout(R.layout.cc_field));
        // The field is built with the attributes of the cc_field layout, inside a real activity.
        GroupRecipientEditTextView chips = new GroupRecipientEditTextView(Robolectric.buildActivity(android.app.Activity.class).setup().get(), attributes);
        final List<Boolean> reported = new ArrayList<>();
        // Every validation result the field reports is appended, so the list shows how many checks
        // ran and their outcomes.
        chips.setValidationCallback(reported::add);
        assertNull(chips.getLatestText());

        // A trailing comma ends the token; a text that is no address is reported as false and
        // becomes no recipient.
        chips.append("not-an-address,");
        assertEquals("[false]", reported.toString());
        assertTrue(chips.getChosenRecipients().isEmpty());

        chips.setText("");
        chips.append("dan@example.com,");
        assertEquals(1, chips.getChosenRecipients().size());
        chips.addRecipient(RecipientEntry.constructFakeEntry("Eve", "eve@example.com", true), false);
        // Text without a comma stays the latest text until commitDefault turns it into a third
        // recipient.
        chips.append("fay@example.com");
        assertEquals("fay@example.com", chips.getLatestText());
        assertTrue(chips.commitDefault());
        assertEquals(3, chips.getChosenRecipients().size());
        chips.removeAllRecipients(false);
        assertTrue(chips.getChosenRecipients().isEmpty());
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        android.app.Activity activity = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        // The path is relative to the working directory; the more-than-60 check stops an empty or
        // wrong directory from passing with no layouts inflated.
        File[] layouts = new File(System.getProperty("user.dir"), "src/main/res/layout").listFiles();
        assertTrue(layouts.length > 60);
        for (File layout : layouts) {
            String name = layout.getName().replace(".xml", "");
            // Each layout is found by its file name; a missing resource name gives id 0, which
            // makes the inflate throw and the test fail.
            LayoutInflater.from(activity).inflate(activity.getResources().getIdentifier(name, "layout", activity.getPackageName()), parent, false);
        }
    }
}

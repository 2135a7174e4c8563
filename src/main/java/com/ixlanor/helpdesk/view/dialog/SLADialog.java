/*
 * Lists the SLA violations of one incident that are not marked resolved, with their count in the
 * title, and keeps that list current while the dialog is open. onCreate registers with
 * LocalStorage as an UpdateListener and fills the list from the model's incident. Each server
 * update re-reads the incident by id and fills the list again, and onStop unregisters. The single
 * OK button dismisses.
 */
package com.ixlanor.helpdesk.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.listener.UpdateListener;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.Incident;
import com.ixlanor.helpdesk.model.SLA;
import com.ixlanor.helpdesk.model.UpdateObject;
import com.ixlanor.helpdesk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SLADialog extends Dialog implements View.OnClickListener, UpdateListener{

    private static final String TAG = SLADialog.class.getSimpleName();

    public final static String INCIDENT_ID = "incident_id";

    /**
     * Used for the title string and to build the list adapter.
     */
    private Context mContext;
    private String mIncidentId;

    private TextView mSlaTitle;
    private ListView mSLAList;
    private Button mOKButton;
    private View mSeparatorDown;

    public SLADialog(Context context, String incidentId) {
        super(context);
        mContext = context;
        mIncidentId = incidentId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sla);

        // Registered before the first fill so no server update is missed while the dialog is open.
        LocalStorage.getInstance().addUpdateListener(this);

        mSlaTitle = (TextView) findViewById(R.id.slaTitle);
        mSlaTitle.setTypeface(Utils.getFontSemibold());

        mSLAList = (ListView) findViewById(R.id.slaList);

        mSeparatorDown = findViewById(R.id.separatorDown);

        mOKButton = (Button) findViewById(R.id.okButton);
        mOKButton.setOnClickListener(this);
        mOKButton.setTypeface(Utils.getFontSemibold());

        populateContent(LocalStorage.getInstance().getModel().getIncident(mIncidentId));

    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (mOKButton.getId() == id) {
            close();
        }
    }

    private void close(){
        dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each opening builds a new dialog, so a dismissed one stops listening for good.
        LocalStorage.getInstance().removeUpdateListener(this);
    }

    /**
     * Populate with SLA Items
     */
    public void populateContent(Incident incident){


        // A null violation array is treated as an empty list.
        List<SLA> listSLA = incident.getSLAViolations() != null ? java.util.Arrays.asList(incident.getSLAViolations()) : new ArrayList<SLA>();

        List<SLA> filterListSLA = new ArrayList<>();

        for(SLA sla : listSLA){
            // Compared as text ignoring case, so "TRUE" counts as resolved and any other value,
            // "false" included, is kept.
            if(!sla.getResolved().equalsIgnoreCase("true")){
                filterListSLA.add(sla);
            }
        }

        // When the name is empty or no open violation remains, the title and list keep what they
        // showed before, which on the first fill is the layout's own content.
        if(!TextUtils.isEmpty(incident.getName()) && filterListSLA.size() > 0){

            // E.g. two open violations give "2 " followed by the localized title text.
            mSlaTitle.setText(filterListSLA.size()+" "+mContext.getString(R.string.sla_dialog_title));

            // ArrayAdapter shows each SLA through its toString in a plain single-line row.
            final ArrayAdapter<SLA> slaArrayAdapter = new ArrayAdapter<>(
                    mContext, android.R.layout.simple_list_item_1, filterListSLA);

            mSLAList.setAdapter(slaArrayAdapter);

            // Runs after the rows are laid out, as each refill replaces the adapter.
            mSLAList.post(fitsOnScreen);
        }

    }

    /**
     * Hides the lower separator when the last row is visible and ends within the list height, and
     * shows it when the list must scroll.
     */
    private Runnable fitsOnScreen = new Runnable() {
        public void run() {

            if(mSLAList != null) {
                int count = mSLAList.getLastVisiblePosition();
                if (count == mSLAList.getCount() - 1 && mSLAList.getChildAt(count).getBottom() <= mSLAList.getHeight()) {
                    mSeparatorDown.setVisibility(View.INVISIBLE);
                } else {
                    mSeparatorDown.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    public void onUpdateServer(UpdateObject updateObject) {
        // Errors and local updates are ignored; only server updates refresh the list.
        populateContent(LocalStorage.getInstance().getModel().getIncident(mIncidentId));
    }

    @Override
    public void onError(UpdateObject updateObject) {
    }

    @Override
    public void onUpdateLocal(UpdateObject updateObject) {

    }
}

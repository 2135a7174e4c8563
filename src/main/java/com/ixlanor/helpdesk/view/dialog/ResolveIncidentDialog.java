/*
 * An activity shown as a dialog in which the user resolves one incident, named by the INCIDENT_ID
 * extra. It builds the resolution and description fields, then passes itself as the
 * ResolveIncidentView to a ResolveIncidentPresenterImp, which reaches the views through the
 * getters and is asked to resolveIncident when the resolve button is tapped. "external_mode_state"
 * is set to notApply in onCreate and back to apply in onDestroy. The activity slides up on open
 * and down on close, and it finishes on resume when the model reports missing resources.
 */
package com.ixlanor.helpdesk.view.dialog;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.presenter.ResolveIncidentPresenterImp;
import com.ixlanor.helpdesk.presenter.api.ResolveIncidentPresenter;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.BaseActivity;
import com.ixlanor.helpdesk.view.api.ResolveIncidentView;
import com.ixlanor.helpdesk.view.api.UpdateEditView;
import com.ixlanor.helpdesk.view.api.UpdateFieldView;

public class ResolveIncidentDialog extends BaseActivity implements ResolveIncidentView, View.OnClickListener{

    /**
     * Of these three keys, only this one is read here, and its value goes straight to the
     * presenter.
     */
    public final static String INCIDENT_ID = "incident_id";
    public final static String INCIDENT_NAME = "incident_name";
    public final static String INCIDENT_NUMBER = "incident_number";

    private ProgressDialog mProgressDialog;
    private ResolveIncidentPresenter mPresenter;

    private ImageView mCancelImg;
    private Button mResolveButton;
    private TextView mIncidentDescription;
    private UpdateEditView mDescriptionView;
    private UpdateFieldView mResolutionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_resolve_incident_dialog);
        // Keeps the soft keyboard closed when the activity opens, even though the description
        // field is editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setTitle("");

        PreferencesManager.getInstance().setPrefString("external_mode_state",
                Constants.ExternalModeState.notApply.name());

        // Registers this activity as the current one in the shared app state.
        LocalStorage.getInstance().getAppState().setCurrentActivity(this);

        mCancelImg = (ImageView) findViewById(R.id.imgCancel);
        mCancelImg.setOnClickListener(this);

        mResolveButton = (Button) findViewById(R.id.resolveButton);
        mResolveButton.setOnClickListener(this);

        mIncidentDescription = (TextView) findViewById(R.id.textIncidentDescription);

        mResolutionView = Utils.buildTextProgressView((LinearLayout) findViewById(R.id.resolutionTypeLayout),
                getString(R.string.Resolution));
        mDescriptionView = Utils.buildEditProgressView((LinearLayout) findViewById(R.id.descriptionFieldLayout),
                getString(R.string.Description));

        // Created here but never shown by this class; the presenter gets it through
        // getProgressDialog.
        mProgressDialog = new ProgressDialog(this, getString(R.string.Update_Incident));

        // Built after every view field is set, so each getter returns a built view from the
        // presenter's first call on.
        mPresenter = new ResolveIncidentPresenterImp(this, this,
                getIntent().getStringExtra(INCIDENT_ID));

        // The new screen slides up while the one beneath stays still.
        overridePendingTransition(R.anim.slide_up,
                R.anim.no_change);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if(id == mCancelImg.getId()){
            // Cancel records RESULT_CANCELED before closing; the back press calls close directly
            // without setting a result.
            cancel();
        } else if (id == mResolveButton.getId()){
            mPresenter.resolveIncident();
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void cancel() {
        setResult(RESULT_CANCELED, null);
        close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishes without close(), so neither the slide-down animation nor the keyboard close
        // runs on this path.
        if (LocalStorage.getInstance().getModel().isMissingResources()) {
            finish();
        }
    }

    @Override
    public void close(){
        // The keyboard is closed against the description field before finishing; the transition is
        // set after finish so it applies to this exit.
        Utils.closeKeyboard(this, mDescriptionView.getEditField());
        finish();
        overridePendingTransition(R.anim.no_change,
                R.anim.slide_down);
    }

    @Override
    public TextView getIncidentDescriptionText() {
        return mIncidentDescription;
    }

    @Override
    public ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }

    @Override
    public TextView getDescriptionTitle() {
        return mDescriptionView.getTitle();
    }

    @Override
    public EditText getDescriptionField() {
        return mDescriptionView.getEditField();
    }

    @Override
    public TextView getResolutionTitle() {
        return mResolutionView.getTitle();
    }

    @Override
    public TextView getResolutionField() {
        return mResolutionView.getField();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores the apply state however the activity ends, whether through close, cancel or the
        // resource check.
        PreferencesManager.getInstance().setPrefString("external_mode_state",
                Constants.ExternalModeState.apply.name());
    }
}

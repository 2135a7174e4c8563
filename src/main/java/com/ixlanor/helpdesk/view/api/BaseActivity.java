/*
 * Base for activities that handle clicks and, on creation, record themselves as the app's current
 * activity in the shared LocalStorage app state.
 */
package com.ixlanor.helpdesk.view.api;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ixlanor.helpdesk.manager.LocalStorage;

public abstract class BaseActivity extends Activity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LocalStorage.getInstance().getAppState().setCurrentActivity(this);

    }

}

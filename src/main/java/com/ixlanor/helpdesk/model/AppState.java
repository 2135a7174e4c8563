/*
 * Keeps the app's session state in memory: signed-in user, credentials, main presenter, app mode,
 * current activity and default report name. The credentials are also mirrored into
 * PreferencesManager so they outlast the process. saveCredentials writes them, loadCredentials
 * reads them back into a Credentials object, and clearCredentials blanks the stored keys and the
 * in-memory copy. init moves the mode to SignIn and resets the external link keys. clearState
 * drops user, credentials and presenter and returns the mode to Idle.
 */
package com.ixlanor.helpdesk.model;

import android.app.Activity;
import android.text.TextUtils;

import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.presenter.api.MainPresenter;
import com.ixlanor.helpdesk.utils.DateUtils;

import java.util.Date;

public class AppState {
    private User mUser;
    private Credentials mCredentials;
    private MainPresenter mMainPresenter;
    private Constants.AppModeState mAppModeState = Constants.AppModeState.Idle;
    private Activity mCurrentActivity = null;
    private String mDefaultReport;

    public void init() {
        setAppModeState(Constants.AppModeState.SignIn);
        initExternalLinkState();
        // Refreshes the notification count held by the LocalStorage singleton, the same object
        // isValidUser uses to reach the app state.
        LocalStorage.getInstance().updateNotificationsCount();
    }

    public void clearState() {
        setUser(null);
        // This also nulls every stored credential key, so a later loadCredentials finds nothing to
        // restore.
        clearCredentials();
        setMainPresenter(null);
        setAppModeState(Constants.AppModeState.Idle);
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        this.mUser = user;
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    public void setCredentials(Credentials credentials) {
        this.mCredentials = credentials;
    }

    /**
     * credentials must be non-null, since each of its getters is called. Username, password, token
     * and server go through the Enc setter; role, authentication and timestamp go through the
     * plain setter.
     */
    public void saveCredentials(final Credentials credentials) {
        mCredentials = credentials;
        // getLoginRole() must be non-null or name() throws. The role is stored by enum name so
        // loadCredentials can turn it back with LoginRole.valueOf.
        PreferencesManager.getInstance().setPrefString(PreferencesManager.User.login_role.name(), credentials.getLoginRole().name());
        PreferencesManager.getInstance().setPrefStringEnc(PreferencesManager.User.username.name(), credentials.getUsername());
        PreferencesManager.getInstance().setPrefStringEnc(PreferencesManager.User.password.name(), credentials.getPassword());
        PreferencesManager.getInstance().setPrefStringEnc(PreferencesManager.User.token.name(), credentials.getToken());
        PreferencesManager.getInstance().setPrefString(PreferencesManager.User.authentication.name(), credentials.getAuthentication());
        // Records when these credentials were saved, as formatted by
        // DateUtils.getSmallFormattedDate.
        PreferencesManager.getInstance().setPrefString(PreferencesManager.User.timestamp.name(), DateUtils.getSmallFormattedDate(new Date()));
        // The current static Constants.SERVER_URL is stored with the credentials; loadCredentials
        // copies it back into that field.
        PreferencesManager.getInstance().setPrefStringEnc(PreferencesManager.User.server.name(), Constants.SERVER_URL);
    }

    public void clearCredentials() {
        // Each of the seven keys that saveCredentials writes is set to null before the in-memory
        // copy is dropped.
        PreferencesManager.getInstance().setPrefStringEnc(PreferencesManager.User.login_role.name(), null);
        PreferencesManager.getInstance().setPrefStringEnc(PreferencesManager.User.username.name(), null);
        PreferencesManager.getInstance().setPrefStringEnc(PreferencesManager.User.password.name(), null);
        PreferencesManager.getInstance().setPrefStringEnc(PreferencesManager.User.token.name(), null);
        PreferencesManager.getInstance().setPrefStringEnc(PreferencesManager.User.authentication.name(), null);
        PreferencesManager.getInstance().setPrefStringEnc(PreferencesManager.User.timestamp.name(), null);
        PreferencesManager.getInstance().setPrefStringEnc(PreferencesManager.User.server.name(), null);
        mCredentials = null;
    }

    /**
     * A missing or empty role string leaves role null rather than failing.
     */
    public void loadCredentials() {
        final String username = PreferencesManager.getInstance().getPrefStringEnc(PreferencesManager.User.username.name());
        final String token = PreferencesManager.getInstance().getPrefStringEnc(PreferencesManager.User.token.name());
        final String password = PreferencesManager.getInstance().getPrefStringEnc(PreferencesManager.User.password.name());
        final String loginRoleStr = PreferencesManager.getInstance().getPrefString(PreferencesManager.User.login_role.name());
        final String authentication = PreferencesManager.getInstance().getPrefString(PreferencesManager.User.authentication.name());
        PreferencesManager.LoginRole role = null;
        if (!TextUtils.isEmpty(loginRoleStr)) {
            // Enum valueOf throws IllegalArgumentException if the stored text matches no LoginRole
            // constant.
            role = PreferencesManager.LoginRole.valueOf(loginRoleStr);
        }

        // Credentials are rebuilt only with a username and at least one of password or token. For
        // example, a username with an empty password and a stored token still gives a Credentials
        // object. Otherwise mCredentials keeps whatever value it had.
        if ((!TextUtils.isEmpty(username))) {
            if (!TextUtils.isEmpty(password) || !TextUtils.isEmpty(token)) {
                mCredentials = new Credentials(username, password, token, role, authentication);
            }
        }

        // The server is restored whether or not credentials were rebuilt, and it overwrites
        // Constants.SERVER_URL only when a non-empty value was stored.
        final String server = PreferencesManager.getInstance().getPrefStringEnc(PreferencesManager.User.server.name());
        if (!TextUtils.isEmpty(server)) {
            Constants.SERVER_URL = server;
        }

    }

    public void initExternalLinkState() {
        // Sets the external mode to apply and nulls the incidentNumber and deep_link keys; init
        // calls this each time sign-in starts.
        PreferencesManager.getInstance().setPrefString("external_mode_state", Constants.ExternalModeState.apply.name());
        PreferencesManager.getInstance().setPrefString("incidentNumber", null);
        PreferencesManager.getInstance().setPrefString("deep_link", null);
    }

    public MainPresenter getMainPresenter() {
        return mMainPresenter;
    }

    public void setMainPresenter(MainPresenter mainPresenter) {
        this.mMainPresenter = mainPresenter;
    }

    public Constants.AppModeState getAppModeState() {
        // Only the app mode is read and written under this object's lock; every other field is
        // accessed without it.
        synchronized (this) {
            return mAppModeState;
        }
    }

    public void setAppModeState(final Constants.AppModeState appModeState) {
        synchronized (this) {
            mAppModeState = appModeState;
        }
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(final Activity currentActivity) {
        this.mCurrentActivity = currentActivity;
    }

    public boolean isValidUser() {
        // Reads the user through the LocalStorage singleton, not mUser, so it checks whichever
        // AppState LocalStorage holds. A user is valid only with a positive id, an account and a
        // requester; for example, id 0 returns false before the account is looked at.
        if (LocalStorage.getInstance().getAppState().getUser() == null) {
            return false;
        }

        final User user = LocalStorage.getInstance().getAppState().getUser();
        if (user.getId() <= 0) {
            return false;
        }

        if (user.getAccount() == null) {
            return false;
        }

        if (user.getRequester() == null) {
            return false;
        }

        return true;
    }

    public String getDefaultReport() {
        return mDefaultReport;
    }

    public void setDefaultReport(String defaultReport) {
        mDefaultReport = defaultReport;
    }
}

/*
 * Runs the login screen and offers three ways in: username and password, Google sign-in, and a
 * SAML flow that first asks LocalStorage to map the user's email to an account name before opening
 * SAMLoginActivity. Every successful path ends in login, which stores Credentials in the shared
 * AppState and replaces this screen with MainActivity. Launch extras can request a sign-out or
 * report an earlier login failure; a Google sign-out runs through connectGoogleSSO and the
 * ClearAuthToken task. The activity registers as an update listener so that account-name replies
 * reach onUpdateServer or onError. setViewState(false) locks the inputs while a flow runs, and the
 * result handlers unlock them.
 */
package com.ixlanor.helpdesk.view.activity;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.listener.UpdateListener;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.manager.PubnubManager;
import com.ixlanor.helpdesk.model.AccountName;
import com.ixlanor.helpdesk.model.AppState;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Credentials;
import com.ixlanor.helpdesk.model.UpdateObject;
import com.ixlanor.helpdesk.utils.DialogUtils;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.api.LoginView;
import com.ixlanor.helpdesk.view.api.SingleChoiceDialogCallback;
import com.ixlanor.helpdesk.view.dialog.MessageDialog;
import com.ixlanor.helpdesk.view.dialog.ProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends AppCompatActivity implements LoginView, View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, UpdateListener {
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Used both to request an ID token from Google sign-in in onCreate and to build the OAuth
     * scope string in GetAuthToken, so both token kinds are issued for the same server client.
     */
    private static final String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Request code for the Google sign-in intent and also for the resolution started on a
     * SIGN_IN_REQUIRED connection failure, so both results are parsed by handleSignInResult.
     */
    private static final int RC_SIGN_IN = 0;


    /**
     * Shared by the consent screen from UserRecoverableAuthException and by the store intent in
     * callMarketPlace, so onActivityResult handles both kinds of result under this one code.
     */
    protected static final int REQUEST_AUTHORIZATION = 1;
    /**
     * Latest Google token, written by handleSignInResult, onActivityResult and
     * GetAuthToken.onPostExecute before it is put into Credentials.
     */
    protected String mToken = null;
    private EditText mUsername;
    private EditText mPassword;
    private Button mSamlBtnLogin;
    private Button mBtnLogin;
    private Button mBtnSignIn;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Email of the Google account; GetAuthToken receives its own copy when it is created, so later
     * changes here don't affect a running task.
     */
    private String mEmail;
    /**
     * Email chosen for SAML, taken either from the account dialog or from the stored username.
     */
    private String mEmailSAML;
    /**
     * Created only when the SAML button is clicked, so showProgress and hideProgress do nothing
     * before then.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Height of the default display in pixels; it is read only to hide the separator on short
        // screens. For example, a height of 800 hides it and 801 keeps it.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;

        // Registering before the layout is set means replies to account-name lookups started from
        // this screen are delivered here.
        LocalStorage.getInstance().getAppState().setCurrentActivity(this);
        LocalStorage.getInstance().addUpdateListener(this);
        setContentView(R.layout.activity_login);
        setTitle(getString(R.string.title_login));

        LinearLayout orLayout = (LinearLayout) findViewById(R.id.orLayout);

        if (screenHeight <= 800) {
            orLayout.setVisibility(View.GONE);
        }
        mUsername = (EditText) findViewById(R.id.username);
        mUsername.setTypeface(Utils.getFontRegular());

        mPassword = (EditText) findViewById(R.id.password);
        mPassword.setTypeface(Utils.getFontRegular());

        mBtnLogin = (Button) findViewById(R.id.btnLogin);
        mBtnLogin.setTypeface(Utils.getFontSemibold());
        mBtnLogin.setOnClickListener(this);

        mBtnSignIn = (Button) findViewById(R.id.sign_in_button);
        mBtnSignIn.setTypeface(Utils.getFontSemibold());
        mBtnSignIn.setOnClickListener(this);

        mSamlBtnLogin = (Button) findViewById(R.id.saml_sign_in_button);
        mSamlBtnLogin.setTypeface(Utils.getFontSemibold());
        mSamlBtnLogin.setOnClickListener(this);

        Credentials credentials = LocalStorage.getInstance().getAppState().getCredentials();
        // The username is prefilled only for the ixlanor role with a non-empty username.
        if (credentials != null && credentials.getLoginRole() == PreferencesManager.LoginRole.ixlanor && !TextUtils.isEmpty(credentials.getUsername())) {
            setUserName(credentials.getUsername());
        }

        // A missing error_code reads as 0, so a failure is reported only for a positive code or a
        // non-empty message, and a logout extra of "true" takes precedence over both.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            int errorCode = bundle.getInt("error_code");
            String errorMessage = bundle.getString("error_message");

            String isLogout = bundle.getString("logout");
            if ("true".equals(isLogout)) {
                signOut();
            } else if (errorCode > 0 || !TextUtils.isEmpty(errorMessage)) {
                handleLoginFail(errorCode, errorMessage);
            }
        }

        // enableAutoManage binds the client to this activity and sends its connection failures to
        // onConnectionFailed; the sign-in API asks for the user's email and an ID token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(SERVER_CLIENT_ID)
                .requestEmail()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

    }


    private void showProgress() {
        if (mProgressDialog != null)
            mProgressDialog.show();
    }

    private void hideProgress() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The client is connected in onStart and disconnected in onStop only if it is connected at
        // that point.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops LocalStorage from calling back into an activity that is being
        // destroyed.
        LocalStorage.getInstance().removeUpdateListener(this);
        ErrorHandler.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Password login runs only when both fields are non-empty. Emptiness is checked on the
        // untrimmed text, and the values are trimmed afterwards.
        if (v.getId() == R.id.btnLogin) {
            if (mUsername != null && mPassword != null && !TextUtils.isEmpty(mUsername.getText().toString()) && !TextUtils.isEmpty(mPassword.getText().toString())) {
                login(new Credentials(mUsername.getText().toString().trim(), mPassword.getText().toString().trim(), null, PreferencesManager.LoginRole.ixlanor, "false"));
            }
        } else if (v.getId() == R.id.sign_in_button) {
            // The inputs stay locked until the sign-in result comes back through onActivityResult.
            setViewState(false);
            connectGoogleSSO(SSO_Mode.signin);
        } else if (v.getId() == R.id.saml_sign_in_button) {
            // With no stored token the user picks from the device's accounts; otherwise the stored
            // username is reused without a dialog.
            mProgressDialog = new ProgressDialog(this, getString(R.string.dialog_loading));
            setViewState(false);


            if (TextUtils.isEmpty(PreferencesManager.getInstance().getPrefStringEnc(PreferencesManager.User.token.name()))) {
                List<String> accountsName = new ArrayList<>();
                Account[] accounts = Utils.getAndroidAccounts();
                for (Account account : accounts) {
                    accountsName.add(account.name);
                }
                DialogUtils.openSamlAccountChoiceDialog(this, accountsName, new SingleChoiceDialogCallback() {
                    @Override
                    public void onReturnValue(Intent value) {
                        // A null value means the dialog closed without a choice, so the inputs are
                        // unlocked and nothing else happens.
                        if (value == null) {
                            setViewState(true);

                        } else {
                            mEmailSAML = value.getStringExtra("email");
                            startSamlLogin(mEmailSAML);
                        }
                    }
                });

            } else {
                mEmailSAML = PreferencesManager.getInstance().getPrefStringEnc(PreferencesManager.User.username.name());
                startSamlLogin(mEmailSAML);
            }
        }
    }

    /**
     * The lookup result arrives asynchronously as a GetAccountName update in onUpdateServer or
     * onError, and both of those hide the progress dialog.
     */
    private void startSamlLogin(String email) {
        showProgress();
        LocalStorage.getInstance().getAccountNameByEmail(email);
    }

    private void openSamlLoginActivity(String accountName) {
        Intent intent = new Intent(LoginActivity.this, SAMLoginActivity.class);
        intent.putExtra("account_name", accountName);
        // This request code marks the SAMLoginActivity result in onActivityResult.
        startActivityForResult(intent, Constants.REQUEST_SAML_LOGIN);
    }

    @Override
    public void setUserName(String username) {
        mUsername.setText(username);
    }

    @Override
    public void setPassword(String password) {
        mPassword.setText(password);
    }

    @Override
    public void setViewState(boolean state) {
        mBtnLogin.setEnabled(state);
        mBtnSignIn.setEnabled(state);
        mSamlBtnLogin.setEnabled(state);
        mUsername.setEnabled(state);
        mPassword.setEnabled(state);
    }

    /**
     * The app mode is set to SignOut and push channels are removed before any role-specific
     * clearing runs.
     */
    private void signOut() {
        AppState appState = LocalStorage.getInstance().getAppState();
        appState.setAppModeState(Constants.AppModeState.SignOut);
        PubnubManager.getInstance().gcmRemoveAllChannels();
        // With no stored credentials the role falls back to ixlanor, which takes the local-clear
        // path.
        PreferencesManager.LoginRole role = PreferencesManager.LoginRole.ixlanor;
        if (appState.getCredentials() != null) {
            role = appState.getCredentials().getLoginRole();
        }

        // ixlanor and SAML clear the local state at once. googleSSO goes through connectGoogleSSO,
        // and there the local state is cleared by ClearAuthToken after the Google token is
        // revoked.
        switch (role) {
            case ixlanor:
            case SAML:
                clearLoginPreference();
                ErrorHandler.getInstance().showToast(getString(R.string.logout_message), Toast.LENGTH_SHORT);
                break;
            case googleSSO:
                setViewState(false);
                connectGoogleSSO(SSO_Mode.signout);
                break;
            default:
                break;
        }
    }

    /**
     * This activity is added as a listener again after the model and state are cleared, so later
     * account-name lookups still reach this screen.
     */
    private void clearLoginPreference() {
        LocalStorage.getInstance().clearModel();
        LocalStorage.getInstance().getAppState().clearState();
        LocalStorage.getInstance().addUpdateListener(LoginActivity.this);
    }

    /**
     * The message dialog is shown first. The code check below decides whether Google also has to
     * be signed out.
     */
    private void handleLoginFail(int errorCode, String errorMessage) {
        if (!TextUtils.isEmpty(errorMessage)) {
            errorMessage = getMessage(errorMessage);
            new MessageDialog(LoginActivity.this, getString(R.string.error_title), errorMessage).show();
        }
        // On either code, a Google SSO user with a username is signed out of Google. Every other
        // login role just has its app state cleared.
        if (errorCode == ErrorHandler.SERVER_ERROR_CODE_AUTHENTICATION_FAIL
                || errorCode == ErrorHandler.SERVER_ERROR_CODE_PORTAL_USER_NO_UNAUTHORIZED) {
            Credentials credentials = LocalStorage.getInstance().getAppState().getCredentials();
            if (credentials != null && credentials.getLoginRole() == PreferencesManager.LoginRole.googleSSO && !TextUtils.isEmpty(credentials.getUsername())) {
                setViewState(false);
                connectGoogleSSO(SSO_Mode.signout);
            } else {
                LocalStorage.getInstance().getAppState().clearState();
            }
        }
    }

    /**
     * Requires a non-null message. Any message containing one of the listed token or grant errors
     * is replaced with a generic retry text; for example "invalid_grant: bad code" becomes the
     * two-line "Sign in failed" text, and any other message is returned unchanged.
     */
    private String getMessage(String errorMessage) {
        if (errorMessage.contains("invalid_grant") || errorMessage.contains("Invalid code") ||
                errorMessage.contains("Code was already redeemed") || errorMessage.contains("token cannot be authenticated")
                || errorMessage.contains("unauthorized_client")) {
            return "Sign in failed\nPlease try to sign in again";
        }
        return errorMessage;
    }

    @Override
    public void login(Credentials credentials) {
        LocalStorage.getInstance().getAppState().setCredentials(credentials);
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RC_SIGN_IN) {
            // User is returning from the Choose account flow
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            handleSignInResult(result);
        }

        // This is a separate if rather than an else, so after an RC_SIGN_IN result the chain below
        // falls into its final else and unlocks the inputs even when sign-in failed.
        if (requestCode == Constants.REQUEST_SAML_LOGIN) {
            setViewState(true);
            Bundle args = null;
            if (intent != null) {
                args = intent.getExtras();
            }
            // RESULT_FIRST_USER carries an "error" extra from the SAML screen. Any other code
            // only re-enables the views.
            if (resultCode == Activity.RESULT_OK) {
                String email = args.getString("email");
                String token = args.getString("token");
                login(new Credentials(email, null, token, PreferencesManager.LoginRole.SAML, "true"));
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                String errorMessage = args.getString("error");
                ErrorHandler.getInstance().showDialog(null, getString(R.string.error_login_failed), errorMessage);
            }
        } else if (requestCode == REQUEST_AUTHORIZATION && resultCode == Activity.RESULT_OK) {
            // The token comes from the consent screen's "authtoken" extra. If the email or the
            // token is empty, GetAuthToken runs again instead of logging in.
            mToken = intent.getExtras().getString("authtoken");
            if (TextUtils.isEmpty(mEmail) || TextUtils.isEmpty(mToken)) {
                new GetAuthToken(LoginActivity.this, mEmail).execute();
            } else {
                login(new Credentials(mEmail, null, mToken, PreferencesManager.LoginRole.googleSSO, "true"));
            }
        } else if (requestCode == REQUEST_AUTHORIZATION && resultCode == Activity.RESULT_CANCELED) {
            // A rejected consent screen only shows a toast and unlocks the form; no credentials
            // are stored.
            ErrorHandler.getInstance().showToast(getString(R.string.google_sso_user_rejected), Toast.LENGTH_SHORT);
            setViewState(true);
        } else {
            setViewState(true);
        }

    }

    private void handleSignInResult(GoogleSignInResult result) {
        // A failed result is ignored here; the inputs are unlocked by the caller's fallback
        // branch.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            mEmail = acct.getEmail();
            mToken = acct.getIdToken();
            login(new Credentials(mEmail, null, mToken, PreferencesManager.LoginRole.googleSSO, "true"));
        }
    }

    /**
     * Holds the action to run once the client connects; both actions reset it to idle after they
     * run.
     */
    private enum SSO_Mode {
        signin, signout, idle
    }

    private SSO_Mode ssoMode = SSO_Mode.idle;

    /**
     * The client is built here only when it is null, for example after ClearAuthToken has released
     * it. For a sign-out with a known username the client is built for that account. A sign-out
     * starts ClearAuthToken at once, and a sign-in launches the sign-in intent under RC_SIGN_IN.
     */
    private void connectGoogleSSO(SSO_Mode mode) {
        ssoMode = mode;
        if (mGoogleApiClient == null) {
            String mEmailAddress = "";
            if (LocalStorage.getInstance().getAppState() != null && LocalStorage.getInstance().getAppState().getCredentials() != null) {
                mEmailAddress = LocalStorage.getInstance().getAppState().getCredentials().getUsername();
            }
            if (mode == SSO_Mode.signout && !TextUtils.isEmpty(mEmailAddress)) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).addApi(Plus.API)
                        .addScope(Plus.SCOPE_PLUS_PROFILE)
                        .setAccountName(mEmailAddress)
                        .build();
            } else {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).addApi(Plus.API)
                        .addScope(Plus.SCOPE_PLUS_PROFILE)
                        .build();
            }
        }

        if (mode == SSO_Mode.signout) {
            logoutGoogleSSO();
        } else {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }

    }

    /**
     * Called from onConnected, so a pending action runs once the client is ready; idle has no case
     * and does nothing.
     */
    private void invokeGoogleSSOAction() {
        switch (ssoMode) {
            case signin:
                signinGoogleSSO();
                break;
            case signout:
                logoutGoogleSSO();
                break;
        }
    }

    /**
     * The account name is read from the connected client and passed to GetAuthToken, which
     * completes the login asynchronously.
     */
    private void signinGoogleSSO() {
        mEmail = Plus.AccountApi.getAccountName(mGoogleApiClient);
        new GetAuthToken(LoginActivity.this, mEmail).execute();
        ssoMode = SSO_Mode.idle;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        invokeGoogleSSOAction();
    }

    @Override
    public void onConnectionSuspended(int i) {
        ErrorHandler.getInstance().log(TAG, "google sign in onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // When a resolution exists for SIGN_IN_REQUIRED, it is started under RC_SIGN_IN; if the
        // intent can't be sent, the error is logged and the client reconnects. A missing or
        // outdated Play services app opens the update prompt, and any other error shows a toast
        // and unlocks the form.
        if (connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED) {
            if (connectionResult != null) {
                if (connectionResult.hasResolution()) {
                    try {
                        startIntentSenderForResult(connectionResult.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        ErrorHandler.getInstance().log(TAG, e);
                        mGoogleApiClient.connect();
                    }
                }
            }
        } else if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || connectionResult.getErrorCode() == ConnectionResult.SERVICE_MISSING) {
            updateGooglePlay();
        } else {
            ErrorHandler.getInstance().log(TAG, "google play service failed with error number: " + connectionResult.getErrorCode());
            ErrorHandler.getInstance().showToast(getString(R.string.google_connection_failed), Toast.LENGTH_SHORT);
            setViewState(true);
        }
    }

    /**
     * The token is cleared on a background thread, and ssoMode is reset at once without waiting
     * for the task.
     */
    private void logoutGoogleSSO() {
        new ClearAuthToken(LoginActivity.this).execute();
        ssoMode = SSO_Mode.idle;
    }


    /**
     * Fetches a server-auth token for one email on a background thread and returns null on every
     * failure. Each error path unlocks the form through runOnUiThread, because doInBackground
     * can't touch views directly.
     */
    private class GetAuthToken extends AsyncTask<Void, Void, String> {
        String scope = "oauth2:server:client_id:" + SERVER_CLIENT_ID + ":api_scope:profile";
        private String mEmail;
        private LoginActivity mActivity;

        public GetAuthToken(LoginActivity activity, String mEmail) {
            this.mEmail = mEmail;
            this.mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                return GoogleAuthUtil.getToken(mActivity, mEmail, scope);
            } catch (UserRecoverableAuthException e) {
                // Launches the consent screen; its result returns to onActivityResult under
                // REQUEST_AUTHORIZATION, which either logs in or retries this task.
                mActivity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            } catch (IOException e) {
                // A dialog appears only when the message is exactly "NetworkError"; any other I/O
                // failure just unlocks the form.
                final String message = e.getMessage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setViewState(true);
                        if (message != null && message.equals("NetworkError")) {
                            new MessageDialog(mActivity, getString(R.string.error_title), getString(R.string.error_msg_volley_error)).show();
                        }
                    }
                });
            } catch (GoogleAuthException e) {
                final String errorMessage = e.getMessage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setViewState(true);
                        new MessageDialog(mActivity, getString(R.string.error_title), errorMessage).show();
                    }
                });
                ErrorHandler.getInstance().log(TAG, e);

            } catch (Exception e) {
                // Any other exception is logged and the form is unlocked, and the method returns
                // null.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setViewState(true);
                    }
                });
                ErrorHandler.getInstance().log(TAG, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String token) {
            if (token != null) {
                mToken = token;
                if (!TextUtils.isEmpty(mEmail) && !TextUtils.isEmpty(mToken)) {
                    Credentials credentials = new Credentials(mEmail, null, mToken, PreferencesManager.LoginRole.googleSSO, "true");
                    login(credentials);
                }
            }
            setViewState(true);
        }

    }

    /**
     * Revokes the token cached in the stored credentials and, if the client is connected, clears
     * its default account; it returns "true" on success and "false" after an exception.
     */
    private class ClearAuthToken extends AsyncTask<Void, Void, String> {
        private LoginActivity mActivity;

        public ClearAuthToken(LoginActivity activity) {
            this.mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                String mToken = null;
                if (LocalStorage.getInstance().getAppState().getCredentials() != null && LocalStorage.getInstance().getAppState().getCredentials().getToken() != null) {
                    mToken = LocalStorage.getInstance().getAppState().getCredentials().getToken();
                }
                if (mToken != null) {
                    GoogleAuthUtil.clearToken(mActivity, mToken);
                }
                if (mGoogleApiClient.isConnected()) {
                    Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                }
                return "true";
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setViewState(true);
                    }
                });
                clearLoginPreference();
                ErrorHandler.getInstance().log(TAG, e);
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String response) {
            // onPostExecute already runs on the UI thread, so this post only unlocks the form once
            // the current work is done.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setViewState(true);
                }
            });

            // On success the client is disconnected and set to null, so the next connectGoogleSSO
            // call builds a new client.
            if (response == "true") {
                ErrorHandler.getInstance().showToast(getString(R.string.logout_message), Toast.LENGTH_SHORT);
                clearLoginPreference();
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.disconnect();
                    mGoogleApiClient = null;
                }
            }

        }

    }

    /**
     * Local updates need no handling on this screen.
     */
    @Override
    public void onUpdateLocal(UpdateObject updateObject) {

    }

    @Override
    public void onUpdateServer(UpdateObject updateObject) {
        // Only GetAccountName replies are handled. A name equal to the "email not found" string
        // means the email isn't linked to an account; any other name opens the SAML screen.
        if (updateObject.getActionType() == Constants.ActionType.GetAccountName) {
            hideProgress();
            if (((AccountName) updateObject.getResponseObject()).getName().equals(getString(R.string.error_message_saml_email_not_found))) {
                ErrorHandler.getInstance().showDialog(null, getString(R.string.error_login_failed), getString(R.string.saml_email_not_associated_to_account));
                setViewState(true);
            } else {
                openSamlLoginActivity(((AccountName) updateObject.getResponseObject()).getName());
            }
        }
    }

    @Override
    public void onError(UpdateObject updateObject) {
        hideProgress();
        if (updateObject.getActionType() == Constants.ActionType.GetAccountName) {
            ErrorHandler.getInstance().showDialog(null, getString(R.string.error_title), updateObject.getErrorMessage());
            setViewState(true);

        }
    }

    /**
     * The prompt can't be dismissed. Its single Update button opens the store and finishes this
     * activity.
     */
    public void updateGooglePlay() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Update Google Play Services");
        builder.setMessage("This Application Want To Update You Google Play Services App")
                .setCancelable(false)
                .setPositiveButton("Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                callMarketPlace();
                                LoginActivity.this.finish();
                            }

                        });

        builder.show();
    }

    /**
     * The store app's scheme is tried first; if no activity handles it, the store's web page opens
     * instead, both under REQUEST_AUTHORIZATION.
     */
    public void callMarketPlace() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
            startActivityForResult(i, REQUEST_AUTHORIZATION);
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")), REQUEST_AUTHORIZATION
            );
        }

    }
}

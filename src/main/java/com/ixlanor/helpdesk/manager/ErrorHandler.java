package com.ixlanor.helpdesk.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.ServiceDeskApplication;
import com.ixlanor.helpdesk.model.User;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.dialog.MessageDialog;

import java.io.UnsupportedEncodingException;

import org.acra.ACRA;
import org.acra.ErrorReporter;

/**
 * Process-wide singleton for logging, ACRA crash reports, dialogs, toasts and connectivity checks.
 */
public class ErrorHandler {
    private static final String TAG = "ErrorHandler";

    public static final int SERVER_ERROR_CODE_NOT_FOUND = 404;
    public static final int SERVER_ERROR_CODE_PORTAL_USER_NO_UNAUTHORIZED = 403;
    public static final int SERVER_ERROR_CODE_AUTHENTICATION_FAIL = 401;
    private static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
    /**
     * These are this class's own codes, not ConnectivityManager constants. They are public and
     * non-final.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;

    private MessageDialog mMessageDialog;

    private static volatile ErrorHandler instance = null;
    private boolean releaseMode;

    /**
     * get instance of this class following the singleton design pattern
     *
     * @return this
     */
    public static synchronized ErrorHandler getInstance() {
        if (instance == null) {
            instance = new ErrorHandler();
        }
        return instance;
    }

    /**
     * Private Constructor of the class
     */
    private ErrorHandler() {
        // This is the only assignment of releaseMode. Every Log branch is therefore skipped, and
        // isReleaseMode always returns true.
        releaseMode = true;
    }

    /**
     * * Log exception messages with specific TAG
     *
     * @param TAG    tag name to identify the log
     * @param msg    message to log
     * @param excpt  exception of the method
     */
    public void log(String TAG, String msg, Exception excpt) {
        // The report is sent whatever releaseMode is. It goes out as two reports: the exception,
        // then msg wrapped in a new Exception.
        sendReport(excpt, msg);
        if (!releaseMode) {
            if (excpt != null) {
                excpt.printStackTrace();
            }
            if (excpt.getMessage() != null) {
                Log.d(TAG, msg);
                Log.d(TAG, excpt.getMessage());
            }
        }
    }

    /**
     * Log info messages with specific TAG
     *
     * @param TAG   tag name to identify the log
     * @param msg   information message
     */
    public void info(String TAG, String msg) {
        if (!releaseMode && msg != null) {
            Log.i(TAG, msg);
        }
    }

    /**
     * Log exception messages with specific TAG
     *
     * @param TAG    tag name to identify the log
     * @param excpt  exception of the method
     */
    public void log(String TAG, Exception excpt) {
        // excpt must not be null, because getMessage is called before any check.
        sendReport(excpt, excpt.getMessage());
        if (!releaseMode) {
            if (excpt != null) {
                excpt.printStackTrace();
            }
            if (excpt.getMessage() != null) {
                Log.d(TAG, excpt.getMessage());
            }
        }
    }


    /**
     * Log exception messages with specific TAG
     *
     * @param TAG    tag name to identify the log
     * @param msg  message to log
     */
    public void log(String TAG, String msg) {
        // A report is sent even when msg is null. Its text then contains "null".
        sendReport(msg);
        if (!releaseMode && msg != null) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Log debug messages with specific TAG
     *
     * @param TAG    tag name to identify the log
     * @param msg  message to log
     */
    public void printLog(String TAG, String msg) {
        if (!releaseMode) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Build a description of the current app state and loaded resources
     *
     * @param TAG    tag name to identify the log
     */
    public String printResourcesLog(String TAG) {
        // Each section is appended only when its parent object exists. Collections are printed
        // through their toString.
        StringBuffer strBuffer = new StringBuffer();

        strBuffer.append("appState= " + LocalStorage.getInstance().getAppState() + "\n");

        if (LocalStorage.getInstance().getAppState() != null) {
            strBuffer.append("AppModeState= " + LocalStorage.getInstance().getAppState().getAppModeState() + "\n");
            strBuffer.append("user= " + LocalStorage.getInstance().getAppState().getUser() + "\n");
            if (LocalStorage.getInstance().getAppState().getUser() != null) {
                strBuffer.append("user id= " + LocalStorage.getInstance().getAppState().getUser().getId() + "\n");
                if (LocalStorage.getInstance().getAppState().getUser().getRequester() != null) {
                    strBuffer.append("user Requester= " + LocalStorage.getInstance().getAppState().getUser().getRequester().getName() + "\n");
                }
                strBuffer.append("user email= " + LocalStorage.getInstance().getAppState().getUser().getEmail() + "\n");
                if (LocalStorage.getInstance().getAppState().getUser().getAccount() != null) {
                    strBuffer.append("user account= " + LocalStorage.getInstance().getAppState().getUser().getAccount().getName() + "\n");
                }
            }
        }
        if (LocalStorage.getInstance().getModel() != null) {
            strBuffer.append("State= " + LocalStorage.getInstance().getModel().getStates() + "\n");
            strBuffer.append("Categories= " + LocalStorage.getInstance().getModel().getCategories() + "\n");
            strBuffer.append("Departments= " + LocalStorage.getInstance().getModel().getDepartments() + "\n");
            strBuffer.append("site= " + LocalStorage.getInstance().getModel().getSites() + "\n");
            strBuffer.append("RootServiceCatalog= " + LocalStorage.getInstance().getModel().getRootServiceCatalog() + "\n");

        }
        if (!releaseMode) {
            Log.d(TAG, strBuffer.toString());
        }
        return strBuffer.toString();
    }


    /**
     * Custom method to show a dialog for an Activity
     *
     * @param context Context of Activity that is calling this method
     * @param title title to show in the dialog
     * @param message message to show in the dialog
     */
    public void showDialog(Activity context, String title, String message) {

        // Falls back to the current activity, which needs a non-null app state. If both are null,
        // nothing is shown.
        if (context == null) {
            context = LocalStorage.getInstance().getAppState().getCurrentActivity();
        }
        // Only one dialog is kept: a showing dialog is dismissed before it is replaced.
        if (mMessageDialog != null && mMessageDialog.isShowing()) {
            mMessageDialog.dismiss();
            mMessageDialog = null;
        }
        if (context != null) {
            mMessageDialog = new MessageDialog(context, title,
                    message);
            mMessageDialog.setTitle(title);
            // The back key and outside touches do not dismiss this dialog.
            mMessageDialog.setCancelable(false);
            mMessageDialog.show();
        }
    }

    public void onDestroy() {
        // isDestroyed exists only from API 17, so older versions check isFinishing. If the current
        // activity is destroyed or finishing, the method returns early and mMessageDialog is kept.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if(LocalStorage.getInstance().getAppState().getCurrentActivity() != null && LocalStorage.getInstance().getAppState().getCurrentActivity().isDestroyed()) {
                return;
            }
        } else {
            if(LocalStorage.getInstance().getAppState().getCurrentActivity() != null && LocalStorage.getInstance().getAppState().getCurrentActivity().isFinishing()) {
                return;
            }
        }

        mMessageDialog = null;
    }

    /**
     * Show a long toast on the current Activity
     *
     * @param msg   message to show in the toast
     */
    public void showToast(final String msg) {
        final Activity activity = LocalStorage.getInstance().getAppState().getCurrentActivity();
            if (activity != null) {
                // Toasts must be shown on the UI thread. Posting here lets background threads call
                // this.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity,
                                msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    /**
     * Show a toast on the current Activity
     *
     * @param msg   message to show in the toast
     * @param duration duration of the toast message
     */
    public void showToast(final String msg, final int duration) {
        final Activity activity = LocalStorage.getInstance().getAppState().getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity,
                            msg, duration).show();
                }
            });
        }
    }

    /**
     * * Log exceptions error of Volley request message with specific TAG
     *
     * @param TAG tag name to identify the log
     * @param volleyError  exception of the method
     * @param url url of the failed request
     * @return the error response body or message
     */
    public String volleyLog(String TAG, VolleyError volleyError, String url) {

        String errorDatas = null;
        // volleyError is dereferenced here before the later null checks, so callers must pass a
        // non-null error.
        if(!releaseMode && volleyError.getCause() != null && volleyError.getCause().getMessage() != null) {
            Log.d(TAG, volleyError.getCause().getMessage());
        }
        if(!releaseMode && volleyError.getMessage() != null) {
            Log.d(TAG, volleyError.getMessage());
            Log.d(TAG, volleyError.getStackTrace().toString());
        }
        if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            try {
                // Every Java platform must support UTF-8, so the ASCII fallback is not expected to
                // run.
                errorDatas = new String(volleyError.networkResponse.data, "UTF-8");
            } catch(UnsupportedEncodingException e) {
                errorDatas = Utils.asciiToString(volleyError.networkResponse.data);
            }

        }
        if (!releaseMode && errorDatas != null) {
            Log.d(TAG, errorDatas);
        }

        // Example: url "/x", status 500, body "oops", message "timeout" gives the report "url: /x
        // :  statusCode = 500 : oops message:timeout".
        final String responseData = errorDatas;
        String volleyErrorResponse = volleyError != null && volleyError.networkResponse!= null ?
                ( " statusCode = " + volleyError.networkResponse.statusCode) : null;
        errorDatas = volleyError != null && volleyError.getMessage() != null ? (errorDatas + " message:" + volleyError.getMessage()) : errorDatas;
        sendReport("url: " + url + " : " + volleyErrorResponse + " : " + errorDatas);
        return TextUtils.isEmpty(responseData) && !TextUtils.isEmpty(volleyError.getMessage()) ? volleyError.getMessage() : errorDatas;
    }

    public boolean isReleaseMode() {
        return releaseMode;
    }

    /**
     * Crash and Excption Handler
     * @param excpt  set exception.
     */
    public void sendReport(Exception excpt) {
        // Reports are sent only in release mode with an active network. Offline reports are
        // dropped, not queued.
        if(releaseMode && getConnectivityStatus(ServiceDeskApplication.getInstance().getApplicationContext()) != TYPE_NOT_CONNECTED) {
            // Set the log level for the crash report
            ErrorReporter errorReporter = ACRA.getErrorReporter();
            // Log.INFO is 4, so LOGLEVEL is sent as "4".
            errorReporter.putCustomData("LOGLEVEL", Integer.toString(Log.INFO));
            errorReporter.handleException(excpt);
        }
    }

    public void sendReport(String message) {
        User user = LocalStorage.getInstance().getAppState().getUser();
        String report = "(" + (user != null? user.getId():0) +") : " + message;
        String email = PreferencesManager.getInstance().getPrefStringEnc(PreferencesManager.User.username.name());
        // If the encrypted stored username is null or empty, the username from the in-memory
        // credentials is used instead.
        email = TextUtils.isEmpty(email) && LocalStorage.getInstance().getAppState().getCredentials() != null?
                LocalStorage.getInstance().getAppState().getCredentials().getUsername():email;
        report = ":"+email + ": " + report;
        sendReport(new Exception(report));
    }

    public void sendReport(Exception excpt, String msg) {
        // Each call produces two separate ACRA reports.
        sendReport(excpt);
        sendReport(msg);
    }


    /**
     * Handles Google Play services and recoverable authentication exceptions on the UI thread.
     *
     * @param exception exception to handle
     */
    public void handleException(final Exception exception) {
        final Activity activity = LocalStorage.getInstance().getAppState().getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dialogs and startActivityForResult need the UI thread. Other exception types
                    // are silently ignored.
                    if (exception instanceof GooglePlayServicesAvailabilityException) {
                        // The Google Play services APK is old, disabled, or not present.
                        // Show a dialog created by Google Play services that allows
                        // the user to update the APK
                        int statusCode = ((GooglePlayServicesAvailabilityException) exception).getConnectionStatusCode();
                        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, activity, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                        dialog.show();
                    } else if (exception instanceof UserRecoverableAuthException) {
                        // Unable to authenticate, such as when the user has not yet granted
                        // the app access to the account, but the user can fix this.
                        // Forward the user to an activity in Google Play services.
                        Intent intent = ((UserRecoverableAuthException) exception).getIntent();
                        // The outcome returns to the current activity's onActivityResult with
                        // this request code.
                        activity.startActivityForResult(intent, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                    }
                }
            });
        }

    }

    public int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network. Network types other than
        // Wi-Fi and mobile are also reported as not connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }

    public String getConnectivityStatusString(Context context) {
        int conn = getConnectivityStatus(context);
        // null is returned only for a code that getConnectivityStatus never produces.
        String status = null;
        if (conn == ErrorHandler.TYPE_WIFI) {
            status = "Wifi enabled";
        } else if (conn == ErrorHandler.TYPE_MOBILE) {
            status = "Mobile data enabled";
        } else if (conn == ErrorHandler.TYPE_NOT_CONNECTED) {
            status = "Not connected to Internet";
        }
        return status;
    }

    public boolean checkConnectivity(Context context) {
        // getInstance() is this same object, since the class is a singleton.
        int connectivityStatus = getInstance().getConnectivityStatus(context);
        if (connectivityStatus == ErrorHandler.TYPE_NOT_CONNECTED) {
            String msg = context.getResources().getString(R.string.error_msg_no_interent);
            // Offline: all pending requests are cancelled, any showing dialog is replaced by the
            // no-internet dialog, and false is returned.
            LocalStorage.getInstance().cancelAllRequest();
            if (mMessageDialog != null && mMessageDialog.isShowing()) {
                mMessageDialog.dismiss();
            }
            mMessageDialog = new MessageDialog(context, context.getString(R.string.error_title),
                    msg);

            mMessageDialog.show();
            return false;
        }
        return true;
    }
}

/*
 * Runs a SAML sign-in in a WebView and hands the outcome back to the calling activity as a result.
 * onCreate loads the server's SAML page for the "account_name" extra, with JavaScript on and a
 * bridge registered as "HTMLOUT". When a page whose URL contains "/saml/<account>" finishes
 * loading, injected script sends that page's HTML to processHtmlToGetToken. That method extracts a
 * JSON object from the HTML and ends the activity through login (RESULT_OK with email and token)
 * or error (RESULT_FIRST_USER with a message). The cancel button returns RESULT_CANCELED.
 */
package com.ixlanor.helpdesk.view.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.view.dialog.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SAMLoginActivity extends AppCompatActivity implements
        View.OnClickListener {

    private final static String TAG = "SAMLoginActivity";

    private ImageView mGoBackButton;
    private String mAccountName;
    private ProgressDialog mProgressDialog;
    private Context mContext;

    /**
     * These keys serve twice: as field names in the server's JSON and as extra names in the result
     * intent.
     */
    public static final String TOKEN = "token";
    public static final String EMAIL = "email";
    public static final String ERROR = "error";

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saml_login);

        // The WebViewClient is attached before any page loads, because loadUrl is the last step of
        // onCreate; mAccountName is read inside the client, so it must be set before a page event
        // fires.
        mContext = this;

        mGoBackButton = findViewById(R.id.imgCancel);
        mGoBackButton.setOnClickListener(this);

        mProgressDialog = new ProgressDialog(mContext,
                mContext.getString(R.string.dialog_loading));
        showProgress();

        WebView wv = findViewById(R.id.webViewId);

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView wb, String url, Bitmap icon) {
                // Hides the WebView while the response page loads, so its raw JSON is never shown.
                if (shouldParseResponse(url)) wb.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs script in the page that passes the html element's innerHTML to the bridge
                // method of the same name.
                if (shouldParseResponse(url))
                    view.loadUrl("javascript:window.HTMLOUT.processHtmlToGetToken" +
                            "(document.getElementsByTagName('html')[0].innerHTML);");
                // The dialog is dismissed on every finished page, including pages that are not
                // parsed.
                hideProgress();
            }

            private boolean shouldParseResponse(String url) {
                // The match ignores case: account "Acme" matches a URL containing "/SAML/acme".
                String agentUrl = mAccountName.toLowerCase();
                return url.toLowerCase().contains("/saml/" + agentUrl);
            }
        });

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            mAccountName = extras.getString("account_name");

            if (!TextUtils.isEmpty(mAccountName)) {
                WebSettings webSettings = wv.getSettings();
                webSettings.setJavaScriptEnabled(true);

                // Keeps the WebView's default user agent and appends the app's own after one
                // space.
                String newUA = webSettings.getUserAgentString() +
                        (" " + Constants.getUserAgent());
                webSettings.setUserAgentString(newUA);

                // Registered under "HTMLOUT", the name the injected script calls; it only works
                // because JavaScript was enabled above.
                wv.addJavascriptInterface(new MyJavaScriptInterface(this), "HTMLOUT");

                // If the extras or the account name are missing, nothing is loaded and the
                // progress dialog stays visible.
                wv.loadUrl(Constants.SERVER_URL + Constants.SAML_PREFIX + mAccountName);
            }
        }
    }

    class MyJavaScriptInterface {

        private SAMLoginActivity activity;

        public MyJavaScriptInterface(SAMLoginActivity activity) {
            this.activity = activity;
        }

        /**
         * The annotation makes the method callable from page JavaScript; WebView invokes it on its
         * own bridge thread, not the UI thread.
         */
        @JavascriptInterface
        public void processHtmlToGetToken(String html) {
            try {
                // A "422" in a page that hands over no token counts as a SAML failure, and is
                // checked before any JSON parsing.
                if(html.contains("422") && !html.contains("\"" + TOKEN + "\"")){
                    error(getString(R.string.error_message_saml));
                } else {
                    // Takes everything from the first "{" through the last "}", e.g.
                    // "<pre>{"email":"a@b","token":"t"}</pre>" yields {"email":"a@b","token":"t"}.
                    String json = html.substring(html.indexOf("{"), html.lastIndexOf("}") + 1);
                    JSONObject jo = new JSONObject(json);
                    // isNull is true when "error" is absent or JSON null, so a success reply may
                    // omit it.
                    if(jo.isNull(ERROR)) {
                        // getString throws JSONException if a key is missing, which the catch
                        // below turns into the general error.
                        String email = jo.getString(EMAIL);
                        String jwToken = jo.getString(TOKEN);

                        // If either value is empty, neither login nor error is called and the
                        // activity stays open.
                        if(!TextUtils.isEmpty(email) && !TextUtils.isEmpty(jwToken)){
                            activity.login(email, jwToken);
                        }
                    } else {
                        String message = jo.getString(ERROR);
                        error(message);
                    }
                }
            } catch (JSONException | IndexOutOfBoundsException e) {
                // A page without braces, such as a plain server error page, holds no JSON.
                ErrorHandler.getInstance().log("Error parsing saml html response", e);
                error(getString(R.string.error_message_general));
            }
        }
    }

    private void login(String email, String jwToken) {
        Intent intent = new Intent();
        intent.putExtra(TOKEN, jwToken);
        intent.putExtra(EMAIL, email);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void error(String message) {
        Intent intent = new Intent();
        intent.putExtra(ERROR, message);
        // RESULT_FIRST_USER separates a sign-in failure from a user cancel (RESULT_CANCELED).
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == mGoBackButton.getId()) cancel();
    }

    @Override
    public void onBackPressed() {
        // Back finishes without calling setResult itself.
        close();
    }

    private void cancel() {
        setResult(RESULT_CANCELED, null);
        close();
    }

    public void close() {
        hideProgress();
        finish();
        // Called after finish so the exit uses the slide-down animation.
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    private void showProgress() {
        if (mProgressDialog != null) mProgressDialog.show();
    }

    private void hideProgress() {
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }
}

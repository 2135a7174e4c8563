/*
 * Drives the app's sign-in flows under Robolectric against a local HTTP server reached through
 * server.getUrl(): SAML sign-in through a chosen device account, the e-mail check for another
 * account, Google sign-in with sign-out, and the sending of a crash report. For SAML the test
 * plays two parts. As the browser, it fetches the sign-in form and posts e-mail and password over
 * HttpURLConnection. As the WebView, it hands the resulting HTML to the activity's HTMLOUT script
 * object by reflection, then passes the SAML activity's result back to LoginActivity by hand.
 * Within a test the helpers run in a fixed order: openLogin gives the screen, chooseDeviceAccount
 * gives the pending request that samlScreen starts, and samlPage gives the HTML that samlScreen
 * feeds in. Each test then judges the outcome by the credentials kept in LocalStorage, or by the
 * text of the latest dialog or toast.
 */
package com.ixlanor.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.view.activity.LoginActivity;
import com.ixlanor.helpdesk.view.activity.MainActivity;
import com.ixlanor.helpdesk.view.activity.SAMLoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J3 SAML sign-in, J4 Google sign-in, J33 crash reports. */
public class SignInTest extends AppTestCase {

    /**
     * Starts MainActivity with no Intent and returns the LoginActivity it moves on to, so every
     * test begins on the login screen.
     */
    private LoginActivity openLogin() {
        return follow(start(MainActivity.class, null), LoginActivity.class);
    }

    /** Plays the browser: posts the sign-in form of the SAML page, and returns the page it ends on. */
    private String samlPage(String account, String email, String password) throws Exception {
        // The form is fetched first to check that it posts back to /saml/ plus the same account,
        // which is the path the next request posts to.
        HttpURLConnection form = (HttpURLConnection) new URL(server.getUrl() + "/saml_login/" + account).openConnection();
        assertTrue(read(form.getInputStream()).contains("action=\"/saml/" + account + "\""));
        HttpURLConnection post = (HttpURLConnection) new URL(server.getUrl() + "/saml/" + account).openConnection();
        // With output enabled and no method set, HttpURLConnection sends a POST once the body
        // below is written.
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException for an error status, so this returns only a page
        // that came back with a success status; a refused password has to show up in the page's
        // text rather than in the status.
        return read(post.getInputStream());
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read blocks until at least one byte arrives or returns -1 at the end of the stream, so
        // with a 4096-byte buffer the loop stops only at the end.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Runs SAMLoginActivity as the WebView would: the page under /saml/ finishes and its script hands over the HTML. */
    private SAMLoginActivity samlScreen(LoginActivity login, ShadowActivity.IntentForResult request, String html) throws Exception {
        // The Intent that LoginActivity asked to start for a result is started here directly,
        // because under Robolectric that request is only recorded.
        SAMLoginActivity saml = start(SAMLoginActivity.class, request.intent);
        WebView web = (WebView) saml.findViewById(R.id.webViewId);
        // The WebView must already point at the sign-in form of account acme; the account is fixed
        // here, as it is in the finished URL below.
        assertEquals(server.getUrl() + "/saml_login/acme", shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the end of the page is reported by hand with the
        // /saml/ URL that the form posts to.
        shadowOf(web).getWebViewClient().onPageFinished(web, server.getUrl() + "/saml/acme");
        // The HTML is handed over the way the page's script would do it, through the object
        // registered as HTMLOUT; the method is looked up on that object's own class and made
        // accessible, so the call works whether or not the class or method is public.
        Object script = shadowOf(web).getJavascriptInterface("HTMLOUT");
        Method process = script.getClass().getDeclaredMethod("processHtmlToGetToken", String.class);
        process.setAccessible(true);
        process.invoke(script, html);
        // The SAML activity's result code and Intent are delivered to LoginActivity by hand;
        // request.intent lets Robolectric match them to the request that LoginActivity made.
        shadowOf(login).receiveResult(request.intent, shadowOf(saml).getResultCode(), shadowOf(saml).getResultIntent());
        return saml;
    }

    private ShadowActivity.IntentForResult chooseDeviceAccount(final LoginActivity login) {
        // A com.google account with the e-mail ANN gives the account chooser a row to show; it is
        // the same e-mail the SAML tests then sign in with.
        shadowOf(AccountManager.get(context)).addAccount(new Account(ANN, "com.google"));
        press(login.findViewById(R.id.saml_sign_in_button));
        android.app.Dialog chooser = ShadowDialog.getLatestDialog();
        ListView accounts = (ListView) chooser.findViewById(R.id.dialogList);
        // The list fills only after the dialog shows, so its first row is pressed once the list
        // has a child.
        waitFor("the accounts", () -> accounts.getChildCount() > 0);
        press(accounts.getChildAt(0).findViewById(R.id.itemTitle));
        return nextForResult(login, 111);
    }

    @Test
    public void samlSignsInWithTheTokenThePageHandsOver() throws Exception {
        LoginActivity login = openLogin();
        ShadowActivity.IntentForResult request = chooseDeviceAccount(login);
        // The whole SAML path: the device account opens the SAML screen, the browser exchange
        // yields a page with a token, and samlScreen feeds that page in and returns its result to
        // the login screen.
        samlScreen(login, request, samlPage("acme", ANN, ANN_PASSWORD));
        MainActivity main = follow(login, MainActivity.class);
        waitForIncidents(main);
        assertEquals(PreferencesManager.LoginRole.SAML, LocalStorage.getInstance().getAppState().getCredentials().getLoginRole());
    }

    @Test
    public void aFailedSamlPageShowsItsError() throws Exception {
        LoginActivity login = openLogin();
        // A wrong password still gives a page, one whose answer carries an error; that text has to
        // reach a dialog, and no credentials may be kept.
        samlScreen(login, chooseDeviceAccount(login), samlPage("acme", ANN, "wrong"));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Wrong e-mail or password"));
        assertNull(LocalStorage.getInstance().getAppState().getCredentials());
    }

    @Test
    public void aSamlPageWithoutAnAnswerShowsTheGeneralError() throws Exception {
        LoginActivity login = openLogin();
        // A page that holds neither a token nor an error must lead to the general error message
        // instead.
        samlScreen(login, chooseDeviceAccount(login), "<html><body>Service unavailable</body></html>");
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Something went wrong. Please try again."));
        assertNull(LocalStorage.getInstance().getAppState().getCredentials());
    }

    @Test
    public void anotherAccountMustBeAnEmailThatTheServerKnows() {
        final LoginActivity login = openLogin();
        press(login.findViewById(R.id.saml_sign_in_button));
        press(ShadowDialog.getLatestDialog().findViewById(R.id.anotherAccountButton));
        android.app.Dialog another = ShadowDialog.getLatestDialog();
        ((EditText) another.findViewById(R.id.emailField)).setText("zed");
        press(another.findViewById(R.id.okButton));
        assertEquals("Please enter a valid e-mail address", ShadowToast.getTextOfLatestToast());

        ((EditText) another.findViewById(R.id.emailField)).setText("zed@example.com");
        press(another.findViewById(R.id.okButton));
        waitFor("the answer", () -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("This e-mail is not associated to an account"));
        assertTrue("the form is usable again", login.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void googleSignInUsesTheAccountThatComesBack() {
        LoginActivity login = openLogin();
        press(login.findViewById(R.id.sign_in_button));
        ShadowActivity.IntentForResult request = nextForResult(login, 0);
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertTrue("a result without an account only re-enables the form", login.findViewById(R.id.btnLogin).isEnabled());
        assertNull(LocalStorage.getInstance().getAppState().getCredentials());

        press(login.findViewById(R.id.sign_in_button));
        request = nextForResult(login, 0);
        // The e-mail and token travel as AccountManager extras, which are the keys the Google
        // sign-in result is read from.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, ANN).putExtra(AccountManager.KEY_AUTHTOKEN, "id-token-from-google"));
        MainActivity main = follow(login, MainActivity.class);
        waitForIncidents(main);
        assertEquals(PreferencesManager.LoginRole.googleSSO, LocalStorage.getInstance().getAppState().getCredentials().getLoginRole());

        // Signing a Google user out clears its token through Google first.
        main.getDrawer().performItemClick(null, com.ixlanor.helpdesk.presenter.api.MainPresenter.MenuSection.Signout.getOrdinal(), 0);
        follow(main, LoginActivity.class);
        // Sign-out ends asynchronously, so the test waits for its toast before it checks the
        // credentials.
        waitFor("the sign-out", () -> "You are signed out".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(LocalStorage.getInstance().getAppState().getCredentials());
    }

    @Test
    public void aReportedErrorReachesTheCrashIntakeWithItsFields() {
        // Logging an exception through ErrorHandler must send a report to the server's crash
        // intake with no further call from the test.
        ErrorHandler.getInstance().log("SignInTest", new IllegalStateException("reported on purpose"));
        // Delivery is asynchronous and the list may hold other reports, so the test searches for
        // the one carrying this exception's message until it appears.
        waitFor("the crash report", () -> server.getCrashReports().stream().anyMatch(r -> r.contains("reported on purpose")));
        String report = server.getCrashReports().stream().filter(r -> r.contains("reported on purpose")).findFirst().get();
        assertTrue(report, report.startsWith("YOUR_LOGENTRIES_TOKEN "));
        // Each field must appear as a quoted name; for example, "STACK_TRACE" must be present
        // together with its quotes.
        for (String field : new String[]{"APP_VERSION_CODE", "ANDROID_VERSION", "PHONE_MODEL", "CUSTOM_DATA", "STACK_TRACE"}) {
            assertTrue(field + " in " + report, report.contains("\"" + field + "\""));
        }
    }
}

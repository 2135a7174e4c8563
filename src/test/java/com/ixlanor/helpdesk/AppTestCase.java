/*
 * Base class that gives every Robolectric test a clean app process against a fresh stub server.
 * Before each test it clears the app's singletons and sets up the crypto provider, device id and
 * media provider the app expects. It also points the server and log URLs at a new HelpdeskServer.
 * After each test, pending requests are cancelled and the server closed. Activities started
 * through start are tracked by their controllers, so follow, background and deliver can drive
 * their lifecycle. Helpers such as waitFor, press and tab act as a user would by running the main
 * looper.
 */
package com.ixlanor.helpdesk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.manager.PubnubManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Credentials;
import com.ixlanor.helpdesk.utils.LogentriesSender;
import com.ixlanor.helpdesk.view.activity.MainActivity;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;

import media.MediaProvider;
import server.HelpdeskServer;

/**
 * Each test gets a fresh stubs/server, the app pointed at it, and the app's singletons made anew
 * (Robolectric gives each test a new Application, but keeps static fields).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {

    protected static final String ANN = "ann@example.com";
    protected static final String ANN_PASSWORD = "secret";

    protected HelpdeskServer server;
    /**
     * Only activities made through start are in this map; background and deliver throw
     * NullPointerException for any other activity.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // Runs first, so no singleton left over from a previous test reaches this one.
        newProcess();
        context = RuntimeEnvironment.getApplication();
        // Android's own provider order: its PBE ciphers come from Bouncy Castle, as the stored
        // credentials' encryption expects (the JDK's take only an 8-byte salt).
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        // The removal comes first because insertProviderAt does nothing for a provider already
        // installed; position 1 puts Bouncy Castle ahead of the JDK providers.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // A device has an id; the app salts its stored credentials with it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1c0ffee0d1ce00");
        // A device has a media provider, which the camera's file: output is scanned by; the host here lacks one.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        server = new HelpdeskServer();
        // Set before any activity starts, so every request the test makes goes to this server.
        Constants.SERVER_URL = server.getUrl();
        LogentriesSender.BASE_URL = server.getUrl() + "/logs/";
    }

    /** Drops the app's singletons, as a new process starts without them; stored preferences stay. */
    protected static void newProcess() throws Exception {
        // Each listed class must declare a static field named instance, or getDeclaredField throws
        // NoSuchFieldException.
        for (Class<?> singleton : new Class<?>[]{LocalStorage.class, PreferencesManager.class, ErrorHandler.class, PubnubManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void stopServer() {
        // Pending requests are cancelled before the server closes, so none is answered after the
        // test ends.
        LocalStorage.getInstance().cancelAllRequest();
        server.close();
    }

    /** Runs the main looper until the condition holds; Volley and AsyncTask answer on it. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, () -> "");
    }

    /** The same, saying what was seen instead when it times out. */
    protected static void waitFor(String what, BooleanSupplier condition, java.util.function.Supplier<String> seen) {
        // Ten-second budget; each round runs the queued main-looper tasks, then sleeps 10 ms so
        // background threads can post more.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what + " " + seen.get());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after success, so tasks posted along with the awaited result also run
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in as the LoginActivity does, then starts the launcher as it does, and waits for the Incidents list. */
    protected MainActivity signIn(String email, String password) {
        return signIn(email, password, null);
    }

    /** The same, with the Intent the launcher is started with. */
    protected MainActivity signIn(String email, String password, Intent intent) {
        // Stores the credentials directly in the app state rather than going through the login
        // screen.
        LocalStorage.getInstance().getAppState().setCredentials(
                new Credentials(email, password, null, PreferencesManager.LoginRole.ixlanor, "false"));
        MainActivity main = start(MainActivity.class, intent);
        waitForIncidents(main);
        return main;
    }

    protected static void waitForIncidents(final Activity main) {
        // Passes only once the list reports more than one row, counting every row the ListView
        // reports.
        waitFor("the incidents list", () -> main.findViewById(R.id.list) != null
                && ((android.widget.ListView) main.findViewById(R.id.list)).getCount() > 1);
    }

    /** Creates, starts and resumes the activity, as the system does for an Intent. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Keyed by the activity so that later helpers can find its controller.
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Starts the activity the given one started last, with its intent, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Intents for other apps (pickers, camera, Google sign-in) are answered by the tests themselves.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity();
        }
        assertTrue("no activity started by " + from, next != null);
        assertTrue("started " + next.getComponent().getClassName(), next.getComponent().getClassName().equals(type.getName()));
        T started = start(type, next);
        // A finished activity is destroyed, as the system does once the next one shows.
        if (from.isFinishing() && controllers.containsKey(from)) {
            // Paused, stopped and destroyed in that order, as the system does; untracked or
            // unfinished activities are left alone.
            controllers.remove(from).pause().stop().destroy();
        }
        return started;
    }

    /** The next activity the given one started for a result with this request code; plain starts are skipped. */
    protected static ShadowActivity.IntentForResult nextForResult(final Activity from, int requestCode) {
        // A one-element array, because the lambda can only capture an effectively final holder.
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitFor("a start for result " + requestCode, () -> {
            // Drains the recorded starts until one matches; starts with other request codes are
            // consumed and lost.
            for (ShadowActivity.IntentForResult next; found[0] == null && (next = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
                if (next.requestCode == requestCode) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Sends the activity to the background, as the home button does. */
    protected void background(Activity activity) {
        controllers.get(activity).pause().stop();
    }

    /** Hands an Intent to a running activity, as a tap on a notification does for a single-top one. */
    protected void deliver(Activity activity, Intent intent) {
        controllers.get(activity).newIntent(intent);
    }

    /** Taps the view as a user does, which needs it on screen (a scrolling parent is scrolled to it first). */
    protected static void press(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        // Asks every scrolling ancestor to bring the view's whole rectangle into sight at once
        // rather than animated.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect visible = new Rect();
        // The view counts as on screen only when it is shown and has a non-empty visible part
        // after scrolling.
        assertTrue("not on screen: " + view, view.isShown() && view.getGlobalVisibleRect(visible) && !visible.isEmpty());
        view.performClick();
    }

    /** Switches an incident's tab as a user does, through its tab strip. */
    protected static void tab(Activity incident, int page) {
        View strip = incident.findViewById(R.id.sliding_tabs);
        // Child 0 of the SlidingTabLayout is its tab strip, and the strip's child at index page is
        // that tab, which must be a TextView.
        TextView title = (TextView) ((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(page);
        assertReadable(title, strip);
        press(title);
        // The pager scrolls to the page frame by frame; the host here draws no frames, so they are run here.
        ViewPager pager = (ViewPager) incident.findViewById(R.id.pager);
        // At most 100 frames of 16 ms, about 1.6 s; the loop stops once scrollX is page times the
        // pager width, for example 1440 for page 2 on a 720 px pager.
        for (int frame = 0; frame < 100 && pager.getScrollX() != page * pager.getWidth(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            pager.computeScroll();
        }
        assertTrue("the pager shows page " + page, pager.getCurrentItem() == page && pager.getScrollX() == page * pager.getWidth());
    }

    /** Asserts the text stands out from the colour the other view paints behind it (WCAG's 4.5:1). */
    protected static void assertReadable(TextView text, View behind) {
        double fore = luminance(text.getCurrentTextColor());
        // The view behind must have a plain colour background, or this cast fails.
        double back = luminance(((ColorDrawable) behind.getBackground()).getColor());
        // WCAG contrast ratio: white on black gives (1 + 0.05) / (0 + 0.05) = 21, well above 4.5.
        assertTrue("readable: " + text.getText(), (Math.max(fore, back) + 0.05) / (Math.min(fore, back) + 0.05) >= 4.5);
    }

    private static double luminance(int color) {
        double[] weights = {0.2126, 0.7152, 0.0722};
        double sum = 0;
        for (int i = 0; i < 3; i++) {
            // For i = 0, 1 and 2 the shifts are 16, 8 and 0, reading red, green and blue; each
            // channel is linearised from sRGB before it is weighted.
            double c = ((color >> (16 - 8 * i)) & 0xFF) / 255.0;
            sum += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return sum;
    }

    /** Every visible text under the view. */
    protected static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        collect(view, result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        // A hidden or gone view drops its whole subtree, so text inside an invisible parent is
        // never listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; a view's own text is listed before its children's texts, in
        // child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), result);
            }
        }
    }
}

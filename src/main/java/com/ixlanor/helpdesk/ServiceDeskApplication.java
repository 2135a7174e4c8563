/*
 * Sets up process-wide services when the app starts. It enables ACRA crash reporting, sending
 * reports through a LogentriesSender, and creates a Google Analytics tracker, but only when
 * ErrorHandler reports release mode. It also registers itself for activity lifecycle callbacks, so
 * it can record whether an activity is resumed and report activity starts to Analytics. The static
 * instance assigned in onCreate lets other code reach this object and its event-sending method.
 */
package com.ixlanor.helpdesk;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.utils.LogentriesSender;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Silent mode sends only the listed fields and shows the user no crash dialog.
 */
@ReportsCrashes(customReportContent = { ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE }, forceCloseDialogAfterToast = false, mode = ReportingInteractionMode.SILENT, resToastText = R.string.error_crash_toast_text)
public class ServiceDeskApplication extends Application implements Application.ActivityLifecycleCallbacks {

	// Assigned in onCreate, so getInstance returns null until that has run.
	private static ServiceDeskApplication serviceDeskApplication;
	// Set true by any activity's resume and false by any pause.
	private boolean foreground;
	private Tracker mTracker;
	private static final String LogentriesToken = "YOUR_LOGENTRIES_TOKEN";

	public static ServiceDeskApplication getInstance(){
		return serviceDeskApplication;
	}

	@Override
	public void onCreate(){
		super.onCreate();

		registerActivityLifecycleCallbacks(this);

		serviceDeskApplication = this;

		// The following line triggers the initialization of ACRA
		ACRA.init(this);

		LogentriesSender sender = new LogentriesSender(getApplicationContext(), LogentriesToken);
		// Must come after ACRA.init, because the error reporter is only available once ACRA has
		// been initialised.
		ACRA.getErrorReporter().setReportSender(sender);

		settingGA();
	}

	private void settingGA(){

		// Outside release mode no tracker is created, so mTracker stays null.
		if(ErrorHandler.getInstance().isReleaseMode()){
			// Get the GoogleAnalytics singleton. Note that the SDK uses
			// the application context to avoid leaking the current context.
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

			// Set the interval for the dispatcher (in seconds).
			analytics.setLocalDispatchPeriod(1800);

			// Create tracker using our unique tracking ID.
			mTracker = analytics.newTracker("UA-XXXXXXXX-X");

			// Enable Advertising Features.
			mTracker.enableExceptionReporting(true);
			mTracker.enableAdvertisingIdCollection(true);
			mTracker.enableAutoActivityTracking(true);
			mTracker.enableAdvertisingIdCollection(true);
		}
	}

	// Reflects only the latest pause or resume callback. When one activity hands over to another,
	// the first pauses before the next resumes, so this reads false in between.
	public boolean isForeground(){
		return foreground;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	// Does nothing outside release mode. In release mode it creates the tracker lazily if needed,
	// sets the screen name on the tracker, and then sends the event hit.
	public void sendEventGoogleAnalytics(String screen, String category, String action, String label){
		if(ErrorHandler.getInstance().isReleaseMode()){
			if(mTracker == null)
				settingGA();
			mTracker.setScreenName(screen);
			mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		
	}

	@Override
	public void onActivityPaused(Activity activity) {
		this.foreground = false;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		this.foreground = true;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Report the activity start to Google Analytics
		GoogleAnalytics.getInstance(this).reportActivityStart(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {

	}
}

/*
 * Turns incoming GCM intents into user-visible notifications. Send-error and deleted-message
 * intents are only reported to ErrorHandler; a data message has its "event" JSON parsed into a
 * Notification. Nothing is posted while the app is in the foreground. Otherwise
 * prepareNotification bumps a persisted unread counter, builds a PendingIntent to MainActivity and
 * picks a large icon. sendNotification posts the notification and then completes the wakeful
 * intent, either directly or from the Volley callbacks once an avatar image has loaded.
 */
package com.ixlanor.helpdesk.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.ServiceDeskApplication;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Avatar;
import com.ixlanor.helpdesk.model.Notification;
import com.ixlanor.helpdesk.receiver.GcmBroadcastReceiver;
import com.ixlanor.helpdesk.utils.CharacterDrawable;
import com.ixlanor.helpdesk.utils.Utils;
import com.ixlanor.helpdesk.view.activity.MainActivity;

public class GcmIntentService extends IntentService {

	private static final String TAG = "GcmIntentService";
	/**
	 * One fixed id serves both the notification and its PendingIntent, so each new post replaces
	 * the previous one instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Reloaded from preferences on every message, so the field only holds the latest value; the
	 * persisted preference is the real count.
	 */
	private int mNotificationCounter = 0;
	
	/**
	 * These three keys name the extras put on the MainActivity intent.
	 */
	public static final String EVENT_OBJECT_ID = "EventObjectId";
	public static final String NOTIFICATION_COUNTER = "NotificationCounter";
	public static final String NOTIFICATION_MESSAGE = "NotificationMessage";
	
	/**
	 * Key in the GCM extras whose value is the event serialized as JSON.
	 */
	private static final String JSON_EVENT_TAG = "event";
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (extras != null && !extras.isEmpty() && messageType != null) {

			if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR)) {

				ErrorHandler.getInstance().sendReport("GCM Send error: " + extras.toString());

			} else if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_DELETED)) {

				ErrorHandler.getInstance().sendReport("GCM Deleted messages on server: " + extras.toString());

			} else if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
				
				String jsonEvent = extras.getString(JSON_EVENT_TAG);
				
				if (jsonEvent != null) {
					
					// The returned object is cast back to Notification, so deserializeJson must
					// return the instance it was called on or another Notification.
					Notification notification = (Notification) new Notification().deserializeJson(jsonEvent);
					Avatar avatar = getAvatar(notification);
					String message = notification.getMessage();
					if (message != null) { 	
						ErrorHandler.getInstance().info(TAG, "Received message: " + message);
						// In the foreground no notification is shown; only the wakeful intent is
						// completed.
						if (ServiceDeskApplication.getInstance().isForeground()) { // if app is in foreground
							GcmBroadcastReceiver.completeWakefulIntent(intent);
						} else {
							// Falls back to an empty id when the event or its subject id is
							// missing.
							String objectId = (notification.getEvent() != null && notification.getEvent().getSubject_id() != null)? 
									notification.getEvent().getSubject_id(): "";
							// The wakeful intent is completed later, inside sendNotification, once
							// the notification has been posted.
							prepareNotification(message, avatar, intent, objectId);
						}
					} else {
						GcmBroadcastReceiver.completeWakefulIntent(intent);
					}	
				}				
			}
		}
	}	

	private void prepareNotification(String message, Avatar avatar, Intent intent, String objectId) {
		
		// The count lives under "notification_unread_counter" so it survives across service
		// instances; a stored 2 becomes 3 and is written back before the notification is built.
		int previousCounter = PreferencesManager.getInstance().getPrefInt("notification_unread_counter", 0);		
		mNotificationCounter = previousCounter;
		mNotificationCounter++;
		PreferencesManager.getInstance().setPrefInt("notification_unread_counter", mNotificationCounter);
		
		Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
		
		notificationIntent.putExtra(EVENT_OBJECT_ID, objectId);
		notificationIntent.putExtra(NOTIFICATION_COUNTER, mNotificationCounter);
		notificationIntent.putExtra(NOTIFICATION_MESSAGE, message);
		
		// With SINGLE_TOP and CLEAR_TOP an existing MainActivity is reused and the activities
		// above it are cleared, so the extras arrive through onNewIntent rather than in a new
		// instance.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// FLAG_UPDATE_CURRENT with the fixed request code swaps in the newest extras on the
		// existing PendingIntent, so tapping opens the latest object id and counter.
		PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);	
		
		// Once more than one message is unread, a summary such as "You have 3 notifications"
		// replaces the text and no large icon is used.
		if (mNotificationCounter > 1) {						
			
			message = "You have " + mNotificationCounter + " notifications";
			sendNotification(message, contentIntent, intent, null);
			
		} else if (avatar != null) {
			
			// Icon order: remote avatar image, then an initials drawable in the avatar colour,
			// then the app logo.
			if (avatar.getAvatar_url() != null) { // avatar may be not specified
				loadAvatar(avatar, message, contentIntent, intent); 
			} else if (avatar.getInitials() != null && avatar.getColor() != null) {
				
				// Color.parseColor accepts forms such as "#RRGGBB" and throws
				// IllegalArgumentException on anything it cannot parse.
				Drawable drawable = new CharacterDrawable(avatar.getInitials(), Color.parseColor(avatar.getColor()));
				Bitmap bitmap = Utils.drawableToBitmap(drawable);
				sendNotification(message, contentIntent, intent, bitmap);
			} else {
				
				sendNotification(message, contentIntent, intent, Utils.drawableToBitmap(getResources().getDrawable(R.drawable.ic_logo)));				
			}
		} else {
			sendNotification(message, contentIntent, intent, Utils.drawableToBitmap(getResources().getDrawable(R.drawable.ic_logo)));
		}
	}

	/**
	 * Builds a notification with the app name as title and the message as both short and expanded
	 * text, posts it under NOTIFICATION_ID, then completes the wakeful intent; the completion must
	 * stay last because it ends the wakeful hold on this work.
	 */
	protected void sendNotification(final CharSequence message, final PendingIntent contentIntent, final Intent intent, final Bitmap largeIcon) {
		
		NotificationManager m = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);				
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.notification_icon)
		.setContentTitle(getResources().getString(R.string.app_name))
		.setStyle(new NotificationCompat.BigTextStyle()
		.bigText(message))			
		.setContentText(message).setLargeIcon(largeIcon);
		mBuilder.setColor(getResources().getColor(R.color.action_bar_background));

		mBuilder.setContentIntent(contentIntent);
		@SuppressWarnings("deprecation")
		android.app.Notification notification = mBuilder.build();			
		// Assigning rather than OR-ing replaces every flag the builder set, leaving only
		// auto-cancel, which removes the notification when tapped.
		notification.flags = android.app.Notification.FLAG_AUTO_CANCEL;
		notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);			
		m.notify(NOTIFICATION_ID, notification);

		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * The Volley request runs asynchronously, so onHandleIntent returns before it finishes; both
	 * listeners therefore call sendNotification, which completes the wakeful intent for this
	 * message.
	 */
	private void loadAvatar(final Avatar avatar, final String message, final PendingIntent contentIntent, final Intent intent) {
		
		final String finalImageUrl = avatar.getAvatar_url();
				
		Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {

			@Override
			public void onResponse(Bitmap bitmap) {
				sendNotification(message, contentIntent, intent, bitmap); 				
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				ErrorHandler.getInstance().volleyLog(TAG, error, finalImageUrl);
				// A failed avatar load still posts the notification, just without a large icon.
				sendNotification(message, contentIntent, intent, null); 
			}
		};
		// Zero max width and height mean Volley does no downscaling, and the null decode config
		// leaves Bitmap decoding at its default.
		ImageRequest request = new ImageRequest(finalImageUrl, listener, 0, 0, null, error);		
		LocalStorage.getInstance().getRequestQueue().add(request);
		
	}	

	/**
	 * Walks notification, event, initiator and avatar with null checks and returns null if any
	 * link is missing.
	 */
	private Avatar getAvatar(Notification notification) {		
		Avatar avatar = null;
		if (notification != null && notification.getEvent() != null && notification.getEvent().getInitiator() != null && 
				notification.getEvent().getInitiator().getAvatar() != null ) {
			avatar = notification.getEvent().getInitiator().getAvatar(); 				
		}
		return avatar;
	}

}

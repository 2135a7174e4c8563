/*
 * Wraps a PubNub client and GCM registration behind a lazily created singleton, so the app can
 * receive messages and push notifications on channels derived from the logged-in user.
 * Construction reads stored settings through PreferencesManager and configures the client once.
 * subscribe, unsubscribe and hereNow all target the private channel built from the current user,
 * and incoming messages are only logged. The gcm methods share the regID field: gcmRegister must
 * run first to load or obtain the registration id, and only then are channels enabled or disabled
 * for push against that id.
 */
package com.ixlanor.helpdesk.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.ixlanor.helpdesk.ServiceDeskApplication;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PubnubManager {

	protected static final String TAG = PubnubManager.class.getSimpleName();
	
	private static final String PUBLISH_KEY = "YOUR_PUBNUB_PUBLISH_KEY";
	private static final String SUBSCRIBE_KEY = "YOUR_PUBNUB_SUBSCRIBE_KEY";
	
	private static final String PUBLISH_KEY_PROD = "YOUR_PUBNUB_PUBLISH_KEY";
	private static final String SUBSCRIBE_KEY_PROD = "YOUR_PUBNUB_SUBSCRIBE_KEY";
	
	private String SECRET_KEY = "YOUR_PUBNUB_SECRET_KEY";
	private String CIPHER_KEY = "";
	private Boolean SSL = false;
	private String AUTH_KEY;
	private String UUID;
	private static final String ORIGIN = "pubsub";
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String GCM_TAG = "gcm";
	/**
	 * GCM registration id shared by all gcm methods; while it is null or empty, the push channel
	 * calls return without contacting PubNub.
	 */
	private String regID;
	
	private Pubnub mPubnub;
	private GoogleCloudMessaging mGcm;
	private Context mContext;
	public static final String REG_ID = "REG_ID";






	private static volatile PubnubManager instance;


	// Singleton. DO NOT USE CONSTRUCTOR, USE getInstance() instead.
	private PubnubManager() {
		// init runs inside the constructor, so the application and PreferencesManager must be
		// ready when getInstance is first called.
		mContext = ServiceDeskApplication.getInstance().getApplicationContext();
		init();}

	public static synchronized PubnubManager getInstance(){
		if(instance == null){
			instance = new PubnubManager();
		}
		return instance;
	}

	public Pubnub getPubnub() {
		return mPubnub;
	}

	/**
	 * Exceptions thrown while starting the subscription are logged and not rethrown; each received
	 * message is logged and then passed to notifyUser.
	 */
	public void subscribe() {
		try {
			mPubnub.subscribe(getChannel(), new Callback() {

				@Override
				public void connectCallback(String channel, Object message) {
					ErrorHandler.getInstance().log(TAG, "SUBSCRIBE : " + 
							"CONNECT on channel:" + channel
							+ " : " + message.getClass() + " : "
							+ message.toString());
				}

				@Override
				public void disconnectCallback(String channel, Object message) {
					ErrorHandler.getInstance().log(TAG, "SUBSCRIBE : "
							+ "DISCONNECT on channel:" + channel
							+ " : " + message.getClass() + " : "
							+ message.toString());
				}

				@Override
				public void successCallback(String channel, Object message) {
					ErrorHandler.getInstance().log(TAG, "SUBSCRIBE : " + channel + " : "
							+ message.getClass() + " : " + message.toString());
					notifyUser(message);
				}

				@Override
				public void errorCallback(String channel, PubnubError error) {
					ErrorHandler.getInstance().log(TAG, "SUBSCRIBE : ERROR on channel " + channel
							+ " : " + error.toString());
				}
			});
		} catch (Exception e) {
			ErrorHandler.getInstance().log(TAG, e);
		}
	}

	public void unsubscribe() {
		// Derives the channel again from the current user, so the user must still be stored for
		// the name to match the subscribed one.
		mPubnub.unsubscribe(getChannel());
	}

	/**
	 * Asks who is present on the user's private channel and only logs the reply or the error.
	 */
	public void hereNow() {
		Callback mCallback = new Callback() {

			@Override
			public void successCallback(String channel, Object message) {
				ErrorHandler.getInstance().log(TAG, message.toString());
			}

			@Override
			public void errorCallback(String channel, PubnubError error) {
				ErrorHandler.getInstance().log(TAG, error.toString());
			}
		};
		mPubnub.hereNow(getChannel(), mCallback);
	}

	/**
	 * Builds userId:salt:accountId, MD5-hashes its UTF-8 bytes and returns private. followed by
	 * the 32-character lowercase hex digest; it returns an empty string when no user is stored and
	 * null if hashing throws.
	 */
	private String getChannel() {
		
		StringBuffer channel = new StringBuffer();
		
		if(LocalStorage.getInstance().getAppState().getUser() == null){
			ErrorHandler.getInstance().log(TAG, "user is null!");
			return "";
		}
		channel.append(LocalStorage.getInstance().getAppState().getUser().getId()).append(":")
		.append(LocalStorage.getInstance().getAppState().getUser().getSalt()).append(":")
		.append(LocalStorage.getInstance().getAppState().getUser().getAccount().getId());
		
		try {
			byte[] bytesOfMessage = channel.toString().getBytes("UTF-8");
			  MessageDigest md = MessageDigest.getInstance("MD5");
			  byte[] thedigest = md.digest(bytesOfMessage);

			  StringBuffer sb = new StringBuffer();
			    for (byte b : thedigest) {
			      // Masking with 0xff and padding to two digits gives every byte two characters:
			      // byte -1 becomes 255, written ff, and byte 5 is written 05.
			      sb.append(String.format("%02x", b & 0xff));
			    }
			ErrorHandler.getInstance().info(TAG, "channel:" + sb.toString());
			
			return "private." + sb.toString();
		} catch (Exception e) {
			ErrorHandler.getInstance().log(TAG, e);
		}
		return null;
	}

	/**
	 * Hashes id:salt:incidents the same way as getChannel and enables push for room. plus the hex
	 * digest, without subscribing to it; an empty id or salt is logged and ignored.
	 */
	public void addIncidentChannel(String id, String salt){
		if(TextUtils.isEmpty(id) || TextUtils.isEmpty(salt)){
			ErrorHandler.getInstance().log(TAG, "can't add incident channel");
			return;
		}
		
		StringBuffer channel = new StringBuffer();
		channel.append(id).append(":").append(salt).append(":").append("incidents");
		try {
			byte[] bytesOfMessage = channel.toString().getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] thedigest = md.digest(bytesOfMessage);
			StringBuffer sb = new StringBuffer();
			for (byte b : thedigest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			ErrorHandler.getInstance().info(TAG, "room channel: room." + sb.toString());
			gcmAddChannel("room." + sb.toString());
		} catch (Exception e) {
			ErrorHandler.getInstance().log(TAG, e);
		}
	}
	
	/**
	 * Uses the text field when the payload is a JSONObject and toString otherwise; if text is
	 * absent, the full JSON string is kept, and the result is only logged.
	 */
	private void notifyUser(Object message) {

		Object item = message;
		String jsonString = item.toString();
		if (item instanceof JSONObject) {
			JSONObject incomingMessageJson = (JSONObject) message;

			try {
				item = incomingMessageJson
						.get("text");
				jsonString = item.toString();
			} catch (JSONException e) {
				ErrorHandler.getInstance().log(TAG, e);
			}
		} 		
		ErrorHandler.getInstance().log(TAG, "Received msg : " + jsonString);
	}

	/**
	 * Takes CIPHER_KEY, SSL and AUTH_KEY from the stored settings but passes the class constants
	 * as the publish, subscribe and secret keys; any exception is logged, and fields not yet
	 * assigned keep their previous values.
	 */
	private void init() {
		Map<String,String> credentials = getCredentials();
		
		try{

			CIPHER_KEY = credentials.get("CIPHER_KEY");
			// Only the exact string true enables SSL, and getCredentials defaults it to false.
			SSL =  "true".equals(credentials.get("SSL")) ? true : false;
			AUTH_KEY =  credentials.get("AUTH_KEY");
			// getCredentials puts no REG_ID entry, so regID is null after init until gcmRegister
			// loads it.
			regID = credentials.get(REG_ID);
			mPubnub = new Pubnub(PUBLISH_KEY, SUBSCRIBE_KEY,
					SECRET_KEY, CIPHER_KEY, SSL);
			mPubnub.setCacheBusting(false);
			mPubnub.setOrigin(ORIGIN);
			mPubnub.setAuthKey(AUTH_KEY);

			mGcm = GoogleCloudMessaging.getInstance(mContext);

		}catch(Exception e){
			ErrorHandler.getInstance().log(TAG, e);
		}
	}

	public void disconnectAndResubscribe() {
		mPubnub.disconnectAndResubscribe();
	}

	// ************************************************************************************
	// ******************************** GCM methods *****************************
	// ************************************************************************************

	public String gcmRegister() {
		// A stored REG_ID enables push on the user's channel at once; otherwise registration
		// starts in the background and enables the channel when it ends, and in that case an empty
		// string is returned, not the new id.
		regID = getRegistrationId();
		if (TextUtils.isEmpty(regID)) {
			registerInBackground();
		} else {
			gcmAddChannel(null);
		}
		return regID;
	}

	/**
	 * Creates the GCM client if init did not; an IOException from unregister is logged and
	 * swallowed.
	 */
	public void gcmUnregister(){
		try{
			if(mGcm == null){
				mGcm = GoogleCloudMessaging.getInstance(mContext);
			}
			if(mGcm != null){
				mGcm.unregister();
			}
		}catch(IOException e){
			ErrorHandler.getInstance().log(TAG, "Unregister to GCM fail!");
		}
	}

	/**
	 * Removes push from every channel tied to regID; success is silent and only errors are logged.
	 */
	public void gcmRemoveAllChannels() {
		if (TextUtils.isEmpty(regID)) {
			ErrorHandler.getInstance().log(TAG, "GCM Registration id not set. Register to GCM and try again.");
			return;
		}
		mPubnub.removeAllPushNotificationsForDeviceRegistrationId(regID, new Callback() {
			
			@Override
		    public void errorCallback(String channel, PubnubError error) {
				ErrorHandler.getInstance().log(TAG, "Unregister to GCM fail!");
		    }
			
			@Override
			public void successCallback(String channel, Object message) {
			}
		});
		
	}
	/**
	 * Disables push on one channel for regID, and both outcomes are logged.
	 */
	public void gcmRemoveChannel(String channel) {
		if (TextUtils.isEmpty(regID)) {
			ErrorHandler.getInstance().log(TAG, "GCM Registration id not set. Register to GCM and try again.");
			return;
		}
		mPubnub.disablePushNotificationsOnChannel(channel, regID, new Callback() {
            @Override
            public void successCallback(String channel, Object message) {
            	ErrorHandler.getInstance().log(TAG, "GCM REMOVE : " + message);
            }
            @Override
            public void errorCallback(String channel, PubnubError error) {
            	ErrorHandler.getInstance().log(TAG, "GCM REMOVE : " + error);
            }
        });
		
	}

	/**
	 * An empty channel falls back to the user's private channel, resolved before the regID check;
	 * without a regID the call does nothing.
	 */
	public void gcmAddChannel(String channel) {
		if (TextUtils.isEmpty(channel)) {
			channel = getChannel();
		}
		if (TextUtils.isEmpty(regID)) {
			return;
		}
		mPubnub.enablePushNotificationsOnChannel(channel, regID, new Callback() {
			@Override
			public void successCallback(String channel, Object message) {
			}

			@Override
			public void errorCallback(String channel, PubnubError error) {
				ErrorHandler.getInstance().log(TAG, "GCM ADD error : " + error);
			}
		});
	}

	/**
	 * Reads connection settings from preferences and substitutes defaults such as demo, pubsub and
	 * false when a key is unset.
	 */
	private Map<String, String> getCredentials(){

		Map<String, String> credentials = new LinkedHashMap<String, String>();
		String PUBLISH_KEY_NEW = PreferencesManager.getInstance().getPrefString("PUBLISH_KEY", "demo");
		String SUBSCRIBE_KEY_NEW = PreferencesManager.getInstance().getPrefString("SUBSCRIBE_KEY", "demo");
		String SECRET_KEY_NEW = PreferencesManager.getInstance().getPrefString("SECRET_KEY" , "demo");
		String CIPHER_KEY_NEW = PreferencesManager.getInstance().getPrefString("CIPHER_KEY" , "");
		String AUTH_KEY_NEW = PreferencesManager.getInstance().getPrefString("AUTH_KEY" , null);
		String ORIGIN_NEW = PreferencesManager.getInstance().getPrefString("ORIGIN" , "pubsub");
		String UUID_NEW = PreferencesManager.getInstance().getPrefString("UUID" , null);
		String SSL_NEW = PreferencesManager.getInstance().getPrefString("SSL" , "false");
		String SENDER_ID_NEW = PreferencesManager.getInstance().getPrefString("SENDER_ID" , null);

		credentials.put("PUBLISH_KEY", PUBLISH_KEY_NEW);
		credentials.put("SUBSCRIBE_KEY", SUBSCRIBE_KEY_NEW);
		credentials.put("SECRET_KEY", SECRET_KEY_NEW);
		credentials.put("CIPHER_KEY", CIPHER_KEY_NEW);
		credentials.put("AUTH_KEY", AUTH_KEY_NEW);
		credentials.put("ORIGIN", ORIGIN_NEW);
		credentials.put("UUID", UUID_NEW);
		credentials.put("SSL", SSL_NEW);
		credentials.put("SENDER_ID", SENDER_ID_NEW);

		return credentials;
	}


	private String getRegistrationId() {
		// A missing id comes back as an empty string, never null.
		final String registrationId = PreferencesManager.getInstance().getPrefString(REG_ID, "");
		if (registrationId.length() <= 0) {
			return "";
		}
		return registrationId;
	}

	/**
	 * Registration runs off the main thread and onPostExecute then enables push on the user's
	 * channel; if register throws, regID keeps its previous value, and gcmAddChannel returns early
	 * when that value is empty.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(mContext);
					}
					regID = mGcm.register(SENDER_ID);
					// Storing the id lets the next gcmRegister skip network registration.
					storeRegistrationId(mContext, regID);
				} catch (IOException ex) {
					ErrorHandler.getInstance().log(TAG, ex);
				}
				return "";
			}

			@Override
			protected void onPostExecute(String msg) {
				gcmAddChannel(null);
			}
		}.execute(null, null, null);
	}

	private void storeRegistrationId(Context context, String regid) {
		PreferencesManager.getInstance().setPrefString(REG_ID, regid);
	}
}

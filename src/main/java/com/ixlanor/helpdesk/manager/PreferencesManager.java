/*
 * Persists app settings in one private SharedPreferences file through a lazily created singleton
 * that is bound to the application context. The single-value setters open an editor and commit at
 * once. The Editor-taking overloads only stage changes on an editor from startBatchSets, so the
 * caller must commit or apply it. The Enc pair stores both key and value as Base64 ciphertext from
 * a password-based cipher salted with the device's ANDROID_ID. Lookups work because a fixed
 * password, salt and iteration count give the same ciphertext for the same input.
 */
package com.ixlanor.helpdesk.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings.Secure;
import android.util.Base64;

import com.ixlanor.helpdesk.ServiceDeskApplication;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PreferencesManager {

	private final String PREF_NAME = "com.ixlanor.helpdesk";
	private final String TAG = PreferencesManager.class.getSimpleName();
	private SharedPreferences sPref;
	public static final String NOTIFICATION_UNREAD_COUNTER = "notification_unread_counter";
	private Context mContext;
	
	private static volatile PreferencesManager instance;
	/**
	 * Password characters for the PBE key; encrypt and decrypt must use the same array, or stored
	 * Enc entries can no longer be read.
	 */
	private final static char[] MY_SECRET = { 'P', 'L', 'A', 'C', 'E', 'H',
		'O', 'L', 'D', 'E', 'R' };
	
	public enum LoginRole{ ixlanor, googleSSO, SAML }
	
	public enum User{username, password, timestamp, server, token, login_role, authentication}


	private PreferencesManager(Context context) {
		mContext = context; 
		sPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}	

	/**
	 * Synchronized so that concurrent first calls create only one instance; the application
	 * context is used so the singleton outlives any activity.
	 */
	public static synchronized PreferencesManager getInstance(){
		if(instance == null){
			instance = new PreferencesManager(ServiceDeskApplication.getInstance().getApplicationContext());
		}
		return instance;
	}

	/**
	 * Pass the returned editor to the Editor overloads below, then commit or apply it once;
	 * nothing is written before that.
	 */
	public Editor startBatchSets(){
		return sPref.edit();
	}

	public void setPrefString(Editor ed, final String KEY, final String VALUE){
		ed.putString(KEY, VALUE);
	}
	public void setPrefLong(Editor ed, final String KEY, final long VALUE){
		ed.putLong(KEY, VALUE);
	}
	public void setPrefBoolean(Editor ed, final String KEY, final boolean VALUE){
		ed.putBoolean(KEY, VALUE);
	}
	public void setPrefInt(Editor ed, final String KEY, final int VALUE){
		ed.putInt(KEY, VALUE);
	}

	/**
	 * commit writes synchronously on the calling thread, and its boolean result is ignored.
	 */
	public void setPrefString(final String KEY, final String VALUE){
		Editor ed = sPref.edit();
		ed.putString(KEY, VALUE);
		ed.commit();
	}

	/**
	 * Both key and value are encrypted, so the entry can only be found again through
	 * getPrefStringEnc under the same ANDROID_ID; a null VALUE is stored as the ciphertext of zero
	 * bytes.
	 */
	public void setPrefStringEnc(final String KEY, final String VALUE) {
		setPrefString(encrypt(KEY), encrypt(VALUE));
	}

	public void setPrefLong(final String KEY, final long VALUE){
		Editor ed = sPref.edit();
		ed.putLong(KEY, VALUE);
		ed.commit();
	}
	public void setPrefBoolean(final String KEY, final boolean VALUE){
		Editor ed = sPref.edit();
		ed.putBoolean(KEY, VALUE);
		ed.commit();
	}
	public void setPrefInt(final String KEY, final int VALUE){
		Editor ed = sPref.edit();
		ed.putInt(KEY, VALUE);
		ed.commit();
	}

	public int getPrefInt(final String KEY, int defaultValue){
		return sPref.getInt(KEY, defaultValue);
	}
	
	public String getPrefString(final String KEY){
		return sPref.getString(KEY, null);
	}
	public String getPrefString(final String KEY, String fallback){
		return sPref.getString(KEY, fallback);
	}

	/**
	 * Encrypts KEY again to locate the entry, which relies on encrypt being deterministic; a
	 * missing entry returns null, and a failed decrypt also returns null after logging.
	 */
	public String getPrefStringEnc(final String KEY){
		String encKey = encrypt(KEY);
		String encValue = getPrefString(encKey);
		if (encValue != null) {
			return decrypt(encValue);
		} else {
			return encValue;
		}
	}
	
	public boolean getPrefBoolean(final String KEY){
		return sPref.getBoolean(KEY, false);
	}
	public boolean getPrefBoolean(final String KEY, boolean defaut){
		return sPref.getBoolean(KEY, defaut);
	}
	/**
	 * Missing keys yield -1, so a stored -1 can't be told apart from an absent key.
	 */
	public long getPrefLong(final String KEY){
		return sPref.getLong(KEY, -1);
	}

	public int getPrefInt(final String KEY){
		return sPref.getInt(KEY, -1);
	}

	public void remove(final String KEY){
		Editor ed = sPref.edit();
		ed.remove(KEY);
		ed.commit();
	}


	/**
	 * Derives a DES key from MY_SECRET with the ANDROID_ID salt and 20 iterations, encrypts the
	 * UTF-8 bytes and Base64-encodes the result; any failure is logged and null is returned.
	 */
	private String encrypt(String strToEncrypt) {
        try {
        	// A null input is encrypted as zero bytes, so it reads back as an empty string rather
        	// than null.
        	byte[] bytes = strToEncrypt != null ? strToEncrypt.getBytes("UTF-8") : new byte[0];
        	PBEKeySpec keySpec = new PBEKeySpec(MY_SECRET);
 
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFac.generateSecret(keySpec);
 
            // ***** Use a unique salt for each android device
            String uniqueID = Secure.getString(mContext.getContentResolver(),
                    Secure.ANDROID_ID);
 
            // Because the salt comes from ANDROID_ID, ciphertext written under one ANDROID_ID is
            // neither found nor decrypted under another.
            byte[] salt = uniqueID.getBytes("UTF-8");
 
            PBEParameterSpec pbeps = new PBEParameterSpec(salt, 20);
 
            Cipher desCipher = Cipher.getInstance("PBEWithMD5AndDES");
 
            desCipher.init(Cipher.ENCRYPT_MODE, key, pbeps);
 
     
            // NO_WRAP keeps the output on one line and must match the NO_WRAP decode in decrypt.
            String encryptedStr = new String(Base64.encode(desCipher.doFinal(bytes), Base64.NO_WRAP), "UTF-8");
    		return encryptedStr;
     
        } catch (Exception e) {
        	ErrorHandler.getInstance().log(TAG, e);
			return null;
        }
	}
 
 
	/**
	 * Mirrors encrypt and needs the same password, salt and iteration count; a mismatch throws
	 * during doFinal, which lands in the catch and yields null.
	 */
	private String decrypt(String encryptedStr) {
        try {
        	byte[] bytes = encryptedStr != null ? Base64.decode(encryptedStr, Base64.NO_WRAP) : new byte[0];
            PBEKeySpec keySpec = new PBEKeySpec(MY_SECRET);
 
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFac.generateSecret(keySpec);
 
            // ***** Use a unique salt for each android device
            String uniqueID = Secure.getString(mContext.getContentResolver(),
                    Secure.ANDROID_ID);
 
            byte[] salt = uniqueID.getBytes("UTF-8");
            PBEParameterSpec pbeps = new PBEParameterSpec(salt, 20);
 
            Cipher desCipher = Cipher.getInstance("PBEWithMD5AndDES");
            desCipher.init(Cipher.DECRYPT_MODE, key, pbeps);
            String decryptedStr = new String(desCipher.doFinal(bytes), "UTF-8");
    		return decryptedStr;
 
        } catch (Exception e) {
        	ErrorHandler.getInstance().log(TAG, e);
			return null;
        }
	}
	
	
	
}

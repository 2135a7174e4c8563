/*
 * Handles any broadcast it is registered for by telling the shared PubnubManager to disconnect and
 * subscribe again, ignoring the intent's contents.
 */
package com.ixlanor.helpdesk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlanor.helpdesk.manager.PubnubManager;

public class PubnubBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PubnubManager.getInstance().disconnectAndResubscribe();
	}

}

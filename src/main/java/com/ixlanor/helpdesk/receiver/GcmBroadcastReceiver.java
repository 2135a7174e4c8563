/*
 * Points the received intent at GcmIntentService in this package and starts it as a wakeful
 * service, then marks the broadcast as handled.
 */
package com.ixlanor.helpdesk.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.ixlanor.helpdesk.service.GcmIntentService;

/**
 * Receives a GCM message and hands it to GcmIntentService, holding a wake lock until the service
 * completes it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // setComponent changes the received intent itself, so its extras reach the service
        // unchanged. The service must release the wake lock through completeWakefulIntent.
        startWakefulService(context, intent.setComponent(service));
        // Reports success to the sender of an ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}

package com.jalrenia.amobile.logic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Forwards every received intent to SmsIntentService and holds a wake lock until the service calls
 * completeWakefulIntent.
 */
public class SmsReceiver extends WakefulBroadcastReceiver {

    @Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that IntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(), SmsIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));			
		setResultCode(Activity.RESULT_OK);			
	}	
}

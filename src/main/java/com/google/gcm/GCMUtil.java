/*
 * Sends the GCM REGISTER request to the Google services framework package and returns before any
 * result exists. The registration id or the error arrives later as a REGISTRATION broadcast, which
 * GCMReceiver handles.
 */
package com.google.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.selmerex.gameessential.GEAndroidConfig;

/**
 * Asks Google Cloud Messaging for a registration id for GEAndroidConfig.SENDER_ID. The answer comes
 * as a REGISTRATION broadcast to GCMReceiver.
 */
public class GCMUtil {
	public static void registerGCM(Context context) {
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTER");
		registration.setPackage("com.google.android.gsf");
		// The app extra tells GCM which application asks.
		registration.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		registration.putExtra("sender", GEAndroidConfig.SENDER_ID);
		context.startService(registration);
	}
}

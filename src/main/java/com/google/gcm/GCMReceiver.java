/*
 * Handles the two GCM broadcasts this app gets. A REGISTRATION broadcast that carries a
 * registration id starts a background thread, which POSTs the id with the game's API fields to
 * GEAndroidConfig.API_GCM; an error extra is only logged. A RECEIVE broadcast posts a notification
 * whose title and text come from the title and msg extras, and tapping it starts
 * GEAndroidConfig.mainClass. The two paths share no state.
 */
package com.google.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selmerex.gameessential.GEAndroidConfig;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Receives GCM's broadcasts: a registration id is sent to the game's push server, and a pushed
 * message is shown as a notification that opens the game.
 */
public class GCMReceiver extends BroadcastReceiver {
	/**
	 * Serves both as the notification id and as the PendingIntent request code. A new push
	 * therefore replaces the earlier notification instead of stacking, and FLAG_UPDATE_CURRENT
	 * refreshes the same pending intent.
	 */
	static final int PUSH_NOTIFICATION_ID = 2000;

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			final String registrationId = intent.getStringExtra("registration_id");
			// The error extra is checked first, so a broadcast with an error is only logged and
			// nothing is sent, whatever registration_id holds.
			if (intent.getStringExtra("error") != null) {
				Log.d("Server Push", "Registration failed: " + intent.getStringExtra("error"));
			} else if (registrationId != null) {
				// The network call runs on a new thread because onReceive runs on the main thread,
				// where Android forbids network I/O.
				new Thread(new Runnable() {
					@Override
					public void run() {
						sendRegistration(registrationId);
					}
				}).start();
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			Intent gameIntent = new Intent(context, GEAndroidConfig.mainClass);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(GEAndroidConfig.ICON_DRAWABLE)
					.setContentTitle(intent.getStringExtra("title"))
					.setContentText(intent.getStringExtra("msg"))
					.setContentIntent(PendingIntent.getActivity(context, PUSH_NOTIFICATION_ID, gameIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(PUSH_NOTIFICATION_ID, builder.build());
		}
	}

	/** One HTTP POST of form fields to GEAndroidConfig.API_GCM. */
	private static void sendRegistration(String registrationId) {
		try {
			// Each value is URL-encoded as UTF-8 so that an &, = or space inside a value cannot
			// split the form into extra fields.
			String form = "registration_id=" + URLEncoder.encode(registrationId, "UTF-8")
					+ "&user=" + URLEncoder.encode(GEAndroidConfig.API_USER, "UTF-8")
					+ "&pass=" + URLEncoder.encode(GEAndroidConfig.API_PASS, "UTF-8")
					+ "&lang=" + URLEncoder.encode(GEAndroidConfig.LANG, "UTF-8")
					+ "&action=" + URLEncoder.encode(GEAndroidConfig.ACTION_GCM, "UTF-8")
					+ "&player_id=" + URLEncoder.encode(GEAndroidConfig.PLAYER_ID, "UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(GEAndroidConfig.API_GCM).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			// getResponseCode waits for the server's answer. Its code is only logged, so a
			// rejected registration is not retried.
			Log.d("Server Push", "Registered with the push server: " + connection.getResponseCode());
			connection.disconnect();
		} catch (Exception e) {
			// A failure in encoding, connecting or writing ends here and is only logged; nothing
			// is retried.
			Log.d("Server Push", "Failed to reach the push server: " + e);
		}
	}
}

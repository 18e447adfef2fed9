/*
 * Calls the bridge's static methods with a running DragonMage, the way native code calls them, and
 * checks their effects through Android's shadows: views, alarms, notifications, settings, started
 * intents and the process. Bridge calls that change views or leave the app post to the main
 * thread, so those checks follow an idle of the main looper. The string checks need no game.
 */
package com.selmerex.gameessential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.selmerex.Engine;
import com.selmerex.dragonmage.DragonMage;
import com.selmerex.dragonmage.R;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** The bridge's static entry points, called as native code calls them. */
@RunWith(RobolectricTestRunner.class)
public class GEAndroidBridgeTest {
	@Test
	public void keepScreenOnReachesTheContentView() {
		DragonMage game = Engine.startGame();
		// The call posts to the main thread, so the flag is visible only after the idle.
		GEAndroidBridge.deviceKeepScreenOn(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.findViewById(android.R.id.content).getKeepScreenOn());
		GEAndroidBridge.deviceKeepScreenOn(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(game.findViewById(android.R.id.content).getKeepScreenOn());
	}

	@Test
	public void staminaReminderIsOneAlarmThatPostsTheNotification() throws Exception {
		DragonMage game = Engine.startGame();
		AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		// The reminder is expected 15 minutes after the given seconds; for 3600 that is 3600 + 900
		// = 4500 s from now.
		long expected = System.currentTimeMillis() + (3600 + 15 * 60) * 1000L;

		GEAndroidBridge.setLocalPushWithFullSPRequiredSecond(3600);
		// Called twice to show that a second call replaces the first alarm instead of adding
		// another.
		GEAndroidBridge.setLocalPushWithFullSPRequiredSecond(3600);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The 5 s tolerance covers the time between computing expected and scheduling the alarm.
		assertEquals(expected, alarm.getTriggerAtMs(), 5000);

		// Firing the alarm's pending intent by hand runs what the system would run at the trigger
		// time.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The reminder notification uses id 1000, which is distinct from the push id 2000 in
		// GCMReceiver.
		Notification notification = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
		assertEquals("龍之魔法陣", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("耐力全滿，來繼續冒險之旅吧！", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.icon, notification.icon);

		// Zero seconds cancels the pending reminder and leaves no alarm.
		GEAndroidBridge.setLocalPushWithFullSPRequiredSecond(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void deviceAndAppFacts() {
		DragonMage game = Engine.startGame();
		// The spaces and lower case in the ANDROID_ID show that getAndroidUDID trims it and
		// upper-cases it.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, " 9af3 ");
		// The locale and time zone defaults are global to the JVM, and the next assertions expect
		// getCountryCode and getTimeZoneID to read them.
		Locale.setDefault(Locale.TAIWAN);
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));

		// The suffix is appended to a v-prefixed version name, while getAppVersionNumOnly returns
		// the bare name.
		assertEquals("v1.0.0_R", GEAndroidBridge.getAppVersion("_R"));
		assertEquals("1.0.0", GEAndroidBridge.getAppVersionNumOnly());
		assertEquals("9AF3", GEAndroidBridge.getAndroidUDID());
		assertEquals("TW", GEAndroidBridge.getCountryCode());
		assertEquals("Asia/Taipei", GEAndroidBridge.getTimeZoneID());
		assertTrue(GEAndroidBridge.isAppInstalled("com.selmerex.dragonmage"));
		assertFalse(GEAndroidBridge.isAppInstalled("com.example.missing"));
		assertFalse(GEAndroidBridge.isJailBroken());
		GEAndroidBridge.LogMemoryUsage();
		// LogMemoryUsage writes under the Debug tag; only the start of the message is checked
		// because the numbers vary.
		assertTrue(ShadowLog.getLogsForTag("Debug").get(0).msg.startsWith("Memory is max "));
	}

	@Test
	public void opensAddressesAppsAndTheFacebookPage() {
		DragonMage game = Engine.startGame();
		GEAndroidBridge.openURL("https://example.com/event");
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/event", started.getDataString());
		// A market: address is passed through unchanged as the intent's data.
		GEAndroidBridge.openURLWithAddressStr("market://details?id=com.selmerex.dragonmage");
		assertEquals("market://details?id=com.selmerex.dragonmage", shadowOf(game).getNextStartedActivity().getDataString());

		GEAndroidBridge.openApp("com.selmerex.dragonmage");
		// Opening the game's own package starts its launch activity, DragonMage.
		assertEquals(DragonMage.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

		// Without the Facebook app installed, the call returns false and starts nothing.
		assertFalse(GEAndroidBridge.openFacebookPage("fb://page/123"));
		assertNull(shadowOf(game).getNextStartedActivity());
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		// Installing a package named com.facebook.katana makes the same call start the page.
		shadowOf(game.getPackageManager()).installPackage(facebook);
		assertTrue(GEAndroidBridge.openFacebookPage("fb://page/123"));
		assertEquals("fb://page/123", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void punctuationAndEmojiChecks() {
		// Letters, digits and spaces are not punctuation, while ! and % are.
		assertFalse(GEAndroidBridge.stringContainsPunc("Dragon Mage 2"));
		assertTrue(GEAndroidBridge.stringContainsPunc("mage!"));
		assertTrue(GEAndroidBridge.stringContainsPunc("%"));
		assertFalse(GEAndroidBridge.stringContainsEmoji("龍之魔法陣"));
		// A surrogate pair and a single symbol character both count as emoji, while the CJK text
		// in the line above does not.
		assertTrue(GEAndroidBridge.stringContainsEmoji("hi \uD83D\uDE00"));
		assertTrue(GEAndroidBridge.stringContainsEmoji("\u2600"));
	}

	@Test
	public void leavingGoesHomeOrEndsTheProcess() {
		DragonMage game = Engine.startGame();
		GEAndroidBridge.appToBackground();
		shadowOf(Looper.getMainLooper()).idle();
		Intent home = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

		// quitApp kills the process. Under Robolectric the kill is only recorded, so the test goes
		// on to check it.
		GEAndroidBridge.quitApp();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}

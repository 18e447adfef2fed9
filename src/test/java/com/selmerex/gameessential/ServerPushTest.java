/*
 * Exercises GEAndroidBridge.registerServerPush and the game's push receiver under Robolectric,
 * with the test sending GCM's broadcasts itself. The first test points the bridge at a local
 * PushServer and reads the REGISTER service intent it starts. It then broadcasts an error followed
 * by a registration id, and reads the form fields the server received. The second test broadcasts
 * a message and checks the notification it raises and the activity that notification opens.
 */
package com.selmerex.gameessential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selmerex.Engine;
import com.selmerex.dragonmage.DragonMage;
import com.selmerex.dragonmage.R;
import com.selmerex.pushserver.PushServer;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** registerServerPush as native code calls it; the test plays GCM's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ServerPushTest {
	/**
	 * GCM's broadcasts carry the app's package as their category, and these intents copy that.
	 */
	static Intent gcm(String action) {
		return new Intent(action).addCategory("com.selmerex.dragonmage");
	}

	@Test
	public void registrationIdGoesToThePushServerAndAnErrorSendsNothing() throws Exception {
		PushServer server = new PushServer();
		DragonMage game = Engine.startGame();
		// Clears the billing bind, so the next started service is the one registerServerPush
		// starts.
		shadowOf(game).clearStartedServices(); // the billing bind
		// The assertions below show how the arguments are used. "123456789" becomes the REGISTER
		// intent's sender, and the rest reach the server as user, pass, lang, action and
		// player_id.
		GEAndroidBridge.registerServerPush(server.url(), "dm_user", "dm_pass", "zh_TW", "123456789", "register", "player-42");
		shadowOf(Looper.getMainLooper()).idle();
		Intent register = shadowOf(game).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("123456789", register.getStringExtra("sender"));

		// The error is broadcast first; the assertNull at the end proves that it posted nothing.
		game.sendBroadcast(gcm("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		game.sendBroadcast(gcm("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91-device"));
		shadowOf(Looper.getMainLooper()).idle();
		// The POST arrives on the server's own thread, so the test waits up to five seconds
		// instead of reading the queue at once.
		Map<String, String> fields = server.registrations.poll(5, TimeUnit.SECONDS);
		server.stop();
		assertEquals("APA91-device", fields.get("registration_id"));
		assertEquals("dm_user", fields.get("user"));
		assertEquals("dm_pass", fields.get("pass"));
		assertEquals("zh_TW", fields.get("lang"));
		assertEquals("register", fields.get("action"));
		assertEquals("player-42", fields.get("player_id"));
		// Exactly one registration was posted, the one that carried the registration id.
		assertNull(server.registrations.poll());
	}

	@Test
	public void pushedMessageShowsAsANotificationThatOpensTheGame() {
		DragonMage game = Engine.startGame();
		// The title and msg extras become the notification's title and text.
		game.sendBroadcast(gcm("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "龍之魔法陣").putExtra("msg", "活動開始！"));
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(R.drawable.icon, notification.icon);
		assertEquals("龍之魔法陣", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("活動開始！", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's content intent targets DragonMage, so tapping it opens the game.
		assertEquals(DragonMage.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}

/*
 * Drives FacebookManagerImpAndroid.callGraphAPI through the real Facebook SDK under Robolectric.
 * ShadowNativeGraph replaces the native didGraphAPIResponse and records each call as a list of
 * result code, access token and response text, so each test can check that exactly the expected
 * answers arrive. Sessions are set up with the SDK's own calls, the login screen is answered
 * through onActivityResult, and Engine.until waits for answers that come from background threads.
 * The @Before method clears the recorder, the game and the active session so that no state crosses
 * from one test to the next.
 */
package com.selmerex.facebookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.selmerex.Engine;
import com.selmerex.dragonmage.DragonMage;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** callGraphAPI as native code calls it, through the real Facebook SDK with no login screen or servers here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookManagerTest.ShadowNativeGraph.class)
public class FacebookManagerTest {
	/** Records what reaches didGraphAPIResponse. */
	@Implements(FacebookManagerImpAndroid.class)
	public static class ShadowNativeGraph {
		/**
		 * A copy-on-write list, so adds from request threads and reads from the test thread need
		 * no locking. It is static, so it is cleared before each test.
		 */
		static final List<List<String>> responses = new CopyOnWriteArrayList<List<String>>();

		@Implementation
		protected static void didGraphAPIResponse(String resultCode, String accessToken, String responseText) {
			responses.add(Arrays.asList(resultCode, accessToken, responseText));
		}
	}

	/** A slow network for the game's "me" request: it waits for the test to let it through, then goes on as the SDK's own. */
	@Implements(Request.class)
	public static class ShadowSlowNetwork {
		/**
		 * waiting is released when the held request starts, through is released by the test to let
		 * it proceed, and answered is released once the SDK's own request has returned. All three
		 * start with zero permits, so each acquire blocks until its matching release.
		 */
		static final Semaphore waiting = new Semaphore(0), through = new Semaphore(0), answered = new Semaphore(0);
		@RealObject
		Request request;

		@Implementation
		protected Response executeAndWait() {
			// Only the "me" graph path is held; every other request goes straight to the SDK's own
			// method.
			if (!"me".equals(request.getGraphPath())) {
				// The @Direct reflector calls the SDK's own executeAndWait and skips this shadow,
				// so there is no recursion.
				return reflector(RequestReflector.class, request).executeAndWait();
			}
			waiting.release();
			// a blocked socket read does not end when the task is cancelled
			through.acquireUninterruptibly();
			Response response = reflector(RequestReflector.class, request).executeAndWait();
			answered.release();
			return response;
		}

		@ForType(Request.class)
		interface RequestReflector {
			@Direct
			Response executeAndWait();
		}
	}

	@Before
	public void noUserYet() {
		ShadowNativeGraph.responses.clear();
		Engine.endGame();
		// A session left active by an earlier test would otherwise let callGraphAPI skip the login
		// screen.
		Session.setActiveSession(null);
	}

	/**
	 * Plays the user who signed in earlier, with the SDK's own call, before the game starts: the
	 * game's session callback must not hear of it before callGraphAPI sets its state.
	 */
	static void signedIn(String... permissions) {
		// Only the listed permissions are granted, so a call that asks for more must open the
		// login screen.
		AccessToken token = AccessToken.createFromExistingAccessToken("user-token", null, null, null, Arrays.asList(permissions));
		Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), token, null);
		// Idled so the session has finished opening before the game starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the Facebook login screen that was started for result as the user who closes it. */
	static void loginScreenCancelled(DragonMage game) {
		shadowOf(Looper.getMainLooper()).idle();
		// This yields null when nothing was started for result, and reading intent on it then
		// throws, so a missing login screen fails the test.
		IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
		// A null data intent with RESULT_CANCELED is what a closed login screen returns.
		game.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void withNoSessionTheLoginScreenOpensAndItsCancelIsReportedOnce() throws Exception {
		DragonMage game = Engine.startGame();
		FacebookManagerImpAndroid.callGraphAPI("me", new String[] { "public_profile" });
		loginScreenCancelled(game);
		// The answer arrives off the main thread, so until keeps idling the looper while it waits.
		// The idle that follows runs any duplicate report, so the single-entry check can catch it.
		Engine.until(() -> !ShadowNativeGraph.responses.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one entry is expected: code 4003 with an empty token and empty text.
		assertEquals(Arrays.asList(Arrays.asList("4003", "", "")), ShadowNativeGraph.responses);
	}

	@Test
	public void signedInTheGraphCallIsMadeAndItsFailureReportedOnce() throws Exception {
		signedIn("public_profile");
		Engine.startGame();
		FacebookManagerImpAndroid.callGraphAPI("me", new String[] { "public_profile" });
		Engine.until(() -> !ShadowNativeGraph.responses.isEmpty());
		// the request fails here (the JDK's HttpURLConnection refuses the SDK's GET); the cancelled timeout task must not report when its time is up
		Thread.sleep(FacebookManagerImpAndroid.REQUEST_TIMEOUT + 500);
		shadowOf(Looper.getMainLooper()).idle();
		// The single report carries the session's token even though the request failed.
		assertEquals(Arrays.asList(Arrays.asList("4008", "user-token", "")), ShadowNativeGraph.responses);
	}

	@Test
	public void aMissingPermissionIsAskedForAndItsRefusalReported() throws Exception {
		signedIn("public_profile");
		DragonMage game = Engine.startGame();
		FacebookManagerImpAndroid.callGraphAPI("me", new String[] { "public_profile", "user_friends" });
		loginScreenCancelled(game);
		Engine.until(() -> !ShadowNativeGraph.responses.isEmpty());
		// Only the first entry is checked here, so a later report does not fail this test.
		assertEquals(Arrays.asList("4005", "user-token", ""), ShadowNativeGraph.responses.get(0));
	}

	/**
	 * The slow Request shadow applies to this test alone, and com.facebook must be instrumented
	 * for a shadow of an SDK class to take effect.
	 */
	@Test
	@Config(shadows = ShadowSlowNetwork.class, instrumentedPackages = "com.facebook")
	public void aRequestStillWaitingOnTheNetworkDoesNotEndTheNextCall() throws Exception {
		signedIn("public_profile");
		DragonMage game = Engine.startGame();
		FacebookManagerImpAndroid.callGraphAPI("me", new String[] { "public_profile" });
		// Waits until the first call's request is blocked inside executeAndWait, so the second
		// call is made while the first is still in flight.
		assertTrue(ShadowSlowNetwork.waiting.tryAcquire(5, TimeUnit.SECONDS));
		FacebookManagerImpAndroid.callGraphAPI("me", new String[] { "public_profile", "user_friends" });
		// the first request fails while the second call waits for the user's answer
		ShadowSlowNetwork.through.release();
		// Waits until the first request has returned, so its failure has been handled before the
		// login screen is answered.
		assertTrue(ShadowSlowNetwork.answered.tryAcquire(5, TimeUnit.SECONDS));
		loginScreenCancelled(game);
		Engine.until(() -> !ShadowNativeGraph.responses.isEmpty());
		// Only the second call's refusal is reported; the first request's failure must add no
		// entry.
		assertEquals(Arrays.asList(Arrays.asList("4005", "user-token", "")), ShadowNativeGraph.responses);
	}

	@Test
	public void logoutClosesTheSessionAndActivateAppReachesTheSdk() {
		signedIn("public_profile");
		Engine.startGame();
		// activateApp is checked only for not throwing.
		FacebookManagerImpAndroid.activateApp();
		FacebookManagerImpAndroid.logout();
		// logout closes the active session instead of removing it, and the closed session's token
		// is empty.
		assertTrue(Session.getActiveSession().isClosed());
		assertEquals("", Session.getActiveSession().getAccessToken());
	}
}

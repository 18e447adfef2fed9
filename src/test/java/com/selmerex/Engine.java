/*
 * Shared helpers for the Robolectric tests. startGame tears down the previous test's activity and
 * billing binding, then creates DragonMage through its full lifecycle. playStore makes the billing
 * bind intent resolve to a PlayBillingService. until pumps the main looper while waiting on
 * background threads. running holds the one live activity between calls, so tests must start games
 * only through startGame.
 */
package com.selmerex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.selmerex.dragonmage.DragonMage;
import com.selmerex.gameessential.GEAndroidBridge;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays Android's and the engine's parts for the tests. */
public final class Engine {
	/**
	 * The game started last. endGame destroys it and resets this field to null.
	 */
	private static ActivityController<DragonMage> running;

	/**
	 * Launches DragonMage as Android does, after the earlier test's game has ended and the bridge's
	 * static helper is reset with its own unbind.
	 */
	public static DragonMage startGame() {
		endGame();
		// Runs before setup so that the new activity does not find the previous test's billing
		// helper.
		new GEAndroidBridge().unbindInAppBilling();
		// setup drives create, start, postCreate, resume and visible, so the activity is ready
		// when it is returned.
		running = Robolectric.buildActivity(DragonMage.class).setup();
		return running.get();
	}

	/** Ends the earlier test's game: the Facebook SDK's broadcast receivers would outlive it. */
	public static void endGame() {
		if (running != null) {
			running.pause().stop().destroy();
			running = null;
		}
	}

	/** Registers the Play Store's billing stand-in for the billing bind, as a phone with the Play Store has it. */
	public static PlayBillingService playStore() {
		Application app = RuntimeEnvironment.getApplication();
		PlayBillingService store = new PlayBillingService(app);
		// The intent must match the one IabHelper.startSetup binds with, both action and package,
		// or store does not answer the bind.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		return store;
	}

	/** Runs the main looper until the condition holds, as native code waits for an answer; five seconds at most. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// the clock here is the looper's, which stands still, so the 10 ms naps are counted
		for (int naps = 0; naps < 500; naps++, Thread.sleep(10)) {
			// idle runs the tasks posted so far, such as listener calls posted from worker
			// threads, before each check of the condition.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("no answer in five seconds");
	}
}

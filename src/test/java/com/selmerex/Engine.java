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

/** Plays Android's and the engine's parts for the tests. */
public final class Engine {
	/** Launches DragonMage as Android does; the bridge's static helper is reset first, with its own unbind. */
	public static DragonMage startGame() {
		new GEAndroidBridge().unbindInAppBilling();
		return Robolectric.buildActivity(DragonMage.class).setup().get();
	}

	/** Registers the Play Store's billing stand-in for the billing bind, as a phone with the Play Store has it. */
	public static PlayBillingService playStore() {
		Application app = RuntimeEnvironment.getApplication();
		PlayBillingService store = new PlayBillingService(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		return store;
	}

	/** Runs the main looper until the condition holds, as native code waits for an answer; five seconds at most. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("no answer in five seconds");
	}
}

/*
 * Runs startup as a manual check with Android's log sent to standard output. The Play Store's
 * billing service is registered before the game starts so the game's billing setup can bind, and
 * the activity handed to native code is printed.
 */
package com.selmerex.dragonmage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selmerex.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as Android would, on a phone with the Play Store: `mvn -B test -Dtest=StartGame`.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() {
		ShadowLog.stream = System.out;
		Engine.playStore();
		Engine.startGame();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Native code gets the activity " + DragonMage.getJavaActivity());
	}
}

/*
 * Robolectric tests of the DragonMage activity: its view tree after start, the web overlay driven
 * through its display, load and remove calls, and the handling of volume keys. The overlay calls
 * take effect only once the main looper is idled, so each check follows an idle. Each test starts
 * its own game through Engine.startGame.
 */
package com.selmerex.dragonmage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.selmerex.Engine;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DragonMageTest {
	@Test
	public void startsWithTheGlViewAndTheOverlayAboveIt() {
		DragonMage game = Engine.startGame();
		// Idled so that work the activity posts during start has run before the view tree is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertSame(game, DragonMage.getJavaActivity());
		ViewGroup content = game.findViewById(android.R.id.content);
		// The order matters: index 0 is the GL view and index 1 is the overlay drawn above it.
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertTrue(content.getChildAt(1) instanceof LinearLayout);
	}

	@Test
	public void webOverlayShowsLoadsAndGoes() {
		DragonMage game = Engine.startGame();
		// The overlay is the content view's second child, as the first test checks.
		LinearLayout overlay = (LinearLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(1);

		game.displayWebView(10, 20, 300, 200);
		game.loadHTMLString("<b>news</b>");
		// Both calls post their work, so one idle applies them in order: first the view is added
		// with its layout, then the HTML is loaded.
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = (WebView) overlay.getChildAt(0);
		// Position and size arrive as margins and layout size: x 10 and y 20 become the left and
		// top margins, and 300 by 200 become the width and height.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) web.getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals(300, params.width);
		assertEquals(200, params.height);
		assertEquals("<b>news</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);

		// updateURL and loadFile both end in loadUrl on the same WebView, so each one is checked
		// as the last loaded URL.
		game.updateURL("https://example.com/notice");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://example.com/notice", shadowOf(web).getLastLoadedUrl());
		game.loadFile("file:///android_asset/help.html");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());

		game.removeWebView();
		shadowOf(Looper.getMainLooper()).idle();
		// After removal the overlay is left with no children.
		assertEquals(0, overlay.getChildCount());
	}

	@Test
	public void onlyVolumeKeysAreTakenAndMoveTheMusicVolume() {
		DragonMage game = Engine.startGame();
		AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
		// Starts at 5 so that one step up and one step down both stay within the stream's range,
		// each moving by exactly one.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Any other key returns false, which leaves it to the default key handling.
		assertFalse(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}
}

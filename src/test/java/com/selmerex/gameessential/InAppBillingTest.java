/*
 * Tests in-app billing through GEAndroidBridge's static entry points under Robolectric, checking
 * only what reaches the bridge's native receivers. A shadow replaces those receivers and records
 * each call as a string in one static list, which is emptied before every test. The tests start
 * the game and idle the main looper before calling the bridge, so the billing setup has run first.
 * Price lookups are awaited with Engine.until. Purchase results are fed in through
 * onActivityResult and checked right after.
 */
package com.selmerex.gameessential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.selmerex.Engine;
import com.selmerex.dragonmage.DragonMage;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLog;

/** Billing through the bridge's entry points, with the Play Store's billing stand-in behind the bind. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InAppBillingTest.ShadowNativeBilling.class)
public class InAppBillingTest {
	/** Records what reaches the bridge's native receivers. */
	@Implements(GEAndroidBridge.class)
	public static class ShadowNativeBilling {
		/**
		 * A CopyOnWriteArrayList lets Engine.until poll the list while a receiver may be adding to
		 * it on another thread. Being static, it outlives each test, so clearCalls must empty it.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<String>();

		@Implementation
		protected static void inAppPurchaseDidSuccess(String productID, String originalJson, String signature) {
			// Only the product id is kept, so assertions cannot tell purchases apart by
			// originalJson or signature.
			calls.add("inAppPurchaseDidSuccess " + productID);
		}

		@Implementation
		protected static void inAppPurchaseDidFail() {
			calls.add("inAppPurchaseDidFail");
		}

		@Implementation
		protected static void getPurchaseListSuccessWithInfo(String[] productInfos) {
			// Arrays.toString gives the "[NT$150, NT$30]" form that the assertions compare
			// against.
			calls.add("getPurchaseListSuccessWithInfo " + Arrays.toString(productInfos));
		}
	}

	@Before
	public void clearCalls() {
		ShadowNativeBilling.calls.clear();
	}

	@Test
	public void pricesReachNativeInTheOrderAsked() throws Exception {
		PlayBillingService store = Engine.playStore();
		store.list("gem_small", "NT$30");
		store.list("gem_large", "NT$150");
		Engine.startGame();
		// Runs what startGame posted to the main looper, so setup is done before the bridge is
		// asked for prices.
		shadowOf(Looper.getMainLooper()).idle();

		// The request order is the reverse of the listing order: gem_small was listed first, then
		// gem_large. The expected "[NT$150, NT$30]" shows that the answer follows the request and
		// not the catalogue.
		GEAndroidBridge.getProductInfoWithProductIDs(new String[] { "gem_large", "gem_small" });
		Engine.until(() -> !ShadowNativeBilling.calls.isEmpty());
		assertEquals(Arrays.asList("getPurchaseListSuccessWithInfo [NT$150, NT$30]"), ShadowNativeBilling.calls);
	}

	@Test
	public void unpaidOrUnverifiedPurchasesFail() throws Exception {
		PlayBillingService store = Engine.playStore();
		store.list("gem_small", "NT$30");
		DragonMage game = Engine.startGame();
		shadowOf(Looper.getMainLooper()).idle();

		GEAndroidBridge.startPuchasingProgressWithProductID("gem_small");
		shadowOf(Looper.getMainLooper()).idle();
		IntentSenderRequest buy = shadowOf(game).getLastIntentSenderRequest();
		// 10001 is the request code the buy flow is started with, so the results below are sent
		// back under it.
		assertEquals(10001, buy.requestCode);
		// A cancelled result with RESPONSE_CODE 1 must produce exactly one inAppPurchaseDidFail.
		game.onActivityResult(10001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals(Arrays.asList("inAppPurchaseDidFail"), ShadowNativeBilling.calls);

		// paid for by the test, but its signature does not verify against the game's key
		String data = "{\"productId\":\"gem_small\",\"purchaseToken\":\"token-1\"}";
		// Registers the purchase with the store, so its getPurchases reports it as owned.
		store.own("token-1", data, "c2lnbmF0dXJl");
		GEAndroidBridge.startPuchasingProgressWithProductID("gem_small");
		shadowOf(Looper.getMainLooper()).idle();
		game.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
		shadowOf(Looper.getMainLooper()).idle();
		// The unverified purchase adds a second failure instead of a success.
		assertEquals(Arrays.asList("inAppPurchaseDidFail", "inAppPurchaseDidFail"), ShadowNativeBilling.calls);
		// The purchase is still listed, so nothing consumed it; the store's consumePurchase would
		// have removed the token.
		assertEquals(Arrays.asList(data), store.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
	}

	@Test
	public void setupFailsWithoutTheStoreAndIsSetUpAgainAfterUnbind() throws Exception {
		// No playStore() call here, so the bind finds no billing service and IabHelper logs the
		// failure first.
		Engine.startGame();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("IabHelper").get(0).msg.contains("Billing service unavailable"));
		// After the failed setup, a price lookup ends in inAppPurchaseDidFail and not in a price
		// list.
		GEAndroidBridge.getProductInfoWithProductIDs(new String[] { "gem_small" });
		Engine.until(() -> !ShadowNativeBilling.calls.isEmpty());
		assertEquals(Arrays.asList("inAppPurchaseDidFail"), ShadowNativeBilling.calls);

		Engine.playStore().list("gem_small", "NT$30");
		// The unbind must come before setUpInAppBilling, so the new bind reaches the store created
		// just above.
		new GEAndroidBridge().unbindInAppBilling();
		GEAndroidBridge.setUpInAppBilling();
		shadowOf(Looper.getMainLooper()).idle();
		GEAndroidBridge.getProductInfoWithProductIDs(new String[] { "gem_small" });
		Engine.until(() -> ShadowNativeBilling.calls.size() == 2);
		// Index 1, because index 0 still holds the failure from before the rebind.
		assertEquals("getPurchaseListSuccessWithInfo [NT$30]", ShadowNativeBilling.calls.get(1));
	}
}

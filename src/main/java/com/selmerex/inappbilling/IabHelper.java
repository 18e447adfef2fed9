/*
 * Wraps Google Play's in-app billing v3 service for managed items. startSetup binds the service
 * and keeps mService only when v3 is supported. Every other call checks mService first and answers
 * IABHELPER_NOT_SET_UP when it is null. A purchase goes through launchPurchaseFlow, which stores
 * the request code and the listener, and then through handleActivityResult, to which the activity
 * must pass its onActivityResult arguments. Inventory queries and consumes run on new threads and
 * post their listener calls to the main looper through mMainHandler; dispose unbinds and clears
 * all of this state.
 */
package com.selmerex.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service, version 3, for managed ("inapp") items. The
 * async calls do their work off the main thread and answer their listener on it. A purchase counts
 * only when the signature of its data verifies against the public key given here.
 */
public class IabHelper {
	/**
	 * The billing API version passed to every service call and checked by isBillingSupported
	 * during setup.
	 */
	static final int BILLING_API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// IabHelper's own codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_NOT_SET_UP = -1008;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Posts listener calls from the worker threads back to the main thread, so listeners of the
	 * async calls always run there.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set only when setup finds v3 supported, and cleared on disconnect and on dispose; null means
	 * not set up. The worker threads read it once into a local, so a clear cannot null it in the
	 * middle of a call.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Request code of the latest purchase flow. It stays set after the flow ends, so
	 * mPurchaseListener is what marks a flow as pending.
	 */
	private int mRequestCode;
	/**
	 * Listener of the one purchase flow in progress. A second launch replaces it, and it is
	 * cleared once an answer is delivered.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept so the helper's binding does not hold an Activity alive.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The connection is kept in a field so that dispose can unbind it later.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// onServiceConnected runs on the main thread, so setup's listener is called there
				// on every path of this method.
				IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
				if (billing == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					int response = billing.isBillingSupported(BILLING_API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						// mService is set only on success, so on a device without v3 support every
						// later call behaves as not set up.
						mService = billing;
					}
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported"));
				} catch (Exception e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing: " + e));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect every call answers IABHELPER_NOT_SET_UP until startSetup runs
				// again. mServiceConn stays set, so dispose still unbinds.
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The package is set because newer Android releases reject bindService with an implicit
		// intent.
		serviceIntent.setPackage("com.android.vending");
		// When the bind fails, the connection is dropped so dispose does not unbind something that
		// was never bound. The listener is then called synchronously, before startSetup returns.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// Guarded because unbindService throws IllegalArgumentException for a connection that is
		// not bound.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// When setup has not succeeded, the listener gets IABHELPER_NOT_SET_UP at once and no
		// state changes.
		if (mService == null) {
			listener.onIabPurchaseFinished(notSetUp(), null);
			return;
		}
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(BILLING_API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// Bundle.getInt returns 0 (OK) when RESPONSE_CODE is absent, so a bundle without the
			// key counts as success.
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Both are stored before the buy screen starts, because its result arrives later
			// through handleActivityResult.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Cleared so that a later onActivityResult with the same code is not taken as this
			// failed flow's answer.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent: " + e), null);
		}
	}

	/** true when the result is this helper's purchase flow's; the listener then has its answer */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or no pending flow, is left to the caller's own handling.
		// Example: after a launch with code 10001, a result for 10002 returns false and the
		// listener stays pending.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any answer is given, so each flow reports once even if a duplicate result
		// arrives.
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE counts as OK, so resultCode alone decides. Example:
		// RESULT_CANCELED gives IABHELPER_USER_CANCELLED, while RESULT_OK with code 1 gives
		// IabResult(1).
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(resultCode == Activity.RESULT_CANCELED
					? new IabResult(IABHELPER_USER_CANCELLED, "User canceled.")
					: new IabResult(response, "Problem purchasing item."), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// A missing data or signature string fails verification instead of throwing, because
		// verifyPurchase catches every exception.
		if (!verifyPurchase(purchaseData, dataSignature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
			return true;
		}
		try {
			// The Purchase constructor throws JSONException when productId is absent, and that
			// case is reported as IABHELPER_BAD_RESPONSE.
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData, dataSignature));
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Each call gets its own plain thread and fills its own Inventory, so concurrent queries
		// do not share results.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryInventory(inventory, querySkuDetails, moreSkus);
				} catch (Exception e) {
					// Exceptions from the service or from JSON parsing become one result. The
					// inventory may then be partly filled, and it is still passed on.
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				final IabResult answer = result;
				// The result is copied into a final local so the inner class can hand it to the
				// listener on the main thread.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(answer, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> moreSkus) throws Exception {
		// Read once, so a disconnect during the query cannot null the reference between the two
		// service calls.
		IInAppBillingService service = mService;
		if (service == null) {
			return notSetUp();
		}
		// The last argument is the continuation token; null asks for the first page.
		Bundle owned = service.getPurchases(BILLING_API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying owned items).");
		}
		ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are parallel: signature i belongs to purchase data i.
		for (int i = 0; i < purchases.size(); i++) {
			if (verifyPurchase(purchases.get(i), signatures.get(i))) {
				Purchase purchase = new Purchase(purchases.get(i), signatures.get(i));
				// Keyed by sku, so a second purchase of the same sku replaces the first.
				inventory.mPurchaseMap.put(purchase.getSku(), purchase);
			} else {
				Log.d("IabHelper", "Purchase signature verification failed. Not adding item.");
			}
		}
		if (querySkuDetails) {
			// Details are requested for the owned skus plus moreSkus; a sku in both is listed
			// twice in the query.
			ArrayList<String> skus = new ArrayList<String>(inventory.mPurchaseMap.keySet());
			if (moreSkus != null) {
				skus.addAll(moreSkus);
			}
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", skus);
			Bundle details = service.getSkuDetails(BILLING_API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
			response = details.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying prices of items).");
			}
			// The SkuDetails constructor throws JSONException when productId is missing, which
			// aborts the whole query through queryInventoryAsync's catch.
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				SkuDetails skuDetails = new SkuDetails(json);
				inventory.mSkuMap.put(skuDetails.getSku(), skuDetails);
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				IInAppBillingService service = mService;
				if (service == null) {
					result = notSetUp();
				} else {
					try {
						// The token is the purchase JSON's purchaseToken, or an empty string when
						// that field was absent.
						int response = service.consumePurchase(BILLING_API_VERSION, mContext.getPackageName(), purchase.getToken());
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Successful consume of sku " + purchase.getSku()
								: "Error consuming sku " + purchase.getSku());
					} catch (Exception e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming: " + e);
					}
				}
				final IabResult answer = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The listener gets the same purchase object back with the result, on the
						// main thread.
						listener.onConsumeFinished(purchase, answer);
					}
				});
			}
		}).start();
	}

	/** SHA1withRSA over the purchase data, against the Base64 X.509 public key; false on any fault */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded and parsed on every call. A bad key, bad data or bad signature
			// throws and is reported as false, never as an exception.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signed bytes are the UTF-8 bytes of the exact JSON string the service returned,
			// so that string must not be reformatted before this check.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.d("IabHelper", "Purchase signature could not be verified: " + e);
			return false;
		}
	}

	private static IabResult notSetUp() {
		return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
	}
}

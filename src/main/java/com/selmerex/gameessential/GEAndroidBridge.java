/*
 * Connects the game's native code to Android services. The static methods called from native code
 * store their arguments in static fields and post an empty message to NDKHelperHandler, whose
 * handleMessage then does the matching work on the handler's thread. In-app billing runs through
 * one shared IabHelper and three listeners that chain together: a successful purchase is consumed
 * at once, and a purchase still owned is consumed before a new one is launched. Results go back to
 * native code through the native methods. SetNDKReciever must run first, because it sets the
 * context, the activity and the handler that the other methods use.
 */
package com.selmerex.gameessential;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.selmerex.dragonmage.DragonMage;
import com.selmerex.inappbilling.IabHelper;
import com.selmerex.inappbilling.IabResult;
import com.selmerex.inappbilling.Inventory;
import com.selmerex.inappbilling.Purchase;
import com.google.gcm.GCMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class GEAndroidBridge extends Handler {
	
	/**
	 * Consume reasons
	 */
	public static final int CONSUME_TYPE_RE_PURCHASE = 1;
	public static final int CONSUME_TYPE_INSTANT_CONSUME = 2;

	/**
	 * Handler message types
	 */
	public static final int HANDLER_SET_LOCAL_PUSH = 4;
	/**
	 * Each code is posted with no payload, and its values are read from the static fields only
	 * when the message is handled. A second call made before the first message is handled
	 * therefore replaces the value that the first message will see.
	 */
	public static final int HANDLER_PURCHASE_ONE_ITEM = 5;
	public static final int HANDLER_GET_PURCHASE_LIST = 6;
	public static final int HANDLER_SETUP_IN_APP_BILLING = 10;
	public static final int HANDLER_REGISTER_SERVER_PUSH = 11;
    public static final int HANDLER_QUIT_APP = 12;
    public static final int HANDLER_APP_TO_BACKGROUND = 13;
    public static final int HANDLER_SHOULD_KEEP_SCREEN_ON = 14;
	
	/**
	 * Related to in app billing or local push
	 */                  
	private static Object callHandler = null; 
	private static Activity callActivity = null;
	private static Handler NDKHelperHandler = null;  //runs native requests on the main thread
	private static Context mainContext = null; 
	private static String _purchaseProductID = ""; //product being purchased
	private static String _purchaseID = ""; 
	/**
	 * Read by the HANDLER_SET_LOCAL_PUSH case and passed on to the main activity's local push
	 * setup.
	 */
	private static int _spRequiredSecond;
	private static boolean _shouldKeepScreenOn;
	/**
	 * Set just before each consumeAsync call and read by mConsumeFinishedListener.
	 * CONSUME_TYPE_RE_PURCHASE makes it restart the purchase, and CONSUME_TYPE_INSTANT_CONSUME
	 * makes it report success to native code. It holds only the latest reason.
	 */
	private static int _consumeType; //consume reason
	/**
	 * Filled by the inventory query in the same order as _productIDs.
	 */
	private static String [] _priceList; //price list
	private static String _productIDs[]; //product ids
	/**
	 * Static, so it is shared by every instance. It stays set until unbindInAppBilling clears it,
	 * and a null value lets SetNDKReciever or the setup message build a new one.
	 */
	private static IabHelper mHelper = null; 

	/**
	 * Set before queryInventoryAsync and cleared by the query listener, or in the catch block if
	 * the call throws. While it is true, further product-list messages start no query and produce
	 * no callback.
	 */
	private boolean _isQueryingInAppBilling;
	/**
	 * Holds purchases that are still owned, taken from the last inventory query or from a consume
	 * that failed. When it is not empty, the next purchase request consumes its first entry
	 * instead of launching the purchase flow.
	 */
	List<Purchase> _ownedItems = new ArrayList<Purchase>();
	
	public GEAndroidBridge() {
		
	}
	
	/**
	 * callReciever is cast to Activity here, and mainContext is later cast to DragonMage in the
	 * handler, so both must be of those types.
	 */
	public void SetNDKReciever(Object callReciever, Context aContext, Bundle savedState) 
	{
	
		callHandler = callReciever;
		callActivity = (Activity) callReciever;
		mainContext = aContext;


			// NDKHelperHandler is built inside this same branch, so both are created only on a
			// call where mHelper was null.
			if (mHelper == null){
				mHelper = new IabHelper(callActivity, GEAndroidConfig.IN_APP_BILLING_KEY);
				
				// Setup finishes asynchronously. A failure is only logged and nothing is reported
				// to native code.
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) 
					{
						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							Log.d("IabHelper", "Problem setting up In-app Billing: " + result);
						}
						System.out.println("IabHelper completion block");
					}
				});	
			
			NDKHelperHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg) 
				{
					switch(msg.what)
					{
		            case HANDLER_SET_LOCAL_PUSH:
		            {
		            	((DragonMage)mainContext).setLocalPushWithFullSPRequiredSecond(_spRequiredSecond);
		            	break;
		            }
		            case HANDLER_PURCHASE_ONE_ITEM:
		            {
		            	// With nothing owned, the purchase flow starts at once. Otherwise the
		            	// first owned item is consumed, and mConsumeFinishedListener starts this
		            	// same purchase again once that consume succeeds.
		            	if(_ownedItems.size() == 0)
		            	{
		            		Log.d("IAB Result", "Will start purchase");
		            		Log.d("billing id", _purchaseProductID);

		            		String deviceID = getAndroidUDID();

							// The result for request code 10001 comes back through the activity
							// and must be forwarded to IABHelperHandleOnActivityResult. The device
							// ID goes in as the flow's extra data string.
							mHelper.launchPurchaseFlow(callActivity, _purchaseProductID, 10001,
							mPurchaseFinishedListener, deviceID);

		            	}
		            	else
		            	{
		            		int i;
		        			/** only handles 1 consumable */
		            		for(i = 0; i < 1; i++)
		            		{
		            			Purchase ownedItem = _ownedItems.get(i);
		            			_consumeType = CONSUME_TYPE_RE_PURCHASE;
		            			mHelper.consumeAsync(ownedItem, mConsumeFinishedListener);
		            		}
		            	}
		            	break;
		            }
		            case HANDLER_GET_PURCHASE_LIST:
		            {
		            	List<String> additionalSkuList = new ArrayList<String>();
		            	
            			// Copies the IDs stored by getProductInfoWithProductIDs, so that method
            			// must have run before this message is handled.
            			for(int i = 0; i < _productIDs.length; i++)
            			{
            				additionalSkuList.add(_productIDs[i]);
            			}

		    			if (!_isQueryingInAppBilling)
		    			{
		    				_isQueryingInAppBilling = true;
		    				try
		    				{
		    					Log.d("In app billing","OK");
		    					mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
		    				}
		    				catch(Exception e)
		    				{
		    					// A thrown exception means no listener callback will arrive, so
		    					// the flag is cleared here and native code is told through
		    					// androidInAppBillingFailedSetup.
		    					Log.d("In app billing","Error occured");
		    		            e.printStackTrace();
		    		            _isQueryingInAppBilling = false;
		    		            androidInAppBillingFailedSetup();
		    		        }
		    				
		    			}
		            	break;
		            }
		            case HANDLER_SETUP_IN_APP_BILLING:
		            {
		            	// Does nothing while a helper exists. It only rebuilds one after
		            	// unbindInAppBilling has cleared it.
		            	if (mHelper == null){
							mHelper = new IabHelper(callActivity, GEAndroidConfig.IN_APP_BILLING_KEY);
							
							mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
								public void onIabSetupFinished(IabResult result) 
								{
									if (!result.isSuccess()) {
										// Oh noes, there was a problem.
										Log.d("IabHelper", "Problem setting up In-app Billing: " + result);
									}
									System.out.println("IabHelper completion block");
								}
							});	
						}
		            	break;
		            }
		            case HANDLER_REGISTER_SERVER_PUSH:
		            {
		            	try
		            	{
		            		Log.d("Server Push","Trying");
		            		// Registration reads the GEAndroidConfig fields that
		            		// registerServerPush set before posting this message.
		            		GCMUtil.registerGCM(mainContext);
		            	}
		            	catch(Exception e)
		            	{
		           			Log.d("Server Push","Failed");
		            		e.printStackTrace();
		            	}
		            	break;
		            }
		            case HANDLER_QUIT_APP:
                    {
                       	android.os.Process.killProcess(android.os.Process.myPid());
                    	break;
                    }
		            
		            case HANDLER_APP_TO_BACKGROUND:
		            {
						// Moves the app to the background by starting the home screen, without
						// finishing the activity. FLAG_ACTIVITY_NEW_TASK is required when starting
						// from a context that is not an Activity.
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addCategory(Intent.CATEGORY_HOME);
						mainContext.startActivity(intent);
		            	break;
		            }
                    case HANDLER_SHOULD_KEEP_SCREEN_ON:
                    {
                    	((DragonMage)mainContext).deviceKeepScreenOn(_shouldKeepScreenOn);
                    	break;
                    }
					}
				}
			};
			}
	}
	
    /**
     * Returns true only when a file exists at that path. Any exception leaves the result false.
     */
    static boolean isJailBroken() {
        boolean isJailBroken = false;
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                isJailBroken = true;
            }
        } catch (Exception e) {

        }
        return isJailBroken;
    }
    
    /**
     * Returns "" when the lookup throws or returns null. Otherwise the ID is trimmed and
     * upper-cased, so " ab12 " becomes "AB12".
     */
    public static String getAndroidUDID() 
    {
        String m_szAndroidID = "";
		try {
			m_szAndroidID = Settings.Secure.getString(mainContext.getContentResolver(), Settings.Secure.ANDROID_ID);	
		} 
		catch(Exception e) {e.printStackTrace(); }
        if(m_szAndroidID == null){
        	m_szAndroidID = "";
        }
		return m_szAndroidID.trim().toUpperCase();
    }
    
    public static String getCountryCode(){
	       return Locale.getDefault().getCountry();
    }
    
    public static String getTimeZoneID(){
 	       return TimeZone.getDefault().getID();
     }
    
    /**
     * The result is "v", then versionName, then the suffix. For example, versionName X and suffix
     * Y give "vXY". A missing versionName leaves just "v" plus the suffix.
     */
    static String getAppVersion(String programConfigStr)
    {
		String versionName = "";
		
		try 
		{
		    PackageInfo pinfo = mainContext.getPackageManager().getPackageInfo(mainContext.getPackageName(), 0);
		    versionName = pinfo.versionName;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		if(versionName == null){
			versionName = "";
		}

		return "v" + versionName + programConfigStr;
    }

    /**
     * Unlike getAppVersion, this catches only NameNotFoundException and adds no prefix or suffix.
     */
    static String getAppVersionNumOnly()
    {
		String versionName = "";
		
		try
		{
		    PackageInfo pinfo = mainContext.getPackageManager().getPackageInfo(mainContext.getPackageName(), 0);
		    versionName = pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		if(versionName == null){
			versionName = "";
		}
		
		return versionName;
    }
       
	static void openURLWithAddressStr(String aString) 
	{		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(aString));
		mainContext.startActivity(i);
	}
	
	/**
	 * Pattern.matches succeeds only when the whole string is a single punctuation character. The
	 * contains checks catch the listed characters anywhere, so "a.b" fails the pattern but returns
	 * true through contains(".").
	 */
	static boolean stringContainsPunc(String aString)
	{       
	    return Pattern.matches("\\p{Punct}",aString) || aString.contains("?")  || aString.contains("!")  || aString.contains("[") 
	            || aString.contains("]") || aString.contains("@") || aString.contains("'") || aString.contains(",")  || aString.contains("&") 
	            || aString.contains("(") || aString.contains(")") || aString.contains("\\")|| aString.contains("/")  || aString.contains("#") 
	            || aString.contains(".") || aString.contains("+") || aString.contains("-") || aString.contains("*")  || aString.contains("\"")
	            || aString.contains("^") || aString.contains("=") || aString.contains("~") || aString.contains(":")  || aString.contains("$") 
	            || aString.contains("|");
	}
	
	/**
	 * Scans one UTF-16 char at a time and returns true at the first char, or surrogate pair, that
	 * falls in one of the listed ranges. An empty string returns false.
	 */
	static boolean stringContainsEmoji(String aString)
	{
		int nameLength = aString.length();
		for (int i=0; i<nameLength;)
		{
            char hs = aString.charAt(i);
            
            if (0xd800 <= hs && hs <= 0xdbff) { //first surrogate pair
                char ls = aString.charAt(i+1); //the second surrogate
                // Decodes the surrogate pair into its code point. For example, 0xD83D followed by
                // 0xDE00 gives (0x3D * 0x400) + 0x200 + 0x10000 = 0x1F600, which is in range, so
                // the method returns true.
                int uc = ((hs - 0xd800) * 0x400) + (ls - 0xdc00) + 0x10000;
                if (0x1d000 <= uc && uc <= 0x1f77f) return true;
            }
            else if (i + 1 < nameLength && aString.charAt(i+1) == 0x20e3) { // keycap: a char and U+20E3
                return true;
            }
            else if (0x2100 <= hs && hs <= 0x27ff) {
                return true;
            }
            else if (0x2b05 <= hs && hs <= 0x2b07) {
                return true;
            }
            else if (0x2934 <= hs && hs <= 0x2935) {
                return true;
            }
            else if (0x3297 <= hs && hs <= 0x3299) {
                return true;
            }
            else if (hs == 0xa9 || hs == 0xae || hs == 0x303d || hs == 0x3030
                    || hs == 0x2b55 || hs == 0x2b1c || hs == 0x2b1b || hs == 0x2b50) {
                return true;
            }
            i++;
		}
		return false;
	}
	
	/**
	 * Returns true only when getPackageInfo finds the package named in the check and startActivity
	 * does not throw. Any exception is swallowed and gives false.
	 */
	static boolean openFacebookPage(String fbURL)
	{
		boolean opened = false;
		
		try
		{
			mainContext.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(fbURL));
			mainContext.startActivity(i);
			opened = true;
		}
		catch(Exception e)
		{

		}
		return opened;
	}

	/**
	 * The value travels through _spRequiredSecond rather than in the message.
	 */
	static void setLocalPushWithFullSPRequiredSecond(int aSecond)
	{
		_spRequiredSecond = aSecond;
		Message msg = new Message();
		msg.what = HANDLER_SET_LOCAL_PUSH;
		NDKHelperHandler.sendMessage(msg);
	}
	
	static void deviceKeepScreenOn(boolean shouldKeep)
	{
		Log.d("screen", "here " + shouldKeep );
		
		_shouldKeepScreenOn = shouldKeep;
		Message msg = new Message();
		msg.what = HANDLER_SHOULD_KEEP_SCREEN_ON;
		NDKHelperHandler.sendMessage(msg);
	}

	static void startPuchasingProgressWithProductID(String anID)
	{
		_purchaseProductID = anID;
		Message msg = new Message();
		msg.what = HANDLER_PURCHASE_ONE_ITEM;
		NDKHelperHandler.sendMessage(msg);
	}
	
	/**
	 * The IDs are copied into a fresh array, so later changes to the caller's array do not affect
	 * the query or the price order.
	 */
	static void getProductInfoWithProductIDs(String [] productIDs)
	{
		_productIDs = new String[productIDs.length];
		System.arraycopy(productIDs, 0, _productIDs, 0, productIDs.length);
		
		Message msg = new Message();
		msg.what = HANDLER_GET_PURCHASE_LIST;
		NDKHelperHandler.sendMessage(msg);
	}
	
	static void setUpInAppBilling()
	{
		Message msg = new Message();
		msg.what = HANDLER_SETUP_IN_APP_BILLING;
		NDKHelperHandler.sendMessage(msg);
	}
	
	/**
	 * These GEAndroidConfig fields are overwritten before the message is posted, so registration
	 * on the handler's thread sees the new values.
	 */
	static void registerServerPush
		(String serverURL, String apiUser, String apiPass, String lang, String serverPushID, String action, String playerId)
	{
		GEAndroidConfig.API_GCM = serverURL;
		GEAndroidConfig.API_USER = apiUser;
		GEAndroidConfig.API_PASS = apiPass;
        GEAndroidConfig.LANG = lang;
		GEAndroidConfig.SENDER_ID = serverPushID;
        GEAndroidConfig.ACTION_GCM = action;
        GEAndroidConfig.PLAYER_ID = playerId;
		
		Message msg = new Message();
		msg.what = HANDLER_REGISTER_SERVER_PUSH;
		NDKHelperHandler.sendMessage(msg);
	}

    static void quitApp()
    {
        Message msg = new Message();
        msg.what = HANDLER_QUIT_APP;
        NDKHelperHandler.sendMessage(msg);
    }

    static void appToBackground()
    {
        Message msg = new Message();
        msg.what = HANDLER_APP_TO_BACKGROUND;
        NDKHelperHandler.sendMessage(msg);
    }

    /**
     * Integer division gives whole MiB, so 268435456 bytes is logged as 256.
     */
    public static void LogMemoryUsage(){
        Log.d("Debug", "Memory is max " + Runtime.getRuntime().maxMemory()/1024/1024 +
                " total " + Runtime.getRuntime().totalMemory()/1024/1024 + " free " + Runtime.getRuntime().freeMemory()/1024/1024);
    }

    static boolean isAppInstalled(String packageName)
    {
        PackageManager pm = mainContext.getPackageManager();
        boolean app_installed = false;
	    try {
	            // Returns true when the package is found. NameNotFoundException gives false.
	            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	            app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	    		app_installed = false;
	    }
	    
	    return app_installed;
    }
    
	static void openURL(String aString)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(aString));
		mainContext.startActivity(i);
	}
    
	static void openApp(String aString)
	{
		final Intent launchIntent = mainContext.getPackageManager()
		            .getLaunchIntentForPackage(aString);
		mainContext.startActivity(launchIntent);
	}

	/** -----------------------------------------------------------------------------------------
	 * 
	 * In app billing implementation below
	 */
	
	public boolean IABHelperHandleOnActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Must be called from the activity's onActivityResult for a purchase to complete. It
		// returns whether the helper treated the result as its own.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public void unbindInAppBilling()
	{
		if (mHelper != null){
			// After disposal the field is cleared, so SetNDKReciever or the setup message builds a
			// new helper.
			mHelper.dispose();
		}
		
		mHelper = null;
	}
	
	/** Native receivers */
	public static native void androidInAppBillingFailedSetup();
	public static native void inAppPurchaseDidSuccess (String productID, String originalJson, String signature);
	public static native void inAppPurchaseDidFail();
	public static native void getPurchaseListSuccessWithInfo(String [] productInfos);
 
	/** Purchasing **************************************************************************** */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	    {            
	    	Log.d("IAB Result" , result.toString());
	    	Log.d("IAB Result Response" , Integer.toString(result.getResponse()));
	        // A failed purchase is reported to native code and nothing is consumed.
	        if (result.isFailure())
	        {
	        	Log.d("Purchase error", "Error purchasing: " + result);
	        	inAppPurchaseDidFail();
	        }       
	        else
	        {
	        	System.out.println("Purchase success");
             	// Set before consumeAsync so the consume listener reports success to native code
             	// rather than restarting a purchase.
             	_consumeType = CONSUME_TYPE_INSTANT_CONSUME;

				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	        }
	    }
	};
	
	/** consumes **************************************************************************** */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		public void onConsumeFinished(Purchase purchase, IabResult result) 
	    {    
	        if (result.isSuccess()) 
	        {
	        	// On the restart path the owned list is emptied first, so the purchase message
	        	// launches the flow instead of consuming again.
	        	if(_consumeType == CONSUME_TYPE_RE_PURCHASE)
	        	{
	        		_ownedItems.clear();
	        		startPuchasingProgressWithProductID(_purchaseProductID);
	        	}
	        	else if(_consumeType == CONSUME_TYPE_INSTANT_CONSUME)
	        	{
	                inAppPurchaseDidSuccess(purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature());
	        	}
	        }
	        else 
	        {
	           	Log.d("Purchase error", "Error purchasing: " + result);
	           	_ownedItems.clear();                         
	           	// The list is replaced by one that holds only this purchase, so the next purchase
	           	// attempt consumes it first.
	           	_ownedItems = new ArrayList<Purchase>();
	           	/** keep the unconsumed purchase so the next purchase attempt consumes it first */
	           	_ownedItems.add(purchase);
	           	inAppPurchaseDidFail();
	        }
	    }
	};
	
	/** query **************************************************************************** */
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() 
	{
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	    {
	    	// Cleared before the result is checked, so a new query can start even after a failure.
	    	_isQueryingInAppBilling = false;
	    	
	        if (result.isFailure()) 
	        {
	            inAppPurchaseDidFail();
	            return;
	        }
	        else
	        {
	        	_ownedItems.clear();                         
	         	_ownedItems = new ArrayList<Purchase>();
	         	Log.d("In app billing", "Query purchase finished.");
	         	
	         	Purchase prevPurchase = null;
	         	
	         	// The prices follow _productIDs: IDs {a, b} give [price of a, price of b]. Any
	         	// owned purchases are appended to _ownedItems in the same order.
	         	_priceList = new String[_productIDs.length];
	         	List<String> tempList = new ArrayList<String>();
	         	
				for(int i = 0; i < _productIDs.length; i++)
				{		
					String price = inventory.getSkuDetails(_productIDs[i]).getPrice();
					System.out.println(_productIDs[i]);
					tempList.add(price);
					
					prevPurchase = inventory.getPurchase(_productIDs[i]);
					if(prevPurchase != null)
						_ownedItems.add(prevPurchase);
				}
				
				// The array already has the list's length, so toArray fills _priceList in place.
				tempList.toArray(_priceList);
				getPurchaseListSuccessWithInfo(_priceList);
	        }
	    }
	};
}

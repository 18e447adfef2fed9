/*
 * Hosts the cocos2d-x game on Android and gives it public helpers: an overlay WebView placed at
 * given coordinates, a keep-screen-on switch, and one scheduled local reminder notification.
 * onCreate stores the activity in a static field and lays a full-size layout over the game view to
 * hold the WebView. It then fills the GEAndroidConfig and analytics statics and builds the bridge
 * and the Facebook manager. The lifecycle overrides forward each event to the Facebook
 * UiLifecycleHelper. WebView changes are posted to the UI thread, so they run in the order they
 * were called.
 */
package com.selmerex.dragonmage;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.selmerex.facebookmanager.FacebookManagerImpAndroid;
import com.selmerex.gameessential.GEAndroidBridge;
import com.selmerex.gameessential.GEAndroidConfig;
import com.diwublog.AnalyticX.AnalyticXBridge;
import com.facebook.UiLifecycleHelper;

import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class DragonMage extends Cocos2dxActivity{
	private GEAndroidBridge geAndroidBridge = null;
    /**
     * Set in onCreate to the most recently created instance; getJavaActivity hands it out, and the
     * WebView runnables use it as their context.
     */
    public static Activity actInstance;

    // add webView
    private LinearLayout m_webLayout;
    /**
     * A single slot for the overlay page: displayWebView replaces it and the load and remove
     * methods act on whatever it holds, so displayWebView must run first.
     */
    private WebView m_webView;
    
    // Facebook
    private UiLifecycleHelper uiHelper;
    private FacebookManagerImpAndroid fbConnection;
    
    private AudioManager audioManager = null;

    
    static {

        // Loads the native game library when the class is first initialised, before any activity
        // method runs.
        System.loadLibrary("cocos2dcpp");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        actInstance = this;
        
        // An empty full-screen layout added on top of the game view; the shown code puts nothing
        // but the WebView in it.
        m_webLayout = new LinearLayout(this);
        actInstance.addContentView(m_webLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        //DO NOT REMOVE { In App Billing Config
        GEAndroidConfig.IN_APP_BILLING_KEY = "YOUR_IN_APP_BILLING_PUBLIC_KEY";
        //DO NOT REMOVE }
        GEAndroidConfig.mainContext = this;
        GEAndroidConfig.mainClass = DragonMage.class;
        GEAndroidConfig.ICON_DRAWABLE = R.drawable.icon;
        AnalyticXBridge.sessionContext = this.getApplicationContext();

        geAndroidBridge = new GEAndroidBridge();
        geAndroidBridge.SetNDKReciever(this, this, savedInstanceState);
        
        //  增加對Facebook SDK的支援
        fbConnection = new FacebookManagerImpAndroid(this);
        // The Facebook manager is built first because its callback is handed to the helper, so
        // session changes reach its request state machine.
        uiHelper = new UiLifecycleHelper(this, fbConnection.getCallback());
  }
    
    @Override
    public Cocos2dxGLSurfaceView onCreateView(){
    	Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// create a stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
    	return glSurfaceView;
    }

    public static Object getJavaActivity() {
        return actInstance;
    }

    //===WEBVIEW
    public void displayWebView(final int x, final int y, final int w, final int h){
    	// View work must happen on the UI thread, and runnables posted from another thread run in
    	// posting order, so a load called right after this finds the new view.
    	runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Create a webview at the given position and size
                m_webView = new WebView(actInstance);
                // addView gives the child default LinearLayout parameters, which the cast below
                // relies on; the margins then place it at x, y in pixels inside the full-screen
                // layout.
                m_webLayout.addView(m_webView);
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) m_webView.getLayoutParams();
                linearParams.leftMargin = x;
                linearParams.topMargin = y;
                linearParams.width = w;
                linearParams.height = h;
                m_webView.setLayoutParams(linearParams);

                // Transparent, so the game shows around and behind the page.
                m_webView.setBackgroundColor(Color.TRANSPARENT);
                // With no caching, each load fetches the page again; wide viewport plus overview
                // mode fits wide pages to the view width.
                m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                m_webView.getSettings().setAppCacheEnabled(false);
                m_webView.getSettings().setUseWideViewPort(true);
                m_webView.getSettings().setSupportZoom(true);
                m_webView.getSettings().setJavaScriptEnabled(true);
                m_webView.getSettings().setLoadWithOverviewMode(true);
                // Set Web View Client
                m_webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false; // let the WebView load the URL itself

                    }
                });
            }
        });
    }

    public void updateURL(final String url){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView.loadUrl(url);
            }
        });
    }

    public void loadHTMLString(final String html_string){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView.loadDataWithBaseURL("", html_string, "text/html", "utf-8",null);
            }
        });
    }

    public void loadFile(final String file){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView.loadUrl(file);
            }
        });
    }

    public void removeWebView(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After removal the field still refers to the destroyed view, so displayWebView
                // must be called again before any further load.
                m_webLayout.removeView(m_webView);
                m_webView.destroy();
            }
        });
    }
    //===WEBVIEW

    public void deviceKeepScreenOn(final boolean isOn){
    	// The keep-screen-on flag on the content root holds only while that view is visible.
    	View view = this.findViewById(android.R.id.content);
    	if (view != null) {
        	view.setKeepScreenOn(isOn);
    	}
    }
    
    public void setLocalPushWithFullSPRequiredSecond(final int aSecond) {
    	// Cancelling first leaves at most one reminder alarm pending; a value of zero or less only
    	// cancels.
    	this.cancelLocalPush();

    	if (aSecond > 0) {
            Intent myIntent = new Intent(this, NotificationReceiver.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("title", "龍之魔法陣");
            mBundle.putString("msg", "耐力全滿，來繼續冒險之旅吧！");
            // Request code 1000 here and in cancelLocalPush lets the two PendingIntents match;
            // extras are ignored when intents are compared, so the bundle plays no part in the
            // match.
            mBundle.putInt("id", 1000);
            myIntent.putExtras(mBundle);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1000, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            
            Calendar cal = Calendar.getInstance();
            // The alarm fires aSecond plus 900 seconds from now: for aSecond 600 that is 1500
            // seconds, or 25 minutes. RTC does not wake a sleeping device; the alarm is delivered
            // when it next wakes.
            cal.add(Calendar.SECOND, aSecond + 15 * 60);
            // Set the alarm to start at the given time.
            alarmManager.set(AlarmManager.RTC,
                    cal.getTimeInMillis(),
                    pendingIntent);
    	}
    }
    
    public void cancelLocalPush() {
            // Build the matching PendingIntent and cancel it in the AlarmManager
    		Intent myIntent = new Intent(this, NotificationReceiver.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("title", "龍之魔法陣");
            mBundle.putString("msg", "耐力全滿，來繼續冒險之旅吧！");
            mBundle.putInt("id", 1000);
            myIntent.putExtras(mBundle);
    		
    		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1000, 
                    myIntent, 
                    PendingIntent.FLAG_CANCEL_CURRENT);
    		pendingIntent.cancel();
    		
    		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    		alarmManager.cancel(pendingIntent);
    }
    
    @Override
    protected void onPause() {
  	    super.onPause();
  	        // Each lifecycle override calls the base class first and then forwards the event to
  	        // the Facebook helper, which tracks the session through it.
  	        uiHelper.onPause();
  	}

    @Override
    protected void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        uiHelper.onStop();
    }
 
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is offered to both the billing bridge and the Facebook helper.
        geAndroidBridge.IABHelperHandleOnActivityResult(requestCode, resultCode, data);
    	uiHelper.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
        // Clears the manager's static instance so later static Facebook calls return without
        // acting.
        fbConnection.onDestroy();
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the volume keys are consumed; they move the music stream with the system volume UI
        // shown. Any other key returns false without the base class being called.
        boolean isDown = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
                break;
            default:
                isDown = false;
                break;
        }
        return isDown;
    }
    
}//END

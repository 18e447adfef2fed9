/*
 * Holds process-wide settings as mutable static fields, and the string settings start empty.
 * GEAndroidBridge.registerServerPush fills the push fields before registration runs, and
 * IN_APP_BILLING_KEY is read when the bridge creates its billing helper.
 */
package com.selmerex.gameessential;

import android.content.Context;

import com.selmerex.dragonmage.DragonMage;
import com.selmerex.dragonmage.R;

public class GEAndroidConfig 
{
	//push server API url
	public static String API_GCM = "";
    
	public static String ACTION_GCM = "";
    
	public static String API_USER = "";
	public static String API_PASS = "";
    
  //push registration
	public static String SENDER_ID = "";
	public static String PLAYER_ID = "";
	public static String LANG = "";
  //android in app billing
	public static String IN_APP_BILLING_KEY = "";
	public static  Context mainContext = null;
	public static  Class<?> mainClass = DragonMage.class;
	public static  int ICON_DRAWABLE = R.drawable.icon;
}

/*
 * Turns the reminder alarm's broadcast into a status-bar notification built from the title,
 * message and id extras that DragonMage puts on the intent; tapping the notification opens
 * DragonMage.
 */
package com.selmerex.dragonmage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {
	 @Override
     public void onReceive(Context context, Intent intent) {

		// Expects those extras to be present; getInt yields 0 when id is absent.
		Bundle mBundle = intent.getExtras();
		String title = mBundle.getString("title");
		String msg = mBundle.getString("msg");
		int mID = mBundle.getInt("id");
		
		// 要有下面這段才有 Build 的方法
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.icon);
		// 通知列表中出現時，會有標題及內容
		builder.setContentTitle(title);
		builder.setContentText(msg);
		
		// Creates an explicit intent for an Activity in your app
		// 把要執行的 Activity 放進來
		Intent resultIntent = new Intent(context, DragonMage.class);
		
		// 注意 id 要一樣，這樣才能讓通知欄只顯示最新的通知
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, mID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		
		// 把 builder 轉成 android 內建的 Notification
		Notification notification = builder.build();
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Posting under the same id replaces the earlier notification, so with the alarm's id of
		// 1000 only one reminder shows at a time.
		mNotificationManager.notify(mID, notification);
        }
}

/*
 * Posts one system notification per call, titled "Zap Lista", with msg as its text and a tap
 * action that opens ActivityHome. The notification is built, given a second icon in its content
 * layout, and marked auto-cancel before being posted.
 */
package com.fenlalor.zaplista.noti;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.fenlalor.zaplista.ActivityHome;
import com.fenlalor.zaplista.R;

public class NotificationCustomUtil {

	/**
	 * Static and reassigned on every call; nothing reads it between calls.
	 */
	private static NotificationManager mNotificationManager;
	
	public static void sendNotification(Context context, String msg) {
	   
        mNotificationManager =
        		(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      
        // Request code 0 and no flags; tapping launches ActivityHome.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, ActivityHome.class), 0);

        NotificationCompat.Builder mBuilder =
       		new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.ic_stat_noti)
        .setColor(Color.parseColor("#4F546E"))
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        .setContentTitle("Zap Lista")
        .setContentText(msg);
    
        mBuilder.setContentIntent(contentIntent);
        Notification note = mBuilder.build();

        // Done after build(): the standard icon slot of the content layout gets a second drawable,
        // apart from the small status-bar icon.
        note.contentView.setImageViewResource(android.R.id.icon, R.drawable.ic_stat_noti2);
        // Removes the notification when the user taps it.
        note.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // notify() replaces any showing notification with the same id, so differing ids let
        // messages stack.
        int notificationId = AndroidSystemUtil.randInt();
        mNotificationManager.notify(notificationId, note);
  
    }
	
}

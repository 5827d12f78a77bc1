/*
 * Receives callbacks from the push SDK's MessageReceiver. The notification callbacks only write to
 * the log. onMessage turns a pass-through message into a local system notification that opens
 * Browser when tapped. Each notification is posted under the fixed id 0, so a new one replaces the
 * previous one.
 */
package com.galdaro.message;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.galdaro.zjdsj.Browser;
import com.galdaro.zjdsj.R;

import java.util.Map;

public class PushReceiver extends MessageReceiver {
    // 消息接收部分的LOG_TAG
    public static final String REC_TAG = "receiver";


    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        // extraMap can be null when the notification carries no custom parameters, so it is
        // checked before iterating.
        if (extraMap != null) {
            for (Map.Entry<String, String> entry : extraMap.entrySet()) {
                Log.d(REC_TAG, "@Get diy param : Key=" + entry.getKey() + " , Value=" + entry.getValue());
            }
        } else {
            Log.d(REC_TAG, "@收到通知 && 自定义消息为空");
        }
        Log.d(REC_TAG, "收到一条推送通知 ： " + title);
    }

    @Override
    // 消息接收
    public void onMessage(Context context, CPushMessage cPushMessage) {
        // Any exception thrown while building or posting the notification is caught and logged, so
        // it does not leave the receiver callback.
        try{
            Log.d(REC_TAG, "收到一条推送消息 ： " + cPushMessage.getTitle());
            // The message title becomes the notification text, and the app name becomes the
            // notification title.
            createNotification(context, cPushMessage.getTitle(), cPushMessage.getContent());

        }catch(Exception ex){
            Log.d(REC_TAG, ex.toString());

        }

    }

    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        Log.d(REC_TAG, "onNotificationOpened ： "+" : " + title + " : " + summary+" : " + extraMap);
    }

    @Override
    public void onNotificationRemoved(Context context, String messageId) {
        Log.d(REC_TAG, "onNotificationRemoved ： " + messageId);
    }

    /**
     * 创建手机通知,并附有声音提示
     */
    private static void createNotification(Context context , String title, String content){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder noticeBuilder =
                new NotificationCompat.Builder(context.getApplicationContext())
                .setSmallIcon(R.mipmap.logo_top)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(title);
        // DEFAULT_ALL uses the system default sound, vibration and lights, which gives the audible
        // alert.
        noticeBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        noticeBuilder.setTicker("您有新的消息");
        noticeBuilder.setAutoCancel(true);
        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(),Browser.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and refreshes its
        // intent each time, rather than creating a new one.
        PendingIntent pIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        noticeBuilder.setContentIntent(pIntent);
        // With the constant id 0, this notification and the one from Server.createNotification
        // overwrite each other instead of stacking.
        notificationManager.notify(0,noticeBuilder.build());

    }

}

/*
 * Stand-in for the push service's SDK, which no registry here serves: only what PushReceiver uses.
 * A push arrives as a broadcast of ACTION with the extra "type" (message, notification, opened or
 * removed) and the extras "title", "content", "extraMap" and "messageId"; onReceive hands it on to
 * the callback of that type.
 */
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.alibaba.sdk.android.push.PUSH";

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        if ("notification".equals(type)) {
            onNotification(context, title, content, null);
        } else if ("opened".equals(type)) {
            onNotificationOpened(context, title, content, intent.getStringExtra("extraMap"));
        } else if ("removed".equals(type)) {
            onNotificationRemoved(context, intent.getStringExtra("messageId"));
        } else {
            onMessage(context, new CPushMessage(title, content));
        }
    }

    public abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    public abstract void onMessage(Context context, CPushMessage cPushMessage);

    public abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

    public abstract void onNotificationRemoved(Context context, String messageId);
}

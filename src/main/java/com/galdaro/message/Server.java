/*
 * Client for the message server: each static entry point starts an AsyncTask that performs an HTTP
 * GET off the main thread. bindAccount sends the user id, app id, channel id and IMEI and counts
 * the call as successful only when the body is exactly "yes". getMessage fetches one message by
 * unid, stores its fields as a row in the local "chat" table and can also post a notification.
 * Both URLs are built from the server_address string resource and the organisational path returned
 * by AppVar.getOu().
 */
package com.galdaro.message;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.galdaro.util.AppVar;
import com.galdaro.util.Http;
import com.galdaro.util.LiteSql;
import com.galdaro.zjdsj.Browser;
import com.galdaro.zjdsj.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 消息服务器通讯类
 */

public class Server {

    /**
     * 将手机的帐号与消息推送的手机ID绑定到服务器
     */
    public static void bindAccount(Context context, String userId, String appid, String channelId, String IMEI) {
        AccountBind bind = new AccountBind(context, userId, appid, channelId, IMEI);
        // AsyncTask instances can run only once and must be started from the main thread, so each
        // call creates a new task.
        bind.execute((Void) null);
    }

    public static void getMessage(Context context, String unid, boolean isNotification) {
        // unid selects the message on the server, and isNotification decides whether a
        // notification is shown once the message has been stored.
        MessageTask task = new MessageTask(context, unid, isNotification);
        task.execute((Void) null);
    }

    /**
     * 从服务器获取消息内容的异步任务
     */
    public static class MessageTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private boolean isNotification;
        private String unid;
        /**
         * Raw response body, which stays null until doInBackground has fetched it.
         */
        private String content = null;

        MessageTask(Context context, String unid, boolean isNotification) {
            this.context = context;
            this.unid = unid;
            this.isNotification = isNotification;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The context's application object must be an AppVar, or this cast throws
            // ClassCastException.
            AppVar appVar = (AppVar) (context.getApplicationContext());
            String url = "http://" + context.getString(R.string.server_address) + "/" + appVar.getOu() + "/galdaro_message.nsf/CBXsp_getMsg.xsp";
            // Although named postBody, it is sent as the query string of a GET request.
            String postBody = "unid=" + unid;
            Map result = Http.sendGet(url + "?" + postBody, context);
            content = (String) result.get("content");

            // A missing "content" entry in the result map ends the task with false, and nothing is
            // parsed or stored.
            if (content == null) {
                return false;
            }
            Map map = new HashMap();
            JSONTokener jsonTokener = new JSONTokener(content);
            try {
                // Expects a JSON object with sender, receiver, msg, isRead and time. A missing key
                // throws JSONException, which is caught below, and in that case no row is
                // inserted.
                JSONObject jo = (JSONObject) jsonTokener.nextValue();
                map.put("sender", jo.getString("sender"));
                map.put("receiver", jo.getString("receiver"));
                map.put("msg", jo.getString("msg"));
                map.put("isRead", jo.getString("isRead"));
                // time is read as a long, while the other fields are stored as strings.
                map.put("time", jo.getLong("time"));
                // Rows in "chat" are later grouped by sender and receiver in UserPhotos to find
                // chat partners.
                LiteSql.insert(context, map, "chat");
                if (isNotification) {
                    // Only msg is displayed, and the empty third argument is not shown.
                    createNotification(context, jo.getString("msg"), "");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Also returned after a JSON error, so true means a body was received, not that the
            // row was saved.
            return true;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {

            } else {

            }
        }


    }


    /**
     * 绑定手机帐号与推送ID异步类
     */
    public static class AccountBind extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private String userId;
        private String appId;
        private String IMEI;
        private String channelId;

        AccountBind(Context context, String userId, String appId, String channelId, String IMEI) {
            this.context = context;
            this.userId = userId;
            this.appId = appId;
            this.IMEI = IMEI;
            this.channelId = channelId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            AppVar appVar = (AppVar) (context.getApplicationContext());
            String url = "http://" + context.getString(R.string.server_address) + "/" + appVar.getOu() + "/galdaro_message.nsf/CBXsp_accountBind.xsp";
            // The four values are sent as query parameters under the keys userId, appId, MIEI and
            // channelId.
            String postBody = "userId=" + this.userId + "&appId=" + this.appId + "&MIEI=" + this.IMEI + "&channelId=" + this.channelId;
            Map result = Http.sendGet(url + "?" + postBody, context);
            String content = (String) result.get("content");
            // Comparing from the literal handles a null content, which gives false. A body such as
            // "yes " with a trailing space also gives false.
            if (!"yes".equals(content)) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {

            } else {
            }
        }
    }

    /**
     * 创建手机通知,并附有声音提示
     */
    private static void createNotification(Context context, String title, String content) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder noticeBuilder =
                new NotificationCompat.Builder(context.getApplicationContext())
                        .setSmallIcon(R.mipmap.logo_top)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(title);
        noticeBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        noticeBuilder.setTicker("您有新的消息");
        noticeBuilder.setAutoCancel(true);
        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(), Browser.class);
        PendingIntent pIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        noticeBuilder.setContentIntent(pIntent);
        // Uses the same fixed id 0 as PushReceiver, so only the latest notification from either
        // class is visible.
        notificationManager.notify(0, noticeBuilder.build());

    }

}

/*
 * Exposes app state and services to JavaScript running in a WebView. The profile getters read the
 * shared AppVar, and postData forwards requests through Http after filling in placeholders.
 * queryChat returns a conversation as JSON and then marks it read, while sendMsg stores an
 * outgoing message locally before posting it to the server on a background task. getPhoto is
 * exposed to scripts and is also called by queryChat for every message row. put and get keep a
 * string map that lives only as long as this instance.
 */
package com.galdaro.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.galdaro.zjdsj.Browser;
import com.galdaro.zjdsj.LoginActivity;
import com.galdaro.zjdsj.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppJsInterface {
    private Context context;
    private AppVar appVar;
    private String account;
    private Map<String, String> appSession = new HashMap<String, String>();
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, and
     * checkNewVersion relies on that because bridge methods are invoked on a separate WebView
     * thread.
     */
    final Handler mHandler = new Handler();

    public AppJsInterface(Context context) {
        this.context = context;
        // The application context must be an AppVar, otherwise this cast throws and the interface
        // cannot be built.
        this.appVar = (AppVar) context.getApplicationContext();
        this.account = appVar.getAccount();
    }

    // Doubles single quotes so values stay inside SQL string literals
    private static String escapeSql(String value) {
        // For example O'Neil becomes O''Neil, and null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }


    @JavascriptInterface
    public String getUserName() {
        return appVar.getUserName();
    }


    @JavascriptInterface
    public String getOu() {
        return appVar.getOu();
    }

    @JavascriptInterface
    public String getDeptNum() {
        return appVar.getDeptNum();
    }

    @JavascriptInterface
    public String getDeptName() {
        return appVar.getDeptName();
    }

    @JavascriptInterface
    public String getAccount() {
        return appVar.getAccount();
    }

    @JavascriptInterface
    public String getLocation() {
        LocationTools locationTools = new LocationTools();
        return locationTools.getAddress(context);
    }

    @JavascriptInterface
    public String postData(String url, String param) {
        return Http.sendPost(url.replace("app.server_address", context.getString(R.string.server_address)).replace("app.ou", appVar.getOu())
                , param.replace("app.server_address", context.getString(R.string.server_address)).replace("app.ou", appVar.getOu()),context.getApplicationContext());
    }


    @JavascriptInterface
    public String queryChat(String sender, String receiver, boolean onlyNew) {
        Cursor cursor = null;
        SQLiteDatabase db = LiteSql.getDatabase(context);
        String safeSender = escapeSql(sender);
        String safeReceiver = escapeSql(receiver);
        // onlyNew keeps only unread rows in either direction, and every call marks those rows read
        // afterwards, so repeated polling with onlyNew returns only messages that arrived since
        // the previous call.
        if (onlyNew) {
            cursor = LiteSql.query(context, "select * from chat where (sender='" + safeSender + "' and receiver='" + safeReceiver + "' and isRead=0)" + " or (sender='" + safeReceiver + "' and receiver='" + safeSender + "'  and isRead=0)", db);
        } else {
            cursor = LiteSql.query(context, "select * from chat where (sender='" + safeSender + "' and receiver='" + safeReceiver + "')" + " or (sender='" + safeReceiver + "' and receiver='" + safeSender + "')", db);
        }
        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try{
            try{
                int index = 0;
                while(cursor.moveToNext()){
                    JSONObject o = new JSONObject();
                    o.put("sender",cursor.getString(cursor.getColumnIndex("sender")));
                    o.put("receiver",cursor.getString(cursor.getColumnIndex("receiver")));
                    o.put("msg",cursor.getString(cursor.getColumnIndex("msg")));
                    // Each row triggers its own getPhoto lookup, which opens and closes a separate
                    // database handle.
                    o.put("photo",getPhoto(cursor.getString(cursor.getColumnIndex("sender"))));
                    long time = cursor.getLong(cursor.getColumnIndex("time"));

                    // A message from today shows only its clock time, such as 14:05:09, and one
                    // from the calendar day before shows the yesterday label. Older messages keep
                    // their yyyy-MM-dd date, and the yesterday check runs second, using now minus
                    // 86400000 ms.
                    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat sdfToday = new SimpleDateFormat("HH:mm:ss");
                    String sendTime = sdfDate.format(time);
                    String showTime = sendTime;
                    String today = sdfDate.format(new Date());
                    if(sendTime.indexOf(today)>-1){
                        showTime = sdfToday.format(time);
                    }
                    String yesToday = sdfDate.format(new Date(new Date().getTime()-86400000));
                    if(sendTime.indexOf(yesToday)>-1){
                        showTime = "昨天";
                    }
                    o.put("time",showTime);
                    jsonArray.put(index,o);
                    index++;
                }
                obj.put("list",jsonArray);

                // The update runs only after the JSON list is complete, so exactly the returned
                // conversation is marked read, and a JSONException skips it.
                Map updateMap = new HashMap();
                updateMap.put("isRead",1);
                // 只把这两人之间的未读消息标为已读
                LiteSql.update(context,"chat","isRead=0 and ((sender=? and receiver=?) or (sender=? and receiver=?))",updateMap,sender,receiver,receiver,sender);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }finally {
            // The cursor and database are closed even when building the JSON fails, and obj is
            // still returned, possibly without a list key.
            cursor.close();
            if(db!=null)db.close();
        }
        return obj.toString();
    }

    @JavascriptInterface
    public void logout() {
        // Blanks the credentials in the same preferences file that Base.setUserMsgAppVar reads, so
        // a later restore yields an empty account and password, and cookies are cleared before the
        // login screen opens.
        SharedPreferences sp = context.getSharedPreferences("1q2w3errtd", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("account", "");
        editor.putString("password", "");
        editor.commit();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
        context.startActivity(new Intent(context, LoginActivity.class));

    }

    @JavascriptInterface
    public void checkNewVersion() {
        // The version lookup and the AsyncTask start run on the Handler's thread instead of the
        // bridge thread that called this method.
        mHandler.post(new Runnable() {
            public void run() {
                Common common = new Common();
                String verNameall = common.getVerName(context);
                int VerCodeall = common.getVerCode(context);
                new CheckNewestVersionAsyncTask(context, verNameall, VerCodeall).execute();
            }
        });
    }


    @JavascriptInterface
    public void sendMsg(String receiver, String msg) {
        new MessageTask(receiver, msg).execute();
    }

    /**
     * Sends one chat message off the calling thread, and doInBackground returns true whatever the
     * post's outcome.
     */
    protected  class MessageTask extends AsyncTask<Void,Void,Boolean> {
        private String receiver;
        private String msg;
        MessageTask(String receiver,String msg){
            this.receiver=  receiver;
            this.msg = msg;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            String url = "http://"+context.getString(R.string.server_address)+"/"+appVar.getOu()+"/galdaro_message.nsf/CBXsp_sendMsg.xsp";
            String param = null;
            Map map = new HashMap();
            try {
                param = "account="+receiver+"&msg=" + URLEncoder.encode(msg, "utf-8");

                map.put("sender",appVar.getAccount());
                map.put("receiver",receiver);
                map.put("msg",msg);

                long time = new Date().getTime();
                // Stored as epoch milliseconds, which queryChat formats back into a display time.
                map.put("time",time);
                // Outgoing messages are saved as already read, so they never appear in queryChat's
                // onlyNew results.
                map.put("isRead",1);

                LiteSql.insert(context, map, "chat");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Http.sendPost(url,param,context.getApplicationContext());
            return true;
        }
    }

    @JavascriptInterface
    public void takePicture() {
        ((Browser) context).takePhoto();
    }

    @JavascriptInterface
    public String getPhoto(String account) {
        // Builds a data URI from the base64 column of the first matching row, and a missing row,
        // an empty column or any exception gives the bundled default image path. The early return
        // still passes through the finally block, so the cursor and database close on every path.
        String photo = "";

        SQLiteDatabase db = LiteSql.getDatabase(context);
        Cursor cursor = LiteSql.query(context, "select photo from photo where account='" + escapeSql(account) + "'", db);
        try {
            if (cursor.moveToNext()) {
                String b = cursor.getString(0);
                if (!b.equals("")) {
                    photo = "data:image/jpg;base64," + b;
                    return photo;
                }
            }
            photo = "file:///android_asset/combestres/images/default.jpg";
        } catch (Exception e) {
            e.printStackTrace();
            photo = "file:///android_asset/combestres/images/default.jpg";
        } finally {
            cursor.close();
            if (db != null) db.close();
        }
        return photo;
    }

    @JavascriptInterface
    public void put(String key, String value) {
        // A new AppJsInterface starts with an empty map.
        appSession.put(key, value);
    }

    @JavascriptInterface
    public String get(String key) {
        // A missing key yields an empty string rather than null, but a key stored with a null
        // value still returns null.
        if(!appSession.containsKey(key)){
            return "";
        }
        return appSession.get(key);
    }
}

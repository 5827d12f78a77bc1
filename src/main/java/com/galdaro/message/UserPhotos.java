/*
 * Background task that loads chat partners' profile photos into the local "photo" table. It waits
 * until AppVar reports a non-empty account, then reads every conversation partner from "chat". For
 * each partner it attaches the time of the photo already stored and sends the list as
 * "account$$time" pairs to the HR server. Every non-blank photo in the JSON reply is saved or
 * updated with the current time. getPhotoAccounts and getAccountAndTime share one map of account →
 * time, which also holds a "photoAccounts" key containing the quoted SQL list.
 */
package com.galdaro.message;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.galdaro.util.AppVar;
import com.galdaro.util.Http;
import com.galdaro.util.LiteSql;
import com.galdaro.zjdsj.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 获取用户照片类
 */
public class UserPhotos extends AsyncTask<Void, Void, Boolean> {

    Context context;
    AppVar appVar;
    String account;

    public UserPhotos(Context context) {
        // Only the application context is stored, so the task keeps no reference to a
        // shorter-lived context.
        this.context = context.getApplicationContext();
        this.appVar = (AppVar) context.getApplicationContext();
        this.account = appVar.getAccount();
    }

    @Override
    public Boolean doInBackground(Void... params) {
        // Polls the account once a second with no upper limit, so the task blocks until the
        // account is set. An interrupt is logged and polling continues.
        while (account.equals("")) {
            try {
                Thread.sleep(1000);
                this.account = appVar.getAccount();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Map map = getPhotoAccounts();
        String accountAndTimes = getAccountAndTime(map);
        String url = "http://" + context.getString(R.string.server_address) + "/" + appVar.getOu() + "/galdaro_hr.nsf/CBXsp_getPhotos.xsp";
        String postBody = "account=" + accountAndTimes;
        Map photoResult = Http.sendGet(url + "?" + postBody, context);
        // Only a result without an "error" entry is parsed. Otherwise the task returns true and
        // leaves the table unchanged.
        if (photoResult.get("error") == null) {
            String content = (String) photoResult.get("content");
            JSONTokener jsonTokener = new JSONTokener(content);
            JSONObject jsonObject;
            String photo;
            try {
                jsonObject = (JSONObject) jsonTokener.nextValue();
                // Each key of the reply object is an account, and its value is that account's
                // photo string.
                Iterator keyset = jsonObject.keys();
                while (keyset.hasNext()) {
                    String account = keyset.next().toString();
                    photo = jsonObject.getString(account);
                    // Blank photos are skipped, so any stored photo for that account stays
                    // unchanged.
                    if (photo != null && !photo.trim().equals("")) {
                        Map mapPhoto = new HashMap();
                        mapPhoto.put("account", account);
                        mapPhoto.put("photo", photo);
                        // The local save time is recorded and sent back on the next run as the
                        // time of the known photo.
                        mapPhoto.put("time", new Date().getTime());
                        // The where clause matches the row by account, with quotes doubled by
                        // escapeSql.
                        LiteSql.saveOrUpdate(context, "photo", "account='" + escapeSql(account) + "'", mapPhoto);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // false is returned only for a reply that cannot be parsed as JSON.
                return false;
            }

        }
        return true;

    }


    private String getAccountAndTime(Map map) {
        String accounts = (String) map.get("photoAccounts");
        String accountAndTimes = "";
        // accounts is the comma-separated list of quoted accounts built in getPhotoAccounts, such
        // as 'a','b'.
        String sql = "select account,time from photo where account in (" + accounts + ")";
        SQLiteDatabase db = LiteSql.getDatabase(context);
        try {
            Cursor cursor = LiteSql.query(context, sql, db);
            while (cursor.moveToNext()) {
                // Replaces the placeholder 0 with the stored time. Partners that have no stored
                // photo keep 0.
                map.put(cursor.getString(0), cursor.getLong(1));
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }

        Iterator<String> key = map.keySet().iterator();

        while (key.hasNext()) {
            String k = key.next();
            // The marker key holds the SQL list, not a time, so it is skipped.
            if (k.equals("photoAccounts"))
                continue;
            long time = (Long) map.get(k);
            // For example, {a→5000, b→0, photoAccounts→"'a','b'"} gives "a$$5000,b$$0", with the
            // order following HashMap iteration.
            String d = k + "$$" + time;
            if (accountAndTimes.equals("")) {
                accountAndTimes = d;
            } else {
                accountAndTimes = accountAndTimes + "," + d;
            }
        }
        return accountAndTimes;
    }

    private Map getPhotoAccounts() {

        //获取需要头像的聊天成员帐号
        Map map = new HashMap();
        // The inner query groups messages by (receiver, sender) and builds a "user" key with the
        // longer account first, joined by '$'. On equal lengths the receiver comes first.
        String sql = "select receiver,sender,msg,time,count(*) as c,sum(isRead) as s,";
        sql += "(case when length(sender)>length(receiver) then sender ||'$'|| receiver else receiver|| '$'||sender end) as user";
        sql += "  from chat where sender='" + escapeSql(account) + "' or receiver='" + escapeSql(account) + "'  group by receiver,sender order by time";
        // The outer query collapses rows that share a "user" key, so each conversation yields one
        // row, newest first.
        sql = "select receiver,sender,user from (" + sql + ") group by user order by time desc";
        SQLiteDatabase db = LiteSql.getDatabase(context);
        String photoAccounts = "";

        try {
            Cursor cursor = LiteSql.query(context, sql, db);
            while (cursor.moveToNext()) {
                String account;
                // The partner is whichever side is not the current account: the sender when the
                // current account received the message, otherwise the receiver.
                if (cursor.getString(0).equals(this.account)) {
                    account = cursor.getString(1);
                } else {
                    account = cursor.getString(0);
                }
                // Placeholder time 0 means no stored photo and is overwritten later in
                // getAccountAndTime.
                map.put(account, (long) 0);
                if (photoAccounts.equals("")) {
                    photoAccounts = "'" + escapeSql(account) + "'";
                } else {
                    photoAccounts = photoAccounts + ",'" + escapeSql(account) + "'";
                }
            }
            cursor.close();

            // Set only when the query succeeds. After an exception the map has no "photoAccounts"
            // entry.
            map.put("photoAccounts", photoAccounts);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }


        return map;
    }

    // 转义SQL字符串字面量中的单引号
    private static String escapeSql(String value) {
        // Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. a'b
        // becomes a''b. null is passed through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

}

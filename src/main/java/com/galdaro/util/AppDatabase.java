/*
 * Builds the local SQLite schema on first open: a page cache table, a chat message table whose
 * time column holds epoch milliseconds and whose isRead column holds 0 or 1, and a per-account
 * photo table.
 */
package com.galdaro.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDatabase extends SQLiteOpenHelper {

    private static final int version = 5;
    private static final String DB_NAME = "combestcache.db";

    /**
     * SQLiteOpenHelper calls onCreate only when the database file does not exist yet; an existing
     * file with a lower version goes to onUpgrade instead.
     */
    public AppDatabase(Context context) {
        super(context, DB_NAME, null, version);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table appcache(url varchar(500) not null , mine varchar(20) not null,charset varchar(12) not null,content text not null );";
        db.execSQL(sql);
        String chatSql = "create table chat(sender vachar(30) not null , receiver varchar(30) not null,msg vachar(200) not null,isRead int not null,time DATETIME not null )";
        db.execSQL(chatSql);
        String photoDb = "create table photo (account vachar(20) not null,photo text,time int not null )";
        db.execSQL(photoDb);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

/*
 * Reads this app's installed version name and version code from the package manager, and fetches
 * the server's version record through Http. If the package lookup fails, the two readers return ""
 * and -1.
 */
package com.galdaro.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.galdaro.zjdsj.R;

/**
 * 版本信息
 */
public class Common {

	public String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	public int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * 服务器上的版本记录：{"record":[{"verNameall":…,"VerCodeall":…}]}
	 */
	public static String get_to_server(Context context) {
		// Takes only the "content" entry. When the request fails, send stores its text under
		// "error" and no "content" key exists, so this returns null.
		return Http.sendGet("http://" + context.getString(R.string.server_address) + "/combestbkc/apk/zjsj/version.json", context).get("content");
	}
}

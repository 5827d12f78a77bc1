/*
 * Collects static device and account helpers. login posts credentials and, on a redirect, stores
 * the session cookie in AppVar. getUserMsg then fetches the profile, copies it into AppVar and the
 * shared preferences, and caches the photo through LiteSql, with getPhotoTime supplying the cached
 * photo's time for that request. The setUserMsgAppVar overloads restore AppVar from those
 * preferences, and the two-argument one serves as the fallback when the profile fetch fails. The
 * remaining methods query system services for location, lock and foreground state, connectivity,
 * manifest metadata and carrier.
 */
package com.galdaro.util;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.galdaro.zjdsj.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Base {
    /**
     获取当前地址位置信息
     **/
	public static String getPosition(AppVar appvar,Context context) {
		// Only the provider's cached last fix is read and no updates are requested, so the result
		// can be stale or absent.
		LocationManager lm = (LocationManager) appvar.getSystemService(Context.LOCATION_SERVICE);

		/**先获取位置服务提供者**/
		List<String> providers = lm.getProviders(true);
		// GPS wins whenever it is enabled, even if network location is also available.
		String locationProvider;
		if (providers.contains(LocationManager.GPS_PROVIDER)) {//如果是GPS
			locationProvider = LocationManager.GPS_PROVIDER;//GPS定位
		} else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {//如果是Network
			locationProvider = LocationManager.NETWORK_PROVIDER;//网络定位
		} else {
			return "{'error':'请打开GPS以及网络!'}";
		}
		/*
		定位需要动态权限
		 */
		if (ActivityCompat.checkSelfPermission(appvar, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(appvar, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return "{'error':'请打开应用访问地理位置的权限!'}";
		}
		Location location = lm.getLastKnownLocation(locationProvider);

		// No cached fix yields an empty string rather than an error object, and a fix yields
		// latitude and longitude as quoted strings.
		if (location != null) {
			return "{'latitude':'"+location.getLatitude()+"','longitude':'"+location.getLongitude()+"'}";
		}
		return "";
	}


    /**
     * 检测是否开启了手机锁屏(true:开启，false:未开启)
     */
    public static boolean isScreenLocked(Context context){
    	KeyguardManager mKeyguardManager =  (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
    	return mKeyguardManager.inKeyguardRestrictedInputMode();
    }
    /**
     * 检测应用是否在前台运行
     */
    public static boolean isRunningFront(Context context ){
    	ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    	// Only the most recent task is inspected, and its top activity must belong to this
    	// package.
    	List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);
    	if(taskInfos != null && !taskInfos.isEmpty() ){
    		ComponentName componentName = taskInfos.get(0).topActivity;
    		return componentName.getPackageName().equals(context.getPackageName());
    	}
    	return false;
    }
    /**
     * 获取IMEI号 
     */
    public static String getIMEI(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * 检测网络是否可用
     */
    public static boolean checkNetwork(Context context){
    	ConnectivityManager connectivityManager
    	= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    	// Any interface in the CONNECTED state counts, while connecting or suspended ones do not.
    	NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
		for (int i = 0; i < networkInfo.length; i++) {
			if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
    	return false;
    }
    /**
     * ManifestMetaData获取
     */
	public static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String apiKey = "";
        // Null arguments and an unknown package both give an empty string, but a key absent from
        // the metadata gives null from Bundle.getString.
        if (context == null || metaKey == null) {

            return apiKey;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                apiKey = metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return apiKey;
    }

	/**
	 * Returns an empty string on success and an Error constant otherwise. Success means only a 302
	 * response whose first cookie segment is non-empty, and that segment is saved in AppVar.
	 */
	public static String login(Context context,String userName,String pwd) {
		BufferedReader in = null;
		PrintWriter out = null;
		String result = "";
		String url = "http://"+context.getString(R.string.server_address)+"/names.nsf?login";
		String error = "";
		try {
			String param = "userName="+URLEncoder.encode(userName, "utf-8")+"&password="+URLEncoder.encode(pwd, "utf-8");
			URL realUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
			// Any exception, including hitting this 3000 ms connect timeout, is reported as
			// TIMEOUT_ERROR.
			conn.setConnectTimeout(3000);
			conn.setInstanceFollowRedirects(false); //防止重定向
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent", "galdaro");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			out = new PrintWriter(conn.getOutputStream());
			out.print(param);
			out.flush();
			switch (conn.getResponseCode()) {
				case 302: {
					String cookies = conn.getHeaderField("Set-Cookie");
					// Keeps only the text before the first semicolon, so a header of a=b; path=/
					// stores a=b.
					String[] cs = cookies.split(";");
					cookies = cs[0];
					if(cookies.equals("")){
						error = Error.UNKNOWN_ERROR;
					}else{
						AppVar appvar = (AppVar)(context.getApplicationContext());
						appvar.setCookies(cookies);
					}
				}
				break;
				case 200: {
					in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;
					while ((line = in.readLine()) != null) {
						result += line;
					}
					// A 200 means the server answered with a page instead of redirecting, and the
					// message between the markers becomes the error. For x[galdaro]bad
					// pwd[/galdaro], i is 1 and j is 17, so substring(10,17) gives bad pwd, where
					// 9 is the length of the opening marker. Missing markers fall back to
					// UNKNOWN_ERROR.
					int i = result.indexOf("[galdaro]");
					int j = result.indexOf("[/galdaro]");
					error = i == -1 || j < i ? "" : result.substring(i+9,j);
					if(error.equals("")){
						error = Error.UNKNOWN_ERROR;
					}
				}
				break;
				case 403:
					error = Error.PERMISSION_ERROR;
					break;
				case 404:
					error = Error.NOTFOUND_ERROR;
					break;
				case 500:
					error = Error.SERVER_ERROR;
					break;
				default:
					error = Error.UNKNOWN_ERROR;
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = Error.TIMEOUT_ERROR;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return error;
	}

	/**
	 * Returns the stored time of the account's cached photo, or 0 when none is cached or the query
	 * fails, in the epoch milliseconds written by getUserMsg.
	 */
	public static long getPhotoTime(Context context,String account){
		long photoTime = 0;
		String sql = "select time from photo where account='"+account+"'";
		SQLiteDatabase db = LiteSql.getDatabase(context);
		try{
			Cursor cursor = LiteSql.query(context,sql,db);
			if(cursor.moveToNext()){
				photoTime = cursor.getLong(0);
			}
			cursor.close();
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(db!=null)db.close();
		}
		return photoTime;
	}

	public static void getUserMsg(Context context){
		AppVar appVar = (AppVar)context.getApplicationContext();
		SharedPreferences sp = context.getSharedPreferences("1q2w3errtd", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The cached photo time is sent as the time query parameter.
		String url = "http://"+context.getString(R.string.server_address)+"/"+context.getString(R.string.ou)+"/galdaro_mopcontroller.nsf/CBXsp_getUserMsg.xsp?time="+getPhotoTime(context,appVar.getAccount());
		Map result = Http.sendGet(url,context.getApplicationContext());
		// Any error entry from Http.sendGet makes the profile come from the last saved preferences
		// instead.
		if(result.get("error")!=null){
			Base.setUserMsgAppVar(appVar,sp);
		}else{
			String content = (String)result.get("content");
			JSONTokener jsonTokener = new JSONTokener(content);
			try{
				JSONObject obj = (JSONObject)jsonTokener.nextValue();
				String ou = obj.getString("ou");
				String userName = obj.getString("userName");
				String deptName = obj.getString("deptName");
				String deptNum = obj.getString("deptNum");
				String mail = obj.getString("mail");
				JSONArray rolesJson = obj.getJSONArray("roles");
				Vector<String> roles = new Vector<String>();
				for (int i =0;i<rolesJson.length();i++){
					roles.add(rolesJson.getString(i));
				}

				// Every profile field is read before any setter runs, so a missing key leaves
				// AppVar unchanged. Roles and mail go only to AppVar and are not persisted.
				appVar.setDeptName(deptName);
				appVar.setDeptNum(deptNum);
				appVar.setRoles(roles);
				appVar.setUserName(userName);
				appVar.setOu(ou);
				appVar.setMail(mail);

				editor.putString("deptName", deptName);
				editor.putString("userName",userName);
				editor.putString("ou",ou);
				editor.putString("deptNum",deptNum);
				editor.commit();

				// A missing photo key throws here after the profile is already stored, and an
				// empty photo leaves the cached row untouched.
				String photo = obj.getString("photo");
				if(photo!=null&&!photo.equals("")){
					Map photoMap = new HashMap();
					photoMap.put("photo",photo);
					photoMap.put("account",appVar.getAccount());
					photoMap.put("time",new Date().getTime());
					// The row is keyed by account and stamped with the current time, which
					// getPhotoTime reports for the next request.
					LiteSql.saveOrUpdate(context,"photo","account='"+appVar.getAccount()+"'",photoMap);
				}
			}catch (JSONException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Restores only the four profile fields, so account, password, mail and roles keep their
	 * current AppVar values.
	 */
	public static void setUserMsgAppVar(AppVar appVar,SharedPreferences sp){
		appVar.setDeptName(sp.getString("deptName", ""));
		appVar.setDeptNum(sp.getString("deptNum",""));
		appVar.setUserName(sp.getString("userName", ""));
		appVar.setOu(sp.getString("ou",""));
	}

	/**
	 * Also restores account and password, from the same preferences file that logout blanks.
	 */
	public static void setUserMsgAppVar(Context context){
		AppVar appVar = (AppVar)context.getApplicationContext();
		SharedPreferences sp = context.getSharedPreferences("1q2w3errtd", Context.MODE_PRIVATE);

		appVar.setDeptName(sp.getString("deptName", ""));
		appVar.setDeptNum(sp.getString("deptNum",""));
		appVar.setUserName(sp.getString("userName", ""));
		appVar.setOu(sp.getString("ou",""));
		appVar.setAccount(sp.getString("account", ""));
		appVar.setPassword(sp.getString("password", ""));
	}

	public static Map<String, String> getInfo(Context context) {
		Map<String, String> map = new HashMap<String, String>();

		TelephonyManager mTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String mtype = android.os.Build.MODEL; // 手机型号
		String sysVersion = android.os.Build.VERSION.RELEASE;// 版本号

		String imsi = mTm.getSubscriberId();
		String operator = "";
		// operator stays empty when the IMSI is null, empty or has an unrecognised prefix.
		if (imsi != null && !imsi.equals("")) {
			// IMSI号前面3位460是国家，紧接着后面2位00 02是中国移动，01是中国联通，03是中国电信。
			if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
				operator = "中国移动";
			} else if (imsi.startsWith("46001")) {
				operator = "中国联通";
			} else if (imsi.startsWith("46003")) {
				operator = "中国电信";
			}
		}
		// A model X on release 9 gives X(Android 9).
		map.put("phoneModel", mtype + "(Android " + sysVersion + ")");
		map.put("operator", operator);
		return map;
	}

	/**
	 * Uses the same prefix mapping as getInfo on a supplied IMSI, and null or unknown prefixes
	 * both give an empty string.
	 */
	public static String getProvidersName(String IMSI) {
		String ProvidersName;
		if (null == IMSI)
			return "";
		if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
			ProvidersName = "中国移动";
		} else if (IMSI.startsWith("46001")) {
			ProvidersName = "中国联通";
		} else if (IMSI.startsWith("46003")) {
			ProvidersName = "中国电信";
		} else {
			ProvidersName = "";
		}
		return ProvidersName;
	}
}

package com.galdaro.util;

import android.content.Context;
import android.os.Handler;

import com.galdaro.zjdsj.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class CheckBestNetwork {
	static String[] ipArray = new String[0];
	/**
	 * Indexed like ipArray; getBesturl reallocates both timing arrays to its length before any
	 * probe starts.
	 */
	static  long[] beginTimeArray = new long[ipArray.length];
	static long[] endTimeArray = new long[ipArray.length];
	int belong = 0;
	public CheckBestNetwork(){
		
	}
	/**
	 * Starts one probe thread for the address at index number, which must be valid for the current
	 * arrays.
	 */
	CheckBestNetwork(int number,final String url,final Context context){
		belong = number;
		Runnable networkTask = new Runnable() {
			BufferedReader in = null;
			@Override
			public void run() {
				long beginTime = new Date().getTime();
				beginTimeArray[belong] = beginTime;
				try {
					URL realUrl = new URL(url);
					// 打开和URL之间的连接
					URLConnection connection = realUrl.openConnection();
					// 设置通用的请求属性
					connection.setRequestProperty("accept", "*/*");
					connection.setRequestProperty("connection", "Keep-Alive");
					connection.setRequestProperty("user-agent",
							"galdaro");
					// These 1.5-second connect and read limits are shorter than the two-second
					// wait before selection.
					connection.setConnectTimeout(1500);
			        connection.setReadTimeout(1500);  
					// 建立实际的连接
					connection.connect();
					in = new BufferedReader(new InputStreamReader(
							connection.getInputStream()));
				} catch (Exception e) {
					System.out.println("检测网络异常>>" + e);
					return;// 失败的地址不记结束时间
				}finally{
					try {
						if (in != null) {
							in.close();
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				// Writes the end time at every index holding this address, so duplicate entries
				// share one result.
				for(int i = 0;i < ipArray.length;i++){
					if(url.equals(ipArray[i])){
						long endTime = new Date().getTime();
						endTimeArray[i] = endTime;
					}
				}
			}
		};
		new Thread(networkTask).start();
	}
	public void getBesturl(final Context context){
		final AppVar appVar = (AppVar) context.getApplicationContext();
		ipArray = context.getResources().getStringArray(R.array.best_network);
		beginTimeArray = new long[ipArray.length];
		endTimeArray = new long[ipArray.length];
		for(int i =0;i < ipArray.length;i++){
			new CheckBestNetwork(i, ipArray[i], context);
			
		}
		// The Handler binds to the calling thread's Looper, so getBesturl must run on a thread
		// that has one.
		Handler mHandler = new Handler();
		// 等待各检测线程结束后选出耗时最短的地址
		mHandler.postDelayed(new Runnable() {
			public void run() {
				long minCha = 0;
				String bestUrl = "";
				for(int i = 0;i < ipArray.length;i++){
					long beginTime = beginTimeArray[i];
					long endTime = endTimeArray[i];
					// For example, begin 1000 and end 1300 give 300 ms, which replaces an earlier
					// best of 450.
					long temp = endTime - beginTime;
					if(endTime == 0){
						continue;// 失败或2秒内未完成的地址不参与比较
					}
					if(bestUrl.equals("")){
						minCha = temp;
						bestUrl = ipArray[i];
					}else{
						if(temp<minCha){
							minCha = temp;
							bestUrl = ipArray[i];
						}
					}
				}
				bestUrl = bestUrl.replace("http://", "");
				appVar.setBestURL(bestUrl);
			}
		}, 2000);
	}
}

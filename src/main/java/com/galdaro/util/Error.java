/*
 * Holds fixed user-facing error messages in Chinese, one string constant per kind of failure, such
 * as server fault, network error, timeout or missing permission.
 */
package com.galdaro.util;

public class Error {
	public final static String BINDACCOUNT_ERROR = "帐号绑定错误";
	public final static String SERVER_ERROR = "服务器故障";
	public final static String NET_ERROR = "网络连接错误";
	public final static String NOTFOUND_ERROR = "连接地址错误";
	public final static String PERMISSION_ERROR = "您没有权限访问";
	public final static String UNKNOWN_ERROR = "不明错误";
	public final static String ANDROID_ERROR = "程序异常错误";
	public final static String TIMEOUT_ERROR = "网络超时";
}

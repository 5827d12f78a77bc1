/*
 * Splash screen that, when an account and password are stored in shared preferences, logs in
 * automatically in the background and after three seconds opens the login screen or the Browser.
 * The delayed runnable and UserLoginTask share mAuthTask: while it is non-null and the ou value is
 * still empty, the runnable re-posts itself every 500 ms, and onPostExecute clears it, so the wait
 * ends whether login succeeds or fails.
 */
package com.galdaro.zjdsj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.galdaro.util.AppVar;
import com.galdaro.util.Base;
import com.galdaro.util.Error;

public class LogoActivity extends Activity {

	private UserLoginTask mAuthTask = null;
	private String err = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.logo);
		
		SharedPreferences sp = getSharedPreferences("1q2w3errtd",
				Context.MODE_PRIVATE);
		String account = sp.getString("account", "");
		String pwd = sp.getString("password", "");// 默认值防止空指针
		// 自动登录
		if (!account.equals("") && !pwd.equals("")) {
			mAuthTask = new UserLoginTask(account, pwd);// 初始化连接对象
			mAuthTask.execute((Void) null);// 使用execute开始http连接
		}
		
		// 3秒后执行 Runnable中的run方法
		// 就是利用Handler的postDelayed方法，指定延迟多少毫秒后将Runnable中的线程加入到消息对垒中
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Intent intent;
				SharedPreferences sp = getSharedPreferences("1q2w3errtd",
						Context.MODE_PRIVATE);
				String account = sp.getString("account", "");
				String pwd = sp.getString("password", "");// 默认值防止空指针
				// 未记录登陆信息，跳入登陆页面
				if (account.equals("") || pwd.equals("")) {
					intent = new Intent(LogoActivity.this, LoginActivity.class);
				} else { // 已记录登陆信息自动登录，直接跳入分类界面
					intent = new Intent(LogoActivity.this, Browser.class);
					AppVar appVar = (AppVar) getApplicationContext();
					// 自动登录还未完成时稍后再看，不阻塞界面
					if(appVar.getOu().equals("") && mAuthTask != null){
						// Example: login still running at 3000 ms, so checks repeat at 3500, 4000
						// and so on until ou is set or the task finishes.
						new Handler().postDelayed(this, 500);
						return;
					}
				}
				startActivity(intent);
			}
		}, 3000);	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	/** 自定义内部类，启动连接的环境配置，请求2个参数，返回连接结果 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		private final String mAccount;
		private final String mPassword;

		UserLoginTask(String account, String password) {
			mAccount = account;
			mPassword = password;
		}

		/** 启动连接机制 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// Offline, default user values are set and the task reports failure.
			if (!Base.checkNetwork(getApplicationContext())) {
				err = Error.NET_ERROR;
				Base.setUserMsgAppVar(LogoActivity.this);
				return false;
			}
			
			err = Base.login(LogoActivity.this,mAccount, mPassword);
			// Base.login returns an empty string on success, otherwise the error text.
			if (err.equals("")) {
				((AppVar) getApplicationContext()).setAccount(mAccount);
				Base.getUserMsg(LogoActivity.this);
				return true;
			} else {
				// 登陆失败就设置默认值
				Base.setUserMsgAppVar(LogoActivity.this);
				return false;
			}

		}

		/** 处理连接的结果 */
		@Override
		protected void onPostExecute(final Boolean success) {
			// Clearing the task lets the waiting splash runnable proceed to Browser.
			mAuthTask = null;
			// 登陆成功
			if (success) {
				AppVar appVar = (AppVar) getApplicationContext();
				appVar.setAccount(mAccount);
				appVar.setPassword(mPassword);
			}
		}
	}
}

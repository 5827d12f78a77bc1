/*
 * Runs the login screen. If both fields are filled in, it starts UserLoginTask off the main
 * thread; the task calls Base.login, and when that returns an empty string it saves the account
 * and password to preferences and to AppVar, then loads the user's details with Base.getUserMsg.
 * Back on the main thread the task opens Browser and finishes this screen, or shows the returned
 * text as a toast. The register button opens ZhuCeActivity.
 */
package com.galdaro.zjdsj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galdaro.util.AppVar;
import com.galdaro.util.Base;

public class LoginActivity extends Activity {

	private EditText et_account, et_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		et_account = (EditText) findViewById(R.id.account);
		et_password = (EditText) findViewById(R.id.password);
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the account is trimmed; the password is used exactly as typed, so spaces in
				// it count.
				String account = et_account.getText().toString().trim();
				String pwd = et_password.getText().toString();
				if (account.equals("") || pwd.equals("")) {
					Toast.makeText(LoginActivity.this, "请输入帐号和密码", Toast.LENGTH_SHORT).show();
					return;
				}
				new UserLoginTask(account, pwd).execute((Void) null);
			}
		});
		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, ZhuCeActivity.class));
			}
		});
	}

	/** 后台登录，成功后保存登录信息 */
	public class UserLoginTask extends AsyncTask<Void, Void, String> {
		private final String mAccount;
		private final String mPassword;

		UserLoginTask(String account, String password) {
			mAccount = account;
			mPassword = password;
		}

		@Override
		protected String doInBackground(Void... params) {
			String err = Base.login(LoginActivity.this, mAccount, mPassword);
			// An empty string from Base.login means success; any other text is the message shown
			// to the user in onPostExecute.
			if (err.equals("")) {
				SharedPreferences.Editor editor = getSharedPreferences("1q2w3errtd", Context.MODE_PRIVATE).edit();
				editor.putString("account", mAccount);
				editor.putString("password", mPassword);
				editor.commit();
				AppVar appVar = (AppVar) getApplicationContext();
				appVar.setAccount(mAccount);
				appVar.setPassword(mPassword);
				// Runs before onPostExecute, so the user's details are loaded before Browser
				// opens.
				Base.getUserMsg(LoginActivity.this);
			}
			return err;
		}

		@Override
		protected void onPostExecute(String err) {
			if (err.equals("")) {
				startActivity(new Intent(LoginActivity.this, Browser.class));
				finish();
			} else {
				Toast.makeText(LoginActivity.this, err, Toast.LENGTH_SHORT).show();
			}
		}
	}
}

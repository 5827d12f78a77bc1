/*
 * Checks the server for a newer app version and, if one is found, offers to download the APK and
 * launch its installation. doInBackground fetches JSON through Common.get_to_server and compares
 * the first record's version name with the local one. onPostExecute then shows a confirm dialog on
 * the main thread. Accepting downloads the APK on a worker thread into the external storage root
 * with a progress dialog, then posts back through m_mainHandler either to start the installer or
 * to show a failure toast. Declining records "yes" through AppVar.setCheckeVersion.
 */
package com.galdaro.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.galdaro.zjdsj.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class CheckNewestVersionAsyncTask extends AsyncTask<Void,Void,Boolean> {
	private String webSite = "";
	String ws = "";
	/* 远程服务器端与本程序的版本信息 */
	String verNameaGet = "", VerCodeaGet = "";
	/**
	 * Bound to the Looper of the thread that constructs the task, so construct the task on the
	 * main thread; download results are posted here.
	 */
	Handler m_mainHandler = new Handler();
	String m_appNameStr = "朱记大数据.apk";
	/* 本地信息 */
	String verNameall = "";
	int VerCodeall = 1;

	private Context context;
	private ProgressDialog m_progressDlg;
	public CheckNewestVersionAsyncTask(Context context,String verNameall,int VerCodeall) {
		m_progressDlg = new ProgressDialog(context);
		m_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_progressDlg.setIndeterminate(false);
		this.context = context;
		this.verNameall = verNameall;
		this.VerCodeall = VerCodeall;
		webSite = context.getString(R.string.server_address);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			boolean isNewVersionFind = postCheckNewestVersionCommand2Server();
			return isNewVersionFind;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result) {
			doNewVersionUpdate();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Returns false when the response fails to parse or has no "record" array or an empty one,
	 * since every exception is caught. Any difference in the name string counts as new, not only a
	 * higher one.
	 */
	private Boolean postCheckNewestVersionCommand2Server() {
		boolean isVerDiff = false;
		try {
			String ws = Common.get_to_server(context);
			JSONObject ja = new JSONObject(ws);
			JSONArray newsArray = ja.getJSONArray("record");

			JSONObject newsObject1 = (JSONObject) newsArray.get(0);
			verNameaGet = newsObject1.getString("verNameall");
			VerCodeaGet = newsObject1.getString("VerCodeall");

			if (!verNameaGet.equals(verNameall)) {
				isVerDiff = true;
			}
		} catch (Exception e) {
			Log.e("msg", e.getMessage());
		}
		return isVerDiff;
	}

	private void doNewVersionUpdate() {
		String str = "当前版本：" + verNameall + " ,发现新版本：" + verNameaGet
				+ " ,是否更新？";
		Dialog dialog = new AlertDialog.Builder(context)
				.setTitle("软件更新")
				.setMessage(str)
				// 设置内容
				.setPositiveButton("更新",// 设置确定按钮
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								m_progressDlg.setTitle("正在下载");
								m_progressDlg.setMessage("请稍候...");
								// Builds the APK address from the server host and the same file
								// name used when saving, so update() finds the downloaded file.
								downFile("http://"+webSite+"/combestbkc/apk/zjsj/"+m_appNameStr);
							}
						})
				.setNegativeButton("暂不更新",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								AppVar appVar = (AppVar) context.getApplicationContext();
								appVar.setCheckeVersion("yes");
							}
						}).create();// 创建
		// 显示对话框
		dialog.show();
	}

	private void downFile(final String url1) {
		m_progressDlg.show();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url1);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					// The content length is negative when the server sends none; progress text is
					// then skipped, but the file is still written.
					long length = entity.getContentLength();

					float all = length / 1024f / 1024f;// 算出总共M
					m_progressDlg.setMax((int) length);
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						File file = new File(
								Environment.getExternalStorageDirectory(),
								m_appNameStr);
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							if (length > 0) {

								m_progressDlg.setProgress(count);
								// For a 5,242,880-byte file, all is 5.00; after 1,048,576 bytes
								// the dialog shows 1.00M/5.00M.
								float percent = count / 1024f / 1024f;
								m_progressDlg.setProgressNumberFormat(String
										.format("%.2fM/%.2fM", percent, all));
							}
						}
						is.close();
					}
					if (fileOutputStream != null) {
						fileOutputStream.flush();
						fileOutputStream.close();
					}
					// Reached only after a complete read. down and downFailed both post to the
					// main handler because the dialog and activity calls must run there.
					down();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					downFailed();
				} catch (IOException e) {
					e.printStackTrace();
					downFailed();
				}
			}
		}.start();
	}

	private void down() {
		m_mainHandler.post(new Runnable() {
			public void run() {
				update();
			}
		});
	}

	private void downFailed() {
		m_mainHandler.post(new Runnable() {
			public void run() {
				m_progressDlg.dismiss();
				Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Opens the saved file with the package-archive MIME type so the system install flow handles
	 * it.
	 */
	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), m_appNameStr)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}

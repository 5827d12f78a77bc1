/*
 * Hosts the app's main screen: a WebView that shows bundled HTML pages, with a bottom bar of four
 * tabs that swap the page and highlight the chosen tab. Requests for .nsf addresses are
 * intercepted, their placeholders are filled from the AppVar application object, and the content
 * is served from assets or the server, with server content cached in the appcache table for
 * offline use. JavaScript gets two bridges, app and photo; photo starts a camera-then-crop flow
 * whose result returns through onActivityResult, is shown in the page, stored locally and
 * uploaded. A 15-second timer and a connectivity receiver live as long as the activity and are
 * removed in onDestroy.
 */
package com.galdaro.zjdsj;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.message.UserPhotos;
import com.galdaro.util.AppDatabase;
import com.galdaro.util.AppJsInterface;
import com.galdaro.util.AppVar;
import com.galdaro.util.Base;
import com.galdaro.util.CheckBestNetwork;
import com.galdaro.util.ConnectionChangeReceiver;
import com.galdaro.util.Error;
import com.galdaro.util.FileUpload;
import com.galdaro.util.Http;
import com.galdaro.util.LiteSql;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Browser extends FragmentActivity implements View.OnClickListener {

	private ImageView iv_home, iv_order, iv_recommd, iv_publish, iv_config;
	private LinearLayout ll_home, ll_order, ll_recommd, ll_publish, ll_config;
	private TextView tv_home, tv_order, tv_recommd, tv_publish, tv_config;
	private String url = "";
	/**
	 * Time in ms of the last back press that showed the exit toast; it starts at 0, so the first
	 * press always only warns.
	 */
	private long exitTime = 0;
	/**
	 * Tab last clicked, numbered 2 to 5 to match tab2..tab5 and the flag values backrest accepts.
	 */
	private int clickFlag = 0;
	private WebView mWebView;
	private WebSettings mWebSettings;
	private ConnectionChangeReceiver myReceiver;
	/**
	 * Tab selector from the launching intent: "0" to "3" pick the start page and the highlighted
	 * tab.
	 */
	String data;
	private static final int TAKE_PHOTO = 1;// 拍照
	private static final int CROP_PHOTO = 2;// 裁剪
	/**
	 * imageUri and filename are set by Photo.takePhoto and read later in onActivityResult, so they
	 * must survive between the camera, crop and upload steps.
	 */
	private Uri imageUri;
	private String filename;
	private ProgressBar bar;
	
	public WebView getWebview() {
		return mWebView;
	}
	/**
	 * Interval of the best-network check, 15 000 ms.
	 */
	private int TIME = 1000 * 15;
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		public void run() {
			try {
				// The next run is scheduled before the check, so an exception from getBesturl does
				// not stop the cycle; only onDestroy's removeCallbacks ends it.
				handler.postDelayed(this, TIME);
				CheckBestNetwork cbn = new CheckBestNetwork();
				cbn.getBesturl(getApplicationContext());// 检测最佳网络地址
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("exception...");
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);

		// 新建一个InterFilter对象，用于监听网络连接状态
		IntentFilter filter = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
		// 新建一个广播接收对象
		myReceiver = new ConnectionChangeReceiver();
		// 用上面声明的intent过滤器，将广播接收对象注册到系统中，这样前面声明的方法才会被调用。
		registerReceiver(myReceiver, filter);

		// 取数据
		Intent intent = this.getIntent();
		data = intent.getStringExtra("data");
		url = intent.getStringExtra("url");

		// Whatever the url extra held is replaced here, so the start page comes only from data:
		// "0" myAccount, "1" companyNews, "2" enterpriseCulture, "3" myset; null or any other
		// value keeps companyNews.
		url = "file:///android_asset/companyNews.html";
		if (data != null) {
			if (data.equals("0")) {
				url = "file:///android_asset/myAccount.html";
			} else if (data.equals("1")) {
				url = "file:///android_asset/companyNews.html";
			} else if (data.equals("2")) {
				url = "file:///android_asset/enterpriseCulture.html";
			} else if (data.equals("3")) {
				url = "file:///android_asset/myset.html";
			}
		}
		mWebView = (WebView) findViewById(R.id.webView1);

		// 启用HTML5与JavaScript交互
		mWebSettings = mWebView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setLightTouchEnabled(true);
		mWebSettings.setSupportZoom(false);
		mWebSettings.setDefaultTextEncodingName("UTF-8");
		mWebView.setHapticFeedbackEnabled(false);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebSettings.setBuiltInZoomControls(false);
		mWebSettings.setDatabaseEnabled(true);
		// A private app directory doubles as the geolocation database path.
		String dir = this.getApplicationContext()
				.getDir("database", Context.MODE_PRIVATE).getPath(); // 获取数据库路径
		mWebSettings.setGeolocationEnabled(true);
		mWebSettings.setGeolocationDatabasePath(dir);
		mWebSettings.setDomStorageEnabled(true);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every link itself; the network check only
				// adds a toast when offline.
				if (!Base.checkNetwork(getApplicationContext())) {
					Toast.makeText(getApplicationContext(), Error.NET_ERROR,
							Toast.LENGTH_SHORT).show();
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				// Resolves each request in three tiers: non-.nsf addresses go to default handling,
				// .nsf pages come from assets or the server with placeholders filled, and the
				// appcache table is the fallback when neither succeeds.
				AppVar appVar = (AppVar) getApplicationContext();
				// 解码地址并替换其中的占位符
				String newUrl = url;
				try {
					// Decoding first lets percent-encoded placeholders match too; if decoding
					// fails the raw address is used.
					newUrl = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				newUrl = newUrl.replace("app.server_address",
						getString(R.string.server_address));
				newUrl = newUrl.replace("app.ou", appVar.getOu());
				newUrl = newUrl.replace("app.mail", appVar.getMail());
				WebResourceResponse res = null;
				String lowerUrl = newUrl.toLowerCase();
				boolean isSuccess = false;
				// The decoded, lowercased address only picks the branch; the default handling
				// receives the original url.
				if (!lowerUrl.contains(".nsf")) {
					res = super.shouldInterceptRequest(view, url);
				} else {
					// .nsf addresses that also contain .html are read as an asset at the decoded
					// address, line by line, and the app.* placeholders in the text are replaced
					// before serving.
					if (lowerUrl.contains(".html")) {
						String content = "";
						try {
							InputStream in = getResources().getAssets().open(
									newUrl);
							BufferedReader br = new BufferedReader(
									new InputStreamReader(in));
							String line = null;
							while ((line = br.readLine()) != null) {
								content = content + line + "\n";
							}
							br.close();
							content = content
									.replace("app.server_address",
											getString(R.string.server_address));
							content = content.replace("app.ou",
									appVar.getOu());
							content = content.replace("app.userName",
									appVar.getUserName());
							content = content.replace("app.deptName",
									appVar.getDeptName());
							content = content.replace("app.deptNum",
									appVar.getDeptNum());
							InputStream in1 = new ByteArrayInputStream(
									content.getBytes("UTF-8"));
							res = new WebResourceResponse("text/html", "utf-8",
									in1);
							in1.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						isSuccess = true;
					} else if (Base.checkNetwork(getApplicationContext())) {
						Map<String, String> map = Http.sendGet(newUrl,
								getApplicationContext());
						if (map.get("error") == null) {
							try {
								String content = map.get("content");
								content = content
										.replace("app.server_address",
												getString(R.string.server_address));
								content = content.replace("app.ou",
										appVar.getOu());
								content = content.replace("app.userName",
										appVar.getUserName());
								content = content.replace("app.deptName",
										appVar.getDeptName());
								content = content.replace("app.deptNum",
										appVar.getDeptNum());
								InputStream in = new ByteArrayInputStream(
										content.getBytes("UTF-8"));
								res = new WebResourceResponse(map.get("mine"),
										"utf-8", in);
								in.close();
								isSuccess = true;
								// 远程获取成功，更新缓存
								setCache(newUrl, map.get("mine"), "utf-8", content);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// Example: offline, the fetch is skipped, isSuccess stays false and the cached
					// row is used; with no row, content is null and res stays null, so the WebView
					// handles the request itself.
					if (!isSuccess) {
						Map<String, String> map = getCache(newUrl);
						String content = map.get("content");
						try {
							if (content != null) {
								InputStream in = new ByteArrayInputStream(
										content.getBytes("UTF-8"));
								res = new WebResourceResponse(map.get("mine"),
										"utf-8", in);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
				return res;
			}
		});

		// 和JS绑定
		mWebView.addJavascriptInterface(new AppJsInterface(this),
				"app");
		// Pages reach Photo.takePhoto through the name photo.
		mWebView.addJavascriptInterface(new Photo(this), "photo");
		mWebView.setWebChromeClient(new MyWebChromeClient());

		mWebView.loadUrl(url);

		// initView must run before initEvent and the highlight switch below, which dereference the
		// tab fields it fills.
		initView();
		initEvent();
		// 定时检测当前网络的最佳网络
		handler.postDelayed(runnable, TIME);
		// Runs on the thread pool so it does not queue behind other AsyncTasks on the serial
		// executor.
		new UserPhotos(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Highlights the tab matching the start page chosen above, with the same "0"–"3" mapping.
		if (data != null) {
			switch (data) {

			case "0":
				iv_order.setImageResource(R.mipmap.kehutwo);
				tv_order.setTextColor(Color.rgb(56, 172, 255));
				break;
			case "1":
				iv_publish.setImageResource(R.mipmap.worktwo);
				tv_publish.setTextColor(Color.rgb(56, 172, 255));
				break;

			case "2":
				iv_recommd.setImageResource(R.mipmap.addresstwo);
				tv_recommd.setTextColor(Color.rgb(56, 172, 255));
				break;
			case "3":
				iv_config.setImageResource(R.mipmap.metwo);
				tv_config.setTextColor(Color.rgb(56, 172, 255));
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes the timer and receiver registered in onCreate; unregistering a receiver that is
		// not registered throws.
		handler.removeCallbacks(runnable);
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	private void initEvent() {
		ll_order.setOnClickListener(this);
		ll_publish.setOnClickListener(this);
		ll_recommd.setOnClickListener(this);
		ll_config.setOnClickListener(this);

	}

	private void initView() {

		ll_order = (LinearLayout) findViewById(R.id.tab2);
		ll_publish = (LinearLayout) findViewById(R.id.tab3);
		ll_recommd = (LinearLayout) findViewById(R.id.tab4);
		ll_config = (LinearLayout) findViewById(R.id.tab5);
		iv_order = (ImageView) findViewById(R.id.image2);
		iv_publish = (ImageView) findViewById(R.id.image3);
		iv_recommd = (ImageView) findViewById(R.id.image4);
		iv_config = (ImageView) findViewById(R.id.image5);
		tv_order = (TextView) findViewById(R.id.text2);
		tv_publish = (TextView) findViewById(R.id.text3);
		tv_recommd = (TextView) findViewById(R.id.text4);
		tv_config = (TextView) findViewById(R.id.text5);

	}

	@Override
	public void onClick(View v) {
		// Clearing all tabs first leaves exactly one highlighted.
		resetImg();
		switch (v.getId()) {
		case R.id.tab3:
			iv_publish.setImageResource(R.mipmap.worktwo);
			tv_publish.setTextColor(Color.rgb(56, 172, 255));
			clickFlag = 3;
			mWebView.loadUrl("file:///android_asset/companyNews.html");
			break;

		case R.id.tab4:
			iv_recommd.setImageResource(R.mipmap.addresstwo);
			tv_recommd.setTextColor(Color.rgb(56, 172, 255));
			clickFlag = 4;
			mWebView.loadUrl("file:///android_asset/enterpriseCulture.html");
			break;

		case R.id.tab2:
			iv_order.setImageResource(R.mipmap.kehutwo);
			tv_order.setTextColor(Color.rgb(56, 172, 255));
			clickFlag = 2;
			mWebView.loadUrl("file:///android_asset/myAccount.html");
			break;

		case R.id.tab5:
			iv_config.setImageResource(R.mipmap.metwo);
			tv_config.setTextColor(Color.rgb(56, 172, 255));
			clickFlag = 5;
			mWebView.loadUrl("file:///android_asset/myset.html");
			break;
		}
	}

	// 返回到当前页面的按钮状态的改变
	public void backrest(int flag) {
		// flag uses the same 2–5 numbering as clickFlag; other values leave every tab unselected.
		resetImg();

		switch (flag) {
		case 2:
			iv_order.setImageResource(R.mipmap.kehutwo);
			tv_order.setTextColor(Color.rgb(56, 172, 255));
			break;

		case 3:
			iv_publish.setImageResource(R.mipmap.worktwo);
			tv_publish.setTextColor(Color.rgb(56, 172, 255));
			break;

		case 4:
			iv_recommd.setImageResource(R.mipmap.addresstwo);
			tv_recommd.setTextColor(Color.rgb(56, 172, 255));
			break;

		case 5:
			iv_config.setImageResource(R.mipmap.metwo);
			tv_config.setTextColor(Color.rgb(56, 172, 255));
			break;
		}
	}

	/**
	 * Unselected tabs use grey rgb(190,190,190) and plain icons; selected ones use rgb(56,172,255)
	 * and the "two" icons.
	 */
	private void resetImg() {
		iv_order.setImageResource(R.mipmap.kehus);
		iv_publish.setImageResource(R.mipmap.works);
		iv_recommd.setImageResource(R.mipmap.addresss);
		iv_config.setImageResource(R.mipmap.mes);

		tv_order.setTextColor(Color.rgb(190, 190, 190));
		tv_publish.setTextColor(Color.rgb(190, 190, 190));
		tv_recommd.setTextColor(Color.rgb(190, 190, 190));
		tv_config.setTextColor(Color.rgb(190, 190, 190));
	}

	/**
	 * Upsert keyed by url: an existing row is updated, otherwise a new one is inserted; each call
	 * opens and closes its own database handle.
	 */
	private void setCache(String url, String mine, String charset,
			String content) {
		AppDatabase adb = new AppDatabase(this);
		SQLiteDatabase db = adb.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("url", url);
		cv.put("mine", mine);
		cv.put("charset", charset);
		cv.put("content", content);
		Cursor cursor = db.rawQuery("select * from appcache where url=?",
				new String[] { url });
		if (cursor.moveToNext())
			db.update("appcache", cv, "url=?", new String[] { url });
		else
			db.insert("appcache", null, cv);
		cursor.close();
		db.close();
	}

	/**
	 * Returns an empty map when the url has no row; reads columns by index 1 and 3 as mine and
	 * content, so the appcache column order must keep them there.
	 */
	private Map getCache(String url) {
		Map<String, String> map = new HashMap<String, String>();
		AppDatabase adb = new AppDatabase(this);
		SQLiteDatabase db = adb.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from appcache where url=?",
				new String[] { url });
		if (cursor.moveToNext()) {
			map.put("mine", cursor.getString(1));
			map.put("content", cursor.getString(3));
		}
		cursor.close();
		db.close();
		return map;
	}

	/**
	 * Replaces the WebView's plain JavaScript dialogs with AlertDialogs.
	 */
	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			new AlertDialog.Builder(view.getContext())
					.setTitle("示例公司提示信息")
					.setMessage(message)
					.setPositiveButton("确定", null)
					.setCancelable(false).create().show();
			// The alert is confirmed at once, so the script continues without waiting for the
			// dialog to be dismissed.
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(
					view.getContext()).setTitle("示例公司提示信息")
					.setMessage(message)
					.setPositiveButton("确定", new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					});
			localBuilder.setNeutralButton("取消", new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			localBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});
			// Consuming every key stops the back key from dismissing the dialog, so the result
			// comes from the two buttons.
			localBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					return true;
				}
			});
			AlertDialog dialog = localBuilder.create();
			dialog.show();
			return true;
		}
	}

	/**
	 * Lets other code start the same camera flow the page starts through the photo bridge.
	 */
	public void takePhoto() {
		new Photo(this).takePhoto();
	}

	/**
	 * JavaScript bridge whose method writes into the activity's imageUri and filename fields and
	 * starts the camera for TAKE_PHOTO.
	 */
	private class Photo {
		AppVar aV;
		Context context;

		Photo(Context c) {
			context = c;
			aV = (AppVar) c.getApplicationContext();
		}

		@JavascriptInterface
		// html页面能看到这个方法
		public void takePhoto() {
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			Date curDate = new Date(System.currentTimeMillis());
			// The name has one-second resolution, for example 20240101120000.jpg; a second call in
			// the same second deletes and reuses the existing file.
			filename = formatter.format(curDate);
			File outputImage = new File(Environment.getExternalStorageDirectory(),
					filename + ".jpg");
			try {
				if (outputImage.exists()) {
					outputImage.delete();
				}
				outputImage.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			imageUri = Uri.fromFile(outputImage);
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			// 启动系统相机
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			// The camera writes the picture to imageUri; onActivityResult continues the flow with
			// TAKE_PHOTO.
			startActivityForResult(intent, TAKE_PHOTO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Any non-OK result, including the user cancelling the camera or crop, only shows the
			// error toast.
			if (resultCode != RESULT_OK) {
				Toast.makeText(this, "拍照出现错误!", Toast.LENGTH_SHORT).show();
			} else {
				switch (requestCode) {
				case TAKE_PHOTO:
					// Crops the photo to 1:1 at 150×150 and writes it back over the same file, so
					// the CROP_PHOTO step reads the cropped image from imageUri.
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(imageUri, "image/*");
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 150);
					intent.putExtra("outputY", 150);
					intent.putExtra("output", imageUri);
					startActivityForResult(intent, CROP_PHOTO);
					break;
				case CROP_PHOTO:
					try {
						BitmapFactory
								.decodeStream(getContentResolver()
										.openInputStream(imageUri));
						InputStream in = getContentResolver().openInputStream(
								imageUri);
						byte[] buff = FileUpload.getBytes(in);
						// NO_WRAP keeps the string on one line so it can sit inside the
						// single-quoted JavaScript literal below.
						String imgBase64 = Base64.encodeToString(buff,
								Base64.NO_WRAP);// 编码 NO_WRAP 所有行都在一行上
						// Passes the image as a data URL to showNewPhoto in the frame with id
						// conter.
						mWebView.loadUrl("javascript:document.getElementById('conter')"
								+ ".contentWindow.showNewPhoto('data:image/jpg;base64,"
								+ imgBase64 + "')");
						AppVar appVar = (AppVar) getApplicationContext();
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("account", appVar.getAccount());
						map.put("photo", imgBase64);
						map.put("time", (new Date()).getTime());
						// Stores the Base64 photo in the local photo table, keyed by the current
						// account.
						LiteSql.saveOrUpdate(this, "photo", "account='"
								+ appVar.getAccount() + "'", map);
						// Upload address is built from the server_address resource and the user's
						// ou; FileUpload sends the raw bytes with the timestamp file name.
						String url = "http://"
								+ getString(R.string.server_address) + "/"
								+ appVar.getOu() + "/"
								+ "galdaro_hr.nsf/CBXsp_uploadImg.xsp";
						FileUpload fUpload = new FileUpload(this, url, buff,
								filename + ".jpg");
						fUpload.execute((Void) null);
						in.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 在主页面按返回键提示退出，其它页面则后退；其它按键照常处理
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// Back on one of the four tab pages asks for exit; on any other page it steps back in
		// history; when there is no history it asks for exit.
		boolean onTabPage = false;
		String[] urlArray = { "myAccount.html", "companyNews.html",
				"enterpriseCulture.html", "myset.html" };
		if (mWebView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			for (int i = 0; i < urlArray.length; i++) {
				if (mWebView.getUrl().contains(urlArray[i])) {
					onTabPage = true;
					break;
				}
			}
			if (onTabPage) {
				exit();
				return true;
			} else {
				mWebView.goBack(); // goBack()表示返回WebView的上一页面
				return true;
			}
		}
		exit();
		return true;
	}

	public void exit() {
		// Double press within 2000 ms: the first shows a toast and records the time, the second
		// sends the home-screen activity to the front rather than finishing this one.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(getApplicationContext(), "再按一次退出",
					Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			PackageManager pm = this.getPackageManager();
			// Resolves the current home activity so its component can be launched directly.
			ResolveInfo info = pm.resolveActivity(
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
			ActivityInfo activityInfo = info.activityInfo;
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(new ComponentName(activityInfo.packageName,
					activityInfo.name));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
}

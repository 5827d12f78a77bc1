/*
 * Hosts a registration web page in a WebView and reacts to the page's result. The page address is
 * built from string resources plus device details taken from Base.getInfo, and JavaScript is
 * enabled. A bridge object named cbAppJS is exposed to the page, which calls responseRegSys to
 * report its outcome: "ok" opens Browser, and anything else returns to LoginActivity with a toast.
 * JavaScript alerts are shown in a CustomDialog instead of the default dialog.
 */
package com.galdaro.zjdsj;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galdaro.util.Base;
import com.galdaro.util.CustomDialog;

import java.util.HashMap;
import java.util.Map;

public class ZhuCeActivity extends Activity {

	private WebSettings mWebSettings;
	WebView wv_view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhu_ce);
		wv_view = (WebView)findViewById(R.id.wv_view);
		mWebSettings = wv_view.getSettings();

		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setLightTouchEnabled(true);
		mWebSettings.setSupportZoom(false);
		wv_view.setHapticFeedbackEnabled(false);
		// The bridge is registered before loadUrl, so the page's script can reach cbAppJS as soon
		// as it runs.
		wv_view.addJavascriptInterface(new JsToJavaError(), "cbAppJS");
		wv_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebSettings.setBuiltInZoomControls(false);
		wv_view.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int newProgress) {
			}

			// Calling result.confirm() and returning true marks the alert as handled, so the
			// page's script resumes at once while the dialog stays open until its button dismisses
			// it.
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				CustomDialog.Builder builder = new CustomDialog.Builder(
						view.getContext());

				builder.setTitle("\u667a\u6167ERP\u63d0\u9192\u60a8");
				builder.setMessage(message);
				builder.setPositiveButton("\u786e\u5b9a",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				builder.create().show();
				result.confirm();
				return true;
			}
		});
		String yuming = this.getString(R.string.server_address);
		String OU = this.getString(R.string.ou);
		Map<String, String> map = new HashMap<String, String>();
		String phoneModel = "";
		String operator = "";
		map = Base.getInfo(ZhuCeActivity.this);
		// If Base.getInfo returns null, both values keep their initial strings and the page is
		// still loaded.
		if (map != null) {
			phoneModel = map.get("phoneModel");
			operator = map.get("operator");
		}
		wv_view.loadUrl("http://" + yuming + "/" + OU
				+ "/galdaro_mopcontroller.nsf/CBXsp_newRegisterMob_app.xsp"+"?phoneModel="+phoneModel+"&operator="+operator);
		// Setting a WebViewClient makes links open inside this WebView rather than being handed to
		// another app.
		wv_view.setWebViewClient(new WebViewClient() {

		});
	}
	public class JsToJavaError {
		@JavascriptInterface
		public void responseRegSys(String paramFromJS) {
			if (paramFromJS.equals("ok")) {
				Intent intent = new Intent(getApplicationContext(), Browser.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(intent);
				Toast.makeText(getApplicationContext(), "\u6ce8\u518c\u5931\u8d25", Toast.LENGTH_SHORT).show();
			}
		}
	}
	class webViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads the new address in the same view and returns true to tell the WebView the
			// navigation is already handled.
			view.loadUrl(url);
			return true;
		}
	}

}

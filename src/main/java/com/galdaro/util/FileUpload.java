/*
 * Uploads one file's content in the background as the raw body of an HTTP POST. Each constructor
 * reduces its input to a byte array and a file name, reading streams fully at construction time on
 * the caller's thread. doInBackground then sends them with the session cookie from AppVar. A
 * response containing the "[galdaro]" marker counts as failure, and the first such response
 * triggers one re-login and resend.
 */
package com.galdaro.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class FileUpload extends AsyncTask<Void, Void, Boolean> {
	private String serUrl;
	private InputStream in;
	private String fileName;
	private Context context;
	private AppVar appVar;
	private byte[] bytes;

	public FileUpload(Context context, String url, byte[] bytes, String fileName) {
		this.serUrl = url;
		this.fileName = fileName;
		this.context = context;
		this.appVar = this.getAppVar(this.context);
		this.bytes = bytes;
	}

	public FileUpload(Context context, String url, InputStream in,
			String fileName) {
		this.serUrl = url;
		this.in = in;
		this.fileName = fileName;
		this.context = context;
		this.appVar = this.getAppVar(this.context);
		this.bytes = this.getBytes(this.in);
	}

	/**
	 * If the file cannot be opened, bytes stays null and the upload later returns false without
	 * sending anything.
	 */
	public FileUpload(Context context, String url, File file) {
		this.serUrl = url;
		this.context = context;
		this.appVar = this.getAppVar(this.context);
		try {
			this.in = new FileInputStream(file);
			this.fileName = file.getName();
			this.bytes = this.getBytes(this.in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public FileUpload(Context context, String url, String path) {
		this.serUrl = url;
		this.context = context;
		this.appVar = this.getAppVar(this.context);
		try {
			File file = new File(path);
			this.fileName = file.getName();
			this.in = new FileInputStream(file);
			this.bytes = this.getBytes(this.in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads to the end of the stream in 1 KB chunks and closes it; on an IOException it returns
	 * the bytes read so far.
	 */
	public static byte[] getBytes(InputStream in) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes.toByteArray();
	}

	private AppVar getAppVar(Context context) {
		return (AppVar) context.getApplicationContext();
	}

	@SuppressWarnings("deprecation")
	private boolean sendPost(boolean isAgain) {
		try {
			URL url = new URL(this.serUrl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// The file name travels in a custom header because the body carries only the raw
			// bytes.
			connection.addRequestProperty("FileName", this.fileName);
			connection.setRequestProperty("content-type", "text/html");
			connection.setRequestProperty("cookie", this.appVar.getCookies());
			// 将输入流写入到服务器的文件中
			BufferedOutputStream out = new BufferedOutputStream(
					connection.getOutputStream());
			out.write(this.bytes);
			out.flush();
			out.close();
			DataInputStream din = new DataInputStream(connection.getInputStream());
			String result = "";
			String s;
			// Lines are joined with no separator, which is enough for the marker search below.
			while ((s = din.readLine()) != null) {
				result += s;
			}
			din.close();
			// 会话失效时重新登录并再上传一次
			if (result.indexOf("[galdaro]") != -1 && isAgain) {
				Base.login(context, this.appVar.getAccount(),
						this.appVar.getPassword());
				// The retry passes false, so recursion stops after one resend: a marker in the
				// second response returns false.
				return this.sendPost(false);
			}
			// True only when the response lacks the marker; every caught exception also ends in
			// false.
			return result.indexOf("[galdaro]") == -1;
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		// 文件未能读取时没有可上传的内容
		return this.bytes != null && sendPost(true);
	}
}

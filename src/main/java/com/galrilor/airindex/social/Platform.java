/*
 * Base for social sign-in providers. authorize registers a local receiver for
 * action_redirect_result and opens AuthWebActivity. When that activity broadcasts the redirect
 * URL, the receiver reposts it to the main thread and passes it to onRedirectResult, which
 * subclasses override to read the result and report through AuthListener. post is a blocking JSON
 * POST helper, and release unregisters the receiver and clears the context, handler and listener.
 */
package com.galrilor.airindex.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class Platform {
	protected Context context;
	protected AuthListener listener;
	/**
	 * Bound to the main looper, so onRedirectResult always runs on the UI thread.
	 */
	private Handler handler;
	private RedirectReceiver redirectReceiver;
	
	public static enum Name {
		Apple, WeChat, Weibo, Twitter, Facebook
	}
	
	public Platform(Context context) {
		this.context = context;
		this.handler = new Handler(Looper.getMainLooper());
	}
	
	public void setListener(AuthListener l) {
		this.listener = l;
	}
	
	protected void authorize(String authUrl, String redirectUrl) {
		registerRedirectReceiver();
		AuthWebActivity.start(context, authUrl, redirectUrl);
	}
	
	/**
	 * Only one receiver is kept. An earlier one is unregistered first, so repeated authorize calls
	 * do not deliver each redirect more than once.
	 */
	private void registerRedirectReceiver() {
		if (redirectReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(redirectReceiver);
		}
		redirectReceiver = new RedirectReceiver();
		IntentFilter filter = new IntentFilter();
    	filter.addAction("action_redirect_result");
		LocalBroadcastManager.getInstance(context).registerReceiver(redirectReceiver, filter);
	}
	
	/** 
	 * 有网络请求做慎用
	 *  不能在主线程中请求HTTP请求
	 */
	protected String post(String urlAddress, String jsonString) {
		// Returns the body decoded as UTF-8 only for HTTP 200; any other status, a bad URL or an
		// I/O error gives null after the stack trace is printed. A null jsonString sends a POST
		// with no body and no Content-Length, and the finally block disconnects the connection on
		// every path.
		InputStream inStream = null;
		DataOutputStream dos = null;
		HttpURLConnection conn = null;
		ByteArrayOutputStream outStream = null;

		try {
			byte[] entitydata = null;
			if (jsonString != null) {
				entitydata = jsonString.getBytes("UTF-8");
			}
			URL url = new URL(urlAddress);
			conn = (HttpURLConnection) url.openConnection();
			
			conn.setRequestMethod("POST");
			// Asks the server to close the connection after the response instead of keeping it
			// alive for reuse.
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (entitydata != null) {
				conn.setRequestProperty("Content-Length", String.valueOf(entitydata.length));
			}
			conn.setDoInput(true);

			conn.setDoOutput(true);
			conn.connect();
			if (entitydata != null) {
				dos = new DataOutputStream(conn.getOutputStream());
				dos.write(entitydata);
			}

			int code = conn.getResponseCode();
			String result = null;
			if (code == 200) {
				inStream = conn.getInputStream();
				outStream = new ByteArrayOutputStream();

				BufferedInputStream bis = new BufferedInputStream(inStream);
				// Reads in 64 KiB chunks until read returns -1, collecting the whole body in
				// memory before decoding.
				byte[] buffer = new byte[1024 * 64];
				int len = 0;
				while ((len = bis.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}

				bis.close();
				outStream.close();

				result = new String(outStream.toByteArray(), "UTF-8");
			}

			return result;
		} 
		catch (MalformedURLException ex) {
			ex.printStackTrace();
		} 
		catch (IOException ex) {
			ex.printStackTrace();
		} 
		finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (dos != null) {
					dos.close();
				}

			} 
			catch (IOException e) {
				e.printStackTrace();
			} 
			finally {
				if (conn != null) {
					conn.disconnect();
				} 
			}
		}
		return null;
	}
	
	public void release() {
		if ( redirectReceiver != null ) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(redirectReceiver);
			redirectReceiver = null;
		}
		this.context = null;
		this.handler = null;
		this.listener = null;
	}
	
	private class RedirectReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			// Posting defers the work to a later turn of the main loop instead of running it
			// inside the broadcast dispatch.
			handler.post(() -> handleRedirect(intent));
		}
		
		private void handleRedirect(Intent intent) {
			String redirectResult = intent.getStringExtra("redirect_result");
			onRedirectResult(redirectResult);
		}
	}
	
	// 子类具体化
	protected void onRedirectResult(String result) {
		
	}
	
	/**
	 * Sign-in through the web page reports by redirect, so an activity result carries nothing for
	 * it.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * A value of the redirect URL, from its query or from its fragment ("#access_token=...&uid=..."),
	 * or null.
	 */
	protected static String redirectParam(String redirectResult, String key) {
		Uri uri = Uri.parse(redirectResult);
		String value = uri.getQueryParameter(key);
		String fragment = uri.getEncodedFragment();
		if (value == null && fragment != null) {
			value = Uri.parse("?" + fragment).getQueryParameter(key);
		}
		return value;
	}

	public static class AuthUser {
		public String uid;
		// 昵称或者名字
		public String nickname;
		// 头像
		public String avatarUrl;
		public String token;
	}
	
	/**
	 * The base class calls neither method; subclasses report through the listener set by
	 * setListener.
	 */
	public interface AuthListener {
		public void onResult(Name name, boolean isSuccess, AuthUser user);
		public void onCancel();
	}
}

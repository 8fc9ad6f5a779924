/*
 * Fetches a URL with GET on a new thread and passes the body text to a handler under a Bundle key
 * the caller chooses, together with the success code. A non-200 answer sends the fail code. An
 * optional PHP session id, set before get(), is sent as a cookie. get() runs getInternal up to
 * three times while it throws and sends the fail code only after the third exception. Each attempt
 * uses a fresh client that is always shut down.
 */
package com.tortarex.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpGetter {
	private static final String TAG = "HttpGetter";
	int mHmsgSuccess;
	int mHmsgFail;
	String mHmsgKeyResponse;
	Handler mHandler;
	String mUrl;
	/**
	 * While null, no Cookie header is sent.
	 */
	String mSessionId = null;

	public HttpGetter(Handler handler, String hmsg_key_response, int hmsg_success, int hmsg_fail, String url) {
		mHandler = handler;
		mUrl = url;
		mHmsgSuccess = hmsg_success;
		mHmsgFail = hmsg_fail;
		mHmsgKeyResponse = hmsg_key_response;
		Log.d(TAG, "url: " + mUrl);
	}

	public void setSessionId(String sessionId) {
		mSessionId = sessionId;
	}

	public void get() {
		Thread t = new Thread() {
			public void run() {
				// Trace: if attempt 1 throws, count is 1 < 3, so it loops; if attempt 2 succeeds,
				// break ends the loop. Three throws send one fail message. A non-200 status does
				// not throw, so it is never retried.
				int retry = 3;
				int count = 0;
				while (count < retry) {
					count++;
					try {
						getInternal();
						break;
					} catch (Exception e) {
						e.printStackTrace();
						if (count < retry) {
							Log.d(TAG, "get exception, try again...");
						} else {
							Log.d(TAG, "get failed.");
							mHandler.sendEmptyMessage(mHmsgFail);
						}
					}
				}
			}
		};
		t.start();
	}

	private void getInternal() throws Exception {
		Log.d(TAG, "getInternal...");
		BufferedReader in = null;
		HttpClient client = new DefaultHttpClient();
		try {

			HttpGet request = new HttpGet();
			request.setURI(new URI(mUrl));
			if (mSessionId != null) {
				request.setHeader("Cookie", "PHPSESSID=" + mSessionId);
			}
			HttpResponse response = client.execute(request);
			final int statusCode = response.getStatusLine().getStatusCode();
			Log.d(TAG, "statusCode: " + statusCode);
			if (statusCode == HttpStatus.SC_OK) {
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				// Every line, including the last, gets the platform separator appended, so the
				// body always ends with one.
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();
				String responseInString = sb.toString();

				Log.d(TAG, "responseInString: " + responseInString);
				Log.d(TAG, "response length: " + responseInString.length());
				Message msg = new Message();
				Bundle bd = new Bundle();
				// Receivers read the body with getData().getString using this same key.
				bd.putString(mHmsgKeyResponse, responseInString);
				msg.setData(bd);
				msg.what = mHmsgSuccess;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(mHmsgFail);
			}
		} finally {
			// Runs even when execute throws, so each retry starts with its own new client.
			client.getConnectionManager().shutdown();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
}

/*
 * Sends form parameters by POST, URL-encoded as UTF-8, on a new thread and passes the response
 * body to a handler under a given Bundle key. It can also capture the session. After
 * setSaveSessionId(true), a successful POST copies the PHPSESSID cookie from the client's cookie
 * store into mSessionId. A login post can then be followed by getSessionId(), and the value passed
 * to later requests through setSessionId. Posting is tried up to three times while it throws, and
 * the fail code is sent once after the last attempt. A non-200 status sends the fail code without
 * a retry.
 */
package com.tortarex.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public class HttpPoster {
	private static final String TAG = "HttpPoster";
	/**
	 * Off by default, so mSessionId stays at whatever setSessionId last stored.
	 */
	boolean mSaveSessionId = false;
	/**
	 * Written by the worker thread after a successful post, before the success message is sent.
	 * Read it after that message arrives to get the new value.
	 */
	String mSessionId = null;
	String mUrl;
	Handler mHandler;
	int mHandlerMsgWhatWhenUploadSuccess;
	int mHandlerMsgWhatWhenUploadFail;
	String mHmsgKeyForResponse;

	public HttpPoster(Handler handler, String hmsg_key_for_response, int handler_msg_what_when_upload_success,
			int handler_msg_what_when_upload_fail, String url) {
		mHandler = handler;
		mHmsgKeyForResponse = hmsg_key_for_response;
		mHandlerMsgWhatWhenUploadSuccess = handler_msg_what_when_upload_success;
		mHandlerMsgWhatWhenUploadFail = handler_msg_what_when_upload_fail;
		mUrl = url;
	}

	public void setSaveSessionId(boolean save) {
		mSaveSessionId = save;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public void setSessionId(String sessionId) {
		mSessionId = sessionId;
	}

	public void post(final List<NameValuePair> postParameters) {
		Thread t = new Thread() {
			public void run() {
				int retry = 3;
				int count = 0;
				// fail becomes true only in the third catch, so the finally sends the fail message
				// at most once, after all retries. The earlier finally blocks see false.
				boolean fail = false;
				while (count < retry) {
					count++;
					try {
						postInternal(postParameters);
						break;
					} catch (Exception e) {
						e.printStackTrace();
						if (count < retry) {
							Log.d(TAG, "Upload exception, try again...");
						} else {
							Log.d(TAG, "Upload failed.");
							fail = true;
						}
					} finally {
						if (fail) {
							mHandler.sendEmptyMessage(mHandlerMsgWhatWhenUploadFail);
						}
					}
				}
			}
		};
		t.start();
	}

	private void postInternal(List<NameValuePair> postParameters) throws Exception {
		Log.d(TAG, "postInternal...");
		BufferedReader in = null;
		HttpClient client = new DefaultHttpClient();
		try {

			HttpPost request = new HttpPost(mUrl);
			UrlEncodedFormEntity formEntity;
			// Parameter values are percent-encoded from their UTF-8 bytes, so non-ASCII text
			// reaches the server intact.
			formEntity = new UrlEncodedFormEntity(postParameters, HTTP.UTF_8);
			request.setEntity(formEntity);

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
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();
				String responseInString = sb.toString();

				Log.d(TAG, "responseInString:" + responseInString);

				Message msg = new Message();
				Bundle bd = new Bundle();
				bd.putString(mHmsgKeyForResponse, responseInString);
				msg.setData(bd);
				msg.what = mHandlerMsgWhatWhenUploadSuccess;

				// The session is read before sendMessage, so the handler already sees the updated
				// getSessionId(). The cast holds because client is always created as a
				// DefaultHttpClient above.
				if (mSaveSessionId) {
					DefaultHttpClient defaultClient = (DefaultHttpClient) client;
					CookieStore cookieStore = defaultClient.getCookieStore();
					List<Cookie> cookies = cookieStore.getCookies();
					for (int i = 0; i < cookies.size(); i++) {
						// Only the first cookie named PHPSESSID is used; if there is none,
						// mSessionId keeps its previous value.
						if ("PHPSESSID".equals(cookies.get(i).getName())) {
							mSessionId = cookies.get(i).getValue();
							break;
						}
					}
				}
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(mHandlerMsgWhatWhenUploadFail);
			}
		} finally {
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

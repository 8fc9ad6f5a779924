/*
 * Downloads a user's image from a fixed server path on a new thread, decodes it and saves it as
 * userId plus ".jpg" through BitmapSDCardHelper. Every outcome sends exactly one message to the
 * handler, and its obj is always the userId. The message's what is the success code only when the
 * save returned true. A non-200 status or any exception sends the fail code. The HTTP client is
 * shut down in every case.
 */
package com.tortarex.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.tortarex.forumutil.BitmapSDCardHelper;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BitmapDownloader {
	int mHmsgSucess;
	int mHmsgFail;
	Handler mHandler;
	static final String TAG = "BitmapDownloader";

	public BitmapDownloader(Handler handler, int hmsg_success, int hmsg_fail) {
		mHandler = handler;
		mHmsgSucess = hmsg_success;
		mHmsgFail = hmsg_fail;
	}

	public void doDownload(final String userId) {
		Thread t = new Thread() {
			public void run() {
				String url = "http://www.app-server.example/smallvideo/user/image/" + userId + ".jpg";

				// Get连接
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(url);
				HttpResponse resp = null;
				try {
					resp = httpclient.execute(httpget);
					if (HttpStatus.SC_OK == resp.getStatusLine().getStatusCode()) {
						// 获取结果
						HttpEntity entity = resp.getEntity();

						// 把流变成Bitmap
						InputStream in = entity.getContent();
						// If the content cannot be decoded the bitmap is null; saveBitmap then
						// throws when it compresses, and the catch below reports failure.
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						boolean saved = BitmapSDCardHelper.saveBitmap(bitmap, userId + ".jpg");

						// The message is handled on the handler's own thread, so receivers can
						// update the UI there.
						Message msg = new Message();
						msg.what = saved ? mHmsgSucess : mHmsgFail;
						msg.obj = userId;
						mHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = mHmsgFail;
						msg.obj = userId;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = mHmsgFail;
					msg.obj = userId;
					mHandler.sendMessage(msg);
				} finally {
					httpclient.getConnectionManager().shutdown();
				}

			};
		};
		t.start();
	}
}

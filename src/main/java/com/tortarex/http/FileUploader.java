/*
 * Posts one file as a multipart form body over HttpURLConnection and reports back through the
 * Handler given at construction. On success the server's reply text is the success message's obj;
 * any exception sends an empty fail message instead. The call blocks, so it must run off the main
 * thread, while the Handler delivers on its own looper.
 */
package com.tortarex.http;

import android.os.Handler;

import org.apache.commons.io.IOUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUploader {
	int mHmsgSuccess;
	int mHmsgFail;
	Handler mHandler;

	public FileUploader(Handler handler, int hmsg_success, int hmsg_fail) {
		mHandler = handler;
		mHmsgSuccess = hmsg_success;
		mHmsgFail = hmsg_fail;
	}

	// 同步上传，调用者须在子线程中调用。name既是表单字段名也是文件名
	// 成功时msg.obj为服务器返回的文字
	public void uploadFile2(String url, File file, String name) {
		String boundary = "******";
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			DataOutputStream dos = new DataOutputStream(con.getOutputStream());
			// The part header uses name for both the field and the file name, and the raw file
			// bytes follow with no Content-Type of their own.
			dos.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
					+ "\"; filename=\"" + name + "\"\r\n\r\n");
			InputStream fis = new FileInputStream(file);
			IOUtils.copy(fis, dos);
			fis.close();
			dos.writeBytes("\r\n--" + boundary + "--\r\n");
			dos.close();
			InputStream is = con.getInputStream();
			String resp = IOUtils.toString(is, "UTF-8");
			is.close();
			con.disconnect();
			mHandler.obtainMessage(mHmsgSuccess, resp).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(mHmsgFail);
		}
	}
}

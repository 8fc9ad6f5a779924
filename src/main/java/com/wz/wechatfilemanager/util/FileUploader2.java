/*
 * Uploads local files as multipart/form-data POSTs on an AsyncTask and reports to the caller's
 * Handler. upload wraps one UploadFileInfo in a list and starts a task, which sends each file in
 * turn. While streaming it posts progress capped at 95. It posts 96 after the body is flushed, 98
 * after the first response line is read, then a success message carrying that line. An exception
 * posts a data-less fail message and the loop moves to the next file. A finish message always
 * follows the loop.
 */
package com.wz.wechatfilemanager.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FileUploader2 {
	// 此handler传递以下消息
	// 1. 传单个文件成功，msg.what = HMSG_UPLOAD_ONE_FILE_SUCCESS， msg的data中含文件路径和服务器返回内容
	// 2. 传单个文件失败，msg.what = HMSG_UPLOAD_ONE_FILE_FAIL
	// 3. 文件传输进度， msg.what = HMSG_UPLOAD_TOTAL_PROGRESS， msg的data中含进度和文件路径
	// 4. 所有文件传输结束， msg.what = HMSG_UPLOAD_FINISH
	public static final int HMSG_UPLOAD_ONE_FILE_SUCCESS = 1;
	public static final int HMSG_UPLOAD_ONE_FILE_FAIL = 2;
	public static final int HMSG_UPLOAD_TOTAL_PROGRESS = 3;
	public static final int HMSG_UPLOAD_FINISH = 4;
	/**
	 * Every message is sent from the worker thread; the handler's own looper decides where they
	 * are handled.
	 */
	Handler mHandler;

	/**
	 * Bundle keys for progress, file path and server response; the fail and finish messages carry
	 * no bundle.
	 */
	public static final String HMSG_UPLOAD_PROGRESS_DATA_KEY_PROGRESS = "HMSG_UPLOAD_PROGRESS_DATA_KEY_PROGRESS";
	public static final String HMSG_UPLOAD_PROGRESS_DATA_KEY_FILENAME = "HMSG_UPLOAD_PROGRESS_DATA_KEY_FILENAME";
	public static final String HMSG_UPLOAD_SERVER_RESPONSE = "HMSG_UPLOAD_SERVER_RESPONSE";

	public static final String LOGIN_URL = "http://www.upload-host.example/smallvideo/app_login.php";
	public static final String UPLOAD_URL = "http://www.upload-host.example/smallvideo/upload_file.php";

	String mPhpSessionId;
	Context mContext;
	public static String TAG = "FileUploader";;

	public FileUploader2(Handler h) {
		mHandler = h;
	}
	
	/**
	 * Each call starts its own task, so each call produces its own finish message.
	 */
	public void upload(UploadFileInfo ufi){
		ArrayList<UploadFileInfo> uploadFileInfoList=new ArrayList<UploadFileInfo>();
		uploadFileInfoList.add(ufi);
		UpLoadTask upLoadTask = new UpLoadTask(uploadFileInfoList);
		upLoadTask.execute("");
	}
	
	private class UpLoadTask extends AsyncTask<String, Integer, String> {
		ArrayList<UploadFileInfo> mUploadFileInfoList;

		public UpLoadTask(ArrayList<UploadFileInfo> uploadFileList) {
			mUploadFileInfoList = uploadFileList;
		}

		@Override
		protected String doInBackground(String... params) {

			int uploadFileListSize = mUploadFileInfoList.size();
			for (int i = 0; i < uploadFileListSize; ++i) {
				UploadFileInfo ufi = mUploadFileInfoList.get(i);
				String srcFilePath = ufi.mSrcFilePath;
				String uploadUrl = ufi.mUploadUrl;
				boolean deleteAfterUploadOk = ufi.mDeleteAfterUpload;

				Log.d(TAG, "Now uploading : " + srcFilePath);

				String end = "\r\n";
				String twoHyphens = "--";
				// The same boundary opens the file part and, with a trailing "--", closes the
				// body.
				String boundary = "******";

				HttpURLConnection con = null;

				try {
					URL url = new URL(uploadUrl);
					// 只处理非https链接，https时con为null，后续调用失败进入异常分支
					if (!url.getProtocol().toLowerCase().equals("https")) {
						con = (HttpURLConnection) url.openConnection();
					}

					// ----------------------------------------------------------------------------------------------------------------
					// 求文件大小
					File file = new File(srcFilePath);
					int fileSize = (int) file.length();
					// ----------------------------------------------------------------------------------------------------------------

					con.setDoInput(true);
					con.setDoOutput(true);
					con.setUseCaches(false);
					con.setRequestMethod("POST"); // 设置请求方式
					con.setConnectTimeout(3 * 1000); // 设置链接超时时间
					con.setRequestProperty("Connection", "Keep-Alive");
					con.setRequestProperty("Charset", "UTF-8"); // 设置编码
					con.setRequestProperty("Content-Type",
							"multipart/form-data;boundary=" + boundary);
					con.setRequestProperty("Cookie", "PHPSESSID="
							+ mPhpSessionId);
					con.connect();

					DataOutputStream dos = new DataOutputStream(
							con.getOutputStream());
					try (FileInputStream fis = new FileInputStream(srcFilePath)) {// file Item
						dos.writeBytes(twoHyphens + boundary + end);
						// The filename is the text after the last '/', e.g. "/sdcard/a/b.jpg"
						// gives "b.jpg"; with no '/' the index is -1 + 1 = 0 and the whole path is
						// used.
						dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""
								+ srcFilePath.substring(srcFilePath
										.lastIndexOf("/") + 1) + "\"" + end);
						dos.writeBytes(end);

						// The byte count the stream reports as available serves as the denominator
						// for the percentage below.
						long fileLen = fis.available();
						byte[] buffer = new byte[8192]; // 8k
						int count = 0;
						int sendBytes = 0;
						// 读取文件
						while ((count = fis.read(buffer)) != -1) {
							dos.write(buffer, 0, count);
							sendBytes += count;

							{// send msg to gui
								Message msg = new Message();
								Bundle data = new Bundle();
								// Example: with fileLen 20000, after the first 8192-byte chunk
								// this gives 40. After the last chunk it gives 100, then 99, then
								// 95. Streaming therefore never reports above 95, which leaves 96
								// and 98 for the later stages.
								int percent = (int) ((float) sendBytes
										/ (float) fileLen * 100.0f);
								if (percent == 100)
									percent = 99;// 最后的100%要留给服务器返回数据后
								if (percent >= 95)
									percent = 95;
								data.putInt(HMSG_UPLOAD_PROGRESS_DATA_KEY_PROGRESS, percent);
								data.putString(HMSG_UPLOAD_PROGRESS_DATA_KEY_FILENAME,
										srcFilePath);
								msg.setData(data);
								msg.what = HMSG_UPLOAD_TOTAL_PROGRESS;
								mHandler.sendMessage(msg);
							}
						}
						// CRLF ends the file content before the closing boundary line.
						dos.writeBytes(end);
					}

					dos.writeBytes(twoHyphens + boundary + twoHyphens + end);

					dos.flush();// 刷新数据流

					// ---------------send msg to gui----------
					{
						Message msg = new Message();
						Bundle data = new Bundle();
						int percent = 96;
						data.putInt(HMSG_UPLOAD_PROGRESS_DATA_KEY_PROGRESS, percent);
						data.putString(HMSG_UPLOAD_PROGRESS_DATA_KEY_FILENAME,
								srcFilePath);
						msg.setData(data);
						msg.what = HMSG_UPLOAD_TOTAL_PROGRESS;
						mHandler.sendMessage(msg);
					}

					InputStream is = con.getInputStream(); // 获取返回数据
					InputStreamReader isr = new InputStreamReader(is, "utf-8");
					BufferedReader br = new BufferedReader(isr);
					// Only the first line of the response is read; it becomes the success
					// message's HMSG_UPLOAD_SERVER_RESPONSE.
					String upload_file_response = br.readLine();
					Log.d(TAG, "Server :" + upload_file_response);

					// -------------send msg to gui
					// --------------------------------------------
					{
						Message msg = new Message();
						Bundle data = new Bundle();
						int percent = 98;
						data.putInt(HMSG_UPLOAD_PROGRESS_DATA_KEY_PROGRESS, percent);
						data.putString(HMSG_UPLOAD_PROGRESS_DATA_KEY_FILENAME,
								srcFilePath);
						msg.setData(data);
						msg.what = HMSG_UPLOAD_TOTAL_PROGRESS;
						mHandler.sendMessage(msg);
					}

					dos.close();
					is.close();
					con.disconnect(); //用完后，断开网络链接

					// --------------send msg to gui------------------------------------
					{
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString(HMSG_UPLOAD_PROGRESS_DATA_KEY_FILENAME,
								srcFilePath);
						data.putString(HMSG_UPLOAD_SERVER_RESPONSE,
								upload_file_response);
						msg.setData(data);
						msg.what = HMSG_UPLOAD_ONE_FILE_SUCCESS;
						mHandler.sendMessage(msg);
					}

					// Deletion happens only after the success message is sent, so a failed upload
					// never removes the source; the result of delete is ignored.
					if(deleteAfterUploadOk){
						File srcFile = new File(srcFilePath);
						srcFile.delete();
					}
					

				} catch (Exception e) {
					// The fail message holds no file path, so the handler can only match it to the
					// file by the order of messages.
					e.printStackTrace();
					{
						if (con != null){
							con.disconnect();
						}
							
						mHandler.sendEmptyMessage(HMSG_UPLOAD_ONE_FILE_FAIL);
					}
				}
			}

			// Sent whether the files succeeded or failed, and even for an empty list.
			mHandler.sendEmptyMessage(HMSG_UPLOAD_FINISH);
			return "";

		}
	}

	/**
	 * Plain holder read once per file; mUploadUrl is per file, so files in one list may go to
	 * different URLs.
	 */
	public static class UploadFileInfo{
		public String mSrcFilePath;
		public String mUploadUrl;
		public boolean mDeleteAfterUpload;
	}
}

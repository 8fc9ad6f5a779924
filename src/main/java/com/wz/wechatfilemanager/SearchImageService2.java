/*
 * Scans image folders into the database on a background thread when the service is started, then
 * stops itself. The scan reads a fixed folder under external storage and picks every subdirectory
 * whose name has the greatest length, appending "/image2/" to each, plus one fixed "WeiXin"
 * folder. Every file found by SearchFileHelper.findFiles in those folders is offered to DBHelper,
 * with a data-change broadcast every 100 files and a completion broadcast at the end.
 */
package com.wz.wechatfilemanager;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.wz.wechatfilemanager.db.DBHelper;

import java.io.File;
import java.util.ArrayList;

public class SearchImageService2 extends Service {
	private static final String TAG = "SearchImageService2";

	/**
	 * 搜索文件完成广播
	 */
	public static final String ACTION_SCAN_IMAGE_COMPLETE = "SearchImageService.ACTION_SCAN_IMAGE_COMPLETE";
	public static final String ACTION_SCAN_IMAGE_DATA_CHANGE = "SearchImageService.ACTION_SCAN_IMAGE_DATA_CHANGE";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Set on the first start command so that repeated starts of the same instance do not launch a
	 * second scan thread; an instance created after stopSelf starts again with false.
	 */
	boolean mSearching = false;

	@Override
	public void onCreate() {
		Log.d(TAG, "service onCreate");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "service destroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "service onStartCommand");
		if (!mSearching) {
			mSearching = true;
			doSearchImage();
		}
		return START_NOT_STICKY;
	}

	public void doSearchImage() {
		Thread t = new Thread() {
			@Override
			public void run() {
				Log.d(TAG, "111111");
				ArrayList<String> mTempPathList = new ArrayList<String>();
				try {
					String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Tencent/MicroMsg/";
					File imagefile = new File(imagePath);
					File[] files = imagefile.listFiles();
					Log.d(TAG, "2222");
					// First pass finds the greatest directory-name length; the second pass keeps
					// every directory of that length, so ties are all scanned. Example:
					// directories named with 32, 32 and 6 characters give two paths.
					int maxLen = 0;
					File targetFile = null;
					for (File f : files) {
						if (f.isDirectory()) {
							int fileNameLen = f.getName().length();
							if (fileNameLen > maxLen) {
								maxLen = fileNameLen;
								targetFile = f;
							}
						}
					}
					if (targetFile != null) {
						for (File f : files) {
							if (f.isDirectory()) {
								int fileNameLen = f.getName().length();
								if (fileNameLen == maxLen) {
									mTempPathList
											.add(f.getAbsolutePath() + "/image2/");
								}
							}
						}
						for (String path : mTempPathList) {
							Log.d(TAG, "path:" + path);
						}
						
					}
				} catch (Exception e) {
					// Any failure while listing leaves the candidate list as built so far; the
					// fixed folder below is still added and scanned.
					e.printStackTrace();
				}
				// 加入WeiXin目录下的文件
				mTempPathList.add(Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/Tencent/MicroMsg/WeiXin/");

				// 扫描图片
				int imageScanCount = 0;

				DBHelper dbHelper = DBHelper.getInstance(SearchImageService2.this);
				for (String path : mTempPathList) {
					ArrayList<File> fileList = new ArrayList<File>();
					SearchFileHelper.findFiles(path, fileList);
					for (File file : fileList) {
						dbHelper.insertImageIfNotExist(file);
						imageScanCount++;

						// The count covers every file offered, inserted or not. With 250 files,
						// data-change goes out at 100 and 200, then completion once.
						if (imageScanCount % 100 == 0) {
							sendBroadcast(new Intent(ACTION_SCAN_IMAGE_DATA_CHANGE));
						}
					}
				}
				// 扫描图片完成
				sendBroadcast(new Intent(ACTION_SCAN_IMAGE_COMPLETE));
				// Runs on the worker thread only after the completion broadcast, so listeners
				// always get it before the service stops.
				stopSelf();
			}
		};
		t.start();
	}
}

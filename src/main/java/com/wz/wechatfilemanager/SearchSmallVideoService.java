/*
 * Finds short video files on a background thread, stores them in the database and stops the
 * service. searchFile picks every subdirectory of a fixed folder under external storage whose name
 * has the greatest length, and looks only at the direct children of each one's "/video/" folder.
 * Files accepted by Util.isVideo are sorted by the order type saved in shared preferences and then
 * offered one by one to DBHelper. A data-change broadcast goes out every 100 files, and a
 * completion broadcast follows when searchFile returns, even if it found nothing.
 */
package com.wz.wechatfilemanager;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.wz.wechatfilemanager.db.DBHelper;
import com.wz.wechatfilemanager.util.Util;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SearchSmallVideoService extends Service {
	private static final String TAG = "SearchSmallVideoService";

	/**
	 * 搜索文件完成广播
	 */
	public static final String ACTION_SCAN_SMALL_VIDEO_COMPLETE = "SearchSmallVideoService.ACTION_SCAN_SMALL_VIDEO_COMPLETE";

	/**
	 * 数据变化，提醒adapter刷新
	 */
	public static final String ACTION_SCAN_SMALL_VIDEO_DATA_CHANGE = "SearchSmallVideoService.ACTION_SCAN_SMALL_VIDEO_DATA_CHANGE";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Guards against a second scan thread for repeated start commands to the same instance.
	 */
	boolean mSearching = false;
	@Override
	public void onCreate() {
		Log.d(TAG, "SearchSmallVideoService onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!mSearching) {
			mSearching = true;
			doSearch();
		}
		return android.app.Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "SearchSmallVideoService destroy");
	}
	
	public void doSearch() {
		Thread t = new Thread() {
			@Override
			public void run() {
			    // All database work happens inside searchFile; its returned list is not needed
			    // here.
			    searchFile();
				sendBroadcast(new Intent(ACTION_SCAN_SMALL_VIDEO_COMPLETE));
				stopSelf();
			}
		};
		t.start();
	}

	private ArrayList<File> searchFile(){
		ArrayList<String> pathList = new ArrayList<String>();

		String mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Tencent/MicroMsg/";

		try {
			File imagefile = new File(mCurrentPath);
			File[] files = imagefile.listFiles();
			if (files.length > 0) {
				// Two passes: the first finds the longest directory name, the second adds a
				// "/video/" path for every directory of exactly that length. Example: names of 32,
				// 32 and 6 characters yield two paths.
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
					String movie = targetFile.getAbsolutePath() + "/video/";
					for (File f : files) {
						if (f.isDirectory()) {
							int fileNameLen = f.getName().length();
							if (fileNameLen == maxLen) {
								pathList.add(f.getAbsolutePath() + "/video/");
							}
						}
					}
					for(String path:pathList){
						Log.d(TAG, "path:" + path);
					}
				}
			}

		} catch(Exception e) {
			// If the root cannot be listed, pathList stays as built so far and the loop below
			// simply has fewer folders.
			e.printStackTrace();
		}
		
		ArrayList<File> filesList = new ArrayList<File>();
		try{
			// A video folder that cannot be listed, such as an account without one, is skipped. Any
			// exception here throws away every file found so far: nothing is inserted, null returned.
			for(String path:pathList){
				File dir = new File(path);
				File[] aFiles = dir.listFiles();
				if (aFiles == null)
					continue;
				// Only direct children are checked; videos in nested subfolders are not collected.
				for (File f : aFiles) {
					if (Util.isVideo(f)) {
						filesList.add(f);
					}
				}
			}
		}catch(Exception e){
			filesList = null;
		}

		if (filesList == null) {
			filesList = null;
		}else{
			// Missing preference means newest first. The chosen order is also the order in which
			// rows are inserted.
			final int orderType = getSharedPreferences(Cst.SPN, MODE_PRIVATE).getInt(
					Cst.SPN_SMALL_LAST_ORDER_TYPE, OrderType.TIME_DESC);
			//排序
			Collections.sort(filesList, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					int ret = 0;
					// 修改时间排序
					if (orderType == OrderType.TIME_ASC || orderType == OrderType.TIME_DESC) {
						// The long difference is reduced to -1, 0 or 1 instead of being cast, so
						// large time gaps cannot overflow int. Example: f1 modified 5000 ms after
						// f2 gives 1 for TIME_ASC and -1 for TIME_DESC.
						long diff = f1.lastModified() - f2.lastModified();
						if (orderType == OrderType.TIME_ASC) {
							if (diff > 0)
								ret = 1;
							else if (diff == 0)
								ret = 0;
							else
								ret = -1;
						} else {
							if (diff > 0)
								ret = -1;
							else if (diff == 0)
								ret = 0;
							else
								ret = 1;
						}
					}else if(orderType == OrderType.NAME_ASC || orderType == OrderType.NAME_DESC){//名称排序
						if(orderType == OrderType.NAME_ASC){
					        // Names are compared with Chinese-locale collation. The descending
					        // branch flips only the sign, so equal names stay 0. An unknown order
					        // type leaves ret 0 for every pair, and the stable sort then keeps
					        // listing order.
					        Comparator comparator = Collator.getInstance(Locale.CHINA);
					        ret = comparator.compare(f1.getName(),f2.getName());
						}else{
							Comparator comparator = Collator.getInstance(Locale.CHINA);					
							ret = comparator.compare(f1.getName(),f2.getName());
							if (ret < 0) {
								ret = 1;
							} else if (ret > 0) {
								ret = -1;
							}
						}
					}
		           return ret;  
				}
				
				@Override
				public boolean equals(Object obj) {
					return true;
				}
			});
			
			//扫描小视频
            int videoScanCount = 0;
			DBHelper dbHelper = DBHelper.getInstance(this);
			for(File file:filesList) {				
                dbHelper.insertSmallVideoIfNotExist(file);
                videoScanCount++;

                // Counts every file offered, so with 230 videos the data-change broadcast goes out
                // at 100 and 200 only.
                if (videoScanCount % 100 == 0) {
                	sendBroadcast(new Intent(ACTION_SCAN_SMALL_VIDEO_DATA_CHANGE));
                }
			}
		}
		return filesList;
	}
}

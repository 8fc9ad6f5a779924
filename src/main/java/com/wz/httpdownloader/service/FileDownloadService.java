/*
 * Runs one file download in the background and reports its progress through broadcast Intents.
 * onCreate builds a single FileDownloader whose listener turns each callback into an Intent
 * carrying one of the action constants. onStartCommand reads the url and path extras and starts
 * doDownload on a new thread. Clients that bind receive the service through MyBinder and call
 * pause, continue, cancel and the query methods, each of which forwards to the shared downloader.
 * That downloader's downloading flag decides whether a new start command resumes the current
 * download or launches a new thread.
 */
package com.wz.httpdownloader.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.wz.httpdownloader.utils.FileDownloader;

public class FileDownloadService extends Service{
	
	private static final String TAG = "FileDownloadService2";
	/**
	 * The broadcast actions, one for each listener callback; receivers filter on these strings.
	 */
	public static final String ACTION_PROGRESS_CHANGED = "ACTION_PROGRESS_CHANGED",
							   ACTION_DOWNLOAD_PAUSE = "ACTION_DOWNLOAD_PAUSE",
							   ACTION_DOWNLOAD_FINISH = "ACTION_DOWNLOAD_FINISH", 
							   ACTION_DOWNLOAD_EXCEPTION_NO_NETWORK = "ACTION_DOWNLOAD_EXCEPTION_NO_NETWORK",
							   ACTION_DOWNLOAD_EXCEPTION_NO_STORAGE = "ACTION_DOWNLOAD_EXCEPTION_NO_STORAGE", 
							   ACTION_DOWNLOAD_START = "ACTION_DOWNLOAD_START",
							   ACTION_DOWNLOAD_EXCEPTION_CONNECTION_EXCEPTION = "ACTION_DOWNLOAD_EXCEPTION_CONNECTION_EXCEPTION";
	
	/**
	 * Extras on the progress and pause broadcasts: progress is an int percentage, while done and
	 * total are long byte counts.
	 */
	public static final String KEY_PROGRESS = "progress",
			                   KEY_DONE     = "done",
			                   KEY_TOTAL    = "total",
			                   KEY_FILE_PATH = "file_path",
			                   KEY_URL      = "url";
	
    /**
     * The extras that onStartCommand reads to get the source URL and the local file path.
     */
    public static final String  INTENT_EXTRA_DATA_KEY_URL = "INTENT_EXTRA_DATA_KEY_URL",
    		                    INTENT_EXTRA_DATA_KEY_PATH ="INTENT_EXTRA_DATA_KEY_PATH";
    
	public static final int ONGOING_NOTIFICATION_ID = 10086;
	
	FileDownloader mFileDownloader;
			
	enum DOWNLOAD_STATUS{
		PAUSED, PAUSING, DOWNLOADING
	};
	
	/**
	 * Returns the outer service instance, so a client bound in the same process calls its methods
	 * directly.
	 */
	public class MyBinder extends Binder{
		
		public FileDownloadService getService(){
			return FileDownloadService.this;
		}
		
	}
	Thread mDownloadThread = null;
	DOWNLOAD_STATUS mDownloadStatus = DOWNLOAD_STATUS.PAUSED;
		
	/**
	 * doDownload calls these callbacks on the download thread, and each one builds a fresh Intent
	 * and broadcasts it from there.
	 */
	FileDownloader.OnProgressChangeListener mOnProgressChangeListener = new FileDownloader.OnProgressChangeListener() {
		
		@Override
		public void onProgressChange(int progress, long target_auquisition_size,
				long target_file_size) {
			
			Intent it = new Intent(ACTION_PROGRESS_CHANGED);
			it.putExtra(KEY_PROGRESS, progress);
			it.putExtra(KEY_DONE, target_auquisition_size);
			it.putExtra(KEY_TOTAL, target_file_size);
			sendBroadcast(it);
			
		}

		@Override
		public void onDownloadPause(int progress) {
			Intent it = new Intent(ACTION_DOWNLOAD_PAUSE);
			it.putExtra(KEY_PROGRESS, progress);
			sendBroadcast(it);
		}

		@Override
		public void onDownloadFinish() {
			Intent it = new Intent(ACTION_DOWNLOAD_FINISH);
			sendBroadcast(it);
		}

		@Override
		public void onExceptionNoNetwork() {
			Intent it = new Intent(ACTION_DOWNLOAD_EXCEPTION_NO_NETWORK);
			sendBroadcast(it);
		}

		@Override
		public void onExceptionNotEnoughStorage() {
			Intent it = new Intent(ACTION_DOWNLOAD_EXCEPTION_NO_STORAGE);
			sendBroadcast(it);
		}

		@Override
		public void onExceptionConnectionException() {
			Intent it = new Intent(ACTION_DOWNLOAD_EXCEPTION_CONNECTION_EXCEPTION);
			sendBroadcast(it);
		}

		@Override
		public void onDownloadStart() {
			Intent it = new Intent(ACTION_DOWNLOAD_START);
			sendBroadcast(it);
		}
	};
	
	@Override
	public void onCreate() {

		Log.d(TAG, "service onCreate");
		// Created once for the life of the service, so download state persists across repeated
		// start commands.
		mFileDownloader = new FileDownloader(mOnProgressChangeListener); 

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String url = intent.getExtras().getString(INTENT_EXTRA_DATA_KEY_URL);
		String path = intent.getExtras().getString(INTENT_EXTRA_DATA_KEY_PATH);
		startDownload(url, path);
		// START_NOT_STICKY: if the process is killed, the system does not restart the service to
		// resume the download.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		
		Log.d(TAG, "service destroy");
		// Stops a running download so its thread does not keep writing after the service is gone.
		cancelDownload();
	}

	public int getDownloadProgress(){
		return mFileDownloader.getDownloadProgress();
	}
	
	public boolean isDownloadStarted(){
		return mFileDownloader.isDownloading();
	}

	/**
	 * While a download is running, a second start only clears the pause flag and ignores the new
	 * url and path. Otherwise it launches a fresh thread.
	 */
	private void startDownload(String url, String file_path) {
		if(mFileDownloader.isDownloading()){
			Log.d(TAG, "continueDownload...");
			mFileDownloader.continueDownload();
		}else{
			// The anonymous Thread below can only capture final locals, so the parameters are
			// copied here.
			final String filalUrl = url;
			final String finalPath = file_path;
			
			mDownloadThread = new Thread(){
				@Override
				public void run() {
					mFileDownloader.doDownload(filalUrl, finalPath, FileDownloadService.this);
				}
			};
			mDownloadThread.start();
		}
			
	}
	
	/** method for clients */
	public void pauseDownload(){
		if(mFileDownloader.isDownloading())
			mFileDownloader.pauseDownload();
	}
	
	/** method for clients */
	public void continueDownload(){
		if(mFileDownloader.isDownloading())
			mFileDownloader.continueDownload();
	}
	
	/** method for clients */
	public boolean isPaused(){
		return mFileDownloader.isPaused();
	}
	
	/** method for clients */
	public void cancelDownload(){
		// Setting pause first means doDownload's catch block sees mPaused and skips the
		// connection-exception broadcast. The interrupt then ends the read loop at its next check,
		// or throws out of Thread.sleep if the download is paused, and the thread reports
		// onDownloadPause.
		if(mFileDownloader.isDownloading()){
			mFileDownloader.pauseDownload();
			mDownloadThread.interrupt();
		}
	}
	
	/** method for clients */
	public long getDownloadSize(){
		// Counts bytes already on disk too, because the downloader starts its running total at the
		// resumed offset.
		return mFileDownloader.getDownloadSize();
	}
	
	/** method for clients */
	public long getFileSize(){
		return mFileDownloader.getFileSize();
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		return myBinder;
		
	}
	
	/**
	 * Initialised when the service is constructed, so onBind never returns null even though the
	 * declaration follows it.
	 */
	private MyBinder myBinder = new MyBinder();

	public Notification.Builder mBuilder;
	
}

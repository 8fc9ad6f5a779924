package com.wz.httpdownloader.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file at a time, resuming from whatever is already on disk. State fields are
 * volatile because the download thread writes them while other threads poll them.
 */
public class FileDownloader{

	/* =================================================================
	 * 变量声明
	 * ================================================================= */
	public static final String TAG = "FileDownloader";
	
	private volatile long mFileSize = 0;
	private volatile long mDownloadedSize = 0;
	private volatile int mDownloadProgress = 0;
	
	private volatile boolean mPaused = false;
	private volatile boolean mDownloading = false;
	
	private NetworkDetecter mNetworkDetecter;
	private SDCardHelper mSDCardHelper;
	
	private OnProgressChangeListener mOnProgressChangeListener;
	
	private BufferedInputStream mBIS = null;
	private HttpURLConnection mHttpConnection = null;
	private RandomAccessFile mRanfile = null;
	
	private volatile long mTotalRead = 0;
	
	/* =================================================================
	 * 方法声明
	 * ================================================================= */
	/** Constructor */	
	public FileDownloader(OnProgressChangeListener ocl) {
		mOnProgressChangeListener = ocl;
		mNetworkDetecter = new NetworkDetecter();
		mSDCardHelper = new SDCardHelper();
	}
	
	/** method for clients */
	public void pauseDownload(){
		mPaused = true;
	}
	
	/** method for clients */
	public void continueDownload(){
		mPaused = false;
	}
	
	/** method for clients */
	public boolean isPaused(){
		return mPaused;
	}

	/** method for clients */
	public int getDownloadProgress(){
		return mDownloadProgress;
	}
	
	/** method for clients */
	public boolean isDownloading(){
		return mDownloading;
	}
	
	/** method for clients */
	public long getDownloadSize(){
		return mTotalRead;
	}
	
	/** method for clients */
	public long getFileSize(){
		return mFileSize;
	}
	
	/**
	 * <p>
	 *  传入下载URL、本地存储路径下载文件
	 *  并将下载情况通过回调方法传出
	 *  </p>
	 *
	 *    @param target_url
	 *    @param file_path
	 */
	public void doDownload(String target_url, String file_path, Context context) {
		
		// Set before the checks so isDownloading() is true at once. Every early return resets it.
		mDownloading = true;
		mPaused = false;
		mDownloadProgress = 0;
		// 网络不可用的处理
		if(!mNetworkDetecter.isNetworkConnected(context)){
			mOnProgressChangeListener.onExceptionNoNetwork();
			mDownloading = false;
			return;
		}
		
		try {
			mDownloadedSize = 0;
			File localFile = new File(file_path);
			
			// The existing file's length counts as bytes already fetched and becomes the resume
			// offset.
			if(localFile.exists())
			{
				mDownloadedSize = localFile.length();  
				Log.d(TAG, "Already downloaded size: " + mDownloadedSize);
			}else{
				localFile.getParentFile().mkdirs();
				localFile.createNewFile();
			}
			
			URL url = new URL(target_url);
			mHttpConnection = (HttpURLConnection) url.openConnection();
			mHttpConnection.setConnectTimeout(5000);
			mHttpConnection.connect();
			// This first connection only learns the size. getContentLength gives -1 when the
			// server sends none or it passes the int range; such a body is fetched to its end.
			mFileSize = mHttpConnection.getContentLength();
			mHttpConnection.disconnect();
			
			// 容量不足的处理
			if(!mSDCardHelper.isSdCardSpaceEnough(mFileSize, file_path)){
				
				mOnProgressChangeListener.onExceptionNotEnoughStorage();
				mDownloading = false;
				return;
			}

			// 下载成功的点
			if(mFileSize >= 0 && mFileSize<=mDownloadedSize) 
			{
				mDownloading = false;
				mDownloadProgress = 100;
				mOnProgressChangeListener.onDownloadFinish();
				return;
			}
			
			// 下载点一些参数的初始化操作
			mOnProgressChangeListener.onDownloadStart();
			
			mHttpConnection = (HttpURLConnection) url.openConnection();
			mHttpConnection.setConnectTimeout(5000);
			// Asks for the remainder only. For example, 4096 bytes on disk sends "bytes=4096-",
			// and the file is seeked to the same offset. A server that ignores the range answers
			// 200 with the whole body, which is then written from the start.
			mHttpConnection.setRequestProperty("Range", "bytes="+mDownloadedSize+ "-");
			mHttpConnection.connect();
			if(mHttpConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
				mDownloadedSize = 0;
			Log.d(TAG, "mFileSize = "+mFileSize);
			
			mBIS = new BufferedInputStream(mHttpConnection.getInputStream());
			mRanfile = new RandomAccessFile(localFile, "rw");
			mRanfile.seek(mDownloadedSize); 
			
			mTotalRead = mDownloadedSize;
			byte[] buf = new byte[1024];
			long timeLastProgressBroadcast = 0;
			
			// 当下载线程没有被中断时
			while (!Thread.currentThread().isInterrupted()){
				
				int numRead = mBIS.read(buf);
				if (numRead == -1) {
					// A body sent without a length is complete where it ends.
					if (mFileSize < 0) {
						mFileSize = mTotalRead;
						mDownloadProgress = 100;
					}
					break;
				}
					
				mTotalRead += numRead;
			
				mRanfile.write(buf, 0, numRead); 
				
				// Pause blocks after the chunk is written, polling every 2 s. An interrupt during
				// sleep throws InterruptedException and leaves through the catch.
				while (mPaused){
					Thread.sleep(2000);
				}
				
				// 计算进度百分比
				mDownloadProgress = mFileSize < 0 ? 0 : (int)(((float)mTotalRead/mFileSize)*100);
				
				// 每200ms更新一次进度
				if(System.currentTimeMillis() - timeLastProgressBroadcast > 200){
					timeLastProgressBroadcast = System.currentTimeMillis();
					mOnProgressChangeListener.onProgressChange(mDownloadProgress,
							mTotalRead, mFileSize);
				}	
			}// END OF WHILE
			
			// 循环结束后再通知一次最终进度
			mOnProgressChangeListener.onProgressChange(mDownloadProgress,
					mTotalRead, mFileSize);
			mBIS.close(); 
			mRanfile.close();
			mHttpConnection.disconnect(); 
			
		} catch (Exception e) {
			// Execution continues below, so a failure is also reported as a pause.
			mDownloading = false;
			if(!mPaused)
				mOnProgressChangeListener.onExceptionConnectionException();
			e.printStackTrace();
		}
		
		mDownloading = false;

		// 通知外部下载已完成或已暂停
		if(mDownloadProgress == 100 ) {
			mOnProgressChangeListener.onDownloadFinish();
		}else {
			mOnProgressChangeListener.onDownloadPause(mDownloadProgress);
		}
		
		// 释放资源
		if (mBIS != null)
			try {
				mBIS.close();
			} catch (IOException e) {		
				e.printStackTrace();
			} // 关闭读取
		if (mRanfile != null)
			try {
				mRanfile.close();
			} catch (IOException e) {
				e.printStackTrace();
			} // 关闭写入
		if (mHttpConnection != null)
			mHttpConnection.disconnect(); // 关闭网络连接
		
		mBIS = null;
		mRanfile = null;
		mHttpConnection = null;
	}
	
	/**
	 *  下载进度通知的事件接口
	 */
	public static interface OnProgressChangeListener{
		// 下载进度发生变化
		void onProgressChange(int progress, long acquisition_size, long total_size);
		
		// 下载完成
		void onDownloadFinish();
		
		// 已暂停下载
		void onDownloadPause(int progress);
		
		// 网络不可用Exception
		void onExceptionNoNetwork();
		
		// 容量不足Exception
		void onExceptionNotEnoughStorage();
		
		// 连接异常Exception
		void onExceptionConnectionException();
		
		// 下载线程开始运行时
		void onDownloadStart();
	}
}

/*
 * Binds each cursor row of a video list to a row view. It reads the row's user, video and URL
 * columns, loads the thumbnail and user avatar with ImageLoader, and picks download, play, share
 * or cancel controls by whether the video's file already exists under wcf on external storage.
 * Download state lives in the host behind Helper: every bind reads it, and the download and cancel
 * buttons write it and then ask the host to redraw the list. A download starts by handing the
 * remote URL and local path to FileDownloadService, and taps on the user area or the row open
 * UserCenter or PoemActivity2.
 */
package com.tortarex.iampoet.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tortarex.iampoet.PoemActivity2;
import com.tortarex.iampoet.UserCenter;
import com.wz.httpdownloader.service.FileDownloadService;
import com.wz.wechatfilemanager.Cst;
import com.wz.wechatfilemanager.R;
import com.wz.wechatfilemanager.util.Util;

import java.io.File;

public class VideoAdapter extends SimpleCursorAdapter{
	public static final String TAG = "MyAdapter";
	/**
	 * Base joined to THUMBNAIL_URL for thumbnails and to the URL column for downloads.
	 */
	public static final String PREFIX = "http://www.media-host.example/smallvideo/dp/guest/image/";
	
	/**
	 * Implemented by the host, it holds one download state for the whole list (running flag, video
	 * id, target file, progress text), so a change made from one row reaches every row once the
	 * list is redrawn.
	 */
	public interface Helper{
		public FileDownloadService 	getDownloadService(); 
		public boolean				getServiceBinded();
		public void deleteDownloadingFile();
		public boolean isDownloading();
		public String  getDownloadingVID();
		public String  getDownloadingFile();
		public void setIsDownloading(boolean is_downloading);
		public void setDownloadingVID(String vid);
		public void setDownloadingFile(String file);
		public String getDownloadingProgressInString();
		public void setDownloadingProgressInString(String progress);
		public void updateListViewNoRebuild();
	};
	
	Helper mHelper ;

	public VideoAdapter(Context context, int layout, Cursor c, String[] from,int[] to, Helper helper) {
		super(context, layout, c, from, to);
		this.mHelper = helper;
		
		File f = new File(Environment.getExternalStorageDirectory()+"/wcf/");
		if(!f.exists()){
			f.mkdir();
		}
	}
	
	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		
		// The base class fills the mapped views first; everything below resets the row's
		// visibility and enabled state on every call, because list rows reuse views.
		super.bindView(view, context, cursor);
		
		/***********************************************
		 * Initialize variables
		***********************************************/
		
		int uid_pos = cursor.getColumnIndex("USER_ID");
		int uname_pos = cursor.getColumnIndex("USER_NAME");
		// The cursor must carry USER_ID, USER_NAME, URL, VIDEO_ID, LIKE_NUMBER and THUMBNAIL_URL;
		// getColumnIndex gives -1 for a missing one.
		final String uid= cursor.getString(uid_pos);
		final String name= cursor.getString(uname_pos);
		
		int url_pos = cursor.getColumnIndex("URL");
		final String url= cursor.getString(url_pos);
		
		int vid_pos = cursor.getColumnIndex("VIDEO_ID");
		final String vid= cursor.getString(vid_pos);
		final int likeNum = cursor.getInt(cursor.getColumnIndex("LIKE_NUMBER"));
		
		/***********************************************
		 * setup click listener
		***********************************************/
	
		LinearLayout layout_user = (LinearLayout)view.findViewById(R.id.layout_user);
		layout_user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(uid != null){
					Intent it = new Intent(context, UserCenter.class);
		        	it.putExtra("uid", uid);
		        	it.putExtra("uname", name);
		        	context.startActivity(it);
				}
			}
		});
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the poem only when the row has a user id; vid must be numeric text, or
				// Long.valueOf throws NumberFormatException.
				if(uid != null){
					Intent it = new Intent(context, PoemActivity2.class);
		        	it.putExtra("POEM_ID", Long.valueOf(vid));
		        	it.putExtra("LIKE_NUMBER", likeNum);
		        	context.startActivity(it);
				}
			}
		});
				
		//===============================================================================================================
		/***********************************************
		* init video thumnail image
		***********************************************/
				
		int turl_pos = cursor.getColumnIndex("THUMBNAIL_URL");
		String turl= cursor.getString(turl_pos);
		
		ImageView iv =(ImageView) view.findViewById(R.id.iv_video);		
		
		ImageLoader.getInstance().displayImage(PREFIX+turl, iv,Cst.mUILOptions);
		
		/***********************************************
		 * init buttons and progressbar
		***********************************************/
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		Button btn_download = (Button) view.findViewById(R.id.btn_download);
		Button btn_share = (Button) view.findViewById(R.id.btn_share);
		Button btn_play = (Button) view.findViewById(R.id.btn_play);
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.pb1);
		final TextView tv_progress = (TextView)view.findViewById(R.id.tv_progress);
		
		// The local path is wcf/ + vid + the URL's extension from its last dot: vid 42 with URL
		// a/b.mp4 gives wcf/42.mp4 under external storage. A URL without a dot makes substring(-1)
		// throw. Play, share and download rebuild the same expression, so all four must stay in
		// step.
		File f = new File(Environment.getExternalStorageDirectory()+"/wcf/"+vid+url.substring(url.lastIndexOf(".")));
		
		pb.setVisibility(View.GONE);
		//1.did download?
		if(f.exists()){
			btn_download.setVisibility(View.GONE);
			tv_progress.setVisibility(View.GONE);
			btn_share.setVisibility(View.VISIBLE);
			btn_play.setVisibility(View.VISIBLE);
		}else{
			btn_share.setVisibility(View.GONE);
			btn_play.setVisibility(View.GONE);

			//2.can download?
			btn_download.setVisibility(View.VISIBLE);
			// The block below overrides this and shows tv_progress only on the row being
			// downloaded.
			tv_progress.setVisibility(View.VISIBLE);
		}
	
		//listen if a task is running
		if(mHelper.isDownloading())
			btn_download.setEnabled(false);
		else
			btn_download.setEnabled(true);
		
		// Above, any running download disables the download button on every row, so while one
		// download runs no row offers another. Below, while isDownloading is true,
		// getDownloadingVID and getDownloadingProgressInString must be non-null, since equals and
		// length are called on them.
		Log.d(TAG, "mHelper.isDownloading():"+mHelper.isDownloading());
		Log.d(TAG, "mHelper.getDownloadingVID():"+mHelper.getDownloadingVID());
		Log.d(TAG, "vid:"+vid);
		Log.d(TAG, "mHelper.getDownloadingProgressInString():"+mHelper.getDownloadingProgressInString());
		//if i am watching the downloading one, show cancel-button and progress-text;
		if(mHelper.isDownloading() && 
				mHelper.getDownloadingVID().equals(vid) &&
				mHelper.getDownloadingProgressInString().length()>0){
			// Only the running video's row, once its progress text is non-empty, shows that text
			// and cancel, with play and share disabled. With vid 42 downloading, row 42 shows
			// cancel and every other row takes the else branch.
			tv_progress.setText(mHelper.getDownloadingProgressInString());
			tv_progress.setVisibility(View.VISIBLE);
			btn_share.setEnabled(false);
			btn_play.setEnabled(false);
			btn_cancel.setVisibility(View.VISIBLE);
			Log.d(TAG, "======> visisble ");

		}else{
			tv_progress.setVisibility(View.GONE);
			btn_share.setEnabled(true);
			btn_play.setEnabled(true);
			btn_cancel.setVisibility(View.GONE);
		}
		
		/***********************************************
		 * setup click listeners for the buttons
		***********************************************/
		btn_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The path is rebuilt at tap time from the captured vid and url; this button is
				// visible only if the file existed at bind time.
				File f = new File(Environment.getExternalStorageDirectory()+"/wcf/"+vid+url.substring(url.lastIndexOf(".")));
				Log.d(TAG,"path:"+f.getAbsolutePath());
				Util.openFile(context, f);
			}
		});
		
		btn_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				File f = new File(Environment.getExternalStorageDirectory()+"/wcf/"+vid+url.substring(url.lastIndexOf(".")));
				Log.d(TAG,"path:"+f.getAbsolutePath());
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType(Util.getMIMEType(f));
				intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
				Uri uri = Uri.fromFile(f);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(Intent.createChooser(intent, context.getText(R.string.app_name)));
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//change state
				mHelper.getDownloadService().cancelDownload();
				// After the service is told to cancel, the flag is cleared and the list redrawn so
				// every row re-enables download and hides cancel; the file recorded in the helper
				// is deleted last.
				mHelper.setIsDownloading(false);
				mHelper.updateListViewNoRebuild();
				
				mHelper.deleteDownloadingFile();
			}
		});
		
		btn_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// With no bound service only a toast shows and no state changes.
				if(!mHelper.getServiceBinded()){
					Toast.makeText(context, "Wait a moment", Toast.LENGTH_LONG).show();
				}else{
					File f = new File(Environment.getExternalStorageDirectory()+"/wcf/");
					if(!f.exists()){
						f.mkdir();
					}
					
					// Shared state is written before the service starts, so the redraw below
					// already shows this row's placeholder text and disables download on all rows;
					// the file stored here is the same path sent to the service.
					mHelper.setIsDownloading(true);
					mHelper.setDownloadingVID(vid);
					mHelper.setDownloadingFile(Environment.getExternalStorageDirectory()+"/wcf/"+vid+url.substring(url.lastIndexOf(".")));
					Log.d(TAG, "url:"+url);
					
					mHelper.setDownloadingProgressInString("正在准备下载...");
					tv_progress.setText("正在准备下载...");
					tv_progress.setVisibility(View.VISIBLE);
					
					mHelper.updateListViewNoRebuild();
					
					Intent intent = new Intent(context, FileDownloadService.class);
					// The service receives the remote URL as PREFIX + URL column and the local
					// target path under these two extra keys.
					intent.putExtra("INTENT_EXTRA_DATA_KEY_URL", PREFIX+url);
					intent.putExtra("INTENT_EXTRA_DATA_KEY_PATH", Environment.getExternalStorageDirectory()+"/wcf/"+vid+url.substring(url.lastIndexOf(".")));
					context.startService(intent);
				}
			}
		});
		
		/***********************************************
		 * refresh user image
		***********************************************/
	
		ImageView ivuser =(ImageView) view.findViewById(R.id.iv_user);	
		ImageLoader.getInstance().displayImage("http://www.media-host.example/smallvideo/user/image/"+uid+".jpg", ivuser,Cst.mUILOptions);
	}
}

/*
 * Shows one featured ("hot") video fetched from a server, and lets the user download, play or
 * share it, with an optional ad image. onCreate binds FileDownloadService and starts two
 * HttpGetter requests whose results arrive at MyHandler. The video list is parsed on a worker
 * thread, written to DBHelper, and the last id is saved in the "PN" preferences. updateUI then
 * rebuilds the screen from that preference and the database row. Download state lives in the
 * mDownloading* fields, which the click handlers, the broadcast receiver and onResume all update
 * before calling updateUI again.
 */
package com.tortarex.iampoet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tortarex.http.HttpGetter;
import com.wz.httpdownloader.service.FileDownloadService;
import com.wz.httpdownloader.utils.SpeedUtil;
import com.wz.wechatfilemanager.Cst;
import com.wz.wechatfilemanager.R;
import com.wz.wechatfilemanager.db.DBHelper;
import com.wz.wechatfilemanager.db.Video;
import com.wz.wechatfilemanager.util.Util;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promote extends Activity {
	public static final String TAG = "Promote";
	/**
	 * What codes for the video-list request; the ad request uses 11 and 21, so one handler can
	 * tell both replies apart.
	 */
	static final int HMSG_SUCCESS = 1;
	static final int HMSG_FAIL = 2;

	public static final String HMSG_KEY_FOR_RESPONSE = "HMSG_KEY_FOR_RESPONSE";

	/**
	 * Id of the featured video; it is reloaded from preferences on every updateUI call.
	 */
	String mHotVideo = "";
	String mHotVideoUrl = "";
	String URL_GET_HOT_VIDEO = "http://www.videoserver.example/smallvideo/get_hot_video.php";

	MyHandler mHandler;
	/**
	 * Base URL joined to both the thumbnail path and the video path stored in the database.
	 */
	public static final String PREFIX = "http://www.videoserver.example/smallvideo/dp/guest/image/";

	// for download
	FileDownloadService mFileDownloadService2;

	LinearLayout mLayoutVideo;

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage, msg.what: " + msg.what);
			switch (msg.what) {
			case HMSG_SUCCESS: {
				Bundle data = msg.getData();
				// HttpGetter was given this same bundle key in onCreate, so the response body is
				// stored under it.
				final String respData = data.getString(HMSG_KEY_FOR_RESPONSE);
				if (respData.contains(">empty<")) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
						}
					}, 1000);
				}

				// Parsing and database writes run off the main thread; only the final updateUI is
				// posted back through mHandler.
				Thread t = new Thread() {
					public void run() {
						try {
							JSONObject jobj = new JSONObject(respData);
							// A missing "video" array or field throws JSONException, which is only
							// printed, so nothing is stored and the screen keeps its previous
							// state.
							JSONArray jarr = jobj.getJSONArray("video");
							int len = jarr.length();
							if (len > 0) {
								for (int i = 0; i < len; i++) {
									Video v = new Video();
									JSONObject jb = jarr.getJSONObject(i);
									v.mId = jb.getString("id");
									v.mUserId = jb.getString("user_id");
									v.mCategoryId = jb.getString("category_id");
									v.mTitle = jb.getString("title");
									v.mBody = jb.getString("body");
									v.mReplyNumber = jb.getString("reply_n");
									v.mLikeNumber = jb.getString("like_n");
									v.mThumbnailUrl = jb.getString("thumbnail_url");
									v.mUploadTime = jb.getString("create_time");
									v.mUploadUser = jb.getString("upload_user_name");
									v.mUrl = jb.getString("url");

									DBHelper.getInstance(Promote.this).insertOrUpdateVideo(v);

									// The id is overwritten on each pass, so the last entry in the
									// array becomes the featured video. For example, ids 5, 8, 12
									// leave "12".
									mHotVideo = v.mId;
								}
								// This is reached only when the array is non-empty. An empty list
								// leaves the saved featured id unchanged.
								SharedPreferences sp = getSharedPreferences("PN", MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("hot_video", mHotVideo);
								editor.commit();

								// then update ui
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										updateUI();
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				};
				t.start();
				break;
			}
			case HMSG_FAIL: {
				Toast.makeText(Promote.this, R.string.str_loading_fail, Toast.LENGTH_SHORT).show();
				break;
			}
			case HMSG_GET_AD_SUCCESS: {
				mAdUrl = msg.getData().getString(HMSG_KEY_FOR_RESPONSE_GET_AD);
				Log.d(TAG, "adurl:" + mAdUrl);
				if (mAdUrl != null && mAdUrl.length() > 0) {
					// response format: imageUrl|targetUrl
					String[] urls = mAdUrl.split("\\|");
					// Any other number of parts, such as a reply with no pipe, leaves the ad view
					// in its current state.
					if (urls != null && urls.length == 2) {
						String imageUrl = urls[0];
						final String realUrl = urls[1].trim();
						Log.d(TAG, "===> ");
						mIvAds.setVisibility(View.VISIBLE);
						mIvAds.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl));
								startActivity(it);
							}
						});
						ImageLoader.getInstance().displayImage(imageUrl, mIvAds, Cst.mUILOptions);
					}
				}
				break;
			}
			case HMSG_GET_AD_FAIL: {
				Log.d(TAG, "load ads fail...");
				break;
			}
			default:
				break;
			} // end of switch
		}// end of func
	}// end of class

	@Override
	public void onPause() {
		super.onPause();
		// The receiver is registered in onResume and removed here, so download broadcasts sent
		// while the screen is paused are not received.
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unBindService();
	}

	@Override
	public void onResume() {
		super.onResume();
		// a download that ended while this screen was away sent its end to no receiver
		if (mDownloading && mServiceBinded && !mFileDownloadService2.isDownloadStarted()) {
			mDownloading = false;
			if (mFileDownloadService2.getDownloadProgress() != 100)
				deleteDownloadingFile();
			updateUI();
		}

		// Only these action strings reach mBroadcastReceiver, and each one has a branch there.
		IntentFilter filter = new IntentFilter();
		String[] actionList = new String[] { "ACTION_PROGRESS_CHANGED",
				"ACTION_DOWNLOAD_PAUSE", "ACTION_DOWNLOAD_START",
				"ACTION_DOWNLOAD_FINISH", "ACTION_DOWNLOAD_EXCEPTION_NO_NETWORK",
				"ACTION_DOWNLOAD_EXCEPTION_NO_STORAGE",
				"ACTION_DOWNLOAD_EXCEPTION_CONNECTION_EXCEPTION"

		};

		for (int i = 0; i < actionList.length; i++)
			filter.addAction(actionList[i]);

		registerReceiver(mBroadcastReceiver, filter);
	}

	private void bindService() {
		Intent intent = new Intent(getApplicationContext(), FileDownloadService.class);
		// The application context is used for both binding and unbinding, so unBindService has to
		// use it as well.
		getApplicationContext().bindService(intent, mConn, BIND_AUTO_CREATE);
		Log.d(TAG, "=====> bindService");
	}

	private void unBindService() {
		// The service is unbound only if onServiceConnected ran. The flag then drops back so the
		// connection is not released twice.
		if (mServiceBinded) {
			Log.d(TAG, "BindService-->unBind()");
			getApplicationContext().unbindService(mConn);
			mServiceBinded = false;
		}
	}

	/**
	 * Becomes true only after the service connects. Until then the download button shows a wait
	 * toast instead of starting.
	 */
	boolean mServiceBinded = false;
	private ServiceConnection mConn = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "==> onServiceConnected");
			// The cast works only while FileDownloadService runs in this process and returns its
			// MyBinder.
			FileDownloadService.MyBinder myBinder = (FileDownloadService.MyBinder) service;
			mFileDownloadService2 = myBinder.getService();
			mServiceBinded = true;
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, or the window has already been
		// built.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.promote);

		super.onCreate(savedInstanceState);
		bindService();

		ImageView iv = (ImageView) findViewById(R.id.btn_back);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mIvAds = (ImageView)findViewById(R.id.iv_ad);

		// Runs before any network reply, so a featured video saved on an earlier visit appears
		// right away.
		updateUI();

		mHandler = new MyHandler();
		// The range 0 to 9999 with category 0 asks the server for its whole list in one request.
		String url = URL_GET_HOT_VIDEO + "?start=" + 0 + "&end=" + 9999 + "&category_id=" + 0;

		HttpGetter httpGetter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE, HMSG_SUCCESS, HMSG_FAIL, url);
		httpGetter.get();
		
		HttpGetter httpGetter2 = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE_GET_AD, HMSG_GET_AD_SUCCESS, HMSG_GET_AD_FAIL, URL_GET_AD_LIST);
		httpGetter2.get();
	}
	
	
	ImageView mIvAds;
	String mAdUrl = "";
	
	public static final String HMSG_KEY_FOR_RESPONSE_GET_AD = "HMSG_KEY_FOR_RESPONSE_GET_AD";
	static final int HMSG_GET_AD_FAIL = 21;
	static final int HMSG_GET_AD_SUCCESS = 11;
	String URL_GET_AD_LIST = "http://www.videoserver.example/smallvideo/html/ad.html";

	void updateUI() {
		// Starts with the video area hidden. It is shown only when a featured id is saved, so a
		// first launch with no saved id shows nothing.
		mLayoutVideo = (LinearLayout) findViewById(R.id.layout_video);
		mLayoutVideo.setVisibility(View.GONE);

		SharedPreferences sp = getSharedPreferences("PN", MODE_PRIVATE);
		mHotVideo = sp.getString("hot_video", "");
		if (mHotVideo.length() > 0) {
			mLayoutVideo.setVisibility(View.VISIBLE);
			DBHelper db = DBHelper.getInstance(this);
			// The id is escaped as an SQL string literal before it is put into the selection.
			Cursor cursor = db.getVideoCursor("VIDEO_ID=" + DatabaseUtils.sqlEscapeString(mHotVideo));
			if (cursor != null) {
				cursor.moveToFirst();
				// These are final because the click listeners built below capture them.
				final String vid, url, uid, name, time, num, turl, title;
				final int likeNum = cursor.getInt(cursor.getColumnIndex("LIKE_NUMBER"));
				int idx = cursor.getColumnIndex("URL");
				url = cursor.getString(idx);
				mHotVideoUrl = url;

				idx = cursor.getColumnIndex("VIDEO_ID");
				vid = cursor.getString(idx);

				idx = cursor.getColumnIndex("USER_ID");
				int idx2 = cursor.getColumnIndex("USER_NAME");
				uid = cursor.getString(idx);
				name = cursor.getString(idx2);

				idx = cursor.getColumnIndex("CREATE_TIME");
				time = cursor.getString(idx);

				idx = cursor.getColumnIndex("REPLY_NUMBER");
				num = cursor.getString(idx);

				idx = cursor.getColumnIndex("THUMBNAIL_URL");
				turl = cursor.getString(idx);

				idx = cursor.getColumnIndex("TITLE");
				title = cursor.getString(idx);

				// Every column is read before the cursor is closed; after this point only the
				// captured strings are used.
				cursor.close();

				LinearLayout layout_user = (LinearLayout) findViewById(R.id.layout_user);
				layout_user.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (uid != null) {
							Intent it = new Intent(Promote.this, UserCenter.class);
							it.putExtra("uid", uid);
							it.putExtra("uname", name);
							startActivity(it);
						}
					}
				});
				
				mLayoutVideo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (uid != null) {

							Intent it = new Intent(Promote.this, PoemActivity2.class);
							it.putExtra("POEM_ID", Long.valueOf(vid));
							it.putExtra("LIKE_NUMBER", likeNum);
							startActivity(it);
						}
					}
				});

				TextView tv_title = (TextView) findViewById(R.id.tv_title2);
				TextView tv_reply_number = (TextView) findViewById(R.id.tv_reply_number);
				TextView tv_upload_time = (TextView) findViewById(R.id.tv_upload_time);
				TextView tv_uploader = (TextView) findViewById(R.id.tv_uploader);
				tv_reply_number.setText(num);
				tv_title.setText(title);
				tv_uploader.setText(name);
				tv_upload_time.setText(time);

				ImageView iv = (ImageView) findViewById(R.id.iv_video);
				ImageLoader.getInstance().displayImage(PREFIX + turl, iv, Cst.mUILOptions);

				Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
				final Button btn_download = (Button) findViewById(R.id.btn_download);
				final Button btn_share = (Button) findViewById(R.id.btn_share);
				final Button btn_play = (Button) findViewById(R.id.btn_play);
				final ProgressBar pb = (ProgressBar) findViewById(R.id.pb1);
				final TextView tv_progress = (TextView) findViewById(R.id.tv_progress);

				// A null result is treated like a missing file, so the download button shows, but
				// the click handlers then return early.
				final File videoFile = getVideoFile(vid, url);
				pb.setVisibility(View.GONE);
				if (videoFile != null && videoFile.exists()) {
					btn_download.setVisibility(View.GONE);
					tv_progress.setVisibility(View.GONE);
					btn_share.setVisibility(View.VISIBLE);
					btn_play.setVisibility(View.VISIBLE);
				} else {
					btn_share.setVisibility(View.GONE);
					btn_play.setVisibility(View.GONE);
					btn_download.setVisibility(View.VISIBLE);
					tv_progress.setVisibility(View.VISIBLE);
				}

				// Only one download is tracked at a time. While any download runs, the download
				// button stays disabled.
				if (mDownloading) {
					btn_download.setEnabled(false);
				} else {
					btn_download.setEnabled(true);
				}
				Log.d(TAG, "mDownloading:" + mDownloading);
				Log.d(TAG, "mDownloadingVID:" + mDownloadingVID);
				Log.d(TAG, "vid:" + vid);
				Log.d(TAG, "mDownloadingProgressInString:" + mDownloadingProgressInString);
				// Progress and cancel appear only when the running download is this same video and
				// at least one progress text has been set. Otherwise share and play are enabled
				// and cancel is hidden.
				if (mDownloading && mDownloadingVID.equals(vid) && mDownloadingProgressInString.length() > 0) {
					tv_progress.setText(mDownloadingProgressInString);
					tv_progress.setVisibility(View.VISIBLE);
					btn_share.setEnabled(false);
					btn_play.setEnabled(false);
					btn_cancel.setVisibility(View.VISIBLE);
					Log.d(TAG, "======> visisble ");
				} else {
					tv_progress.setVisibility(View.GONE);
					btn_share.setEnabled(true);
					btn_play.setEnabled(true);
					btn_cancel.setVisibility(View.GONE);
				}

				// Listeners are attached again on every updateUI call, replacing the previous
				// ones, so they always hold the current file.
				btn_play.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (videoFile == null)
							return;
						Log.d(TAG, "path:" + videoFile.getAbsolutePath());
						Util.openFile(Promote.this, videoFile);

					}
				});

				btn_share.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (videoFile == null)
							return;
						Log.d(TAG, "path:" + videoFile.getAbsolutePath());
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

						emailIntent.setType(Util.getMIMEType(videoFile));
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
						Uri uri = Uri.fromFile(videoFile);
						emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
						emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						startActivity(Intent.createChooser(emailIntent, getTitle()));

					}
				});

				btn_cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel is visible only during a tracked download, which can start only
						// after the service is bound, so mFileDownloadService2 is set here.
						mFileDownloadService2.cancelDownload();
						mDownloading = false;
						// The partial file is deleted so that updateUI finds no file and offers
						// the download again.
						deleteDownloadingFile();
						updateUI();
					}
				});

				btn_download.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// start to download
						if (videoFile == null)
							return;

						if (!mServiceBinded) {
							Toast.makeText(Promote.this, "Wait a moment", Toast.LENGTH_LONG).show();
						} else {
							// The state is set before updateUI, so the redraw disables this button
							// and shows the preparing text along with cancel.
							mDownloading = true;
							mDownloadingVID = vid;
							mDownloadingFile = videoFile.getPath();
							Log.d(TAG, "url:" + url);

							mDownloadingProgressInString = "正在准备下载...";
							tv_progress.setText("正在准备下载...");
							tv_progress.setVisibility(View.VISIBLE);

							updateUI();

							Intent intent = new Intent(Promote.this, FileDownloadService.class);
							// The download URL is PREFIX plus the stored path, and the file goes
							// to the path checked by getVideoFile.
							intent.putExtra("INTENT_EXTRA_DATA_KEY_URL", PREFIX + url);
							intent.putExtra("INTENT_EXTRA_DATA_KEY_PATH", videoFile.getPath());
							startService(intent);
						}
					}
				});

				ImageView iv_user = (ImageView) findViewById(R.id.iv_user);
				ImageLoader.getInstance().displayImage("http://www.videoserver.example/smallvideo/user/image/" + uid + ".jpg", iv_user, Cst.mUILOptions);
			} // end of if has cursor
			
			
			
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling the superclass, so the activity reports each
		// key event as not handled.
		return false;
	}// end of func

	/**
	 * -1 means no sample has been taken yet. mLastDone and mLastDoneTime are the start of the
	 * current speed-measuring window.
	 */
	long mLastDone = -1;
	long mLastDoneTime = -1;
	long mSpeed = 0;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.d(TAG, "action: " + action);
			if (action.equals("ACTION_PROGRESS_CHANGED")) {
				int progress = intent.getIntExtra("progress", 0);
				long done = intent.getLongExtra("done", 0);
				long total = intent.getLongExtra("total", 0);

				// The first progress event only records a starting point, so no speed shows until
				// a later event.
				if (mLastDone == -1) {
					mLastDone = done;
					mLastDoneTime = System.currentTimeMillis();
				} else {

					long currentTime = System.currentTimeMillis();
					long timeOffset = currentTime - mLastDoneTime;

					// Speed is recomputed only after more than 3 s, so second is at least 3 and
					// the division never hits zero. For example, 200000 to 800000 bytes over 4200
					// ms gives second = 4 and 150000 bytes/s.
					if (timeOffset > 3000) {
						int second = (int) (timeOffset / 1000);
						mSpeed = (done - mLastDone) / second;
						mLastDone = done;
						mLastDoneTime = currentTime;
					}
				}
				String speed = "";
				// The speed part is dropped once done equals total, so a finished transfer shows
				// only percent and sizes.
				if (mSpeed > 0 && done != total) {
					speed = SpeedUtil.bytes2kb(mSpeed) + "/s";
				}

				mDownloadingProgressInString = progress + "%" + "  " + (SpeedUtil.bytes2kb(done) + "/" + SpeedUtil.bytes2kb(total)) + "  " + speed;

				// updateUI shows this text only while mDownloading is set and the downloading id
				// matches the featured video.
				updateUI();
			} else if (action.equals("ACTION_DOWNLOAD_START")) {
				// nothing to do on start
			} else if (action.equals("ACTION_DOWNLOAD_FINISH")) {

				// The file is kept here, unlike in the error branches, so updateUI finds it and
				// shows play and share.
				mDownloading = false;

				updateUI();

				Toast.makeText(Promote.this, "下载完成", Toast.LENGTH_SHORT).show();
			} else if (action.equals("ACTION_DOWNLOAD_PAUSE")) {
				// down load exception
				int progress = intent.getIntExtra("progress", 0);

				// The pause action is treated as a failure: state is cleared and the partial file
				// is removed before the redraw.
				mDownloading = false;

				deleteDownloadingFile();

				updateUI();

				Toast.makeText(Promote.this, "下载出错，请重试", Toast.LENGTH_SHORT).show();
			}// down load exception
			else if (action.equals("ACTION_DOWNLOAD_EXCEPTION_NO_NETWORK")) {

				// All three error actions share the same handling: clear the flag, tell the user,
				// delete the partial file, then redraw.
				mDownloading = false;
				Toast.makeText(Promote.this, "下载出错，请重试", Toast.LENGTH_SHORT).show();

				deleteDownloadingFile();
				updateUI();
			}// down load exception
			else if (action.equals("ACTION_DOWNLOAD_EXCEPTION_NO_STORAGE")) {
				mDownloading = false;
				Toast.makeText(Promote.this, "下载出错，请重试", Toast.LENGTH_SHORT).show();

				deleteDownloadingFile();
				updateUI();
			}// down load exception
			else if (action.equals("ACTION_DOWNLOAD_EXCEPTION_CONNECTION_EXCEPTION")) {
				mDownloading = false;
				Toast.makeText(Promote.this, "下载出错，请重试", Toast.LENGTH_SHORT).show();

				deleteDownloadingFile();
				updateUI();
			}// down load exception
		}
	};

	private File getVideoFile(String vid, String url) {
		// Videos are stored as "<id><extension>" in a "wcf" folder on external storage, with the
		// extension taken from the last dot of the URL. For example, id 42 and "v/a.mp4" give
		// wcf/42.mp4.
		File base = new File(Environment.getExternalStorageDirectory(), "wcf");
		File f = new File(base, vid + url.substring(url.lastIndexOf(".")));
		try {
			// The canonical-path check rejects any name that resolves outside the base folder, for
			// example an id containing "../". It returns null, as it also does when the path
			// cannot be resolved.
			if (!f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
				return null;
		} catch (IOException e) {
			return null;
		}
		return f;
	}

	/**
	 * Shared download state. It is set by the download click, cleared by the receiver, the cancel
	 * click and onResume, and read by updateUI.
	 */
	boolean mDownloading = false;
	String mDownloadingVID = "";
	String mDownloadingProgressInString = "";
	String mDownloadingFile = "";

	void deleteDownloadingFile() {
		Log.d(TAG, "delete file");

		// An empty path means no download was started on this screen, so there is nothing to
		// delete.
		if (mDownloadingFile.length() > 0) {
			File f = new File(mDownloadingFile);
			if (f.exists())
				f.delete();
		}
	}
}// end of main class

/*
 * Shows a user's profile header above a grid of that user's videos, either for the logged-in
 * account or for another user named by the "uname", "uid" and "uurl" intent extras. onCreate
 * builds the header, picks the mode, fixes mUserId, builds the grid from the local database and
 * starts the avatar download. onResume sends HTTP requests whose replies come back as messages to
 * MyHandler. The video-list JSON is written to the database on a worker thread, then
 * HMSG_UPDATE_LIST_VIEW refreshes the grid. A bound download service and a broadcast receiver
 * update download-state fields, which VideoAdapter reads and writes through mHelper.
 */
package com.tortarex.iampoet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.forumutil.BasicUtil;
import com.tortarex.forumutil.BitmapUtil;
import com.tortarex.http.BitmapDownloader;
import com.tortarex.http.HttpGetter;
import com.tortarex.iampoet.adapter.VideoAdapter;
import com.tortarex.widget.HeaderGridView;
import com.tortarex.xml.MyXml;
import com.wz.httpdownloader.service.FileDownloadService;
import com.wz.httpdownloader.utils.SpeedUtil;
import com.wz.wechatfilemanager.R;
import com.wz.wechatfilemanager.db.DBHelper;
import com.wz.wechatfilemanager.db.Video;
import com.wz.wechatfilemanager.util.VersionHelper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenter extends Activity {
	private static final String TAG = "UserCenter";

	HeaderGridView mGridView;
	DBHelper mPoemDatabaseHelper;
	Cursor mPoemCursor = null;
	ProgressDialog mProgressDialog;
	LinearLayout mLayoutHint;
	LinearLayout mLayoutBody;
	ImageView mIvBack;
	TextView mTvTitle;

	SharedPreferences mSp;
	SharedPreferences.Editor mEditor;
	String mUserName;
	String mUserPasswd;
	/**
	 * Id whose videos, sign and avatar are shown: the "uid" extra when viewing another user,
	 * otherwise "PN_USER_ID" from preferences, falling back to "1".
	 */
	String mUserId;

	View mHeaderView;
	TextView mTvUsername;
	TextView mTvUserSign;
	TextView mTvUserId;
	
	private ImageView iv_user_img;

	/**
	 * Cursor over this user's video rows that backs the grid adapter; updateListViewRebuild
	 * replaces it, updateListViewNoRebuild requeries it, and onDestroy closes it.
	 */
	Cursor mReleaseCursor;

	String URL_GET_POEM_LIST = "http://www.shortvideo.example/smallvideo/get_video_by_uid.php";
	String URL_GET_USER_INFO = "http://www.shortvideo.example/smallvideo/get_user_info_by_uid.php";

	/**
	 * Each HttpGetter or BitmapDownloader gets a success/failure pair of these codes to post to
	 * mHandler, and MyHandler switches on them, so every value must be distinct.
	 */
	final static int HMSG_SUCCESS = 1;
	final static int HMSG_FAIL = 2;
	final static int HMSG_UPDATE_LIST_VIEW = 1112;

	final static int HMSG_GET_USER_INFO_SUCCESS = 100;
	final static int HMSG_GET_USER_INFO_FAIL = 200;

	final static int HMSG_DL_IMAGE_SUCCESS = 300;
	final static int HMSG_DL_IMAGE_FAIL = 400;

	final static int HMSG_DETECT_SUCCESS = 555;
	final static int HMSG_DETECT_FAIL = 666;

	/**
	 * Bundle keys under which HttpGetter stores a response body; MyHandler reads the body back
	 * with the same key, so each request and its handler case must use the same key.
	 */
	public static final String HMSG_KEY_FOR_RESPONSE = "HMSG_KEY_FOR_RESPONSE";
	public static final String HMSG_KEY_GET_USER_INFO = "HMSG_KEY_GET_USER_INFO";
	public static final String HMSG_KEY_FOR_RESPONSE_USER_INFO = "HMSG_KEY_FOR_RESPONSE_USER_INFO";
	public static final String HMSG_KEY_FOR_RESPONSE_DETECT = "HMSG_KEY_FOR_RESPONSE_DETECT";

	/**
	 * True when another user's profile is shown; onResume then keeps the identity from the intent
	 * instead of reloading it from preferences.
	 */
	boolean mWatchUser = false;
	final BitmapFactory.Options options = new BitmapFactory.Options();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView installs the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mypoem_main);
		Log.d(TAG, "onCreate");
		mGridView = (HeaderGridView) findViewById(R.id.gridview);
		// The connection completes asynchronously; until onServiceConnected runs, mServiceBinded
		// is false and the helper's getDownloadService returns null.
		bindService();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Creates the indeterminate, cancelable dialog once and hides it at once, so the
		// version-check click can just call show() and the handler can dismiss it.
		mProgressDialog = ProgressDialog.show(this, "",
				getString(R.string.str_wait_hint), true, true);
		mProgressDialog.dismiss();

		mLayoutHint = (LinearLayout) findViewById(R.id.layout_hint);
		mLayoutBody = (LinearLayout) findViewById(R.id.layout_body);
		mIvBack = (ImageView) findViewById(R.id.btn_back);
		mIvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTvTitle = (TextView) findViewById(R.id.tv_title);

		// Created on the main thread with no looper argument, so every reply from the network
		// helpers is handled on the UI thread; it must exist before any request below is made.
		mHandler = new MyHandler();

		// Preference file "PN" holds the saved login name, password and id, plus each user's
		// cached sign under a key built by BasicUtil.buildSignKey.
		mSp = getSharedPreferences("PN", MODE_PRIVATE);
		mEditor = mSp.edit();

		mUserPasswd = mSp.getString("PN_USER_PASSWD", "");
		mUserName = mSp.getString("PN_USER_NAME", "游客");
		final LayoutInflater fInflater = getLayoutInflater();
		View headerView = fInflater.inflate(R.layout.mypoem_header, null);
		mHeaderView = headerView;
		// The header is attached before updateListViewRebuild sets the first adapter.
		mGridView.addHeaderView(mHeaderView);

		mTvUsername = (TextView) mHeaderView.findViewById(R.id.tv_username);
		mTvUserSign = (TextView) mHeaderView.findViewById(R.id.tv_sign);
		mTvUserId = (TextView) mHeaderView.findViewById(R.id.tv_user_id);
		mTvUsername.setText(mUserName);

		final TextView tv_settings = (TextView) headerView
				.findViewById(R.id.tv_settings);
		final TextView tv_settings_underline = (TextView) headerView
				.findViewById(R.id.tv_settings_underline);

		final TextView tv_send_msg = (TextView) headerView
				.findViewById(R.id.tv_send_msg);
		final TextView tv_send_msg_underline = (TextView) headerView
				.findViewById(R.id.tv_send_msg_underline);

		final TextView tv_my_msg = (TextView) headerView
				.findViewById(R.id.tv_my_msg);
		final TextView tv_my_msg_underline = (TextView) headerView
				.findViewById(R.id.tv_my_msg_underline);
		
		final TextView tv_detect = (TextView) headerView
				.findViewById(R.id.tv_detect);
		final TextView tv_detect_underline = (TextView) headerView
				.findViewById(R.id.tv_detect_underline);

		// Fetches the remote version text; the HMSG_DETECT_SUCCESS and HMSG_DETECT_FAIL cases both
		// dismiss the dialog shown here.
		tv_detect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mProgressDialog.show();
				HttpGetter getter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE_DETECT,
						HMSG_DETECT_SUCCESS, HMSG_DETECT_FAIL, 
						"http://www.shortvideo.example/smallvideo/version/version.txt");
				getter.get();
			}
		});
		
		
		tv_my_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(UserCenter.this, NewMsgListActivity.class);
				startActivity(it);
			}
		});

		iv_user_img = (ImageView) headerView.findViewById(R.id.iv_user);

		String userID = null;
		String userName = null;
		String poetUrl = null;
		Intent it = getIntent();
		// A non-null "uname" extra selects viewing another user; without it the activity shows the
		// logged-in account.
		if (it != null) {
			userName = it.getStringExtra("uname");
			if (userName != null) {
				userID = it.getStringExtra("uid");
				poetUrl = it.getStringExtra("uurl");
				

				mTvUsername.setText(userName);
				mWatchUser = true;

				mTvTitle.setText(userName);

				tv_settings_underline.setVisibility(View.GONE);
				tv_settings.setVisibility(View.GONE);

				tv_my_msg.setVisibility(View.GONE);
				tv_my_msg_underline.setVisibility(View.GONE);
				
				tv_detect.setVisibility(View.GONE);
				tv_detect_underline.setVisibility(View.GONE);

				mIvBack.setVisibility(View.VISIBLE);

				// The listener can only capture final locals, hence these copies.
				final String finalTalkTo = userID;
				final String finalName = userName;
				tv_send_msg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent it = new Intent(UserCenter.this,
								MsgListActivity.class);
						it.putExtra("talk_to", finalTalkTo);
						it.putExtra("name", finalName);
						startActivity(it);
					}
				});

				// check if login user is current user
				String savedUserId = mSp.getString("PN_USER_ID",
						"1");
				// Messaging yourself is hidden; note that a missing saved id counts as "1" here
				// too.
				if (savedUserId.equals(userID)) {
					tv_send_msg.setVisibility(View.GONE);
					tv_send_msg_underline.setVisibility(View.GONE);
				}
			} else {
				mTvTitle.setText("我");

				tv_send_msg.setVisibility(View.GONE);
				tv_send_msg_underline.setVisibility(View.GONE);

				tv_settings.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(UserCenter.this, Login.class);
						startActivity(it);
					}
				});
				LinearLayout layout_info = (LinearLayout) mHeaderView
						.findViewById(R.id.layout_user);
				layout_info.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent it = new Intent(UserCenter.this,
								ModifyUserInfo2.class);
						startActivity(it);
					}
				});
			}
		}

		// If "uname" is present but "uid" is missing, userID stays null and the saved id is used;
		// with nothing saved the result is "1".
		if (userID == null)
			mUserId = mSp.getString("PN_USER_ID", "1"); // default
																		// user
																		// id
																		// is
																		// 1
		else
			mUserId = userID;

		mTvUserId.setText("ID:" + mUserId);
		LinearLayout layoutShowAuthor = (LinearLayout)findViewById(R.id.layout_show_author);
		// The ShowAuthor entry is hidden below when the url is null or empty, so the click only
		// ever passes a non-empty url.
		final String furl = poetUrl;

		layoutShowAuthor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent it = new Intent(UserCenter.this, ShowAuthor.class);
				it.setType("text/plain");
				it.putExtra("url", furl);

				startActivity(it);
				
			}
		});
		
		if (poetUrl==null || poetUrl.length()==0)
			layoutShowAuthor.setVisibility(View.GONE);

		mLayoutHint.setVisibility(View.GONE);

		mPoemDatabaseHelper = DBHelper.getInstance(this);
		// Shows whatever videos are already stored for mUserId before the network refresh started
		// in onResume arrives.
		updateListViewRebuild();
		
		BitmapDownloader bd = new BitmapDownloader(mHandler, HMSG_DL_IMAGE_SUCCESS, HMSG_DL_IMAGE_FAIL);
		// A successful download posts HMSG_DL_IMAGE_SUCCESS, which reloads the avatar through
		// update_user_image.
		bd.doDownload(mUserId);
	}

	Bitmap imgBitmap;
	BitmapDrawable bd_Img;

	
	/**
	 * Loads the cached avatar from <external storage>/wcf/img/<mUserId>.jpg if present; otherwise
	 * shows the default image and starts a download, whose success message calls this method again
	 * to pick up the file.
	 */
	void update_user_image() {
		File dir = new File(Environment.getExternalStorageDirectory() + "/wcf/");
		if (!dir.exists()) {
			// The img subdirectory is only created in the same call that creates wcf.
			dir.mkdir();
			File dir1 = new File(Environment.getExternalStorageDirectory() + "/wcf/img/");
			if (!dir1.exists())
				dir1.mkdir();
		}

		File f = new File(Environment.getExternalStorageDirectory()
				+ "/wcf/img/" + mUserId + ".jpg");
		if (f.exists()) {
			Log.d(TAG, "===> exist");
			BitmapUtil bitmapUtil = new BitmapUtil(this);
			Bitmap b = bitmapUtil.decodeUriAsBitmap(Uri.fromFile(f));
			iv_user_img.setImageBitmap(b);
		} else {
			Log.d(TAG, "===> not exist");
			iv_user_img.setImageResource(R.drawable.ic_default);
			BitmapDownloader bd = new BitmapDownloader(mHandler, HMSG_DL_IMAGE_SUCCESS, HMSG_DL_IMAGE_FAIL);
			bd.doDownload(mUserId);
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// On the own-profile path, picks up any change to the saved name, id or password since the
		// activity was last shown.
		if (mWatchUser == false) {
			mUserName = mSp.getString("PN_USER_NAME", "游客");
			mTvUsername.setText(mUserName);
			String userId = mSp.getString("PN_USER_ID", "1");
			// The grid is rebuilt only when the id changed; for the same id, the network reply
			// below refreshes the existing cursor.
			if (!userId.equals(mUserId)) {
				// another account was logged in: list its videos
				mUserId = userId;
				updateListViewRebuild();
			}
			mTvUserId.setText("ID:" + mUserId);
			mUserPasswd = mSp.getString("PN_USER_PASSWD", "");
		}
		// The reply is parsed and stored in the HMSG_SUCCESS case, which then triggers the grid
		// refresh.
		HttpGetter getter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE,
				HMSG_SUCCESS, HMSG_FAIL, URL_GET_POEM_LIST + "?uid=" + mUserId);
		getter.get();

		// The cached sign is shown right away; the user-info reply can replace it and re-cache it.
		String sign = mSp.getString(BasicUtil.buildSignKey(mUserId), "");
		if (sign.length() == 0) {
			mTvUserSign.setVisibility(View.GONE);
		} else {
			mTvUserSign.setText(sign);
		}

		HttpGetter userInfoGetter = new HttpGetter(mHandler,
				HMSG_KEY_FOR_RESPONSE_USER_INFO, HMSG_GET_USER_INFO_SUCCESS,
				HMSG_GET_USER_INFO_FAIL, URL_GET_USER_INFO + "?userid="
						+ mUserId);
		userInfoGetter.get();
		
		this.update_user_image();

		// listen for download progress broadcasts
		IntentFilter filter = new IntentFilter();
		// These action names must match the ones the download service broadcasts; onReceive
		// compares them exactly.
		String[] actionList = { "ACTION_PROGRESS_CHANGED",
				"ACTION_DOWNLOAD_PAUSE", "ACTION_DOWNLOAD_START",
				"ACTION_DOWNLOAD_FINISH",
				"ACTION_DOWNLOAD_EXCEPTION_NO_NETWORK",
				"ACTION_DOWNLOAD_EXCEPTION_NO_STORAGE",
				"ACTION_DOWNLOAD_EXCEPTION_CONNECTION_EXCEPTION" };
		for (int i = 0; i < actionList.length; i++) {
			filter.addAction(actionList[i]);
		}
		// onResume runs many times, so the flag stops a second registration; the receiver stays
		// registered until onDestroy.
		if (!mReceiverRegistered) {
			registerReceiver(mBroadcastReceiver, filter);
			mReceiverRegistered = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mReleaseCursor.close();
		if (mReceiverRegistered) {
			unregisterReceiver(mBroadcastReceiver);
		}
		unBindService();
	}

	MyHandler mHandler;

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage, msg.what: " + msg.what);
			switch (msg.what) {
			// Parsing and database inserts run on a new thread, and the result is posted back as
			// HMSG_UPDATE_LIST_VIEW. That message is sent even after a JSONException, so rows
			// inserted before the error still appear. Example: with three items where the second
			// lacks "url", only the first is stored, and the refresh still happens.
			case HMSG_SUCCESS: {
				final String respData = msg.getData().getString(
						HMSG_KEY_FOR_RESPONSE);

				// parse json, insert into database
				Thread t = new Thread() {
					public void run() {
						try {
							JSONObject json = new JSONObject(respData);
							JSONArray arr = json.getJSONArray("video");
							int len = arr.length();

							if (len > 0) {
								for (int i = 0; i < len; i++) {
									Video v = new Video();
									JSONObject jb = arr.getJSONObject(i);

									v.mId = jb.getString("id");
									v.mUserId = jb.getString("user_id");
									v.mCategoryId = jb.getString("category_id");
									v.mTitle = jb.getString("title");
									v.mBody = jb.getString("body");
									v.mReplyNumber = jb.getString("reply_n");
									v.mLikeNumber = jb.getString("like_n");
									v.mThumbnailUrl = jb
											.getString("thumbnail_url");
									v.mUploadTime = jb.getString("create_time");
									v.mUploadUser = jb
											.getString("upload_user_name");
									v.mAlreadyLike = jb.getString("like_already");
									v.mUrl=jb.getString("url");

									// insertOrUpdateVideo lets a repeated response update rows in
									// place instead of duplicating them.
									DBHelper.getInstance(UserCenter.this)
											.insertOrUpdateVideo(v);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mHandler.sendEmptyMessage(HMSG_UPDATE_LIST_VIEW);
					}
				};
				t.start();
			}
				break;
			case HMSG_DETECT_FAIL:
				mProgressDialog.dismiss();
				Toast.makeText(UserCenter.this, "检测失败，请重试。", Toast.LENGTH_SHORT)
						.show();
				
				break;
			case HMSG_UPDATE_LIST_VIEW:
				// An empty grid gets a new cursor and adapter; otherwise the current cursor is
				// only requeried.
				if (mGridView.getCount() == 0)
					updateListViewRebuild();
				else
					updateListViewNoRebuild();
				break;
			case HMSG_GET_USER_INFO_SUCCESS: {
				String content = msg.getData().getString(
						HMSG_KEY_FOR_RESPONSE_USER_INFO);
				Log.d(TAG, ">>>>>>>>>content: " + content);

				// The sign is pulled out of the reply with MyXml.getValue; a null or empty sign
				// leaves the view and the cache unchanged.
				String sign = MyXml.getValue(content, "sign");
				if (sign != null && sign.length() > 0) {
					mTvUserSign.setText(sign);
					mTvUserSign.setVisibility(View.VISIBLE);
					// Stored per user, so the next onResume can show it before the network reply
					// arrives.
					mEditor.putString(BasicUtil.buildSignKey(mUserId), sign);
					mEditor.commit();
				}
			}
				break;
			case HMSG_DETECT_SUCCESS:
				mProgressDialog.dismiss();
				// Showing a dialog on an activity that is finishing would fail, so the reply is
				// ignored then.
				if (!UserCenter.this.isFinishing()) {
					String resp = msg.getData().getString(
							HMSG_KEY_FOR_RESPONSE_DETECT);
					Log.d(TAG, ">>>>>>>>>resp: " + resp);
					
					final String nvc = MyXml.getValue(resp, "version");

					if (nvc.length() > 0) {
						String vc = VersionHelper.getVersionCode(UserCenter.this)
								+ "";
						// The local version code is compared as a string, for example 12 becomes
						// "12". Any other non-empty remote value, higher or lower, offers the
						// download.
						if (vc.equals(nvc)) {
							Toast.makeText(UserCenter.this, "已经是最新版。",
									Toast.LENGTH_SHORT).show();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(UserCenter.this);
							builder.setMessage("检测到新版本，是否下载？");
							builder.setPositiveButton("下载",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											
											// The package URL is built from the remote version
											// string and handed to whichever app handles
											// ACTION_VIEW.
											Intent i = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("http://www.shortvideo.example/smallvideo/"
															+ "version/" + nvc
															+ ".apk"));
											startActivity(i);
										}
									});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int whichButton) {
										}
									});
							builder.show();

						}
					}
				}
				break;
			case HMSG_DL_IMAGE_SUCCESS:
				UserCenter.this.update_user_image();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reloads the rows of the current cursor in place, so the adapter and its cursor stay the
	 * same; used for progress ticks and after network inserts.
	 */
	void updateListViewNoRebuild() {
		mReleaseCursor.requery();
		mGridView.invalidate();
	}
	
	/**
	 * Removes the partial file whose path the adapter stored through mHelper; an empty path means
	 * nothing is recorded.
	 */
	void deleteDownloadingFile() {
		Log.d(TAG, "delete file");
		
		if (mDownloadingFile.length()>0) {
			File f = new File(mDownloadingFile);
			if (f.exists()) {
				f.delete();
			}
		}
	}
	
	/**
	 * Download state shared by the adapter (through mHelper) and the broadcast receiver; the
	 * activity only stores it.
	 */
	boolean mDownloading = false;
	String mDownloadingVID = "";//download vid
	String mDownloadingProgressInString = "";
	String mDownloadingFile = "";
	boolean mServiceBinded = false;
	boolean mReceiverRegistered = false;
	FileDownloadService mFileDownloadService2;
	/**
	 * A value of -1 means no progress sample has been taken yet for the speed calculation.
	 */
	long mLastDone = -1;
	long mLastDoneTime = -1;
	long mSpeed = 0;
	
	
	/**
	 * Gives VideoAdapter read and write access to this activity's download state, the bound
	 * service and the refresh methods, so a cell can start or clean up a download.
	 */
	VideoAdapter.Helper mHelper = new VideoAdapter.Helper() {
		
		@Override
		public void updateListViewNoRebuild() {
			UserCenter.this.updateListViewNoRebuild();
		}
		
		@Override
		public void setIsDownloading(boolean value) {
			mDownloading = value;
		}
		
		@Override
		public void setDownloadingVID(String vid) {
			mDownloadingVID = vid;
		}
		
		@Override
		public void setDownloadingProgressInString(String value) {
			mDownloadingProgressInString = value;
		}
		
		@Override
		public void setDownloadingFile(String file) {
			mDownloadingFile = file;
		}
		
		@Override
		public boolean isDownloading() {
			return mDownloading;
		}
		
		@Override
		public boolean getServiceBinded() {
			return mServiceBinded;
		}
		
		@Override
		public String getDownloadingVID() {
			return mDownloadingVID;
		}
		
		@Override
		public String getDownloadingProgressInString() {
			return mDownloadingProgressInString;
		}
		
		@Override
		public String getDownloadingFile() {
			return mDownloadingFile;
		}
		
		@Override
		public FileDownloadService getDownloadService() {
			return mFileDownloadService2;
		}
		
		@Override
		public void deleteDownloadingFile() {
			UserCenter.this.deleteDownloadingFile();
		}
	};

	
	

	// download service connection
	private ServiceConnection mConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "==> onServiceConnected");
			// The cast only succeeds for the binder returned by FileDownloadService.
			FileDownloadService.MyBinder binder = (FileDownloadService.MyBinder) service;
			mFileDownloadService2 = binder.getService();
			mServiceBinded = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Closes the previous cursor before replacing it, then builds a new adapter over the rows
	 * whose USER_ID equals mUserId.
	 */
	void updateListViewRebuild() {
		if (mReleaseCursor != null)
			mReleaseCursor.close();
		mReleaseCursor = DBHelper.getInstance(UserCenter.this)
				.getVideoCursor("USER_ID=" + DatabaseUtils.sqlEscapeString(String.valueOf(mUserId)));
		// The column names and view ids pair up by position (LIKE_NUMBER to tv_like_number and so
		// on), so both arrays must keep the same length and order.
		VideoAdapter gridAdapter = new VideoAdapter(
				UserCenter.this, R.layout.video_list_gridview_cell, mReleaseCursor,
				new String[] { "LIKE_NUMBER",
						"REPLY_NUMBER", "TITLE",
						"BODY",
						"CREATE_TIME",
						"USER_NAME" }, new int[] {
						R.id.tv_like_number, R.id.tv_reply_number,
						R.id.tv_title, R.id.tv_body,
						R.id.tv_upload_time, R.id.tv_uploader },
						mHelper);

		mGridView.setAdapter(gridAdapter);
	}

	private void bindService() {
		Intent intent = new Intent(getApplicationContext(),
				FileDownloadService.class);
		// The binding uses the application context, so unbinding must also go through
		// getApplicationContext with the same connection.
		getApplicationContext().bindService(intent, mConn, BIND_AUTO_CREATE);
		Log.d(TAG, "=====> bindService");
	}

	private void unBindService() {
		// mServiceBinded becomes true only in onServiceConnected, so nothing is unbound before the
		// connection has completed.
		if (mServiceBinded == true) {
			Log.d(TAG, "BindService-->unBind()");
			getApplicationContext().unbindService(mConn);
			mServiceBinded = false;
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "action: " + action);
			if (action.equals("ACTION_PROGRESS_CHANGED")) {
				int progress = intent.getIntExtra("progress", 0);
				long done = intent.getLongExtra("done", 0);
				long total = intent.getLongExtra("total", 0);

				// The first sample only records the byte count and time. Later samples update the
				// speed only once more than 3000 ms have passed, so the divisor is at least 3.
				// Example: 1000 bytes at the first sample and 501000 bytes 3500 ms later gives
				// second = 3 and a speed of 500000 / 3 = 166666 bytes per second.
				if (mLastDone == -1) {
					mLastDone = done;
					mLastDoneTime = System.currentTimeMillis();
				} else {
					long currentTime = System.currentTimeMillis();
					long timeOffset = currentTime - mLastDoneTime;
					if (timeOffset > 3000) {
						int second = (int) (timeOffset / 1000);
						mSpeed = (done - mLastDone) / second;

						mLastDone = done;
						mLastDoneTime = currentTime;
					}
				}

				String speedString = "";
				if (mSpeed > 0 && (done != total))
					speedString = SpeedUtil.bytes2kb(mSpeed) + "/s";

				// For example "42%  " followed by the done and total sizes from
				// SpeedUtil.bytes2kb; the adapter reads this string through mHelper when cells are
				// redrawn.
				mDownloadingProgressInString = progress + "%"
						+ "  " + SpeedUtil.bytes2kb(done) + "/"
						+ SpeedUtil.bytes2kb(total);
				updateListViewNoRebuild();
			} else if (action.equals("ACTION_DOWNLOAD_START")) {
			} else if (action.equals("ACTION_DOWNLOAD_FINISH")) {
				mDownloading = false;
				mGridView.invalidate();
				updateListViewNoRebuild();
				Toast.makeText(UserCenter.this, "下载完成", Toast.LENGTH_SHORT).show();
			} else if (action.equals("ACTION_DOWNLOAD_PAUSE")) {
				int progress = intent.getIntExtra("progress", 0);

				// A paused download is treated as failed: the flag is cleared, the grid is
				// refreshed and the partial file is removed.
				mDownloading = false;
				updateListViewNoRebuild();
				Toast.makeText(UserCenter.this, "下载出错，请重试", Toast.LENGTH_SHORT).show();
				
				deleteDownloadingFile();
			} else if (action.equals("ACTION_DOWNLOAD_EXCEPTION_NO_NETWORK")) {
				// Each download error action clears the downloading flag, redraws the grid, tells
				// the user and deletes the partial file, so the cell can offer a new download.
				mDownloading = false;
				mGridView.invalidate();
				Toast.makeText(UserCenter.this, "下载出错，请重试", Toast.LENGTH_SHORT).show();
				
				deleteDownloadingFile();
			} else if (action.equals("ACTION_DOWNLOAD_EXCEPTION_NO_STORAGE")) {
				mDownloading = false;
				mGridView.invalidate();
				Toast.makeText(UserCenter.this, "下载出错，请重试", Toast.LENGTH_SHORT).show();
				
				deleteDownloadingFile();
			} else if (action.equals("ACTION_DOWNLOAD_EXCEPTION_CONNECTION_EXCEPTION")) {
				mDownloading = false;
				mGridView.invalidate();
				Toast.makeText(UserCenter.this, "下载出错，请重试", Toast.LENGTH_SHORT).show();
				
				deleteDownloadingFile();
			}
		}

	};

}

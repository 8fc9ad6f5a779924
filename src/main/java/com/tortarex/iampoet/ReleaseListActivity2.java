/*
 * Shows video records cached in a local database, fetches them from a remote server page by page,
 * and lets the user download, play or share one video at a time through a bound
 * FileDownloadService. onResume either asks the server to generate a user account or requests the
 * first page; HttpGetter posts each reply to MyHandler, which parses the JSON on a worker thread
 * into DBHelper and then posts HMSG_UPDATE_LIST_VIEW so the cursor is requeried on the main
 * thread. MyAdapter rebuilds each row from the cursor plus the shared download fields
 * (mDownloading, mDownloadingVID, mDownloadingProgressInString), which the button listeners and
 * the broadcast receiver update before asking for a requery. mGettingData allows only one list
 * request at a time, and mDownloading allows only one download at a time.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tortarex.http.BitmapDownloader;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseListActivity2 extends Activity {
	private static final String TAG = "ReleaseListActivity";
	LinearLayout mLayoutBody, mLayoutHint;	
	/**
	 * Cursor over every video row from DBHelper.getVideoCursor(null), created in onCreate; the
	 * scroll listeners use its row count as the next start offset, so it must exist before any
	 * list callback fires. It is closed in onDestroy.
	 */
	Cursor mReleaseCursor = null;

	DBHelper mPoemDatabaseHelper;
	TextView mTvMyPoem, mTvTitle;
	PullToRefreshListView mPoemListView;
	/**
	 * Created on the main thread in onCreate, so HttpGetter and BitmapDownloader results and every
	 * posted Runnable run on the UI thread.
	 */
	MyHandler mHandler;

	String URL_GET_RELEASE_LIST = "http://www.videoapp.example/smallvideo/get_video.php";
	String URL_GENERATE_USER = "http://www.videoapp.example/smallvideo/generate_user.php";
	
	public static final String VERSION = "2";

	SharedPreferences mSp;
	SharedPreferences.Editor mEditor;
	String mUserName;

	/**
	 * Message codes for MyHandler's single switch; they must stay distinct or one reply would be
	 * handled as another.
	 */
	final static int HMSG_SUCCESS = 1;
	final static int HMSG_FAIL = 2;
	final static int HMSG_DOWNLOAD_IMAGE_SUCCESS = 32;
	final static int HMSG_DOWNLOAD_IMAGE_FAIL = 33;
	final static int HMSG_GENERATE_USER_SUCCESS = 10;
	final static int HMSG_GENERATE_USER_FAIL = 20;
	/**
	 * Page size; a first page request is start=0, end=15.
	 */
	final static int POEM_NUM_ONE_TIME = 15;
	final static int HMSG_UPDATE_LIST_VIEW = 1112;
	final static int HMSG_DOWNLOAD_IMAGE = 1122;

	/**
	 * Bundle keys under which HttpGetter is given the response body; MyHandler reads the body back
	 * with the same key.
	 */
	public final static String HMSG_KEY_FOR_RESPONSE = "HMSG_KEY_FOR_RESPONSE";
	public final static String HMSG_KEY_FOR_RESPONSE_GENERATE_USER = "HMSG_KEY_FOR_RESPONSE_GENERATE_USER";

	/**
	 * Set when the server reply contains ">empty<"; after that, reaching the last item no longer
	 * requests more rows, while pull-down refresh still works.
	 */
	boolean mLoadDataForFirstTime = true;
	boolean mAllDataGet = false;
	/**
	 * True while a list request is in flight and cleared by HMSG_SUCCESS or HMSG_FAIL;
	 * getReleaseList drops any call made in between without queuing it.
	 */
	boolean mGettingData = false;
	/**
	 * Marks a first back press; a Runnable clears it 2000 ms later.
	 */
	boolean mUserPressBackKey = false;
	BitmapDownloader mBitmapDownloader;

	/**
	 * Queue of image names for BitmapDownloader; the head entry is the one downloading, and a name
	 * already queued is not added again.
	 */
	ArrayList<String> mDownloadImageList;	
	
	boolean mServiceBinded = false;
	/**
	 * Casts the binder to FileDownloadService.MyBinder to reach the service; until this runs,
	 * mServiceBinded stays false and the download button only shows a wait message.
	 */
	private ServiceConnection mConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "==> onServiceConnected");
			FileDownloadService.MyBinder binder = (FileDownloadService.MyBinder) service;
			mFileDownloadService2 = binder.getService();
			mServiceBinded = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};	

	FileDownloadService mFileDownloadService2;
			
	/**
	 * Baseline for download speed: -1 means no progress sample yet, and mSpeed holds bytes per
	 * second measured over the last window of more than 3 seconds.
	 */
	long mLastDone = -1;
	long mLastDoneTime = -1;
	long mSpeed = 0;
	/**
	 * Shared download state read by MyAdapter.bindView: the flag disables every download button,
	 * the VID picks the row that shows progress, and the file path is what gets deleted on cancel
	 * or failure.
	 */
	boolean mDownloading = false;
	String mDownloadingVID = "";
	String mDownloadingProgressInString = "";		
	String mDownloadingFile = "";
		
	@Override
	public void onCreate(Bundle icicle) {
		// Android requires window features to be requested before content is set, so this must
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);
		setContentView(R.layout.release);
			
		Log.d(TAG, "onCreate");
		// Binding is asynchronous and uses the application context, so it is not tied to this
		// activity's context and is released in onDestroy.
		bindService();
				
		mDownloadImageList = new ArrayList<String>();
		
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mPoemListView = (PullToRefreshListView) findViewById(R.id.poem_list);
		initullToRefreshListView();

		mLayoutHint = (LinearLayout) findViewById(R.id.layout_hint);
		mLayoutBody = (LinearLayout) findViewById(R.id.layout_body);

		mTvMyPoem = (TextView) findViewById(R.id.tv_my_poem);
		mTvMyPoem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent it = new Intent(ReleaseListActivity2.this, UserCenter.class);
				startActivity(it);
			}
		});

		TextView tv_post_poem = (TextView) findViewById(R.id.tv_post_poem);
		tv_post_poem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent it = new Intent(ReleaseListActivity2.this, PoemEditor.class);
				startActivity(it);
			}
		});

		TextView tv_promote = (TextView) findViewById(R.id.tv_promote);
		tv_promote.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent it = new Intent(ReleaseListActivity2.this, Promote.class);
				startActivity(it);
			}
		});

		ImageView iv_more = (ImageView) findViewById(R.id.btn_more);
		iv_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent it = new Intent(ReleaseListActivity2.this, More.class);
				startActivity(it);				
			}
		});

		TextView tvChatRoom = (TextView) findViewById(R.id.tv_chat_room);

		tvChatRoom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {			
				Intent it = new Intent(ReleaseListActivity2.this, PoemActivity.class);
				startActivity(it);
			}
		});

		mHandler = new MyHandler();
		// BitmapDownloader reports each image back through mHandler with the success or fail code
		// passed here.
		mBitmapDownloader = new BitmapDownloader(mHandler, HMSG_DOWNLOAD_IMAGE_SUCCESS, HMSG_DOWNLOAD_IMAGE_FAIL);

		mSp = getSharedPreferences("PN", MODE_PRIVATE);
		mEditor = mSp.edit();
		mPoemDatabaseHelper = DBHelper.getInstance(this);
		// Builds the cursor and adapter before onResume triggers a network fetch, so cached rows
		// show at once.
		updateListViewRebuild();

		// Pings the active user counter 8 seconds after creation; the reply goes to mHandler with
		// codes -1, which match no case.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateActiveUserCountOnRemoteServer();
			}
		}, 8000);
	}

	/**
	 * Pull-to-refresh runs from the top only; paging is driven by the last-item listener instead.
	 * For example, with 30 cached rows it requests start=30, end=45.
	 */
	private void initullToRefreshListView() {
		mPoemListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPoemListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if (!mAllDataGet) {
					Log.d(TAG, "----======-----");
					int len = mReleaseCursor.getCount();
					getReleaseList(len, len + POEM_NUM_ONE_TIME);
				}
			}
		});
		
		mPoemListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A refresh asks again for rows 0 to 15; each returned row goes to
				// insertOrUpdateVideo, keyed by the row data.
				getReleaseList(0, POEM_NUM_ONE_TIME);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d(TAG, "here ----======-----");
				int len = mReleaseCursor.getCount();
				getReleaseList(len, POEM_NUM_ONE_TIME);
			}
		});

		// Header and footer labels are set twice; the later calls overwrite the earlier ones, so
		// the refreshing label shown is the one set last.
		ILoadingLayout startLabels = mPoemListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = mPoemListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示

		mPoemListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		mPoemListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示
		mPoemListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		mPoemListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		mPoemListView.getLoadingLayoutProxy(true, false).setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示
		mPoemListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在加载...");
	}

	/**
	 * The receiver is registered here and unregistered in onPause, so download broadcasts reach
	 * this screen only while it is in front.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// a download that ended while this screen was away sent its end to no receiver
		if (mDownloading && mServiceBinded && !mFileDownloadService2.isDownloadStarted()) {
			mDownloading = false;
			// Progress below 100 means the file on disk is partial, so it is removed before the
			// rows are rebound.
			if (mFileDownloadService2.getDownloadProgress() != 100)
				deleteDownloadingFile();
			updateListViewNoRebuild();
		}
		
		// An empty stored name means no account yet: the generate-user request runs first and its
		// handler then loads the first page; otherwise the page loads at once.
		mUserName = mSp.getString("PN_USER_NAME", "");

		if (mUserName.equals("")) {
			HttpGetter getter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE_GENERATE_USER,
					HMSG_GENERATE_USER_SUCCESS, HMSG_GENERATE_USER_FAIL, URL_GENERATE_USER + "?app_id=" + "100");
			getter.get();
		} else {
			getReleaseList(0, POEM_NUM_ONE_TIME);
			mLayoutHint.setVisibility(View.GONE);
		}

		// These action strings must match those broadcast by FileDownloadService and the strings
		// compared in mBroadcastReceiver.onReceive.
		String[] actionList = { "ACTION_PROGRESS_CHANGED", "ACTION_DOWNLOAD_PAUSE", "ACTION_DOWNLOAD_START",
				"ACTION_DOWNLOAD_FINISH", "ACTION_DOWNLOAD_EXCEPTION_NO_NETWORK",
				"ACTION_DOWNLOAD_EXCEPTION_NO_STORAGE", "ACTION_DOWNLOAD_EXCEPTION_CONNECTION_EXCEPTION", };

		IntentFilter filter = new IntentFilter();
		for (int i = 0; i < actionList.length; i++) {
			filter.addAction(actionList[i]);
		}

		registerReceiver(mBroadcastReceiver, filter);
	}

	void getReleaseList(int start, int end) {
		// The flag is set before the request so a second scroll or pull during the fetch is
		// ignored. Example: start=15, end=30 yields "?start=15&end=30&category_id=1".
		if (mGettingData == false) {
			mGettingData = true;
			Log.d(TAG, "start:" + start + "   end" + end);
			HttpGetter getter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE, HMSG_SUCCESS, HMSG_FAIL,
					URL_GET_RELEASE_LIST + "?start=" + start + "&end=" + end + "&category_id=1");
			getter.get();
		}
	}

	void updateActiveUserCountOnRemoteServer() {
		// The key "321" and codes -1 mean the reply is never read by any case in MyHandler.
		HttpGetter getter = new HttpGetter(mHandler, "321", -1, -1,  "http://www.videoapp.example/update_active_user_count.php?client=" + "android");
		getter.get();
	}
	
	/**
	 * Pulls each value from between an opening and closing tag by plain indexOf. If a start tag is
	 * missing, indexOf returns -1, so pos_start becomes tag length minus one (11 for
	 * "<error_code>"); the value is kept only when the end tag lies after that position. Only an
	 * error code of exactly "200" stores anything.
	 */
	void handle_generate_account_response(String response) {

		String tag_start = "<error_code>";
		String tag_end = "</error_code>";
		String error_code = "";
		int pos_start = response.indexOf(tag_start) + tag_start.length();
		int pos_end = response.indexOf(tag_end);
		if (pos_end > pos_start) {
			error_code = response.substring(pos_start, pos_end);
		}
		if (error_code.equals("200")) {
			String username = null;
			String user_id = null;
			String passwd = null;

			// user name
			tag_start = "<username>";
			tag_end = "</username>";
			pos_start = response.indexOf(tag_start) + tag_start.length();
			pos_end = response.indexOf(tag_end);

			if (pos_end > pos_start) {
				username = response.substring(pos_start, pos_end);
			}

			// user id
			tag_start = "<user_id>";
			tag_end = "</user_id>";

			pos_start = response.indexOf(tag_start) + tag_start.length();
			pos_end = response.indexOf(tag_end);

			if (pos_end > pos_start) {
				user_id = response.substring(pos_start, pos_end);
			}

			// passwd
			tag_start = "<password>";
			tag_end = "</password>";
			pos_start = response.indexOf(tag_start) + tag_start.length();
			pos_end = response.indexOf(tag_end);

			if (pos_end > pos_start) {
				passwd = response.substring(pos_start, pos_end);
			}

			// The account is saved only when both name and id are non-empty; the password is
			// stored even if it was not found. commit writes synchronously on the main thread.
			if (username != null && user_id != null && username.length() > 0 && user_id.length() > 0) {
				mEditor.putString("PN_USER_NAME", username);
				mEditor.putString("PN_USER_ID", user_id);
				mEditor.putString("PN_USER_PASSWD", passwd);
				mEditor.commit();
			}
		}
	}

	/**
	 * Closes the cursor and the database helper, then unbinds; the helper is a shared instance
	 * from DBHelper.getInstance.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mReleaseCursor != null) {
			mReleaseCursor.close();
		}
		
		if (mPoemDatabaseHelper != null) {
			mPoemDatabaseHelper.close();
		}

		unBindService();

	}

	// 刷新列表，不会重新创建List，这样效率高一点
	void updateListViewNoRebuild() {
		// Reruns the cursor's query in place so the adapter rebinds the visible rows through
		// bindView; called after database inserts, image downloads and every progress broadcast.
		mReleaseCursor.requery();
		mPoemListView.invalidate();
	}

	// 重新刷新列表
	void updateListViewRebuild() {
		// cursor.requery() 当前的cousor是有效的，重新查询是用新的传入的参数。
		// 重新new一个cursor对象，然后把adapter的changeCursor（）为这个新的对象。
		// 两个的区别是在数据集发生了比较大的改变的时候，比如由删除了大量数据，或者由其它的页面跳过来的。
		// 用第一个没有第二个效率好。
		mReleaseCursor = DBHelper.getInstance(this).getVideoCursor(null);
		// The from and to arrays pair by position: LIKE_NUMBER fills tv_like_number, REPLY_NUMBER
		// fills tv_reply_number, and so on through USER_NAME to tv_uploader.
		MyAdapter listAdapter = new MyAdapter(this, R.layout.video_list_cell, mReleaseCursor, new String[] { "LIKE_NUMBER",
				"REPLY_NUMBER", "TITLE", "BODY", "CREATE_TIME", "USER_NAME" }, new int[] {
				R.id.tv_like_number, R.id.tv_reply_number, R.id.tv_title, R.id.tv_body, R.id.tv_upload_time, R.id.tv_uploader });
		mPoemListView.setAdapter(listAdapter);
	}
	/**
	 * Back needs two presses within 2 seconds to finish: the first shows a hint and sets the flag,
	 * and a second press before the Runnable clears it calls finish. Other keys return false so
	 * default handling still applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ifCausedEvent = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) { // 是否是返回事件

			if (mUserPressBackKey == false) {
				Toast.makeText(ReleaseListActivity2.this, R.string.str_quit_hint, Toast.LENGTH_SHORT).show();
				mUserPressBackKey = true;

				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mUserPressBackKey = false;
					}
				}, 2000);

			} else {
				finish();
			}

		} else {
			ifCausedEvent = false;
		}

		return ifCausedEvent;
	}

	/**
	 * Runs on the main thread and turns every asynchronous result (list fetch, account creation,
	 * image downloads) into UI and database updates.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage, msg.what: " + msg.what);
			switch (msg.what) {
			// The guard is cleared first so new requests are allowed again even if parsing fails
			// below.
			case HMSG_SUCCESS: 
				mGettingData = false;
				String respData = msg.getData().getString(HMSG_KEY_FOR_RESPONSE);
				// The ">empty<" marker means the server has no more rows; paging stops and the
				// refresh indicator is closed at once.
				if (respData.contains(">empty<")) {
					Log.d(TAG, "mAllDataGet == ++" + mPoemListView.isRefreshing());
					mAllDataGet = true;
					mPoemListView.onRefreshComplete();
					mPoemListView.invalidate();
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
						}
					}, 1000);
				}

				// Parsing and database writes run off the UI thread; respData is captured by the
				// thread, which does not touch views and instead posts HMSG_UPDATE_LIST_VIEW.
				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							// Expects an object with a "video" array; getString throws on a
							// missing key, which stops the loop, while rows already written stay
							// in the database.
							JSONArray arr = new JSONObject(respData).getJSONArray("video");
							int len = arr.length();

							if (len > 0) {
								for (int i = 0; i < len; i++) {
									Video v = new Video();
									JSONObject jb = arr.getJSONObject(i);

									v.mId = jb.getString("id");
									v.mUserId = jb.getString("user_id");
									v.mTitle = jb.getString("title");
									v.mBody = jb.getString("body");
									v.mReplyNumber = jb.getString("reply_n");
									v.mLikeNumber = jb.getString("like_n");
									v.mThumbnailUrl = jb.getString("thumbnail_url");
									v.mUploadTime = jb.getString("create_time");
									v.mUploadUser = jb.getString("upload_user_name");
									v.mUrl = jb.getString("url");

									DBHelper.getInstance(ReleaseListActivity2.this).insertOrUpdateVideo(v);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Sent even after a JSONException, so the list refresh and the end of the
						// refresh indicator always follow a successful reply.
						mHandler.sendEmptyMessage(HMSG_UPDATE_LIST_VIEW);
					}
				};

				t.start();
				break;

			case HMSG_UPDATE_LIST_VIEW: // after update db data, then do this job
				updateListViewNoRebuild();
				mLayoutHint.setVisibility(View.GONE);
				mTvTitle.setText(R.string.app_name);
				mPoemListView.onRefreshComplete();
				break;


			case HMSG_FAIL: 
			
				mGettingData = false;
				mPoemListView.onRefreshComplete();
				mLayoutHint.setVisibility(View.GONE);
				Toast.makeText(ReleaseListActivity2.this, R.string.str_loading_fail, Toast.LENGTH_SHORT).show();
				mTvTitle.setText(R.string.app_name);

				break;

			// The first page is requested whether or not an account was actually saved.
			case HMSG_GENERATE_USER_SUCCESS:
				String resp = msg.getData().getString(HMSG_KEY_FOR_RESPONSE_GENERATE_USER);
				handle_generate_account_response(resp);
				getReleaseList(0, POEM_NUM_ONE_TIME);

				break;

			// Account creation failure still loads the list, so the screen does not stay empty.
			case HMSG_GENERATE_USER_FAIL: 
				mLayoutHint.setVisibility(View.GONE);
				Toast.makeText(ReleaseListActivity2.this, R.string.str_loading_fail, Toast.LENGTH_SHORT).show();
				getReleaseList(0, POEM_NUM_ONE_TIME);
				mTvTitle.setText(R.string.app_name);

				break;
				
			// A new download starts only when the queue grows to one entry, meaning nothing is in
			// flight; later entries start from the success or fail cases. Example: add a (size 1,
			// start a), add b (size 2, wait); success of a removes a and starts b.
			case HMSG_DOWNLOAD_IMAGE:
				String image_name = (String)msg.obj;
				
				if (mDownloadImageList.contains(image_name)) {
					Log.d(TAG, "==>> do nothing");
				} else {
					
					mDownloadImageList.add(image_name);
					Log.d(TAG, "==>> add " + image_name);
					if (mDownloadImageList.size() == 1) {
						mBitmapDownloader.doDownload(mDownloadImageList.get(0)); // 都要启动第一个图片，别的图片会在success 中做
						Log.d(TAG,  "==>> download " +  image_name);
					}
					
				}
				break;
				
			// The finished image is removed from the queue, the rows are rebound to show it, and
			// the next queued name, if any, starts.
			case HMSG_DOWNLOAD_IMAGE_SUCCESS:
				image_name = (String)msg.obj;
				mDownloadImageList.remove(image_name);
			
				Log.d(TAG, "==>> success " + image_name);
				updateListViewNoRebuild();
				
				if (mDownloadImageList.size() > 0)  {
					mBitmapDownloader.doDownload(mDownloadImageList.get(0));
				}
				break;
				
			// A failed image is dropped without retry and the queue moves to the next entry.
			case HMSG_DOWNLOAD_IMAGE_FAIL:
				image_name = (String)msg.obj;
				mDownloadImageList.remove(image_name);
				
				Log.d(TAG, "==>> fail " + image_name);
				if (mDownloadImageList.size() > 0)  {
					mBitmapDownloader.doDownload(mDownloadImageList.get(0));
				}
				break;
				
			
			default:
				break;	
			}
		}
	}

	/**
	 * Pairs with registerReceiver in onResume; broadcasts sent while paused are lost, and onResume
	 * handles that case.
	 */
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);
	}
	
	
	private void bindService() {
		Intent intent = new Intent(getApplicationContext(), FileDownloadService.class);
		// BIND_AUTO_CREATE starts the service if it is not already running.
		getApplicationContext().bindService(intent, mConn, Context.BIND_AUTO_CREATE);
		Log.d(TAG, "=====> bindService");
	}
	
	/**
	 * Unbinds only when connected, because unbinding a connection that is not bound throws
	 * IllegalArgumentException.
	 */
	private void unBindService() {
		if (mServiceBinded) {
			Log.d(TAG, "BindService-->unBind()");
		   getApplicationContext().unbindService(mConn);
		   mServiceBinded = false;		 
		}
	}
	
	/**
	 * Builds the local path from external storage, the video id and the extension after the last
	 * "." in the url. Example: vid "42", url "v/a.mp4" gives <root>/42.mp4. The file is returned
	 * only if its canonical path lies under the storage root; otherwise, or on IOException, the
	 * result is null.
	 */
	private File getVideoFile(String vid, String url) {
		File base = Environment.getExternalStorageDirectory();
		File f = new File(base + "/" + vid + url.substring(url.lastIndexOf(".")));
		try {
			String basePath = base.getCanonicalPath();
			if (f.getCanonicalPath().startsWith(basePath + File.separator)) {
				return f;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Removes the partial file of the current or last download; an empty path means nothing has
	 * been downloaded yet, so nothing is touched.
	 */
	void deleteDownloadingFile() {
		Log.d(TAG, "delete file");
		if (mDownloadingFile.length() > 0) {
			File f = new File(mDownloadingFile);
			if (f.exists()) {
				f.delete();
			}
		}
	}

	/**
	 * The superclass fills the text columns from the from/to mapping; this override adds the
	 * thumbnail and the download, play, share and cancel controls.
	 */
	class MyAdapter extends SimpleCursorAdapter {

		public final static String TAG = "MyAdapter";

		public MyAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);

		}

		/**
		 * Prepended to both the thumbnail and the video url read from the database.
		 */
		public static final String PREFIX = "http://www.videoapp.example/smallvideo/dp/guest/image/" ;

		@Override
		public void bindView(View view, Context arg1, Cursor cursor) {
			super.bindView(view, arg1, cursor);

			// ImageLoader loads the thumbnail into the row image using the shared options in
			// Cst.mUILOptions.
			final int turlIdx = cursor.getColumnIndex("THUMBNAIL_URL");
			String turl = cursor.getString(turlIdx);
			ImageView iv = (ImageView) view.findViewById(R.id.iv_video);
			ImageLoader.getInstance().displayImage(PREFIX + turl, iv, Cst.mUILOptions);
	
			final int key_url_index = cursor.getColumnIndex("URL");
			final String url = cursor.getString(key_url_index);
			final int key_vid = cursor.getColumnIndex("VIDEO_ID");
			final String vid = cursor.getString(key_vid);
			
			Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			Button btn_download = (Button) view.findViewById(R.id.btn_download);
			Button btn_share = (Button) view.findViewById(R.id.btn_share);
			Button btn_play = (Button) view.findViewById(R.id.btn_play);
			final ProgressBar pb = (ProgressBar) view.findViewById(R.id.pb1);
			final TextView tv_progress = (TextView) view.findViewById(R.id.tv_progress);

			// Whether the file exists decides the row mode: if present, play and share show; if
			// not, download and progress show.
			File f = getVideoFile(vid, url);
			
			pb.setVisibility(View.GONE);
			if (f != null && f.exists()) {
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

			// disable download button while some video is downloading
			if (mDownloading) {
				// Only one download may run, so every row's download button is disabled while any
				// download is active.
				btn_download.setEnabled(false);
			} else {
				btn_download.setEnabled(true);
			}
			
			Log.d(TAG, "mDownloading:" + mDownloading);
			Log.d(TAG, "mDownloadingVID:" + mDownloadingVID);
			Log.d(TAG, "vid:" + vid);
			Log.d(TAG, "mDownloadingProgressInString:" + mDownloadingProgressInString);
			// Only the row whose vid matches the active download and has progress text shows
			// progress and cancel. Row views are reused, so both branches reset every control they
			// touch.
			if (mDownloading &&  mDownloadingVID.equals(vid) &&  mDownloadingProgressInString.length() > 0) {
				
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

			// Listeners are set again on every bind so they capture this row's vid and url; the
			// file is looked up again at click time.
			btn_play.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					File f = getVideoFile(vid, url);
					if (f == null) {
						return;
					}
					Log.d(TAG, "path:" + f.getAbsolutePath());
					Util.openFile(ReleaseListActivity2.this, f);
	
				}

			});

			// Shares the file through ACTION_SEND with a file Uri and a MIME type from
			// Util.getMIMEType, shown in a chooser titled with this activity's title.
			btn_share.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					File f = getVideoFile(vid, url);
					if (f == null) {
						return;
					}
					Log.d(TAG, "path:" + f.getAbsolutePath());
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType(Util.getMIMEType(f));
					intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
					Uri uri = Uri.fromFile(f);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(intent, getTitle()));
				}

			});

			
			btn_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The flag is cleared before the requery so every row's download button comes
					// back enabled; then the partial file is removed.
					mFileDownloadService2.cancelDownload();
					mDownloading = false;

					updateListViewNoRebuild();
					deleteDownloadingFile();
				}

			});
		
			btn_download.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				
					// Until onServiceConnected runs there is no service to report progress, so the
					// user is asked to wait.
					if (!mServiceBinded) {
						Toast.makeText(ReleaseListActivity2.this, "Wait a moment", Toast.LENGTH_LONG).show();
					} else {
						File target = getVideoFile(vid, url);
						if (target == null) {
							Toast.makeText(ReleaseListActivity2.this, R.string.str_loading_fail, Toast.LENGTH_SHORT).show();
							return;
						}
						// The state is set before the requery so this row shows the preparing text
						// and cancel, and every download button disables before the service
						// starts.
						mDownloading = true;
						mDownloadingVID = vid;		
						mDownloadingFile = target.getPath();
						Log.d(TAG, "url:" + url);
						mDownloadingProgressInString = "正在准备下载...";
						tv_progress.setText("正在准备下载...") ;
						tv_progress.setVisibility(View.VISIBLE) ;
						
						updateListViewNoRebuild();
							
						// The service gets the full url (PREFIX plus the stored url) and the
						// target path; these extra keys must match what FileDownloadService reads.
						Intent intent = new Intent(ReleaseListActivity2.this, FileDownloadService.class);
						intent.putExtra("INTENT_EXTRA_DATA_KEY_URL", PREFIX + url);
						intent.putExtra("INTENT_EXTRA_DATA_KEY_PATH", target.getPath());
						startService(intent);
					}
				}
			});
		}
	}
	
	// receives download progress and state broadcasts
		private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

			// Turns the service's broadcasts into the progress text and download state that
			// bindView reads, then rebinds the rows.
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.d(TAG, "action: " + action);
				if (action.equals("ACTION_PROGRESS_CHANGED")) {
					int progress = intent.getIntExtra("progress", 0);
					long done = intent.getLongExtra("done", 0);
					long total = intent.getLongExtra("total", 0);

					// The first progress event only records a baseline. Later, once more than 3000
					// ms have passed, speed is bytes gained divided by whole seconds: 700000 bytes
					// over 3500 ms gives 700000 / 3 = 233333 bytes/s. Requiring more than 3000 ms
					// keeps the divisor at 3 or more.
					if (mLastDone == -1) {
						mLastDone = done;
						mLastDoneTime = System.currentTimeMillis();
					} else {
						long currentTime = System.currentTimeMillis();
						long timeOffset = currentTime - mLastDoneTime;
						if (timeOffset > 3000) {
							int second = (int) (timeOffset /1000L);
							mSpeed =  (done - mLastDone) / second;
							mLastDone = done;
							mLastDoneTime = currentTime;
						}
					}

					// "0kb/s" shows until a speed has been measured, and also once done equals
					// total.
					String speedInString = "0kb/s";
					if (mSpeed > 0 && done != total) {
						speedInString = SpeedUtil.bytes2kb(mSpeed) + "/s";
					}

					// Example shape: "45%  <done>/<total>  <speed>/s", with sizes formatted by
					// SpeedUtil.bytes2kb.
					mDownloadingProgressInString = progress + "%" + "  " + SpeedUtil.bytes2kb(done) + "/"
							+ SpeedUtil.bytes2kb(total) + "  " + speedInString;
					updateListViewNoRebuild();
					
				} else if (action.equals("ACTION_DOWNLOAD_START")) {
					
				} else if (action.equals("ACTION_DOWNLOAD_FINISH")) {
					
					// After the flag clears, the requery rebinds the row; the file now exists, so
					// play and share appear.
					mDownloading = false;
					mPoemListView.invalidate();
					updateListViewNoRebuild();
					Toast.makeText(ReleaseListActivity2.this, "下载完成", Toast.LENGTH_SHORT).show();
					
				} else if (action.equals("ACTION_DOWNLOAD_PAUSE")) {
					
					// A pause is treated as a failure: the flag clears and the partial file is
					// deleted.
					int progress = intent.getIntExtra("progress", 0);
					
					mDownloading = false;
					updateListViewNoRebuild();
					Toast.makeText(ReleaseListActivity2.this, "下载出错，请重试", Toast.LENGTH_SHORT).show();
					deleteDownloadingFile();
					
				} else if (action.equals("ACTION_DOWNLOAD_EXCEPTION_NO_NETWORK")) {
					
					// Each error action clears the flag, shows a retry message, deletes the
					// partial file and rebinds the rows.
					mDownloading = false;
					mPoemListView.invalidate();
					
					Toast.makeText(ReleaseListActivity2.this, "下载出错，请重试", Toast.LENGTH_SHORT).show();
					deleteDownloadingFile();
					updateListViewNoRebuild();
					
				} else if (action.equals("ACTION_DOWNLOAD_EXCEPTION_NO_STORAGE")) {
					
					mDownloading = false;
					mPoemListView.invalidate();
					Toast.makeText(ReleaseListActivity2.this, "下载出错，请重试", Toast.LENGTH_SHORT).show();
					deleteDownloadingFile();
					updateListViewNoRebuild();
					
					
				} else if (action.equals("ACTION_DOWNLOAD_EXCEPTION_CONNECTION_EXCEPTION")) {
					
					mDownloading = false;
					mPoemListView.invalidate();
					Toast.makeText(ReleaseListActivity2.this, "下载出错，请重试", Toast.LENGTH_SHORT).show();
					deleteDownloadingFile();
					updateListViewNoRebuild();
					
				}
			}
		};

	
}

/*
 * Shows either the poems of one release or the poet list, cached in the local database and paged
 * from the server in chunks. A request from getPoemList goes out through HttpGetter, and MyHandler
 * receives the XML reply. It parses the XML into the database on a worker thread, then posts
 * HMSG_UPDATE_LIST_VIEW back to itself so that the cursor is requeried on the UI thread. The
 * pull-to-refresh gestures drive paging. The same handler also runs a one-at-a-time queue of
 * avatar downloads that list cells request with HMSG_DOWNLOAD_IMAGE.
 */
package com.tortarex.iampoet;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tortarex.http.BitmapDownloader;
import com.tortarex.http.HttpGetter;
import com.tortarex.iampoet.adapter.PoemListAdapter;
import com.tortarex.iampoet.adapter.PoetListAdapter;
import com.tortarex.iampoet.db.Data;
import com.wz.wechatfilemanager.R;
import com.wz.wechatfilemanager.db.DBHelper;

import java.util.ArrayList;
import java.util.Random;

public class PoemListActivity2 extends Activity {
	private static final String TAG = "PoemListActivity2";
	ImageView mIvBack;
	TextView mTvTitle;
	MyHandler mHandler;
	Cursor mPoemCursor = null;
	DBHelper mPoemDatabaseHelper;
	
	PullToRefreshListView mPoemListView;
	LinearLayout mLayoutHint, mLayoutBody;
	String URL_GET_POEM_LIST = "http://www.poetry-site.example/get_poem_list_by_rid.php";
	String URL_GET_POET_LIST = "http://www.poetry-site.example/get_poet_list.php";
	
	/**
	 * Which list is shown. -1 and 0 get their own queries and titles, RID_POET_LIST selects poets,
	 * and any other value is a numbered release.
	 */
	long mReleaseId;
	long mPoemNum;
	/**
	 * Page size for server requests. It is also the fallback for mPoemNum.
	 */
	static final int POEM_NUM_ONE_TIME = 15;
	SharedPreferences mSp;
	SharedPreferences.Editor mEditor;
	
	public static final String HMSG_KEY_FOR_RESPONSE = "HMSG_KEY_FOR_RESPONSE";
	static final int HMSG_SUCCESS = 1;
	static final int HMSG_FAIL = 2;
	static final int HMSG_GET_POET_SUCCESS = 11;
	static final int HMSG_GET_POET_FAIL = 21;
	static final int HMSG_UPDATE_LIST_VIEW = 1112;
	
	public static final String RELEASE_ID = "RELEASE_ID";
	public static final String RELEASE_POEM_NUM = "RELEASE_POEM_NUM";
	static final int RID_POET_LIST = -2;

	public static final int HMSG_DOWNLOAD_IMAGE = 31;
	static final int HMSG_DOWNLOAD_IMAGE_SUCCESS = 32;
	static final int HMSG_DOWNLOAD_IMAGE_FAIL = 33;
	/**
	 * Pending avatar uids, where only the head entry is being downloaded at any time. Duplicates
	 * are never added.
	 */
	ArrayList<String> mDownloadImageList;
	BitmapDownloader mBitmapDownloader;
	
	int mAdsHintRes[] = {R.string.str_ads_hint1, R.string.str_ads_hint2, R.string.str_ads_hint3, R.string.str_ads_hint4, R.string.str_ads_hint5,
			             R.string.str_ads_hint6, R.string.str_ads_hint7, R.string.str_ads_hint8, R.string.str_ads_hint9, R.string.str_ads_hint10,
			             R.string.str_ads_hint11, R.string.str_ads_hint12, R.string.str_ads_hint13, R.string.str_ads_hint14, R.string.str_ads_hint15,
			             R.string.str_ads_hint16, R.string.str_ads_hint17, R.string.str_ads_hint18, R.string.str_ads_hint19, R.string.str_ads_hint20
	};
	TextView mAdsHint;
	
	/**
	 * Stays true until the first reply is parsed, so that cached rows are cleared only once and
	 * later pages append to them.
	 */
	boolean mLoadDataForFirstTime = true;
	/**
	 * Set when the user pulls up for the next page.
	 */
	boolean mWaitPullUpResult = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poem_list);
		Log.d(TAG, "onCreate");

		// Without a release id extra the activity returns before any view or field is set up.
		mReleaseId = getIntent().getLongExtra(RELEASE_ID, -10086);
		if (mReleaseId == -10086) {
			return;
		}
		// A missing count defaults to one page. It only limits the -1 query in
		// updateListViewRebuild.
		mPoemNum = getIntent().getLongExtra(RELEASE_POEM_NUM, -10086);
		if (mPoemNum == -10086) {
			mPoemNum = POEM_NUM_ONE_TIME;
		}
		mDownloadImageList = new ArrayList<String>();

		mPoemListView = (PullToRefreshListView) findViewById(R.id.poem_list);
		initullToRefreshListView();
		
		mLayoutHint = (LinearLayout) findViewById(R.id.layout_hint);
		mAdsHint = (TextView) findViewById(R.id.tv_ads_hint);
		mLayoutBody = (LinearLayout) findViewById(R.id.layout_body);
		mIvBack = (ImageView) findViewById(R.id.btn_back);
		mIvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		updateTitleByReleaseId();
		// Created on the UI thread in onCreate, so the handler's messages, including those posted
		// from parser threads, run on the UI thread.
		mHandler = new MyHandler();
		mBitmapDownloader = new BitmapDownloader(mHandler, HMSG_DOWNLOAD_IMAGE_SUCCESS, HMSG_DOWNLOAD_IMAGE_FAIL);
		mSp  =   this .getSharedPreferences(Prefs.PN, MODE_PRIVATE);
		mEditor = mSp.edit();
		mPoemDatabaseHelper = DBHelper.getInstance(this);
		
		getLayoutInflater().inflate(R.layout.admob_adview_320_50_test_4, null);
		
		// Picks one of the twenty hint strings, seeded from the clock, so the hint differs between
		// visits.
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		int adsIndex = random.nextInt(mAdsHintRes.length);
		mAdsHint.setText(mAdsHintRes[adsIndex]);
		
		// The list is first built from whatever the database already holds. onResume then fetches
		// fresh data from the server.
		if (mReleaseId == RID_POET_LIST) {
			updateListViewRebuildForPoet();
		} else {
			updateListViewRebuild();
		}
	}

	private void initullToRefreshListView() {
		// The -1, 0 and poet lists accept both gestures. A numbered release only refreshes from
		// the top, so it never pages further.
		mPoemListView.setMode(PullToRefreshBase.Mode.BOTH);

		if (mReleaseId == -1) {
			mPoemListView.setMode(PullToRefreshBase.Mode.BOTH);
		} else if (mReleaseId == 0) {
			mPoemListView.setMode(PullToRefreshBase.Mode.BOTH);
		} else if (mReleaseId == RID_POET_LIST) {
			mPoemListView.setMode(PullToRefreshBase.Mode.BOTH);
		} else {
			mPoemListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}

		// Set a listener to be invoked when the list should be refreshed.
		mPoemListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pulling down re-fetches the first page, rows 0 to 15.
				getPoemList(0, POEM_NUM_ONE_TIME);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				mWaitPullUpResult = true;
				// The next page starts after the rows already shown. With 15 rows in the cursor,
				// the request asks for start=15 and end=30.
				int cnt = mPoemCursor.getCount();
				getPoemList(cnt, cnt + POEM_NUM_ONE_TIME);
			}
		});

		// Labels for the top and bottom loading indicators. The calls below set the same proxies
		// again, and their refreshing label is the one that remains.
		ILoadingLayout pullStartLabels = mPoemListView.getLoadingLayoutProxy(true, false);
		pullStartLabels.setPullLabel("下拉刷新...");
		pullStartLabels.setRefreshingLabel("正在载入...");
		pullStartLabels.setReleaseLabel("放开刷新...");

		ILoadingLayout pullEndLabels = mPoemListView.getLoadingLayoutProxy(false, true);
		pullEndLabels.setPullLabel("上拉刷新...");
		pullEndLabels.setRefreshingLabel("正在载入...");
		pullEndLabels.setReleaseLabel("放开刷新...");

		mPoemListView.getLoadingLayoutProxy(false, true).setPullLabel(
				"上拉刷新...");
		mPoemListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"放开刷新...");
		mPoemListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				"正在加载...");
		mPoemListView.getLoadingLayoutProxy(true, false).setPullLabel(
				"下拉刷新...");
		mPoemListView.getLoadingLayoutProxy(true, false).setReleaseLabel(
				"放开刷新...");
		mPoemListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				"正在加载...");// 改变提示下拉刷新信息
	}

	/**
	 * Restores the header after onResume replaced it with the loading text. Fixed titles cover -1,
	 * 0 and the poet list, and any other id is put into the title, so id 5 shows a title
	 * containing 5.
	 */
	void updateTitleByReleaseId() {
		if (mReleaseId == -1) {
			mTvTitle.setText("热门诗篇");
		} else if (mReleaseId == 0) {
			mTvTitle.setText("创作交流");
		} else if (mReleaseId == RID_POET_LIST) {
			mTvTitle.setText("才子佳人");
		} else {
			mTvTitle.setText("第" + mReleaseId + "期");
		}
	}

	/**
	 * Builds a GET request for rows start to end. Poets and poems use different URLs and different
	 * success and failure codes, so MyHandler knows which parser to run.
	 */
	void getPoemList(int start, int end) {
		if (mReleaseId == RID_POET_LIST) {
			StringBuilder poetUrl = new StringBuilder(URL_GET_POET_LIST)
														.append("?")
					 									.append("&start=")
					 									.append(start)
					 									.append("&end=")
					 									.append(end);
			HttpGetter poetListHttpGetter = new HttpGetter(mHandler,
					HMSG_KEY_FOR_RESPONSE, HMSG_GET_POET_SUCCESS, HMSG_GET_POET_FAIL,
					poetUrl.toString());
			poetListHttpGetter.get();
		} else {
			// For example, rid 3 with rows 0 to 15 appends "?rid=3&start=0&end=15".
			StringBuilder poemUrl = new StringBuilder(URL_GET_POEM_LIST)
														.append("?rid=")
					 									.append(mReleaseId)
					 									.append("&start=")
					 									.append(start)
					 									.append("&end=")
					 									.append(end);
			HttpGetter poemListHttpGetter = new HttpGetter(mHandler,
					HMSG_KEY_FOR_RESPONSE, HMSG_SUCCESS, HMSG_FAIL,
					poemUrl.toString());
			poemListHttpGetter.get();
		}
	}

	@Override
	public void onResume() {
		// Shows the loading text in the header until a reply arrives, and fetches the first page
		// each time the activity comes to the front.
		super.onResume();
		mTvTitle.setText(R.string.str_loading);
		getPoemList(0, POEM_NUM_ONE_TIME);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mPoemCursor.close();
	}

	void updateListViewNoRebuild() {
		// Reloads the same cursor in place, so the adapter picks up rows added by the parser
		// threads without being rebuilt.
		mPoemCursor.requery();
		
		mPoemListView.invalidate();
	}

	void updateListViewRebuildForPoet() {
		// Maps the columns "ln", "na", "pn" and "ps" to the poet cell's views. The adapter also
		// gets mHandler, which it can use to request avatar downloads.
		mPoemCursor = mPoemDatabaseHelper.getPoetCursor();
		PoetListAdapter poetListAdapter = new PoetListAdapter(
				this, R.layout.poet_list_cell, mPoemCursor,
				new String[] { "ln", "na", "pn", "ps" },
				new int[] { R.id.tv_like_number, R.id.tv_username, R.id.tv_poem_number, R.id.tv_sign }, mHandler);
		mPoemListView.setAdapter(poetListAdapter);
		// The hint layout is hidden once there are cached rows to show. Otherwise it stays until
		// the first server reply.
		if (mPoemCursor.getCount() != 0) {
			mLayoutHint.setVisibility(View.GONE);
		}
	}

	void updateListViewRebuild() {
		// The -1 list orders by likes and limits to mPoemNum rows. With mPoemNum 15, the order
		// clause becomes "like_n DESC limit 0, 15".
		if (mReleaseId == -1) {
			mPoemCursor = mPoemDatabaseHelper.getPoemCursor(null, "like_n DESC limit 0, " + mPoemNum);			
		} else if (mReleaseId == 0) {
			mPoemCursor = mPoemDatabaseHelper.getPoemCursor("rid=" + mReleaseId, "pid DESC");
		} else {
			mPoemCursor = mPoemDatabaseHelper.getPoemCursor("rid=" + mReleaseId);
		}
		PoemListAdapter poemListAdapter = new PoemListAdapter(
				this, R.layout.poem_list_cell, mPoemCursor,
				new String[] { "title", "poet_name", "age", "type", "like_n", "reply_n", "time" },
				new int[] { R.id.tv_title, R.id.tv_poet, R.id.tv_age, R.id.tv_type, R.id.tv_like_number, R.id.tv_reply_number, R.id.tv_release_time_in_str });
		mPoemListView.setAdapter(poemListAdapter);
		if (mPoemCursor.getCount() != 0) {
			mLayoutHint.setVisibility(View.GONE);
		}
	}
	
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage, msg.what: " + msg.what);
			
			switch(msg.what) {
			// Final step of every successful fetch. It refreshes the cursor, hides the hint, stops
			// the refresh spinner and restores the title.
			case HMSG_UPDATE_LIST_VIEW:
				updateListViewNoRebuild();
				mLayoutHint.setVisibility(View.GONE);
				mPoemListView.onRefreshComplete();
				updateTitleByReleaseId();
				break;
				
			case HMSG_GET_POET_SUCCESS: {
				final String xml = msg.getData().getString(HMSG_KEY_FOR_RESPONSE);
				// Parsing and database writes run off the UI thread. The list refresh comes back
				// through the handler.
				Thread parserThread = new Thread() {
					@Override
					public void run() {
						// Clears all cached poets before the first parsed reply, so stale poets do
						// not mix with fresh ones.
						if (mLoadDataForFirstTime) {
							mPoemDatabaseHelper.deleteAllPoet();
							mLoadDataForFirstTime = false;
						}
						Data.initPoetByDataInXML(mPoemDatabaseHelper, xml);
						mHandler.sendEmptyMessage(HMSG_UPDATE_LIST_VIEW);
					}
				};
				parserThread.start();
				break;
			}
			// On failure the cached rows stay shown. Only the spinner, hint and title are reset.
			case HMSG_GET_POET_FAIL:
				mLayoutHint.setVisibility(View.GONE);
				mPoemListView.onRefreshComplete();
				updateTitleByReleaseId();
				break;
				
			case HMSG_SUCCESS: {
				final String xml = msg.getData().getString(HMSG_KEY_FOR_RESPONSE);
				
				Thread parserThread = new Thread() {
					@Override
					public void run() {
						// Clears only this release's cached poems before the first reply, so other
						// releases keep their cache.
						if (mLoadDataForFirstTime) {
							mPoemDatabaseHelper.deletePoemByReleaseId(mReleaseId + "");
							mLoadDataForFirstTime = false;
						}
						Data.initPoemByDataInXML(mPoemDatabaseHelper, xml);
						mHandler.sendEmptyMessage(HMSG_UPDATE_LIST_VIEW);
					}
				};
				parserThread.start();
				break;
			}
			case HMSG_FAIL:
				mLayoutHint.setVisibility(View.GONE);
				mPoemListView.onRefreshComplete();
				updateTitleByReleaseId();
				break;
			
			case HMSG_DOWNLOAD_IMAGE: {
				// Sent by list cells with the uid in msg.obj. A uid already queued or downloading
				// is ignored.
				String uid = (String) msg.obj;
				
				if (mDownloadImageList.contains(uid)) {
					Log.d(TAG, "==>> do nothing");
				} else {
					mDownloadImageList.add(uid);
					Log.d(TAG, "==>> add " + uid);
					// A download starts only when the queue was empty, so at most one runs at a
					// time.
					if (mDownloadImageList.size() == 1){
						mBitmapDownloader.doDownload(mDownloadImageList.get(0));
						Log.d(TAG, "==>> download " + uid);
					}
				}
				break;
			}
			// Removes the finished uid, redraws the list so the new image can appear, then starts
			// the next queued uid, if any.
			case HMSG_DOWNLOAD_IMAGE_SUCCESS: {
				String uid = (String) msg.obj;
				mDownloadImageList.remove(uid);
				Log.d(TAG, "==>> success " + uid);
				updateListViewNoRebuild();
				if (mDownloadImageList.size() > 0) {
					mBitmapDownloader.doDownload(mDownloadImageList.get(0));
				}
				break;
			}
			case HMSG_DOWNLOAD_IMAGE_FAIL: {
				// A failed uid is dropped without retry. The queue moves on, so one failure does
				// not stall the remaining downloads.
				String uid = (String) msg.obj;
				mDownloadImageList.remove(uid);
				Log.d(TAG, "==>> fail " + uid);
				if (mDownloadImageList.size() > 0) {
					mBitmapDownloader.doDownload(mDownloadImageList.get(0));
				}
				break;
			}
			default:
				break;
			}
		}
	}
}

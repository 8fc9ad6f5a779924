/*
 * Shows one category of videos in a pull-to-refresh grid backed by a local database cursor, and
 * keeps that table filled from a server that returns pages of JSON. MyHandler, created on the main
 * thread, is the hub: HttpGetter replies arrive there, pages are parsed on a worker thread, and
 * the handler requeries the cursor. It also chains further page requests and, on first use, asks
 * the server for an account that is kept in SharedPreferences. Video files are downloaded one at a
 * time through a bound FileDownloadService. Broadcasts from that service update the shared fields
 * mDownloading, mDownloadingVID and mDownloadingProgressInString, which MyAdapter.bindView reads
 * to decide each cell's buttons. onCreateView must run before onResume, which registers the
 * broadcast receiver that onPause unregisters.
 */
package com.tortarex.iampoet;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tortarex.forumutil.BitmapUtil;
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

public class ReleaseListActivity2Fragment extends Fragment
{
	public static final String VERSION = "2";
	private static final String TAG = "ReleaseListActivity2Fragment";
	/**
	 * Page size: each list request asks for rows start to start + 25, and automatic paging steps
	 * by this amount.
	 */
	final static int POEM_NUM_ONE_TIME = 25;
	/**
	 * Starts at 1 and is replaced by the constructor. It is sent as category_id in list requests
	 * and used as the cursor filter in updateListViewRebuild.
	 */
	int mCategoryID = 1;
	/**
	 * Message codes for MyHandler's single switch. The values must stay distinct, because
	 * HttpGetter and BitmapDownloader report through the same handler.
	 */
	final static int HMSG_SUCCESS = 1;
	
	final static int HMSG_FAIL = 2;
	

	final static int HMSG_UPDATE_LIST_VIEW = 1112;
	
	final static int HMSG_GENERATE_USER_SUCCESS = 10;
	final static int HMSG_GENERATE_USER_FAIL = 20;

    final static int HMSG_DOWNLOAD_IMAGE = 1122;
    final static int HMSG_DOWNLOAD_IMAGE_SUCCESS = 32;
    final static int HMSG_DOWNLOAD_IMAGE_FAIL = 33;

	/**
	 * Bundle keys under which HttpGetter is handed the key to store a response body; MyHandler
	 * reads the body back with the same key.
	 */
	final public static String HMSG_KEY_FOR_RESPONSE = "HMSG_KEY_FOR_RESPONSE";
	final public static String HMSG_KEY_FOR_RESPONSE_GENERATE_USER = "HMSG_KEY_FOR_RESPONSE_GENERATE_USER";
	
	PullToRefreshGridView mPoemListView;
	Cursor mReleaseCursor = null;
	MyHandler mHandler;
	String URL_GET_RELEASE_LIST = "http://www.videoapp.example/smallvideo/get_video.php";
	String URL_GENERATE_USER = "http://www.videoapp.example/smallvideo/generate_user.php";
	
	

    LinearLayout mLayoutHint;
    LinearLayout mLayoutBody;
    boolean mLoadDataForFirstTime = true;
    /**
     * Set once a page reply holds the ">empty<" marker. After that, reaching the last grid item
     * stops requesting more rows.
     */
    boolean mAllDataGet = false;
    
    
	/**
	 * COUNT_MAX caps how many pages are fetched automatically after a success, and each failed
	 * request lowers it by one. mCount counts the pages chained so far and is never reset, so the
	 * chain runs at most once per fragment instance.
	 */
	int COUNT_MAX = 30;
	int mCount = 0;
    /**
     * Allows one list request at a time. Only the HMSG_SUCCESS and HMSG_FAIL cases clear it, so
     * while a request is unanswered every other getReleaseList call is dropped.
     */
    boolean mGettingData = false;
    int mLastCount = -1;
    
    
	DBHelper mPoemDatabaseHelper;
	
	/**
	 * Preferences file "PN" holds PN_USER_NAME, PN_USER_ID and PN_USER_PASSWD. An empty user name
	 * means no account has been generated yet.
	 */
	SharedPreferences mSp;
	SharedPreferences.Editor mEditor;
	
	String mUserName;
	

	TextView mTvMyPoem;

	/**
	 * The category id passed here fixes both the server query and the rows this fragment's grid
	 * shows.
	 */
	public ReleaseListActivity2Fragment(int cid)
	{
		mCategoryID = cid;
	}

	/**
	 * Synchronized because the parse thread calls this too. The flag check drops the call when a
	 * request is already out. The reply comes back to mHandler as HMSG_SUCCESS or HMSG_FAIL.
	 */
	synchronized void getReleaseList(int start, int end) {
        if (!mGettingData) {
            mGettingData = true;
            Log.d(TAG, "start:" + start + "   end" + end);
            HttpGetter getter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE, HMSG_SUCCESS, HMSG_FAIL, URL_GET_RELEASE_LIST +
                    "?start=" + start + "&end=" + end +
                    "&category_id=" + mCategoryID);
            getter.get();
        }
	}

	/**
	 * Passes -1 for both result codes. No MyHandler case matches -1, so any reply sent with those
	 * codes falls through to default.
	 */
	void updateActiveUserCountOnRemoteServer()
	{
		HttpGetter getter = new HttpGetter(mHandler, "321", -1, -1,
				"http://www.videoapp.example/update_active_user_count.php?client=android");
		getter.get();
	}

	/**
	 * Cuts values out of the reply by searching for literal tags rather than parsing XML. A tag
	 * that is absent makes indexOf return -1, so pos_end is -1 and the pos_end > pos_start test
	 * skips that value.
	 */
	void handle_generate_account_response(String response) {
		String tag_start = "<error_code>";
		String tag_end = "</error_code>";
		// Example: for a reply that begins "<error_code>200</error_code>", tag_start has length
		// 12, so pos_start is 12 and pos_end is 15, which yields "200" and success.
		int pos_start = response.indexOf(tag_start) + tag_start.length();
		int pos_end = response.indexOf(tag_end);
		boolean success = false;
		if (pos_end > pos_start) {
			String error_code = response.substring(pos_start, pos_end);
			if (error_code.equals("200")) {
				success = true;
			}
		}
		
		if (success) {
			String username = null;
			String user_id = null;
			String passwd = null;
			tag_start = "<username>";
			tag_end = "</username>";
			pos_start = response.indexOf(tag_start) + tag_start.length();
			pos_end = response.indexOf(tag_end);
			if (pos_end > pos_start) {
				username = response.substring(pos_start, pos_end);
			}
			
			tag_start = "<user_id>";
			tag_end = "</user_id>";
			pos_start = response.indexOf(tag_start) + tag_start.length();
			pos_end = response.indexOf(tag_end);
			if (pos_end > pos_start) {
				user_id = response.substring(pos_start, pos_end);
			}
			
			tag_start = "<password>";
			tag_end = "</password>";
			pos_start = response.indexOf(tag_start) + tag_start.length();
			pos_end = response.indexOf(tag_end);
			if (pos_end > pos_start) {
				passwd = response.substring(pos_start, pos_end);
			}
			
			// The account is stored only when both the user name and the user id are non-empty.
			// The password is written even if its tag was missing and it is still null.
			if (username != null && user_id != null && username.length() > 0 && user_id.length() > 0) {
				mEditor.putString("PN_USER_NAME", username);
				mEditor.putString("PN_USER_ID", user_id);
				mEditor.putString("PN_USER_PASSWD", passwd);
				mEditor.commit();
			}
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View fragment_view = inflater.inflate(R.layout.release2, container, false);
        Log.d(TAG, "onCreate");

        // Binding starts first so the service is likely connected before a download button is
        // pressed. Until it connects, the download click shows only a toast.
        bindService();
        mDownloadImageList = new ArrayList<String>();

        mPoemListView = (PullToRefreshGridView) fragment_view.findViewById(R.id.poem_list);
        initullToRefreshListView();
        
        mLayoutHint = (LinearLayout)fragment_view.findViewById(R.id.layout_hint);
        mLayoutBody = (LinearLayout)fragment_view.findViewById(R.id.layout_body);
        mTvMyPoem = (TextView)fragment_view.findViewById(R.id.tv_my_poem);
        mTvMyPoem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(getActivity(), UserCenter.class);
				startActivity(it);
			}
        });
        
        TextView tv_post_poem = (TextView)fragment_view.findViewById(R.id.tv_post_poem);
        tv_post_poem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(getActivity(), PoemEditor.class);
				startActivity(it);
			}
        });
        TextView tv_promote = (TextView)fragment_view.findViewById(R.id.tv_promote);
        tv_promote.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			Intent it = new Intent(getActivity(), Promote.class);
    			startActivity(it);
    		}
        });
        
        TextView tvChatRoom = (TextView)fragment_view.findViewById(R.id.tv_chat_room);
        tvChatRoom.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			Intent it = new Intent(getActivity(), PoemActivity.class);
    			startActivity(it);
    		}
        });
        
		// The handler has to exist before BitmapDownloader is given it and before any request that
		// replies through it. No request is sent before this line, because the listeners above
		// only fire on user gestures.
		mHandler = new MyHandler();

        mBitmapDownloader = new BitmapDownloader(mHandler, HMSG_DOWNLOAD_IMAGE_SUCCESS, HMSG_DOWNLOAD_IMAGE_FAIL);

		mSp = getActivity().getSharedPreferences("PN", Context.MODE_PRIVATE);
		mEditor = mSp.edit();
		mPoemDatabaseHelper = DBHelper.getInstance(getActivity());
		
		// Builds the cursor and adapter once the grid view and the database helper are ready.
		// onResume later fills the table from the server.
		updateListViewRebuild();
		
        // Reports the active user once, 8000 ms after the view is created, through the same
        // handler.
        mHandler.postDelayed(new Runnable(){
        	@Override
        	public void run()
            {
            	updateActiveUserCountOnRemoteServer();
            }
        }, 8000);
        
		return fragment_view;
    }
    
	/**
	 * Sets the refresh mode, the last-item and refresh listeners, and the loading labels for both
	 * ends of the grid.
	 */
	private void initullToRefreshListView()
	{
		mPoemListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        
		mPoemListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
			@Override
			public void onLastItemVisible() {
				// Uses the current row count as the next start. Example: with 50 rows cached, it
				// requests 50 to 75.
				if (!mAllDataGet) {
	        		Log.d(TAG, "----======-----");
	        		int len = mReleaseCursor.getCount();
					getReleaseList(len, len + POEM_NUM_ONE_TIME);
				}
			}
		});
		
		
        PullToRefreshBase.OnRefreshListener2<GridView> refreshListener = new PullToRefreshBase.OnRefreshListener2<GridView>()
        {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView)
            {          
            	// Pulling down asks again for the first page. insertOrUpdateVideo updates rows
            	// that are already cached instead of duplicating them.
            	getReleaseList(0, POEM_NUM_ONE_TIME);
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<GridView> refreshView)
            {         
            	// Uses the row count as the start index, passing the page size as the second
            	// argument.
            	int len = mReleaseCursor.getCount();
            	getReleaseList(len, POEM_NUM_ONE_TIME);
            }
        };
        mPoemListView.setOnRefreshListener(refreshListener);
        
        ILoadingLayout startLabels = mPoemListView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");
        startLabels.setRefreshingLabel("正在载入...");
        startLabels.setReleaseLabel("放开刷新...");

        ILoadingLayout endLabels = mPoemListView.getLoadingLayoutProxy(false,
                true);
        endLabels.setPullLabel("上拉刷新...");
        endLabels.setRefreshingLabel("正在载入...");
        endLabels.setReleaseLabel("放开刷新...");

        // These calls run after the proxies above, so the refreshing label ends as "正在加载..." at
        // both ends and the pull and release labels keep the same text.
        mPoemListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉刷新...");
        mPoemListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
                "放开刷新...");
        mPoemListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
                "正在加载...");
        
        mPoemListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        mPoemListView.getLoadingLayoutProxy(true, false).setReleaseLabel(
                "放开刷新...");
        mPoemListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                "正在加载...");
	}

    @Override
    public void onResume()
    {
        super.onResume();
        // A download that ended while paused sent its end to no receiver: take the end from the
        // service, as the broadcast would have (progress 100 is a finish, else the part is deleted).
        if (mDownloading && mServiceBinded && !mFileDownloadService2.isDownloadStarted()) {
            mDownloading = false;
            if (mFileDownloadService2.getDownloadProgress() != 100) {
                deleteDownloadingFile();
            }
            updateListViewNoRebuild();
        }
    	// The empty default stands for no account yet. In that case the first page is requested
    	// only after the account reply, from the HMSG_GENERATE_USER_* cases.
    	mUserName = mSp.getString("PN_USER_NAME", "");
    	if (mUserName.equals("")) {	// 获取用户名
    		HttpGetter getter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE_GENERATE_USER, HMSG_GENERATE_USER_SUCCESS, HMSG_GENERATE_USER_FAIL, 
    				URL_GENERATE_USER +  "?app_id=" + "100");
    		getter.get();
    	}
    	else {
            // With an account already stored, the first page is fetched on every resume and the
            // loading hint is hidden at once.
            getReleaseList(0, POEM_NUM_ONE_TIME);
            mLayoutHint.setVisibility(View.GONE);
    	}
    	
        IntentFilter filter = new IntentFilter();
        String[] actionList = { "ACTION_PROGRESS_CHANGED",
                "ACTION_DOWNLOAD_PAUSE",
                "ACTION_DOWNLOAD_START",
                "ACTION_DOWNLOAD_FINISH",
                "ACTION_DOWNLOAD_EXCEPTION_NO_NETWORK",
                "ACTION_DOWNLOAD_EXCEPTION_NO_STORAGE",
                "ACTION_DOWNLOAD_EXCEPTION_CONNECTION_EXCEPTION"
        };
        for (int i = 0; i < actionList.length; i++)
        {
            filter.addAction(actionList[i]);
        }
        // The receiver is registered here and unregistered in onPause, so download broadcasts that
        // arrive while paused are not seen; a download that ended meanwhile is read back above.
        getActivity().registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Closes the cursor and the database helper, and unbinds only if onServiceConnected has run.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mReleaseCursor != null)
        {
            mReleaseCursor.close();
        }
        if (mPoemDatabaseHelper != null)
        {
        	mPoemDatabaseHelper.close();
        }
        unBindService();
    }

    /**
     * Built in onCreateView on the main thread, so every case here runs on that thread and may
     * touch views.
     */
    class MyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.d(TAG, "handleMessage, msg.what: " + msg.what);

            switch (msg.what)
            {
                // A failure clears the busy flag and ends the refresh spinner so the next gesture
                // can request again. It also lowers the automatic page cap by one.
                case HMSG_FAIL:
                	COUNT_MAX--;
                	mGettingData = false;
                	mPoemListView.onRefreshComplete();
                    mLayoutHint.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), R.string.str_loading_fail, Toast.LENGTH_SHORT).show();
                    break;
                case HMSG_SUCCESS:
                	mGettingData = false;
                	final String respData = msg.getData().getString(HMSG_KEY_FOR_RESPONSE);
                	// The server marks the end of its data with ">empty<". Setting mCount to
                	// COUNT_MAX stops the page chain below; the reply is still handed to the parse
                	// thread.
                	if (respData.contains(">empty<")) {
                		Log.d(TAG, "mAllDataGet == ++" + mPoemListView.isRefreshing());
                		mAllDataGet = true;
                		mPoemListView.onRefreshComplete();
                		mPoemListView.invalidate();
                		mCount = COUNT_MAX;
                		mHandler.postDelayed(new Runnable(){
                    		@Override
                    		public void run() {
                    		}	
                		}, 1000);
                	}
                	
                	// Parsing and database inserts run off the main thread. insertOrUpdateVideo
                	// keeps repeated pages from adding duplicate rows.
                	Thread t = new Thread()
        			{
        				@Override
        				public void run()
        				{
        					try
        					{
        						// The reply must be an object with a "video" array whose items
        						// have every key read below. A missing key throws JSONException,
        						// which drops the remaining items of that page, but the list
        						// refresh is still sent.
        						JSONObject rootObj = new JSONObject(respData);
        						JSONArray arr = rootObj.getJSONArray("video");
        						int len = arr.length();
								if (len > 0) {
									for (int i = 0; i < len; i++)
									{
                                        Video v = new Video();
                                        JSONObject jb = arr.getJSONObject(i);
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
                                        DBHelper.getInstance(getActivity()).insertOrUpdateVideo(v);
									}
								}
        					}
        					catch (JSONException e)
							{
								e.printStackTrace();
							}
        					
        					// The worker thread cannot touch views, so the requery is handed back
        					// to the handler.
        					mHandler.sendEmptyMessage(HMSG_UPDATE_LIST_VIEW);
        					
	                    	// Example: after the first page, mCount becomes 1 and rows 25 to 50
	                    	// are requested. This repeats until mCount reaches COUNT_MAX (30 by
	                    	// default, so the last automatic page is 750 to 775) or an empty reply
	                    	// sets mCount to the cap.
	                    	if (mCount < COUNT_MAX) { // 继续获取下一页列表
	                    		mCount++;
	                    		int start_page = mCount * POEM_NUM_ONE_TIME;
	                    		int end_page = mCount * POEM_NUM_ONE_TIME + POEM_NUM_ONE_TIME;
	                    		getReleaseList(start_page, end_page);
	                    	}
        				}
        			};
        			
        			t.start();
        			
                	break;
                	
                // Without an account, the list is still loaded so the grid is not left empty.
                case HMSG_GENERATE_USER_FAIL:
                    mLayoutHint.setVisibility(View.GONE);
                	Toast.makeText(getActivity(), R.string.str_loading_fail, Toast.LENGTH_SHORT).show();
                	getReleaseList(0, POEM_NUM_ONE_TIME);
                	break;
                // Stores the account first, then loads the first page, so onResume will see the
                // user name from now on.
                case HMSG_GENERATE_USER_SUCCESS:
                	String resp = msg.getData().getString(HMSG_KEY_FOR_RESPONSE_GENERATE_USER);
                	handle_generate_account_response(resp);
                	getReleaseList(0, POEM_NUM_ONE_TIME);
                	break;
                	
                	
                // Requeries the existing cursor to show new rows, then hides the hint and ends any
                // refresh spinner.
                case HMSG_UPDATE_LIST_VIEW:
                	updateListViewNoRebuild();
                    mLayoutHint.setVisibility(View.GONE);
                    mPoemListView.onRefreshComplete();
                	break;
                	
                // Downloads run one at a time. Removing the finished name and starting the new
                // head of the list moves the queue along, whether the download succeeded or
                // failed.
                case HMSG_DOWNLOAD_IMAGE_SUCCESS:
                {
                    String image_name = (String)msg.obj;
                    mDownloadImageList.remove(image_name);
                    Log.d(TAG, "==>> success " + image_name);
                    
                    updateListViewNoRebuild();
                    if (mDownloadImageList.size() > 0) {
                        mBitmapDownloader.doDownload(mDownloadImageList.get(0));
                    }
                    break;
                }
                    
                	
                case HMSG_DOWNLOAD_IMAGE_FAIL:
                {
                    String image_name = (String)msg.obj;
                    mDownloadImageList.remove(image_name);
                    Log.d(TAG, "==>> fail " + image_name);
                    if (mDownloadImageList.size() > 0) {
                        mBitmapDownloader.doDownload(mDownloadImageList.get(0));
                    }
                    break;
                }

                // Repeated names are ignored. A download starts here only when this is the sole
                // entry; otherwise the success or fail case starts it later.
                case HMSG_DOWNLOAD_IMAGE:
                {
                    String image_name = (String)msg.obj;
                    
                    if (mDownloadImageList.contains(image_name)) {
                        Log.d(TAG, "==>> do nothing");
                        break;
                    }
                    
                    mDownloadImageList.add(image_name);
                    Log.d(TAG, "==>> add " + image_name);
                    if (mDownloadImageList.size() == 1) { // 队列中只有这一项时立即开始下载
                        mBitmapDownloader.doDownload(mDownloadImageList.get(0));
                        Log.d(TAG, "==>> download " + image_name);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }
    ArrayList<String> mDownloadImageList;
    BitmapDownloader mBitmapDownloader;

    /**
     * Re-runs the same query on the same cursor, so the adapter keeps its cursor and cells rebind
     * with the new rows and download state.
     */
    void updateListViewNoRebuild()
    {
        mReleaseCursor.requery();
        mPoemListView.invalidate();
    }
    
    void updateListViewRebuild()
    {
    	
		// Only rows of this fragment's category are shown. The id is compared as a quoted string.
		// A view made again (paging away and back) replaces the cursor of the old one.
		if (mReleaseCursor != null) {
			mReleaseCursor.close();
		}
		mReleaseCursor = DBHelper.getInstance(getActivity()).getVideoCursor("CATEGORY_ID" + "='" + mCategoryID +  "'");
		// The column names and view ids pair up by position, for example LIKE_NUMBER goes to
		// tv_like_number and USER_NAME goes to tv_uploader.
		MyAdapter listAdapter = new MyAdapter(getActivity(), R.layout.video_list_gridview_cell, mReleaseCursor,
				new String[] { "LIKE_NUMBER", "REPLY_NUMBER", "TITLE", "BODY", "CREATE_TIME", "USER_NAME"},
				new int[] { R.id.tv_like_number, R.id.tv_reply_number, R.id.tv_title, R.id.tv_body, R.id.tv_upload_time, R.id.tv_uploader });

		mPoemListView.setAdapter(listAdapter);
    }
    
    /**
     * super.bindView fills the text views from the mapped columns. This override adds the images,
     * click handlers and download controls, based on the local file and the shared download
     * fields.
     */
    class MyAdapter extends SimpleCursorAdapter
    {
        public final static String PREFIX = "http://www.videoapp.example/smallvideo/dp/guest/image/";
        public final static String TAG = "MyAdapter";

        public MyAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
        {
            super(context, layout, c, from, to);
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            super.bindView(view, context, cursor);
            
            // Columns are looked up by name on each bind, so they must exist in the cursor that
            // DBHelper.getVideoCursor returns.
            int urlIdx = cursor.getColumnIndex("URL");
            final String url = cursor.getString(urlIdx);
            
            int vidIdx = cursor.getColumnIndex("VIDEO_ID");
            final String vid = cursor.getString(vidIdx);
            final int likeNum = cursor.getInt(cursor.getColumnIndex("LIKE_NUMBER"));
            
            int userIdIdx = cursor.getColumnIndex("USER_ID");
    		int userNameIdx = cursor.getColumnIndex("USER_NAME");
    		final String uid = cursor.getString(userIdIdx);
    		final String name = cursor.getString(userNameIdx);
    		
    		LinearLayout layout_user = (LinearLayout)view.findViewById(R.id.layout_user);
    		layout_user.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (uid != null) {
						Intent it = new Intent(getActivity(), UserCenter.class);
						it.putExtra("uid", uid);
						it.putExtra("uname", name);
						startActivity(it);
					}
				}
    		});
    		
    		// Tapping the cell opens the detail screen, with VIDEO_ID parsed as a long and the
    		// like count passed along.
    		view.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View arg0) {
    				if (uid != null) {
						Intent it = new Intent(getActivity(), PoemActivity2.class);
						it.putExtra("POEM_ID", Long.valueOf(vid));
						it.putExtra("LIKE_NUMBER", likeNum);
						startActivity(it);
    				}
    			}
    		});
            
            int turlIdx = cursor.getColumnIndex("THUMBNAIL_URL");
            String turl = cursor.getString(turlIdx);
            ImageView iv = (ImageView)view.findViewById(R.id.iv_video);
            // Thumbnails are loaded by ImageLoader from the server image path plus the
            // THUMBNAIL_URL column.
            ImageLoader.getInstance().displayImage("http://www.videoapp.example/smallvideo/dp/guest/image/" + turl, iv, Cst.mUILOptions);
            final Button btn_cancel = (Button)view.findViewById(R.id.btn_cancel);
            final Button btn_download = (Button)view.findViewById(R.id.btn_download);
            final Button btn_share = (Button)view.findViewById(R.id.btn_share);
            final Button btn_play = (Button)view.findViewById(R.id.btn_play);
            final ProgressBar pb = (ProgressBar)view.findViewById(R.id.pb1);
            final TextView tv_progress = (TextView)view.findViewById(R.id.tv_progress);
            
            // The state of the buttons depends on whether the video's local file already exists.
            File f = getVideoFile(vid, url);
            
        	pb.setVisibility(View.GONE);
            if (f != null && f.exists()) {
                btn_download.setVisibility(View.GONE);
                tv_progress.setVisibility(View.GONE);
            	btn_share.setVisibility(View.VISIBLE);
            	btn_play.setVisibility(View.VISIBLE);
            }
            else {
            	btn_share.setVisibility(View.GONE);
            	btn_play.setVisibility(View.GONE);
            	btn_download.setVisibility(View.VISIBLE);
            	tv_progress.setVisibility(View.VISIBLE);
            }
            
            // Only one download runs at a time: while any download is active, the download button
            // of every cell is disabled.
            if (mDownloading) {
                btn_download.setEnabled(false);
            }
            else {
            	btn_download.setEnabled(true);
            }
            
            Log.d(TAG, "mDownloading:" + mDownloading);
            Log.d(TAG, "mDownloadingVID:" + mDownloadingVID);
            Log.d(TAG, "vid:" + vid);
            Log.d(TAG, "mDownloadingProgressInString:" + mDownloadingProgressInString);
            // Progress text and the cancel button appear only on the cell whose vid matches the
            // active download, and only once progress text has been set.
            if (mDownloading && mDownloadingVID.equals(vid) && mDownloadingProgressInString.length() > 0) {
            	tv_progress.setText(mDownloadingProgressInString);
            	tv_progress.setVisibility(View.VISIBLE);
                btn_share.setEnabled(false);
            	btn_play.setEnabled(false);
                btn_cancel.setVisibility(View.VISIBLE);
                Log.d(TAG, "======> visisble ");
            }
            else {
            	tv_progress.setVisibility(View.GONE);
                btn_share.setEnabled(true);
            	btn_play.setEnabled(true);
                btn_cancel.setVisibility(View.GONE);
            }
            
            btn_play.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
		            File f = getVideoFile(vid, url);
		            if (f == null) {
		            	return;
		            }
		            Log.d(TAG, "path:" + f.getAbsolutePath());
		            Util.openFile(getActivity(), f);
				}
            });
            
            btn_share.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
		            File f = getVideoFile(vid, url);
		            if (f == null) {
		            	return;
		            }
		            Log.d(TAG, "path:" + f.getAbsolutePath());
		            Intent intent = new Intent(Intent.ACTION_SEND);
	                intent.setType(Util.getMIMEType(f));
	                intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
	                Uri uri = Uri.fromFile(f);
	                intent.putExtra(Intent.EXTRA_STREAM, uri);
	                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                startActivity(Intent.createChooser(intent, getActivity().getTitle()));
				}
            });
            
            // Stops the service download, clears the shared flag, redraws the cells and removes
            // the partial file named by mDownloadingFile.
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    mFileDownloadService2.cancelDownload();
                    mDownloading = false;
                    updateListViewNoRebuild();
                    deleteDownloadingFile();
                }
            });
            
            btn_download.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	if (!mServiceBinded) {
                    	Toast.makeText(getActivity(), "Wait a moment", Toast.LENGTH_LONG).show();
                	}
                	else {
                		File f = getVideoFile(vid, url);
                		if (f == null) {
                			Toast.makeText(getActivity(), "下载出错，请重试", Toast.LENGTH_SHORT).show();
                			return;
                		}
                		// The shared download state is set before the service starts, so the
                		// requery that follows already shows this cell's preparing text and
                		// disables the other cells.
                		mDownloading = true;
                		mDownloadingVID = vid;
                		mDownloadingFile = f.getPath();
                		Log.d(TAG, "url:" + url);
                		mDownloadingProgressInString = "正在准备下载...";
                		tv_progress.setText("正在准备下载...");
                		tv_progress.setVisibility(View.VISIBLE);
                        updateListViewNoRebuild();
                        
	                    Intent intent = new Intent(getActivity(), FileDownloadService.class);
	                    // The same url column gives both the remote address (server prefix plus
	                    // url) and the file extension used by getVideoFile.
	                    intent.putExtra("INTENT_EXTRA_DATA_KEY_URL", "http://www.videoapp.example/smallvideo/dp/guest/image/" + url);
	                    intent.putExtra("INTENT_EXTRA_DATA_KEY_PATH", f.getPath());
	                    getActivity().startService(intent);
                	}
                }
            });
            
    		ImageView ivuser = (ImageView)view.findViewById(R.id.iv_user);
            ImageLoader.getInstance().displayImage("http://www.videoapp.example/smallvideo/user/image/" + uid + ".jpg", ivuser, Cst.mUILOptions);
        }
        
        /**
         * Shows the cached image external-storage/wcf/img/<pid>.jpg if it exists, or the default
         * drawable if not.
         */
        void showImage(ImageView iv, String pid) 
        {
        	File f = new File(Environment.getExternalStorageDirectory() + "/wcf/img/" + pid + ".jpg");
			if (f.exists()) {
				BitmapUtil bitmapUtil = new BitmapUtil(getActivity());
				Bitmap b = bitmapUtil.decodeUriAsBitmap(Uri.fromFile(f));
				iv.setImageBitmap(b);
			}
			else {
				iv.setImageResource(R.drawable.ic_default);
			}
        }
    }
    
    
    // 后台服务
    boolean mServiceBinded = false;
    /**
     * Set only in onServiceConnected, after which mServiceBinded is true. Code that uses it checks
     * that flag first or runs after a download was started.
     */
    FileDownloadService mFileDownloadService2;
    private ServiceConnection mConn = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.d(TAG, "==> onServiceConnected");
            FileDownloadService.MyBinder binder = (FileDownloadService.MyBinder) service;
            mFileDownloadService2 = binder.getService();
            mServiceBinded = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    };
    
    // 广播接收
    long mLastDone = -1;
    long mLastDoneTime = -1;
    long mSpeed = 0;
    boolean mDownloading = false;
    String mDownloadingVID = "";
    String mDownloadingProgressInString = "";
    String mDownloadingFile = "";
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.d(TAG, "action: " + action);
            if (action.equals("ACTION_PROGRESS_CHANGED")) {
                int progress = intent.getIntExtra("progress", 0);
                long done = intent.getLongExtra("done", 0);
                long total = intent.getLongExtra("total", 0);
                
                // The first progress broadcast only takes a sample. The speed is computed on later
                // broadcasts.
                if (mLastDone == -1) {
                    mLastDone = done;
                    mLastDoneTime = System.currentTimeMillis();
                }
                else {
                    final long currentTime = System.currentTimeMillis();
                    final long delta = currentTime - mLastDoneTime;
                    // 每隔3秒以上重新计算一次下载速度
                    if (delta > 3000) {
                        // Example: if delta is 3500 ms, secondsFromLastTime is 3 (integer
                        // division). If 600000 more bytes arrived in that time, mSpeed becomes
                        // 200000.
                        final int secondsFromLastTime = (int)(delta / 1000);
                        mSpeed = (done - mLastDone) / secondsFromLastTime;
                        mLastDone = done;
                        mLastDoneTime = currentTime;
                    }
                }

                String downloadSpeed = "";
                if (mSpeed > 0 && done != total) {
                    downloadSpeed = SpeedUtil.bytes2kb(mSpeed) + "/s";
                }
                
                // Formats the progress as the percentage, two spaces, then done and total as
                // formatted by SpeedUtil.bytes2kb. bindView shows this text on the active cell.
                mDownloadingProgressInString = "" + progress + "%" + "  " + SpeedUtil.bytes2kb(done) + "/" + SpeedUtil.bytes2kb(total);
                updateListViewNoRebuild();
            }
            else if (action.equals("ACTION_DOWNLOAD_START")){

            }
            else if (action.equals("ACTION_DOWNLOAD_FINISH")){
            	// A finished download keeps its file, so after the requery the cell shows play and
            	// share.
            	mDownloading = false;
            	mPoemListView.invalidate();
            	updateListViewNoRebuild();
                Toast.makeText(getActivity(), "下载完成", Toast.LENGTH_SHORT).show();
            }
            else if (action.equals("ACTION_DOWNLOAD_PAUSE")){
                    // A pause is handled like an error: the flag is cleared and the partial file
                    // is deleted.
                    int progress = intent.getIntExtra("progress", 0);
                    mDownloading = false;
                    updateListViewNoRebuild();
                    Toast.makeText(getActivity(), "下载出错，请重试", Toast.LENGTH_SHORT).show();
                    deleteDownloadingFile();
            }
            else if (action.equals("ACTION_DOWNLOAD_EXCEPTION_NO_NETWORK")){
            	mDownloading = false;
            	mPoemListView.invalidate();
                Toast.makeText(getActivity(), "下载出错，请重试", Toast.LENGTH_SHORT).show();
            	deleteDownloadingFile();
            	updateListViewNoRebuild();
            }
            else if (action.equals("ACTION_DOWNLOAD_EXCEPTION_NO_STORAGE")){
            	mDownloading = false;
            	mPoemListView.invalidate();
                Toast.makeText(getActivity(), "下载出错，请重试", Toast.LENGTH_SHORT).show();
            	deleteDownloadingFile();
            	updateListViewNoRebuild();
            }
            else if (action.equals("ACTION_DOWNLOAD_EXCEPTION_CONNECTION_EXCEPTION")){
            	mDownloading = false;
            	mPoemListView.invalidate();
                Toast.makeText(getActivity(), "下载出错，请重试", Toast.LENGTH_SHORT).show();
            	deleteDownloadingFile();
            	updateListViewNoRebuild();
            }
        }
    };

	/**
	 * Unregisters the receiver that onResume registered, keeping the two calls paired across every
	 * resume.
	 */
	@Override
	public void onPause() {
		super.onPause();
        getActivity().unregisterReceiver(mBroadcastReceiver);
	}
	
    /**
     * Builds the local path external-storage/wcf/<vid><extension>, with the extension taken from
     * the url's last dot. Example: vid "17" and url "v/a.mp4" give wcf/17.mp4.
     */
    private File getVideoFile(String vid, String url) {
        File base = new File(Environment.getExternalStorageDirectory(), "wcf");
        File f = new File(base, vid + url.substring(url.lastIndexOf(".")));
        try {
            // The canonical path must stay inside the wcf directory. A name that resolves
            // elsewhere, or one that throws IOException, gives null, and every caller then does
            // nothing or shows a toast.
            if (f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
                return f;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Binds through the application context, so unBindService must unbind through that same
     * context.
     */
    private void bindService() {
        Intent intent = new Intent(getActivity().getApplicationContext(), FileDownloadService.class);
        getActivity().getApplicationContext().bindService(intent, mConn, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "=====> bindService");
    }
    
    private void unBindService() {
        if (mServiceBinded) {
            Log.d(TAG, "BindService-->unBind()");
            getActivity().getApplicationContext().unbindService(mConn);
            mServiceBinded = false;
        }
    }
    
	/**
	 * Deletes the file recorded when the last download was started. The path is empty only if no
	 * download has been started in this fragment instance.
	 */
	void deleteDownloadingFile()
	{
		Log.d(TAG, "delete file");
		if (mDownloadingFile.length() > 0) {
			File f = new File(mDownloadingFile);
			if (f.exists()) {
				f.delete();
			}
		}
	}
}

/*
 * Shows a pull-to-refresh list of poem releases read from a local database and keeps it filled
 * from a remote server. On resume it either asks the server to generate an account, when none is
 * stored in preferences, or fetches the first page. Network results arrive as messages on
 * MyHandler. It parses each reply into the database on a worker thread and then requeries the
 * cursor so the adapter redraws. Paging uses the cursor's row count as the next start offset. Row
 * images come from external storage or are queued for one-at-a-time download, and each finished
 * download triggers another requery.
 */
package com.tortarex.iampoet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tortarex.forumutil.BitmapUtil;
import com.tortarex.http.BitmapDownloader;
import com.tortarex.http.HttpGetter;
import com.tortarex.http.HttpPoster;
import com.tortarex.iampoet.db.Data;
import com.wz.wechatfilemanager.R;
import com.wz.wechatfilemanager.db.DBHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ReleaseListActivity extends Activity {
	private static final String TAG = "ReleaseListActivity";
	PullToRefreshListView mPoemListView;
	/**
	 * Backs the list adapter and is set in updateListViewRebuild during onCreate. Its row count is
	 * the start offset for the next page, and onDestroy closes it.
	 */
	Cursor mReleaseCursor = null;

	TextView mTvTitle;
	TextView mTvMyPoem;

	LinearLayout mLayoutHint;
	LinearLayout mLayoutBody;

	String URL_GET_RELEASE_LIST = "http://www.poetserver.example/get_release_list.php";
	String URL_GENERATE_USER = "http://www.poetserver.example/generate_user.php";
	MyHandler mHandler;

	    /**
	     * These what codes are handed to HttpPoster, HttpGetter and BitmapDownloader in
	     * success/fail pairs, so each result comes back to MyHandler under the matching case.
	     */
	    final static int HMSG_SUCCESS = 1;
	    final static int HMSG_FAIL = 2;
	    final static int HMSG_GENERATE_USER_SUCCESS = 10;
	    final static int HMSG_GENERATE_USER_FAIL = 20;
	    final static int HMSG_UPDATE_LIST_VIEW = 1112;
	    
	    final static int HMSG_DOWNLOAD_IMAGE = 1122;
	    final static int HMSG_DOWNLOAD_IMAGE_SUCCESS = 32;
	    final static int HMSG_DOWNLOAD_IMAGE_FAIL = 33;
	    	    
	    /**
	     * Bundle keys under which handleMessage reads the raw response text for a release-list
	     * reply and an account-generation reply.
	     */
	    public static final String HMSG_KEY_FOR_RESPONSE                = "HMSG_KEY_FOR_RESPONSE";
	    public static final String HMSG_KEY_FOR_RESPONSE_GENERATE_USER   = "HMSG_KEY_FOR_RESPONSE_GENERATE_USER";
	

    /**
     * Page size: every list request asks for this many rows.
     */
    static final int POEM_NUM_ONE_TIME = 15;
    
	SharedPreferences mSp;
	SharedPreferences.Editor mEditor;

	DBHelper mPoemDatabaseHelper;


	String mUserName;

	public static final String VERSION = "2";

	/**
	 * While true, the next parsed reply first deletes all stored releases, so the list shows only
	 * this session's data. It is cleared on that first pass.
	 */
	boolean mLoadDataForFirstTime = true;
	/**
	 * Set when a reply contains the empty marker. It stops last-item auto loading, and nothing in
	 * this class clears it again.
	 */
	boolean mAllDataGet = false;
	/**
	 * True during the two-second window after the first back press.
	 */
	boolean mUserPressBackKey = false;

    BitmapDownloader mBitmapDownloader;
    /**
     * Queue of image names waiting to download. The head is the one in progress, and a name
     * already present is not added twice.
     */
    ArrayList<String> mDownloadImageList;    
    
	/**
	 * The "end" parameter carries the count, not an end index. For example, start 30 and count 15
	 * post start=30 and end=15. The reply arrives as HMSG_SUCCESS or HMSG_FAIL.
	 */
	void getReleaseList(int start, int count) {
		Log.d(TAG, "start:" + start + "   end" + count);
		HttpPoster poster = new HttpPoster(mHandler,
				HMSG_KEY_FOR_RESPONSE, HMSG_SUCCESS,
				HMSG_FAIL, URL_GET_RELEASE_LIST);

		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("start",
				String.valueOf(start)));
		postParameters.add(new BasicNameValuePair("end",
				String.valueOf(count)));
		postParameters.add(new BasicNameValuePair("version", VERSION));
		poster.post(postParameters);
	}
	
	void updateActiveUserCountOnRemoteServer(){
		String url = "http://www.poetserver.example/update_active_user_count.php?client=android";
		// The -1 message codes match no case in MyHandler, so whatever this request returns is not
		// acted on here.
		HttpGetter getter = new HttpGetter(mHandler, "321", -1,-1, url);
		getter.get();
	}
	
	/**
	 * Pulls values out of the reply by locating tag text with indexOf rather than by parsing XML.
	 * Nothing is stored unless the error_code value is exactly "200".
	 */
	void handle_generate_account_response(String str){
		String TAG_START;
		String TAG_END;
		int pos_start, pos_end;
		TAG_START   = "<error_code>";
		TAG_END     = "</error_code>";
		pos_start = str.indexOf(TAG_START) + TAG_START.length();
		pos_end   = str.indexOf(TAG_END);

		// A missing tag makes indexOf return -1. For the 12-character start tag that gives
		// pos_start 11 and pos_end -1, so this guard returns instead of calling substring.
		if (pos_end <= pos_start)
			return;

		if (!str.substring(pos_start, pos_end).equals("200"))
			return;

		String username;
		String user_id;
		String passwd;
		{
			TAG_START   = "<username>";
			TAG_END     = "</username>";
			pos_start = str.indexOf(TAG_START) + TAG_START.length();
			pos_end   = str.indexOf(TAG_END);
			if(pos_end > pos_start)
				username = str.substring(pos_start, pos_end);
			else
				username = null;

			TAG_START   = "<user_id>";
			TAG_END     = "</user_id>";
			pos_start = str.indexOf(TAG_START) + TAG_START.length();
			pos_end   = str.indexOf(TAG_END);
			if(pos_end > pos_start)
				user_id = str.substring(pos_start, pos_end);
			else
				user_id = null;

			TAG_START   = "<password>";
			TAG_END     = "</password>";
			pos_start = str.indexOf(TAG_START) + TAG_START.length();
			pos_end   = str.indexOf(TAG_END);
			if(pos_end > pos_start)
				passwd = str.substring(pos_start, pos_end);
			else
				passwd = null;

			// Stores the account only when username and user_id are both non-empty, and the
			// password is stored as parsed. A saved username makes the next onResume skip account
			// generation.
			if(username != null && user_id != null && username.length() > 0 && user_id.length() > 0){
				//save
				mEditor.putString("PN_USER_NAME", username);
				mEditor.putString("PN_USER_ID", user_id);
				mEditor.putString("PN_USER_PASSWD", passwd);
				mEditor.commit();
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or the platform rejects the
		// window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.release);

		Log.d(TAG, "onCreate");

        mDownloadImageList = new ArrayList<String>();
		mTvTitle = (TextView) findViewById(R.id.tv_title);

		mPoemListView = (PullToRefreshListView) findViewById(R.id.poem_list);
		initullToRefreshListView();

		mLayoutHint = (LinearLayout) findViewById(R.id.layout_hint);
		mLayoutBody = (LinearLayout) findViewById(R.id.layout_body);
		// set My Poem Button
		mTvMyPoem = (TextView) findViewById(R.id.tv_my_poem);
		mTvMyPoem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(ReleaseListActivity.this,
						UserCenter.class);
				startActivity(it);
			}
		});

		// set Post Button
		TextView tv_post_poem = (TextView) findViewById(R.id.tv_post_poem);
		tv_post_poem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(ReleaseListActivity.this,
						PoemEditor.class);
				startActivity(it);
			}
		});

		// set Promote Button
		TextView tv_promote = (TextView) findViewById(R.id.tv_promote);
		tv_promote.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(ReleaseListActivity.this, Promote.class);
				startActivity(it);
			}
		});

		// Set more Button
		ImageView iv_more = (ImageView) findViewById(R.id.btn_more);
		iv_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(ReleaseListActivity.this, More.class);
				startActivity(it);
			}
		});

		// Set Chat-Room button
        TextView tvChatRoom = (TextView) findViewById(R.id.tv_chat_room);
        tvChatRoom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent it = new Intent(ReleaseListActivity.this, PoemActivity.class);
                startActivity(it);
            }
        });

        
		// The handler is created on the UI thread, so every handled message, including results
		// from the network helpers, runs there and may touch views.
		mHandler = new MyHandler();
        mBitmapDownloader = new BitmapDownloader(mHandler, HMSG_DOWNLOAD_IMAGE_SUCCESS, HMSG_DOWNLOAD_IMAGE_FAIL);
		mSp = getSharedPreferences("PN", MODE_PRIVATE);
		mEditor = mSp.edit();

		mPoemDatabaseHelper = DBHelper.getInstance(this);



		// Builds the cursor and adapter before onResume starts any request, so later requery calls
		// have a cursor to work on.
		updateListViewRebuild();

                // Reports this client to the server eight seconds after creation, through the same
                // handler.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        updateActiveUserCountOnRemoteServer();
                    }
                }, 8000);
	}

	private void initullToRefreshListView() {
		// BOTH lets a pull from the top reload the first page and a pull from the bottom load the
		// next page.
		mPoemListView.setMode(Mode.BOTH);
		mPoemListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

					public void onLastItemVisible() {
						// The mode is switched to PULL_FROM_END before setRefreshing so the
						// refresh shows at the end, then set back to BOTH so both pull directions
						// keep working.
						if (!mAllDataGet && !mPoemListView.isRefreshing()) {
							mPoemListView.setMode(Mode.PULL_FROM_END);
							mPoemListView.setRefreshing(true);

							mPoemListView.setMode(Mode.BOTH);
							// The offset is the number of rows already held. For example, with 15
							// rows the request asks for rows from 15 onward.
							getReleaseList(mReleaseCursor.getCount(), POEM_NUM_ONE_TIME);
							Log.d(TAG, "----======-----");
						}
					}
				});
		mPoemListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getReleaseList(0, POEM_NUM_ONE_TIME);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						Log.d(TAG, "here ----======-----");
						int len = mReleaseCursor.getCount();
						getReleaseList(len, POEM_NUM_ONE_TIME);

					}
				});

		// 下拉时的文本提示
		ILoadingLayout startLabels = mPoemListView.getLoadingLayoutProxy(true,
				false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

		// 上拉时的文本提示
		ILoadingLayout endLabels = mPoemListView.getLoadingLayoutProxy(false,
				true);
		endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示

		// These calls set the same two label proxies again, and the later values win. The
		// refreshing text shown is therefore the one set here, not the one set above.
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
				"正在加载...");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title keeps the loading text until HMSG_UPDATE_LIST_VIEW or one of the failure cases
		// resets it.
		mTvTitle.setText(R.string.str_loading);

		mUserName = mSp.getString("PN_USER_NAME", "");
		// An empty stored name means no account yet. Both the success and the failure of
		// generation go on to getReleaseList, so the list loads either way.
		if (mUserName.equals("")) {
			// no account yet: ask the server to generate one via http get
			HttpGetter getter = new HttpGetter(mHandler,
					HMSG_KEY_FOR_RESPONSE_GENERATE_USER,
					HMSG_GENERATE_USER_SUCCESS, HMSG_GENERATE_USER_FAIL,
					URL_GENERATE_USER);
			getter.get();
		} else {
			getReleaseList(0, POEM_NUM_ONE_TIME);
			// On the generation path, the hint is hidden later by the handler instead.
			mLayoutHint.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the adapter's cursor and the helper obtained from DBHelper.getInstance in
		// onCreate.
		if (mReleaseCursor != null) {
			mReleaseCursor.close();
		}
		if (mPoemDatabaseHelper != null) {
			mPoemDatabaseHelper.close();
		}

	}

	void updateListViewNoRebuild() {
		// Reloads the existing cursor in place, so the adapter keeps the same cursor object and
		// its count reflects newly stored rows.
		mReleaseCursor.requery();
		mPoemListView.invalidate();
	}

	void updateListViewRebuild() {
		mReleaseCursor = mPoemDatabaseHelper.getReleaseCursor();

		// The from and to arrays pair up by position: rid goes to tv_release_id, rt_s to the time
		// view, and so on through release_note.
		MyAdapter listAdapter = new MyAdapter(this, R.layout.release_list_cell,
				mReleaseCursor, new String[] { "rid",
						"rt_s",
						"poem_n", "reply_n",
						"like_n", "release_note" },
				new int[] { R.id.tv_release_id, R.id.tv_release_time_in_str,
						R.id.tv_poem_number, R.id.tv_reply_number,
						R.id.tv_like_number, R.id.tv_release_note });

		mPoemListView.setAdapter(listAdapter);
	}

	class MyAdapter extends SimpleCursorAdapter {

		public static final String TAG = "MyAdapter";

		public MyAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to) {
			super(context, layout, c, from, to);
		}

		/**
		 * Looks for the image as a jpg under the iampoet img folder in external storage. If the
		 * file is missing, the row shows the default icon and the name is sent to MyHandler to
		 * queue a download.
		 */
		void showImage(ImageView iv, String name){
			File f = new File(Environment.getExternalStorageDirectory()+"/iampoet/img/" + name + ".jpg"); 
			if(f.exists()){
				BitmapUtil bitmapUtil = new BitmapUtil(ReleaseListActivity.this);
				Bitmap b = bitmapUtil.decodeUriAsBitmap(Uri.fromFile(f));
				iv.setImageBitmap(b);
			}else{
				iv.setImageResource(R.drawable.ic_default);
                Message msg = new Message();
                msg.what = HMSG_DOWNLOAD_IMAGE;
                msg.obj = name;
                mHandler.sendMessage(msg);
			}
		}
		
		public void bindView(View view, Context context, Cursor cursor) {

			// The superclass fills the mapped text views first, so the release-id text it sets is
			// overwritten below.
			super.bindView(view, context, cursor);
			
			int index = cursor.getColumnIndex("rid");
			// These two values are final because the click listener below captures them for the
			// detail screen.
			final long rid = cursor.getLong(index);
			index = cursor.getColumnIndex("poem_n");
			final long num = cursor.getLong(index);
			index = cursor.getColumnIndex("img");
			String image_name = cursor.getString(index);
			TextView tv = (TextView) view.findViewById(R.id.tv_release_id);
			TextView tvTime = (TextView) view
					.findViewById(R.id.tv_release_time_in_str);
			TextView tvLine = (TextView) view.findViewById(R.id.tv_line);

			tvLine.setVisibility(View.GONE);
			
			// special list ids: -1 hot poems, 0 creative exchange, -2 featured authors
			if (rid == -1L) {
				tv.setText("热门诗篇");
				tvTime.setVisibility(View.INVISIBLE);
			} else if (rid == 0L) {
				tv.setText("创作交流");
				tvTime.setVisibility(View.INVISIBLE);
			} else if(rid == -2L){
            	tv.setText("才子佳人");
				tvTime.setVisibility(View.INVISIBLE);
				tvLine.setVisibility(View.VISIBLE);
			 }else{
				// A regular release shows its number, for example rid 12 gives "第12期", and only
				// these rows show the time.
				tv.setText("第" + rid + "期");
				tvTime.setVisibility(View.VISIBLE);
			}

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent it = new Intent(ReleaseListActivity.this,
							PoemListActivity2.class);
					it.putExtra("RELEASE_ID", rid);
					it.putExtra("RELEASE_POEM_NUM", num);
					startActivity(it);
					
				}
			});
			
			// set image	
			if(image_name == null || image_name.length() == 0)
				image_name = "r"+rid;
			// With no stored image name, the name comes from the id, for example rid 5 gives "r5"
			// and rid -1 gives "r-1".
			ImageView iv = (ImageView) view.findViewById(R.id.iv_user);
			showImage(iv, image_name);
		}

	}

	class MyHandler extends Handler {

		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage, msg.what: " + msg.what);
			switch (msg.what) {
			case HMSG_SUCCESS: {

				Bundle b = msg.getData();
				final String respData = b.getString(HMSG_KEY_FOR_RESPONSE);
				// After the empty marker, paging stops and the refresh indicator is closed, but
				// the reply is still handed to the parser below.
				if (respData.contains(">empty<")) {
					Log.d(TAG, "mAllDataGet == ++"
							+ mPoemListView.isRefreshing());

					mAllDataGet = true;
					mPoemListView.onRefreshComplete();
					mPoemListView.invalidate();
					mHandler.postDelayed(new Runnable() {
						public void run() {
						}
					}, 1000);
				}
				// Database work runs off the UI thread. The view update is then sent back through
				// the handler so it happens on the UI thread.
				Thread t = new Thread() {
					public void run() {

						if (mLoadDataForFirstTime) {
							mPoemDatabaseHelper.deleteAllRelease();
							mLoadDataForFirstTime = false;
						}
						
						Data.initReleaseByDataInXML(mPoemDatabaseHelper,
								respData);
						mHandler.sendEmptyMessage(HMSG_UPDATE_LIST_VIEW);
					}
				};
				t.start();
				break;
			}
			case HMSG_FAIL:
				mPoemListView.onRefreshComplete();
				mLayoutHint.setVisibility(View.GONE);
				Toast.makeText(ReleaseListActivity.this,
						R.string.str_loading_fail, Toast.LENGTH_SHORT).show();
				mTvTitle.setText(R.string.str_app_name);
				break;
			case HMSG_GENERATE_USER_SUCCESS: {
				Bundle b = msg.getData();
				String str = b.getString(HMSG_KEY_FOR_RESPONSE_GENERATE_USER);
				// The list is requested whether or not an account was saved from the reply.
				handle_generate_account_response(str);
				getReleaseList(0, POEM_NUM_ONE_TIME);
				break;
			}
			case HMSG_UPDATE_LIST_VIEW:
				updateListViewNoRebuild();
				mLayoutHint.setVisibility(View.GONE);
				mTvTitle.setText(R.string.str_app_name);
				mPoemListView.onRefreshComplete();
				// loading goes away
				break;
			case HMSG_GENERATE_USER_FAIL:
				mLayoutHint.setVisibility(View.GONE);
				Toast.makeText(ReleaseListActivity.this,
						R.string.str_loading_fail, Toast.LENGTH_SHORT).show();
				getReleaseList(0, POEM_NUM_ONE_TIME);
				mTvTitle.setText(R.string.str_app_name);
				break;
				
			case HMSG_DOWNLOAD_IMAGE:{
				 String image_name = (String)msg.obj;
	             // A download starts only when the queue grows to one entry, meaning nothing is in
	             // progress. For example, with [a] downloading, adding b gives size 2 and nothing
	             // starts; when a finishes, a is removed and b begins.
	             if(mDownloadImageList.contains(image_name)){
	            	 Log.d(TAG, "==>> do nothing");
	             }else{
	                 mDownloadImageList.add(image_name);
		             Log.d(TAG, "==>> add " + image_name);
	                 if(mDownloadImageList.size() == 1){
	                     mBitmapDownloader.doDownload(mDownloadImageList.get(0));
	                     Log.d(TAG, "==>> download " + image_name);
	                 }
	             }

				break;
			}
				
			case HMSG_DOWNLOAD_IMAGE_SUCCESS:
			{
				String image_name = (String)msg.obj;
				// Removal is by name. The requery rebinds the rows, so showImage now finds the
				// saved file.
				mDownloadImageList.remove(image_name);
				Log.d(TAG, "==>> success " + image_name);

				updateListViewNoRebuild();
				
                if(mDownloadImageList.size() > 0)
                    mBitmapDownloader.doDownload(mDownloadImageList.get(0));				
				break;
			}
			case HMSG_DOWNLOAD_IMAGE_FAIL:
			{
				String image_name = (String)msg.obj;
				// On failure there is no requery, and the row keeps its default icon. Because the
				// name leaves the queue, a later bindView can queue it again.
				mDownloadImageList.remove(image_name);
				Log.d(TAG, "==>> fail " + image_name);
				
                if(mDownloadImageList.size() > 0)
                    mBitmapDownloader.doDownload(mDownloadImageList.get(0));				
				break;
			}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press shows a hint and opens a 2000 ms window, and a second press inside
		// that window finishes the activity. Other keys return false so default handling still
		// applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!mUserPressBackKey) {
				Toast.makeText(this, R.string.str_quit_hint,
						Toast.LENGTH_SHORT).show();
				mUserPressBackKey = true;
				mHandler.postDelayed(new Runnable() {
					public void run() {
						mUserPressBackKey = false;
					}
				}, 2000);
			} else {
				finish();
			}
		} else {
			return false;
		}
		return true;
	}

}

/*
 * Lists the signed-in user's new-message entries in a pull-to-refresh list backed by a local
 * database cursor. Each refresh fetches one response for the user id, and MyHandler passes the XML
 * to Data.initMsgByDataInXML with "1" on a worker thread. It then posts HMSG_UPDATE_LIST_VIEW so
 * the cursor is requeried on the UI thread. The cursor is built once in onCreate from stored rows
 * and must exist before any pull, update or onDestroy reads it.
 */
package com.tortarex.iampoet;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import com.tortarex.http.HttpGetter;
import com.tortarex.iampoet.adapter.NewMsgListAdapter;
import com.tortarex.iampoet.db.Data;
import com.wz.wechatfilemanager.R;
import com.wz.wechatfilemanager.db.DBHelper;

import java.util.Random;

public class NewMsgListActivity extends Activity {
    private static final String TAG = "NewMsgListActivity";

    /**
     * Used only to build request ranges, which getPoemList does not send.
     */
    static final int POEM_NUM_ONE_TIME = 15;
    
    static final int RID_POET_LIST = -2;

    static final int HMSG_SUCCESS = 1;

    static final int HMSG_FAIL = 2;

    static final int HMSG_UPDATE_LIST_VIEW = 1112;
    

    public static final String HMSG_KEY_FOR_RESPONSE = "HMSG_KEY_FOR_RESPONSE";

    PullToRefreshListView mPoemListView;

    TextView mAdsHint;

    ImageView mIvBack;

    TextView mTvTitle;

    LinearLayout mLayoutHint;

    LinearLayout mLayoutBody;
    
    

    DBHelper mPoemDatabaseHelper;

    Cursor mPoemCursor = null;

    MyHandler mHandler;

    SharedPreferences mSp;

    SharedPreferences.Editor mEditor;

    /**
     * Endpoint returning the new-message list for one user id.
     */
    String URL_GET_MSG_LIST = "http://www.poet-chat.example/smallvideo/get_new_msg_list.php";
    

    boolean mLoadDataForFirstTime = true;

    String mToUid = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // requestWindowFeature above must run before this call.
        setContentView(R.layout.poem_list);
        Log.d(TAG, "onCreate");
        mPoemListView = (PullToRefreshListView)findViewById(R.id.poem_list);
        initullToRefreshListView();

        mLayoutHint = (LinearLayout)findViewById(R.id.layout_hint);
        mLayoutBody = (LinearLayout)findViewById(R.id.layout_body);

        mIvBack = (ImageView)findViewById(R.id.btn_back);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                NewMsgListActivity.this.finish();
            }
        });
        // The back button keeps its finish listener but is hidden, so this screen is left by other
        // means.
        mIvBack.setVisibility(View.INVISIBLE);

        mTvTitle = (TextView)findViewById(R.id.tv_title);
        updateTitleByReleaseId();

        mHandler = new MyHandler();

        mSp = getSharedPreferences("PN", Context.MODE_PRIVATE);
        mEditor = mSp.edit();
        // Read here for the cursor selection and re-read in onResume before every fetch.
        mToUid = mSp.getString("PN_USER_ID", "");
        mPoemDatabaseHelper = DBHelper.getInstance(this);
        getLayoutInflater().inflate(R.layout.admob_adview_320_50_test_4, null);
        Random r = new Random();
        r.setSeed(System.currentTimeMillis());
        // Shows stored rows at once, before the first network answer.
        this.updateListViewRebuild();
    }

    private void initullToRefreshListView() {
        mPoemListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPoemListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getPoemList(0, 0 + POEM_NUM_ONE_TIME);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
               mWaitPullUpResult = true;
               // The range is computed here but discarded by getPoemList, so pull-up repeats the
               // same full request.
               int len = mPoemCursor.getCount();
               getPoemList(len, len + POEM_NUM_ONE_TIME);

            }

        });

        ILoadingLayout startLabels = mPoemListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入...");// 刷新时
        startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = mPoemListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新...");// 刚下拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入...");// 刷新时
        endLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示
        mPoemListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉刷新...");// 刚下拉时，显示的提示
        mPoemListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

        mPoemListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");// 刷新时
        mPoemListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        mPoemListView.getLoadingLayoutProxy(true, false).setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示
        mPoemListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在加载...");// 刷新时

    }

    void updateTitleByReleaseId() {
        mTvTitle.setText("消息");
    }

    void getPoemList(int start, int end) {
        // Only the user id is sent; start and end never reach the server.
        HttpGetter getter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE, HMSG_SUCCESS, HMSG_FAIL, URL_GET_MSG_LIST
                + "?to=" + mToUid);
        getter.get();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on each resume so the fetch uses the id stored at that moment.
        mToUid = mSp.getString("PN_USER_ID", "");
        mTvTitle.setText(R.string.str_loading);
        getPoemList(0, 0 + POEM_NUM_ONE_TIME);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cursor opened in onCreate.
        mPoemCursor.close();
    }

    /**
     * Unlike the chat screen there is no scroll after requery, so the list keeps its position.
     */
    void updateListViewNoRebuild() {
        mPoemCursor.requery();
        mPoemListView.invalidate();
    }

    void updateListViewRebuild() {
        String toUid = DatabaseUtils.sqlEscapeString(mToUid == null ? "" : mToUid);
        // Matches rows where the user is either recipient or sender; the id is escaped and quoted
        // first.
        mPoemCursor = mPoemDatabaseHelper.getNewMsgCursor("(mto = " + toUid + " OR fr = " + toUid + ")");
        NewMsgListAdapter listAdapter = new NewMsgListAdapter(this, R.layout.new_msg_list_cell, mPoemCursor,
                new String[] { "ti", "t", "na" }, new int[] { R.id.tv_time, R.id.tv_msg, R.id.tv_username },mHandler,mToUid);
        mPoemListView.setAdapter(listAdapter);
        if (mPoemCursor.getCount() != 0) {
            mLayoutHint.setVisibility(View.GONE);
        }
    }

    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage, msg.what: " + msg.what);

            switch (msg.what) {
            case HMSG_SUCCESS:
                final String respData = msg.getData().getString(HMSG_KEY_FOR_RESPONSE);

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // Only clears the flag; no rows are deleted before storing, unlike the
                        // chat screen.
                        if (mLoadDataForFirstTime) {
                            mLoadDataForFirstTime = false;
                        }
                        Data.initMsgByDataInXML(mPoemDatabaseHelper,respData,"1");
                        mHandler.sendEmptyMessage(HMSG_UPDATE_LIST_VIEW);
                    }
                };
                t.start();

                break;
            // Failure ends the refresh spinner and restores the title, leaving stored rows on
            // screen.
            case HMSG_FAIL: {
                mLayoutHint.setVisibility(View.GONE);
                mPoemListView.onRefreshComplete();
                updateTitleByReleaseId();
            }
                break;
            // Runs on the UI thread after the worker has stored the rows.
            case HMSG_UPDATE_LIST_VIEW: {
                updateListViewNoRebuild();
                mLayoutHint.setVisibility(View.GONE);
                mPoemListView.onRefreshComplete();
                updateTitleByReleaseId();
            }
                break;
            default:
                break;
            }
        }

    }

    boolean mWaitPullUpResult = false;
}

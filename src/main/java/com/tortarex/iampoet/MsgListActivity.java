/*
 * Shows the chat thread between the signed-in user and one other user in a pull-to-refresh list
 * backed by a local database cursor. Pages of messages are fetched over HTTP, and MyHandler
 * receives the response on the UI thread. It hands the XML to Data.initMsgByDataInXML on a worker
 * thread to store rows, then posts HMSG_UPDATE_LIST_VIEW so the cursor is requeried and the list
 * scrolls to the end. Replies are posted with HttpPoster and reported back to the same handler
 * under their own codes, while a runnable re-fetches the first page every seven seconds until the
 * activity finishes. onCreate must build mPoemCursor through updateListViewRebuild before any
 * pull, layout or handler callback reads it.
 */
package com.tortarex.iampoet;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tortarex.forumutil.AlertUtil;
import com.tortarex.http.HttpGetter;
import com.tortarex.http.HttpPoster;
import com.tortarex.iampoet.adapter.MsgListAdapter;
import com.tortarex.iampoet.db.Data;
import com.wz.wechatfilemanager.R;
import com.wz.wechatfilemanager.db.DBHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MsgListActivity extends Activity {
    private static final String TAG = "MsgListActivity";

    /**
     * Page size for every request, so a request covers rows from start up to start plus 15.
     */
    static final int POEM_NUM_ONE_TIME = 15;
    
    static final int RID_POET_LIST = -2;

    /**
     * Code HttpGetter is given for a successful list fetch; the response body is then parsed on a
     * worker thread.
     */
    static final int HMSG_SUCCESS = 1;

    static final int HMSG_FAIL = 2;

    /**
     * Sent by the worker thread once the database holds the new rows, so the cursor is requeried
     * on the UI thread.
     */
    static final int HMSG_UPDATE_LIST_VIEW = 1112;

    /**
     * Codes passed to HttpPoster for a reply; even on success the body must still contain
     * "success" to count as sent.
     */
    static final int HMSG_ADD_REPLY_SUCCESS = 100;

    static final int HMSG_ADD_REPLY_FAILED = 200;

    
    /**
     * Bundle key under which the reply response body arrives in MyHandler.
     */
    public static final String HMSG_KEY_FOR_RESPONSE_ADD_REPLY = "HMSG_KEY_FOR_RESPONSE_ADD_REPLY";

    /**
     * Bundle key under which the list response body arrives in MyHandler.
     */
    public static final String HMSG_KEY_FOR_RESPONSE = "HMSG_KEY_FOR_RESPONSE";

    PullToRefreshListView mPoemListView;

    TextView mAdsHint;

    ImageView mIvBack;

    TextView mTvTitle;

    LinearLayout mLayoutHint;

    LinearLayout mLayoutBody;
    
    LinearLayout mLayoutSendMsgHint;
    
    Button mBtnAddReply;
    
    EditText mEtReply;
    

    DBHelper mPoemDatabaseHelper;

    /**
     * Stays null until updateListViewRebuild runs in onCreate; the pull, layout, handler and
     * onDestroy code all dereference it afterwards.
     */
    Cursor mPoemCursor = null;

    MyHandler mHandler;

    SharedPreferences mSp;

    SharedPreferences.Editor mEditor;

    String URL_GET_MSG_LIST = "http://www.poet-chat.example/smallvideo/get_msg_list.php";
    
    String URL_ADD_REPLY = "http://www.poet-chat.example/smallvideo/send_msg.php";

    /**
     * True until the first successful fetch, which calls deleteMsgByUserId with mToUid before
     * storing the new rows, then clears the flag.
     */
    boolean mLoadDataForFirstTime = true;

    /**
     * Other party's id from the "talk_to" extra; sent as "from" in list requests and as "to" when
     * replying.
     */
    String mFromUid = "";
    
    String mFromUidName = "";

    /**
     * Signed-in user's id from the "PN" preferences, or empty when none is stored.
     */
    String mToUid = "";

    /**
     * Row count captured just before each store, so updateListViewNoRebuild jumps to the bottom
     * only when rows were added.
     */
    int mCursorCountBeforeUpdate = 0;

    /**
     * Remaining layout passes that may force a scroll while the keyboard is open; reset to 5
     * whenever the keyboard closes.
     */
    int mNeedScrollListview = 5;
    
    private int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Top edge of the visible display frame, which is the space taken by the status bar; used to
     * shift screen coordinates into window coordinates.
     */
    private int getStatusBarHeight() {
        Rect frame = new Rect();
        MsgListActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        return statusBarHeight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_list);
        
        Log.d(TAG, "onCreate");
        
        mLayoutSendMsgHint = (LinearLayout)findViewById(R.id.layout_show_author);
        // The sending indicator is hidden until a reply is posted and hidden again when its result
        // arrives.
        mLayoutSendMsgHint.setVisibility(View.GONE);
        
        mPoemListView = (PullToRefreshListView)findViewById(R.id.poem_list);
        initullToRefreshListView();

        mLayoutHint = (LinearLayout)findViewById(R.id.layout_hint);
        mLayoutBody = (LinearLayout)findViewById(R.id.layout_body);

        mIvBack = (ImageView)findViewById(R.id.btn_back);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MsgListActivity.this.finish();
            }
        });

        mTvTitle = (TextView)findViewById(R.id.tv_title);
        updateTitleByReleaseId();

        mHandler = new MyHandler();

        mSp = getSharedPreferences("PN", Context.MODE_PRIVATE);
        mEditor = mSp.edit();
        mToUid = mSp.getString("PN_USER_ID", "");
        mFromUid = getIntent().getStringExtra("talk_to");
        mFromUidName = getIntent().getStringExtra("name");
        mPoemDatabaseHelper = DBHelper.getInstance(this);
        // Marks the conversation read locally, then tells the server; the -1 codes match no case
        // in MyHandler, so any answer falls to the default branch.
        mPoemDatabaseHelper.updateNewMsgIsRead(mFromUid);
        HttpGetter getter = new HttpGetter(mHandler,HMSG_KEY_FOR_RESPONSE,-1,-1,"http://www.poet-chat.example/smallvideo/set_msg_is_read.php?to=" + mToUid + "&from=" + mFromUid);
        getter.get();
        mBtnAddReply = (Button)findViewById(R.id.btn_add_reply);
        mEtReply = (EditText)findViewById(R.id.et_reply);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mBtnAddReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input only shows a toast; nothing is sent.
                if(mEtReply.getText().toString().length()==0)
                {
                    Toast.makeText(MsgListActivity.this, R.string.str_reply_can_not_be_empty, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Disabled until a reply success or failure message re-enables it, so one tap
                    // cannot post twice.
                    mBtnAddReply.setEnabled(false);
                    HttpPoster poster = new HttpPoster(mHandler, HMSG_KEY_FOR_RESPONSE_ADD_REPLY, HMSG_ADD_REPLY_SUCCESS,
                            HMSG_ADD_REPLY_FAILED, URL_ADD_REPLY);
                    
                    String passwd = mSp.getString("PN_USER_PASSWD", "");
                    
                    List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                    postParameters.add(new BasicNameValuePair("reply_content", MsgListActivity.this.mEtReply.getText().toString()));
                    // Roles are swapped relative to list requests: the server's "to" is the other
                    // party and "from" is this user.
                    postParameters.add(new BasicNameValuePair("to", mFromUid));
                    postParameters.add(new BasicNameValuePair("from", mToUid));
                    postParameters.add(new BasicNameValuePair("passwd", passwd));
                    poster.post(postParameters);
                    mLayoutSendMsgHint.setVisibility(View.VISIBLE);
                }
            }
        });
        getLayoutInflater().inflate(R.layout.admob_adview_320_50_test_4, null);
        Random r = new Random();
        r.setSeed(System.currentTimeMillis());
        // Builds the cursor and adapter from rows already stored, so the list appears before the
        // network answers.
        this.updateListViewRebuild();
        final View activityRootView = findViewById(R.id.root);
        // When the soft keyboard shows, scroll to the newest message
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener( 
           new ViewTreeObserver.OnGlobalLayoutListener() { 
              @Override 
              public void onGlobalLayout() { 
                 // Height lost to the keyboard; more than 100 px is taken as the keyboard being
                 // shown.
                 int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight(); 
                 if(heightDiff>100) {
                     if(mNeedScrollListview>0)
                     {
                         mNeedScrollListview--;
                         Log.d(TAG, "~~~~~~---->");
                         mPoemListView.getRefreshableView().setSelection(mPoemCursor.getCount()-1);
                     }
                 }else{
                     mNeedScrollListview=5;
                     Log.d(TAG, "~~~~~~----> @@@@");
                 }
              }
           });
        // First automatic refresh after seven seconds; the runnable then reschedules itself.
        mHandler.postDelayed(mAutoGetMessageRunnable, 7000);
    }

    private void initullToRefreshListView() {
        mPoemListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPoemListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down reloads the newest page, rows 0 to 15.
                getPoemList(0, 0 + POEM_NUM_ONE_TIME);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
               mWaitPullUpResult = true;
               // Pull-up asks for the page after the rows already held; with 30 rows the request
               // is start 30, end 45.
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
        mTvTitle.setText(mFromUidName);
    }

    /**
     * The answer reaches MyHandler as HMSG_SUCCESS with the body, or as HMSG_FAIL.
     */
    void getPoemList(int start, int end) {
        HttpGetter getter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE, HMSG_SUCCESS, HMSG_FAIL, URL_GET_MSG_LIST
                + "?to=" + mToUid + "&from=" + mFromUid+"&start=" + start + "&end=" + end);
        getter.get();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading text stays until an update or failure message sets the other party's name back.
        mTvTitle.setText(R.string.str_loading);
        getPoemList(0, 0 + POEM_NUM_ONE_TIME);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the seven-second polling before the cursor is closed.
        mHandler.removeCallbacks(mAutoGetMessageRunnable);
        mPoemCursor.close();
    }

    /**
     * Requery refreshes rows in place under the existing adapter; with 15 rows before and 16
     * after, the list jumps to the last row.
     */
    void updateListViewNoRebuild() {
        mPoemCursor.requery();
        mPoemListView.invalidate();
        if(mPoemCursor.getCount()>mCursorCountBeforeUpdate)
        {
            mPoemListView.getRefreshableView().setSelection(mPoemCursor.getCount()-1);
        }
    }

    void updateListViewRebuild() {
        // Ids are quoted and escaped with sqlEscapeString before going into the selection string;
        // null becomes an empty string.
        String toUid = DatabaseUtils.sqlEscapeString(mToUid == null ? "" : mToUid);
        String fromUid = DatabaseUtils.sqlEscapeString(mFromUid == null ? "" : mFromUid);
        // Selection matches both directions of the conversation, messages sent and received.
        mPoemCursor = mPoemDatabaseHelper.getMsgCursor("(mto = " + toUid + " AND fr = " + fromUid + ") OR (fr = " + toUid + " AND mto = " + fromUid + ")");
        MsgListAdapter listAdapter = new MsgListAdapter(this, R.layout.chat_with_single_person_list_cell, mPoemCursor,
                new String[] {}, new int[] {},mHandler,mToUid);
        mPoemListView.setAdapter(listAdapter);
        if (mPoemCursor.getCount() != 0) {
            mLayoutHint.setVisibility(View.GONE);
        }
        // Opens on the newest message, the last row of the cursor.
        mPoemListView.getRefreshableView().setSelection(mPoemCursor.getCount()-1);
    }

    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage, msg.what: " + msg.what);

            switch (msg.what) {
            case HMSG_SUCCESS:
                final String respData = msg.getData().getString(HMSG_KEY_FOR_RESPONSE);

                // Parsing and database writes run off the UI thread; the view update is handed
                // back through HMSG_UPDATE_LIST_VIEW.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        mCursorCountBeforeUpdate = mPoemCursor.getCount();
                        if (mLoadDataForFirstTime) {
                            mPoemDatabaseHelper.deleteMsgByUserId(mToUid+"");
                            mLoadDataForFirstTime = false;
                        }
                        Data.initMsgByDataInXML(mPoemDatabaseHelper,respData,"0");
                        mHandler.sendEmptyMessage(HMSG_UPDATE_LIST_VIEW);
                    }
                };
                t.start();

                break;
            case HMSG_FAIL: {
                mLayoutHint.setVisibility(View.GONE);
                mPoemListView.onRefreshComplete();
                updateTitleByReleaseId();
            }
                break;
            case HMSG_ADD_REPLY_SUCCESS:
                {
                    Log.d(TAG, msg.getData().getString(HMSG_KEY_FOR_RESPONSE_ADD_REPLY));
                    // Any body without "success" gets the same failure toast as a transport error.
                    if(msg.getData().getString(HMSG_KEY_FOR_RESPONSE_ADD_REPLY).contains("success"))
                    {
                        int[] position = new int[2];
                        mPoemListView.getLocationOnScreen(position);
                        // Toast anchored at the list's top-left corner, raised by the status bar
                        // height, and spanning the screen width.
                        AlertUtil.autoDisappearMsgShortAtPosition(MsgListActivity.this, "发送成功", 
                                0+position[0], 0+position[1]-getStatusBarHeight(), getScreenWidth());
                        // Reloads the first page so the sent message shows, then clears the input.
                        getPoemList(0, 0 + POEM_NUM_ONE_TIME);
                        mEtReply.setText("");
                    } else {
                        Toast.makeText(MsgListActivity.this, R.string.str_post_reply_fail, Toast.LENGTH_SHORT).show();
                    }
                    mLayoutSendMsgHint.setVisibility(View.GONE);
                    mBtnAddReply.setEnabled(true);
                    break;
                }
            case HMSG_ADD_REPLY_FAILED:
                {
                    mLayoutSendMsgHint.setVisibility(View.GONE);
                    mBtnAddReply.setEnabled(true);
                    Toast.makeText(MsgListActivity.this, R.string.str_post_reply_fail, Toast.LENGTH_SHORT).show();
                    break;
                }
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
    
    Runnable mAutoGetMessageRunnable = new Runnable() {
        @Override
        public void run() {
            // Once finishing, the runnable stops rescheduling itself, which ends the polling loop
            // even before onDestroy removes it.
            if(!MsgListActivity.this.isFinishing())
            {
                Log.d(TAG, "alive ...");
                getPoemList(0, 0 + POEM_NUM_ONE_TIME);
                mHandler.postDelayed(mAutoGetMessageRunnable, 7000);
            }
        }
    };

    boolean mWaitPullUpResult = false;
}

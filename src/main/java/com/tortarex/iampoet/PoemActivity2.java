/*
 * Shows the replies for one item whose id arrives in the intent, or a chat-room list when no id is
 * passed. The list is backed by a local database cursor. HttpGetter and HttpPoster send the
 * network requests and report back to MyHandler on the UI thread through message codes. A fetched
 * reply list is parsed on a worker thread and written through DBHelper, then HMSG_UPDATE_LIST_VIEW
 * requeries or rebuilds the cursor. Avatars download one at a time from a queue. Likes are
 * remembered in SharedPreferences as "#id" string lists, so buttons show the liked state on later
 * visits.
 */
package com.tortarex.iampoet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tortarex.forumutil.AlertUtil;
import com.tortarex.forumutil.BitmapUtil;
import com.tortarex.forumutil.DialogHelper;
import com.tortarex.http.BitmapDownloader;
import com.tortarex.http.HttpGetter;
import com.tortarex.http.HttpPoster;
import com.tortarex.iampoet.db.Reply;
import com.wz.wechatfilemanager.R;
import com.wz.wechatfilemanager.db.DBHelper;
import com.wz.wechatfilemanager.db.VideoReply;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be started with POEM_ID (a long) and optionally LIKE_NUMBER; onCreate has to finish before
 * any listener, handler message or onDestroy runs, because they all use fields set there.
 */
public class PoemActivity2 extends Activity {

    private static final String TAG = "PoemActivity2";
    /**
     * Holds the reply rows filtered by VIDEO_ID; updateListViewRebuild replaces it after closing
     * the previous one, and onDestroy closes it. Every getCount call here assumes it is non-null,
     * which holds once onCreate has called updateListViewRebuild.
     */
    Cursor mReplyCursor = null;
    DBHelper mPoemDatabaseHelper;

    /**
     * Id sent to the server as article_id or pid and used as the database filter; -1 from the
     * intent switches to guestbook mode, where it is replaced by 10.
     */
    long mPid;
    /**
     * Like count taken from the intent; it is incremented only after the server's like response
     * contains "success".
     */
    int mLikeNum;
    PullToRefreshListView mReplyListView;
    Button mBtnLike, mBtnAddReply;
    EditText mEtReply;
    /**
     * Kept as a field so the delayed runnable in showEditorDialog can point the soft keyboard at
     * the dialog's field.
     */
    EditText mEtReplyInDialog;

    /**
     * Every network helper and the avatar downloader report to this handler, and it is created
     * late in onCreate, so no request can be sent before that point.
     */
    MyHandler mHandler;

    /**
     * Shown after each reply post and dismissed by both add-reply result messages, which assume it
     * is non-null.
     */
    Dialog mProgressDialog;

    /**
     * getReplyList appends pid, version, start and end to the list endpoint; the like endpoints
     * receive article_id or reply_id as a query parameter, and the add endpoint takes a POST form.
     */
    String URL_GET_REPLY_LIST = "http://www.poem-site.example/smallvideo/get_reply_list_by_pid.php";
    String URL_LIKE_ARTICLE = "http://www.poem-site.example/like_article_by_id.php";
    String URL_ADD_REPLY = "http://www.poem-site.example/smallvideo/add_article_reply_by_id.php";
    String URL_LIKE_REPLY = "http://www.poem-site.example/like_reply_by_id.php";

    /**
     * Refreshed from preferences in every onResume and sent with each reply post.
     */
    String mUserId;
    String mUserName;
    String mUserPasswd;

    /**
     * The "PN" preferences hold the account values and the two like lists; mEditor is the one
     * editor used to append to those lists.
     */
    SharedPreferences mSp;
    SharedPreferences.Editor mEditor;

    View mHeaderView;

    /**
     * Values for msg.what; each success/failed pair is handed to one HttpGetter or HttpPoster, and
     * all values must stay distinct because one switch in MyHandler handles them all.
     */
    final static int HMSG_GET_REPLY_LIST_SUCCESS = 1;
    final static int HMSG_GET_REPLY_LIST_FAILED = 2;
    static final int HMSG_LIKE_ARTICLE_SUCCESS = 10;
    static final int HMSG_LIKE_ARTICLE_FAILED = 20;
    static final int HMSG_ADD_REPLY_SUCCESS = 100;
    static final int HMSG_ADD_REPLY_FAILED = 200;

    static final int HMSG_LIKE_REPLY_SUCCESS = 1000;
    static final int HMSG_LIKE_REPLY_FAILED = 2000;
    static final int HMSG_UPDATE_LIST_VIEW = 3002;
    static final int HMSG_UPDATE_LIST_VIEW_REBUILD = 3003;
    final static int HMSG_DOWNLOAD_IMAGE = 31;
    final static int HMSG_DOWNLOAD_IMAGE_SUCCESS = 32;
    final static int HMSG_DOWNLOAD_IMAGE_FAIL = 33;

    /**
     * Bundle keys under which the helpers store the response body; the handler reads the body back
     * with the same key.
     */
    public static final String HMSG_KEY_FOR_RESPONSE_GET_REPLY_LIST = "HMSG_KEY_FOR_RESPONSE_GET_REPLY_LIST";
    public static final String HMSG_KEY_FOR_RESPONSE_LIKE_ARTICLE = "HMSG_KEY_FOR_RESPONSE_LIKE_ARTICLE";
    public static final String HMSG_KEY_FOR_RESPONSE_ADD_REPLY = "HMSG_KEY_FOR_RESPONSE_ADD_REPLY";
    public static final String HMSG_KEY_FOR_RESPONSE_LIKE_REPLY = "HMSG_KEY_FOR_RESPONSE_LIKE_REPLY";

    /**
     * Intent extra names read in onCreate.
     */
    public static String POEM_ID = "POEM_ID";
    public static String LIKE_NUMBER = "LIKE_NUMBER";
    TextView mTvLikeNumber;

    /**
     * Pixel width of the default display, passed as the width of the success popup.
     */
    private int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        return screenWidth;
    }

    /**
     * The top of the visible window frame equals the height taken by the status bar; the popups
     * subtract it to turn the list's screen y into a window y.
     */
    private int getStatusBarHeight() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        return statusBarHeight;
    }

    /**
     * In item mode, showHotReplyIfNeedBe fills the three hot slots only when at least this many
     * rows are cached; POEM_NUM_ONE_TIME is the page size used in guestbook mode.
     */
    final static int SHOW_HOT_MIN_NUM = 20;
    final static int POEM_NUM_ONE_TIME = 15;

    BitmapDownloader mBitmapDownloader;
    /**
     * Queue of user ids whose avatars are pending; the head is the one downloading, and each
     * finish message removes its id and starts the new head, so at most one download runs at a
     * time.
     */
    ArrayList<String> mDownloadImageList;

    Dialog mCustomDilag;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to REQUEST_FOR_REPLY coming back with RESULT_OK.
        if (requestCode == REQUEST_FOR_REPLY && resultCode == RESULT_OK) {
            data.getStringExtra("content");
        }
    }

    static final int REQUEST_FOR_REPLY = 1008;

    /**
     * Builds a styled dialog whose own text field posts a reply with the same form as
     * mBtnAddReply; empty text shows a toast and leaves the dialog open, and cancelable controls
     * whether back or outside touches dismiss it.
     */
    public void showEditorDialog(Activity context, boolean cancelable){

        mCustomDilag = new Dialog(context, R.style.MyCustomDialog);

        View view = context.getLayoutInflater().inflate(R.layout.dialog_editor, null);
        Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        mEtReplyInDialog = (EditText) view.findViewById(R.id.et_content);
        final EditText et_content = mEtReplyInDialog;

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (et_content.getText().toString().length() == 0) {
                    Toast.makeText(PoemActivity2.this, R.string.str_reply_can_not_be_empty, Toast.LENGTH_SHORT).show();
                } else {
                    // Disabling the add button blocks a second post until HMSG_ADD_REPLY_SUCCESS
                    // or HMSG_ADD_REPLY_FAILED re-enables it.
                    mBtnAddReply.setEnabled(false);
                    HttpPoster httpPoster = new HttpPoster(mHandler, HMSG_KEY_FOR_RESPONSE_ADD_REPLY, HMSG_ADD_REPLY_SUCCESS, HMSG_ADD_REPLY_FAILED, URL_ADD_REPLY);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // article_id is mPid (10 in guestbook mode); the user fields are the values
                    // loaded in onResume, and the email field is always sent empty.
                    nameValuePairs.add(new BasicNameValuePair("article_id", "" + mPid));
                    nameValuePairs.add(new BasicNameValuePair("reply_content", et_content.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("reply_user_name", mUserName));
                    nameValuePairs.add(new BasicNameValuePair("reply_user_id", mUserId));
                    nameValuePairs.add(new BasicNameValuePair("reply_user_email", ""));
                    nameValuePairs.add(new BasicNameValuePair("passwd", mUserPasswd));
                    httpPoster.post(nameValuePairs);
                    // The keyboard is hidden with the dialog's window token, so this has to happen
                    // before dismiss removes that window.
                    InputMethodManager IMEmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    IMEmanager.hideSoftInputFromWindow(mCustomDilag.getWindow().getDecorView().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    mCustomDilag.dismiss();
                    // The result arrives through the UI thread's message queue, so it is handled
                    // only after this click returns and the progress dialog exists.
                    mProgressDialog = DialogHelper.showProgressDialog(
                            PoemActivity2.this, "正在添加...",
                            false);
                }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager IMEmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                IMEmanager.hideSoftInputFromWindow(mCustomDilag.getWindow().getDecorView().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                mCustomDilag.dismiss();
            }
        });

        mCustomDilag.setContentView(view);
        mCustomDilag.setCancelable(cancelable);
        mCustomDilag.show();
        // The keyboard is requested 250 ms later, giving the just-shown dialog time to attach its
        // window and field before showSoftInput targets it.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager IMEmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                IMEmanager.showSoftInput(mEtReplyInDialog, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 250);
    }

    boolean mLoadDataForFirstTime = true;
    /**
     * Set once the server answers with the ">empty<" marker; after that, reaching the last item no
     * longer asks for another page, and nothing here resets it.
     */
    boolean mAllDataGet = false;
    LinearLayout mLayoutBody;
    LinearLayout mLayoutHint;

    /**
     * True when no item id was passed; it hides the header, changes the titles, enables paging and
     * makes key presses bypass the default handling.
     */
    boolean mIsGuestbook = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before setContentView, otherwise the platform
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.poem_main);

        Log.d(TAG, "onCreate");

        Intent it = this.getIntent();
        // Without an intent nothing below runs, which leaves mHandler and mReplyCursor null.
        if (it != null) {

            mPid = it.getLongExtra(POEM_ID, -1);

            // -1 is the default for a missing POEM_ID; guestbook mode then uses the fixed id 10
            // for both the server and the database filter.
            if (mPid == -1) {
                mIsGuestbook = true;
                mPid = 10;
            }

            mDownloadImageList = new ArrayList<String>();
            mLikeNum = it.getIntExtra(LIKE_NUMBER, 0);

            mSp = getSharedPreferences("PN", Context.MODE_PRIVATE);
            mEditor = mSp.edit();

            // Keeps the keyboard hidden on entry even though the layout contains an EditText.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            mReplyListView = (PullToRefreshListView) this.findViewById(R.id.reply_list);
            LayoutInflater inflater = this.getLayoutInflater();
            mHeaderView = inflater.inflate(R.layout.poem_main_header, null);
            // The header is added before updateListViewRebuild sets the adapter, because older
            // ListView versions reject headers added after an adapter. Its views are still looked
            // up and wired in guestbook mode; they are simply not shown.
            if (!mIsGuestbook) {
                mReplyListView.getRefreshableView().addHeaderView(mHeaderView);
            }

            TextView tvPoemTitle = (TextView) mHeaderView.findViewById(R.id.tv_poem_title);
            TextView tvNewTitle = (TextView) this.findViewById(R.id.tv_title);
            TextView tvBody = (TextView) mHeaderView.findViewById(R.id.tv_body);
            TextView tvNote = (TextView) mHeaderView.findViewById(R.id.tv_note);

            ImageView ivBack = (ImageView) this.findViewById(R.id.btn_back);
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PoemActivity2.this.finish();
                }
            });
            mBtnLike = (Button) mHeaderView.findViewById(R.id.btn_like);
            mBtnAddReply = (Button) this.findViewById(R.id.btn_add_reply);
            mEtReply = (EditText) this.findViewById(R.id.et_reply);
            if (mIsGuestbook) {
                mEtReply.setHint(R.string.str_talk_hint);
            }

            // Sends the like request and switches at once to the liked look; the count and the
            // stored like list change only when the success body contains "success", and a failed
            // request re-enables the button.
            mBtnLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mBtnLike.setEnabled(false);

                    HttpGetter httpGetter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE_LIKE_ARTICLE, HMSG_LIKE_ARTICLE_SUCCESS, HMSG_LIKE_ARTICLE_FAILED, URL_LIKE_ARTICLE + "?article_id=" + mPid);
                    httpGetter.get();

                    mBtnLike.setText("已赞");
                    mBtnLike.setEnabled(false);
                    mBtnLike.setTextSize(10);
                }
            });

            String likeList = mSp.getString("PN_POEM_LIKE_LIST", "");
            // Entries are appended as ", #id", so appending "," lets each one match as "#id,". For
            // example, ", #12" becomes ", #12,", which matches "#12," but not "#1,", so id 1 is
            // not mistaken for 12.
            if ((likeList + ",").contains("#" + mPid + ",")) {
                mBtnLike.setText("已赞");
                mBtnLike.setEnabled(false);
                mBtnLike.setTextSize(10);
            }

            // Posts the same form as the dialog path; the success message clears this field and
            // re-enables the button whether or not the body says "success".
            mBtnAddReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mEtReply.getText().toString().length() == 0) {
                        Toast.makeText(PoemActivity2.this, R.string.str_reply_can_not_be_empty, Toast.LENGTH_SHORT).show();
                    } else {
                        Log.d(TAG, "===> going to add reply");
                        mBtnAddReply.setEnabled(false);

                        HttpPoster httpPoster = new HttpPoster(mHandler, HMSG_KEY_FOR_RESPONSE_ADD_REPLY, HMSG_ADD_REPLY_SUCCESS, HMSG_ADD_REPLY_FAILED, URL_ADD_REPLY);
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                        nameValuePairs.add(new BasicNameValuePair("article_id", "" + mPid));
                        nameValuePairs.add(new BasicNameValuePair("reply_content", mEtReply.getText().toString()));
                        nameValuePairs.add(new BasicNameValuePair("reply_user_name", mUserName));
                        nameValuePairs.add(new BasicNameValuePair("reply_user_id", mUserId));
                        nameValuePairs.add(new BasicNameValuePair("reply_user_email", ""));
                        nameValuePairs.add(new BasicNameValuePair("passwd", mUserPasswd));
                        httpPoster.post(nameValuePairs);

                        // The progress dialog cannot be cancelled by the user; only an add-reply
                        // result message dismisses it.
                        mProgressDialog = DialogHelper.showProgressDialog(
                                PoemActivity2.this, "正在添加...",
                                false);
                    }
                }
            });

            mTvLikeNumber = (TextView) mHeaderView.findViewById(R.id.tv_like_number);
            mTvLikeNumber.setText(mLikeNum + "");

            mLayoutHint = (LinearLayout) findViewById(R.id.layout_hint);
            // Singleton helper, also used by showHotReplyIfNeedBe for the top-reply lookups.
            mPoemDatabaseHelper = DBHelper.getInstance(this);

            LinearLayout layoutShowAuthor = (LinearLayout) this.findViewById(R.id.layout_show_author);

            if (!mIsGuestbook) {
                tvNewTitle.setText("视频评论列表");
            } else {
                tvNewTitle.setText(R.string.str_chat_room);
                layoutShowAuthor.setVisibility(View.GONE);
                ivBack.setVisibility(View.INVISIBLE);
            }

            // The author row stays hidden in both modes; guestbook mode also hides the back
            // button.
            layoutShowAuthor.setVisibility(View.GONE);
            // Created after the listeners are registered but before any of them can fire, and
            // before the downloader and the first request need it.
            mHandler = new MyHandler();

            mBitmapDownloader = new BitmapDownloader(mHandler, HMSG_DOWNLOAD_IMAGE_SUCCESS, HMSG_DOWNLOAD_IMAGE_FAIL);

            // Shows replies already stored for this id before the network answers, and hides the
            // hint layout as soon as cached rows exist.
            updateListViewRebuild();
            updateListViewNoRebuild();
            if (mReplyCursor.getCount() != 0) {
                mLayoutHint.setVisibility(View.GONE);
            }

            // In item mode getReplyList ignores this range and fetches everything.
            getReplyList(0, POEM_NUM_ONE_TIME);
            initullToRefreshListView();
        }
    }

    /**
     * Item mode overrides the range to 0 and 9999999, so all replies come in one response.
     * Guestbook mode passes the local row count as start and the page size as end; for example,
     * with 30 cached rows a pull-up sends start=30&end=15.
     */
    void getReplyList(int start, int end){
        if (!mIsGuestbook) {
            start = 0;
            end = 9999999;
        }
        HttpGetter httpGetter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE_GET_REPLY_LIST, HMSG_GET_REPLY_LIST_SUCCESS, HMSG_GET_REPLY_LIST_FAILED, URL_GET_REPLY_LIST + "?pid=" + mPid + "&version=" + "2" + "&start=" + start + "&end=" + end);
        httpGetter.get();
    }

    /**
     * Guestbook mode allows pulling both ways and also loads more when the last row becomes
     * visible; item mode turns pulling off, since one request already returns every reply.
     */
    private void initullToRefreshListView() {
        mReplyListView.setMode(PullToRefreshBase.Mode.BOTH);
        if (mIsGuestbook) {
            mReplyListView.setMode(Mode.BOTH);
            mReplyListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
                @Override
                public void onLastItemVisible() {
                    // The guard stops duplicate page requests while a refresh is running or after
                    // the server has reported no more data.
                    if (!mAllDataGet && !mReplyListView.isRefreshing()) {
                        // Switching to PULL_FROM_END before setRefreshing(true) puts the spinner
                        // in the footer rather than the header; restoring BOTH keeps both pull
                        // directions working.
                        mReplyListView.setMode(Mode.PULL_FROM_END);
                        mReplyListView.setRefreshing(true);
                        mReplyListView.setMode(Mode.BOTH);
                        getReplyList(mReplyCursor.getCount(), POEM_NUM_ONE_TIME);
                        Log.d(TAG, "----======-----");
                    }
                }
            });
        } else {
            mReplyListView.setMode(Mode.DISABLED);
        }
        // Set a listener to be invoked when the list should be refreshed.
        mReplyListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down asks for the first page again; the handler stores the rows and then
                // refreshes the cursor.
                getReplyList(0, POEM_NUM_ONE_TIME);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Uses the number of locally stored rows for this id as the next start offset.
                int len = mReplyCursor.getCount();
                getReplyList(len, POEM_NUM_ONE_TIME);
            }
        });

        // Add Custom Loading Layout
        ILoadingLayout startLabels = mReplyListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入...");// 刷新时
        startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = mReplyListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入...");// 刷新时
        endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示

        // These later calls overwrite the labels set just above, so the refreshing label in both
        // directions ends as the last string given.
        mReplyListView.getLoadingLayoutProxy(false, true)
                .setPullLabel("上拉刷新...");
        mReplyListView.getLoadingLayoutProxy(false, true)
                .setReleaseLabel("放开刷新...");
        mReplyListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
                "正在加载...");

        mReplyListView.getLoadingLayoutProxy(true, false)
                .setPullLabel("下拉刷新...");
        mReplyListView.getLoadingLayoutProxy(true, false).setReleaseLabel(
                "放开刷新...");
        mReplyListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                "正在加载...");
    }

    // 每次回到本页都重新读取帐号：作为Main的标签页时，用户可能已在"我"中切换帐号或修改密码
    @Override
    protected void onResume() {
        super.onResume();
        // An empty stored name becomes the guest label and a missing id defaults to "5"; these
        // values go into every reply form.
        mUserName = mSp.getString("PN_USER_NAME", "");
        if (mUserName.equals("")) {
            mUserName = "游客";
        }
        mUserId = mSp.getString("PN_USER_ID", "5");
        mUserPasswd = mSp.getString("PN_USER_PASSWD", "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relies on onCreate having built the cursor.
        mReplyCursor.close();
    }

    /**
     * Constructed on the main thread with no looper argument, so it binds to the main looper and
     * every case may touch views; each message first hides the hint layout.
     */
    class MyHandler extends Handler {
        public void handleMessage(android.os.Message msg) {
            Log.d(TAG,
                    "handleMessage, msg.what: " + msg.what);
            mLayoutHint.setVisibility(View.GONE);
            switch (msg.what) {
                case HMSG_GET_REPLY_LIST_SUCCESS: {
                    final String respData = msg.getData().getString(
                            HMSG_KEY_FOR_RESPONSE_GET_REPLY_LIST);
                    // The ">empty<" marker means the server has no more rows, so paging stops and
                    // the spinner ends. The body still goes to the JSON parser below, whose
                    // failure is caught.
                    if (respData.contains(">empty<")) {
                        Log.d(TAG, "mAllDataGet == ++" + mReplyListView.isRefreshing());
                        mAllDataGet = true;
                        mReplyListView.onRefreshComplete();
                        mReplyListView.invalidate();
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                            }
                        }, 1000);
                    }

                    // Store the received replies in the database off the UI thread
                    Thread t = new Thread() {
                        public void run() {
                            JSONArray arr;
                            try {
                                // Expects an object with a "reply" array; each element's keys are
                                // copied into a VideoReply and stored, and this database work runs
                                // off the UI thread.
                                arr = new JSONObject(respData).getJSONArray("reply");
                                int len = arr.length();
                                if (len > 0) {

                                    for (int i = 0; i < len; i++) {
                                        VideoReply v = new VideoReply();
                                        JSONObject jb = arr.getJSONObject(i);

                                        v.mId = jb.getString("id");
                                        v.mUserId = jb.getString("user_id");
                                        v.mVideoId = jb.getString("vieo_id");
                                        v.mUserName = jb.getString("user_name");
                                        v.mReply = jb.getString("reply");
                                        v.mCreateTime = jb.getString("create_time");
                                        // If any element lacks a key, getString throws
                                        // JSONException and the loop stops; rows already stored
                                        // stay stored.
                                        DBHelper.getInstance(PoemActivity2.this).insertOrUpdateVideoReply(v);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Sent after both success and parse failure, so the list always
                            // refreshes and onRefreshComplete always runs on the main thread.
                            mHandler.sendEmptyMessage(HMSG_UPDATE_LIST_VIEW);
                        }
                    };
                    t.start();
                    break;
                }
                case HMSG_GET_REPLY_LIST_FAILED:
                    mReplyListView.onRefreshComplete();
                    Toast.makeText(PoemActivity2.this, R.string.str_loading_fail, Toast.LENGTH_SHORT).show();
                    break;

                case HMSG_DOWNLOAD_IMAGE_SUCCESS: {
                    // obj is the user id string queued by HMSG_DOWNLOAD_IMAGE; after removing it,
                    // the requery rebinds rows so bindView finds the new file, and then the next
                    // queued id starts.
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
                    // A failed id is dropped and the queue moves on; its row keeps the default
                    // image.
                    String uid = (String) msg.obj;
                    mDownloadImageList.remove(uid);
                    Log.d(TAG, "==>> fail " + uid);
                    if (mDownloadImageList.size() > 0) {
                        mBitmapDownloader.doDownload(mDownloadImageList.get(0));
                    }
                    break;
                }

                case HMSG_DOWNLOAD_IMAGE: {
                    // Duplicate ids are ignored, and a download starts only when this id makes the
                    // queue length 1. For example, ids A, B, A in a row: A starts, B waits, the
                    // second A is ignored, and when A finishes the list is [B] and B starts.
                    String uid = (String) msg.obj;
                    if (!mDownloadImageList.contains(uid)) {
                        mDownloadImageList.add(uid);
                        Log.d(TAG, "==>> add " + uid);
                        if (mDownloadImageList.size() == 1) {
                            mBitmapDownloader.doDownload(mDownloadImageList.get(0));
                            Log.d(TAG, "==>> download " + uid);
                        }
                    } else {
                        Log.d(TAG, "==>> do nothing");
                    }
                    break;
                }

                case HMSG_LIKE_ARTICLE_SUCCESS:
                    Log.d(TAG,
                            msg.getData().getString(HMSG_KEY_FOR_RESPONSE_LIKE_ARTICLE));
                    // A like counts only if the body contains "success"; then the count rises, a
                    // popup appears at the list's top edge and ", #id" is appended so later visits
                    // show the liked state.
                    if (msg.getData().getString(HMSG_KEY_FOR_RESPONSE_LIKE_ARTICLE).contains("success")) {
                        mLikeNum++;
                        mTvLikeNumber.setText(mLikeNum + "");
                        int[] position = new int[2];
                        mReplyListView.getLocationOnScreen(position);
                        AlertUtil.autoDisappearMsgShortAtPosition(PoemActivity2.this, "点赞成功", position[0], position[1] - getStatusBarHeight(), getScreenWidth());
                        mEditor.putString("PN_POEM_LIKE_LIST", mSp.getString("PN_POEM_LIKE_LIST", "") + ", #" + mPid);
                        mEditor.commit();
                    }
                    break;

                case HMSG_LIKE_ARTICLE_FAILED:
                    // Re-enables the button so the user can try again; the liked text set on click
                    // stays.
                    mBtnLike.setEnabled(true);
                    Toast.makeText(PoemActivity2.this, R.string.str_like_fail, Toast.LENGTH_SHORT).show();
                    break;

                case HMSG_ADD_REPLY_SUCCESS:
                    Log.d(TAG,
                            msg.getData().getString(HMSG_KEY_FOR_RESPONSE_ADD_REPLY));
                    // On a "success" body, guestbook mode switches to PULL_FROM_START so the
                    // header spinner shows, then the first page is fetched again so the new reply
                    // appears. The dialog, the main input and the button are reset in every case.
                    if (msg.getData().getString(HMSG_KEY_FOR_RESPONSE_ADD_REPLY).contains("success")) {
                        int[] position = new int[2];
                        mReplyListView.getLocationOnScreen(position);
                        AlertUtil.autoDisappearMsgShortAtPosition(PoemActivity2.this, "添加成功", position[0], position[1] - getStatusBarHeight(), getScreenWidth());
                        if (mIsGuestbook) {
                            mReplyListView.setMode(Mode.PULL_FROM_START);
                            mReplyListView.setRefreshing(true);
                            mReplyListView.setMode(Mode.BOTH);
                        }
                        getReplyList(0, POEM_NUM_ONE_TIME);
                    }
                    mProgressDialog.dismiss();
                    mEtReply.setText("");
                    mBtnAddReply.setEnabled(true);
                    break;

                case HMSG_ADD_REPLY_FAILED:
                    mProgressDialog.dismiss();
                    mBtnAddReply.setEnabled(true);
                    Toast.makeText(PoemActivity2.this, R.string.str_post_reply_fail, Toast.LENGTH_SHORT).show();
                    break;

                case HMSG_LIKE_REPLY_SUCCESS:
                    // Only logged; setLikeClick already updated the icon, count and stored list
                    // when clicked.
                    Log.d(TAG, msg.getData().getString(HMSG_KEY_FOR_RESPONSE_LIKE_REPLY));
                    break;
                case HMSG_LIKE_REPLY_FAILED:
                    Toast.makeText(PoemActivity2.this, R.string.str_like_fail, Toast.LENGTH_SHORT).show();
                    break;

                // An empty cursor is replaced by a new query and adapter; otherwise it is
                // requeried in place. Both paths then end any pull spinner.
                case HMSG_UPDATE_LIST_VIEW: {
                    if (mReplyCursor.getCount() == 0) {
                        updateListViewRebuild();
                    } else {
                        updateListViewNoRebuild();
                    }
                    mLayoutHint.setVisibility(View.GONE);
                    mReplyListView.onRefreshComplete();
                    break;
                }
                case HMSG_UPDATE_LIST_VIEW_REBUILD: {
                    updateListViewRebuild();
                    mLayoutHint.setVisibility(View.GONE);
                    mReplyListView.onRefreshComplete();
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Reruns the cursor's query and keeps the same adapter, so rows update without resetting the
     * scroll position.
     */
    void updateListViewNoRebuild() {
        mReplyCursor.requery();
        mReplyListView.invalidate();
    }

    /**
     * Closes the old cursor, queries again and installs a new adapter; the from and to arrays pair
     * the three columns with the three TextViews in reply_list_cell by position.
     */
    void updateListViewRebuild() {
        if (mReplyCursor != null) {
            mReplyCursor.close();
        }
        // mPid is a long, so the quoted filter only ever holds a number, for example VIDEO_ID='10'
        // in guestbook mode.
        mReplyCursor = DBHelper.getInstance(this).getVideoReplyCursor("VIDEO_ID='" + mPid + "'");
        // 建立ListView
        MyAdapter listAdapter = new MyAdapter(this, R.layout.reply_list_cell, // 表格组件的资源编号
                mReplyCursor, // Cursor结果集
                new String[]{"REPLY", "USER_NAME", "TIME"}, // Cursor字段名称对象
                new int[]{R.id.tv_reply_content, R.id.tv_reply_username, R.id.tv_reply_time_in_str}); // 文字显示组件资源编号
        mReplyListView.setAdapter(listAdapter); // 设置显示数据
    }

    /**
     * super.bindView fills the three mapped text fields; this override then trims the time, hides
     * the per-row like count, loads the avatar and makes the row open that user's page.
     */
    class MyAdapter extends SimpleCursorAdapter {
        public MyAdapter(Context context, int layout, Cursor c, String[] from,
                         int[] to) {
            super(context, layout, c, from, to);
        }

        public static final String TAG = "MyAdapter";

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            int idIdx = cursor.getColumnIndex("REPLY_ID");
            cursor.getInt(idIdx);

            int aidIdx = cursor.getColumnIndex("USER_ID");
            final String aid = cursor.getString(aidIdx);

            int nameIdx = cursor.getColumnIndex("USER_NAME");
            final String name = cursor.getString(nameIdx);

            int timeIdx = cursor.getColumnIndex("TIME");
            String time = cursor.getString(timeIdx);

            TextView tvTime = (TextView) view.findViewById(R.id.tv_reply_time_in_str);
            // Keeps the first 16 characters of the stored time, so every TIME value must be at
            // least 16 characters long or substring throws.
            tvTime.setText(time.substring(0, 16));

            final TextView tvLikeNumber = (TextView) view.findViewById(R.id.tv_like_number);
            tvLikeNumber.setVisibility(View.GONE);
            String aidStr = "" + aid;

            // Use the cached avatar if present, otherwise queue a download
            ImageView iv = (ImageView) view.findViewById(R.id.iv_user);
            // Avatars are cached as <userId>.jpg under wcf/img on external storage. An id whose
            // canonical path falls outside that folder, for example one containing "..", gets the
            // default image and no download.
            File imgDir = new File(Environment.getExternalStorageDirectory() + "/wcf/img/");
            File f = new File(imgDir, aid + ".jpg");
            if (!isInsideFolder(imgDir, f)) {
                iv.setImageResource(R.drawable.ic_default);
            } else if (f.exists()) {
                BitmapUtil bitmapUtil = new BitmapUtil(PoemActivity2.this);
                // Decodes the cached file on the UI thread while the row is bound.
                Bitmap b = bitmapUtil.decodeUriAsBitmap(Uri.fromFile(f));
                iv.setImageBitmap(b);
            } else {
                // The default image shows now, and the queued download triggers a requery that
                // rebinds this row once the file exists.
                iv.setImageResource(R.drawable.ic_default);
                Message msg = new Message();
                msg.what = HMSG_DOWNLOAD_IMAGE;
                msg.obj = aidStr;
                mHandler.sendMessage(msg);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens UserCenter with uid and uname only when the row has a user id; the
                    // name may still be null.
                    if (null != aid) {
                        Intent it = new Intent(PoemActivity2.this, UserCenter.class);
                        it.putExtra("uid", aid);
                        it.putExtra("uname", name);
                        startActivity(it);
                    }
                }
            });
        }
    }

    /**
     * The separator appended to the base stops sibling folders from matching as a prefix: for base
     * /x/img, the file /x/img2/a.jpg fails startsWith("/x/img/"). An IOException counts as
     * outside.
     */
    private boolean isInsideFolder(File base, File f) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks the reply like list with the same "#id," rule as the item likes. If the reply is not
     * yet liked, it sends the request, switches the icon, adds one to the displayed number (the
     * TextView must hold an integer) and records ", #id" right away; the failure message only
     * shows a toast.
     */
    void setLikeClick(final ImageView ivLike, final TextView tvLikeNumber, final int id) {
        ivLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String likeList = mSp.getString("PN_REPLY_LIKE_LIST", "");
                if ((likeList + ",").contains("#" + id + ",")) {
                    Toast.makeText(PoemActivity2.this, "已赞过该评论了哦亲", Toast.LENGTH_SHORT).show();
                } else {
                    HttpGetter httpGetter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE_LIKE_REPLY, HMSG_LIKE_REPLY_SUCCESS, HMSG_LIKE_REPLY_FAILED, URL_LIKE_REPLY + "?reply_id=" + id);
                    httpGetter.get();
                    ivLike.setImageResource(R.drawable.like3);
                    tvLikeNumber.setText("" + (Integer.valueOf(tvLikeNumber.getText().toString()) + 1));
                    mEditor.putString("PN_REPLY_LIKE_LIST", likeList + ", #" + id);
                    mEditor.commit();
                }
            }
        });
    }

    /**
     * Item mode only: with at least SHOW_HOT_MIN_NUM cached rows, fills slots 1 to 3 from
     * getHotestReply indexes 0 to 2, hides slot 4, relabels the section and shows layout_hot_3;
     * otherwise layout_hot_3 is hidden.
     */
    void showHotReplyIfNeedBe() {
        if (!mIsGuestbook) {
            if (mReplyCursor.getCount() >= SHOW_HOT_MIN_NUM) {
                Reply top1 = mPoemDatabaseHelper.getHotestReply(0, mPid);
                Reply top2 = mPoemDatabaseHelper.getHotestReply(1, mPid);
                Reply top3 = mPoemDatabaseHelper.getHotestReply(2, mPid);

                // Read once and checked for each slot, so the icons show which hot replies this
                // device already liked.
                String likeList = mSp.getString("PN_REPLY_LIKE_LIST", "");

                TextView tvHot1Content = (TextView) mHeaderView.findViewById(R.id.hot1_tv_reply_content);
                TextView tvHot1Time = (TextView) mHeaderView.findViewById(R.id.hot1_tv_reply_time_in_str);
                TextView tvHot1Name = (TextView) mHeaderView.findViewById(R.id.hot1_tv_reply_username);
                final TextView tvHot1LikeNumber = (TextView) mHeaderView.findViewById(R.id.hot1_tv_like_number);
                ImageView ivHot1Like = (ImageView) mHeaderView.findViewById(R.id.hot1_iv_like);
                if ((likeList + ",").contains("#" + top1.mReplyId + ",")) {
                    ivHot1Like.setImageResource(R.drawable.like3);
                } else {
                    ivHot1Like.setImageResource(R.drawable.like1);
                }
                setLikeClick(ivHot1Like, tvHot1LikeNumber, top1.mReplyId);

                tvHot1Content.setText(top1.mReplyBody);
                tvHot1Time.setText(top1.mReplyTime);
                tvHot1Name.setText(top1.mReplyUserName);
                tvHot1LikeNumber.setText(top1.mLikeNumber + "");

                TextView tvHot2Content = (TextView) mHeaderView.findViewById(R.id.hot2_tv_reply_content);
                TextView tvHot2Time = (TextView) mHeaderView.findViewById(R.id.hot2_tv_reply_time_in_str);
                TextView tvHot2Name = (TextView) mHeaderView.findViewById(R.id.hot2_tv_reply_username);
                final TextView tvHot2LikeNumber = (TextView) mHeaderView.findViewById(R.id.hot2_tv_like_number);
                ImageView ivHot2Like = (ImageView) mHeaderView.findViewById(R.id.hot2_iv_like);
                if ((likeList + ",").contains("#" + top2.mReplyId + ",")) {
                    ivHot2Like.setImageResource(R.drawable.like3);
                } else {
                    ivHot2Like.setImageResource(R.drawable.like1);
                }
                setLikeClick(ivHot2Like, tvHot2LikeNumber, top2.mReplyId);

                tvHot2Content.setText(top2.mReplyBody);
                tvHot2Time.setText(top2.mReplyTime);
                tvHot2Name.setText(top2.mReplyUserName);
                tvHot2LikeNumber.setText(top2.mLikeNumber + "");

                TextView tvHot3Content = (TextView) mHeaderView.findViewById(R.id.hot3_tv_reply_content);
                TextView tvHot3Time = (TextView) mHeaderView.findViewById(R.id.hot3_tv_reply_time_in_str);
                TextView tvHot3Name = (TextView) mHeaderView.findViewById(R.id.hot3_tv_reply_username);
                final TextView tvHot3LikeNumber = (TextView) mHeaderView.findViewById(R.id.hot3_tv_like_number);
                ImageView ivHot3Like = (ImageView) mHeaderView.findViewById(R.id.hot3_iv_like);
                if ((likeList + ",").contains("#" + top3.mReplyId + ",")) {
                    ivHot3Like.setImageResource(R.drawable.like3);
                } else {
                    ivHot3Like.setImageResource(R.drawable.like1);
                }
                setLikeClick(ivHot3Like, tvHot3LikeNumber, top3.mReplyId);

                tvHot3Content.setText(top3.mReplyBody);
                tvHot3Time.setText(top3.mReplyTime);
                tvHot3Name.setText(top3.mReplyUserName);
                tvHot3LikeNumber.setText(top3.mLikeNumber + "");

                LinearLayout layout_hot_4 = (LinearLayout) mHeaderView.findViewById(R.id.layout_hot_4);
                layout_hot_4.setVisibility(View.GONE);
                ((TextView) (mHeaderView.findViewById(R.id.tv_label_reply))).setText("热门评论");

                LinearLayout l = (LinearLayout) mHeaderView.findViewById(R.id.layout_hot_3);
                l.setVisibility(View.VISIBLE);

            } else {
                LinearLayout l = (LinearLayout) mHeaderView.findViewById(R.id.layout_hot_3);
                l.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In guestbook mode every key returns false without calling super, so the default key
        // handling never runs there, and the back key does not finish the activity that way.
        if (mIsGuestbook) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}

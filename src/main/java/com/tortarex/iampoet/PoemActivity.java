/*
 * Shows one poem with its replies, or, when started without a poem id, a paged guestbook chat.
 * onCreate reads the id, the user's credentials and the like lists from SharedPreferences, fills
 * the header from the local database, builds the reply list on a database cursor and then asks the
 * server for fresh replies. Every network and download result comes back through MyHandler on the
 * main thread. Reply XML is parsed into the database on a worker thread, after which the handler
 * either requeries the cursor or rebuilds the adapter. Likes are kept locally as '#id' tokens in
 * preference strings, so the UI can mark what this device has already liked.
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
import android.view.View;
import android.view.View.OnClickListener;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tortarex.forumutil.AlertUtil;
import com.tortarex.forumutil.BitmapUtil;
import com.tortarex.forumutil.DialogHelper;
import com.tortarex.http.BitmapDownloader;
import com.tortarex.http.HttpGetter;
import com.tortarex.http.HttpPoster;
import com.tortarex.iampoet.db.Data;
import com.tortarex.iampoet.db.Poem;
import com.tortarex.iampoet.db.Reply;
import com.wz.wechatfilemanager.R;
import com.wz.wechatfilemanager.db.DBHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PoemActivity extends Activity {
	static final int REQUEST_FOR_REPLY = 1008;
	/**
	 * Page size for guestbook fetches. It is passed as the end argument of getReplyList on the
	 * first load, on pull-to-refresh and when the last row becomes visible.
	 */
	static final int POEM_NUM_ONE_TIME = 15;

	private static final String TAG = "PoemActivity";
	public static String POEM_ID = "POEM_ID";
	public static String LIKE_NUMBER = "LIKE_NUMBER";

	long mPid;
	DBHelper mPoemDatabaseHelper;
	Cursor mReplyCursor = null;

	MyHandler mHandler;
	BitmapDownloader mBitmapDownloader;
	Button mBtnLike;
	Button mBtnAddReply;

	SharedPreferences mSp;
	SharedPreferences.Editor mEditor;
	String mUserName;
	String mUserId;
	String mUserPasswd;

	/**
	 * Message codes that MyHandler switches on. Each HttpGetter or HttpPoster is given one success
	 * code and one failure code from this set. The download codes come from BitmapDownloader, and
	 * the list-update codes are posted by the reply-parsing thread.
	 */
	static final int HMSG_GET_REPLY_LIST_SUCCESS = 1;
	static final int HMSG_GET_REPLY_LIST_FAILED = 2;
	static final int HMSG_LIKE_ARTICLE_SUCCESS = 10;
	static final int HMSG_LIKE_ARTICLE_FAILED = 20;
	static final int HMSG_ADD_REPLY_SUCCESS = 100;
	static final int HMSG_ADD_REPLY_FAILED = 200;
	static final int HMSG_LIKE_REPLY_SUCCESS = 1000;
	static final int HMSG_LIKE_REPLY_FAILED = 2000;
	static final int HMSG_DOWNLOAD_IMAGE = 31;
	static final int HMSG_DOWNLOAD_IMAGE_SUCCESS = 32;
	static final int HMSG_DOWNLOAD_IMAGE_FAIL = 33;
	static final int HMSG_UPDATE_LIST_VIEW = 3002;
	static final int HMSG_UPDATE_LIST_VIEW_REBUILD = 3003;

	/**
	 * Bundle keys. The handler reads the server's response text from msg.getData() under the same
	 * key that was passed to the getter or poster.
	 */
	public static final String HMSG_KEY_FOR_RESPONSE_GET_REPLY_LIST = "HMSG_KEY_FOR_RESPONSE_GET_REPLY_LIST";
	public static final String HMSG_KEY_FOR_RESPONSE_LIKE_ARTICLE = "HMSG_KEY_FOR_RESPONSE_LIKE_ARTICLE";
	public static final String HMSG_KEY_FOR_RESPONSE_ADD_REPLY = "HMSG_KEY_FOR_RESPONSE_ADD_REPLY";
	public static final String HMSG_KEY_FOR_RESPONSE_LIKE_REPLY = "HMSG_KEY_FOR_RESPONSE_LIKE_REPLY";

	View mHeaderView;
	String URL_GET_REPLY_LIST = "http://www.verse-host.example/get_reply_list_by_pid.php";
	String URL_LIKE_ARTICLE = "http://www.verse-host.example/like_article_by_id.php";
	String URL_ADD_REPLY = "http://www.verse-host.example/add_article_reply_by_id.php";
	String URL_LIKE_REPLY = "http://www.verse-host.example/like_reply_by_id.php";
	
	Dialog mCustomDilag;
	Dialog mProgressDialog;
	TextView mTvLikeNumber;
	int mLikeNum;
	EditText mEtReply;
	PullToRefreshListView mReplyListView;
	LinearLayout mLayoutHint;
	/**
	 * Avatar ids waiting to be downloaded, in order. The head is the download in flight, and the
	 * contains check in the handler stops an id from being queued twice while rows rebind.
	 */
	ArrayList<String> mDownloadImageList;
	EditText mEtReplyInDialog;

	/**
	 * Stays true until the first reply-list response is processed. That first response decides
	 * whether the list is rebuilt and, for the guestbook, whether local replies are wiped.
	 */
	boolean mLoadDataForFirstTime = true;
	/**
	 * Set once the server answers with an empty page. After that, reaching the last row no longer
	 * starts a fetch.
	 */
	boolean mAllDataGet = false;

	/**
	 * Minimum number of local replies for a poem before the three hot replies are shown in the
	 * header.
	 */
	static final int SHOW_HOT_MIN_NUM = 20;

	/**
	 * True when no POEM_ID extra was given. It switches the screen to chat-room mode: no header,
	 * no likes on rows, and paged loading.
	 */
	boolean mIsGuestbook = false;

	private int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * Takes the top of the window's visible frame as the status bar height. The value is 0 until
	 * the window has been laid out, which is why it is only called from handler callbacks.
	 */
	private int getStatusBarHeight() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		return statusBarHeight;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_FOR_REPLY && resultCode == RESULT_OK) {
			data.getStringExtra("content");
		}
	}

	/**
	 * 添加回复的弹出对话框
	 * 
	 * @param context
	 * @param cancelable
	 */
	public void showEditorDialog(final Activity context, boolean cancelable) {
		// Requires onCreate to have run first, because the OK handler uses mHandler, mBtnAddReply
		// and the user fields. The post and the progress dialog match the inline add button, so
		// the response goes through the same HMSG_ADD_REPLY_* path, and that path dismisses
		// mProgressDialog.
		mCustomDilag = new Dialog(context, R.style.MyCustomDialog);
		View view = context.getLayoutInflater().inflate(R.layout.dialog_editor, null);
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		mEtReplyInDialog = (EditText) view.findViewById(R.id.et_content);
		// A final local copy lets the anonymous listener capture the EditText that belongs to this
		// dialog.
		final EditText et_content = mEtReplyInDialog;
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (et_content.getText().toString().length() == 0) {
					Toast.makeText(PoemActivity.this, R.string.str_reply_can_not_be_empty,
							Toast.LENGTH_SHORT).show();
				} else {
					// Disabling the add button blocks a second post until the handler re-enables
					// it on success or on failure.
					mBtnAddReply.setEnabled(false);
					HttpPoster poster = new HttpPoster(mHandler, HMSG_KEY_FOR_RESPONSE_ADD_REPLY,
							HMSG_ADD_REPLY_SUCCESS, HMSG_ADD_REPLY_FAILED, URL_ADD_REPLY);
					List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					postParameters.add(new BasicNameValuePair("article_id", "" + mPid));
					postParameters.add(new BasicNameValuePair("reply_content", et_content
							.getText().toString()));
					postParameters.add(new BasicNameValuePair("reply_user_name", mUserName));
					postParameters.add(new BasicNameValuePair("reply_user_id", mUserId));
					postParameters.add(new BasicNameValuePair("reply_user_email", ""));
					postParameters.add(new BasicNameValuePair("passwd", mUserPasswd));
					poster.post(postParameters);

					// 隐藏输入法
					InputMethodManager IMEmanager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					IMEmanager.hideSoftInputFromWindow(mCustomDilag.getWindow().getDecorView()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					mCustomDilag.dismiss();
					mProgressDialog = DialogHelper.showProgressDialog(PoemActivity.this,
							"正在添加...", false);

				}

			}
		});

		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 隐藏输入法
				InputMethodManager IMEmanager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				IMEmanager.hideSoftInputFromWindow(mCustomDilag.getWindow().getDecorView()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				mCustomDilag.dismiss();
			}
		});

		mCustomDilag.setContentView(view);
		mCustomDilag.setCancelable(cancelable);
		mCustomDilag.show();

		// The keyboard is requested 250 ms later through mHandler, which gives the dialog time to
		// be attached and focused first.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager IMEmanager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				IMEmanager.showSoftInput(mEtReplyInDialog, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 250);
	}

	@Override
	public void onCreate(Bundle bundle) {
		// requestWindowFeature must come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(bundle);
		setContentView(R.layout.poem_main);
		Log.d(TAG, "onCreate");
		Intent it = getIntent();
		if (it != null) {
			// A missing extra yields -1, and that value selects guestbook mode.
			mPid = it.getLongExtra(PoemActivity.POEM_ID, -1); // 读取main传给poem的遍历来获取pid
			if (mPid == -1) {
				mIsGuestbook = true;
				// 留言板 pid = 10
				mPid = 10;
			}
			mDownloadImageList = new ArrayList<String>();
			mLikeNum = it.getIntExtra(LIKE_NUMBER, 0);
			// User name, id and password come from the private "PN" preferences and are sent with
			// every reply post. An empty name falls back to a fixed guest label.
			mSp = getSharedPreferences("PN", MODE_PRIVATE);
			mEditor = mSp.edit();
			mUserName = mSp.getString("PN_USER_NAME", "");
			if (mUserName.equals("")) {
				mUserName = "游客";
			}
			mUserId = mSp.getString("PN_USER_ID", "5");
			mUserPasswd = mSp.getString("PN_USER_PASSWD", "");

			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			// 下面是UI初始化
			mReplyListView = (PullToRefreshListView) findViewById(R.id.reply_list);
			View headerView = getLayoutInflater().inflate(R.layout.poem_main_header, null);
			mHeaderView = headerView;
			// Only poem pages get the header with title, body, like button and hot replies.
			// mHeaderView is still kept in guestbook mode, but it is never added to the list.
			if (!mIsGuestbook) {
				mReplyListView.getRefreshableView().addHeaderView(headerView);
			}
			TextView tvTitle = (TextView) headerView.findViewById(R.id.tv_poem_title);
			TextView tvNewTitle = (TextView) findViewById(R.id.tv_title);
			TextView tvContent = (TextView) headerView.findViewById(R.id.tv_body);
			TextView tvNote = (TextView) headerView.findViewById(R.id.tv_note);
			ImageView ivBack = (ImageView) findViewById(R.id.btn_back);

			ivBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					PoemActivity.this.finish();
				}
			});
			mBtnLike = (Button) headerView.findViewById(R.id.btn_like);
			mBtnAddReply = (Button) findViewById(R.id.btn_add_reply);
			mEtReply = (EditText) findViewById(R.id.et_reply);
			if (mIsGuestbook) {
				mEtReply.setHint(R.string.str_talk_hint);
			}

			// The button switches to the liked label as soon as it is clicked. The count and the
			// stored like list change only when the server's reply contains "success".
			mBtnLike.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mBtnLike.setEnabled(false);

					HttpGetter getter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE_LIKE_ARTICLE,
							HMSG_LIKE_ARTICLE_SUCCESS, HMSG_LIKE_ARTICLE_FAILED, URL_LIKE_ARTICLE
									+ "?article_id=" + mPid);
					getter.get();
					mBtnLike.setText("已赞");
					mBtnLike.setEnabled(false);
					mBtnLike.setTextSize(10.f);
				}
			});

			// The list looks like ", #5, #12". Appending "," before the search makes "#12," match
			// only id 12, so id 1 does not falsely match "#12".
			String likeList = mSp.getString("PN_POEM_LIKE_LIST", "");
			if ((likeList + ",").contains("#" + mPid + ",")) {
				mBtnLike.setText("已赞");
				mBtnLike.setEnabled(false);
				mBtnLike.setTextSize(10.f);
			}

			// Posts the reply typed in the bottom field. The result arrives as
			// HMSG_ADD_REPLY_SUCCESS or HMSG_ADD_REPLY_FAILED, and both dismiss the progress
			// dialog shown below.
			mBtnAddReply.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (mEtReply.getText().toString().length() == 0) {
						Toast.makeText(PoemActivity.this, R.string.str_reply_can_not_be_empty,
								Toast.LENGTH_SHORT).show();
					} else {
						mBtnAddReply.setEnabled(false);
						HttpPoster poster = new HttpPoster(mHandler, HMSG_KEY_FOR_RESPONSE_ADD_REPLY,
								HMSG_ADD_REPLY_SUCCESS, HMSG_ADD_REPLY_FAILED, URL_ADD_REPLY);
						List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
						postParameters.add(new BasicNameValuePair("article_id", "" + mPid));
						postParameters.add(new BasicNameValuePair("reply_content", mEtReply
								.getText().toString()));
						postParameters.add(new BasicNameValuePair("reply_user_name", mUserName));
						postParameters.add(new BasicNameValuePair("reply_user_id", mUserId));
						postParameters.add(new BasicNameValuePair("reply_user_email", ""));
						postParameters.add(new BasicNameValuePair("passwd", mUserPasswd));
						poster.post(postParameters);

						mProgressDialog = DialogHelper.showProgressDialog(PoemActivity.this,
								"正在添加...", false);
					}

				}
			});

			mTvLikeNumber = (TextView) headerView.findViewById(R.id.tv_like_number);
			mTvLikeNumber.setText("" + mLikeNum);
			mLayoutHint = (LinearLayout) findViewById(R.id.layout_hint);
			mPoemDatabaseHelper = DBHelper.getInstance(this);
			LinearLayout layoutShowAuthor = (LinearLayout) findViewById(R.id.layout_show_author);
			if (!mIsGuestbook) {
				// Falls back to an empty Poem when this pid is not in the local database, so the
				// header shows the placeholder text instead of failing on null.
				Poem p = mPoemDatabaseHelper.getPoemInfoByPid(mPid);
				if (p == null)
					p = new Poem();
				final TextView tvPoet = (TextView) headerView.findViewById(R.id.tv_poet);
				tvPoet.setText(p.mPoetName);
				// Captured as finals so that the poet name and the author row open the same
				// UserCenter page. uurl is added only when the poem has a poet url.
				final String poetUrl = p.mPoetUrl;
				final String uid = "" + p.mPoetId;
				final String uname = "" + p.mPoetName;
				tvPoet.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(PoemActivity.this, UserCenter.class);
						it.putExtra("uid", uid);
						it.putExtra("uname", uname);
						if (poetUrl != null) {
							it.putExtra("uurl", poetUrl);
						}
						startActivity(it);
					}
				});
				Log.d(TAG, "abc:" + p.toString());
				tvTitle.setText((p.mPoemTitle != null) ? p.mPoemTitle : "暂无");
				tvContent.setText((p.mPoemBody != null) ? p.mPoemBody : "暂无");
				if (p.mPoemNote != null && p.mPoemNote.length() > 0) {
					tvNote.setText(p.mPoemNote);
				} else {
					LinearLayout l = (LinearLayout) findViewById(R.id.layout_note);
					l.setVisibility(View.GONE);
				}

				layoutShowAuthor.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent it = new Intent(PoemActivity.this, UserCenter.class);
						it.putExtra("uid", uid);
						it.putExtra("uname", uname);
						if (poetUrl != null) {
							it.putExtra("uurl", poetUrl);
						}
						startActivity(it);
					}
				});
			} else {
				tvNewTitle.setText(R.string.str_chat_room);
				layoutShowAuthor.setVisibility(View.GONE);
				ivBack.setVisibility(View.INVISIBLE);
			}

			// mHandler is created here: after the click listeners, which only read it when
			// clicked, and before the downloader and the first list build, which both need it.
			mHandler = new MyHandler();

			mBitmapDownloader = new BitmapDownloader(mHandler, HMSG_DOWNLOAD_IMAGE_SUCCESS,
					HMSG_DOWNLOAD_IMAGE_FAIL);
			// The rebuild creates mReplyCursor and the adapter. It must run before
			// updateListViewNoRebuild, which requeries that cursor.
			updateListViewRebuild();

			// 从本地加载数据显示，若没有则显示加载的进度条
			updateListViewNoRebuild();
			// The loading hint stays visible only when nothing is cached locally. Any message that
			// MyHandler receives hides it.
			if (mReplyCursor.getCount() == 0) {
			} else {
				mLayoutHint.setVisibility(View.GONE);
			}

			getReplyList(0, POEM_NUM_ONE_TIME);
			initullToRefreshListView();
		}
	}

	/**
	 * Poem pages always fetch every reply, because the range is overridden with 0 and 9999999;
	 * only the guestbook is paged. For example, with 30 rows loaded a guestbook pull-up sends
	 * start=30 and end=15. The result arrives as HMSG_GET_REPLY_LIST_SUCCESS or
	 * HMSG_GET_REPLY_LIST_FAILED.
	 */
	void getReplyList(int start, int end) {
		if (mIsGuestbook == false) {
			start = 0;
			end = 9999999;
		}
		HttpGetter getter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE_GET_REPLY_LIST,
				HMSG_GET_REPLY_LIST_SUCCESS, HMSG_GET_REPLY_LIST_FAILED, URL_GET_REPLY_LIST
						+ "?pid=" + mPid + "&version=" + "2" + "&start=" + start + "&end=" + end);
		getter.get();
	}

	/**
	 * Binds reply rows. SimpleCursorAdapter fills content, name, time and like count from the
	 * columns given in updateListViewRebuild, and bindView then overrides the time text, like
	 * icon, avatar and click handlers. Rows are recycled, so every view state and listener is set
	 * again on each bind.
	 */
	class MyAdapter extends SimpleCursorAdapter {
		public static final String TAG = "MyAdapter";

		public MyAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			int idIdx = cursor.getColumnIndex("reply_id");
			final int id = cursor.getInt(idIdx);

			int aidIdx = cursor.getColumnIndex("aid");
			final String aid = cursor.getString(aidIdx);
			int nameIdx = cursor.getColumnIndex("user_name");
			final String name = cursor.getString(nameIdx);
			int timeIdx = cursor.getColumnIndex("reply_time");
			final String time = cursor.getString(timeIdx);

			TextView tvTime = (TextView) view.findViewById(R.id.tv_reply_time_in_str);
			// Keeps the first 16 characters of reply_time. The stored value must be at least that
			// long, or substring throws.
			tvTime.setText(time.substring(0, 16));

			final TextView tvLikeNumber = (TextView) view.findViewById(R.id.tv_like_number);
			final ImageView ivLike = (ImageView) view.findViewById(R.id.iv_like);
			String likeList = mSp.getString("PN_REPLY_LIKE_LIST", "");
			if ((likeList + ",").contains("#" + id + ",")) {
				ivLike.setImageResource(R.drawable.like3);
			} else {
				ivLike.setImageResource(R.drawable.like1);
			}
			// Visibility is set in both branches because a recycled row may carry the other state
			// from an earlier bind.
			if (mIsGuestbook) {
				ivLike.setVisibility(View.GONE);
				tvLikeNumber.setVisibility(View.GONE);
			} else {
				ivLike.setVisibility(View.VISIBLE);
				tvLikeNumber.setVisibility(View.VISIBLE);
			}

			String aidStr = "" + aid;

			ImageView iv = (ImageView) view.findViewById(R.id.iv_user);
			// Avatars are cached on external storage as <aid>.jpg in iampoet/img. The path is the
			// same one the downloader's result must land in for this check to find it.
			File f = new File(Environment.getExternalStorageDirectory() + "/iampoet/img/" + aid
					+ ".jpg");
			if (f.exists()) {
				BitmapUtil bitmapUtil = new BitmapUtil(PoemActivity.this);
				Bitmap b = bitmapUtil.decodeUriAsBitmap(Uri.fromFile(f));
				iv.setImageBitmap(b);
			} else {
				iv.setImageResource(R.drawable.ic_default);
				// A missing avatar shows the default image and posts HMSG_DOWNLOAD_IMAGE. The
				// handler ignores ids that are already queued, so rebinding the same row does not
				// start duplicate downloads.
				Message msg = new Message();
				msg.what = HMSG_DOWNLOAD_IMAGE;
				msg.obj = aidStr;
				mHandler.sendMessage(msg);
			}
			ivLike.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String likeList = mSp.getString("PN_REPLY_LIKE_LIST", "");
					// Checked again at click time, not at bind time, because a like recorded after
					// this row was bound must still be refused.
					if ((likeList + ",").contains("#" + id + ",")) {
						Toast.makeText(PoemActivity.this, "已赞过该评论了哦亲", Toast.LENGTH_SHORT)
								.show();
					} else {
						HttpGetter getter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE_LIKE_REPLY,
								HMSG_LIKE_REPLY_SUCCESS, HMSG_LIKE_REPLY_FAILED, URL_LIKE_REPLY
										+ "?reply_id=" + id);
						getter.get();
						// Updates the icon and the count right away, without waiting for the
						// server. Integer.valueOf expects the displayed count to be a plain
						// integer.
						ivLike.setImageResource(R.drawable.like3);
						tvLikeNumber.setText(""
								+ (Integer.valueOf(tvLikeNumber.getText().toString()) + 1));
						// Appends ", #<id>", which keeps the format that the contains check above
						// relies on. commit writes it before the next bind reads it.
						mEditor.putString("PN_REPLY_LIKE_LIST", likeList + ", " + "#" + id);
						mEditor.commit();
					}
				}
			});

			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Opening the user page needs an author id, so rows without aid do nothing
					// when tapped.
					if (aid != null) {
						Intent it = new Intent(PoemActivity.this, UserCenter.class);
						it.putExtra("uid", aid);
						it.putExtra("uname", name);
						startActivity(it);
					}

				}
			});
		}
	}

	/**
	 * Guestbook lists can be pulled at both ends and also fetch the next page when the last row
	 * shows. Poem lists always load everything, so pulling is turned off for them.
	 */
	private void initullToRefreshListView() {

		mReplyListView.setMode(Mode.BOTH);

		if (mIsGuestbook == true) {
			mReplyListView.setMode(Mode.BOTH);

			mReplyListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
				@Override
				public void onLastItemVisible() {
					// The mode is set to PULL_FROM_END only while setRefreshing runs, so the
					// footer rather than the header shows the spinner. It is then restored so that
					// both pulls keep working. The next page starts at the current row count.
					if (mAllDataGet == false && mReplyListView.isRefreshing() == false) {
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

		mReplyListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down always asks again for the first page. The handler then refreshes the
				// cursor from the database.
				getReplyList(0, POEM_NUM_ONE_TIME);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				int len = mReplyCursor.getCount();
				getReplyList(len, POEM_NUM_ONE_TIME);
			}

		});
		// getLoadingLayoutProxy(true, false) addresses the header labels used for pull-down, and
		// (false, true) addresses the footer labels used for pull-up.
		ILoadingLayout startLabels = mReplyListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入...");// 刷新时
		startLabels.setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = mReplyListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入...");// 刷新时
		endLabels.setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示

		mReplyListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉刷新...");// 刚上拉时，显示的提示
		mReplyListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开刷新...");// 上拉达到一定距离时，显示的提示
		mReplyListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");// 刷新时

		mReplyListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
		mReplyListView.getLoadingLayoutProxy(true, false).setReleaseLabel("放开刷新...");// 下来达到一定距离时，显示的提示
		mReplyListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在加载...");// 刷新时
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onCreate may return before the cursor is created
		if (mReplyCursor != null) {
			mReplyCursor.close();
		}
	}

	/**
	 * Runs on the main thread because it is created in onCreate. Network replies, download results
	 * and the worker's list-update messages all arrive here, so views are touched only from this
	 * thread.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage, msg.what: " + msg.what);
			mLayoutHint.setVisibility(View.GONE);

			switch (msg.what) {

			case HMSG_GET_REPLY_LIST_SUCCESS: {
				final String respData = msg.getData().getString(HMSG_KEY_FOR_RESPONSE_GET_REPLY_LIST);
				// A response containing ">empty<" means no more rows. It marks the list complete
				// and stops the refresh spinner, but the parse below still runs.
				if (respData.contains(">empty<")) {
					Log.d(TAG, "mAllDataGet == ++" + mReplyListView.isRefreshing());
					mAllDataGet = true;
					mReplyListView.onRefreshComplete();
					mReplyListView.invalidate();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
						}
					}, 1000);
				}
				// Parsing and database writes run on a worker thread. The message sent at the end
				// brings the list refresh back to the main thread.
				Thread t = new Thread() {
					public void run() {
						int hmsg = HMSG_UPDATE_LIST_VIEW;
						// On the first response the guestbook wipes its local replies so the chat
						// restarts from the server's page, and it rebuilds. A poem page rebuilds
						// only when it had no cached rows; otherwise a requery is enough.
						if (mLoadDataForFirstTime) {
							// 首次读取：留言板清空本地回复，或本地无数据时重建列表
							if (mIsGuestbook) {
								mPoemDatabaseHelper.deleteReplyByPoemId("" + mPid);
								hmsg = HMSG_UPDATE_LIST_VIEW_REBUILD;
							} else {
								int count = mReplyCursor.getCount();
								if (count == 0) {
									hmsg = HMSG_UPDATE_LIST_VIEW_REBUILD;
								}
							}
							mLoadDataForFirstTime = false;
						}

						Data.initReplyByDataInXML(mPoemDatabaseHelper, respData);
						mHandler.sendEmptyMessage(hmsg);
					}
				};
				t.start();
			}
				break;

			case HMSG_LIKE_ARTICLE_SUCCESS: {
				Log.d(TAG, msg.getData().getString(HMSG_KEY_FOR_RESPONSE_LIKE_ARTICLE));
				// Only a response containing "success" counts as a like. The label set at click
				// time stays as it is either way.
				if (msg.getData().getString(HMSG_KEY_FOR_RESPONSE_LIKE_ARTICLE).contains("success")) {
					mLikeNum++;
					mTvLikeNumber.setText("" + mLikeNum);

					// The toast is placed at the list's top-left corner, shifted up by the status
					// bar height into window coordinates, and spans the screen width.
					int[] position = new int[2];
					mReplyListView.getLocationOnScreen(position);
					AlertUtil.autoDisappearMsgShortAtPosition(PoemActivity.this, "点赞成功",
							position[0], position[1] - getStatusBarHeight(), getScreenWidth());
					// Records "#<pid>" so that reopening this poem shows the liked state through
					// the check in onCreate.
					mEditor.putString("PN_POEM_LIKE_LIST",
							mSp.getString("PN_POEM_LIKE_LIST", "") + ", " + "#" + mPid);
					mEditor.commit();
				}
			}
				break;

			case HMSG_LIKE_ARTICLE_FAILED: {
				mBtnLike.setEnabled(true);
				Toast.makeText(PoemActivity.this, R.string.str_like_fail, Toast.LENGTH_SHORT)
						.show();
			}
				break;

			case HMSG_ADD_REPLY_SUCCESS: {
				Log.d(TAG, msg.getData().getString(HMSG_KEY_FOR_RESPONSE_ADD_REPLY));
				if (msg.getData().getString(HMSG_KEY_FOR_RESPONSE_ADD_REPLY).contains("success")) {
					int[] position = new int[2];
					mReplyListView.getLocationOnScreen(position);
					AlertUtil.autoDisappearMsgShortAtPosition(PoemActivity.this, "添加成功",
							position[0], position[1] - getStatusBarHeight(), getScreenWidth());

					// In the guestbook the mode is briefly set to PULL_FROM_START so the header
					// spinner shows while the first page is fetched again.
					if (mIsGuestbook == true) {
						mReplyListView.setMode(Mode.PULL_FROM_START);
						mReplyListView.setRefreshing(true);
						mReplyListView.setMode(Mode.BOTH);
					}
					getReplyList(0, POEM_NUM_ONE_TIME);
				}
				// Runs after any add-reply response, with success text or without it, so the
				// progress dialog is closed and the button restored. mProgressDialog was set by
				// the click handler before the post was sent.
				mProgressDialog.dismiss();
				mEtReply.setText("");
				mBtnAddReply.setEnabled(true);

			}
				break;

			case HMSG_ADD_REPLY_FAILED: {
				mProgressDialog.dismiss();
				mBtnAddReply.setEnabled(true);
				Toast.makeText(PoemActivity.this, R.string.str_post_reply_fail, Toast.LENGTH_SHORT)
						.show();
			}
				break;

			case HMSG_LIKE_REPLY_SUCCESS: {
				Log.d(TAG, msg.getData().getString(HMSG_KEY_FOR_RESPONSE_LIKE_REPLY));
			}
				break;

			case HMSG_LIKE_REPLY_FAILED: {
				Toast.makeText(PoemActivity.this, R.string.str_like_fail, Toast.LENGTH_SHORT).show();
			}
				break;

			case HMSG_UPDATE_LIST_VIEW: {
				updateListViewNoRebuild();
				mLayoutHint.setVisibility(View.GONE);
				// onRefreshComplete stops a spinner started by a pull or by setRefreshing; the
				// same call ends every list-update path.
				mReplyListView.onRefreshComplete();
			}
				break;

			case HMSG_UPDATE_LIST_VIEW_REBUILD: {
				updateListViewRebuild();
				showHotReplyIfNeedBe();
				mLayoutHint.setVisibility(View.GONE);
				mReplyListView.onRefreshComplete();
			}
				break;

			case HMSG_GET_REPLY_LIST_FAILED: {
				mReplyListView.onRefreshComplete();
				Toast.makeText(PoemActivity.this, R.string.str_loading_fail, Toast.LENGTH_SHORT)
						.show();
			}
				break;

			// Serial download queue. For example, A queued gives size 1 and A downloads; then B
			// queued gives size 2 and B waits; when A succeeds it is removed and B, now at the
			// head, starts.
			case HMSG_DOWNLOAD_IMAGE: {
				String uid = (String) msg.obj;
				if (mDownloadImageList.contains(uid)) {
					Log.d(TAG, "==>> do nothing");
				} else {
					mDownloadImageList.add(uid);
					Log.d(TAG, "==>> add " + uid);
					if (mDownloadImageList.size() == 1) {
						mBitmapDownloader.doDownload(mDownloadImageList.get(0));
						Log.d(TAG, "==>> download " + uid);
					}
				}
			}
				break;

			// The requery makes rows rebind, so bindView now finds the saved file. Then the next
			// queued id starts.
			case HMSG_DOWNLOAD_IMAGE_SUCCESS: {
				String uid = (String) msg.obj;
				mDownloadImageList.remove(uid);
				Log.d(TAG, "==>> success " + uid);
				updateListViewNoRebuild();
				if (mDownloadImageList.size() > 0) {
					mBitmapDownloader.doDownload(mDownloadImageList.get(0));
				}
			}
				break;

			// A failed id is dropped from the queue and the next one starts. A later bind of that
			// row can queue it again.
			case HMSG_DOWNLOAD_IMAGE_FAIL: {
				String uid = (String) msg.obj;
				mDownloadImageList.remove(uid);
				Log.d(TAG, "==>> fail " + uid);
				if (mDownloadImageList.size() > 0) {
					mBitmapDownloader.doDownload(mDownloadImageList.get(0));
				}
			}
				break;
			default:
				break;

			}
		}
	}

	/**
	 * 本地数据库显示刷新
	 */
	void updateListViewNoRebuild() {
		// Reloads the existing cursor in place, keeping the adapter and the scroll position, then
		// refreshes the hot replies.
		mReplyCursor.requery();
		mReplyListView.invalidate();
		showHotReplyIfNeedBe();
	}

	/**
	 * 从本地数据库重建列表
	 */
	void updateListViewRebuild() {
		// The old cursor is closed before it is replaced, so only the cursor bound to the new
		// adapter stays open. onDestroy closes that one.
		if (mReplyCursor != null)
			mReplyCursor.close();
		// Selects the replies whose pid column equals this page's id, which for the guestbook is
		// the fixed pid set in onCreate.
		mReplyCursor = mPoemDatabaseHelper.getReplyCursor("pid=" + mPid);

		MyAdapter listAdapter = new MyAdapter(this, R.layout.reply_list_cell, mReplyCursor,
				new String[] { "content", "user_name", "reply_time", "like_n" }, new int[] {
						R.id.tv_reply_content, R.id.tv_reply_username, R.id.tv_reply_time_in_str,
						R.id.tv_like_number });
		mReplyListView.setAdapter(listAdapter);
	}

	/**
	 * Same like flow as the rows in MyAdapter: a local duplicate check, an optimistic count update
	 * and an appended "#<rid>" token. Used for the three hot replies in the header.
	 */
	void setLikeClick(final ImageView ivLike, final TextView tvLikeNumber, final int rid) {
		ivLike.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String likeList = mSp.getString("PN_REPLY_LIKE_LIST", "");
				if ((likeList + ",").contains("#" + rid + ",")) {
					Toast.makeText(PoemActivity.this, "已赞过该评论了哦亲", Toast.LENGTH_SHORT).show();
				} else {
					HttpGetter getter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE_LIKE_REPLY,
							HMSG_LIKE_REPLY_SUCCESS, HMSG_LIKE_REPLY_FAILED, URL_LIKE_REPLY
									+ "?reply_id=" + rid);
					getter.get();
					ivLike.setImageResource(R.drawable.like3);
					tvLikeNumber.setText(""
							+ (Integer.valueOf(tvLikeNumber.getText().toString()) + 1));
					mEditor.putString("PN_REPLY_LIKE_LIST", likeList + ", " + "#" + rid);
					mEditor.commit();
				}
			}
		});
	}

	/**
	 * Only poem pages with at least 20 local replies show the hot block. Ranks 0, 1 and 2 from
	 * getHotestReply fill the three slots, each with its own like state and listener, and slot 4
	 * is hidden. With fewer than 20 replies the block is hidden. It runs after every requery and
	 * rebuild, so the block follows the database.
	 */
	void showHotReplyIfNeedBe() {
		if (mIsGuestbook == false) {
			if (mReplyCursor.getCount() >= SHOW_HOT_MIN_NUM) {
				Reply top1 = mPoemDatabaseHelper.getHotestReply(0, mPid);
				Reply top2 = mPoemDatabaseHelper.getHotestReply(1, mPid);
				Reply top3 = mPoemDatabaseHelper.getHotestReply(2, mPid);

				String likeList = mSp.getString("PN_REPLY_LIKE_LIST", "");

				// 第1个
				TextView tvHot1Content = (TextView) mHeaderView
						.findViewById(R.id.hot1_tv_reply_content);
				TextView tvHot1Time = (TextView) mHeaderView
						.findViewById(R.id.hot1_tv_reply_time_in_str);
				TextView tvHot1Name = (TextView) mHeaderView
						.findViewById(R.id.hot1_tv_reply_username);
				TextView tvHot1LikeNumber = (TextView) mHeaderView
						.findViewById(R.id.hot1_tv_like_number);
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
				tvHot1LikeNumber.setText("" + top1.mLikeNumber);

				// 第2个
				TextView tvHot2Content = (TextView) mHeaderView
						.findViewById(R.id.hot2_tv_reply_content);
				TextView tvHot2Time = (TextView) mHeaderView
						.findViewById(R.id.hot2_tv_reply_time_in_str);
				TextView tvHot2Name = (TextView) mHeaderView
						.findViewById(R.id.hot2_tv_reply_username);
				TextView tvHot2LikeNumber = (TextView) mHeaderView
						.findViewById(R.id.hot2_tv_like_number);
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
				tvHot2LikeNumber.setText("" + top2.mLikeNumber);

				// 第3个
				TextView tvHot3Content = (TextView) mHeaderView
						.findViewById(R.id.hot3_tv_reply_content);
				TextView tvHot3Time = (TextView) mHeaderView
						.findViewById(R.id.hot3_tv_reply_time_in_str);
				TextView tvHot3Name = (TextView) mHeaderView
						.findViewById(R.id.hot3_tv_reply_username);
				TextView tvHot3LikeNumber = (TextView) mHeaderView
						.findViewById(R.id.hot3_tv_like_number);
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
				tvHot3LikeNumber.setText("" + top3.mLikeNumber);

				LinearLayout layout_hot_4 = (LinearLayout) mHeaderView.findViewById(R.id.layout_hot_4);
				layout_hot_4.setVisibility(View.GONE);

				TextView tv = (TextView) mHeaderView.findViewById(R.id.tv_label_reply);
				tv.setText("热门评论");
				LinearLayout l = (LinearLayout) mHeaderView.findViewById(R.id.layout_hot_3);
				l.setVisibility(View.VISIBLE);
			} else {
				LinearLayout l = (LinearLayout) mHeaderView.findViewById(R.id.layout_hot_3);
				l.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * When the guestbook runs as a child activity, every key is reported as unhandled here and
	 * Activity's default key handling is skipped. The back button is also hidden in that mode.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mIsGuestbook && isChild())
			return false;
		else
			return super.onKeyDown(keyCode, event);
	}
}

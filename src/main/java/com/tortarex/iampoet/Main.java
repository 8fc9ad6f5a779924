/*
 * Hosts five tabs, each launching its own activity, and keeps a registered account on the device.
 * Every resume with no stored username requests a generated account, and Main parses the reply
 * into the shared "PN" preferences. Five seconds after creation it sends a one-off activity ping
 * whose reply is ignored. mCurrentTabId and the two drawable arrays are indexed by tab id, so ids,
 * array order and the order of addTab calls must agree. Back must be pressed twice within two
 * seconds to exit.
 */
package com.tortarex.iampoet;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.http.HttpGetter;
import com.wz.wechatfilemanager.ActionTabWithSlippingFragmentActivity2;
import com.wz.wechatfilemanager.R;
import com.wz.wechatfilemanager.SlippingFragmentActivityVideoList;

public class Main extends TabActivity {

	public static final String TAG = "Main";
	private HorizontalScrollView mTabScrollView;
	private TabHost mTabHost;
	String URL_GENERATE_USER = "http://www.videoapp.example/smallvideo/generate_user.php";
	public final static String HMSG_KEY_FOR_RESPONSE_GENERATE_USER = "HMSG_KEY_FOR_RESPONSE_GENERATE_USER";
	/**
	 * These share values with Login's codes, but each activity has its own handler, so they never
	 * mix.
	 */
	final static int HMSG_GENERATE_USER_SUCCESS = 10;
	final static int HMSG_GENERATE_USER_FAIL = 20;
	MyHandler mHandler = new MyHandler();
	SharedPreferences.Editor mEditor;
	SharedPreferences mSp;
	String mUserName;
	
	@Override
	public void onCreate(Bundle bd) {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(bd);
		setContentView(R.layout.main_layout);
		mTabHost = getTabHost();
		buildTab();
		// onResume runs after onCreate, so mSp is set before it is read there.
		mSp = getSharedPreferences("PN", MODE_PRIVATE);
		mEditor = mSp.edit();
		
		// After 5000 ms, the ping is given -1 codes and an empty key; the handler's default case
		// drops whatever comes back.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 通知服务器：这个注册用户仍处于可用状态
				HttpGetter getter = new HttpGetter(mHandler,
						"",
						-1,
						-1,
						"http://www.videoapp.example/smallvideo/update_active_user_count.php");
						
				getter.get();
			}
			
		}, 5000);
	}
	
	/**
	 * Uses the same string-search parsing as Login's version, but returns nothing, leaves
	 * PN_USER_SIGN untouched and ignores failures silently.
	 */
	void handle_generate_account_response(String response) {
		String tag_start = "<error_code>";
		String tag_end = "</error_code>";
		int pos_start = response.indexOf(tag_start) + tag_start.length();
		int pos_end = response.indexOf(tag_end);
		String errorCode;
		if (pos_end > pos_start) {
			errorCode = response.substring(pos_start, pos_end);
			if (errorCode.equals("200")) {
				// 帐号生成成功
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
				if (username != null && user_id != null && username.length() > 0 && user_id.length() > 0) {
					mEditor.putString("PN_USER_NAME", username);
					mEditor.putString("PN_USER_ID", user_id);
					mEditor.putString("PN_USER_PASSWD", passwd);
					mEditor.commit();
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mUserName = mSp.getString("PN_USER_NAME", "");
		// The empty default means no account exists yet, so the request repeats on every resume
		// until a username is stored.
		if (mUserName.equals("")) {
			HttpGetter getter = new HttpGetter(mHandler,
					HMSG_KEY_FOR_RESPONSE_GENERATE_USER,
					HMSG_GENERATE_USER_SUCCESS,
					HMSG_GENERATE_USER_FAIL,
					URL_GENERATE_USER + "?app_id=100");
			getter.get();
		}
	}

	/**
	 * Starts at 0, so addTab gives tab 0 its selected icon on first build.
	 */
	int mCurrentTabId = 0;
	
	/**
	 * Its length of 5 also sets each tab label's width in addTab.
	 */
	int[] mSelectedDrawableArr = {R.drawable.poem_list_sel, R.drawable.mypoems_sel,
			R.drawable.room_sel, R.drawable.msg2, R.drawable.me_sel};
		
	int[] mUnselectedDrawableArr = {R.drawable.poem_list, R.drawable.mypoems,
			R.drawable.room, R.drawable.msg1, R.drawable.me};
	
	void addTab(int tabId, String name, int drawable, int drawable_sel,
			Class<?> cls) {
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int screenWidth = dm.widthPixels;

		final Intent tabIntent = new Intent(this, cls);
		tabIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.my_tab_indicator_new, null);
		ImageView iv = (ImageView) tabIndicator.findViewById(R.id.iv_tab);
		if (mCurrentTabId == tabId) {
			iv.setImageResource(drawable_sel);
		} else {
			iv.setImageResource(drawable);
		}
		TextView tv = (TextView) tabIndicator.findViewById(R.id.tv_tab);
		tv.setText(name);
		// Each label gets an equal share of the screen; for example, 1080 px / 5 = 216 px.
		tv.setWidth(screenWidth / mSelectedDrawableArr.length);
		tv.setMaxLines(2);

		// The tag is the id as text, such as "3", which onTabChanged parses back into an array
		// index.
		TabHost.TabSpec spec = mTabHost
				.newTabSpec(tabId + "")
				.setIndicator(tabIndicator)
				.setContent(tabIntent);
		if (spec != null) {
			mTabHost.addTab(spec);
		} else {
			Log.d("", "Error null spec");
		}
	}

	private TabWidget mTabWidget;
	void buildTab() {
			
		addTab(0, "本地视频", R.drawable.poem_list, R.drawable.poem_list_sel,
				ActionTabWithSlippingFragmentActivity2.class);

		addTab(1, "在线视频", R.drawable.mypoems, R.drawable.mypoems_sel,
				SlippingFragmentActivityVideoList.class);
		addTab(2, "热门推荐", R.drawable.room, R.drawable.room_sel,
				Promote.class);

		addTab(3, "聊天室", R.drawable.msg1, R.drawable.msg2,
				PoemActivity2.class);

		addTab(4, "我", R.drawable.me, R.drawable.me_sel,
				UserCenter.class);

		mTabWidget = mTabHost.getTabWidget();
		mTabWidget.setOrientation(TabWidget.HORIZONTAL);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			// Resets the previous tab's icon using mCurrentTabId as the child index, then marks
			// the new one. For example, going from 0 to 3 sets child 0 to poem_list and the
			// current view to msg2, and stores 3.
			public void onTabChanged(String tabId) {
				Log.d("tabId", "mCurrentTabId: " + mCurrentTabId);
				Log.d("tabId", "tabId        : " + tabId);
	
				// 将上一个为选中状态的tab设为未选中状态
				View tabIndicator = mTabWidget.getChildTabViewAt(mCurrentTabId); 
				ImageView iv = (ImageView) tabIndicator.findViewById(R.id.iv_tab);
				iv.setImageResource(mUnselectedDrawableArr[mCurrentTabId]);
	
				// 将刚选中的tab设置为已选中状态
				iv = (ImageView) mTabHost.getCurrentTabView().findViewById(R.id.iv_tab);
				iv.setImageResource(mSelectedDrawableArr[Integer.valueOf(tabId)]);
				
				mCurrentTabId = Integer.valueOf(tabId);
			}
		});
	}


	/**
	 * True only during the two seconds after a first back press.
	 */
	boolean mUserPressBackKey;
	/**
	 * 连续按两次back键才退出,按一次显示"再按一次退出"
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is always consumed; other keys return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			flag = true;
			if (!mUserPressBackKey) {
				Toast.makeText(this, R.string.str_quit_hint,
						Toast.LENGTH_SHORT).show();
				mUserPressBackKey = true;
				// Clears the flag after 2000 ms, so a second press only exits within that window.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {

					@Override
					public void run() {
						mUserPressBackKey = false;

					}

				}, 2000);
			} else {
				finish();
			}

		}
		return flag;
	}

	/**
	 * Handles only the account-generation replies; a failure is just logged and is retried at the
	 * next onResume.
	 */
	class MyHandler extends Handler {

		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage, msg.what: " + msg.what);
			switch (msg.what) {
			case HMSG_GENERATE_USER_SUCCESS: {
				String resp = msg.getData().getString(HMSG_KEY_FOR_RESPONSE_GENERATE_USER);
				handle_generate_account_response(resp);
			} break;
			case HMSG_GENERATE_USER_FAIL: {
				Log.d(TAG, "generate user failed");
			} break;
			default:
				break;
			}
		}
	}
}

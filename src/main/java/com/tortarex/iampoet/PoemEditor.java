/*
 * Lets the user write a poem title and body and upload them to the poetry site. The post button's
 * click handler checks both fields, disables itself and hands the form to an HttpPoster, together
 * with the author id, name and password read from the shared preferences. The HttpPoster answers
 * with a message to MyHandler, which restores the button and reports the outcome with a toast.
 */
package com.tortarex.iampoet;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortarex.http.HttpPoster;
import com.wz.wechatfilemanager.R;
import com.wz.wechatfilemanager.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PoemEditor extends Activity {
	private static final String TAG = "PoemEditor";
	ImageView mIvBack;
	TextView mTvTitle;
	Button mPost;
	EditText mEtTitle, mEtBody;
	MyHandler mHandler;
	DBHelper mPoemDatabaseHelper;
	String mUserName;
	String mUserId;
	String mUserPasswd;
	
	SharedPreferences mSp;
	SharedPreferences.Editor mEditor;
	
	/**
	 * Endpoint the form is posted to. HttpPoster receives it along with the handler and the two
	 * message codes below.
	 */
	String URL_POST_POEM = "http://www.poetry-site.example/post_poem.php";
	/**
	 * Bundle key under which the success message carries the server's response text.
	 */
	public static final String HMSG_KEY_POST_POEM = "HMSG_KEY_POST_POEM";
	static final int HMSG_POST_POEM_SUCCESS = 100;
	static final int HMSG_POST_POEM_FAIL = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This has to run before setContentView, because the window feature request fails once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_poem_main);
		Log.d(TAG, "onCreate");
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		mIvBack = (ImageView) findViewById(R.id.btn_back);
		mIvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mHandler = new MyHandler();
		mSp  =   this .getSharedPreferences(Prefs.PN, MODE_PRIVATE);
		mEditor = mSp.edit();
		// When no login has been stored, the author id falls back to "1" and the password to an
		// empty string.
		mUserId = mSp.getString(Prefs.PN_USER_ID, "1");
		mUserPasswd = mSp.getString(Prefs.PN_USER_PASSWD, "");
		
		mEtTitle = (EditText) findViewById(R.id.et_title);
		mEtBody = (EditText) findViewById(R.id.et_body);
		mPost = (Button) findViewById(R.id.btn_post);
		mPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = mEtTitle.getText().toString();
				String body = mEtBody.getText().toString();
				
				// An empty title or body stops here with a toast, and no request is made.
				if (title.length() == 0 || body.length() == 0) {
					Toast.makeText(PoemEditor.this, R.string.str_poem_can_not_be_empty, Toast.LENGTH_LONG).show();
				} else {
					mPost.setText(R.string.str_posting);
					HttpPoster httpPoster = new HttpPoster(mHandler, HMSG_KEY_POST_POEM, HMSG_POST_POEM_SUCCESS, HMSG_POST_POEM_FAIL, URL_POST_POEM);
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					param.add(new BasicNameValuePair("title", title + ""));
					param.add(new BasicNameValuePair("body", body));
					param.add(new BasicNameValuePair("author_id", mUserId));
					param.add(new BasicNameValuePair("author_name", mUserName));
					param.add(new BasicNameValuePair("passwd", mUserPasswd));
					
					httpPoster.post(param);
					// The button stays disabled until MyHandler gets a reply, so a second tap
					// cannot send the same poem again while the first is in flight.
					mPost.setEnabled(false);
				}
			}
		});

		// This is read after the click listener is set, which still works because the listener
		// reads mUserName only when it is tapped.
		mUserName = mSp.getString(Prefs.PN_USER_NAME, "\ufffd\u03bf\ufffd");
		mPoemDatabaseHelper = DBHelper.getInstance(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage, msg.what: " + msg.what);
			// Every reply restores the button label, whatever its outcome, undoing the "posting"
			// text set on click.
			mPost.setText(R.string.str_post_poem_short);
			
			switch(msg.what) {
			case HMSG_POST_POEM_SUCCESS: {
				String xml = msg.getData().getString(HMSG_KEY_POST_POEM);

				// A delivered response still counts as rejected unless its text contains
				// "success". Only then are the fields cleared for a new poem.
				if (xml.contains("success")) {
					Toast.makeText(PoemEditor.this, R.string.str_post_poem_done, Toast.LENGTH_SHORT).show();
					mEtTitle.setText("");
					mEtBody.setText("");
				} else
					Toast.makeText(PoemEditor.this, R.string.str_post_poem_fail, Toast.LENGTH_SHORT).show();
				mPost.setEnabled(true);
				break;
			}
			case HMSG_POST_POEM_FAIL:
				Toast.makeText(PoemEditor.this, R.string.str_post_poem_fail, Toast.LENGTH_SHORT).show();
				mPost.setEnabled(true);
				break;
			default:
				break;
			}
		}
	}
}

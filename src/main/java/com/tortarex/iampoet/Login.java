/*
 * Logs a user in, or asks the server to create an account for them, and saves the resulting
 * credentials in the "PN" preferences file. The login button checks the fields and calls doLogin,
 * while the auto-generate link starts a request directly. Both start an HttpGetter that reports
 * back to MyHandler with a success or fail code, and both show a progress dialog. The handler runs
 * on the UI thread: it dismisses that dialog, parses the reply, stores the credentials and
 * finishes the activity. Because mCustomDilag is overwritten on each request, only the latest
 * dialog can be dismissed.
 */
package com.tortarex.iampoet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortarex.forumutil.AlertUtil;
import com.tortarex.forumutil.DialogHelper;
import com.tortarex.http.HttpGetter;
import com.tortarex.xml.MyXml;
import com.wz.wechatfilemanager.R;

public class Login extends Activity implements View.OnClickListener {

	public static final String TAG = "Login";
	EditText mEtName, mEtPasswd;
	LinearLayout layout_name;
	Handler mHandler;
	/**
	 * The login codes and the generation codes (10/20) are distinct, so one handler can tell the
	 * two kinds of request apart.
	 */
	final static int HMSG_SUCCESS = 1;
	final static int HMSG_FAIL = 2;
	/**
	 * The handler reads the reply body from the message Bundle under the same key that was passed
	 * to HttpGetter.
	 */
	public final static String HMSG_KEY_FOR_RESPONSE = "HMSG_KEY_FOR_RESPONSE";
	Dialog mCustomDilag;
	/**
	 * The generation path writes through this editor, while the login path builds its own editor
	 * on the same file.
	 */
	SharedPreferences.Editor mEditor;
	Button mBtnLogin;
	TextView mTvAutoGenerateAccount;
	String URL_GENERATE_USER = "http://www.videoapp.example/smallvideo/generate_user.php";
	public final static String HMSG_KEY_FOR_RESPONSE_GENERATE_USER = "HMSG_KEY_FOR_RESPONSE_GENERATE_USER";
	final static int HMSG_GENERATE_USER_SUCCESS = 10;
	final static int HMSG_GENERATE_USER_FAIL = 20;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		ImageView ivBack = (ImageView) findViewById(R.id.btn_back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Login.this.finish();
			}
		});
		layout_name = (LinearLayout) findViewById(R.id.layout_name);
		// "PN" is the same preferences file Main reads; Main treats an empty PN_USER_NAME as
		// having no account.
		SharedPreferences sp = getSharedPreferences("PN", MODE_PRIVATE);
		mEditor = sp.edit();
		
		mTvAutoGenerateAccount = (TextView) findViewById(R.id.tv_auto_generate_account);
		mTvAutoGenerateAccount.setOnClickListener(this);
		
		mBtnLogin = (Button) findViewById(R.id.btn_login);
		mBtnLogin.setOnClickListener(this);
		
		mEtName = (EditText) findViewById(R.id.et_username);
		mEtPasswd = (EditText) findViewById(R.id.et_user_passwd);

		mHandler = new MyHandler();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch(id) {
		case R.id.btn_login: {
			String name = mEtName.getText().toString();
			String passwd = mEtPasswd.getText().toString();
			// An empty name or password shows a toast and sends no request, so no dialog is
			// opened.
			if (mEtName.length() == 0 || mEtPasswd.length() == 0) {
				AlertUtil.myToast(this, "请输入用户名密码", layout_name,
						0xAAFF0000);
				return;
			}
			doLogin(name, passwd);
		} break;
		case R.id.tv_auto_generate_account: {
			// No query parameters are appended here, unlike Main's generation request.
			HttpGetter getter = new HttpGetter(mHandler,
					HMSG_KEY_FOR_RESPONSE_GENERATE_USER,
					HMSG_GENERATE_USER_SUCCESS,
					HMSG_GENERATE_USER_FAIL,
					URL_GENERATE_USER);
			getter.get();
			mCustomDilag = DialogHelper.showProgressDialog(this, "正在生成帐号...",
					false);
		} break;
		}
	}
	
	/**
	 * Extracts tags by plain string search rather than an XML parser. For
	 * "<error_code>200</error_code>", pos_start = 0 + 12 = 12 and pos_end = 15, which yields
	 * "200". A missing start tag gives -1 + 12 = 11 and a missing end tag gives -1, so the pos_end
	 * > pos_start test fails and the field is skipped. Returns true only for code 200 with a
	 * non-empty username and user_id.
	 */
	boolean handle_generate_account_response(String response) {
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
				// The password is not checked, so a missing password tag stores null.
				if (username != null && user_id != null && username.length() > 0 && user_id.length() > 0) {
					mEditor.putString("PN_USER_NAME", username);
					mEditor.putString("PN_USER_ID", user_id);
					// The generation reply carries no sign, so any sign left from an earlier login
					// is cleared.
					mEditor.putString("PN_USER_SIGN", "");
					mEditor.putString("PN_USER_PASSWD", passwd);
					mEditor.commit();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Created in onCreate on the main thread, so handleMessage can touch views and the dialog
	 * directly.
	 */
	class MyHandler extends Handler {

		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage, msg.what: " + msg.what);
			switch (msg.what) {
			case HMSG_GENERATE_USER_SUCCESS: {
				String resp = msg.getData().getString(HMSG_KEY_FOR_RESPONSE_GENERATE_USER);
				// An unparseable success reply is turned into a fail message on this same handler,
				// so the fail branch dismisses the dialog and shows the retry toast.
				if (!handle_generate_account_response(resp)) {
					sendEmptyMessage(HMSG_GENERATE_USER_FAIL);
					break;
				}

				AlertUtil.myToast(Login.this, "自动生成帐号成功",
						layout_name, 0xAA049D3A);
				mCustomDilag.dismiss();
				finish();
			} break;
			case HMSG_GENERATE_USER_FAIL: {
				AlertUtil.myToast(Login.this, "自动生成帐号失败，请重试",
						layout_name, 0xAAFF0000);
				mCustomDilag.dismiss();
			} break;
			case HMSG_SUCCESS: {
				mCustomDilag.dismiss();
				Bundle data = msg.getData();
				String content = data.getString(HMSG_KEY_FOR_RESPONSE);
				// HMSG_SUCCESS only means the request completed; the reply counts as a login only
				// if it contains "uid".
				if (content == null || !content.contains("uid")) {
					AlertUtil.myToast(Login.this, "登录失败", layout_name,
							0xAAFF0000);
					return;
				}
				String uid = MyXml.getValue(content, "uid");
				String sign = MyXml.getValue(content, "sign");
				SharedPreferences sp = getSharedPreferences("PN", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// Name and password are read from the input fields when the reply is handled, not
				// passed along from doLogin.
				String name = mEtName.getText().toString();
				String passwd = mEtPasswd.getText().toString();
				editor.putString("PN_USER_NAME", name);
				editor.putString("PN_USER_PASSWD", passwd);
				editor.putString("PN_USER_ID", uid);
				editor.putString("PN_USER_SIGN", sign);
				editor.commit();
				AlertUtil.myToast(Login.this, "登录成功", layout_name,
						0xAA049D3A);
				finish();
			}
				break;
			// This case has no break and falls into default, which only breaks.
			case HMSG_FAIL: {
				mCustomDilag.dismiss();
				AlertUtil.myToast(Login.this, "登录失败", layout_name,
						0xAAFF0000);
			}
			default:
				break;
			}
		}
	}

	/**
	 * Sends the credentials as GET query parameters. URL-encoding turns "a b&c" into "a+b%26c", so
	 * the & cannot start a new parameter.
	 */
	public void doLogin(String name, String passwd) {
		String url = "http://www.videoapp.example/smallvideo/mobile_login.php";
		// 用户名和密码需要URL编码，避免特殊字符破坏查询参数
		try {
			url = url + "?username=" + URLEncoder.encode(name, "UTF-8");
			url = url + "&password=" + URLEncoder.encode(passwd, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			url = url + "?username=" + name;
			url = url + "&password=" + passwd;
		}
		HttpGetter getter = new HttpGetter(mHandler, HMSG_KEY_FOR_RESPONSE,
				HMSG_SUCCESS, HMSG_FAIL, url);
		getter.get();
		mCustomDilag = DialogHelper.showProgressDialog(this, "正在登录...",
				false);
	}
}

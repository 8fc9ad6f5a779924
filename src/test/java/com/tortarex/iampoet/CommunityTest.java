/*
 * Runs the video, chat-room, account and message screens through Robolectric, driving real clicks
 * and checking both the views and what the server reports afterwards. Each test marks its content
 * with mT, a nanosecond-stamped prefix, so rows left on the shared server by other tests never
 * match. Screens do their network work off the main thread, and until() idles the main looper and
 * polls so that the results reach the views. Accounts are usually seeded straight into the app's
 * preferences, and the login screen is driven only where login itself is under test.
 */
package com.tortarex.iampoet;

import static com.tortarex.TestUtil.get;
import static com.tortarex.TestUtil.toast;
import static com.tortarex.TestUtil.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tortarex.forumutil.DialogHelper;
import com.tortarex.stub.Server;
import com.wz.wechatfilemanager.R;
import com.wz.wechatfilemanager.db.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

/** Video comments, chat room, login, user info, messages. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
	/**
	 * JUnit creates a new instance for each test method, so every test gets its own marker.
	 */
	String mT = "t" + System.nanoTime();
	SharedPreferences mSp;

	@Before
	public void setUp() {
		// mSp is the app's "PN" preferences, where the screens look up the logged-in account.
		Server.start();
		mSp = RuntimeEnvironment.getApplication().getSharedPreferences("PN", 0);
	}

	/** A new account on the server: id, name, password. */
	static String[] user() {
		String r = get("smallvideo/generate_user.php");
		return new String[] {tag(r, "user_id"), tag(r, "username"), tag(r, "password")};
	}

	static String tag(String s, String t) {
		// The leading .* is greedy, so the last <t>...</t> pair wins; for example,
		// "<id>1</id><id>2</id>" gives "2". (?s) lets bodies span lines, and when the tag is
		// absent nothing matches and the whole string is returned unchanged.
		return s.replaceAll("(?s).*<" + t + ">(.*?)</" + t + ">.*", "$1");
	}

	/**
	 * Writes the account the way a successful login stores it, skipping the login screen; commit
	 * makes it visible before the next screen reads it.
	 */
	void login(String[] u) {
		mSp.edit().putString("PN_USER_ID", u[0]).putString("PN_USER_NAME", u[1]).putString("PN_USER_PASSWD", u[2]).commit();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** The visible texts of each row of a pull-to-refresh list, as its adapter builds them. */
	static String[] rows(Activity a, int id) {
		ListView lv = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
		ListAdapter ad = lv.getAdapter();
		String[] r = new String[ad.getCount()];
		// Each row is built fresh with a null convertView, so the check covers what the adapter
		// would show now, including rows scrolled off screen.
		for (int i = 0; i < r.length; i++)
			r[i] = texts(ad.getView(i, null, lv));
		return r;
	}

	static String texts(View v) {
		// Hidden views contribute nothing, so a row's text reflects only what the user sees.
		if (v.getVisibility() != View.VISIBLE) return "";
		// Each TextView's text is followed by "|" in child order, so a row showing a name and then
		// a message reads "name|message|"; checks such as startsWith(u[1] + "|") rely on this,
		// while views that are neither TextViews nor groups add nothing.
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static String shown(Activity a, int id) {
		return String.join("\n", rows(a, id));
	}

	/**
	 * Seeds a video owned by mT with one reply and opens its detail screen by POEM_ID. It then
	 * checks the empty-reply toast, a posted reply, and that a like counts only once: the button
	 * stays disabled after the like and on a fresh screen for the same video, while another video
	 * id is still likeable.
	 */
	@Test
	public void videoCommentsListAddAndLikeOnce() {
		// add_video returns the new video's id in an <id> tag, and userid is mT so that
		// get_video_by_uid can find this video later.
		String vid = tag(get("smallvideo/add_video.php?userid=" + mT + "&url=a.mp4"), "id");
		get("smallvideo/add_article_reply_by_id.php?article_id=" + vid + "&reply_content=" + mT + "a");
		Intent it = new Intent(RuntimeEnvironment.getApplication(), PoemActivity2.class).putExtra(PoemActivity2.POEM_ID, Long.parseLong(vid));
		PoemActivity2 a = Robolectric.buildActivity(PoemActivity2.class, it).setup().get();
		until(() -> shown(a, R.id.reply_list).contains(mT + "a"));
		a.findViewById(R.id.btn_add_reply).performClick();
		// The empty check happens on the click itself, before any network work, so no wait is
		// needed.
		assertEquals("内容不能为空", toast());
		type(a, R.id.et_reply, mT + "b");
		a.findViewById(R.id.btn_add_reply).performClick();
		until(() -> shown(a, R.id.reply_list).contains(mT + "b"));
		TextView n = (TextView) a.findViewById(R.id.tv_like_number);
		assertEquals("0", n.getText().toString());
		a.findViewById(R.id.btn_like).performClick();
		// The counter changes only after the server's answer arrives, hence the wait.
		until(() -> n.getText().toString().equals("1"));
		assertFalse(a.findViewById(R.id.btn_like).isEnabled());
		// The server agrees: its JSON for this uploader lists like_n as "1".
		assertTrue(get("smallvideo/get_video_by_uid.php?uid=" + mT).contains("\"like_n\":\"1\""));
		// A new screen for the same video also starts with the button disabled, so the liked state
		// outlives the activity.
		assertFalse(Robolectric.buildActivity(PoemActivity2.class, it).setup().get().findViewById(R.id.btn_like).isEnabled());
		// Dividing by ten gives a different video id that this test never liked, so the button
		// must be enabled there; this shows the disabled state is kept per video.
		it.putExtra(PoemActivity2.POEM_ID, Long.parseLong(vid) / 10);
		assertTrue(Robolectric.buildActivity(PoemActivity2.class, it).setup().get().findViewById(R.id.btn_like).isEnabled());
	}

	/**
	 * Opened without a video id, the screen shows the chat room, which the test fills through
	 * article 10 with sixteen posts. The first page must show the newest post but not the oldest.
	 * The test then posts as a newly logged-in account, scrolls to the end, and expects the oldest
	 * post to be loaded.
	 */
	@Test
	public void chatRoomListsAddsAndLoadsMore() {
		// a first start: no chat room rows cached by earlier tests, whose offsets "load more" would take on
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("video_reply", null, null);
		// Posts are marked _0_ to _15_; the trailing underscore keeps a check for _1_ from
		// matching inside _15_.
		for (int i = 0; i < 16; i++)
			get("smallvideo/add_article_reply_by_id.php?article_id=10&reply_content=" + mT + "_" + i + "_");
		ActivityController<PoemActivity2> c = Robolectric.buildActivity(PoemActivity2.class).setup();
		PoemActivity2 a = c.get();
		until(() -> shown(a, R.id.reply_list).contains(mT + "_15_"));
		// Not all sixteen posts fit on the first page, so the oldest must be absent until more is
		// loaded.
		assertFalse(shown(a, R.id.reply_list).contains(mT + "_0_"));
		// another account logged in while the tab lives on: the post is the new account's
		String[] u = user();
		login(u);
		// Pause and resume play the part of leaving and returning to the tab after the login
		// changed.
		c.pause().resume();
		type(a, R.id.et_reply, mT + "new");
		a.findViewById(R.id.btn_add_reply).performClick();
		// The post must be credited to the new account's name, because rows begin with "name|".
		until(() -> Arrays.stream(rows(a, R.id.reply_list)).anyMatch(r -> r.startsWith(u[1] + "|") && r.contains(mT + "new")));
		PullToRefreshListView lv = (PullToRefreshListView) a.findViewById(R.id.reply_list);
		int n = lv.getRefreshableView().getCount();
		// Reports rows 0 to n-1 of n as visible and then the idle scroll state, which the
		// pull-to-refresh list takes as reaching the end; the screen then asks for older posts.
		lv.onScroll(lv.getRefreshableView(), 0, n, n);
		lv.onScrollStateChanged(lv.getRefreshableView(), 0);
		// The oldest post appearing shows that the next page continued from where the first one
		// ended.
		until(() -> shown(a, R.id.reply_list).contains(mT + "_0_"));
	}

	/**
	 * Gives a fresh account the signature mT, then drives the login screen. Empty fields are
	 * refused at once, a wrong password fails after the round trip, and the right one finishes the
	 * screen and stores both the id and the server's signature. Auto-generation must then store a
	 * different, working account with an empty signature. Generate replies that carry an error
	 * code, or no user id, must leave both the screen and the stored account alone.
	 */
	@Test
	public void loginRefusesEmptyFailsOnWrongPasswordStoresAccount() {
		String[] u = user();
		get("smallvideo/modify_user_info.php?userid=" + u[0] + "&new_username=" + u[1] + "&old_password=" + u[2] + "&new_password=" + u[2] + "&sign=" + mT);
		Login a = Robolectric.buildActivity(Login.class).setup().get();
		a.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入用户名密码", toast());
		type(a, R.id.et_username, u[1]);
		type(a, R.id.et_user_passwd, u[2] + "x");
		a.findViewById(R.id.btn_login).performClick();
		// A wrong password is known only after the server answers, so the test waits for the toast
		// instead of asserting at once.
		until(() -> "登录失败".equals(toast()));
		type(a, R.id.et_user_passwd, u[2]);
		a.findViewById(R.id.btn_login).performClick();
		until(a::isFinishing);
		assertEquals(u[0], mSp.getString("PN_USER_ID", ""));
		assertEquals(mT, mSp.getString("PN_USER_SIGN", ""));

		Login b = Robolectric.buildActivity(Login.class).setup().get();
		b.findViewById(R.id.tv_auto_generate_account).performClick();
		until(b::isFinishing);
		String id = mSp.getString("PN_USER_ID", "");
		assertNotEquals(u[0], id);
		// The default "-" tells a stored empty signature apart from a missing key.
		assertEquals("", mSp.getString("PN_USER_SIGN", "-"));
		// Logging in with the stored name and password must return the stored id, which shows the
		// generated credentials work.
		String r = get("smallvideo/mobile_login.php?username=" + mSp.getString("PN_USER_NAME", "") + "&password=" + mSp.getString("PN_USER_PASSWD", ""));
		assertEquals(id, tag(r, "uid"));

		// the server answers the generate request with an error code: told so, nothing stored, the screen stays
		Login c = Robolectric.buildActivity(Login.class).setup().get();
		// A progress dialog is put in place, as during a real generate request.
		c.mCustomDilag = DialogHelper.showProgressDialog(c, "正在生成帐号...", false);
		// Posting the success message by hand with crafted reply bodies exercises the handler's
		// checks without going through the server.
		Message m = c.mHandler.obtainMessage(Login.HMSG_GENERATE_USER_SUCCESS);
		m.getData().putString(Login.HMSG_KEY_FOR_RESPONSE_GENERATE_USER, "<error_code>500</error_code>");
		m.sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("自动生成帐号失败，请重试", toast());
		assertFalse(c.isFinishing());
		// a code 200 without a user id: the same
		m = c.mHandler.obtainMessage(Login.HMSG_GENERATE_USER_SUCCESS);
		m.getData().putString(Login.HMSG_KEY_FOR_RESPONSE_GENERATE_USER, "<error_code>200</error_code><username>u</username>");
		m.sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(c.isFinishing());
		// Neither bad reply replaced the account that auto-generation stored earlier.
		assertEquals(id, mSp.getString("PN_USER_ID", ""));
	}

	/**
	 * Checks the short-password toast, then saves a name, a password and a signature containing
	 * "&" and checks both the preferences and the server's login reply. It then uploads avatars
	 * from the camera and from the gallery through the crop step. Finally it picks a picture
	 * through a file link and forces the copy for cropping to fail.
	 */
	@Test
	public void modifyUserInfoSavesAndUploadsAvatar() throws Exception {
		String[] u = user();
		login(u);
		ModifyUserInfo2 a = Robolectric.buildActivity(ModifyUserInfo2.class).setup().get();
		type(a, R.id.et_user_passwd, "12345");
		a.findViewById(R.id.layout_save).performClick();
		// "12345" is five characters, one short of the six required, and the check runs on the
		// click before any request.
		assertEquals("密码长度至少为6位", toast());
		type(a, R.id.et_username, "n" + mT);
		type(a, R.id.et_user_passwd, "p" + mT);
		// The spaces and "&" must reach the server whole, so the save request has to encode them.
		type(a, R.id.et_user_sign, "s " + mT + " & more");
		a.findViewById(R.id.layout_save).performClick();
		until(a::isFinishing);
		assertEquals("n" + mT, mSp.getString("PN_USER_NAME", ""));
		assertEquals("p" + mT, mSp.getString("PN_USER_PASSWD", ""));
		assertEquals("s " + mT + " & more", mSp.getString("PN_USER_SIGN", ""));
		String r = get("smallvideo/mobile_login.php?username=n" + mT + "&password=p" + mT);
		// The server's XML reply escapes "&" as "&amp;", and tag() leaves that as it is.
		assertEquals(u[0] + "|s " + mT + " &amp; more", tag(r, "uid") + "|" + tag(r, "sign"));

		// the avatar, taken by the camera (20 px) or picked in the gallery (30 px), cropped as it is
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// A gallery row backed by a 30 px JPEG; it is handed back as the result data in both
		// rounds.
		Uri gallery = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		try (OutputStream out = cr.openOutputStream(gallery)) {
			jpeg(out, 30);
		}
		for (int size : new int[] {20, 30}) {
			ModifyUserInfo2 b = Robolectric.buildActivity(ModifyUserInfo2.class).setup().get();
			b.findViewById(size == 20 ? R.id.btn_take_photo : R.id.btn_select_image).performClick();
			Intent source = shadowOf(b).getNextStartedActivity();
			// Acts as the camera by writing a 20 px JPEG to the output URI the app asked for.
			if (size == 20)
				try (OutputStream out = cr.openOutputStream((Uri) source.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
					jpeg(out, 20);
				}
			// The camera round also carries the gallery URI as data, and the 20 px result then
			// shows the app reads the camera's output file instead.
			shadowOf(b).receiveResult(source, Activity.RESULT_OK, new Intent().setData(gallery));
			Intent crop = shadowOf(b).getNextStartedActivity();
			// Acts as the crop app by copying the input file to the output file the app named,
			// using the paths of the two file URIs.
			Files.copy(Path.of(crop.getData().getPath()), Path.of(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), StandardCopyOption.REPLACE_EXISTING);
			// The crop result comes back with no data, so the app must read its own output file.
			shadowOf(b).receiveResult(crop, Activity.RESULT_OK, null);
			TextView hint = (TextView) b.findViewById(R.id.tv_hint);
			// The hint changes only once the upload's answer arrives, hence the wait.
			until(() -> hint.getText().toString().equals("上传成功"));
			// The image view shows the cropped picture at its source width, 20 or 30.
			assertEquals(size, ((BitmapDrawable) ((ImageView) b.findViewById(R.id.iv_user)).getDrawable()).getBitmap().getWidth());
			// The local copy is named after the user id, and the server must hold exactly the same
			// bytes under that id.
			byte[] local = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "wcf/img/" + u[0] + ".jpg").toPath());
			try (InputStream in = new URL("http://www.app-server.example/smallvideo/user/image/" + u[0] + ".jpg").openStream()) {
				assertArrayEquals(local, in.readAllBytes());
			}
		}

		// picked in an app that hands a file link, which has no gallery row or path: the picture is still read and cropped
		ShadowBitmapFactory.setAllowInvalidImageData(false); // no path decodes to no bitmap, as on a device
		// A file link has no gallery row, so the app must open the picture through its URI.
		File picked = new File(Environment.getExternalStorageDirectory(), "picked.jpg");
		try (OutputStream out = new FileOutputStream(picked)) {
			jpeg(out, 40);
		}
		ModifyUserInfo2 c = Robolectric.buildActivity(ModifyUserInfo2.class).setup().get();
		c.findViewById(R.id.btn_select_image).performClick();
		shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The crop request's input is a file the app wrote; decoding it at 40 px shows that this
		// picture was copied, not the earlier 30 px one.
		assertEquals(40, BitmapFactory.decodeFile(shadowOf(c).getNextStartedActivity().getData().getPath()).getWidth());
		// the copy to crop can't be written (a folder in its place): the failure is shown
		File copy = new File(Environment.getExternalStorageDirectory(), "iampoet/img/user.jpg");
		// Deleting the path and then creating it as a folder makes opening it for writing fail.
		copy.delete();
		copy.mkdirs();
		ModifyUserInfo2 d = Robolectric.buildActivity(ModifyUserInfo2.class).setup().get();
		d.findViewById(R.id.btn_select_image).performClick();
		shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(gallery));
		assertEquals("上传失败，请重试", ((TextView) d.findViewById(R.id.tv_hint)).getText().toString());
		// No crop screen is started after the failed copy.
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	/**
	 * Writes a blank size-by-size bitmap as a JPEG; only its dimensions matter to the tests.
	 */
	static void jpeg(OutputStream out, int size) {
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
	}

	/**
	 * A peer sends a message, and the list marks it as new. Opening the chat shows the message and
	 * changes its state on the server, after which a fresh list shows it without the new mark. The
	 * test then checks sending, the periodic refresh, a refused send that keeps the typed text,
	 * and that the refresh stops when the screen is destroyed.
	 */
	@Test
	public void messagesListUnreadChatSendReadAndAutoRefresh() {
		String[] me = user(), peer = user();
		// Sends as the peer, authenticated by the peer's password, to me; each call appends its
		// own content.
		String send = "smallvideo/send_msg.php?from=" + peer[0] + "&passwd=" + peer[2] + "&to=" + me[0] + "&reply_content=";
		get(send + mT + "a");
		login(me);
		NewMsgListActivity l = Robolectric.buildActivity(NewMsgListActivity.class).setup().get();
		until(() -> shown(l, R.id.poem_list).contains(peer[1] + "|新消息|"));
		String[] rows = rows(l, R.id.poem_list);
		int i = 0;
		// Locates the row holding this message, wherever it sits in the list.
		while (!rows[i].contains(mT + "a"))
			i++;
		ListView lv = ((PullToRefreshListView) l.findViewById(R.id.poem_list)).getRefreshableView();
		// Clicking a row built by the adapter starts the chat, and the intent it started is then
		// fed to a real MsgListActivity.
		lv.getAdapter().getView(i, null, lv).performClick();
		Intent it = shadowOf(l).getNextStartedActivity();
		ActivityController<MsgListActivity> mc = Robolectric.buildActivity(MsgListActivity.class, it).setup();
		MsgListActivity m = mc.get();
		until(() -> shown(m, R.id.poem_list).contains(mT + "a"));
		// Opening the chat must make the server's new-message list report <ir>1</ir>; this is
		// polled because the change arrives after the screen's own request.
		until(() -> get("smallvideo/get_new_msg_list.php?to=" + me[0]).contains("<ir>1</ir>"));
		NewMsgListActivity l2 = Robolectric.buildActivity(NewMsgListActivity.class).setup().get();
		until(() -> ((TextView) l2.findViewById(R.id.tv_title)).getText().toString().equals("消息"));
		// A fresh list must show the message without the new mark.
		assertTrue(shown(l2, R.id.poem_list).contains(mT + "a"));
		assertFalse(shown(l2, R.id.poem_list).contains("新消息"));
		m.findViewById(R.id.btn_add_reply).performClick();
		assertEquals("内容不能为空", toast());
		type(m, R.id.et_reply, mT + "b");
		m.findViewById(R.id.btn_add_reply).performClick();
		until(() -> shown(m, R.id.poem_list).contains(mT + "b"));
		get(send + mT + "c");
		// Moves the looper's clock 7 s ahead so that at least one periodic refresh falls due and
		// fetches the peer's new message without any user action.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		until(() -> shown(m, R.id.poem_list).contains(mT + "c"));
		// a send the server refuses (the stored password is out of date): the typed text stays, the failure is shown
		mSp.edit().putString("PN_USER_PASSWD", me[2] + "x").commit();
		type(m, R.id.et_reply, mT + "d");
		m.findViewById(R.id.btn_add_reply).performClick();
		// The button is enabled again once the refused send has returned, which marks when the
		// result can be checked.
		until(() -> m.findViewById(R.id.btn_add_reply).isEnabled());
		assertEquals("发送失败，请重试", toast());
		assertEquals(mT + "d", ((EditText) m.findViewById(R.id.et_reply)).getText().toString());
		// gone without finishing (e.g. the screen turned): the auto refresh, the one runnable posted to it (queued as message 0), stops
		mc.pause().stop().destroy();
		assertFalse(m.mHandler.hasMessages(0));
	}
}

package com.tortarex.iampoet;

import static com.tortarex.TestUtil.get;
import static com.tortarex.TestUtil.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tortarex.TestUtil;
import com.tortarex.stub.Server;
import com.wz.httpdownloader.service.FileDownloadService;
import com.wz.wechatfilemanager.R;
import com.wz.wechatfilemanager.SlippingFragmentActivityVideoList;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8, 9, 10, 13: online videos by category, their download, the hot video, the user centre. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
	static final String H = "http://www.videoapp.example/";
	FileDownloadService mService;

	@Before
	public void setUp() {
		Server.start();
		mService = TestUtil.bindDownloadService();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
	}

	/** Uploads a file as the app does; returns the name add_video takes. */
	static String upload(byte[] data) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(H + "smallvideo/upload_file.php").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
		try (OutputStream o = c.getOutputStream()) {
			o.write("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"v.mp4\"\r\n\r\n".getBytes());
			o.write(data);
			o.write("\r\n--b0--\r\n".getBytes());
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8").replaceAll("(?s).*<path>.*/(.*)</path>.*", "$1");
	}

	/** Adds a video; returns its id. */
	static String add(int cat, String title, String file, String user) throws Exception {
		return get("smallvideo/add_video.php?" + user + "&title=" + enc(title) + "&body=b&url=" + file + "&thumbnail_url=" + file
				+ "&category_id=" + cat).replaceAll("(?s).*<id>(.*)</id>.*", "$1");
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static boolean shown(View v, int id) {
		return v.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The row a list shows for a title, built by its adapter as the list would; null if none. */
	static View row(AdapterView<?> g, String title) {
		Adapter ad = g.getAdapter();
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			View v = ad.getItem(i) == null ? null : ad.getView(i, null, g);
			if (v != null && title.equals(text(v, R.id.tv_title))) return v;
		}
		return null;
	}

	static AdapterView<?> grid(ReleaseListActivity2Fragment f) {
		return ((PullToRefreshGridView) f.getView().findViewById(R.id.poem_list)).getRefreshableView();
	}

	/** Opens the online videos and clicks the tab of a category. */
	static ReleaseListActivity2Fragment page(int cat) {
		SlippingFragmentActivityVideoList a = Robolectric.buildActivity(SlippingFragmentActivityVideoList.class).setup().get();
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(cat - 1).performClick();
		until(() -> a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + (cat - 1)) != null);
		return (ReleaseListActivity2Fragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + (cat - 1));
	}

	void startDownload(View button) {
		button.performClick();
		List<Intent> l = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		mService.onStartCommand(l.get(l.size() - 1), 0, 1);
	}

	@Test
	public void categoryPageListsAllPagesStopsAtEmptyAndRefreshes() throws Exception {
		String t = "v" + System.nanoTime();
		for (int i = 0; i < 30; i++)
			add(4, t + i, "x.mp4", "userid=9001");
		ReleaseListActivity2Fragment f = page(4), other = page(3);
		until(() -> row(grid(f), t + 29) != null && row(grid(f), t + 0) != null && f.mAllDataGet);
		until(() -> other.mAllDataGet);
		assertNull(row(grid(other), t + 0));
		add(4, t + "new", "x.mp4", "userid=9001");
		View ptr = f.getView().findViewById(R.id.poem_list);
		int[] ys = {0, 100, 110, 600, 600};
		for (int i = 0; i < ys.length; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 50, 10 + ys[i], 0));
		until(() -> row(grid(f), t + "new") != null);
	}

	@Test
	public void rowDownloadShowsProgressCancelsAndResumesFromThePart() throws Exception {
		byte[] data = new byte[16 << 20];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 251);
		String t = "d" + System.nanoTime(), id = add(5, t, upload(data), "userid=9001");
		File file = new File(Environment.getExternalStorageDirectory(), "wcf/" + id + ".mp4");
		ReleaseListActivity2Fragment f = page(5);
		until(() -> row(grid(f), t) != null);
		startDownload(row(grid(f), t).findViewById(R.id.btn_download));
		for (long end = System.currentTimeMillis() + 9000; mService.getDownloadSize() < 4096 && System.currentTimeMillis() < end;)
			Thread.yield();
		mService.pauseDownload();
		until(() -> text(row(grid(f), t), R.id.tv_progress).matches("\\d+%  .*/16.0MB"));
		row(grid(f), t).findViewById(R.id.btn_cancel).performClick();
		until(() -> !mService.isDownloadStarted() && "下载出错，请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(file.exists());
		View r = row(grid(f), t);
		assertTrue(shown(r, R.id.btn_download));
		Files.write(file.toPath(), Arrays.copyOf(data, 5000));
		startDownload(r.findViewById(R.id.btn_download));
		until(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		View done = row(grid(f), t);
		assertTrue(shown(done, R.id.btn_play) && shown(done, R.id.btn_share) && !shown(done, R.id.btn_download));
		done.findViewById(R.id.btn_play).performClick();
		assertEquals(Uri.fromFile(file), shadowOf(f.getActivity()).getNextStartedActivity().getData());
	}

	@Test
	public void promoteShowsTheHotVideoDownloadsPlaysAndOpensTheAd() throws Exception {
		String t = "h" + System.nanoTime(), id = add(2, t, upload("clip".repeat(900).getBytes()), "userid=9002&username=" + enc("热门作者"));
		int likes = Integer.parseInt(get("smallvideo/get_hot_video.php").replaceAll("(?s).*\"like_n\":\"(\\d+)\".*", "$1"));
		for (int i = 0; i <= likes; i++)
			get("like_article_by_id.php?article_id=" + id);
		Promote p = Robolectric.buildActivity(Promote.class).setup().get();
		until(() -> t.equals(text(p, R.id.tv_title2)));
		assertEquals("热门作者", text(p, R.id.tv_uploader));
		startDownload(p.findViewById(R.id.btn_download));
		until(() -> shown(p.getWindow().getDecorView(), R.id.btn_play));
		p.findViewById(R.id.btn_play).performClick();
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "wcf/" + id + ".mp4")), shadowOf(p).getNextStartedActivity().getData());
		p.findViewById(R.id.layout_video).performClick();
		PoemActivity2 c = Robolectric.buildActivity(PoemActivity2.class, shadowOf(p).getNextStartedActivity()).setup().get();
		assertEquals("" + (likes + 1), text(c, R.id.tv_like_number));
		ImageView ad = (ImageView) p.findViewById(R.id.iv_ad);
		until(() -> ad.getVisibility() == View.VISIBLE && ad.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ad.getDrawable()).getBitmap().getHeight() == 16);
		ad.performClick();
		assertEquals("http://www.videoserver.example/smallvideo/html/about.html", shadowOf(p).getNextStartedActivity().getDataString());
	}

	@Test
	public void userCenterShowsOwnPageChecksVersionAndOpensOtherUsers() throws Exception {
		String g = get("smallvideo/generate_user.php"), id = g.replaceAll("(?s).*<user_id>(.*)</user_id>.*", "$1"),
				pw = g.replaceAll("(?s).*<password>(.*)</password>.*", "$1"), name = "用户" + id, t = "u" + id;
		get("smallvideo/modify_user_info.php?userid=" + id + "&old_password=" + pw + "&new_username=" + enc(name) + "&new_password=" + pw + "&sign=" + enc("我的签名"));
		add(1, t, "x.mp4", "userid=" + id + "&password=" + pw);
		RuntimeEnvironment.getApplication().getSharedPreferences("PN", 0).edit().putString("PN_USER_NAME", name).putString("PN_USER_ID", id).commit();
		UserCenter u = Robolectric.buildActivity(UserCenter.class).setup().get();
		assertEquals(name, text(u.mHeaderView, R.id.tv_username));
		assertEquals("ID:" + id, text(u.mHeaderView, R.id.tv_user_id));
		until(() -> "我的签名".equals(text(u.mHeaderView, R.id.tv_sign)) && row((AdapterView<?>) u.findViewById(R.id.gridview), t) != null);
		assertFalse(shown(u.mHeaderView, R.id.tv_send_msg));
		u.mHeaderView.findViewById(R.id.tv_detect).performClick();
		until(() -> "已经是最新版。".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(u.getPackageManager()).getInternalMutablePackageInfo(u.getPackageName()).versionCode = 0;
		u.mHeaderView.findViewById(R.id.tv_detect).performClick();
		until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> shadowOf(u).peekNextStartedActivity() != null);
		assertEquals("http://www.shortvideo.example/smallvideo/version/1.apk", shadowOf(u).getNextStartedActivity().getDataString());

		String url = "http://www.poetry-site.example/poet/1.html";
		UserCenter o = Robolectric.buildActivity(UserCenter.class, new Intent().putExtra("uid", "9003").putExtra("uname", "别人").putExtra("uurl", url)).setup().get();
		assertEquals("别人", text(o, R.id.tv_title));
		assertFalse(shown(o.mHeaderView, R.id.tv_detect));
		o.mHeaderView.findViewById(R.id.tv_send_msg).performClick();
		Intent msg = shadowOf(o).getNextStartedActivity();
		assertEquals(MsgListActivity.class.getName(), msg.getComponent().getClassName());
		assertEquals("9003", msg.getStringExtra("talk_to"));
		o.findViewById(R.id.layout_show_author).performClick();
		Activity s = Robolectric.buildActivity(ShowAuthor.class, shadowOf(o).getNextStartedActivity()).setup().get();
		WebView w = (WebView) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(w).getLastLoadedUrl());
	}
}

/*
 * Tests the video screens against the server from com.tortarex.stub: category pages in a swipeable
 * activity, downloads through FileDownloadService and FileDownloader, the hot video screen Promote
 * and the user centre. Helpers create data with direct server requests (upload, then add) and read
 * lists by asking adapters for fresh row views, so a row is fetched again after every change of
 * state. Robolectric records started services without running them, so the tests hand the last
 * started intent to the service bound in setUp. Broadcasts, toasts and main-looper idling are then
 * used to wait for the results and check them.
 */
package com.tortarex.iampoet;

import static com.tortarex.TestUtil.get;
import static com.tortarex.TestUtil.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tortarex.TestUtil;
import com.tortarex.stub.Server;
import com.sun.net.httpserver.HttpServer;
import com.wz.httpdownloader.service.FileDownloadService;
import com.wz.httpdownloader.utils.FileDownloader;
import com.wz.wechatfilemanager.R;
import com.wz.wechatfilemanager.SlippingFragmentActivityVideoList;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Online videos by category, their download, the hot video, the user centre. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
	/**
	 * Base address for upload's direct connection; add and the other requests go through
	 * TestUtil.get.
	 */
	static final String H = "http://www.videoapp.example/";
	/**
	 * The download service object bound in setUp; the tests call its commands directly.
	 */
	FileDownloadService mService;

	@Before
	public void setUp() {
		Server.start();
		mService = TestUtil.bindDownloadService();
		// External storage reports 1 << 20 (1,048,576) blocks as total, free and available, so
		// downloads are not refused for lack of space. One test later sets free and available to
		// zero.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
	}

	/** Uploads a file as the app does; returns the name add_video takes. */
	static String upload(byte[] data) throws Exception {
		// The multipart body is written by hand: one part named file with filename v.mp4, framed
		// by the b0 boundary with CRLF line ends, followed by the closing boundary.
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
		// user is an already encoded query fragment such as userid=9001, optionally with a
		// username or password added. The same file serves as both video and thumbnail, and the
		// content of the reply's id element is returned.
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
		// No view is built for a position whose item is null. Every other row must contain a
		// tv_title, or text throws NullPointerException. The first exact title match wins.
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
		// FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>. The
		// fragment exists only once the pager has created it, hence the wait. Every call builds a
		// new activity.
		until(() -> a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + (cat - 1)) != null);
		return (ReleaseListActivity2Fragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + (cat - 1));
	}

	void startDownload(View button) {
		// The click makes the app call startService. The latest recorded intent is then run
		// through onStartCommand on the bound service, so the click must come first.
		button.performClick();
		List<Intent> l = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		mService.onStartCommand(l.get(l.size() - 1), 0, 1);
	}

	@Test
	public void categoryPageListsAllPagesStopsAtEmptyAndRefreshes() throws Exception {
		String t = "v" + System.nanoTime();
		// Thirty videos share one unique prefix in category 4. The wait below needs both the first
		// and the last of them in the grid, and also mAllDataGet, which the fragment sets once it
		// has loaded everything.
		for (int i = 0; i < 30; i++)
			add(4, t + i, "x.mp4", "userid=9001");
		ReleaseListActivity2Fragment f = page(4), other = page(3);
		until(() -> row(grid(f), t + 29) != null && row(grid(f), t + 0) != null && f.mAllDataGet);
		until(() -> other.mAllDataGet);
		// Category 3 runs in its own activity and lists none of the category 4 videos.
		assertNull(row(grid(other), t + 0));
		add(4, t + "new", "x.mp4", "userid=9001");
		View ptr = f.getView().findViewById(R.id.poem_list);
		// A pull-down gesture: down at y=10, moves to 110, 120 and 610, then up at 610 (i=0 is the
		// down, 1 to 3 are the moves, 4 is the up). The 600-pixel drag makes the grid refresh and
		// fetch the video added after the first load.
		int[] ys = {0, 100, 110, 600, 600};
		for (int i = 0; i < ys.length; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 50, 10 + ys[i], 0));
		until(() -> row(grid(f), t + "new") != null);
	}

	@Test
	public void rowDownloadShowsProgressCancelsAndResumesFromThePart() throws Exception {
		// 16 MiB (16 << 20 bytes) of a byte pattern that repeats every 251 bytes. Most bytes
		// written at a wrong offset therefore change the final comparison.
		byte[] data = new byte[16 << 20];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 251);
		String t = "d" + System.nanoTime(), id = add(5, t, upload(data), "userid=9001");
		// Downloads are saved as wcf/<video id>.mp4 under external storage.
		File file = new File(Environment.getExternalStorageDirectory(), "wcf/" + id + ".mp4");
		ReleaseListActivity2Fragment f = page(5);
		until(() -> row(grid(f), t) != null);
		startDownload(row(grid(f), t).findViewById(R.id.btn_download));
		// Busy-waits up to nine seconds for the service to report at least 4096 bytes, then
		// pauses, so that a part exists when the row is read.
		for (long end = System.currentTimeMillis() + 9000; mService.getDownloadSize() < 4096 && System.currentTimeMillis() < end;)
			Thread.yield();
		mService.pauseDownload();
		// Progress reads as a percentage, two spaces, then the done size over the total, here
		// 16.0MB.
		until(() -> text(row(grid(f), t), R.id.tv_progress).matches("\\d+%  .*/16.0MB"));
		row(grid(f), t).findViewById(R.id.btn_cancel).performClick();
		// Cancelling ends the download with the error toast and deletes the partial file.
		until(() -> !mService.isDownloadStarted() && "下载出错，请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(file.exists());
		View r = row(grid(f), t);
		assertTrue(shown(r, R.id.btn_download));
		// A 5000-byte prefix is put back on disk. The next download must go on from it and still
		// produce exactly the uploaded bytes.
		Files.write(file.toPath(), Arrays.copyOf(data, 5000));
		startDownload(r.findViewById(R.id.btn_download));
		until(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		View done = row(grid(f), t);
		// A finished row offers play and share instead of download, and play opens the saved file
		// by its file URI.
		assertTrue(shown(done, R.id.btn_play) && shown(done, R.id.btn_share) && !shown(done, R.id.btn_download));
		done.findViewById(R.id.btn_play).performClick();
		assertEquals(Uri.fromFile(file), shadowOf(f.getActivity()).getNextStartedActivity().getData());
	}

	/** The downloader from a server that ignores Range: with a length (/f), and without one (/c). */
	@Test
	public void downloaderTakesAWholeBodyOrOneOfNoLengthAndReportsEachEnd() throws Exception {
		// 7000 bytes of digits.
		byte[] data = "0123456789".repeat(700).getBytes();
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.createContext("/", x -> {
			// Every request gets status 200 and the whole body, whatever its Range header. A
			// length of 0 makes HttpServer send /c chunked, with no Content-Length, while the
			// other paths declare 7000 bytes.
			x.sendResponseHeaders(200, x.getRequestURI().getPath().equals("/c") ? 0 : data.length);
			// Closing the body ends the exchange. Write errors, such as the client closing early,
			// are ignored.
			try (OutputStream o = x.getResponseBody()) {
				o.write(data);
			} catch (Exception e) {
			}
		});
		s.start();
		String u = "http://127.0.0.1:" + s.getAddress().getPort();
		List<String> ev = new ArrayList<>();
		// The listener is a dynamic proxy that records the name of every method called on it,
		// including equals, hashCode and toString if the downloader calls them, so ev holds the
		// exact sequence of calls.
		FileDownloader d = new FileDownloader((FileDownloader.OnProgressChangeListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {FileDownloader.OnProgressChangeListener.class}, (p, m, a) -> ev.add(m.getName())));
		File dir = new File(Environment.getExternalStorageDirectory(), "wcf"), f = new File(dir, "f.mp4"), c = new File(dir, "c.mp4");
		dir.mkdirs();
		// f.mp4 starts as a 3000-byte part. Because /f ignores Range and sends all 7000 bytes, the
		// result must equal the data rather than the part followed by the whole body.
		Files.write(f.toPath(), Arrays.copyOf(data, 3000));
		d.doDownload(u + "/f", f.getPath(), RuntimeEnvironment.getApplication());
		assertArrayEquals(data, Files.readAllBytes(f.toPath()));
		ev.clear();
		d.doDownload(u + "/c", c.getPath(), RuntimeEnvironment.getApplication());
		assertArrayEquals(data, Files.readAllBytes(c.toPath()));
		assertEquals("onDownloadFinish", ev.get(ev.size() - 1));
		ev.clear();
		d.doDownload(u + "/f", f.getPath(), RuntimeEnvironment.getApplication()); // already whole
		assertEquals(Arrays.asList("onDownloadFinish"), ev);
		// With the server stopped, the download of a new file must not report a finish.
		s.stop(0);
		ev.clear();
		d.doDownload(u + "/f", new File(dir, "g.mp4").getPath(), RuntimeEnvironment.getApplication());
		assertFalse(ev.contains("onDownloadFinish"));
	}

	@Test
	public void promoteShowsTheHotVideoDownloadsPlaysAndOpensTheAd() throws Exception {
		String t = "h" + System.nanoTime(), id = add(2, t, upload("clip".repeat(900).getBytes()), "userid=9002&username=" + enc("热门作者"));
		// The like count of the current hot video is read from its answer. Liking the new video
		// likes + 1 times (the loop runs from 0 to likes inclusive) puts it ahead: likes 5 gives
		// 6.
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
		// Tapping the video area opens PoemActivity2 for this video, which shows the same like
		// count.
		p.findViewById(R.id.layout_video).performClick();
		PoemActivity2 c = Robolectric.buildActivity(PoemActivity2.class, shadowOf(p).getNextStartedActivity()).setup().get();
		assertEquals("" + (likes + 1), text(c, R.id.tv_like_number));
		ImageView ad = (ImageView) p.findViewById(R.id.iv_ad);
		// The ad image loads asynchronously. It counts as loaded once it is visible and holds a
		// bitmap of height 16.
		until(() -> ad.getVisibility() == View.VISIBLE && ad.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ad.getDrawable()).getBitmap().getHeight() == 16);
		ad.performClick();
		assertEquals("http://www.videoserver.example/smallvideo/html/about.html", shadowOf(p).getNextStartedActivity().getDataString());
	}

	/** Clicks download, takes the screen away, runs the download to its end there, and brings the screen back. */
	void downloadWhileAway(View button, ActivityController<?> c) {
		// A one-element array lets the anonymous receiver set a flag that the test reads. The
		// receiver is registered on the application before the click, so the finish broadcast
		// cannot be missed.
		boolean[] end = {false};
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				end[0] = true;
			}
		}, new IntentFilter("ACTION_DOWNLOAD_FINISH"));
		button.performClick();
		// The activity is paused and stopped before the service runs, so the download ends while
		// the screen is away.
		c.pause().stop();
		List<Intent> l = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		mService.onStartCommand(l.get(l.size() - 1), 0, 1);
		until(() -> end[0]);
		c.start().resume();
		// Idling the main looper runs what the screen posted on resuming before the caller checks
		// the row.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts a download and pauses it once a part is on disk. */
	void startPart(View button, File file) {
		startDownload(button);
		// Unlike the service-count wait in the row test, this waits on the file's length on disk,
		// for up to nine seconds.
		for (long end = System.currentTimeMillis() + 9000; file.length() < 4096 && System.currentTimeMillis() < end;)
			Thread.yield();
		mService.pauseDownload();
	}

	@Test
	public void downloadEndedWhileAwayFreesTheRowOnReturn() throws Exception {
		String t = "w" + System.nanoTime();
		add(1, t, upload("away".repeat(900).getBytes()), "userid=9001");
		ActivityController<SlippingFragmentActivityVideoList> c = Robolectric.buildActivity(SlippingFragmentActivityVideoList.class).setup();
		// Category 1 is pager position 0, which setup creates without any tab click.
		ReleaseListActivity2Fragment f = (ReleaseListActivity2Fragment) c.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		until(() -> row(grid(f), t) != null);
		downloadWhileAway(row(grid(f), t).findViewById(R.id.btn_download), c);
		View r = row(grid(f), t);
		// After the screen returns, the row offers an enabled play button and no cancel button.
		assertTrue(shown(r, R.id.btn_play) && r.findViewById(R.id.btn_play).isEnabled() && !shown(r, R.id.btn_cancel));
		// ReleaseListActivity2 lists the same video in a PullToRefreshListView and must behave the
		// same way.
		ActivityController<ReleaseListActivity2> c2 = Robolectric.buildActivity(ReleaseListActivity2.class).setup();
		AdapterView<?> l = ((PullToRefreshListView) c2.get().findViewById(R.id.poem_list)).getRefreshableView();
		until(() -> row(l, t) != null);
		downloadWhileAway(row(l, t).findViewById(R.id.btn_download), c2);
		View r2 = row(l, t);
		assertTrue(shown(r2, R.id.btn_play) && r2.findViewById(R.id.btn_play).isEnabled() && !shown(r2, R.id.btn_cancel));
	}

	@Test
	public void promoteDownloadFailsCancelsEndsAwayAndUnbinds() throws Exception {
		// 16 MiB of zeros, liked past the current hot video as in the promote test above, so that
		// it becomes the video Promote shows.
		String t = "c" + System.nanoTime(), id = add(2, t, upload(new byte[16 << 20]), "userid=9002");
		int likes = Integer.parseInt(get("smallvideo/get_hot_video.php").replaceAll("(?s).*\"like_n\":\"(\\d+)\".*", "$1"));
		for (int i = 0; i <= likes; i++)
			get("like_article_by_id.php?article_id=" + id);
		ActivityController<Promote> c = Robolectric.buildActivity(Promote.class).setup();
		Promote p = c.get();
		View v = p.getWindow().getDecorView();
		File file = new File(Environment.getExternalStorageDirectory(), "wcf/" + id + ".mp4");
		until(() -> t.equals(text(p, R.id.tv_title2)));
		// With no free or available blocks the download is refused with a toast; the download
		// button stays enabled and no progress shows.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, 0);
		int toasts = ShadowToast.shownToastCount();
		startDownload(p.findViewById(R.id.btn_download));
		until(() -> ShadowToast.shownToastCount() > toasts);
		assertTrue(p.findViewById(R.id.btn_download).isEnabled() && !shown(v, R.id.tv_progress));
		// Space is restored for the attempts that follow.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		startPart(p.findViewById(R.id.btn_download), file);
		int toasts2 = ShadowToast.shownToastCount();
		// Cancel on the screen resets its buttons at once, and a toast follows asynchronously.
		p.findViewById(R.id.btn_cancel).performClick();
		assertTrue(shown(v, R.id.btn_download) && !shown(v, R.id.btn_play));
		until(() -> ShadowToast.shownToastCount() > toasts2);
		startPart(p.findViewById(R.id.btn_download), file);
		int toasts3 = ShadowToast.shownToastCount();
		// A cancel sent to the service directly must reach the screen too: a toast, the download
		// button back, and the part deleted.
		mService.cancelDownload();
		until(() -> ShadowToast.shownToastCount() > toasts3);
		assertTrue(shown(v, R.id.btn_download) && !shown(v, R.id.btn_play) && !file.exists());
		downloadWhileAway(p.findViewById(R.id.btn_download), c);
		assertTrue(shown(v, R.id.btn_play) && p.findViewById(R.id.btn_play).isEnabled() && !shown(v, R.id.btn_cancel));
		// Destroying Promote must release exactly one service connection.
		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		c.pause().stop().destroy();
		assertEquals(bound - 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void userCenterShowsOwnPageChecksVersionAndOpensOtherUsers() throws Exception {
		// A fresh account from generate_user.php; its id and password are cut out of the reply
		// with (?s) regexes.
		String g = get("smallvideo/generate_user.php"), id = g.replaceAll("(?s).*<user_id>(.*)</user_id>.*", "$1"),
				pw = g.replaceAll("(?s).*<password>(.*)</password>.*", "$1"), name = "用户" + id, t = "u" + id;
		get("smallvideo/modify_user_info.php?userid=" + id + "&old_password=" + pw + "&new_username=" + enc(name) + "&new_password=" + pw + "&sign=" + enc("我的签名"));
		// The account, renamed and given a signature, gets one video in category 1.
		add(1, t, "x.mp4", "userid=" + id + "&password=" + pw);
		RuntimeEnvironment.getApplication().getSharedPreferences("PN", 0).edit().putString("PN_USER_NAME", name).putString("PN_USER_ID", id).commit();
		// Without extras, UserCenter shows the account stored in the PN preferences.
		ActivityController<UserCenter> c = Robolectric.buildActivity(UserCenter.class).setup();
		UserCenter u = c.get();
		assertEquals(name, text(u.mHeaderView, R.id.tv_username));
		assertEquals("ID:" + id, text(u.mHeaderView, R.id.tv_user_id));
		until(() -> "我的签名".equals(text(u.mHeaderView, R.id.tv_sign)) && row((AdapterView<?>) u.findViewById(R.id.gridview), t) != null);
		// The user's own page has no send-message entry.
		assertFalse(shown(u.mHeaderView, R.id.tv_send_msg));
		u.mHeaderView.findViewById(R.id.tv_detect).performClick();
		until(() -> "已经是最新版。".equals(ShadowToast.getTextOfLatestToast()));
		// Lowering the installed versionCode to 0 makes the server's version newer, so the check
		// now offers an update. The wait skips past the progress dialog to that prompt, whose
		// positive button opens the package address.
		shadowOf(u.getPackageManager()).getInternalMutablePackageInfo(u.getPackageName()).versionCode = 0;
		u.mHeaderView.findViewById(R.id.tv_detect).performClick();
		until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> shadowOf(u).peekNextStartedActivity() != null);
		assertEquals("http://www.shortvideo.example/smallvideo/version/1.apk", shadowOf(u).getNextStartedActivity().getDataString());
		// another account logged in from the settings: its videos; download news once, however often resumed; none, and unbound, once gone
		String g2 = get("smallvideo/generate_user.php"), id2 = g2.replaceAll("(?s).*<user_id>(.*)</user_id>.*", "$1");
		add(1, t + "b", "x.mp4", "userid=" + id2 + "&password=" + g2.replaceAll("(?s).*<password>(.*)</password>.*", "$1"));
		// Only the id changes; the stored name stays.
		RuntimeEnvironment.getApplication().getSharedPreferences("PN", 0).edit().putString("PN_USER_ID", id2).commit();
		// Pausing and resuming makes the page load the videos of the new id.
		c.pause().resume();
		until(() -> row((AdapterView<?>) u.findViewById(R.id.gridview), t + "b") != null);
		assertNull(row((AdapterView<?>) u.findViewById(R.id.gridview), t));
		int toasts = ShadowToast.shownToastCount(), bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		// One finish broadcast gives one toast once idling has delivered it on the main looper.
		u.sendBroadcast(new Intent("ACTION_DOWNLOAD_FINISH"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		c.pause().stop().destroy();
		// After destroy the broadcast gives no toast, and one service connection is gone.
		u.sendBroadcast(new Intent("ACTION_DOWNLOAD_FINISH"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(bound - 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

		String url = "http://www.poetry-site.example/poet/1.html";
		// With uid, uname and uurl extras the page shows another user: its title comes from uname,
		// there is no version check, and a send-message entry appears.
		UserCenter o = Robolectric.buildActivity(UserCenter.class, new Intent().putExtra("uid", "9003").putExtra("uname", "别人").putExtra("uurl", url)).setup().get();
		assertEquals("别人", text(o, R.id.tv_title));
		assertFalse(shown(o.mHeaderView, R.id.tv_detect));
		o.mHeaderView.findViewById(R.id.tv_send_msg).performClick();
		Intent msg = shadowOf(o).getNextStartedActivity();
		// The message list opens with talk_to set to the other user's id.
		assertEquals(MsgListActivity.class.getName(), msg.getComponent().getClassName());
		assertEquals("9003", msg.getStringExtra("talk_to"));
		o.findViewById(R.id.layout_show_author).performClick();
		Activity s = Robolectric.buildActivity(ShowAuthor.class, shadowOf(o).getNextStartedActivity()).setup().get();
		// ShowAuthor's content view holds a WebView that loaded uurl.
		WebView w = (WebView) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(w).getLastLoadedUrl());
	}
}

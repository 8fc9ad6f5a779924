package com.wz.wechatfilemanager;

import static com.tortarex.TestUtil.get;
import static com.tortarex.TestUtil.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tortarex.TestUtil;
import com.tortarex.stub.Server;
import com.wz.wechatfilemanager.db.DBHelper;
import com.wz.wechatfilemanager.util.FileUploader2;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
	File mRoot, mVideos;
	ActionTabWithSlippingFragmentActivity2 mAct;

	@Before
	public void setUp() throws Exception {
		Server.start();
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).deleteAllSmallVideo(); // the helper outlives each test
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).deleteAllImage();
		mRoot = Environment.getExternalStorageDirectory();
		File mm = new File(mRoot, "Tencent/MicroMsg");
		mVideos = new File(mm, "0123456789abcdef0123456789abcdef/video");
		put(new File(mVideos, "b.mp4"), 1);
		put(new File(mVideos, "a.mp4"), 2);
		put(new File(mVideos, "c.mp4"), 3);
		put(new File(mm, "0123456789abcdef0123456789abcdef/image2/ab/cd/p.jpg"), 4);
		put(new File(mm, "WeiXin/w.jpg"), 5);
		put(new File(mRoot, "Alpha/x"), 6);
		put(new File(mRoot, "Zulu/x"), 7);
		new File(mRoot, "Alpha").setLastModified(0);
	}

	/** A file of n bytes, last changed at 10 + n o'clock (c.mp4 after noon). */
	static void put(File f, int n) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[n]);
		f.setLastModified(new GregorianCalendar(2020, 0, 1, 10 + n, 0).getTimeInMillis());
	}

	/** Starts the screen and runs the two scans as the system would. */
	void startAndScan() {
		mAct = Robolectric.buildActivity(ActionTabWithSlippingFragmentActivity2.class).setup().get();
		scan();
		assertEquals("w.jpg,p.jpg,", names(list(1, R.id.gridview)));
	}

	/** Runs the video scan the screen started, then the image scan it starts in turn. */
	void scan() {
		Application app = RuntimeEnvironment.getApplication();
		Intent it = shadowOf(app).getNextStartedService();
		assertEquals(SearchSmallVideoService.class.getName(), it.getComponent().getClassName());
		Robolectric.buildService(SearchSmallVideoService.class, it).create().startCommand(0, 1);
		Intent[] next = {null};
		TestUtil.until(() -> (next[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals(SearchImageService2.class.getName(), next[0].getComponent().getClassName());
		Robolectric.buildService(SearchImageService2.class, next[0]).create().startCommand(0, 1);
		TestUtil.until(() -> view(1, R.id.tv_path).getVisibility() == View.GONE); // the image scan's end
	}

	View view(int page, int id) {
		Fragment f = mAct.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
		return f.getView().findViewById(id);
	}

	AdapterView<?> list(int page, int id) {
		return (AdapterView<?>) view(page, id);
	}

	static String names(AdapterView<?> v) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.getCount(); i++)
			sb.append(((TextView) v.getAdapter().getView(i, null, v).findViewById(R.id.filedialogitem_name)).getText()).append(',');
		return sb.toString();
	}

	static int pos(AdapterView<?> v, String name) {
		return Arrays.asList(names(v).split(",")).indexOf(name);
	}

	/** Opens the item menu of row pos and clicks one of its entries. */
	static void menu(AdapterView<?> v, int pos, int id) {
		v.getAdapter().getView(pos, null, v).findViewById(R.id.iv_more).performClick();
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** Picks a folder of the storage root in SelectFolderActivity and hands its result back. */
	void pick(String folder) {
		ShadowActivity.IntentForResult pick = shadowOf(mAct).getNextStartedActivityForResult();
		Activity sel = Robolectric.buildActivity(SelectFolderActivity.class, pick.intent).setup().get();
		AdapterView<?> folders = (AdapterView<?>) sel.findViewById(R.id.listview);
		folders.performItemClick(null, pos(folders, folder), 0);
		sel.findViewById(R.id.btn_ok).performClick();
		shadowOf(mAct).receiveResult(pick.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
	}

	/** Types name into the open name editor and confirms. */
	static void type(String name) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_name)).setText(name);
		d.findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void scanFillsTheVideoAndImagePages() {
		new File(mRoot, "Tencent/MicroMsg/fedcba9876543210fedcba9876543210").mkdirs(); // an account with no videos
		startAndScan();
		assertEquals(3, names(list(0, R.id.gridview)).split(",").length);
		assertEquals(3, DBHelper.getInstance(mAct).getAllSmallVideo("", null).getCount());
		assertEquals(2, DBHelper.getInstance(mAct).getAllImage("", null).getCount());
	}

	@Test
	public void scanOfAWeChatFolderWithNothingYetEnds() throws Exception {
		FileUtils.cleanDirectory(new File(mRoot, "Tencent/MicroMsg"));
		mAct = Robolectric.buildActivity(ActionTabWithSlippingFragmentActivity2.class).setup().get();
		scan();
		assertEquals("", names(list(1, R.id.gridview)));
	}

	/** Recreated: old cursors closed, the menu acts on the pages shown; a scan ending while stopped goes on to images. */
	@Test
	public void screenIsRecreatedAndScansOnWhileStopped() {
		ActivityController<ActionTabWithSlippingFragmentActivity2> c = Robolectric.buildActivity(ActionTabWithSlippingFragmentActivity2.class).setup();
		ActionTabWithSlippingFragmentActivity2 old = c.get();
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		mAct = c.recreate().get();
		assertTrue(old.mVideoCursor.isClosed() && old.mImageCursor.isClosed());
		c.pause().stop();
		scan();
		c.restart().resume();
		shadowOf(mAct).clickMenuItem(20);
		assertEquals(View.VISIBLE, list(0, R.id.listview).getVisibility());
	}

	@Test
	public void menuSwitchesListAndGridAndSortsByName() {
		startAndScan();
		AdapterView<?> grid = list(0, R.id.gridview), lv = list(0, R.id.listview), files = list(2, R.id.listview);
		assertEquals("c.mp4,a.mp4,b.mp4,", names(grid));
		assertTrue(pos(files, "Alpha") < pos(files, "Zulu"));
		shadowOf(mAct).clickMenuItem(20);
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(View.VISIBLE, lv.getVisibility());
		shadowOf(mAct).clickMenuItem(30);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, lv.getVisibility());
		shadowOf(mAct).clickMenuItem(100);
		assertEquals("b.mp4,a.mp4,c.mp4,", names(list(0, R.id.gridview)));
		shadowOf(mAct).clickMenuItem(400);
		assertEquals("c.mp4,b.mp4,a.mp4,", names(list(0, R.id.gridview)));
		assertTrue(pos(files, "Zulu") < pos(files, "Tencent") && pos(files, "Tencent") < pos(files, "Alpha"));
	}

	@Test
	public void itemMenuRenamesDeletesCopiesAndOpens() {
		startAndScan();
		AdapterView<?> grid = list(0, R.id.gridview);
		grid.performItemClick(null, 0, 0);
		Intent open = shadowOf(mAct).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("video/mp4", open.getType());
		assertTrue(open.getData().getPath().endsWith("/c.mp4"));

		menu(grid, 0, R.id.layout_rename);
		type("");
		assertEquals("名称不能为空", toast());
		menu(grid, 0, R.id.layout_rename);
		type("d.mp4");
		assertTrue(new File(mVideos, "d.mp4").exists());
		assertEquals(1, DBHelper.getInstance(mAct).getAllSmallVideo("file_path = '" + mVideos + "/d.mp4'", null).getCount());
		assertEquals("d.mp4,a.mp4,b.mp4,", names(grid));

		menu(grid, 2, R.id.layout_delete);
		assertFalse(new File(mVideos, "b.mp4").exists());
		assertEquals("d.mp4,a.mp4,", names(grid));

		menu(grid, 1, R.id.layout_copy);
		pick("Zulu");
		TestUtil.until(() -> new File(mRoot, "Zulu/a.mp4").exists() && "复制完成".equals(toast()));
		menu(grid, 1, R.id.layout_move);
		pick("Alpha");
		TestUtil.until(() -> new File(mRoot, "Alpha/a.mp4").exists() && names(grid).equals("d.mp4,"));

		menu(grid, 0, R.id.layout_move_to_imagelib);
		TestUtil.until(() -> new File(mRoot, "DCIM/Camera/d.mp4").exists());

		new File(mRoot, "Alpha/In").mkdirs();
		Activity sel = Robolectric.buildActivity(SelectFolderActivity.class).setup().get();
		AdapterView<?> folders = (AdapterView<?>) sel.findViewById(R.id.listview);
		folders.performItemClick(null, pos(folders, "Alpha"), 0);
		folders.performItemClick(null, pos(folders, "In"), 0);
		FileUtils.deleteQuietly(new File(mRoot, "Alpha")); // removed meanwhile: its parent can't be listed
		folders.performItemClick(null, pos(folders, ".."), 0);
		sel.findViewById(R.id.btn_ok).performClick();
		assertEquals(((TextView) sel.findViewById(R.id.tv_path)).getText().toString(), shadowOf(sel).getResultIntent().getStringExtra("path"));
	}

	@Test
	public void fileManagerBrowsesCreatesAndShowsHidden() throws Exception {
		put(new File(mRoot, ".hid"), 1);
		put(new File(mRoot, "pm.pdf"), 5);
		mAct = Robolectric.buildActivity(ActionTabWithSlippingFragmentActivity2.class).setup().get();
		shadowOf(mAct).clickMenuItem(Menu.FIRST + 2);
		assertEquals("该操作只能在文件管理页使用", toast());
		((ViewPager) mAct.findViewById(R.id.pager)).setCurrentItem(2);
		AdapterView<?> lv = list(2, R.id.listview);
		lv.performItemClick(null, pos(lv, "Tencent"), 0);
		assertTrue(names(lv).contains("MicroMsg,"));
		lv.performItemClick(null, pos(lv, ".."), 0);
		lv.performItemClick(null, pos(lv, "Tencent"), 0);
		assertTrue(pos(lv, "Tencent") < 0);
		mAct.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(pos(lv, "Tencent") > 0);
		assertFalse(mAct.isFinishing());
		View pm = lv.getAdapter().getView(pos(lv, "pm.pdf"), null, lv);
		assertEquals("2020-01-01 15:00:00", ((TextView) pm.findViewById(R.id.filedialogitem_last_modify_time)).getText().toString());
		menu(lv, pos(lv, "pm.pdf"), R.id.layout_share);
		assertEquals("application/pdf", ((Intent) shadowOf(mAct).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		shadowOf(mAct).clickMenuItem(Menu.FIRST + 2);
		type("Neu");
		shadowOf(mAct).clickMenuItem(Menu.FIRST + 1);
		type("n.txt");
		assertTrue(new File(mRoot, "Neu").isDirectory());
		assertTrue(pos(lv, "Neu") > 0 && pos(lv, "n.txt") > 0);
		menu(lv, pos(lv, "n.txt"), R.id.layout_rename);
		type("m.txt");
		assertTrue(new File(mRoot, "m.txt").exists() && pos(lv, "n.txt") < 0);
		menu(lv, pos(lv, "m.txt"), R.id.layout_delete);
		assertTrue(pos(lv, "m.txt") < 0);
		put(new File(mRoot, "Neu/f"), 1);
		menu(lv, pos(lv, "Neu"), R.id.layout_delete);
		assertFalse(new File(mRoot, "Neu").exists());
		assertTrue(pos(lv, ".hid") < 0);
		shadowOf(mAct).clickMenuItem(Menu.FIRST);
		assertTrue(pos(lv, ".hid") > 0);
		shadowOf(mAct).clickMenuItem(Menu.FIRST);
		assertTrue(pos(lv, ".hid") < 0);
	}

	@Test
	public void uploadNeedsATitleAndSendsVideoThumbnailAndRecord() throws Exception {
		startAndScan();
		ShadowMediaMetadataRetriever.addFrame(mVideos + "/c.mp4", 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		AdapterView<?> grid = list(0, R.id.gridview);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_upload).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_upload).performClick();
		assertEquals("标题不能为空", toast());
		String title = "up" + System.nanoTime();
		((EditText) d.findViewById(R.id.et_title)).setText(title);
		((RadioButton) d.findViewById(R.id.radio_sport)).performClick();
		d.findViewById(R.id.btn_upload).performClick();
		TestUtil.until(() -> "上传成功".equals(toast()));
		Matcher m = Pattern.compile("\"title\":\"" + title + "\".*?\"url\":\"([^\"]+)\",\"thumbnail_url\":\"([^\"]+)\"")
				.matcher(get("smallvideo/get_video.php?start=0&end=100&category_id=3"));
		assertTrue(m.find());
		assertEquals(3, get("smallvideo/dp/guest/image/" + m.group(1)).length());
		assertTrue(get("smallvideo/dp/guest/image/" + m.group(2)).length() > 0);

		String id = get("smallvideo/generate_user.php").replaceAll("(?s).*<user_id>(.*)</user_id>.*", "$1");
		mAct.getSharedPreferences("PN", 0).edit().putString("PN_USER_ID", id).putString("PN_USER_PASSWD", "stale").commit();
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_upload).performClick();
		Dialog d2 = ShadowDialog.getLatestDialog();
		((EditText) d2.findViewById(R.id.et_title)).setText(title + "2");
		d2.findViewById(R.id.btn_upload).performClick();
		TestUtil.until(() -> "上传失败，请重试".equals(toast()));

		File keep = new File(mRoot, "keep.jpg");
		put(keep, 1);
		FileUploader2.UploadFileInfo u = new FileUploader2.UploadFileInfo();
		u.mSrcFilePath = keep.getPath();
		u.mUploadUrl = "http://127.0.0.1:1/smallvideo/upload_file.php"; // no server there
		u.mDeleteAfterUpload = true;
		boolean[] failed = {false};
		new FileUploader2(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				failed[0] |= msg.what == FileUploader2.HMSG_UPLOAD_ONE_FILE_FAIL;
			}
		}).upload(u);
		TestUtil.until(() -> failed[0]);
		assertTrue(keep.exists());
	}
}

/*
 * Robolectric tests of the home activity Main: account generation and active-user count requests
 * on first start against the server from com.tortarex.stub, quitting with a double back press, the
 * five tab intents and the launcher entries in the manifest. Each test builds its activities with
 * Robolectric.buildActivity(...).setup(), which runs them up to resumed. setUp must have started
 * the server and bound the download service before any activity is built.
 */
package com.tortarex.iampoet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;

import com.wz.wechatfilemanager.R;

import com.tortarex.TestUtil;
import com.tortarex.stub.Server;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() {
		Server.start();
		TestUtil.bindDownloadService();
	}

	/**
	 * Reads the server's active-user count. The regex keeps only the digits inside the count
	 * element, and trim drops the whitespace around them; a reply without that element is left
	 * whole, so parseInt throws NumberFormatException.
	 */
	static int activeCount() throws Exception {
		return Integer.parseInt(TestUtil.get("smallvideo/update_active_user_count.php").replaceAll(".*<count>(\\d+)</count>.*", "$1").trim());
	}

	@Test
	public void firstStartStoresTheGeneratedAccountPingsAndBackTwiceQuits() throws Exception {
		int before = activeCount();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		SharedPreferences sp = main.getSharedPreferences("PN", 0);
		// The account is generated asynchronously on first start, so the test polls until the id
		// is stored and checks the name and password only after that.
		TestUtil.until(() -> !sp.getString("PN_USER_ID", "").isEmpty());
		assertTrue(sp.getString("PN_USER_NAME", "").length() > 0);
		assertTrue(sp.getString("PN_USER_PASSWD", "").length() > 0);
		// a code 200 answer without a user id stores nothing
		main.handle_generate_account_response("<error_code>200</error_code><username>u</username>");
		assertNotEquals("u", sp.getString("PN_USER_NAME", ""));
		// Idling the main looper for six seconds runs the work Main posted with delays. The sleep
		// then gives requests on other threads time to reach the server before the count is read
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Thread.sleep(500);
		// Exactly two count updates must happen between the two reads; an extra request or a
		// missing one breaks this.
		assertEquals(before + 2, activeCount());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows the quit hint toast, and the activity keeps running.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(main.getString(R.string.str_quit_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// A second press with the same event finishes it.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void eachTabOpensItsActivity() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The tabs are tagged "0" to "4". Each spec's content intent is read through the shadow
		// and built here by hand.
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		for (int i = 0; i < 5; i++) {
			Intent it = shadowOf(tabs.getSpecByTag("" + i)).getContentAsIntent();
			// The cast is unchecked. isFinishing being false shows that the tab's activity did not
			// quit during setup.
			Activity a = Robolectric.buildActivity((Class<? extends Activity>) classOf(it), it).setup().get();
			assertFalse(a.isFinishing());
		}
	}

	@Test
	public void eachLauncherIsListedAndStarts() {
		// Launcher entries are resolved from the app's own manifest through the package manager,
		// limited to this package.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The names go into a TreeSet, so duplicates collapse, and Set equality ignores order.
		Set<String> names = new TreeSet<>();
		for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
			names.add(r.activityInfo.name);
			Intent it = new Intent(main).setClassName(r.activityInfo.packageName, r.activityInfo.name);
			assertFalse(Robolectric.buildActivity((Class<? extends Activity>) classOf(it), it).setup().get().isFinishing());
		}
		// Exactly these three activities must be launchers; adding or removing one in the manifest
		// fails here.
		assertEquals(Set.of(Main.class.getName(), ReleaseListActivity.class.getName(), ReleaseListActivity2.class.getName()), names);
	}

	static Class<?> classOf(Intent it) {
		try {
			// The intents here are explicit, so getComponent is set. A missing class is turned
			// into an AssertionError, so callers need no throws clause.
			return Class.forName(it.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}

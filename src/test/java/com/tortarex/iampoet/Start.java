/*
 * Runs the app under Robolectric as a manual launcher rather than as a suite test. start builds
 * Main or a chosen launcher activity, and show renders each screen into a bitmap, writes it under
 * target/ and prints its visible texts through print. The run options come from the launcher and
 * tab system properties.
 */
package com.tortarex.iampoet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortarex.TestUtil;
import com.tortarex.stub.Server;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (not a test of the suite): launches Main under Robolectric with the server stand-in,
 * shows its tab bar (Robolectric's TabActivity keeps the tabs apart from the layout and runs no tab's intent),
 * then launches the activity of its current tab (or of -Dtab=0..4), saves each screen to target/ as a PNG and prints its texts.
 * -Dlauncher=ReleaseListActivity or ReleaseListActivity2 launches that home screen instead and saves target/<name>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Start {

	@Test
	public void start() throws Exception {
		Server.start();
		TestUtil.bindDownloadService();
		String launcher = System.getProperty("launcher");
		if (launcher != null) {
			// The property is a simple class name in this package. Class.forName fails on an
			// unknown name, and asSubclass fails on a class that is not an Activity.
			show(Robolectric.buildActivity(Class.forName("com.tortarex.iampoet." + launcher).asSubclass(Activity.class)).setup().get(), launcher);
			return;
		}
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ViewGroup bar = (ViewGroup) main.findViewById(android.R.id.tabs);
		// Each indicator is detached from its parent first, because a view that has a parent
		// cannot be added elsewhere. In the bar it gets width 0, wrap-content height and weight 1,
		// so the five tabs share the width equally.
		for (int i = 0; i < 5; i++) {
			View tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("" + i)).getIndicatorAsView();
			((ViewGroup) tab.getParent()).removeView(tab);
			bar.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
		}
		show(main, "main");
		// Without -Dtab the current tab's tag is used; tags run from "0" to "4", as in the loop
		// above.
		String tag = System.getProperty("tab", main.getTabHost().getCurrentTabTag());
		Intent it = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		Activity tab = Robolectric.buildActivity(Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class), it).setup().get();
		show(tab, "tab" + tag);
	}

	static void show(Activity a, String name) throws Exception {
		// For three seconds TestUtil.until is called again and again with a condition that already
		// holds, so whatever it processes on each call keeps running before the screen is drawn.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) TestUtil.until(() -> true);
		View v = a.getWindow().getDecorView();
		// The bitmap size matches the w480dp-h800dp qualifiers in @Config. PNG is lossless, so the
		// quality value has no effect.
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// target/ must already exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + a.getClass().getSimpleName() + " -> target/" + name + ".png");
		print(v);
	}

	static void print(View v) {
		// A hidden view drops its whole subtree, and empty texts are skipped.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}

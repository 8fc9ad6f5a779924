/*
 * Shared steps for the Robolectric tests: a bound download service, a polling wait, plain HTTP
 * reads from the server the tests run against, and the latest toast's text. until() idles the main
 * looper itself, so callbacks that background threads post there run while a test waits.
 */
package com.tortarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.wz.httpdownloader.service.FileDownloadService;
import com.wz.wechatfilemanager.R;

import java.io.InputStream;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Test helper: runs the main looper until the app's background work has handed its result on. */
public class TestUtil {

	/** Hands bindService the real FileDownloadService, as the system would; returns it. */
	public static FileDownloadService bindDownloadService() {
		Application app = RuntimeEnvironment.getApplication();
		FileDownloadService s = Robolectric.buildService(FileDownloadService.class).create().get();
		// Must run before the code under test binds, so that bindService hands back this
		// instance's binder and the test inspects the same service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileDownloadService.class), s.onBind(null));
		return s;
	}

	/**
	 * Waits up to 15 s of wall-clock time: it idles the main looper, checks the condition, sleeps
	 * 20 ms, and fails with an AssertionError once the time is up.
	 */
	public static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The server stand-in's answer to a GET of path (it routes by path whatever the host). */
	public static String get(String path) {
		// Any failure to connect or read becomes an AssertionError, so tests need not declare
		// exceptions.
		try (InputStream in = new URL("http://www.videoapp.example/" + path).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The latest toast's text, read from the app's own toast view where it shows one. */
	public static String toast() {
		String s = ShadowToast.getTextOfLatestToast();
		// A toast made from text has that text recorded, while one given a custom view has none,
		// so the text is read from that view's tv_text instead.
		View v = s == null && ShadowToast.getLatestToast() != null ? ShadowToast.getLatestToast().getView() : null;
		return v == null ? s : ((TextView) v.findViewById(R.id.tv_text)).getText().toString();
	}
}

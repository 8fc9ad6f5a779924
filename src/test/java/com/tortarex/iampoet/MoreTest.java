/*
 * Checks every entry of the More screen in one pass. Share and feedback start send intents, about
 * opens an About screen whose back button finishes it, and rate falls back to a toast when no
 * market app resolves the intent. getNextStartedActivity hands back started intents in order, so
 * each click is followed by reading its own intent.
 */
package com.tortarex.iampoet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.wz.wechatfilemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	@Test
	public void moreSharesRatesMailsAndOpensAbout() {
		More more = Robolectric.buildActivity(More.class).setup().get();
		more.findViewById(R.id.tv_share).performClick();
		Intent it = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, it.getAction());
		assertEquals(more.getString(R.string.str_share_app_text), it.getStringExtra(Intent.EXTRA_TEXT));
		more.findViewById(R.id.tv_feedback).performClick();
		it = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, it.getAction());
		assertEquals("mailto", it.getData().getScheme());
		assertTrue(it.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("意见反馈"));

		more.findViewById(R.id.tv_about).performClick();
		it = shadowOf(more).getNextStartedActivity();
		About about = Robolectric.buildActivity(About.class, it).setup().get();
		about.findViewById(R.id.btn_back).performClick();
		assertTrue(about.isFinishing());

		// From here on, Robolectric's startActivity throws when no activity resolves the intent.
		// The rate click therefore takes the app's fallback path and shows that toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		more.findViewById(R.id.tv_rate).performClick();
		assertEquals("No proper market found.", ShadowToast.getTextOfLatestToast());
		more.findViewById(R.id.btn_back).performClick();
		assertTrue(more.isFinishing());
	}
}

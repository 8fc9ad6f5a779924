/*
 * Exercises the poem screens against the server from com.tortarex.stub: release lists, poem lists
 * by release, a poem with its replies and likes, the guest book and the poem editor. setUp stores
 * a user name and id in the "PN" preferences, so every screen acts as that user. Helpers read a
 * list the way the screen would, asking its adapter for fresh row views and flattening each row's
 * visible texts into "a|b|" strings, which the tests match by substring or regex. Poems are
 * created by direct server requests with titles built from nanoTime, so each test finds its own
 * rows among rows left by others.
 */
package com.tortarex.iampoet;

import static com.tortarex.TestUtil.get;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tortarex.TestUtil;
import com.tortarex.stub.Server;
import com.wz.wechatfilemanager.R;
import com.wz.wechatfilemanager.db.DBHelper;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PoemJobsTest {

	@Before
	public void setUp() {
		Server.start();
		// commit writes synchronously, so the values are in place before any activity reads them.
		// One test later checks that this id survives an account answer.
		RuntimeEnvironment.getApplication().getSharedPreferences("PN", 0).edit().putString("PN_USER_NAME", "测试诗人").putString("PN_USER_ID", "9999").commit();
	}

	static String enc(String s) throws Exception {
		// Query values carry Chinese text, so they are percent-encoded as UTF-8 bytes.
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Row views of a list, built by its adapter as the list would. */
	static View[] rows(Activity a, int id) {
		// The PullToRefreshListView wraps the ListView that holds the adapter. A header or footer
		// makes ListView wrap that adapter in a HeaderViewListAdapter; unwrapping it makes indexes
		// and counts cover only the data rows.
		ListView lv = ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
		ListAdapter ad = lv.getAdapter();
		if (ad instanceof HeaderViewListAdapter) ad = ((HeaderViewListAdapter) ad).getWrappedAdapter();
		// A null adapter yields no rows. Each row is built anew with no convertView, so every call
		// returns new views that carry the adapter's current state and click listeners.
		View[] v = new View[ad == null ? 0 : ad.getCount()];
		for (int i = 0; i < v.length; i++)
			v[i] = ad.getView(i, null, lv);
		return v;
	}

	static String text(View v) {
		// A TextView adds its text and a bar only when it is visible. A visible empty field
		// therefore shows as a lone bar, and a hidden one adds nothing: a row with a visible title
		// "A", a visible empty date and a gone count gives "A||". Buttons are TextViews too.
		// ViewGroups are walked depth-first whatever their own visibility.
		if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "|" : "";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(text(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	static String texts(Activity a, int id) {
		StringBuilder b = new StringBuilder();
		for (View v : rows(a, id))
			b.append(text(v)).append('\n');
		return b.toString();
	}

	static View row(Activity a, int id, String s) {
		for (View v : rows(a, id))
			if (text(v).contains(s)) return v;
		// The failure message lists every row's text, so it shows what the list held instead.
		throw new AssertionError("no row " + s + " in\n" + texts(a, id));
	}

	/** The list of a release once the server's answer is shown (the title leaves its loading text). */
	static PoemListActivity2 list(long rid) {
		// Besides real release ids, the tests pass 0 for new poems, -1 for the most liked poems
		// and -2 for the poets.
		PoemListActivity2 a = Robolectric.buildActivity(PoemListActivity2.class, new Intent().putExtra("RELEASE_ID", rid)).setup().get();
		TestUtil.until(() -> !tv(a.getWindow().getDecorView(), R.id.tv_title).equals("正在加载..."));
		return a;
	}

	static String tv(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A fresh poem under release 0, opened from its row: the intent PoemActivity gets. */
	static Intent newPoem(String title) throws Exception {
		get("post_poem.php?author_id=77&author_name=" + enc("王维") + "&title=" + enc(title) + "&body=" + enc("明月松间照"));
		// The row is matched by substring and the first match wins, so titles must be unique. The
		// intent the click starts carries the poem id under PoemActivity.POEM_ID.
		PoemListActivity2 l = list(0);
		row(l, R.id.poem_list, title).performClick();
		return shadowOf(l).getNextStartedActivity();
	}

	@Test
	public void releasesAreListedAndOpen() {
		ReleaseListActivity a = Robolectric.buildActivity(ReleaseListActivity.class).setup().get();
		TestUtil.until(() -> texts(a, R.id.poem_list).contains("第1期"));
		// The (?s) flag lets .* span rows. Three fixed entries come first, the third with an empty
		// leading text, and the releases follow newest first.
		assertTrue(texts(a, R.id.poem_list).matches("(?s)热门诗篇\\|.*\n创作交流\\|.*\n\\|才子佳人\\|.*\n第2期\\|14-6-28\\|第二期\\|2\\|.*\n第1期\\|.*"));
		row(a, R.id.poem_list, "第2期").performClick();
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(PoemListActivity2.class.getName(), it.getComponent().getClassName());
		assertEquals(2L, it.getLongExtra("RELEASE_ID", 0));
		// an account answer of code 200 with an empty user name stores nothing
		a.handle_generate_account_response("<error_code>200</error_code><username></username><user_id>7</user_id><password>p</password>");
		assertEquals("9999", a.mSp.getString("PN_USER_ID", ""));
	}

	@Test
	public void poemsPoetsAndMostLikedAreListed() throws Exception {
		String title = "诗" + System.nanoTime();
		long pid = newPoem(title).getLongExtra(PoemActivity.POEM_ID, 0);
		get("like_article_by_id.php?article_id=" + pid);
		get("like_article_by_id.php?article_id=" + pid);
		get("add_article_reply_by_id.php?reply_user_id=77&reply_content=x&article_id=" + pid);
		PoemListActivity2 a = list(0);
		// The poem above got two likes and one reply. Its row ends with the like count and then
		// the reply count, and the author is followed by two visible empty fields.
		assertTrue(text(row(a, R.id.poem_list, title)).matches(".*\\|王维\\|\\|\\|.*\\|2\\|1\\|"));
		PoemListActivity2 r2 = list(2);
		assertEquals("第2期", tv(r2.getWindow().getDecorView(), R.id.tv_title));
		assertTrue(texts(r2, R.id.poem_list).contains("春晓|孟浩然|唐|五言绝句|"));
		PoemListActivity2 poets = list(-2);
		assertTrue(texts(poets, R.id.poem_list).contains("李白|诗仙|"));
		PoemListActivity2 hot = list(-1);
		assertTrue(texts(hot, R.id.poem_list).contains(title));
		// Rows of the most liked list must come in non-increasing like order. Every row needs a
		// numeric like field, or parseInt fails.
		int last = Integer.MAX_VALUE;
		for (View v : rows(hot, R.id.poem_list)) {
			int n = Integer.parseInt(tv(v, R.id.tv_like_number));
			assertTrue(n <= last);
			last = n;
		}
	}

	@Test
	public void poemShowsRepliesLikesAndHotReplies() throws Exception {
		String title = "诗" + System.nanoTime();
		Intent it = newPoem(title);
		long pid = it.getLongExtra(PoemActivity.POEM_ID, 0);
		for (int i = 0; i < 19; i++)
			get("add_article_reply_by_id.php?reply_user_id=77&reply_content=r" + i + "&article_id=" + pid);
		PoemActivity a = Robolectric.buildActivity(PoemActivity.class, it).setup().get();
		assertEquals(title, tv(a.mHeaderView, R.id.tv_poem_title));
		assertEquals("明月松间照", tv(a.mHeaderView, R.id.tv_body));
		TestUtil.until(() -> rows(a, R.id.reply_list).length == 19);
		assertEquals(View.GONE, a.mHeaderView.findViewById(R.id.layout_hot_3).getVisibility());
		a.findViewById(R.id.btn_add_reply).performClick();
		// Sending an empty reply only shows a toast.
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		((TextView) a.findViewById(R.id.et_reply)).setText("好诗");
		a.findViewById(R.id.btn_add_reply).performClick();
		TestUtil.until(() -> texts(a, R.id.reply_list).contains("好诗"));
		a.mHeaderView.findViewById(R.id.btn_like).performClick();
		// The poem's like count is updated asynchronously, hence the polling.
		TestUtil.until(() -> tv(a.mHeaderView, R.id.tv_like_number).equals("1"));
		View r = row(a, R.id.reply_list, "好诗");
		r.findViewById(R.id.iv_like).performClick();
		// The second like on the same reply only shows a toast. The reply's count stays at one, as
		// the next opening checks.
		r.findViewById(R.id.iv_like).performClick();
		assertEquals("已赞过该评论了哦亲", ShadowToast.getTextOfLatestToast());
		// opened again with nothing stored, as on a fresh install
		DBHelper.getInstance(a).deleteReplyByPoemId("" + pid);
		PoemActivity b = Robolectric.buildActivity(PoemActivity.class, it).setup().get();
		// The 19 seeded replies plus the one posted here make 20.
		TestUtil.until(() -> rows(b, R.id.reply_list).length == 20);
		// On this opening, with the replies fetched again after one was liked, the third hot-reply
		// block is shown, and the liked reply leads the hot list with its single like.
		assertEquals(View.VISIBLE, b.mHeaderView.findViewById(R.id.layout_hot_3).getVisibility());
		assertEquals("好诗", tv(b.mHeaderView, R.id.hot1_tv_reply_content));
		assertEquals("1", tv(b.mHeaderView, R.id.hot1_tv_like_number));
		// On reopening, the poem's like button stays disabled after this user's like.
		assertFalse(b.mHeaderView.findViewById(R.id.btn_like).isEnabled());
		// opened with the poem no longer stored (a release's first load clears its poems): its replies still show
		DBHelper.getInstance(a).deletePoemByReleaseId("0");
		PoemActivity c = Robolectric.buildActivity(PoemActivity.class, it).setup().get();
		TestUtil.until(() -> rows(c, R.id.reply_list).length == 20);
		PoemListActivity2 l = list(0);
		// The release row now shows one like and twenty replies.
		assertTrue(text(row(l, R.id.poem_list, title)).endsWith("|1|20|"));
	}

	@Test
	public void withoutPoemIdItIsTheGuestBook() {
		PoemActivity a = Robolectric.buildActivity(PoemActivity.class).setup().get();
		// Without a poem id extra, PoemActivity opens the guest book under a fixed title.
		assertEquals("聊天室", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		String s = "留言" + System.nanoTime();
		((TextView) a.findViewById(R.id.et_reply)).setText(s);
		a.findViewById(R.id.btn_add_reply).performClick();
		// The posted entry must show both the user name stored in setUp and the unique text.
		TestUtil.until(() -> texts(a, R.id.reply_list).contains("测试诗人|") && texts(a, R.id.reply_list).contains(s));
		// opened on its own (not as a tab's child), the back key leaves it
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back is sent as a down event and then an up event through dispatchKeyEvent, the way a
		// key press arrives.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void postedPoemIsListedUnderReleaseZero() {
		PoemEditor e = Robolectric.buildActivity(PoemEditor.class).setup().get();
		TextView t = (TextView) e.findViewById(R.id.et_title), b = (TextView) e.findViewById(R.id.et_body);
		String title = "新诗" + System.nanoTime();
		t.setText(title);
		// Each of the first two posts misses a field and is rejected with a toast. The exact count
		// of two holds because Robolectric resets the toast history between tests.
		e.findViewById(R.id.btn_post).performClick();
		t.setText("");
		b.setText("春风又绿江南岸");
		e.findViewById(R.id.btn_post).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("标题和内容不能为空", ShadowToast.getTextOfLatestToast());
		t.setText(title);
		e.findViewById(R.id.btn_post).performClick();
		TestUtil.until(() -> "发表成功".equals(ShadowToast.getTextOfLatestToast()));
		// A successful post empties the title field.
		assertEquals("", t.getText().toString());
		PoemListActivity2 l = list(0);
		// startsWith checks that the newest poem is the first row of release 0, listed under the
		// name from setUp.
		assertTrue(texts(l, R.id.poem_list).startsWith(title + "|测试诗人|"));
	}
}

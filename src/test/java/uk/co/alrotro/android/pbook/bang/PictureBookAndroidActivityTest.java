/*
 * Robolectric tests that drive PictureBookAndroidActivity through its views, touch events,
 * preferences and options menu, and check the page label, the start button and the URLs loaded
 * into the flipper's three web views. Each test starts from a freshly created activity and turns
 * pages by clicking buttons or by sending synthetic swipes. The tests expect the shown view to
 * hold the current page and its two neighbours to hold the pages before and after, wrapping at
 * both ends. Two subclasses stand in for real parts: one gives a different page list, the other
 * records the zoom it is given.
 */
package uk.co.alrotro.android.pbook.bang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class PictureBookAndroidActivityTest {

	/**
	 * Prefix that asset page names gain when they are loaded.
	 */
	private static final String ASSET = "file:///android_asset/";

	/**
	 * JUnit makes a new test instance for each test, so every test gets its own activity, already
	 * taken through setup().
	 */
	private ActivityController<PictureBookAndroidActivity> controller = Robolectric.buildActivity(PictureBookAndroidActivity.class).setup();
	private PictureBookAndroidActivity book = controller.get();

	/** A book with a web page and a non-image asset page, to reach setupView's other branches. */
	public static class WebBook extends PictureBookAndroidActivity {
		/**
		 * The absolute URL should load unchanged, while the relative name gets the asset prefix.
		 */
		public String[] getPages() {
			return new String[] {"http://example.com/a.html", "b.html"};
		}
	}

	/**
	 * Keeps the requested zoom in a field so a test can read it back.
	 */
	static class ScaledView extends WebView {
		int scale;

		ScaledView(Context context) {
			super(context);
		}

		@Override
		public void setInitialScale(int scale) {
			this.scale = scale;
		}
	}

	private static String page(Activity b) {
		return ((TextView) b.findViewById(R.id.pagenumber)).getText().toString();
	}

	/** The URL in the flipper's child at the given offset from the shown one (-1 behind, 1 ahead). */
	private String url(int offset) {
		ViewFlipper flipper = (ViewFlipper) book.findViewById(R.id.details);
		// The flipper has three children, and adding 3 keeps the index non-negative, e.g. shown
		// child 0 with offset -1 gives (0 - 1 + 3) % 3 = 2.
		WebView v = (WebView) flipper.getChildAt((flipper.getDisplayedChild() + offset + 3) % 3);
		return shadowOf(v).getLastLoadedUrl();
	}

	private void click(int id) {
		book.findViewById(id).performClick();
	}

	/**
	 * Presses at (300, 300) and moves in even 10 ms steps until ms. The UP event is sent only when
	 * ms is a multiple of 10, so other durations end on a MOVE and under 10 ms only DOWN is sent.
	 */
	private void swipe(float dx, float dy, int ms) {
		long t = SystemClock.uptimeMillis();
		book.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		for (int i = 10; i <= ms; i += 10) {
			int action = i < ms ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			book.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, 300 + dx * i / ms, 300 + dy * i / ms, 0));
		}
		// Moves the clock past the gesture so the next swipe begins later.
		SystemClock.sleep(ms);
	}

	/** On page 1 with start disabled; the views behind and ahead hold the last and second pages. */
	private void assertOnFirstPage() {
		assertEquals("Page 1 of 3", page(book));
		assertFalse(book.findViewById(R.id.start).isEnabled());
		assertEquals(ASSET + "page1.png", url(0));
		assertEquals(ASSET + "page3.png", url(-1));
		assertEquals(ASSET + "page2.png", url(1));
	}

	@Test
	public void opensOnFirstPage() {
		assertOnFirstPage();
	}

	@Test
	public void nextTurnsForwardAndWraps() {
		click(R.id.next);
		assertEquals("Page 2 of 3", page(book));
		assertTrue(book.findViewById(R.id.start).isEnabled());
		assertEquals(ASSET + "page2.png", url(0));
		assertEquals(ASSET + "page3.png", url(1));
		click(R.id.next);
		click(R.id.next);
		assertEquals("Page 1 of 3", page(book));
		assertEquals(ASSET + "page1.png", url(0));
		swipe(-200, 0, 100);
		assertEquals("Page 2 of 3", page(book));
	}

	@Test
	public void prevTurnsBackAndWraps() {
		click(R.id.prev);
		assertEquals("Page 3 of 3", page(book));
		assertEquals(ASSET + "page3.png", url(0));
		assertEquals(ASSET + "page2.png", url(-1));
		swipe(200, 0, 100);
		assertEquals("Page 2 of 3", page(book));
	}

	@Test
	public void weakSwipesTurnNoPage() {
		swipe(-100, 0, 100); // too short
		swipe(-300, 0, 2000); // too slow: 150 px/s
		swipe(-200, 260, 100); // drifts vertically
		assertEquals("Page 1 of 3", page(book));
	}

	@Test
	public void startReturnsToFirstPage() {
		click(R.id.next);
		click(R.id.next);
		click(R.id.start);
		assertOnFirstPage();
	}

	@Test
	public void setupViewFitsPageToScreen() {
		// Robolectric's default screen is 320 px wide; the pictures are 640 px and the book's width 480.
		ScaledView view = new ScaledView(book);
		book.setupView(view, 1);
		assertEquals(ASSET + "page2.png", shadowOf(view).getLastLoadedUrl());
		// 320 / 640 as a percentage gives 50.
		assertEquals(50, view.scale);

		WebBook web = Robolectric.buildActivity(WebBook.class).setup().get();
		web.setupView(view, 0);
		assertEquals("http://example.com/a.html", shadowOf(view).getLastLoadedUrl());
		// A web page is fitted to the book's width instead, and 320 * 100 / 480 truncates to 66.
		assertEquals(66, view.scale);
		web.setupView(view, 1);
		assertEquals(ASSET + "b.html", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void remembersPageAcrossStarts() {
		click(R.id.next);
		controller.pause();
		// Pausing stores the page, so a second activity opens on page 2.
		assertEquals("Page 2 of 3", page(Robolectric.buildActivity(PictureBookAndroidActivity.class).setup().get()));

		// An index of 3 lies past the last of the three pages, and the book falls back to page 1.
		PreferenceManager.getDefaultSharedPreferences(book).edit().putInt("pageIndex", 3).commit();
		assertEquals("Page 1 of 3", page(Robolectric.buildActivity(PictureBookAndroidActivity.class).setup().get()));
	}

	@Test
	public void menuOpensSitesAndExits() {
		Menu menu = new RoboMenu(book);
		book.onCreateOptionsMenu(menu);
		// Two items open the author's and the developer's sites with ACTION_VIEW, and the third
		// finishes the activity.
		assertEquals(3, menu.size());
		String[] sites = {book.getString(R.string.author_site), book.getString(R.string.dev_site)};
		for (int i = 0; i < 2; i++) {
			book.onOptionsItemSelected(menu.getItem(i));
			Intent intent = shadowOf(book).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(sites[i], intent.getDataString());
		}
		assertFalse(book.isFinishing());
		book.onOptionsItemSelected(menu.getItem(2));
		assertTrue(book.isFinishing());
	}
}

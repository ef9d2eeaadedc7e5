/*
 * Shows a sequence of pages (asset paths or URLs) one at a time in three WebViews that rotate
 * inside a ViewFlipper, with swipes, buttons and a menu to move between them. viewIndex names the
 * WebView on screen and pageIndex the page it holds. The views on either side are kept loaded with
 * the previous and next pages, both wrapping around the ends of the page list. The current page is
 * saved to shared preferences on pause and restored in onCreate. Subclasses supply the page list
 * and a default page width.
 */
package uk.co.alrotro.android.pbook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import uk.co.alrotro.android.pbook.bang.R;

public abstract class GenericPictureBookAndroidActivity extends Activity {

	//TODO: There is currently no way to turn the image zoom controls off

	private static final int AUTHOR = Menu.FIRST + 1;
	/**
	 * Menu item ids, offset from Menu.FIRST so they do not clash with it.
	 */
	private static final int DEV = Menu.FIRST + 2;
	private static final int CLOSE = Menu.FIRST + 3;

	/**
	 * Fling limits in pixels and pixels per second, used by onFling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private TextView pageNumber;
	private ViewFlipper flipper;
	/**
	 * Three views rotate: the current page plus one loaded on each side.
	 */
	private WebView[] views = new WebView[3];
	private int viewIndex = 0;
	private int pageIndex;
	private String[] pages;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private ImageButton startButton;

	private GestureDetector gestureDetector;
	private SharedPreferences prefs;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pages = getPages();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Android needs the window feature requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		flipper = (ViewFlipper) findViewById(R.id.details);
		pageNumber = (TextView) findViewById(R.id.pagenumber);

		views[0] = (WebView) findViewById(R.id.web0);
		views[1] = (WebView) findViewById(R.id.web1);
		views[2] = (WebView) findViewById(R.id.web2);

		for (WebView v : views) {
			WebSettings ws = v.getSettings();

			ws.setBuiltInZoomControls(true);
			v.setHorizontalScrollbarOverlay(true);
			v.setVerticalScrollbarOverlay(true);
			v.setPadding(0, 0, 0, 0);

			v.setBackgroundColor(Color.BLACK);
		}

		startButton = (ImageButton) findViewById(R.id.start);
		startButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setPage(0);
			}
		});

		nextButton = (ImageButton) findViewById(R.id.next);
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				nextPage();
			}
		});

		prevButton = (ImageButton) findViewById(R.id.prev);
		prevButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				prevPage();
			}
		});

		// A stored index that is not an int, or that no longer fits the page list, throws here and
		// falls back to the first page.
		try {
			setPage(prefs.getInt("pageIndex", 0));
		} catch (Exception ex) {
			ex.printStackTrace();
			setPage(0);
		}

		gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				try {
					// Rejects flings that drift more than 250 pixels vertically.
					if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
						return false;

					// A right-to-left fling of over 120 pixels at over 200 px/s turns forward, and
					// the mirror case turns back.
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						nextPage();
						return true;
					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						prevPage();
						return true;
					}
				} catch (Exception e) {
				}
				return false;
			}
		});
	}

	@Override
	public void onPause() {
		Editor ed = prefs.edit();
		ed.putInt("pageIndex", pageIndex);
		// commit writes synchronously, so the page is saved before the activity can be stopped.
		ed.commit();
		super.onPause();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Children get the event first, so WebView scrolling and zoom still work; the detector's
		// result is what gets returned.
		super.dispatchTouchEvent(e);
		return gestureDetector.onTouchEvent(e);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem mi;

		mi = menu.add(0, AUTHOR, 0, "Author");
		mi.setIcon(android.R.drawable.ic_dialog_info);

		mi = menu.add(0, DEV, 0, "Developer");
		mi.setIcon(android.R.drawable.ic_dialog_info);

		mi = menu.add(0, CLOSE, 0, "Exit");
		mi.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case AUTHOR:
				goWeb(getResources().getString(R.string.author_site));
				break;

			case DEV:
				goWeb(getResources().getString(R.string.dev_site));
				break;

			case CLOSE:
				finish();
				break;
		}
		// Returns false whichever item was chosen.
		return false;
	}

	public void goWeb(String site) {
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(site));
		startActivity(viewIntent);
	}

	/**
	 * Jumps to any page with a fade, then reloads the current view and both neighbours because
	 * none of them can be assumed to hold adjacent pages.
	 */
	public void setPage(int page) {
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
		flipper.showNext();

		pageIndex = page;
		viewIndex = incAndWrap(viewIndex, views.length);

		startButton.setEnabled(pageIndex != 0);
		pageNumber.setText("Page " + (pageIndex + 1) + " of " + pages.length);

		setupView(views[viewIndex], pageIndex);
		setupView(views[decAndWrap(viewIndex, views.length)], decAndWrap(pageIndex, pages.length));
		setupView(views[incAndWrap(viewIndex, views.length)], incAndWrap(pageIndex, pages.length));
	}

	/**
	 * Only the view ahead is reloaded: the view just left already holds the previous page. With
	 * five pages, going next from page index 4 wraps to 0, so the label shows "Page 1 of 5".
	 */
	public void nextPage() {
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
		flipper.showNext();

		pageIndex = incAndWrap(pageIndex, pages.length);
		viewIndex = incAndWrap(viewIndex, views.length);

		startButton.setEnabled(pageIndex != 0);
		pageNumber.setText("Page " + (pageIndex + 1) + " of " + pages.length);

		// With three views, the view ahead is the one that held the old previous page, so it is
		// refilled with the page after the new current one.
		setupView(views[incAndWrap(viewIndex, views.length)], incAndWrap(pageIndex, pages.length));
	}

	public void prevPage() {
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
		flipper.showPrevious();

		pageIndex = decAndWrap(pageIndex, pages.length);
		viewIndex = decAndWrap(viewIndex, views.length);

		startButton.setEnabled(pageIndex != 0);
		pageNumber.setText("Page " + (pageIndex + 1) + " of " + pages.length);

		// Mirror of nextPage: the view behind is refilled with the page before the new current
		// one.
		setupView(views[decAndWrap(viewIndex, views.length)], decAndWrap(pageIndex, pages.length));
	}

	/**
	 * The scale comes from the image's own pixel width for jpg, png and gif pages, and from
	 * getPageWidth otherwise or when reading the image fails.
	 */
	public void setupView(WebView view, int pageIndex) {
		String uri = pages[pageIndex];
		int width = getPageWidth();

		if (uri.endsWith(".jpg") || uri.endsWith(".png") || uri.endsWith(".gif")) {
			try {
				BitmapFactory.Options ops = new BitmapFactory.Options();
				// Reads only the image header for its size, so no bitmap is allocated.
				ops.inJustDecodeBounds = true;
				try (InputStream in = getAssets().open(uri)) {
					BitmapFactory.decodeStream(in, null, ops);
				}
				width = ops.outWidth;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Relative names are taken as files under the app's assets, while full URLs load as given.
		if (!uri.contains("://")) {
			uri = "file:///android_asset/" + uri;
		}

		view.loadUrl(uri);
		view.setInitialScale(getScale(width));
	}

	private int incAndWrap(int value, int wrapAt) {
		// With wrapAt 3, the value 2 wraps to 0.
		return ++value >= wrapAt ? 0 : value;
	}

	private int decAndWrap(int value, int wrapAt) {
		// With wrapAt 3, the value 0 wraps to 2.
		return --value < 0 ? wrapAt - 1 : value;
	}

	@SuppressWarnings("deprecation")
	private int getScale(int desiredWidth) {
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		// Gives a percentage that fits the page to the screen width: a 480-pixel display and a
		// 960-pixel page give 50.
		return (int) ((double) width / desiredWidth * 100);
	}
	
	/**
	 * Paths or URLs for each page, in reading order. At least one is needed, since index 0 is
	 * always shown.
	 */
	public abstract String[] getPages();
	/**
	 * Width in pixels used for scaling pages that are not images.
	 */
	public abstract int getPageWidth();
}

/*
 * Walks the app's screens from the launcher intent against the served sample feed. Each test
 * starts with the tabs activity up. Helpers select tabs, read rows from the current screen's list
 * or grid adapter, tap rows and dispatch swipes, running the loopers after each step so the screen
 * it opens becomes current. As the tests show, tab 0 holds the grouped table, 1 the wide list, 2
 * the search list, 3 the image grid and 4 the top-button screens. Pages are checked by the last
 * URL each WebView was asked to load and by the intents Robolectric records instead of starting.
 */
package net.pelnolio.template.tabletemplate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.pelnolio.project.iphotoday.R;
import net.pelnolio.template.tabletemplate.template.BaseTemplateActivity;
import net.pelnolio.template.tabletemplate.template.ImageListActivity;
import net.pelnolio.template.tabletemplate.template.ItemActivity;
import net.pelnolio.template.tabletemplate.template.MyInfoActivity;
import net.pelnolio.template.tabletemplate.template.SoShowItemActivity;
import net.pelnolio.template.tabletemplate.template.TableActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Rule
	public Driver.Feed feed = new Driver.Feed();
	ChannelTabActivity tabs;

	@Before
	public void launch() throws Exception {
		// Every test begins from a fresh launch: splash first, then the tabs, with the loopers
		// idle.
		tabs = Driver.launch(Driver.launcherIntent());
	}

	BaseTemplateActivity current() {
		return (BaseTemplateActivity) tabs.getCurrentActivity();
	}

	BaseTemplateActivity showTab(int index) {
		tabs.getTabHost().setCurrentTab(index);
		// setCurrentTab starts or resumes the tab's activity through the host. Idling lets its
		// loading finish before current() reads it.
		Driver.idle();
		return current();
	}

	static AbsListView list(Activity screen) {
		View view = screen.findViewById(R.id.ListView01);
		// Grid screens have no ListView01, so the lookup falls back to GridView01; both are
		// AbsListView.
		return (AbsListView) (view != null ? view : screen.findViewById(R.id.GridView01));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> row(Activity screen, int position) {
		return (Map<String, Object>) list(screen).getAdapter().getItem(position);
	}

	static List<String> column(Activity screen, String field) {
		List<String> values = new ArrayList<String>();
		Adapter adapter = list(screen).getAdapter();
		// String.valueOf turns a missing field into the text null instead of failing.
		for (int i = 0; i < adapter.getCount(); i++) values.add(String.valueOf(row(screen, i).get(field)));
		return values;
	}

	/** Taps a row, and returns the screen it opens in the tab. */
	BaseTemplateActivity tap(Activity screen, int position) {
		AbsListView list = list(screen);
		// The row view comes straight from the adapter, and position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Driver.idle();
		return current();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void tableListsGroupedRowsWithIconsAndOpensTheTappedItem() throws Exception {
		BaseTemplateActivity table = current();
		assertTrue(table instanceof TableActivity);
		assertEquals("Fresh every morning", text(table, R.id.table_slogan));
		// Row order follows the feed's groups, which puts n3 before n2, so the list is not in id
		// order.
		assertEquals(List.of("n1", "n3", "n2", "n4", "n5"), column(table, "id"));
		assertEquals(List.of("Sunrise", "Market", "Sunset", "Elsewhere", "More pictures"), column(table, "ItemTitle"));
		assertEquals("Light & sea", row(table, 0).get("ItemSummary"));
		AbsListView list = list(table);
		// Row 1 shares row 0's group, so its section header is hidden; row 2 begins the Evening
		// group and shows it.
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.table_Section).getVisibility());
		View header = list.getAdapter().getView(2, null, list).findViewById(R.id.table_Section);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals("Evening", ((TextView) header).getText().toString());
		// A row with an icon gets a Uri into the icon folder named by its id. A row without one
		// falls back to the table_null drawable.
		assertTrue(((Uri) row(table, 1).get("ItemImage")).getPath().endsWith("/icon/n3"));
		assertEquals(R.drawable.table_null, row(table, 3).get("ItemImage"));

		BaseTemplateActivity item = tap(table, 1);
		assertTrue(item instanceof ItemActivity);
		assertEquals("n3", item.getID());
	}

	@Test
	public void tableXListsWideImagesAndOpensTheTappedItem() throws Exception {
		BaseTemplateActivity tableX = showTab(1);
		assertEquals("Wide pictures", text(tableX, R.id.slogan));
		assertEquals(List.of("Harbour", "Hills"), column(tableX, "ItemTitle"));
		assertEquals("Green & quiet", row(tableX, 1).get("ItemSummary"));
		assertTrue(((Uri) row(tableX, 1).get("ItemImage")).getPath().endsWith("/icon/w2"));
		AbsListView list = list(tableX);
		View wide = list.getAdapter().getView(1, null, list);
		View image = wide.findViewById(R.id.table_ItemImage);
		// The square icon is as tall as the row's image is wide.
		image.layout(0, 0, 150, 10);
		// layout only sets the image's width to 150. Passing the same view back through getView is
		// what copies that width into the height.
		list.getAdapter().getView(1, wide, list);
		assertEquals(150, image.getLayoutParams().height);
		assertEquals("w2", tap(tableX, 1).getID());
	}

	@Test
	public void listSearchFiltersAsOneTypesAndOpensTheRowTapped() throws Exception {
		BaseTemplateActivity search = showTab(2);
		assertEquals(3, list(search).getAdapter().getCount());
		((EditText) search.findViewById(R.id.editText1)).setText("Bridge");
		Driver.idle();
		assertEquals(List.of("Bridge"), column(search, "ItemTitle"));
		assertEquals("f2", tap(search, 0).getID());
	}

	@Test
	public void imageListShowsIconsWithTitlesAndOpensTheItem() throws Exception {
		BaseTemplateActivity grid = showTab(3);
		assertTrue(grid instanceof ImageListActivity);
		assertEquals("Pictures of the week", text(grid, R.id.slogan));
		assertEquals(List.of("Blue", "Yellow", "Brown"), column(grid, "ItemTitle"));
		assertTrue(((Uri) row(grid, 2).get("ItemImage")).getPath().endsWith("/icon/g3"));
		assertEquals("g3", tap(grid, 2).getID());
	}

	@Test
	public void topButtonsOpenTheirChildrenAndAreRestored() throws Exception {
		BaseTemplateActivity first = showTab(4);
		// The tab shows one button per child, three here, so the fourth is hidden.
		assertEquals(List.of("City", "Nature", "People"), List.of(tabs.b1.getText().toString(), tabs.b2.getText().toString(), tabs.b3.getText().toString()));
		assertEquals(View.GONE, tabs.b4.getVisibility());
		assertEquals("ta", first.getID());

		tabs.b2.performClick();
		Driver.idle();
		// b2 opens the second child, tb, and takes the click colour, while b1 loses its colour
		// drawable.
		assertEquals("tb", current().getID());
		int marked = tabs.getColor(R.color.TopbuttonOnClickColor);
		assertEquals(marked, ((ColorDrawable) tabs.b2.getBackground()).getColor());
		assertFalse(tabs.b1.getBackground() instanceof ColorDrawable);

		// Leaving tab 4 and coming back resets it to the first child, ta. b1 is marked again, and
		// all three labels and buttons stay in place.
		showTab(0);
		showTab(4);
		assertEquals("City", tabs.b1.getText().toString());
		assertEquals("People", tabs.b3.getText().toString());
		assertEquals(View.VISIBLE, tabs.b3.getVisibility());
		assertEquals(marked, ((ColorDrawable) tabs.b1.getBackground()).getColor());
		assertSame(tabs.getTabActivity("class " + TableActivity.class.getName() + ".ta").getWindow().getDecorView(), Driver.shown(tabs));
	}

	static String loaded(WebView web) {
		return shadowOf(web).getLastLoadedUrl();
	}

	static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Sends down, one move at the midpoint, then up, 20 ms in all along y = 100. A 200 px drag
		// to the left goes to the next page, and one to the right goes to the previous page.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
		Driver.idle();
	}

	/** Runs the main looper's tasks one by one until the ad image shows, and no further. */
	static void showAd(ImageView background) {
		// Runs at most 50 tasks. Stopping as soon as the drawable appears leaves the task that
		// shows the web view again still queued, so the page can be seen hidden while the ad
		// shows.
		for (int task = 0; task < 50 && background.getDrawable() == null; task++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertNotNull(background.getDrawable());
	}

	@Test
	public void itemPageMovesAmongItsSiblingsWithAnAdFirstAndShares() throws Exception {
		ItemActivity item = (ItemActivity) tap(current(), 0);
		WebView web = item.webView;
		assertEquals(Driver.FEED + "pages/n1.html", loaded(web));
		// Until progress reaches 100 the loading animation shows and next stays disabled.
		assertEquals(View.VISIBLE, item.LoadingAnimation.getVisibility());
		assertEquals(View.INVISIBLE, item.prevButton.getVisibility());
		assertFalse(item.nextButton.isEnabled());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.INVISIBLE, item.LoadingAnimation.getVisibility());
		assertTrue(item.nextButton.isEnabled());

		item.nextButton.performClick();
		assertEquals(Driver.FEED + "pages/n2.html", loaded(web));
		assertEquals(View.VISIBLE, item.prevButton.getVisibility());
		showAd(item.BackgroundImage);
		assertEquals(View.INVISIBLE, web.getVisibility());
		// Running the rest of the queue ends the ad and shows the page again.
		Driver.idle();
		assertEquals(View.VISIBLE, web.getVisibility());

		swipe(web, 300, 100);
		assertEquals(Driver.FEED + "pages/n3.html", loaded(web));
		swipe(web, 100, 300);
		assertEquals(Driver.FEED + "pages/n2.html", loaded(web));
		item.prevButton.performClick();
		// prev returns to n1, so the share carries n1's address and title.
		item.shareButton.performClick();
		Intent share = shadowOf(Driver.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Driver.FEED + "pages/n1.html", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("[iPhotoDay]:Sunrise", share.getStringExtra(Intent.EXTRA_SUBJECT));

		// The People top button is an item page among no siblings: prev leaves it where it is.
		showTab(4);
		tabs.b3.performClick();
		Driver.idle();
		ItemActivity alone = (ItemActivity) current();
		// With no siblings there is nowhere to go back to, so the page stays on tc1.
		alone.prevButton.performClick();
		assertEquals(Driver.FEED + "pages/tc1.html", loaded(alone.webView));
	}

	@Test
	public void soShowPageShowsTheParentsAdBeforeItsSource() throws Exception {
		AbsListView list = list(current());
		// There is no idle after the click, so the ad task is still queued when showAd runs it.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		SoShowItemActivity page = (SoShowItemActivity) current();
		assertEquals(Driver.FEED + "pages/n2.html", loaded(page.webView));
		showAd(page.BackgroundImage);
		assertEquals(View.INVISIBLE, page.webView.getVisibility());
		Driver.idle();
		assertEquals(View.VISIBLE, page.webView.getVisibility());

		// A link clicked inside the page is passed to another activity, and the web view keeps n2.
		shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, Driver.FEED + "pages/n1.html");
		assertEquals(Driver.FEED + "pages/n1.html", shadowOf(Driver.app()).getNextStartedActivity().getDataString());
		assertEquals(Driver.FEED + "pages/n2.html", loaded(page.webView));
	}

	@Test
	public void infoButtonOpensTheAboutAddress() throws Exception {
		tabs.navigationRightButton.performClick();
		Driver.idle();
		MyInfoActivity about = (MyInfoActivity) current();
		assertEquals(Driver.FEED + "pages/about.html", loaded(about.webView));
	}

	@Test
	public void endNodesOpenATemplateOrAnOutsideAddress() throws Exception {
		BaseTemplateActivity table = current();
		// Row 3 is an end node pointing outside the feed; it starts an ACTION_VIEW intent instead
		// of opening a tab screen.
		tap(table, 3);
		Intent outside = shadowOf(Driver.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(Driver.FEED + "pages/outside.html", outside.getDataString());

		// Row 4 opens the image-list template under its own id, n5, listing the same items as the
		// grid tab.
		BaseTemplateActivity sub = tap(table, 4);
		assertTrue(sub instanceof ImageListActivity);
		assertEquals("n5", sub.getID());
		assertEquals(List.of("Blue", "Yellow", "Brown"), column(sub, "ItemTitle"));
	}

	@Test
	public void backStepsThroughEachLevelThenLeavesAtTheRoot() throws Exception {
		BaseTemplateActivity table = current();
		BaseTemplateActivity sub = tap(table, 4);
		assertTrue(tap(sub, 0) instanceof ItemActivity);
		// Each back press shows the previous level's screen and title.
		tabs.onBackPressed();
		assertSame(sub.getWindow().getDecorView(), Driver.shown(tabs));
		assertEquals("More pictures", tabs.navigationBarTitle.getText().toString());
		// Below the root the right button is detached from the bar; back at the root it is
		// attached again.
		assertNull(tabs.navigationRightButton.getParent());
		tabs.onBackPressed();
		assertSame(table.getWindow().getDecorView(), Driver.shown(tabs));
		assertEquals("Today's news", tabs.navigationBarTitle.getText().toString());
		assertSame(tabs.navigationBar, tabs.navigationRightButton.getParent());
		assertFalse(tabs.isFinishing());
		// Only at the root does back finish the tabs activity.
		tabs.onBackPressed();
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void leavingTheAppEndsTheListScreensThreads() throws Exception {
		List<Thread> threads = new ArrayList<Thread>();
		// Tabs 0 to 3 each hold a private mThread. Destroying the tabs activity through
		// Driver.started must end all four of them.
		for (int tab = 0; tab < 4; tab++) threads.add(ReflectionHelpers.getField(showTab(tab), "mThread"));
		Driver.started.destroy();
		for (Thread thread : threads) {
			thread.join(5000);
			assertFalse(thread.isAlive());
		}
	}

	@Test
	public void pageViewsAndTheTabScreenAreTracked() throws Exception {
		int before = GoogleAnalyticsTracker.getInstance().getTrackedPageViews().size();
		BaseTemplateActivity table = current();
		tap(table, 0);
		tap(table, 2);
		List<String> views = GoogleAnalyticsTracker.getInstance().getTrackedPageViews();
		// Only views tracked after the launch count, so the slice starts at the size taken first.
		// Each tapped page is tracked once, in tap order.
		assertEquals(List.of("/android/pages/n1.html", "/android/pages/n2.html"), views.subList(before, views.size()));
		// The tabs activity must also be registered as a started screen with the tracker.
		assertTrue(EasyTracker.getInstance().getStartedActivities().contains(tabs));
	}
}

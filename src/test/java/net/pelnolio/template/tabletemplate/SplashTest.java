/*
 * Robolectric tests of the launcher activity, each run with the Driver.Feed rule and with `data`
 * pointing at the app's data directory. One test traces a normal start: the splash screen saves
 * the feed files under `data`, shows an ad image, tracks page views, starts ChannelTabActivity
 * with the launch extras and then finishes. Other tests check that the default locale picks the
 * feed, that old files are removed only when online, and that missing content brings up a
 * retry-or-close dialog. Tests that call `feed.stop()` also clear the DataManager data, so the
 * next launch cannot reuse what an earlier launch loaded.
 */
package net.pelnolio.template.tabletemplate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.List;
import java.util.Locale;

import net.pelnolio.project.iphotoday.R;
import net.pelnolio.source.FileManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	@Rule
	public Driver.Feed feed = new Driver.Feed();
	String data;

	@Before
	public void paths() {
		// Every file check below builds its path from this root, such as `data +
		// "/data/xml/_root_"`.
		data = new FileManager(Driver.app()).getAppPath(FileManager.TypeAppPath.TypeAppPathData);
	}

	@Test
	public void splashSavesFeedDownloadsShowsAdAndOpensTabsWithExtras() throws Exception {
		Intent launch = Driver.launcherIntent().putExtra("sender_name", "1").putExtra("content_pg", "0");
		// The tracker is a single shared instance that keeps views from earlier tests, so its size
		// is taken before launching. If 3 views were tracked before and 5 after, subList(3, 5)
		// leaves only this launch's two.
		List<String> tracked = GoogleAnalyticsTracker.getInstance().getTrackedPageViews();
		TableTemplateActivity splash = (TableTemplateActivity) Driver.start(launch);
		Intent next = Driver.nextStarted();

		assertEquals(ChannelTabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("0", next.getStringExtra("content_pg"));
		assertTrue(splash.isFinishing());
		assertTrue(new File(data + "/data/xml/_root_").isFile());
		assertTrue(new File(data + "/data/xml/topics").isFile());
		assertTrue(new File(data + "/resource/icon/news").isFile());
		Drawable ad = splash.loadingView.getDrawable();
		assertEquals(160, ad.getIntrinsicWidth());
		List<String> views = GoogleAnalyticsTracker.getInstance().getTrackedPageViews();
		views = views.subList(tracked.size(), views.size());
		assertTrue(views.contains("/android/index.xml"));
		assertTrue(views.contains("/android/ad/splash/ad_splash"));
	}

	@Test
	public void feedOfTheDeviceLocale() throws Exception {
		// The Taiwan locale yields a feed with one tab named "新聞", not the five-tab feed used
		// elsewhere.
		Locale.setDefault(Locale.TAIWAN);
		try {
			ChannelTabActivity tabs = Driver.launch(Driver.launcherIntent());
			assertEquals(1, tabs.getTabHost().getTabWidget().getTabCount());
			TextView name = tabs.getTabHost().getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title);
			assertEquals("新聞", name.getText().toString());
		} finally {
			// Sets Locale.US, whatever the default was before, so later tests see the locale they
			// expect.
			Locale.setDefault(Locale.US);
		}
	}

	@Test
	public void expiredFilesGoWhenOnlineAndTheSavedFeedIsReadFirst() throws Exception {
		File expired = new File(data + "/resource/icon/old");
		File fresh = new File(data + "/resource/icon/new");
		expired.getParentFile().mkdirs();
		expired.createNewFile();
		fresh.createNewFile();
		// Sets the time back 8 days (691,200,000 ms). The `fresh` file keeps the current time, so
		// only `expired` should be removed.
		expired.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);

		ConnectivityManager cm = (ConnectivityManager) Driver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the second launch can be put back online.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network means offline, and the expired file must survive this launch.
		shadowOf(cm).setActiveNetworkInfo(null);
		Driver.launch(Driver.launcherIntent());
		assertTrue(expired.exists());

		// With the feed stopped and the loaded data cleared, the five tabs can only come from the
		// feed files the first launch saved.
		feed.stop();
		new DataManager(Driver.app()).getdatas().clear();
		shadowOf(cm).setActiveNetworkInfo(online);
		ChannelTabActivity tabs = Driver.launch(Driver.launcherIntent());
		assertFalse(expired.exists());
		assertTrue(fresh.exists());
		assertEquals(5, tabs.getTabHost().getTabWidget().getTabCount());
		feed.start();
	}

	@Test
	public void noContentAsksToRetryOrClose() throws Exception {
		feed.stop();
		TableTemplateActivity splash = (TableTemplateActivity) Driver.start(Driver.launcherIntent());
		// Runs pending work so the dialog exists before it is read.
		Driver.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.CheckNetworkStatusDialog_Title), shadowOf(dialog).getTitle().toString());
		assertEquals(splash.getString(R.string.CheckNetworkStatusDialog_Message), shadowOf(dialog).getMessage().toString());

		// Starting the feed before pressing the positive button lets the retry succeed and open
		// the tabs.
		feed.start();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(ChannelTabActivity.class.getName(), Driver.nextStarted().getComponent().getClassName());

		feed.stop();
		new DataManager(Driver.app()).getdatas().clear();
		// With the saved root file deleted as well, the second launch has neither stored nor
		// downloaded content.
		assertTrue(new File(data + "/data/xml/_root_").delete());
		TableTemplateActivity second = (TableTemplateActivity) Driver.start(Driver.launcherIntent());
		assertNull(Driver.nextStarted());
		AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Must be a new dialog, not the one left from the first launch.
		assertNotSame(dialog, again);
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Driver.idle();
		assertTrue(second.isFinishing());
		feed.start();
	}
}

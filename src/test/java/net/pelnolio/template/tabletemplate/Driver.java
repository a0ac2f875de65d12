package net.pelnolio.template.tabletemplate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import contentserver.ContentServer;

import java.io.IOException;

import net.pelnolio.project.iphotoday.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Runs the app as Android would: the launcher intent, the loopers, the next started activity. */
public class Driver {
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The content stand-in at the port of the IndexXML setting. */
	public static ContentServer serveFeed() throws IOException {
		new DataManager(app()).getdatas().clear();
		return ContentServer.start(app().getString(R.string.IndexXML));
	}

	/** Serves the sample feed around each test; a test may stop it and start it again. */
	public static class Feed extends ExternalResource {
		private ContentServer server;

		public void start() throws IOException {
			server = serveFeed();
		}

		public void stop() {
			server.stop();
		}

		@Override
		protected void before() throws IOException {
			start();
		}

		@Override
		protected void after() {
			stop();
		}
	}

	/** Runs every background looper until it is idle, then the main looper, a few rounds. */
	public static void idle() {
		for (int round = 0; round < 3; round++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The sample feed's address, as its files name it. */
	public static final String FEED = "http://localhost:8765/";

	/** The view that the current tab shows. */
	public static View shown(ChannelTabActivity tabs) {
		return ((ViewGroup) tabs.findViewById(android.R.id.tabcontent)).getChildAt(0);
	}

	/** The intent of the next activity the app starts, after the loopers have run. */
	public static Intent nextStarted() {
		idle();
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The manifest's launcher intent. */
	public static Intent launcherIntent() {
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	/** The last activity started, to end it as Android would. */
	public static ActivityController<? extends Activity> started;

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		started = Robolectric.buildActivity(type, intent).setup();
		return started.get();
	}

	/** The splash on the launcher intent, then the tabs it opens. */
	public static ChannelTabActivity launch(Intent intent) throws ClassNotFoundException {
		start(intent);
		ChannelTabActivity tabs = (ChannelTabActivity) start(nextStarted());
		idle();
		return tabs;
	}
}

/*
 * Drives push end to end under Robolectric against a real MQTT broker. An activity or the boot
 * broadcast stores the device ID and asks for PushService. runStartedService builds that service
 * from the recorded start intent. push publishes JSON to the device's topic and polls the
 * notification manager, and tap relaunches the app from the notification's saved intent.
 * pushedPage chains these steps and records the tabs, the tab's current screen and the page intent
 * it started, which leave later uses to hand back a result. A feed rule serves the sample content,
 * and @Before and @After set the device ID and destroy any service.
 */
package net.pelnolio.template.tabletemplate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.List;

import net.pelnolio.project.iphotoday.R;
import net.pelnolio.template.tabletemplate.template.BaseTemplateActivity;
import net.pelnolio.template.tabletemplate.template.NewcomingActivity;
import net.pelnolio.template.tabletemplate.template.PushActivity;
import net.pelnolio.template.tabletemplate.template.PushService;
import net.pelnolio.template.tabletemplate.template.TableActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Push through the MQTT broker on loopback (Debian's mosquitto, which .ci/run starts). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Rule
	public Driver.Feed feed = new Driver.Feed();
	ServiceController<PushService> service;

	@Before
	public void deviceId() {
		// The app stores this value as deviceID, so the service subscribes to the topic that push
		// publishes to.
		Settings.Secure.putString(Driver.app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
	}

	@After
	public void stop() {
		if (service != null) service.destroy();
		// Idling runs the disconnect the service posted to its thread, so no client stays
		// connected into the next test.
		Driver.idle();
	}

	SharedPreferences preferences() {
		return Driver.app().getSharedPreferences("DemoPushService", Context.MODE_PRIVATE);
	}

	/** Runs the service that the app asked for, as Android would, until it has connected. */
	void runStartedService() {
		// Robolectric only records startService calls. Nothing runs the service until it is built
		// here from that same intent.
		Intent started = shadowOf(Driver.app()).getNextStartedService();
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
		// startCommand posts connect to the service's HandlerThread. Driver.idle then runs that
		// looper, so the subscription is up when this method returns.
		service = Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
		Driver.idle();
	}

	/** Publishes a message to this device's topic and waits for its notification. */
	Notification push(String json) throws Exception {
		NotificationManager manager = (NotificationManager) Driver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications already posted form the baseline; the new one is expected at index before.
		int before = shadowOf(manager).size();
		MqttClient publisher = new MqttClient(Driver.app().getString(R.string.MQTT_BROKER_URL), "test-publisher", new MemoryPersistence());
		publisher.connect();
		// QoS 1 asks for at-least-once delivery. The message is not retained, so only a client
		// already subscribed receives it, which is why the service must connect first.
		publisher.publish("iphotoday/device-1", json.getBytes("UTF-8"), 1, false);
		publisher.disconnect();
		// messageArrived runs on the client's own thread, not on a looper, so the test polls: up
		// to 100 waits of 50 ms, about five seconds. If nothing arrives, get(before) throws an
		// index error.
		for (int wait = 0; wait < 100 && shadowOf(manager).size() == before; wait++) Thread.sleep(50);
		return shadowOf(manager).getAllNotifications().get(before);
	}

	/** The app opened from the notification's tap. */
	ChannelTabActivity tap(Notification notification) throws Exception {
		// The saved intent names TableTemplateActivity, so launch treats it as the splash and then
		// starts the tabs activity the splash opens.
		return Driver.launch(shadowOf(notification.contentIntent).getSavedIntent());
	}

	/** The page pushed by a message: the app opened from its notification, then NewcomingActivity. */
	ActivityController<NewcomingActivity> pushedPage(String json) throws Exception {
		// Setting up PushActivity stores the device ID and records the service start that
		// runStartedService consumes.
		Robolectric.buildActivity(PushActivity.class).setup();
		runStartedService();
		tabs = tap(push(json));
		opener = (BaseTemplateActivity) tabs.getCurrentActivity();
		// The tab's screen asks for the pushed page; Robolectric only records that start, so the
		// page is built next from the recorded intent.
		page = shadowOf(Driver.app()).getNextStartedActivity();
		assertEquals(NewcomingActivity.class.getName(), page.getComponent().getClassName());
		return Robolectric.buildActivity(NewcomingActivity.class, page).setup();
	}

	ChannelTabActivity tabs;
	BaseTemplateActivity opener;
	Intent page;

	/** Leaves the pushed page, and hands its result back as Android would. */
	void leave(ActivityController<NewcomingActivity> pushed) {
		// Pausing the page must finish it. The result is then handed to opener by hand, because
		// the pushed page and the tabs run under separate controllers.
		pushed.pause();
		assertTrue(pushed.get().isFinishing());
		shadowOf(opener).receiveResult(page, Activity.RESULT_OK, null);
		Driver.idle();
	}

	static String loaded(NewcomingActivity page) {
		// The shadow records loadUrl calls without loading anything, so this is the last address
		// asked for.
		return shadowOf(page.webView).getLastLoadedUrl();
	}

	@Test
	public void appStartConnectsTheServiceAndAMessagePostsANotification() throws Exception {
		Driver.launch(Driver.launcherIntent());
		assertEquals("device-1", preferences().getString("deviceID", null));
		runStartedService();
		assertTrue(preferences().getBoolean("isStarted", false));

		// The message has no channel_topbutton, so the open intent must lack that extra, while
		// sender_name passes through.
		Notification notification = push("{\"sender_name\":\"2\",\"content_pg\":\"2\",\"text\":\"Hills today\"}");
		assertEquals("Hills today", shadowOf(notification).getContentText().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(TableTemplateActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("2", open.getStringExtra("sender_name"));
		assertFalse(open.hasExtra("channel_topbutton"));
	}

	@Test
	public void pushedPageMovesSharesAndSelectsItsTabOnLeaving() throws Exception {
		ActivityController<NewcomingActivity> pushed = pushedPage("{\"sender_name\":\"2\",\"content_pg\":\"2\",\"text\":\"Hills\"}");
		NewcomingActivity newcoming = pushed.get();
		assertEquals(Driver.FEED + "pages/w2.html", loaded(newcoming));
		List<String> views = GoogleAnalyticsTracker.getInstance().getTrackedPageViews();
		assertEquals("/android/pages/w2.html", views.get(views.size() - 1));
		// w2 is the last row of the wide list, so there is no next page. prev moves to w1, the
		// first row, which hides prev and shows next.
		assertEquals(View.INVISIBLE, newcoming.nextButton.getVisibility());
		newcoming.shareButton.performClick();
		Intent share = shadowOf(Driver.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Driver.FEED + "pages/w2.html", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("[Wide]:Hills", share.getStringExtra(Intent.EXTRA_SUBJECT));
		newcoming.prevButton.performClick();
		assertEquals(Driver.FEED + "pages/w1.html", loaded(newcoming));
		// An https link is handed to another app instead of being loaded, so the next started
		// activity carries that address.
		shadowOf(newcoming.webView).getWebViewClient().shouldOverrideUrlLoading(newcoming.webView, "https://localhost/secure.html");
		assertEquals("https://localhost/secure.html", shadowOf(Driver.app()).getNextStartedActivity().getDataString());
		assertEquals(View.INVISIBLE, newcoming.prevButton.getVisibility());
		assertEquals(View.VISIBLE, newcoming.nextButton.getVisibility());

		// The page starts with tab 0 showing. Leaving it selects the sender's tab: sender_name 2
		// gives index 1 here, and 5 gives index 4 in the next test.
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		leave(pushed);
		assertEquals(1, tabs.getTabHost().getCurrentTab());
	}

	@Test
	public void pushedTopButtonPageComesFromItsListAndSelectsItOnLeaving() throws Exception {
		// channel_topbutton 2 picks the second top button of sender 5's tab, and content_pg 2
		// picks page tb2 from that button's list.
		ActivityController<NewcomingActivity> pushed = pushedPage("{\"sender_name\":\"5\",\"channel_topbutton\":\"2\",\"content_pg\":\"2\",\"text\":\"River\"}");
		assertEquals(Driver.FEED + "pages/tb2.html", loaded(pushed.get()));
		leave(pushed);
		assertEquals(4, tabs.getTabHost().getCurrentTab());
		assertEquals(tabs.getColor(R.color.TopbuttonOnClickColor), ((ColorDrawable) tabs.b2.getBackground()).getColor());
		// The tab content must be the decor view of the tb screen, looked up by the id string the
		// tab host keys its activities with.
		assertSame(tabs.getTabActivity("class " + TableActivity.class.getName() + ".tb").getWindow().getDecorView(), Driver.shown(tabs));
	}

	@Test
	public void pageZeroOpensTheAppWithoutAPage() throws Exception {
		Robolectric.buildActivity(PushActivity.class).setup();
		runStartedService();
		ChannelTabActivity tabs = tap(push("{\"sender_name\":\"1\",\"content_pg\":\"0\",\"text\":\"Hello\"}"));
		// content_pg 0 starts no page once the tabs are up; the app still opens with all five
		// tabs.
		assertNull(shadowOf(Driver.app()).getNextStartedActivity());
		assertEquals(5, tabs.getTabHost().getTabWidget().getTabCount());
	}

	@Test
	public void pushActivityAndBootStoreTheDeviceIdAndStartTheService() throws Exception {
		PushActivity activity = Robolectric.buildActivity(PushActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals("device-1", preferences().getString("deviceID", null));
		assertEquals(PushService.class.getName(), shadowOf(Driver.app()).getNextStartedService().getComponent().getClassName());

		// Clearing the preferences shows that the boot receiver writes deviceID again rather than
		// finding the earlier value.
		preferences().edit().clear().commit();
		// setPackage limits the broadcast to this app's receivers.
		Driver.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Driver.app().getPackageName()));
		Driver.idle();
		assertEquals("device-1", preferences().getString("deviceID", null));
		assertEquals(PushService.class.getName(), shadowOf(Driver.app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aSecondStartKeepsTheConnectionAndAStopEndsIt() throws Exception {
		Robolectric.buildActivity(PushActivity.class).setup();
		runStartedService();
		// mqttClient is private, so it is read by reflection to compare identity across starts.
		Object client = ReflectionHelpers.getField(service.get(), "mqttClient");
		// The second start runs connect again, which returns early because the client is still
		// connected.
		service.startCommand(0, 2);
		Driver.idle();
		assertSame(client, ReflectionHelpers.getField(service.get(), "mqttClient"));
		assertTrue(((MqttClient) client).isConnected());
		// The field is nulled afterwards so that the @After method does not destroy the service a
		// second time.
		service.destroy();
		service = null;
		Driver.idle();
		assertFalse(((MqttClient) client).isConnected());
		assertFalse(preferences().getBoolean("isStarted", true));
	}
}

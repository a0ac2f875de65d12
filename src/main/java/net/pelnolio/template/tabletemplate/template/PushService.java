/*
 * Keeps one MQTT subscription per device on a background HandlerThread and turns each incoming
 * JSON message into a notification. onCreate starts the thread and creates the notification
 * channel. Each start posts the connect task to that thread, which builds a client from the broker
 * and client-ID resources plus the stored deviceID, subscribes, and records isStarted. onDestroy
 * posts a disconnect and clears isStarted on the same thread before quitting it. messageArrived
 * runs on the client's callback thread, copies the known keys into an intent for
 * TableTemplateActivity, and posts a notification under a per-message ID.
 */
package net.pelnolio.template.tabletemplate.template;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import net.pelnolio.project.iphotoday.R;
import net.pelnolio.template.tabletemplate.TableTemplateActivity;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Keeps one MQTT connection to the broker named by MQTT_BROKER_URL and turns each pushed message
 * into a notification that opens the app on the pushed channel, top button and page.
 */
public class PushService extends Service implements MqttCallback {
	/**
	 * Preference file that holds deviceID, which connect reads, and isStarted, which connect sets
	 * and onDestroy clears.
	 */
	static final String PREFERENCES = "DemoPushService";
	static final String CHANNEL_ID = "push";
	/**
	 * Only these keys of a pushed message become intent extras. The text key goes to the
	 * notification instead, and any other key is dropped.
	 */
	static final String[] PUSH_EXTRAS = { "sender_name", "channel_topbutton", "content_pg" };

	private HandlerThread mThread;
	private Handler mThreadHandler;
	private MqttClient mqttClient;
	/**
	 * Counts messages since onCreate and is incremented before use, so the first notification uses
	 * 1. The same number serves as the PendingIntent request code and the notification ID, keeping
	 * each notification and its intent apart from earlier ones.
	 */
	private int notificationID = 0;

	public static void actionStart(Context ctx) {
		ctx.startService(new Intent(ctx, PushService.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Network calls run on this thread rather than the main thread. Every connect and
		// disconnect is posted through mThreadHandler, so they run one at a time in posting order.
		mThread = new HandlerThread("PushService");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notifications built with CHANNEL_ID need this channel to exist. onCreate runs before any
		// connect, so the channel is in place before a message can arrive.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start only queues connect. START_STICKY asks the system to recreate the service after
		// it is killed; that restart reaches here with an intent this method never reads.
		mThreadHandler.post(connect);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The disconnect is queued behind any pending connect, so a connect already under way
		// finishes first. quitSafely still delivers messages already due, so this task runs before
		// the looper stops.
		mThreadHandler.post(new Runnable() {
			public void run() {
				try {
					if (mqttClient != null && mqttClient.isConnected()) mqttClient.disconnect();
				} catch (MqttException e) {
					Log.e("PushService", "disconnect error : " + e);
				}
				getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putBoolean("isStarted", false).commit();
			}
		});
		mThread.quitSafely();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// connects and subscribes once; a start while connected keeps the connection
	private Runnable connect = new Runnable() {
		public void run() {
			// A repeated start returns here and keeps the existing client and subscription. A
			// client that exists but is no longer connected is replaced by a new one.
			if (mqttClient != null && mqttClient.isConnected()) return;
			SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
			String clientID = getString(R.string.MQTT_CLIENT_ID);
			// The device ID is used in both the MQTT client ID and the topic. For example, client
			// ID X and device device-1 give client ID X_device-1 and topic X/device-1.
			String deviceID = preferences.getString("deviceID", "");
			try {
				// MemoryPersistence keeps in-flight state in memory only, so nothing is written to
				// files.
				mqttClient = new MqttClient(getString(R.string.MQTT_BROKER_URL), clientID + "_" + deviceID, new MemoryPersistence());
				mqttClient.setCallback(PushService.this);
				mqttClient.connect();
				mqttClient.subscribe(clientID + "/" + deviceID);
				// isStarted is set only after subscribe succeeds. Any MqttException skips it and
				// only logs; there is no retry until the next start.
				preferences.edit().putBoolean("isStarted", true).commit();
			} catch (MqttException e) {
				Log.e("PushService", "connect error : " + e);
			}
		}
	};

	@Override
	public void connectionLost(Throwable cause) {
		// Only logged; the client is not rebuilt here. Messages stop until a later start finds
		// isConnected false and connects again.
		Log.w("PushService", "connection lost : " + cause);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	// the message is a JSON object of strings: the extras for TableTemplateActivity and a text
	@Override
	public void messageArrived(String topic, MqttMessage message) {
		// The payload bytes are decoded with the platform's default charset before Gson reads them
		// as a flat map of strings.
		Map<String, String> push = new Gson().fromJson(new String(message.getPayload()), new TypeToken<Map<String, String>>(){}.getType());

		Intent intent = new Intent(this, TableTemplateActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		for (String extra : PUSH_EXTRAS) {
			// Keys absent from the message are not put at all. The activity then sees hasExtra as
			// false rather than a null extra, which PushTest checks for channel_topbutton.
			if (push.get(extra) != null) intent.putExtra(extra, push.get(extra));
		}
		// A distinct request code per message keeps FLAG_UPDATE_CURRENT from overwriting the
		// extras of an earlier notification's intent. A mutability flag is required when targeting
		// Android 12 or later.
		PendingIntent contentIntent = PendingIntent.getActivity(this, ++notificationID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(push.get("text"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		// Uses the same number as the request code. setAutoCancel removes the notification once it
		// is tapped.
		manager.notify(notificationID, notification);
	}
}

/*
 * Stores the device's Android ID under "deviceID" in the private "DemoPushService" preferences,
 * starts PushService, and closes at once without showing anything.
 */
package net.pelnolio.template.tabletemplate.template;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

/**
 * 初始化
 *
 */
public class PushActivity extends Activity {
	private String mDeviceID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get device id
		mDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// Same preferences file and key as PushOnBootStarter, so both paths leave the same ID for
		// the service.
		SharedPreferences.Editor editor = getSharedPreferences("DemoPushService", MODE_PRIVATE).edit();
		editor.putString("deviceID", mDeviceID);		
		editor.commit();				

		// start push service
		PushService.actionStart(getApplicationContext());

		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences preferences = getSharedPreferences("DemoPushService", MODE_PRIVATE);
		final boolean started = preferences.getBoolean("isStarted", false);
	}

}

/*
 * On boot completion or a network connectivity change, stores the Android ID in the
 * "DemoPushService" preferences and starts PushService, the same steps PushActivity takes at
 * launch.
 */
package net.pelnolio.template.tabletemplate.template;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.Toast;

/**
 * 開機自動啟動推播
 *
 */
public class PushOnBootStarter extends BroadcastReceiver {
    private String mDeviceID;
    static final String ACTION = Intent.ACTION_BOOT_COMPLETED;
    static final String ACTION2 = ConnectivityManager.CONNECTIVITY_ACTION;

    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	Toast.makeText(context, "onReceive!", Toast.LENGTH_LONG).show();
    	// A toast shows for every broadcast, but only these two actions store the ID and start the
    	// service, so each network change calls actionStart again.
    	if(intent.getAction().equals(ACTION) ||
        	intent.getAction().equals(ACTION2) ) 
    	{
        	mDeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            SharedPreferences.Editor editor = context.getSharedPreferences("DemoPushService", Context.MODE_PRIVATE).edit();
            editor.putString("deviceID", mDeviceID);		
            // commit writes synchronously, so the ID is saved before the service is started.
            editor.commit();
                        
            PushService.actionStart(context);
            Toast.makeText(context, "service started!", Toast.LENGTH_LONG).show();
    	}
    }
}

/*
 * Application subclass that holds app-wide state shared between screens: push and channel fields,
 * index types and top button titles.
 */
package net.pelnolio.template.tabletemplate;

import android.app.Application;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class GlabalVar extends Application {
	public String push_active;
	public int IStbActivity;
	public String channel;
	public String channel_topbutton;
	public String content_pg;
	public HashMap<String, String> indextypes = new HashMap<String, String>();	
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("GlabalVar","ed_GlabalVar_onCreate");
	}
	/**
	 * Resets the push fields, then kills the process so no in-memory state survives.
	 */
	public void onTerminate() {
	   super.onTerminate();
	   init_push();
	   //強制結束專案
	   android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Clears only the five push-related fields; indextypes and the top button maps keep their
	 * contents.
	 */
	public void init_push(){
		push_active = "";
		IStbActivity = 0;
		channel = "";
		channel_topbutton = "";
		content_pg = "";
	}
	
	public LinkedHashMap<String, LinkedHashMap<String, String>> topbuttontitle = new LinkedHashMap<String, LinkedHashMap<String, String>>();
	public LinkedHashMap<String, LinkedHashMap<String, String>> topbuttontitleID = new LinkedHashMap<String, LinkedHashMap<String, String>>();
}

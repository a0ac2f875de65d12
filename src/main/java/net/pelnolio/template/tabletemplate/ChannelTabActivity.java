/*
 * Builds a tabbed screen with one tab per item of the root data list. Each tab runs a template
 * activity whose class is named by that item's type, under a navigation bar that shows either a
 * title or up to four top buttons. onCreate copies push extras (channel, top button, content page)
 * into the shared application object glabalvar, then loadView builds the tabs and buttons and
 * prepares a Runnable that opens NewcomingActivity on the pushed page. When that activity returns,
 * onActivityResult selects the pushed tab and top button. Tab changes refresh the title, colours
 * and buttons from per-tab maps in glabalvar, and top button clicks go to the shown screen's
 * ExecuteEndNodeAtID. Those maps are keyed by zero-based tab positions written as strings, such as
 * "0" or "1".
 */
package net.pelnolio.template.tabletemplate;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.apon.android.AponService;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.pelnolio.project.iphotoday.R;
import net.pelnolio.source.FileManager;
import net.pelnolio.template.tabletemplate.template.BaseTemplateActivity;
import net.pelnolio.template.tabletemplate.template.NewcomingActivity;

public class ChannelTabActivity extends TabActivity implements TabHost.OnTabChangeListener {

	//TopButton
	public GlabalVar glabalvar;
	/**
	 * Top buttons created in loadView and given view ids 1 to 4 in addTopButton_Button; setlisten
	 * finds them by those ids and the click listener switches on them, so the ids must stay 1 to
	 * 4.
	 */
	public Button b1,b2,b3,b4;
	public LinkedHashMap<String,String> top_listtogo;
	/**
	 * Extras of the launching intent; null when the intent carried none, which the logging block
	 * in onCreate relies on catching.
	 */
	public Bundle bundlePush;
    public Handler handlershow = null;
    /**
     * Built by loadView, so it is null until loadView has run; it reads glabalvar.channel,
     * channel_topbutton and content_pg when it runs, not when it is built.
     */
    public Runnable r=null;
	// Tab
	private TabHost tabHost;
	/**
	 * Each spec is added here right after tabHost.addTab, so a spec's index in this list equals
	 * its tab index.
	 */
	private ArrayList<TabHost.TabSpec> tabs = new ArrayList<TabHost.TabSpec>();
	/**
	 * Item id to template activity; filled only by pushTabActivity, and popTabActivity removes the
	 * entry it returns.
	 */
	private LinkedHashMap<String, BaseTemplateActivity> tabActivitys = new LinkedHashMap<String, BaseTemplateActivity>();
	// The screen that the tab shows when putActivitytoTab or backActivity put it in tabcontent;
	// null after a tab change, when the LocalActivityManager's current activity is the one shown.
	public BaseTemplateActivity shownActivity;
	
	/**
	 * Root index from the XMLDefaultIndexValue resource; the no-argument getItemList, getItem and
	 * getLevel, and icon path lookups, all read the data under it.
	 */
	private String id;
	/**
	 * Created in onCreate before loadView, because loadView reaches it through
	 * getItemListFilePathWithIndexAndField; the push Runnable also parses the channel's source
	 * into it.
	 */
	public DataManager dataManager;	
		
	// UI
	public FrameLayout navigationBar;
	public TextView navigationBarTitle;
	/**
	 * The left and right fields keep the button last added on each side, so the setters can remove
	 * it before adding a new one.
	 */
	public ImageButton navigationLeftButton;
	public ImageButton navigationRightButton;
	public RelativeLayout ButtonPlace;
	
	AponService ADService;

	// Setting
	private Drawable DefaultTabHostBackGroundDrawable = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.i("Activity", "ChannelActivity oncreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tablayout);
		
		// glabalvar and id must be set before loadView, which reads glabalvar.indextypes and
		// resolves icon paths through id.
		glabalvar= (GlabalVar) getApplicationContext();
		id = getResources().getString(R.string.XMLDefaultIndexValue);
		
		bundlePush = this.getIntent().getExtras();
		// Push extras overwrite the shared channel, top button and content page values; a missing
		// key leaves that field null, which later code treats as "not given".
		if (bundlePush != null){
			glabalvar.channel = bundlePush.getString("sender_name");
			glabalvar.channel_topbutton = bundlePush.getString("channel_topbutton");
			glabalvar.content_pg = bundlePush.getString("content_pg");
			glabalvar.push_active = "channeled";
		}
		// With no extras, bundlePush is null and the first getString throws; the catch only logs
		// it, so onCreate still reaches loadView.
		try{
			Log.i("ChannelTab","bundlepush_sender_name:"+bundlePush.getString("sender_name"));
			Log.i("ChannelTab","bundlepush_glabalvar.channel:"+glabalvar.channel);
			
			Log.i("ChannelTab","bundlepush_sender_name:"+bundlePush.getString("channel_topbutton"));
			Log.i("ChannelTab","bundlepush_glabalvar.channel:"+glabalvar.channel_topbutton);
			
			Log.i("ChannelTab","bundlepush_sender_name:"+bundlePush.getString("content_pg"));
			Log.i("ChannelTab","bundlepush_glabalvar.channel:"+glabalvar.content_pg);
		}catch(Exception e){
			Log.i("ChannelTab",e.toString());
		}
		dataManager = new DataManager(this.getApplicationContext());
		loadView();
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/*
	 * UI
	 */

	public void loadView(){
		navigationBar = (FrameLayout) findViewById(R.id.NavigationBar);
		navigationBarTitle = (TextView) findViewById(R.id.NavigationBarTitle);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);		
		// Readies the host found by id before any tab is added below.
		tabHost.setup();

		b1 = new Button(this);
		b2 = new Button(this);
		b3 = new Button(this);
		b4 = new Button(this);

		// The four buttons must exist before this call, which removes and re-adds them in
		// ButtonPlace.
		addTopButton_Button();
		
		// Set up tabs
		String name_tag = getResources().getString(R.string.XMLTag_Item_Name);
		String id_tag = getResources().getString(R.string.XMLTag_Item_ID);
		String type_tag = getResources().getString(R.string.XMLTag_Item_Type);
		String rootXMLIndex = getResources().getString(R.string.XMLDefaultIndexValue);
		
		// A separate DataManager from the dataManager field; root_list comes from this one.
		DataManager dm = new DataManager(this.getApplicationContext());
		// Keys are positions as strings ("0", "1", ...), since they are parsed to ints below and
		// used as tab widget child indexes; values are item ids.
		LinkedHashMap<String, String> root_list = dm.getDataAttrItemListByID(rootXMLIndex);
		Log.i("ChannelTab","root_list:"+ root_list);
		String icon_tag = getResources().getString(R.string.XMLTag_Item_Icon);
		for (String key : root_list.keySet()) {
			
			try {
				String xid = root_list.get(key);
				
				LinkedHashMap<String, String> in = dm.getDataAttrItemByID(xid);
				
				String name = in.get(name_tag);
				// The path is built from the same root list through getItemList(), so key k
				// resolves to the same xid as this item. createFromPath gives null if the file
				// can't be decoded, and the indicator then has no icon.
				Drawable icon_drawable = BitmapDrawable.createFromPath(getItemListFilePathWithIndexAndField(Integer.valueOf(key), icon_tag));
				// The tab tag is the item id, so onTabChanged receives the xid as tabId.
				TabHost.TabSpec tab = tabHost.newTabSpec(xid).setIndicator(name,icon_drawable);
				
				Intent im = new Intent();
				Bundle bd = new Bundle();
				String className = in.get(type_tag);
				// For example type "TopButton" gives the Template_Package_Name package plus
				// ".TopButtonActivity". If Class.forName can't load it, the catch skips the item
				// before addTab, so no tab is made for it.
				String class_path = getResources().getString(R.string.Template_Package_Name) + "." + className + "Activity";
				Log.i("ChannelActivity", "Activity@class_path:" + class_path);
				Class typeClass = Class.forName(class_path);

				// The template activity finds its item id in its extras under the id_tag key.
				bd.putString(id_tag, xid);				
				im.setClass(this, typeClass);						
				// the tab hosts the template activity named by the item's type
				im.putExtras(bd);
				tab.setContent(im);
				tabHost.addTab(tab);	
				tabs.add(tab);
				
				// Maps the new tab's index string to its type name; the third tab that succeeds
				// gets key "2". topbuttonVisible reads this for the current tab.
				glabalvar.indextypes.put(Integer.toString(tabs.size() - 1), className);
				// Styling
				// Config of DefaultTabHostBackGroundDrawable
				if (DefaultTabHostBackGroundDrawable == null) { 
					 ((StateListDrawable) tabHost.getCurrentTabView().getBackground()).setState(getResources().getIntArray(android.R.attr.state_enabled)); 
					 // Runs for the first tab built only; its background state is captured as the
					 // default that reflashSelectedTabColor gives every tab. If that background is
					 // not a StateListDrawable the cast throws, and the catch skips the rest of
					 // this item, though its tab was already added.
					 DefaultTabHostBackGroundDrawable = ((StateListDrawable) tabHost.getCurrentTabView().getBackground()).getCurrent(); 
				}					
				
				// The icon height is a fixed 50 pixels.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT  ,50);
				
				// key is used as the widget child index, which matches this item's tab only while
				// every earlier item also produced a tab.
				ImageView tabImage = (ImageView) tabHost.getTabWidget().getChildAt(Integer.parseInt(key)).findViewById(android.R.id.icon);
				tabImage.setLayoutParams(lp);
				
			} catch (Exception e) {
				// Any exception in the loop logs the same class-lookup message and moves on to the
				// next item.
				String error_tag = getResources().getString(R.string.Error_Tag);
				String error_msg = getResources().getString(R.string.Error_FindClass); 
				Log.e(error_tag, error_msg);
				continue;
			}        		
		}

		Log.i("ChannelTab","tabs:"+tabs);
		
		// topbuttonVisible throws NullPointerException when indextypes has no entry for the
		// current tab, for example when no tab was built; then the listener is not set and the
		// colours are not refreshed.
		try {
			topbuttonVisible();
		    tabHost.setOnTabChangedListener(this);
			reflashSelectedTabColor();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// opens the content page named by the push extras
		final LinkedHashMap<String, String> listin= root_list;
		handlershow = new Handler();
		r = new Runnable() {

		         @Override
		         public void run() {
		         		// Works only for a content page other than "0"; channel, content_pg and
		         		// channel_topbutton must be decimal strings, or parseInt throws inside
		         		// run.
		         		if (glabalvar.content_pg!=null && !"0".equals(glabalvar.content_pg)){
		          			DataManager DM2 = new DataManager(ChannelTabActivity.this);
		        			String currentId;
		        			Log.i("ChannelTab@248","vrr_list:"+String.valueOf(listin));
		        			Log.i("ChannelTab@248","vrr_list:"+listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1)));
		        			// channel is one-based: channel "2" gives key "1", the second root
		        			// item's id, whose source is parsed into dataManager.
		        			dataManager.parseXMLToDataFromIDSource(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1)));
		        			Log.i("ChannelTab@270","ChannelTab@270");
		        			// Without a top button, content_pg picks the page straight from the
		        			// channel's list. With one, currentId first names the top button's item; that
		        			// item's list is parsed below, and content_pg then picks the page from
		        			// it.
		        			if (glabalvar.channel_topbutton==null){
		        				// content_pg is one-based too: "3" picks key "2" of the channel's
		        				// item list.
		        				currentId = getItemList(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1))).get(Integer.toString(Integer.parseInt(glabalvar.content_pg)-1));
		        			}else{
		        				currentId = getItemList(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1))).get(Integer.toString(Integer.parseInt(glabalvar.channel_topbutton)-1));
		         			}
		        			Log.i("ChannelTab@235","vrr_a:"+currentId);
		        			Log.i("ChannelTab@236","vrr_zxc:"+String.valueOf(getItem(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1))).get("id")));
		                    // The channel's item id, captured as a final local for the worker
		                    // thread below.
		                    final String listforthread = listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1));
		                    
		                    // The parse runs on a worker thread but is joined at once, so this
		                    // thread waits until DM2 holds the parsed data before the lookups that
		                    // follow. Any exception inside the worker is dropped without a log.
		                    Thread pthread= new Thread(new Runnable() { 
		                    	public void run()              
		                        {                       
		                            try 
		                            {            
		                            	// DM2 parses the source named by the channel item's "id"
		                            	// attribute, not the channel id itself.
		                            	DM2.parseXMLToDataFromIDSource(getItem(listforthread).get("id"));
		                    		} 
		                            catch ( Exception e3 ) 
		                            {
		                            }
		                        } 
		                    });
		                      
		                    pthread.start();
		                    
		                    Log.i("com", "main start");
		                    try {
		                    	pthread.join();
		                    } catch (InterruptedException e) {
		                            e.printStackTrace();
		                    }
		         
		        			final LinkedHashMap<String, String> onsamelevel;
		        			if (glabalvar.channel_topbutton!=null){
		        				// With a top button, the button item's source is parsed into DM2;
		        				// its item list gives the siblings, and content_pg (one-based)
		        				// then picks the page from that list.
		        				DM2.parseXMLToDataFromIDSource(currentId);
		        				Log.i("ChannelTab@243","vrr:"+DM2.getDataAttrItemListByID(currentId));
		        				
		        				onsamelevel = DM2.getDataAttrItemListByID(currentId);
				                currentId=DM2.getDataAttrItemListByID(currentId).get(Integer.toString(Integer.parseInt(glabalvar.content_pg)-1));
		        			}else{
		        				// Without a top button, the siblings are the channel's own item
		        				// list from dataManager.
		        				onsamelevel = getItemList(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1)));
		        			}
        					// These four maps share onsamelevel's keys, one map per attribute, covering
        					// every item on the same level as the opened page.
        					LinkedHashMap<String, String> src=new LinkedHashMap<String, String>();
        					LinkedHashMap<String, String> sharehead=new LinkedHashMap<String, String>();
        					LinkedHashMap<String, String> sharelink=new LinkedHashMap<String, String>();
        					LinkedHashMap<String, String> name=new LinkedHashMap<String, String>();
		        			if (glabalvar.channel_topbutton!=null){
			        			for (String key : onsamelevel.keySet()){
			        				// Ids and attributes both come from DM2 here.
			        				src.put(key,DM2.getDataAttrItemByID(onsamelevel.get(key)).get("src"));
			        				sharehead.put(key,DM2.getDataAttrItemByID(onsamelevel.get(key)).get("sharehead"));
			        				sharelink.put(key,DM2.getDataAttrItemByID(onsamelevel.get(key)).get("sharelink"));
			        				name.put(key,DM2.getDataAttrItemByID(onsamelevel.get(key)).get("name"));
			        			}
		        			}else{
			        			for (String key : onsamelevel.keySet()){
			        				// Here the ids come from the channel's list in dataManager,
			        				// while the attributes are looked up in DM2.
			        				src.put(key,DM2.getDataAttrItemByID(getItemList(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1))).get(key)).get("src"));
			        				sharehead.put(key,DM2.getDataAttrItemByID(getItemList(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1))).get(key)).get("sharehead"));
			        				sharelink.put(key,DM2.getDataAttrItemByID(getItemList(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1))).get(key)).get("sharelink"));
			        				name.put(key,DM2.getDataAttrItemByID(getItemList(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1))).get(key)).get("name"));        				
			        			}
		        			}
		        			
		        			Log.i("ChannelTab","vrr_onsamelevelsrc:"+src);
		        			
		        			// Started with request code 1, which onActivityResult handles when the
		        			// page closes.
		        			Intent newComing = new Intent();
		        			newComing.setClass(ChannelTabActivity.this, NewcomingActivity.class);
		                   
	                        Bundle bundlesrc = new Bundle();
	                        // Each value is stored under the exact key string shown, so the reader
	                        // must use the same spelling; "nowat" is the zero-based channel index,
	                        // for example channel "2" gives 1.
	                        bundlesrc.putString("src", DM2.getDataAttrItemByID(currentId).get("src"));
	                        bundlesrc.putInt("nowat", Integer.parseInt(glabalvar.channel)-1);
	                        bundlesrc.putSerializable("onsamelevelsrc", src);
	                        bundlesrc.putSerializable("onsamelevelsharelnk", sharelink);
	                        bundlesrc.putSerializable("onsamelevelsharehead", sharehead);
	                        bundlesrc.putSerializable("onsamelevelname", name);
	                                
		                        newComing.putExtras(bundlesrc);
		                        ChannelTabActivity.this.startActivityForResult(newComing, 1);
		         		}
		         }
		};	
	}

	/**
	 * Request code 1 comes only from the push Runnable. Channel "3" selects tab index 2; channel
	 * "1" leaves the current tab as it is.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 1: {
				
				if( glabalvar.channel!=null && !"1".equals(glabalvar.channel)){
					tabHost.setCurrentTab(Integer.parseInt(glabalvar.channel)-1);
				}
				if( glabalvar.channel_topbutton!=null ){
					int c = Integer.parseInt(glabalvar.channel_topbutton);
					// Slot 1 is only recoloured; slots 2 to 4 are also focused and clicked, which
					// runs the top button listener for that slot. Other values do nothing.
					switch(c){
					case 1:
						clicktopbuttoncolor(1);
						break;
					case 2:
						clicktopbuttoncolor(2);
						b2.requestFocusFromTouch();
						b2.performClick();
						break;
					case 3:
						clicktopbuttoncolor(3);
						b3.requestFocusFromTouch();
						b3.performClick();
						break;
					case 4:
						clicktopbuttoncolor(4);
						b4.requestFocusFromTouch();
						b4.performClick();
						break;
					}
				}
				break;
			}
		}
	}
	/*
	 * UI
	 */
	
	public TabHost getTabHost(){
		// Returns the host found in loadView, so it is null before loadView runs.
		return tabHost;
	}
	
	public TabHost.TabSpec getTab(int index){
		// index is a tab index, because the list grows in step with tabHost.addTab; out-of-range
		// values throw.
		return tabs.get(index);
	}

	/**
	 * Every tab is first reset to the default captured while building the first tab, then the
	 * current tab alone gets TabSelectedBackgroundColor; if no default was captured, the reset
	 * clears the backgrounds.
	 */
	private void reflashSelectedTabColor(){
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(DefaultTabHostBackGroundDrawable);				
		}
		tabHost.getCurrentTabView().setBackgroundColor(getResources().getColor(R.color.TabSelectedBackgroundColor));  
	}
	
	/*
	 * TabActivity
	 */
	public BaseTemplateActivity popTabActivity(String xid){
		// Returns null when no activity is stored for xid.
		BaseTemplateActivity activity = tabActivitys.get(xid);
		tabActivitys.remove(xid);
		return activity;
	}
	
	public BaseTemplateActivity getTabActivity(String xid){
		return tabActivitys.get(xid);
	}
	
	public void pushTabActivity(String xid, BaseTemplateActivity ac){
		// A second push with the same xid replaces the earlier activity.
		tabActivitys.put(xid,ac);
	}
	
	/*
	 *  Data
	 */
	
	public String getID(){
		return id;
	}
	
	public LinkedHashMap<String, String> getItemList(){
		// These overloads use the root index id; the ones taking eid look up any other item id.
		return dataManager.getDataAttrItemListByID(id);
	}
	
	public LinkedHashMap<String, String> getItemList(String eid){
		return dataManager.getDataAttrItemListByID(eid);
	}
	
	public LinkedHashMap<String, String> getItem(){
		return dataManager.getDataAttrItemByID(id);
	}
	
	public LinkedHashMap<String, String> getItem(String eid){
		return dataManager.getDataAttrItemByID(eid);
	}
	
	public LinkedHashMap<String, String> getLevel(){
		return dataManager.getDataAttrLevelByID(id);
	}
	
	public String getItemListFilePathWithIndexAndField(int index, String field){
		FileManager fm = new FileManager(getApplicationContext());
		LinkedHashMap<String, String> item_list = getItemList();
		// Keys are position strings, so index 0 looks up "0". For field "icon" the result is the
		// data path, then ResourceSavePath, then "icon", then the xid; an unknown index makes the
		// last part the text "null".
		String xid = item_list.get(""+index);
		String dataPath = 
			fm.getAppPath(FileManager.TypeAppPath.TypeAppPathData) + "/" +
			getResources().getString(R.string.ResourceSavePath) + "/" +
			field + "/" +
			xid;
		return dataPath;
	}
	
	public void setNavigationBarLeftButton(ImageButton b){
		// Removing a view that is no longer a child changes nothing, so a repeated call is
		// harmless.
		if(navigationLeftButton != null){
			navigationBar.removeView(navigationLeftButton);
		}
		// Passing null only removes the old button; the field keeps pointing at it.
		if(b != null){
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			b.setLayoutParams(lp);
			navigationBar.addView(b);
			navigationLeftButton = b;
		}		
	}	
	
	public void setNavigationBarRightButton(ImageButton b){
		if(navigationRightButton != null){
			navigationBar.removeView(navigationRightButton);
		}
		if(b != null){
			// Pinned to the right edge and centred vertically in the FrameLayout bar.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			b.setLayoutParams(lp);
			navigationBar.addView(b);
			navigationRightButton = b;
		}		
	}
	
	@Override  
	public void onBackPressed() {
		// Every tab's content must extend BaseTemplateActivity, or the cast throws. Back is
		// handled by the screen that the tab shows, never by this one.
		BaseTemplateActivity act = currentACT();
		act.onBackPressed();
	}


	public BaseTemplateActivity currentACT() {
		// After a tab change shownActivity is null, so this falls back to the tab's activity,
		// which must extend BaseTemplateActivity or the cast throws.
		return shownActivity != null ? shownActivity : (BaseTemplateActivity) this.getCurrentActivity();
	}

	@Override
	public void onTabChanged(String tabId) {
		// Cleared first so that currentACT, used by Back and the top buttons, points at the new
		// tab's activity.
		shownActivity = null;
		BaseTemplateActivity act = (BaseTemplateActivity) this.getCurrentActivity();
		Log.i("ChannelTabActivity@355","ed_act:"+act);
		CharSequence title = act.getTitle();
		navigationBarTitle.setText(title);
		// Refreshes the new tab's activity before the tab colours and top buttons are updated.
		act.reflash();
		reflashSelectedTabColor();
		topbuttonVisible();
		// restore the top button texts of the newly selected tab
		glabalvar = (GlabalVar) this.getApplicationContext();
		Log.i("channeltabactivity","TBT_topbuttontitle:"+glabalvar.topbuttontitle);
		// Texts, listeners and the click on the first button apply only when topbuttontitle has an
		// entry for this tab index; b1.performClick runs slot "1" of topbuttontitleID for the tab.
		if( glabalvar.topbuttontitle.get(Integer.toString(tabHost.getCurrentTab())) != null) {
			InitialButtonText(glabalvar.topbuttontitle);
			
			setlisten();
			
			b1.performClick();
			
			System.gc();
		}
	}
	
	@Override
    protected void onStop() {
	    super.onStop();
	    // Paired with activityStart in onStart, so analytics sees each visible period of this
	    // screen.
	    EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);
	}
	
	/**
	 * Only logs the sender_name extra; as an inner class it needs an instance of this activity to
	 * be created.
	 */
	public class MyBroadcaseReceiver extends BroadcastReceiver {
	
	        @Override
	        public void onReceive(Context context, Intent intent) {
	 
	                String sender = intent.getStringExtra("sender_name");
	                
	                Log.i("123", "sender_name:" + sender);
			}
	    }
	
	
	    public void addTopButton_Button(){
	    
	    Log.i("2","ed_addTopButton_Button_start");
	    
		ButtonPlace = (RelativeLayout) findViewById(R.id.ButtonPlace);
		// Removing first keeps a second call from adding the same buttons twice.
		ButtonPlace.removeView(b1);
		ButtonPlace.removeView(b2);
		ButtonPlace.removeView(b3);
		ButtonPlace.removeView(b4);	
		
	    b1.setText("");
	    // These ids are the ones setlisten passes to findViewById and the click listener switches
	    // on.
	    b1.setId(1);
	    b1.setTextSize(10);
	    b1.setTextColor(getResources().getColor(R.color.TopbuttonTextColor));
	    ButtonPlace.addView(b1);
	    
	
	    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	    params1.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
	    params1.addRule(RelativeLayout.LEFT_OF,b2.getId());
	    
	    Drawable drawbutton1 = getResources().getDrawable(R.drawable.buttonstyle);
	    b1.setBackgroundDrawable(drawbutton1);
	    
	    b1.setLayoutParams(params1);
	    
	    b2.setText("");
	    b2.setId(2);
	    b2.setTextSize(10);
	    b2.setTextColor(getResources().getColor(R.color.TopbuttonTextColor));
	
	    ButtonPlace.addView(b2);
	    	     
	    // Each button after the first sits right of the one before it, all centred vertically,
	    // giving the row b1 to b4.
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	    params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
	    params.addRule(RelativeLayout.RIGHT_OF,b1.getId());
	    // set the margins
	    params.rightMargin = 0;
	    params.leftMargin = 0;
	    b2.setLayoutParams(params);
	    Drawable drawbutton2 = getResources().getDrawable(R.drawable.buttonstyle);
	    b2.setBackgroundDrawable(drawbutton2);
	    
	    b3.setText("");
	    b3.setId(3);
	    b3.setTextSize(10);
	    b3.setTextColor(getResources().getColor(R.color.TopbuttonTextColor));
	    
	    ButtonPlace.addView(b3);	 
	    
	        
	    RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	    params3.addRule(RelativeLayout.RIGHT_OF,b2.getId());
	    params3.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
	    
	    Drawable drawbutton3 = getResources().getDrawable(R.drawable.buttonstyle);
	    b3.setBackgroundDrawable(drawbutton3);
	    b3.setLayoutParams(params3);
	    
	    b4.setText("");
	    b4.setId(4);
	    b4.setTextSize(10);
	    b4.setTextColor(getResources().getColor(R.color.TopbuttonTextColor));
	    ButtonPlace.addView(b4);
	    
	    
	    RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	    params4.addRule(RelativeLayout.RIGHT_OF,b3.getId());
	    params4.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
	    
	    Drawable drawbutton4 = getResources().getDrawable(R.drawable.buttonstyle);
	    b4.setBackgroundDrawable(drawbutton4);
	    
	    b4.setLayoutParams(params4);		
		
		Log.i("ChannelTabActivity","ed_addTopButton_Button_end");
	    }
	    
	    
    public void topbuttonVisible(){
    	// show the top buttons only on TopButton tabs, the title otherwise
    	Log.i("ChannelTabActivity","ed_tabchange:"+tabHost.getCurrentTab());
    	Log.i("ChannelTabActivity","ed_glabalvar.indextypes:"+glabalvar.indextypes);
    	Log.i("ChannelTabActivity","ed_tb:"+glabalvar.indextypes.get(Integer.toString(tabHost.getCurrentTab())));
    	// Any tab whose type is not "TopButton" shows the title and hides all four buttons as
    	// INVISIBLE, which keeps their space. On "TopButton" tabs b1 and b2 always show, but empty
    	// b3 and b4 keep their earlier visibility, such as GONE from InitialButtonText.
    	if (!glabalvar.indextypes.get(Integer.toString(tabHost.getCurrentTab())).equals("TopButton")){
    		Log.i("ChannelTabActivity","ed_tb:NOT TOPBUTTON!");
            navigationBarTitle.setVisibility(View.VISIBLE);
            b1.setVisibility(View.INVISIBLE);
            b2.setVisibility(View.INVISIBLE);
            b3.setVisibility(View.INVISIBLE);
            b4.setVisibility(View.INVISIBLE);
            navigationBar.postInvalidate();
    	}else{
    		Log.i("ChannelTabActivity","ed_IS TOPBUTTON!");
            navigationBarTitle.setVisibility(View.INVISIBLE);
            
            b1.setVisibility(View.VISIBLE);
            b2.setVisibility(View.VISIBLE);
            if(b3.getText().length() != 0){
            	b3.setVisibility(View.VISIBLE);
            }
            if(b4.getText().length() != 0){
            	b4.setVisibility(View.VISIBLE);
            }
            navigationBar.postInvalidate();
    	}
	}
	
	
	/**
	 * inside maps a tab index string to slot texts keyed "1" to "4"; only the current tab's entry
	 * is read.
	 */
	public void InitialButtonText(LinkedHashMap<String, LinkedHashMap<String, String>> inside){
		// set text for the topbutton
		b1.setText("");
		b2.setText("");
		b3.setText("");
		b4.setText("");
		LinkedHashMap<String, String> temptext= inside.get(Integer.toString(this.tabHost.getCurrentTab()));
		Log.i("ChannelTab","ed_temptext:"+temptext);
		if ( temptext != null){
			if ( temptext.get("1")!=null){
				b1.setText(temptext.get("1"));
			}
			if ( temptext.get("2")!=null){
				b2.setText(temptext.get("2"));
			}
			if ( temptext.get("3")!=null){
				b3.setText(temptext.get("3"));
			}
			if ( temptext.get("4")!=null){
				b4.setText(temptext.get("4"));
			}
		}
		// Empty third and fourth buttons become GONE so the row collapses; b1 and b2 keep their
		// visibility.
		if ( b3.getText().length() == 0){
			b3.setVisibility(View.GONE);
		}else{
			b3.setVisibility(View.VISIBLE);
		}
		if ( b4.getText().length() == 0){
			b4.setVisibility(View.GONE);
		}else{
			b4.setVisibility(View.VISIBLE);
		}
	}
	
	public void clicktopbuttoncolor(int Switch){
		// Every button is reset to the normal style before one is highlighted, so exactly one
		// stays marked; a value outside 1 to 4 leaves none marked.
		b1.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonstyle));
		b2.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonstyle));
		b3.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonstyle));
		b4.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonstyle));
		switch(Switch){
		case 1:
			b1.setBackgroundResource(R.color.TopbuttonOnClickColor);
			break;
		case 2:
			b2.setBackgroundResource(R.color.TopbuttonOnClickColor);
			break;
		case 3:
			b3.setBackgroundResource(R.color.TopbuttonOnClickColor);
			break;
		case 4:
			b4.setBackgroundResource(R.color.TopbuttonOnClickColor);
			break;
		}
	}
	   
	public void setlisten(){
		for (int y = 1; y <= 4; y++) {
			// Depends on the ids 1 to 4 set in addTopButton_Button; each call gives every button a
			// new listener, replacing the old one.
			Button button = (Button) findViewById(y);
			Log.i("TopButtonActivity","ed_button " + y + ":" + button);
			button.setOnClickListener(new topbuttonClickListener());
		}
	}
    
	
	private class topbuttonClickListener implements android.view.View.OnClickListener {

		public void onClick(View v) {
			// The target screen is resolved at click time, so it follows tab changes and
			// shownActivity.
			BaseTemplateActivity act = currentACT();
	    	getItemList();
	    	Log.i("ChannelTabActivity","onclick");
	    	Log.i("ChannelTabActivity", "get_topbuttontitleID:" + glabalvar.topbuttontitleID);
	    	Log.i("ChannelTabActivity", "get_topbuttontitleID:" + tabHost.getCurrentTab());
	    	Log.i("ChannelTabActivity", "get_topbuttontitleID:" + glabalvar.topbuttontitleID.get(Integer.toString(tabHost.getCurrentTab())));
	    	switch (v.getId()) {
	    		case 1: {
	    			Log.i("TopButtonActivity","onclick_1");
	    			clicktopbuttoncolor(1);
	    			// glabalvar.topbuttontitleID must hold an entry for the current tab index,
	    			// mapping slot "1" to "4" to the node id to run, or this lookup throws.
	    			act.ExecuteEndNodeAtID(glabalvar.topbuttontitleID.get(Integer.toString(tabHost.getCurrentTab())).get("1"));
	    			break;
	    		}
	    		case 2: {
	    			Log.i("TopButtonActivity","onclick_2");
	    			clicktopbuttoncolor(2);
	    			act.ExecuteEndNodeAtID(glabalvar.topbuttontitleID.get(Integer.toString(tabHost.getCurrentTab())).get("2"));
	    			break;
	    		}
	    		case 3: {
	    			Log.i("TopButtonActivity","onclick_3");
	    			clicktopbuttoncolor(3);
	    			act.ExecuteEndNodeAtID(glabalvar.topbuttontitleID.get(Integer.toString(tabHost.getCurrentTab())).get("3"));
	    			break;
	    		}
	    		case 4: {
	    			Log.i("TopButtonActivity","onclick_4");
	    			clicktopbuttoncolor(4);
	    			act.ExecuteEndNodeAtID(glabalvar.topbuttontitleID.get(Integer.toString(tabHost.getCurrentTab())).get("4"));
	    			break;
	    		}
			}   		
		}
	}
	
	public void topushpage(){
		
	}
}

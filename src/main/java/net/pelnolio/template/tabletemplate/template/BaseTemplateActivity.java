/*
 * Hosts one data item as a page inside a ChannelTabActivity and gives subclasses shared access to
 * data, downloads, navigation and UI messages. onCreate stores the device ID, starts the push
 * service and calls initVariable, which reads the item ID from the intent extras and registers
 * this instance with the tab activity under "class.id". For template items it then parses the
 * item's XML on a worker thread and queues file downloads, and the UI is filled in later through a
 * message. Navigation swaps activity decor views in and out of the tab content frame:
 * putActivitytoTab moves forward and backActivity returns to the previous page. The GlabalVar
 * application object and the static sender/chn_tb/cont_pg/infinity fields carry push-routing
 * state, which the posted runnable, onActivityResult, jumpPush and jumpPage read and clear.
 */
package net.pelnolio.template.tabletemplate.template;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TabHost;

import java.util.LinkedHashMap;

import net.pelnolio.project.iphotoday.R;
import net.pelnolio.source.FileManager;
import net.pelnolio.template.tabletemplate.ADManager;
import net.pelnolio.template.tabletemplate.ChannelTabActivity;
import net.pelnolio.template.tabletemplate.DataDownloader;
import net.pelnolio.template.tabletemplate.DataManager;
import net.pelnolio.template.tabletemplate.GlabalVar;

public class BaseTemplateActivity extends Activity {
	private HandlerThread mThread;
	private Handler mThreadHandler;

	/**
	 * Enclosing tab activity found by getParentTabActivity in initVariable; most methods below
	 * dereference it, so they need initVariable to have got that far.
	 */
	private ChannelTabActivity tabActivity;
	private DataManager dataManager;
	private ADManager adManager;
	/**
	 * Item ID from the intent extras; it is the key for data lookups, downloader names and this
	 * instance's activity ID.
	 */
	private String id;
	/**
	 * One downloader per field of R.array.ItemDataDownloadFields, in array order; created only for
	 * items whose end node is BaseTemplateEndNodeOpenTemplate.
	 */
	private LinkedHashMap<String, DataDownloader> dataDownloaders;
	/**
	 * Together with prev_class, this rebuilds the previous page's "class.id" key in
	 * getPrevActivityID.
	 */
	private String prev_id;
	private String prev_class;

	// Data Navigation Bar Buttons
	public interface BaseTemplateNavigationBarButton {
		/**
		 * Keys of NavigationBarButtons for the left, center and right slots.
		 */
		public static final String BaseTemplateNavigationBarLeftButton = "l";
		public static final String BaseTemplateNavigationBarCenterButton = "c";
		public static final String BaseTemplateNavigationBarRightButton = "r";
	}

	/**
	 * End-node kinds returned by DataManager.getDataEndNodeByID; ExecuteEndNodeAtID opens an
	 * activity for 0 and 1, views a URL for 2, and has no case for 3.
	 */
	public interface BaseTemplateEndNode {
		public static final int BaseTemplateEndNodeOpenTemplate = 0;
		public static final int BaseTemplateEndNodeOpenEndNode = 1;
		public static final int BaseTemplateEndNodeOpenExternURL = 2;
		public static final int BaseTemplateEndNodeOpenTouchScheme = 3;
	}

	// UtilMessage
	final int TypeUpdateUI_init = 32767;
	/**
	 * Buttons this page wants in the shared navigation bar, kept so flashNavigationBarButton can
	 * put them back when the page is shown again.
	 */
	private LinkedHashMap<String, Object> NavigationBarButtons = new LinkedHashMap<String, Object>();

	public ImageButton InfoButton;

	private String mDeviceID;
	private PushService pushservice;
	/**
	 * Application object; its channel, channel_topbutton and content_pg fields are 1-based numbers
	 * held as strings and drive push routing.
	 */
	public GlabalVar glabalvar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		{
			// ANDROID_ID is saved under "deviceID" in the "DemoPushService" preferences before the
			// push service is started.
			mDeviceID = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// 存储DeviceID
			String DEVICEID_SAVED = "DemoPushService";
			SharedPreferences mPreferences = getSharedPreferences(DEVICEID_SAVED,
					MODE_PRIVATE);
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString("deviceID", mDeviceID);
			// commit writes synchronously, so the value is stored before PushService.actionStart
			// runs.
			editor.commit();

			pushservice = new PushService();
			PushService.actionStart(getApplicationContext());
			// The cast throws ClassCastException unless the application class is GlabalVar.
			glabalvar=(GlabalVar)BaseTemplateActivity.this.getApplicationContext();
		}
		initVariable();
			Log.e("class ", " class = "+getClass().toString()); 
	}

	public void initVariable() {
		try {
			dataManager = new DataManager(getApplicationContext());
			adManager = new ADManager(getApplicationContext());
			// 取得ID
			String id_tag = this.getResources().getString(
					R.string.XMLTag_Item_ID);
			String prev_id_tag = this.getResources().getString(
					R.string.XMLTag_Item_Prev_ID);
			String prev_class_tag = this.getResources().getString(
					R.string.XMLTag_Item_Prev_Class);

			Bundle bundle = getIntent().getExtras();
			this.id = bundle.getString(id_tag);

			// A missing or empty ID throws; the catch below only prints it, so the code after the
			// try block still runs with whatever fields were set by then.
			if (this.id == null || this.id.equals("")) {
				String error_msg = this.getResources().getString(
						R.string.Error_GetID);
				throw new Exception(error_msg);
			}

			// 取得TabActivity
			this.tabActivity = getParentTabActivity();
			if (this.tabActivity == null) {
				String error_msg = this.getResources().getString(
						R.string.Error_GetID);
				throw new Exception(error_msg);
			}
			// push到tabActivity 的堆疊中
			String activity_id = this.getActivityID();
			this.tabActivity.pushTabActivity(activity_id, this);

			// 取得父ID
			this.prev_id = bundle.getString(prev_id_tag);
			this.prev_class = bundle.getString(prev_class_tag);

			// With no previous ID, the default index value is used, which getPrevActivityID treats
			// as no previous page.
			if (this.prev_id == null)
				this.prev_id = this.getResources().getString(
						R.string.XMLDefaultIndexValue);

			// 資料處理
			if (getEndNode() == BaseTemplateEndNode.BaseTemplateEndNodeOpenTemplate) {
				initDownloader();

				Thread parsexmlth = new Thread(parseXML);
				parsexmlth.start();

				parsexmlth.join();// SUB don't parse xml at main, but main have
				// to wait
			} else {
				// Non-template items rely on data already parsed by an earlier page and only set
				// the title.
				LinkedHashMap<String, String> data = getItem();
				String title_tag = this.getResources().getString(
						R.string.XMLTag_Item_Title);
				
				String title = data.get(title_tag);

				
				if (title != null) {
					this.setTitle(title);
					this.tabActivity.navigationBarTitle.setText(title);
				} else {
					this.setTitle("");
					this.tabActivity.navigationBarTitle.setText("");
				}
			}
			// 刷新bar button
			this.flashNavigationBarButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The root list maps 0-based index strings to channel item IDs; a channel value of "2"
		// reads key "1".
		String rootXMLIndex = this.getResources().getString(
				R.string.XMLDefaultIndexValue);
		
		final LinkedHashMap<String, String> listin = this.dataManager.getDataAttrItemListByID(rootXMLIndex);
		// 呈現新的activity
		handlershow = new Handler();
		r = new Runnable() {
		   
			@Override
		   public void run() {
				// A non-null content_pg other than "0" means a push asked for a specific page.
				if ((glabalvar.content_pg!= null) && (!glabalvar.content_pg.equals("0"))) {
					// DM2 is a separate DataManager, so the pages parsed for the push do not go
					// into this page's dataManager.
					final DataManager DM2 = new DataManager(BaseTemplateActivity.this);
					
					Log.i ("ChannelTab@248", "vrr_list:"+listin);
					
					Log.i("ChannelTab@248", "vrr_list:"+listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1)));
					BaseTemplateActivity.this.dataManager.parseXMLToDataFromIDSource(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1)));
					Log.i("ChannelTab@270", "ChannelTab@270");
					
					String currentId;
					// Without a top button, currentId is the channel's child at content_pg-1; with
					// one, it is the top-button entry at channel_topbutton-1 and is resolved one
					// level further below. Example: channel "3", content_pg "5" reads root key
					// "2", then child key "4".
					if (glabalvar.channel_topbutton ==null ) {
						currentId =BaseTemplateActivity.this.getItemList(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1))).get(Integer.toString(Integer.parseInt(glabalvar.content_pg)-1));
					} else {
						currentId = BaseTemplateActivity.this.getItemList(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1))).get(Integer.toString(Integer.parseInt(glabalvar.channel_topbutton)-1));
					}
					
					Log.i("ChannelTab@235", "vrr_a:"+currentId);
					
					Log.i("ChannelTab@236", "vrr_zxc:"+BaseTemplateActivity.this.getItem(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1))).get("id"));
					
					final String listforthread = listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1));
					
					// Parses the channel item's own source into DM2; join makes it synchronous and
					// any exception is swallowed.
					Thread pthread = new Thread(new Runnable() 
				        {
				        	  @Override
				        	    public void run() 
				        	    {
				        	    	try {
				        	    		
				        	    	DM2.parseXMLToDataFromIDSource(BaseTemplateActivity.this.getItem(listforthread).get("id"));
				        	    	}catch (Exception ex) {}
				        	    }
				        });
				
				
				    pthread.start();
				    Log.i("com", "main start");
				    
				    try {
				      pthread.join();
				    } catch (InterruptedException ie) {
				      ie.printStackTrace();
				    }
				    LinkedHashMap<String, String> onsamelevel;
				    // For a top button, its children are the sibling pages, and currentId becomes
				    // its child at content_pg-1.
				    if (glabalvar.channel_topbutton!=null) {
				    	DM2.parseXMLToDataFromIDSource(currentId);
				    	Log.i("ChannelTab@243", "vrr:"+DM2.getDataAttrItemListByID(currentId));
				    	onsamelevel = DM2.getDataAttrItemListByID(currentId);
				    	
						currentId = DM2.getDataAttrItemListByID(currentId).get(Integer.toString(Integer.parseInt(glabalvar.content_pg)-1));

				    } else {
				    	onsamelevel = BaseTemplateActivity.this.getItemList(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1)));
				    }
				    // Four maps keyed like onsamelevel, holding the src, sharehead, sharelink and
				    // name of each sibling; LinkedHashMap is Serializable, so they go into the
				    // Bundle with putSerializable.
				    final LinkedHashMap<String, String> onsamelevelsrc=new LinkedHashMap<String, String>();
				    final LinkedHashMap<String, String> onsamelevelsharehead = new LinkedHashMap<String, String>();
				    final LinkedHashMap<String, String> onsamelevelsharelnk = new LinkedHashMap<String, String>();
				    final LinkedHashMap<String, String> onsamelevelname = new LinkedHashMap<String, String>();
				    if (glabalvar.channel_topbutton!= null) {
				    	for (String key:onsamelevel.keySet())
				    		{					    			
				    			onsamelevelsrc.put(key ,DM2.getDataAttrItemByID(onsamelevel.get(key)).get("src"));
				    			onsamelevelsharehead.put(key ,DM2.getDataAttrItemByID(onsamelevel.get(key)).get("sharehead"));
				    			onsamelevelsharelnk.put(key ,DM2.getDataAttrItemByID(onsamelevel.get(key)).get("sharelink"));
				    			onsamelevelname.put(key, DM2.getDataAttrItemByID(onsamelevel.get(key)).get("name"));
				    			
				    			}
				    } else {
				    	// Sibling IDs are read again from the same channel list that onsamelevel
				    	// came from, while their attributes come from DM2.
				    	for (String key:onsamelevel.keySet())
				    		{					    			
				    			onsamelevelsrc.put(key ,DM2.getDataAttrItemByID(BaseTemplateActivity.this.getItemList(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1))).get(key)).get("src"));
				    			onsamelevelsharehead.put(key ,DM2.getDataAttrItemByID(BaseTemplateActivity.this.getItemList(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1))).get(key)).get("sharehead"));
				    			onsamelevelsharelnk.put(key ,DM2.getDataAttrItemByID(BaseTemplateActivity.this.getItemList(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1))).get(key)).get("sharelink"));
				    			onsamelevelname.put(key, DM2.getDataAttrItemByID(BaseTemplateActivity.this.getItemList(listin.get(Integer.toString(Integer.parseInt(glabalvar.channel)-1))).get(key)).get("name"));
				    			
				    			}
				    }
				    Log.i("ChannelTab","vrr_onsamelevelsrc:"+onsamelevelsrc);
				    // Request code 1 is handled in onActivityResult; "nowat" is the 0-based
				    // channel index.
				    Intent newComing = new Intent();
	   	    		newComing.setClass(BaseTemplateActivity.this, NewcomingActivity.class);
	   	    		Bundle bundlesrc = new Bundle();
	   	    		
	   	    		bundlesrc.putString("src", DM2.getDataAttrItemByID(currentId).get("src"));
	   	    		bundlesrc.putInt("nowat", Integer.parseInt(glabalvar.channel)-1);
	   	    		bundlesrc.putSerializable("onsamelevelsrc", onsamelevelsrc);
	   	    		bundlesrc.putSerializable("onsamelevelsharelnk", onsamelevelsharelnk);
	   	    		bundlesrc.putSerializable("onsamelevelsharehead", onsamelevelsharehead);
	   	    		bundlesrc.putSerializable("onsamelevelname", onsamelevelname);
	   	    		newComing.putExtras(bundlesrc);
	   	    		startActivityForResult(newComing,1);
		            
		                   
		            }
			}
		 };
		  
		   handlershow.post(r);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	        // Request 1 returns from NewcomingActivity: the channel's tab is reselected, the top
	        // button is recoloured and buttons 2 to 4 are clicked again, then content_pg is
	        // cleared so the posted runnable's check fails if it runs again.
	        switch(requestCode){
	        case 1:
	        	if (this.glabalvar.channel!= null && this.glabalvar.channel!= "1") {
	        		this.tabActivity.getTabHost().setCurrentTab(Integer.parseInt(this.glabalvar.channel)-1);}
	        	if (this.glabalvar.channel_topbutton!= null) {
		        	int i = Integer.parseInt(this.glabalvar.channel_topbutton);
		        	switch (i)	{
			        	case 1:
			        		this.tabActivity.clicktopbuttoncolor(1);       		
			        		break;
			        	case 2:
			        		this.tabActivity.clicktopbuttoncolor(2);
			        		this.tabActivity.b2.requestFocusFromTouch();
							this.tabActivity.b2.performClick();

							break;
			        	case 3:
			        		this.tabActivity.clicktopbuttoncolor(3);
			        		this.tabActivity.b3.requestFocusFromTouch();
							this.tabActivity.b3.performClick();

							break;
			        	case 4:
			        		this.tabActivity.clicktopbuttoncolor(4);          		
			        		this.tabActivity.b4.requestFocusFromTouch();
							this.tabActivity.b4.performClick();

							break;
						}
	
	        	}
	        	this.glabalvar.content_pg = null;
				break;
	            }
	    }
/**
 * Reapplies this page's navigation bar buttons; backActivity calls it on the page it returns to.
 */
public void reflash() {
	this.flashNavigationBarButton();
}
	// 取得父Tab Activity
	private ChannelTabActivity getParentTabActivity() {
		ChannelTabActivity tabact = (ChannelTabActivity) this.getParent();
		while (tabact.getClass() != ChannelTabActivity.class) {
			tabact = (ChannelTabActivity) tabact.getParent();
			if (tabact == null)
				break;
		}
		return tabact;
	}

	// 下載初始操作
	private void initDownloader() {
		FileManager fm = new FileManager(getApplicationContext());
		String dataPath = fm.getAppPath(FileManager.TypeAppPath.TypeAppPathData) + "/"
				+ this.getResources().getString(R.string.ResourceSavePath);
		if (!fm.fileExistsAtPath(dataPath))
			fm.createDirectoryAtPath(dataPath, true);
		String[] datafields = this.getResources().getStringArray(
				R.array.ItemDataDownloadFields);

		this.dataDownloaders = new LinkedHashMap<String, DataDownloader>();
		for (int i = 0; i < datafields.length; i++) {
			String field = datafields[i];
			String basePath = dataPath + "/" + field;
			if (!fm.fileExistsAtPath(basePath))
				fm.createDirectoryAtPath(basePath, true);

			String name = this.id + "_" + field;
			this.dataDownloaders.put(field, new DataDownloader(name, basePath));
		}

	}

	// 下載資料欄位設定
	private void setFileToDownloader() {
		// Ad
		String icon_tag = this.getResources().getString(R.string.XMLTag_AD_Icon);
		for (int i = 0; i < this.adManager.getDataLengthByID(this.id); i++) {
			String source = this.adManager.getDataAttrIconByIDAndIndex(this.id,
					i);
			String xid = this.adManager.getDataAttrIDByIDAndIndex(this.id, i);
			this.dataDownloaders.get(icon_tag).putSource(xid, source);
		}

		// Item Data
		LinkedHashMap<String, String> list = this.getItemList();
		// For each child item, every download field with a non-empty attribute is queued under the
		// child's ID.
		for (String key : list.keySet()) {
			String xid = list.get(key);

			LinkedHashMap<String, String> data = this.dataManager
					.getDataAttrItemByID(xid);
			for (String field : this.dataDownloaders.keySet()) {
				String source = data.get(field);
				if (source != null && !source.equals("")) {
					this.dataDownloaders.get(field).putSource(xid, source);
				}
			}
		}
	}

	// 設定結束

	// Start Download
	public void StartDownload() {
		for (String field : this.dataDownloaders.keySet()) {
			if (!this.dataDownloaders.get(field).isFinish()
					&& !this.dataDownloaders.get(field).isDownloading())
				this.dataDownloaders.get(field).startDownload();
		}
	}

	// 下載狀態
	public Boolean isDownloadDownloading(String field) {
		DataDownloader downloader = this.dataDownloaders.get(field);
		if (downloader != null)
			return downloader.isDownloading();
		else
			return false;
	}

	// 下載完成狀態
	public Boolean isDownloadFinish(String field) {
		DataDownloader downloader = this.dataDownloaders.get(field);
		if (downloader != null)
			return downloader.isFinish();
		else
			return false;
	}

	// Stop Download
	public void StopDownload() {
		for (String field : this.dataDownloaders.keySet()) {
			this.dataDownloaders.get(field).stopDownload();
		}
	}

	// 取得下載位置
	public String getItemListFilePathWithIndexAndField(int index, String field) {
		FileManager fm = new FileManager(getApplicationContext());
		LinkedHashMap<String, String> item_list = this.getItemList();
		String xid = item_list.get("" + index);
		String dataPath = fm.getAppPath(FileManager.TypeAppPath.TypeAppPathData) + "/"
				+ this.getResources().getString(R.string.ResourceSavePath)
				+ "/" + field + "/" + xid;

		return dataPath;
	}

	// 取得AD
	public ADManager getADManager() {
		return this.adManager;
	}

	// 取得DataManager
	public DataManager getDataManager() {
		return this.dataManager;
	}

	
	
	
	// Data 取用主要介面

	// get type
	public String getType() {
		LinkedHashMap<String, String> data = this.dataManager
				.getDataAttrItemByID(this.id);
		String type_tag = this.getResources().getString(
				R.string.XMLTag_Item_Type);
		return data.get(type_tag);
	}

	// get endnode
	public int getEndNode() {
		return this.dataManager.getDataEndNodeByID(this.id);
	}

	// get id
	public String getID() {
		return this.id;
	}

	// get prev id
	public String getPrevID() {
		return this.prev_id;
	}

	// get prev class
	public String getPrevClass() {
		return this.prev_class;
	}

	// get activity id (class + id)
	public String getActivityID() {
		String activity_id = this.getClass().toString() + "." + this.getID();
		return activity_id;
	}

	// get prev activity id
	public String getPrevActivityID() {
		String activity_id = null;
		if (this.getPrevID().equals(
				this.getResources().getString(R.string.XMLDefaultIndexValue)))
			activity_id = null;
		else {
			if (this.getPrevID() == null || this.getPrevID().equals(""))
				activity_id = null;
			else {
				activity_id = this.getPrevClass() + "." + this.getPrevID();
			}
		}
		return activity_id;
	}

	// get child item list
	public LinkedHashMap<String, String> getItemList() {
		return this.dataManager.getDataAttrItemListByID(this.id);
	}
	public LinkedHashMap<String, String> getItemList(String id) {
		return this.dataManager.getDataAttrItemListByID(id);
	}
	
	// get item
	public LinkedHashMap<String, String> getItem() {
		return this.dataManager.getDataAttrItemByID(this.id);
	}
	public LinkedHashMap<String, String> getItem(String id) {
		return this.dataManager.getDataAttrItemByID(id);
	}

	// get level
	public LinkedHashMap<String, String> getLevel() {
		return this.dataManager.getDataAttrLevelByID(this.id);
	}

	// get tabActivity
	public ChannelTabActivity getTabActivity() {
		return this.tabActivity;
	}

	// 執行終結點路徑
	public void ExecuteEndNodeAtID(String xid) {
		System.gc();
		try {
			int endNode = this.dataManager.getDataEndNodeByID(xid);
			switch (endNode) {
			case BaseTemplateEndNode.BaseTemplateEndNodeOpenTemplate:
			case BaseTemplateEndNode.BaseTemplateEndNodeOpenEndNode: {
				// 取得動態類別
				String className = this.dataManager.getDataTypeByID(xid);
				String class_path = this.getResources().getString(
						R.string.Template_Package_Name)
						+ "." + className + "Activity";
				Class typeClass = Class.forName(class_path);
				// 轉跳類別
				this.putActivitytoTab(xid, typeClass, null);
			}
				break;
			// The item's source is opened with ACTION_VIEW, so it must parse as a URI some
			// installed app handles.
			case BaseTemplateEndNode.BaseTemplateEndNodeOpenExternURL: {
				// web ex : "http://www.youtube.com"
				String src = this.dataManager.getDataSourceByID(xid);
				Uri uri = Uri.parse(src);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
				break;
			}
		} catch (Exception e) {
			Log.e("BaseTemplateActivity", "ExecuteEndNodeAtID Error : " + e);
		}
	}

	// 設定info button
	public void setInfoButtonEnable(boolean enable, boolean leftbutton) {
		if (enable) {
			String about_tag = this.getResources().getString(
					R.string.XMLTag_Level_About);
			LinkedHashMap<String, String> level = this.getDataManager()
					.getDataAttrLevelByID(this.getID());
			String about = level.get(about_tag);

			if (about != null && !about.equals("")) {

				ImageButton InfoButton = new ImageButton(this);
				InfoButton.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.info_button));// 設定按鈕背景圖
				InfoButton.setOnClickListener(InfoButtonEvent);// 註冊事件
				if (leftbutton)
					this.setNavigationBarLeftButton(InfoButton);
				else
					this.setNavigationBarRightButton(InfoButton);
			}
		} else {
			if (leftbutton)
				this.setNavigationBarLeftButton(null);
			else
				this.setNavigationBarRightButton(null);
		}
	}

	// 設定navigation bar left button
	public void setNavigationBarLeftButton(ImageButton button) {
		// Passing null only removes the map entry; the tab's bar keeps its current button until
		// flashNavigationBarButton runs.
		this.NavigationBarButtons
				.remove(BaseTemplateNavigationBarButton.BaseTemplateNavigationBarLeftButton);
		if (button != null) {
			this.NavigationBarButtons.put(
					BaseTemplateNavigationBarButton.BaseTemplateNavigationBarLeftButton,
					button);
			this.tabActivity.setNavigationBarLeftButton(button);
		}

	}

	// 設定navigation bar right button
	public void setNavigationBarRightButton(ImageButton button) {
		this.NavigationBarButtons
				.remove(BaseTemplateNavigationBarButton.BaseTemplateNavigationBarRightButton);
		if (button != null) {
			this.NavigationBarButtons.put(
					BaseTemplateNavigationBarButton.BaseTemplateNavigationBarRightButton,
					button);
			this.tabActivity.setNavigationBarRightButton(button);
		}

	}

	// 更新navigationBar button
	public void flashNavigationBarButton() {
		ImageButton leftButton = (ImageButton) this.NavigationBarButtons
				.get(BaseTemplateNavigationBarButton.BaseTemplateNavigationBarLeftButton);
		ImageButton rightButton = (ImageButton) this.NavigationBarButtons
				.get(BaseTemplateNavigationBarButton.BaseTemplateNavigationBarRightButton);
		this.tabActivity.setNavigationBarLeftButton(leftButton);
		this.tabActivity.setNavigationBarRightButton(rightButton);
	}

	/**
	 * Shows the page for xid in the current tab, reusing a registered instance or starting one
	 * through the LocalActivityManager under the key "typeClass.xid".
	 */
	public void putActivitytoTab(String xid, Class typeClass, Bundle bundle) {
		String id_tag = this.getResources().getString(R.string.XMLTag_Item_ID);
		String prev_id_tag = this.getResources().getString(
				R.string.XMLTag_Item_Prev_ID);
		String prev_class_tag = this.getResources().getString(
				R.string.XMLTag_Item_Prev_Class);

		FrameLayout container = (FrameLayout) this.tabActivity
				.findViewById(android.R.id.tabcontent);

		container.removeAllViews();

		Intent intent = new Intent(BaseTemplateActivity.this, typeClass);

		if (bundle == null)
			bundle = new Bundle();
		bundle.putString(id_tag, xid);

		// Pages opened from a TopButton item get no previous ID, so their getPrevActivityID is
		// null and back finishes the tab activity.
		if (!this.getType().equals("TopButton")) {
			bundle.putString(prev_id_tag, this.id);
			bundle.putString(prev_class_tag, this.getClass().toString());
		}
		String activity_id = typeClass.toString() + "." + xid;
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window subActivity = null;

		// A newly started activity registers itself in its initVariable under the same key, so the
		// lookup on the next line finds it.
		if (this.tabActivity.getTabActivity(activity_id) == null)
			subActivity = this.tabActivity.getLocalActivityManager()
					.startActivity(activity_id, intent);
		else
			subActivity = this.tabActivity.getTabActivity(activity_id)
					.getWindow();
		this.tabActivity.shownActivity = this.tabActivity.getTabActivity(activity_id);

		View view = subActivity.getDecorView();
		container.addView(view);

		// The decor view is stretched to fill the tab content frame.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view
				.getLayoutParams();
		params.width = FrameLayout.LayoutParams.FILL_PARENT;
		params.height = FrameLayout.LayoutParams.FILL_PARENT;

		view.setLayoutParams(params);

		int tabIndex = this.tabActivity.getTabHost().getCurrentTab();
		TabHost.TabSpec tab = this.tabActivity.getTab(tabIndex);

		// Pointing the tab at the new intent keeps the TabHost's content in step with the page
		// shown.
		tab.setContent(intent);
	}

	@Override
	public void onBackPressed() {
		BaseTemplateActivity currentActivity = this.tabActivity.currentACT();
		String activity_prev_id = currentActivity.getPrevActivityID();
		String activity_id = currentActivity.getActivityID();
		if (activity_prev_id != null
				&& this.tabActivity.getTabActivity(activity_id) != null)
			backActivity();
		else
			this.tabActivity.finish();

	}

	/**
	 * Puts the previous page's decor view back, restores its buttons and title, marks it as shown
	 * and then unregisters the current page.
	 */
	public void backActivity() {
		BaseTemplateActivity currentActivity = this.tabActivity.currentACT();
		String activity_prev_id = currentActivity.getPrevActivityID();

		if (activity_prev_id != null) {
			String activity_id = currentActivity.getActivityID();

			FrameLayout container = (FrameLayout) this.tabActivity
					.findViewById(android.R.id.tabcontent);

			container.removeAllViews();

			BaseTemplateActivity prev_activity = this.tabActivity
					.getTabActivity(activity_prev_id);
			Window subActivity = prev_activity.getWindow();
			View view = subActivity.getDecorView();
			container.addView(view);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view
					.getLayoutParams();
			params.width = FrameLayout.LayoutParams.FILL_PARENT;
			params.height = FrameLayout.LayoutParams.FILL_PARENT;

			view.setLayoutParams(params);

			int tabIndex = this.tabActivity.getTabHost().getCurrentTab();
			TabHost.TabSpec tab = this.tabActivity.getTab(tabIndex);
			prev_activity.reflash();
			tab.setContent(prev_activity.getIntent());
			this.tabActivity.shownActivity = prev_activity;

			this.tabActivity.navigationBarTitle.setText(prev_activity
					.getTitle());

			this.tabActivity.popTabActivity(activity_id);
		}
	}

	// UtilMessage
	private Handler mUI_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TypeUpdateUI_init:
				initUI(msg);
				break;
			default:
				customUIUpdate(msg);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * These four senders let worker threads, such as parseXML, hand UI work to the main thread.
	 */
	public void sendMessageToUpdateUIDelayed(Message msg, Long delayMillis) {
		mUI_Handler.sendMessageDelayed(msg, delayMillis);
	}

	public void sendMessageToUpdateUI(Message msg) {
		mUI_Handler.sendMessage(msg);
	}

	public void sendMessageWhatToUpdateUIDelayed(int what, long delayMillis) {
		mUI_Handler.sendEmptyMessageDelayed(what, delayMillis);
	}

	public void sendMessageWhatToUpdateUI(int what) {
		mUI_Handler.sendEmptyMessage(what);
	}

	/**
	 * Each call starts a new HandlerThread that is not quit here; the caller can stop it through
	 * the returned handler's looper.
	 */
	public Handler PostRunnableToThread(String name, Runnable runnable) {
		HandlerThread thread = new HandlerThread(name);
		thread.start();
		Handler handler = new Handler(thread.getLooper());
		handler.post(runnable);
		return handler;
	}

	// Utility function
	public void initUI(Message msg) {
		LinkedHashMap<String, String> data = this.getItem();
		String title_tag = this.getResources().getString(
				R.string.XMLTag_Item_Title);
		String title = data.get(title_tag);
		if (title != null) {
			this.setTitle(title);
			this.tabActivity.navigationBarTitle.setText(title);
		} else {
			this.setTitle("");
			this.tabActivity.navigationBarTitle.setText("");
		}
		Log.i("BaseTemplateActivity",
				"getLevel:" + this.getLevel().get("channel"));
	}

	/**
	 * Empty hook; subclasses override it for their own message codes.
	 */
	public void customUIUpdate(Message msg) {
	}

	/**
	 * Opens MyInfoActivity for this page's ID in the same tab, logging any failure.
	 */
	private View.OnClickListener InfoButtonEvent = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				BaseTemplateActivity.this.putActivitytoTab(
						BaseTemplateActivity.this.getID(),
						MyInfoActivity.class, null);

			} catch (Exception e) {
				Log.e("BaseTemplateActivity", "InfoButtonEvent Error : " + e);

			}
		}
	};

	/**
	 * Runs on the worker thread in this order: read cached data, parse the source, save, save ads,
	 * queue files, start downloads, then ask the main thread to build the UI. setFileToDownloader
	 * needs both the parsed data and the downloaders from initDownloader.
	 */
	private Runnable parseXML = new Runnable() {

		@Override
		public void run() {
			BaseTemplateActivity.this.dataManager.readDatasByID(id);
			BaseTemplateActivity.this.dataManager
					.parseXMLToDataFromIDSource(id);
			BaseTemplateActivity.this.dataManager.saveDatasByID(id);

			BaseTemplateActivity.this.adManager.saveDataByID(id);

			BaseTemplateActivity.this.setFileToDownloader();
			BaseTemplateActivity.this.StartDownload();

			Message msg = new Message();
			msg.what = TypeUpdateUI_init;
			BaseTemplateActivity.this.sendMessageToUpdateUI(msg);
		}
	};
	
		/**
		 * Shared by all instances: jumpPage fills slots 0 to 19 with child IDs.
		 */
		public static String[] infinity = new String [22];
		/**
		 * Static copies of the push fields in glabalvar, taken by jumpPush so they survive the
		 * clearing in jumpPage.
		 */
		public static String sender,chn_tb,cont_pg;
		public Runnable r;
		public Handler handlershow;
	    /**
	     * Snapshots the push fields; on a "channeled" push outside a top-button page, it switches
	     * to "tpbtned" and clicks top buttons 2 to 4 when the channel's index type is TopButton.
	     * Afterwards it opens the page through jumpPage, or resets IStbActivity to 0.
	     */
	    public void jumpPush(){
	    	Log.i("BaseTemplateActivity@677" , "mk_MARK jumpPush");
	    	BaseTemplateActivity.sender = this.tabActivity.glabalvar.channel;
	    	BaseTemplateActivity.chn_tb = this.tabActivity.glabalvar.channel_topbutton;
	    	 BaseTemplateActivity.cont_pg = this.tabActivity.glabalvar.content_pg;
	    	if (this.tabActivity.glabalvar.push_active=="channeled" && this.tabActivity.glabalvar.IStbActivity!=1) {
		    	
		    	if (BaseTemplateActivity.chn_tb != null && BaseTemplateActivity.chn_tb != "1" && this.tabActivity.glabalvar.indextypes.get(Integer.toString(Integer.parseInt(BaseTemplateActivity.sender)-1)) .equals("TopButton")){
					  
					  this.tabActivity.glabalvar.push_active = "tpbtned";
					  this.tabActivity.glabalvar.IStbActivity = 1;
					  switch (Integer.parseInt(BaseTemplateActivity.chn_tb)) {
					  
					  // Button 1 resets IStbActivity to 0 and only focuses b1, since that is the
					  // top button's first page.
					  case 1: 
						  this.tabActivity.glabalvar.IStbActivity = 0;
						  this.tabActivity.b1.requestFocusFromTouch();
							break;
					  case 2: 
							this.tabActivity.b2.performClick();
							this.tabActivity.b2.requestFocusFromTouch();
						  
						  	break;
					  case 3: 
							this.tabActivity.b3.performClick();
							this.tabActivity.b3.requestFocusFromTouch();
						  
						  	break ;
					  case 4: 
							this.tabActivity.b4.performClick();
							this.tabActivity.b4.requestFocusFromTouch();
						  
						  	break;
					  }
		         }
		    	if (BaseTemplateActivity.chn_tb == "1" )
		    	{
		    		this.tabActivity.glabalvar.push_active= "tpbtned";
		    	}
		    }

	    	BaseTemplateActivity.sender = null;
	    	if (this.tabActivity.glabalvar.IStbActivity != 1 && BaseTemplateActivity.cont_pg != null
	    			&& !BaseTemplateActivity.cont_pg.equals("") && !BaseTemplateActivity.cont_pg.equals("0")) {
				this.jumpPage();
			} else {
				this.tabActivity.glabalvar.IStbActivity = 0;
			}
	    }
	    
	    
	    public void jumpPage(){    	
	    	 
	    	if (BaseTemplateActivity.sender !=null)
	       { 	 
	       	if (this.tabActivity.glabalvar.push_active == "tpbtned")
	       	{
	       	}	 
	       if (this.tabActivity.glabalvar.channel_topbutton ==null) 
	       {
	       }
	       if (this.tabActivity.glabalvar.indextypes.get(Integer.toString(Integer.parseInt(BaseTemplateActivity.sender)-1)) == "TopButton")
	       {
	       }
	       
	       }
	    	// Runs once the push is at top-button level, or is "channeled" with no top button; the
	    	// first 20 child IDs are copied so the target survives clearing the globals.
	    	if (this.tabActivity.glabalvar.push_active == "tpbtned" || (this.tabActivity.glabalvar.push_active == "channeled" &&this.tabActivity.glabalvar.channel_topbutton ==null ))
	    	{
	    	LinkedHashMap<String, String> item_listtogo =this.getItemList();
	    	//get itemlist 0,,,19         	   
               	 	for (int r=0;r<20;r++) {
               	 		BaseTemplateActivity.infinity[r] = item_listtogo.get(""+r);
               	 	}
                   // cont_pg is the static snapshot, so it still holds the page after
                   // glabalvar.content_pg is cleared; a value of "3" opens infinity[2], the child
                   // keyed "2".
                   if (cont_pg!= null) { //call to naxt (dynamic template)
                 	 	 	this.tabActivity.glabalvar.channel=null;
                            this.tabActivity.glabalvar.channel_topbutton=null;                                   
                            this.tabActivity.glabalvar.content_pg=null;
                            this.tabActivity.glabalvar.init_push();
                            BaseTemplateActivity.sender=null;
                            BaseTemplateActivity.chn_tb = null;
                                this.ExecuteEndNodeAtID(BaseTemplateActivity.infinity[Integer.parseInt(BaseTemplateActivity.cont_pg)-1]);
                            
	                        BaseTemplateActivity.cont_pg= null;
	       	   }}

	    }
}

/*
 * Shows the current id's items as a grid of placeholder images with HTML-unescaped titles, built
 * from BaseTemplateActivity data when initUI runs. A background loop then checks each placeholder
 * once a second. It swaps in a file URI when the icon file exists, or a fallback image once the
 * icon downloader has finished without it, and asks the UI handler to refresh the adapter. The
 * loop and the UI thread share listItem. HandlerEnable marks whether the loop is scheduled, and
 * onDestroy ends its thread.
 */
package net.pelnolio.template.tabletemplate.template;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.pelnolio.project.iphotoday.R;
import net.pelnolio.source.FileManager;

import org.apache.commons.lang3.StringEscapeUtils;

public class ImageListActivity extends BaseTemplateActivity {
	private GridView gridView;
	private ArrayList<HashMap<String, Object>> listItem;
	private String[] itemFields;
	private int[] itemObjects;
	/**
	 * Message code asking mUI_Handler to refresh the grid adapter.
	 */
	final int TableUIStateReflash = 1;
	private HandlerThread mThread;
	private Handler mThreadHandler;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listItem = new ArrayList<HashMap<String, Object>>();
		loadView();
	}

	public void loadView() {
		setContentView(R.layout.imagelist_layout);
		gridView = (GridView) findViewById(R.id.GridView01);
		// Parallel to itemFields: the map key at each position is bound to the view id at the same
		// position.
		itemObjects = new int[] { R.id.table_ItemImage, R.id.ItemTitle };
		itemFields = new String[] { "ItemImage", "ItemTitle" };
		
	}

	public void initUI(Message msg) {
		super.initUI(msg);
		setInfoButtonEnable(true,false);
		// The list is filled before the adapter is built, because GridSimpleAdapter scans titles
		// in its constructor.
		setListItems();
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				
			}
		});
		GridSimpleAdapter listItemAdapter = new GridSimpleAdapter(this,
				listItem, R.layout.imagelistlayout_items, itemFields,
				itemObjects, "ItemTitle", R.id.ItemTitle);
		gridView.setAdapter(listItemAdapter);
		// The thread must exist before the loop is posted to it.
		setHandler();
		startShowImageHandler();
		
		Message uimsg = new Message();
		// Forces one refresh right away, before the first loop pass.
		uimsg.what = TableUIStateReflash;
		mUI_Handler.sendMessage(uimsg);
		ProgressBar loadingView = (ProgressBar)findViewById(R.id.table_loading);
		loadingView.setVisibility(View.INVISIBLE);
	}

	public void setHandler() {
		// Creates the thread and handler only once, so repeated initUI calls reuse them.
		if(mThread == null){
		mThread = new HandlerThread("Download_Parse_XML");
		mThread.start();
		}
		if(mThreadHandler == null){
			mThreadHandler = new Handler(mThread.getLooper());
		}

	}
	
	public void startShowImageHandler(){
		// The flag keeps a second copy of the loop from being queued.
		if(HandlerEnable == false){
			HandlerEnable = true;
			mThreadHandler.post(ShowImageLoop);
		}
	}
	
	public void stopShowImageHandler(){
		if( HandlerEnable ){
			HandlerEnable = false;
			// Only drops a pending pass; a pass already running sees the cleared flag and does not
			// re-post.
			mThreadHandler.removeCallbacks(ShowImageLoop);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loop's thread ends with the screen.
		if(mThread != null){
			mThread.quit();
		}
	}
	
	
	
	/**
	 * True while a loop pass is queued or running.
	 */
	private Boolean HandlerEnable = false;
	/**
	 * Bound to the main looper, so adapter refreshes run on the UI thread.
	 */
	private Handler mUI_Handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TableUIStateReflash:
				((SimpleAdapter) gridView.getAdapter()).notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void setListItems() {

		String id_tag = getResources().getString(R.string.XMLTag_Item_ID);
		String name_tag = getResources().getString(R.string.XMLTag_Item_Name);
		String slogan_tag = getResources().getString(R.string.XMLTag_Level_Slogan);
		
		TextView sloganView = ((TextView)findViewById(R.id.slogan));
		LinkedHashMap<String,String> item_level = getLevel();
		String strSlogan = item_level.get(slogan_tag);
		// A missing slogan hides the slogan view.
		if(strSlogan==null){
			strSlogan = "";
			sloganView.setVisibility(View.GONE);
		}
		sloganView.setText(strSlogan);
		
		LinkedHashMap<String, String> item_list = getItemList();
		listItem.clear();
		// Assumes item keys run 0 to size-1 as strings.
		for (int i = 0; i < item_list.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String xid = item_list.get("" + i);
			LinkedHashMap<String, String> item = getDataManager().getDataAttrItemByID(xid);
			String title = item.get(name_tag);
			// Entities are decoded, so Tom &amp; Jerry becomes Tom & Jerry; a null title stays
			// null and is then replaced with an empty string.
			title = StringEscapeUtils.unescapeHtml4(title);
			if(title == null){
				title = "";
			}
			// The table_load resource marks an entry the loop has not yet resolved; SimpleAdapter
			// shows an Integer as a resource and later a Uri through its string form.
			map.put("ItemImage", R.drawable.table_load);
			map.put("ItemTitle", title);
			// The xid is stored in the row so a click can find it by position.
			map.put(id_tag, xid);
			listItem.add(map);
		}
	}

	public class GridSimpleAdapter extends SimpleAdapter {

		private Boolean ShowTitleEnable = false;
		private int Title_ID;

		public GridSimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to, String title_tag, int title_id) {
			super(context, data, resource, from, to);
			Title_ID = title_id;
			// ShowTitleEnable becomes true if any row has a non-empty title.
			for (int i = 0; i < data.size(); i++) {
				String title = (String) data.get(i).get(title_tag);
				if (ShowTitleEnable == false && title != null && !title.equals("")) {
					ShowTitleEnable = true;
				}
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			View titleView = view.findViewById(Title_ID);
			if (titleView != null) {
				ShowTitleEnable.booleanValue();
			}
			return view;
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String id_tag = getResources().getString(R.string.XMLTag_Item_ID);
			// The grid position matches the listItem index because the adapter wraps that same
			// list.
			String xid = (String) listItem.get(position).get(id_tag);
			ExecuteEndNodeAtID(xid);
		}
	};



	// Replaces placeholder images with downloaded icons and re-posts itself until all are resolved
	private Runnable ShowImageLoop = new Runnable() {
		@Override
		public void run() {
			FileManager fm = new FileManager(getApplicationContext());
			String icon_tag = getResources().getString(R.string.XMLTag_Item_Icon);
			int count = 0;
			// count covers entries already resolved when the pass began, so an entry changed in
			// this pass is counted only on the next one.
			for (int i = 0; i < listItem.size(); i++) {
				if (listItem.get(i).get("ItemImage").equals(R.drawable.table_load)) {
					String filepath = getItemListFilePathWithIndexAndField(i,icon_tag);
					if (fm.fileExistsAtPath(filepath)) {
						try {
							File file = new File(filepath);
							Uri uri = Uri.fromFile(file);
							if (uri != null) {
								listItem.get(i).put("ItemImage", uri);
							}
						} catch (Exception e) {
							Log.e("Error", e.toString());
						}
					} else if (isDownloadFinish(icon_tag)) {
						listItem.get(i).put("ItemImage", R.drawable.table_null);
					}
				} else {
					count++;
				}
			}
			// Spaces passes one second apart on the worker thread.
			SystemClock.sleep(1000);
			Message msg = new Message();
			msg.what = TableUIStateReflash;
			mUI_Handler.sendMessage(msg);
			// Stops once every entry is resolved, or once stopShowImageHandler has run. For
			// example, 10 items with 7 resolved means another pass; an empty list stops after one
			// pass.
			if (HandlerEnable && count != listItem.size()) {
				mThreadHandler.post(ShowImageLoop);
			} else {
				HandlerEnable = false;
			}
		}
	};
	
}

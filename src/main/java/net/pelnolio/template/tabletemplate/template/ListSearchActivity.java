/*
 * Shows a level's items as a grouped, searchable list whose icons appear as they reach disk.
 * initUI builds one row map per item from the data manager, reorders the rows so each group is
 * contiguous, and binds them through SectionSimpleAdapter, which shows a header on the first row
 * of each group. Typing in the search box builds a new adapter over the rows whose title contains
 * the text. A repeating task on a background HandlerThread swaps each row's placeholder icon for a
 * file Uri or a missing-icon image, then asks the UI handler to refresh whichever adapter the list
 * currently holds.
 */
package net.pelnolio.template.tabletemplate.template;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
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

public class ListSearchActivity extends BaseTemplateActivity {
	
	public EditText editSearch;
	private ListView listView;
	private TextView sectionHeader;
	
	/**
	 * Rows shared by the adapter, the search filter and the icon loop; SortDataByGroup replaces
	 * this reference, so adapters must be built after it runs.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	/**
	 * itemFields[k] is bound to the view itemObjects[k], so the two arrays must keep the same
	 * length and order.
	 */
	private String[] itemFields;
	private int[] itemObjects;
	
	public SectionSimpleAdapter listItemAdapter;
	
	private HandlerThread mThread;
	private Handler mThreadHandler;
	final int TableUIStateReflash = 1;
	/**
	 * Runs on the looper of the thread that constructs the activity; a refresh message makes the
	 * list's current adapter, full or filtered, redraw from its rows.
	 */
	private Handler mUI_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case TableUIStateReflash:
					SimpleAdapter adapter = (SimpleAdapter) listView.getAdapter();
					adapter.notifyDataSetChanged();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Set while the icon loop is scheduled and checked at the end of each pass to decide whether
	 * to post again.
	 */
	private Boolean HandlerEnable = false;
	
	
	public ListSearchActivity(){
		super();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listItem = new ArrayList<HashMap<String, Object>>();
		loadView();
	}
	
	public void loadView() {
		setContentView(R.layout.listsearchlayout_list);

		listView = (ListView) findViewById(R.id.ListView01);
		itemObjects = new int[] { R.id.table_ItemImage, R.id.table_ItemTitle,
				R.id.table_ItemSummary, R.id.table_indicator, R.id.table_Section };
		itemFields = new String[] { "ItemImage", "ItemTitle", "ItemSummary",
				"LastImage", "ItemGroup"};
		sectionHeader = (TextView) findViewById(R.id.table_slogan);
	}
	
	@Override
	public void initUI(Message msg) {
		super.initUI(msg);
		setInfoButtonEnable(true, false);
		// Must run before the adapter is built, because it replaces listItem with a new sorted
		// list.
		setListItems();
		
		// From here on sectionHeader is the table_Section view, which SectionSimpleAdapter fills
		// with the first visible row's group, not the slogan view that setListItems just filled.
		sectionHeader = (TextView) findViewById(R.id.table_Section);
		
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnCreateContextMenuListener(onListCreateContextMenu);
		listItemAdapter = new SectionSimpleAdapter(this, listItem,
				R.layout.tablelayout_list_items, itemFields, itemObjects,
				"ItemGroup", R.id.table_Section);
		listView.setAdapter(listItemAdapter);
		
		EditText editSearch = (EditText) findViewById(R.id.editText1);
		editSearch.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

				
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void afterTextChanged(Editable s) {
				Log.i("ListSearch", "listItemAdapter"+listItemAdapter);
				// SimpleAdapter's own filter casts every bound value to String and fails on the
				// image rows, so the rows whose title holds the text get an adapter of their own.
				String text = s.toString().trim().toLowerCase();
				// The filtered rows are the same map objects, so icons the loop fills in later
				// also show in a filtered list.
				ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
				for (HashMap<String, Object> row : listItem) {
					// A blank query matches every row, since every string contains the empty
					// string.
					if (((String) row.get("ItemTitle")).toLowerCase().contains(text)) rows.add(row);
				}
				listItemAdapter = new SectionSimpleAdapter(ListSearchActivity.this, rows,
						R.layout.tablelayout_list_items, itemFields, itemObjects,
						"ItemGroup", R.id.table_Section);
				listView.setAdapter(listItemAdapter);
			}
		});
		
		// The worker thread must exist before the loop is posted to it, and the immediate refresh
		// draws the rows before the first pass ends its one-second sleep.
		setHandler();
		startShowImageHandler();
		Message uimsg = new Message();
		uimsg.what = TableUIStateReflash;
		mUI_Handler.sendMessage(uimsg);
		
		ProgressBar Progress = (ProgressBar) findViewById(R.id.table_loading);
		Progress.setVisibility(View.INVISIBLE);
		
	}
	
	public void setHandler(){
		// Each is created only once, so repeated calls reuse the same thread and handler.
		if( mThread == null ){
			mThread  = new HandlerThread("Download_Parse_XML");
			mThread.start();
		}
		if( mThreadHandler == null){
			mThreadHandler  = new Handler(mThread.getLooper());
		}
	}

	public void startShowImageHandler(){
		// The flag stops a second call from queuing a second copy of the loop.
		if(HandlerEnable == false ){
			HandlerEnable= true;
			mThreadHandler.post(ShowImageLoop);
		}
	}
	
	public void stopShowImageHandler(){
		if(HandlerEnable == true){
			HandlerEnable = false;
			// This removes only a pass still waiting in the queue.
			mThreadHandler.removeCallbacks(ShowImageLoop);
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The loop's thread ends with the screen.
		if( mThread != null ){
			mThread.quit();
		}
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {	
			String id_tag = getResources().getString(R.string.XMLTag_Item_ID);
			@SuppressWarnings("unchecked")
			String xid = (String) ((Map<String, Object>) listItemAdapter.getItem(index)).get(id_tag);
			ExecuteEndNodeAtID(xid);
		}
		
	};
	
	private View.OnCreateContextMenuListener onListCreateContextMenu = new View.OnCreateContextMenuListener() {
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
		}
	};
	
	
	// Polls until every item icon is either loaded from disk or marked as missing.
	private Runnable ShowImageLoop = new Runnable(){
		public void run(){
			FileManager fm = new FileManager(getApplicationContext());
			String icon_tag = getResources().getString(R.string.XMLTag_Item_Icon);
			int count = 0;
			for(int i=0; i < listItem.size(); i++ ){
				// Only rows still holding the placeholder are examined, and count tallies rows
				// resolved in an earlier pass, so the loop stops one pass after the last icon is
				// set: with three rows whose files all exist, the first pass sets three Uris with
				// count 0 and posts again, and the second finds count 3 and stops.
				if( listItem.get(i).get("ItemImage").equals(R.drawable.table_load)){
					// The path uses the row's original item index, which stays valid after
					// grouping reorders the rows.
					String filepath = getItemListFilePathWithIndexAndField((Integer) listItem.get(i).get("ItemIndex"), icon_tag);
					if(fm.fileExistsAtPath(filepath)){
						try{
							File file = new File(filepath);
							Uri uri = Uri.fromFile(file);
							if(uri != null){
								listItem.get(i).put("ItemImage", uri);
							}
						}catch(Exception e){
			            	Log.e("Error", e.toString());
						}
					} else if(isDownloadFinish(icon_tag)){
						listItem.get(i).put("ItemImage", R.drawable.table_null);
					}
				} else {
					count++;
				}
			}
			
			
			// The sleep runs on the worker thread and sets the polling interval.
			SystemClock.sleep(1000);
			Message message = new Message();
			message.what = TableUIStateReflash;
			mUI_Handler.sendMessage(message);
			// It stops too once stopShowImageHandler has run.
			if(HandlerEnable && count != listItem.size()){
				mThreadHandler.post(ShowImageLoop);
			} else {
				HandlerEnable = false;
			}
		}
	};
	
	public class SectionSimpleAdapter extends SimpleAdapter {
		/**
		 * Maps the row position where each group first appears to that group's name.
		 */
		private HashMap<Integer, String> alphabetIndexer;
		private String Section_Tag;
		private int Section_ID;

		public SectionSimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to, String section_tag, int section_id) {
			super(context, data, resource, from, to);
			Section_Tag = section_tag;
			Section_ID = section_id;
			getSectionByData(data);
		}

		private void getSectionByData(List<? extends Map<String, ?>> data) {
			int size = 0;
			// With no section tag the loop is skipped and the map stays empty, so no headers are
			// shown.
			if (Section_Tag != null)
				size = data.size();
			alphabetIndexer = new HashMap<Integer, String>();
			HashMap<String, String> sectionIndexer = new HashMap<String, String>();

			for (int i = 0; i < size; i++) {
				String section = (String) data.get(i).get(Section_Tag);
				if (section == null)
					section = "";

				// Only the first row of each group is recorded: groups A, A, B, C, C give {0: A,
				// 2: B, 3: C}.
				if (sectionIndexer.get(section) == null) {
					sectionIndexer.put(section, i + "");
					alphabetIndexer.put(i, section);
				}

			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			View headerView = v.findViewById(Section_ID);
			if (headerView != null) {
				// Headers appear only when there are at least two groups; the first row's header
				// is hidden, as is that of any row not starting a group.
				if (alphabetIndexer.size() > 1) {
					if (alphabetIndexer.get(position) == null
							|| position == 0)
						headerView.setVisibility(View.GONE);
					else
						headerView.setVisibility(View.VISIBLE);

					// The inline header's text comes from the normal binding of ItemGroup; this
					// step also writes the first visible row's group into sectionHeader on every
					// getView.
					@SuppressWarnings("unchecked")
					String section = (String) ((Map<String, Object>) this
							.getItem(listView.getFirstVisiblePosition()))
							.get(Section_Tag);
					sectionHeader.setText(section);
					sectionHeader.setVisibility(View.VISIBLE);
				} else {
					headerView.setVisibility(View.GONE);
				}

			}
			return v;
		}

	}
	
	/**
	 * Groups keep the order of their first appearance and rows keep their order within a group, so
	 * B1, A1, B2 becomes B1, B2, A1; a null group joins the empty-named group.
	 */
	public void SortDataByGroup(){
		ArrayList<HashMap<String, Object>> sortdata = new ArrayList<HashMap<String, Object>>();
		LinkedHashMap<String, ArrayList<HashMap<String,Object>>> groupDatas = new LinkedHashMap<String, ArrayList<HashMap<String,Object>>>();
		
		for(int i = 0; i < listItem.size(); i++){
			HashMap<String, Object> data = listItem.get(i);
			String group_name = (String)data.get("ItemGroup");
			if(group_name == null ){
				group_name = "";
			}
			ArrayList<HashMap<String,Object>> groupData = groupDatas.get(group_name);
			if(groupData == null){
				groupData = new ArrayList<HashMap<String,Object>>();
				groupDatas.put(group_name, groupData);
			}
			groupData.add(data);
		}
		
		for(String group_name: groupDatas.keySet()){
			ArrayList<HashMap<String,Object>> groupData = groupDatas.get(group_name);
			if(groupData != null){
				for(int i=0; i<groupData.size(); i++){
					HashMap<String, Object> data = groupData.get(i);
					if(data != null && data instanceof HashMap<?,?>){
						sortdata.add(data);
					}
				}
			}
		}
		
		// The old list is emptied and listItem then refers to the new one, so an adapter built on
		// the old list would show no rows.
		listItem.clear();
		listItem = sortdata;
	}
	
	public void setListItems(){
		String id_tag = getResources().getString(R.string.XMLTag_Item_ID);
		String name_tag = getResources().getString(R.string.XMLTag_Item_Name);
		String summary_tag = getResources().getString(R.string.XMLTag_Item_Summary);
		String slogan_tag = getResources().getString(R.string.XMLTag_Level_Slogan);
		String group_tag = getResources().getString(R.string.XMLTag_Item_Group);
		LinkedHashMap<String, String> item_level = getLevel();
		String strSlogan = item_level.get(slogan_tag);
		
		if(strSlogan == null){
			strSlogan = "";
			sectionHeader.setVisibility(View.GONE);
		}
		sectionHeader.setText(strSlogan);
		
		LinkedHashMap<String, String> item_list = getItemList();
		listItem.clear();
		// Item list keys are the decimal positions "0", "1" and so on, read in order up to the
		// list's size.
		for(int i=0; i<item_list.size(); i++){
			HashMap<String,Object> map = new HashMap<String, Object>();
			String xid = item_list.get(i+"");
			LinkedHashMap<String, String> item = getDataManager().getDataAttrItemByID(xid);
			
			String title = item.get(name_tag);
			String summary = item.get(summary_tag);
			summary = StringEscapeUtils.unescapeHtml4(summary);
			String group = item.get(group_tag);
			
			if(title == null ) title = "";
			if(summary == null ) summary = "";
			// A group of a single space counts as no group, so those rows join the unnamed group.
			if(group == null || " ".equals(group)) group = "";

			// The table_load placeholder marks the row for the icon loop to resolve.
			map.put("ItemImage", R.drawable.table_load);
			map.put("ItemTitle", title);
			map.put("ItemSummary", summary);
			map.put("LastImage", R.drawable.table_indicator);
			map.put("ItemGroup", group);
			
			// Attr
			map.put(id_tag, xid);
			// the row's key in the item list, since SortDataByGroup moves the row
			map.put("ItemIndex", i);
			listItem.add(map);
		}
		// sort by group attr in each data.
		SortDataByGroup();

	}
	
}

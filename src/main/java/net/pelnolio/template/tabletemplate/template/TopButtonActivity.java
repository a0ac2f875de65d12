/*
 * Drives a tab screen that pairs a row of up to four top buttons, owned by the tab activity, with
 * a grouped list of items read from the data manager. setListItems turns the current item list
 * into row maps with a loading placeholder icon, then SortDataByGroup makes rows of one group
 * adjacent so SectionSimpleAdapter can show a header at each group start. A background
 * HandlerThread runs ShowImageLoop, which swaps placeholders for icon files as they appear and
 * asks mUI_Handler on the main thread to redraw the list. initUI labels the buttons, stores their
 * titles and ids in the shared GlabalVar per tab, and clicks the button named by
 * glabalvar.channel_topbutton; each button click highlights that button and opens the matching
 * item through ExecuteEndNodeAtID.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import net.pelnolio.template.tabletemplate.GlabalVar;

public class TopButtonActivity extends BaseTemplateActivity{
	//variable  define
	private ArrayList<HashMap<String,Object>> listItem;
	/**
	 * Tab index at creation; used as the key under which this tab's button titles and ids are
	 * stored in glabalvar.
	 */
	private int currentchannel;
	
	//ui define
	public Button btn1;
	
	private ListView listView;
	private TextView sectionHeader;
	private String[] itemFields;
	private int[] itemObjects;
	
	/**
	 * Maps position keys "0", "1", ... to item ids; reloaded in onCreate and InitialButtonText,
	 * and dosomething opens the id under "0".
	 */
	public LinkedHashMap <String, String> top_listtogo; 
	public RelativeLayout navigationBar;
	public TextView navigationBarTitle;
	public GlabalVar glabalvar;
	private Handler mThreadHandler;
	private HandlerThread mThread;
	
	//set table ui 
	final int TableUIStateReflash = 1;
	/**
	 * Created with the constructing thread's looper, which for an activity field is the main
	 * thread, so refreshes posted from ShowImageLoop run where views may be touched. listView must
	 * hold a SimpleAdapter before a TableUIStateReflash message arrives, or the refresh throws.
	 */
	private Handler mUI_Handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case TableUIStateReflash:
					((SimpleAdapter)listView.getAdapter()).notifyDataSetChanged();						
					break;
			}
			super.handleMessage(msg);
	    }
	};
	
	/**
	 * True while a ShowImageLoop pass is queued or running; it keeps start from posting a second
	 * loop and tells a running pass whether to repost.
	 */
	private Boolean HandlerEnable = false;
	private Button[] button=new Button[3];
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("TopButtonActivity","ed_TopButtonActivity oncreate()");
		super.onCreate(savedInstanceState);
		// Read before any button work so InitialButtonText files titles under this tab's index.
		currentchannel = getTabActivity().getTabHost().getCurrentTab();
		listItem = new ArrayList<HashMap<String,Object>>();
		Log.i("TopButtonActivity","ed_oncreate()_top_listtogo:" + top_listtogo);
		top_listtogo = getItemList();
		glabalvar = (GlabalVar)getApplicationContext();
		glabalvar.IStbActivity = 1;
		loadView();
		Log.i("TopButtonActivity","ed_TopButtonActivity oncreate()_END");
	}
	
	public void loadView()
	{
		// Finds the list and the slogan view that setListItems and SectionSimpleAdapter later
		// fill; no adapter is attached here.
		setContentView(R.layout.tablelayout_list);
		listView =(ListView)findViewById(R.id.ListView01);

		
		//default each view 
		itemObjects = new int[]{R.id.table_ItemImage,R.id.table_ItemTitle,R.id.table_ItemSummary,R.id.table_indicator,R.id.table_Section};
		// Listed in the same order as itemObjects, since SimpleAdapter binds the key at index k to
		// the view id at index k.
		itemFields = new String[]{"ItemImage","ItemTitle","ItemSummary","LastImage","ItemGroup"};

		sectionHeader = (TextView)findViewById(R.id.table_slogan);

	}
	
	
	@Override
	public void initUI(Message msg)
	{
		super.initUI(msg);
		Log.i("TopButtonActivity","ed_topbutton_top_listtogo:"+top_listtogo);
		Log.i("TopButtonActivity","ed_topbutton_top_listtogo.get(0):"+top_listtogo.get("0"));
		// Buttons are looked up by the view ids 1 to 4 in the tab activity; if any id is absent,
		// findViewById returns null and setting the listener throws.
		for(int y=1;y<=4;y++){
			Button button = (Button)getTabActivity().findViewById(y);
			
			Log.i("TopButtonActivity", "ed_button "+ y +":" + button);
			button.setOnClickListener(topbuttonClickListener);
		}
		// runOnUiThread runs this at once when initUI is already on the main thread, so titles are
		// set before the click below; from another thread it is only queued.
		runOnUiThread(new Runnable() {
            public void run() {
            	InitialButtonText();
            }
        });
		int channel_topbutton=0;
		// A blank or non-numeric value leaves channel_topbutton at 0, which selects b1 just as 1
		// does; values above 4 click nothing. Example: "3" focuses b3 and runs its click listener.
		try{
			 channel_topbutton = Integer.parseInt(glabalvar.channel_topbutton);
		}catch(Exception ea){
			
		}
		switch(channel_topbutton){

		case 0:
		case 1:
			getTabActivity().b1.requestFocusFromTouch();
			getTabActivity().b1.performClick();
		break;
		case 2:
			getTabActivity().b2.requestFocusFromTouch();
			getTabActivity().b2.performClick();
		break;
		case 3:
			getTabActivity().b3.requestFocusFromTouch();
			getTabActivity().b3.performClick();
		break;
		case 4:
			getTabActivity().b4.requestFocusFromTouch();
			getTabActivity().b4.performClick();
		break;
		}
		// When this tab is the channel recorded in glabalvar, the stored button choice is cleared
		// after use, so a later initUI falls back to b1.
		if(Integer.toString(getTabActivity().getTabHost().getCurrentTab()).equals(glabalvar.channel)){
			glabalvar.channel_topbutton="";
		}
	}

	/**
	 * Idempotent: the thread and its handler are created once and reused. Must run before
	 * startShowImageHandler, which posts to mThreadHandler.
	 */
	public void setHandler()
	{
		if(mThread == null)
		{
			mThread = new HandlerThread("Download_Parse_XML");
			mThread.start();
		}
		if(mThreadHandler == null)
			mThreadHandler = new Handler(mThread.getLooper());
	}
	public void startShowImageHandler()
	{
		if(!HandlerEnable)
		{
			HandlerEnable = true;
			mThreadHandler.post(ShowImageLoop);
		}
	}
	/**
	 * Removing the callback drops a queued pass; a pass already running finishes, sees
	 * HandlerEnable false and does not repost.
	 */
	public void stopShowImageHandler()
	{
		if(HandlerEnable)
		{
			HandlerEnable = false;
			mThreadHandler.removeCallbacks(ShowImageLoop);
		}
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The loop's thread ends with the screen.
		if(mThread != null)
			mThread.quit();
	}
	// Replaces loading placeholders with downloaded icons and reposts itself until every item is resolved
	private Runnable ShowImageLoop = new Runnable(){
        public void run() {
        	int i;
        	String filepath;
        	// Runs on the worker thread from setHandler; the list itself is redrawn only through
        	// mUI_Handler.
        	FileManager fm = new FileManager(getApplicationContext());
        	String icon_tag = getResources().getString(R.string.XMLTag_Item_Icon);
        	// Counts rows already resolved when this pass began; rows resolved during the pass are
        	// counted on the next one, so the loop makes one more pass after the last icon
        	// settles. Example: three pending rows all found now give count 0 and a repost; the
        	// next pass counts 3 and stops.
        	int count = 0;
			for(i=0;i<listItem.size();i++)
			{
				// Only rows still holding the loading placeholder are checked; a Uri or table_null
				// never equals it, so resolved rows fall to the count branch.
				if(listItem.get(i).get("ItemImage").equals(R.drawable.table_load))
				{
					filepath = getItemListFilePathWithIndexAndField(i,icon_tag);
					
					if(fm.fileExistsAtPath(filepath))
					{
			        	try{
			        		File file = new File(filepath);
							Uri uri = Uri.fromFile(file);
							if(uri!=null){
								listItem.get(i).put("ItemImage", uri);
							}
			        	}
			        	catch(Exception e)
			        	{
			        		Log.e("Error", e.toString());
			        	}
						
					}
					else if(isDownloadFinish(icon_tag))
					{
						// Once the icon download has finished and the file is still missing, the
						// row gets the empty-icon drawable and stops being pending.
						listItem.get(i).put("ItemImage", R.drawable.table_null);
					}
				}
				else
				{
					count++;
				}
			}
			
			// Spaces passes one second apart; the sleep blocks only the worker thread.
			SystemClock.sleep(1000);
			
			Message message = new Message();      
	        message.what = TableUIStateReflash;      
	        mUI_Handler.sendMessage(message); 
			
			// Reposts until every row is resolved or stopShowImageHandler has run. A row whose icon
			// file is missing stays pending until isDownloadFinish reports the icon download as
			// done. An empty list stops after one pass, since 0 equals 0.
			if(HandlerEnable && count!=listItem.size())
				mThreadHandler.post(ShowImageLoop);
			else
				HandlerEnable = false;
        }
    };
    
    /**
     * Adds group headers to SimpleAdapter: the view Section_ID inside a row is shown only at the
     * first row of a group other than the top row, and the activity's slogan view shows the group
     * of the first visible row.
     */
    public class SectionSimpleAdapter extends SimpleAdapter
	{
		private HashMap<Integer, String> alphabetIndexer;
		private int Section_ID;
		private String Section_Tag;
		public SectionSimpleAdapter(Context context, List<? extends Map<String, ?>> data,int resource, String[] from, int[] to,String section_tag,int section_id) {
            super(context, data, resource, from, to);
            
            Section_Tag = section_tag;
            Section_ID = section_id;
            
            getSectionByData(data);
        }
		
		/**
		 * Records, for each distinct section value, the position of its first row. A null
		 * Section_Tag yields no sections; a null value counts as "". Example: groups A, A, B give
		 * {0: A, 2: B}. Built once, so headers mark group starts only when a group's rows are
		 * adjacent, as SortDataByGroup leaves them.
		 */
		private void getSectionByData(List<? extends Map<String, ?>> data)
		{
			int size = 0;
			if(Section_Tag!=null)
				size = data.size();
            alphabetIndexer = new HashMap<Integer, String>();
            
            HashMap<String, String> sectionIndexer = new HashMap<String, String>();
            for(int i = 0; i < size; i++) {
            	String section = (String) data.get(i).get(Section_Tag);
            	if(section==null)
            		section = "";
            	if (sectionIndexer.get(section) == null) {
            		sectionIndexer.put(section, ""+i);
            		alphabetIndexer.put(i, section);
                }
            } 
		}
		
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
			String section;
            View view = super.getView(position, convertView, parent);
            
            View headerView = view.findViewById(Section_ID);
			if (headerView != null) {
                // With one group or none, every row header stays hidden. Position 0 is skipped;
                // the slogan view shows the group of the first visible row instead.
                if(alphabetIndexer.size()>1)
                {
                	if (alphabetIndexer.get(position) == null||position == 0) {
                        headerView.setVisibility(View.GONE);
                    }else {
                        headerView.setVisibility(View.VISIBLE);
                    } 
                	
                	section = (String) ((Map) getItem(listView.getFirstVisiblePosition())).get(Section_Tag);
                	sectionHeader.setText(section);
                	sectionHeader.setVisibility(View.VISIBLE);
                }
                else
                {
                	headerView.setVisibility(View.GONE);
                }
            }
            
            return view;
        }
		
	};
	
	/**
	 * Stable grouping: groups keep the order of their first row and rows keep their order inside a
	 * group. Example: A1, B1, A2 becomes A1, A2, B1. A null group joins the "" group.
	 */
	public void SortDataByGroup()
	{
		ArrayList<HashMap<String,Object>> sortdata = new ArrayList<HashMap<String,Object>>();
		LinkedHashMap<String,ArrayList<HashMap<String,Object>>> groupDatas = new LinkedHashMap<String,ArrayList<HashMap<String,Object>>>();
		int i;
		for(i=0;i<listItem.size();i++)
		{
			HashMap<String,Object> data = listItem.get(i);
			String group_name = (String)data.get("ItemGroup");
			if(group_name==null)
				group_name="";
			ArrayList<HashMap<String,Object>> groupData = groupDatas.get(group_name);
			if(groupData==null)
			{
				groupData = new ArrayList<HashMap<String,Object>>();
				groupDatas.put(group_name, groupData);
			}
			groupData.add(data);
		}
		
		for(String group_name:groupDatas.keySet())
		{
			ArrayList<HashMap<String,Object>> groupData= groupDatas.get(group_name);
			if(groupData!=null)
			{
				for(i=0;i<groupData.size();i++)
				{
					HashMap<String,Object> data = groupData.get(i);
					if(data!=null)
						sortdata.add(data);
				}
			}
		}
		// The old list object is emptied and replaced, so anything still holding the previous
		// reference sees no rows; only references taken after this call see the sorted data.
		listItem.clear();
		listItem = sortdata;
	}
	
	public void setListItems()
	{
		String id_tag = getResources().getString(R.string.XMLTag_Item_ID);
		String name_tag = getResources().getString(R.string.XMLTag_Item_Name);
		String summary_tag = getResources().getString(R.string.XMLTag_Item_Summary);
		String slogan_tag = getResources().getString(R.string.XMLTag_Level_Slogan);
		String group_tag = getResources().getString(R.string.XMLTag_Item_Group);
		LinkedHashMap<String,String> item_level = getLevel();
    	String strSlogan = item_level.get(slogan_tag);
    	// A missing slogan hides the header; a present one sets the text but leaves visibility as
    	// it was.
    	if(strSlogan==null)
    	{
    		strSlogan="";
    		sectionHeader.setVisibility(View.GONE);
    	}
    	sectionHeader.setText(strSlogan);
	
		LinkedHashMap<String,String> item_list = getItemList();
		listItem.clear();
		// Reads keys "0" up to size-1, so the item list must be keyed by position as strings; any
		// other key yields a null id.
		for(int i=0;i<item_list.size();i++){
			 HashMap<String, Object> map = new HashMap<String, Object>();
			 String xid = item_list.get(""+i);
			 LinkedHashMap<String,String> item = getDataManager().getDataAttrItemByID(xid);
			 String title = item.get(name_tag);
			 String summary = item.get(summary_tag);
			 String group = item.get(group_tag);
		     if(title==null)
		      	 title = "";
			 if(summary==null)
			       summary = "";
			 if(group==null||group.equals(" "))
					group = "";
		     //set image and text here
		     map.put("ItemImage", R.drawable.table_load);
		     map.put("ItemTitle",title);
		     map.put("ItemSummary", summary);
		     map.put("LastImage", R.drawable.table_indicator);
		     map.put("ItemGroup", group);
		     // The id is stored under the XML id tag so itemClickListener can look it up by row.
		     map.put(id_tag, xid);
		     listItem.add(map);
		 }	
		
		SortDataByGroup();
		
	}
	
	
	
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> adapter, View view, int index,long arg3) 
		{
			String id_tag = getResources().getString(R.string.XMLTag_Item_ID);
			// index is used directly on listItem, so the rows shown must be listItem in its
			// current order.
			String xid = (String)listItem.get(index).get(id_tag);	
			Log.i("TopButtonActivity_selected", "ed_xid="+xid);
			ExecuteEndNodeAtID(xid);
			
		}
	};
	
	
    /**
     * Clears the four titles, then assigns item names from a freshly loaded item list to the
     * buttons, recording each name and id under the button number "1" to "4".
     */
    public void InitialButtonText(){
    	getTabActivity().b1.setText("");
		getTabActivity().b2.setText("");
		getTabActivity().b3.setText("");
		getTabActivity().b4.setText("");
		LinkedHashMap <String, String> tmptext = new LinkedHashMap<String,String>(); 
		LinkedHashMap <String, String> tmpbuttonid = new LinkedHashMap<String,String>();
		top_listtogo = getItemList();
        for(String key:top_listtogo.keySet())
        {
        	Log.i("TopButtonActivity","ed_getItem_on_tb:" + getItem(top_listtogo.get(key)));

        	// Each key tries b1 to b4 in turn and stops at the first whose blank-text test passes;
        	// that button's number keys the name and id.
        	if(getTabActivity().b1.getText()==""){
        		getTabActivity().b1.setText(getItem(top_listtogo.get(key)).get("name"));
        		tmptext.put("1",getItem(top_listtogo.get(key)).get("name"));
        		tmpbuttonid.put("1", getItem(top_listtogo.get(key)).get("id"));
        		continue;
        	}
        	if(getTabActivity().b2.getText()==""){
        		getTabActivity().b2.setText(getItem(top_listtogo.get(key)).get("name"));
        		tmptext.put("2",getItem(top_listtogo.get(key)).get("name"));
        		tmpbuttonid.put("2", getItem(top_listtogo.get(key)).get("id"));
        		continue;
        	}
        	if(getTabActivity().b3.getText()==""){
        		getTabActivity().b3.setText(getItem(top_listtogo.get(key)).get("name"));
        		tmptext.put("3",getItem(top_listtogo.get(key)).get("name"));
        		tmpbuttonid.put("3", getItem(top_listtogo.get(key)).get("id"));
        		continue;
        	}
        	if(getTabActivity().b4.getText()==""){
        		getTabActivity().b4.setText(getItem(top_listtogo.get(key)).get("name"));
        		tmptext.put("4",getItem(top_listtogo.get(key)).get("name"));
        		tmpbuttonid.put("4", getItem(top_listtogo.get(key)).get("id"));
        		continue;
        	}
        }
        // Only b3 and b4 are hidden when left without a title; b1 and b2 keep their visibility.
        if(getTabActivity().b3.getText().length()==0){
        	getTabActivity().b3.setVisibility(View.GONE);
        }else getTabActivity().b3.setVisibility(View.VISIBLE);
        if(getTabActivity().b4.getText().length()==0){
        	getTabActivity().b4.setVisibility(View.GONE);
        }else getTabActivity().b4.setVisibility(View.VISIBLE);
        Log.i("TopButtonActivity", "TBT_settopbuttontitle to:" + glabalvar.topbuttontitle);
        
        // Titles and ids are stored per tab under currentchannel as a string.
        glabalvar.topbuttontitle.put(Integer.toString(currentchannel), tmptext);
        glabalvar.topbuttontitleID.put(Integer.toString(currentchannel), tmpbuttonid);
        Log.i("TopButtonActivity","TBT_settopbuttontitle_ed:" + glabalvar.topbuttontitle);
        Log.i("TopButtonActivity","TBT_settopbuttontitle_ed:" + glabalvar.topbuttontitleID);

    }
	@Override
    public void onResume() {
        super.onResume();
  	  Log.i("Topbuttonactivity","ed_onResume()");

		for(int y=1;y<=4;y++){
			Button button = (Button)getTabActivity().findViewById(y);
			
			Log.i("TopButtonActivity", "ed_button "+ y +":" + button);
			button.setOnClickListener(topbuttonClickListener);
		}
    }
	
	  private Runnable setbuttontext = new Runnable()
	    {      
	        public void run() 
	        {
	    		InitialButtonText();
	        	
	        }
	    };

	  /**
	   * Refreshes titles, focuses b1 and opens the item under key "0" of the stored list; unlike a
	   * click on b1, it leaves button backgrounds unchanged.
	   */
	  public void dosomething(){
		  Log.i("Topbuttonactivity","ed_dosomething()");
		  	runOnUiThread(new Runnable() {
              public void run() {
              	InitialButtonText();
              }
          });
			getTabActivity().b1.requestFocusFromTouch();
			ExecuteEndNodeAtID(top_listtogo.get("0"));
		 
	  }
	/**
	 * Reloads the item list on each click; button id n highlights that button and opens the item
	 * under key n-1. Ids other than 1 to 4 do nothing.
	 */
	private View.OnClickListener topbuttonClickListener = new View.OnClickListener() 
	{	
		public void onClick(View v) 
		{
			LinkedHashMap <String, String> top_listtogo = getItemList();
			Log.i("TopbuttonActivity","onclick");
			switch(v.getId()){
			case 1:
				Log.i("TopButtonActivity","onclick_1");
				clicktopbuttoncolor(1);
				ExecuteEndNodeAtID(top_listtogo.get("0"));
				break;
			case 2:
				Log.i("TopButtonActivity","onclick_2");
				clicktopbuttoncolor(2);
				ExecuteEndNodeAtID(top_listtogo.get("1"));
				break;
			case 3:
				Log.i("TopButtonActivity","onclick_3");
				clicktopbuttoncolor(3);
				ExecuteEndNodeAtID(top_listtogo.get("2"));
				break;
			case 4:
				Log.i("TopButtonActivity","onclick_4");
				clicktopbuttoncolor(4);
				ExecuteEndNodeAtID(top_listtogo.get("3"));
				break;
			}
			
		}
		
	};	
	/**
	 * Resets all four backgrounds to the button style, then colors only the chosen one; a value
	 * outside 1 to 4 leaves all reset.
	 */
	public void clicktopbuttoncolor(int Switch){
		getTabActivity().b1.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonstyle));
		getTabActivity().b2.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonstyle));
		getTabActivity().b3.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonstyle));
		getTabActivity().b4.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonstyle));
		switch(Switch){
		case 1:
			getTabActivity().b1.setBackgroundResource(R.color.TopbuttonOnClickColor);
			break;
		case 2:
			getTabActivity().b2.setBackgroundResource(R.color.TopbuttonOnClickColor);
			break;
		case 3:
			getTabActivity().b3.setBackgroundResource(R.color.TopbuttonOnClickColor);
			break;
		case 4:
			getTabActivity().b4.setBackgroundResource(R.color.TopbuttonOnClickColor);
			break;
		}
		
	}
}

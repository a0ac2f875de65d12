/*
 * Shows a level's items as a sectioned list with one image per row, and fills the images in as
 * their files appear. setListItems builds one map per item, then SortDataByGroup reorders the rows
 * so each group is contiguous, and SectionSimpleAdapter binds them and marks where each group
 * starts. A background HandlerThread runs ShowImageLoop, which swaps each row's placeholder for a
 * file Uri or a fallback drawable. About once a second it asks mUI_Handler on the main thread to
 * redraw the list, until every row is resolved. The adapter, the loop and the click listener all
 * share listItem, so a row's position in it decides which item a click opens.
 */
package net.pelnolio.template.tabletemplate.template;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.pelnolio.project.iphotoday.R;
import net.pelnolio.source.FileManager;

import org.apache.commons.lang3.StringEscapeUtils;

public class TableXActivity extends BaseTemplateActivity {
	
	public int currentPosition;
	private Context							mContext;
	private GestureDetector detector;
	private ListView						listView;
	private TextView						sectionHeader;
	/**
	 * Row maps shown by the adapter, in grouped order after SortDataByGroup; each holds ItemImage,
	 * ItemTitle, ItemSummary, LastImage, ItemGroup, the item id under the id tag, and ItemIndex.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	private String[] itemFields;
	private int[] itemObjects;
	private TextView itemtitle;
    private TextView itemsummary;
    Bitmap newbmp;
    
	int	scrolledX1;
	int	scrolledX2;
	int	scrolledY1;
	int	scrolledY2;

	final int TableUIStateReflash 	= 1;
	
	private Scroller				mScroller = null;

	int curpos = 0;
	int repos = 0;
	int enabpos = 1;
	
	private HandlerThread 		mThread;
	private Handler				mThreadHandler;
	private Boolean				HandlerEnable = false;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.listItem = new ArrayList<HashMap<String, Object>>();
        loadView();
    }
    
    public void loadView() {
		getLevel();
    	this.setContentView(R.layout.tablexlayout_list);
		this.listView = (ListView) findViewById(R.id.ListView01);
		// Parallel to itemFields: SimpleAdapter binds the row value under each key to the view id
		// at the same index, so both arrays must keep the same order and length.
		this.itemObjects = new int[]{	R.id.table_ItemImage,
										R.id.tablex_ItemTitle,
										R.id.tablex_ItemSummary,
										R.id.table_indicator,
										R.id.table_Section
									};
	
		this.itemFields = new String[]{	"ItemImage",
									"ItemTitle",
									"ItemSummary",
									"LastImage",
									"ItemGroup"
									};
		// Until initUI runs, sectionHeader is the slogan view; setListItems writes the level
		// slogan into it before initUI points it at the table_Section view.
		this.sectionHeader = (TextView) findViewById(R.id.slogan);
    }
    
    
    @Override
    public void initUI(Message msg) {
        super.initUI(msg);
        setInfoButtonEnable(true, false);
        
        setListItems();
        // Reassigned only after setListItems has used the slogan view, so from here the adapter's
        // getView writes group names into this view.
        this.sectionHeader = (TextView)findViewById(R.id.table_Section);
	
	    listView.setOnItemClickListener(this.itemClickListener);
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){

			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
			}
		});
		
		
		// Built after setListItems because SortDataByGroup replaces the listItem object; an
		// adapter made earlier would hold the old, cleared list.
		SectionSimpleAdapter listItemAdapter = new SectionSimpleAdapter(    this,			//Contex
				listItem,		//Data
				R.layout.tablexlayout_list_items,   //List Items layout
				itemFields,		//Object Name
				itemObjects,	//Object Resource
				"ItemGroup",	//Section name
				R.id.table_Section);//Section Object Resource;
	
		listView.setAdapter(listItemAdapter);
		// The thread and its handler must exist before the loop is posted.
		setHandler();
		this.startShowImageHandler();
        // An immediate redraw, so rows appear before the loop's first one-second pass ends.
        Message uimsg		= new Message();
		uimsg.what			= TableUIStateReflash;
		mUI_Handler.sendMessage(uimsg);

		ProgressBar pb	= (ProgressBar)findViewById(R.id.table_loading);
		pb.setVisibility(View.INVISIBLE);
		currentPosition=	listView.getFirstVisiblePosition();

	}
	public void setHandler()
	{
		// The thread and its handler are each created only once, so repeated initUI calls reuse
		// them; posts to the handler run on that thread's looper.
		if(mThread == null) 
		{
			mThread = new HandlerThread("Download_Parse_XML");
			mThread.start();
		}
		if(mThreadHandler == null)
			mThreadHandler	= new Handler(mThread.getLooper());
	}
	
	public void startShowImageHandler()
	{
		// The flag keeps a second chain of the loop from being queued while one is already
		// running.
		if(!HandlerEnable)
		{
			HandlerEnable = true;
			mThreadHandler.post(ShowImageLoop);
		}
	}
	
	public void stopShowImageHandler()
	{
		if(HandlerEnable)
		{
			HandlerEnable = false;
			// Removes a queued run; a pass already running still finishes, and it then does not
			// repost because HandlerEnable is false.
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
	

	
	
	/**
	 * Makes each group contiguous: groups keep the order of their first row, and rows keep their
	 * order inside a group, because LinkedHashMap iterates in insertion order. Rows with groups A,
	 * B, A, null become A, A, B, then the empty-string group. The adapter's section labels depend
	 * on this.
	 */
	@SuppressWarnings("unchecked")
	public void SortDataByGroup()
	{
		ArrayList<HashMap<String, Object>> sortdata 	= new ArrayList<HashMap<String,Object>>();
		LinkedHashMap<String, ArrayList<HashMap<String, Object>>> groupDatas = new LinkedHashMap<String, ArrayList<HashMap<String,Object>>> ();
		
		int i=0;
		for (i=0;i<listItem.size();i++)
		{
			HashMap<String, Object> data	= listItem.get(i);
			String group_name				= (String)data.get("ItemGroup");
			if(group_name == null) group_name = "";
			
			ArrayList<HashMap<String, Object>> groupData	= groupDatas.get(group_name);
			if(groupData == null)
			{
				groupData	= new ArrayList<HashMap<String,Object>>();
				groupDatas.put(group_name, groupData);
			}
			groupData.add(data);
			
		}
		
		for(String group_name : groupDatas.keySet())
		{
			ArrayList<HashMap<String, Object>> groupData	= groupDatas.get(group_name);
			if(groupData != null)
			{
				for(i=0;i<groupData.size();i++)
				{
					HashMap<String, Object> data	= groupData.get(i);
					if(data != null)
						sortdata.add(data);
				}
			}
		}
		
		// Only the list object is replaced; the row maps themselves are reused.
		listItem.clear();
		listItem	= sortdata;
	}
	
	public void setListItems() {
		String id_tag = getResources().getString(R.string.XMLTag_Item_ID);
		String name_tag = getResources().getString(R.string.XMLTag_Item_Name);
		String summary_tag = getResources().getString(R.string.XMLTag_Item_Summary);
		String slogan_tag = getResources().getString(R.string.XMLTag_Level_Slogan);
		String group_tag = getResources().getString(R.string.XMLTag_Item_Group);
		String titlecolor_tag = getResources().getString(R.string.XMLTag_Level_Titlecolor);
		String detailcolor_tag = getResources().getString(R.string.XMLTag_Level_Detailcolor);

		LinkedHashMap<String, String> item_level = getLevel();
		String strSlogan = item_level.get(slogan_tag);
		String titlecolor= item_level.get(titlecolor_tag);
		String detailcolor= item_level.get(detailcolor_tag);
		// With no slogan, the header is hidden and set to an empty text.
		if (strSlogan == null) {
			strSlogan = "";
			this.sectionHeader.setVisibility(View.GONE);
		}
		this.sectionHeader.setText(strSlogan);

		// The item list is keyed by the decimal strings "0", "1", ..., so entry i is read with the
		// key "" + i.
		LinkedHashMap<String, String> item_list = getItemList();
		listItem.clear();

		DisplayMetrics dm = new DisplayMetrics(); 
     	getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		Resources resources = this.getResources();
        Drawable loadingpic = resources.getDrawable(R.drawable.table_load);
        Bitmap oldbmp = drawableToBitmap(loadingpic);
        // The height is 0.5625 of the screen width: a screen 1080 pixels wide gives 1080 x 607,
        // because the cast drops the .5.
        newbmp = Bitmap.createScaledBitmap(oldbmp, dm.widthPixels, (int) (dm.widthPixels*0.5625), true);
        oldbmp.recycle();
		
		
		for (int i = 0; i < item_list.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String xid = item_list.get("" + i);
			LinkedHashMap<String, String> item = this.getDataManager().getDataAttrItemByID(xid);
			String title = item.get(name_tag);
			String summary = item.get(summary_tag);
			summary = StringEscapeUtils.unescapeHtml4(summary);
		    
			String group = item.get(group_tag);
			if (title == null)
				title = "";
			if (summary == null)
				summary = "";
			// A group of a single space is treated as no group.
			if(group == null || " ".equals(group))
				group	= "";
			
						
			// Every row starts on the table_load id; ShowImageLoop treats exactly that value as
			// still pending.
			map.put("ItemImage", R.drawable.table_load);
			map.put("ItemTitle", title);
			map.put("ItemSummary", summary);
			map.put("LastImage", R.drawable.table_indicator);
			map.put("ItemGroup", group);
			map.put(id_tag, xid);
			// the row's key in the item list, since SortDataByGroup moves the row
			map.put("ItemIndex", i);
			listItem.add(map);
		}
		SortDataByGroup();
	}
	    	 
   /**
    * Resizes the row's image view to keep the picture's aspect ratio at the view's current width,
    * while SimpleAdapter binds the image itself. It works only after ShowImageLoop has stored a
    * Uri under ItemImage; while the value is still a drawable id, the cast throws
    * ClassCastException, which getView catches.
    */
   public void initalimageview(View vw,int position) throws FileNotFoundException, IOException
    {
		ContentResolver cr = getContentResolver();
		
		Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, (Uri)this.listItem.get(position).get("ItemImage"));

		DisplayMetrics dm = new DisplayMetrics(); 
     	getWindowManager().getDefaultDisplay().getMetrics(dm);
     
		ImageView imagevw = (ImageView) vw.findViewById(R.id.table_ItemImage);
		
	  	ViewGroup.LayoutParams para;
	     para = imagevw.getLayoutParams();
	     // A picture of 800 x 600 in a view 400 pixels wide gets a height of 600 * (400 / 800) =
	     // 300.
	     para.height = (int) (bitmap.getHeight()*((float)imagevw.getWidth()/bitmap.getWidth()));
	     imagevw.setLayoutParams(para);
    }
	
	

   /**
    * Draws a drawable at its intrinsic size into a new bitmap, using ARGB_8888 unless the drawable
    * reports itself opaque, in which case it uses the smaller RGB_565.
    */
   Bitmap drawableToBitmap(Drawable drawable) 
   {  
       Bitmap bitmap = Bitmap.createBitmap(  
                       drawable.getIntrinsicWidth(),   
                       drawable.getIntrinsicHeight(),  
                       drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888  
                                       : Bitmap.Config.RGB_565);  
       // the canvas is only used here to draw the drawable into the bitmap
       Canvas canvas = new Canvas(bitmap);   
       // area to draw
       drawable.setBounds(0,0, drawable.getIntrinsicWidth(),   
                       drawable.getIntrinsicHeight());  
       drawable.draw(canvas);  
       return bitmap;  
}
		
	public class SectionSimpleAdapter extends SimpleAdapter {
		private HashMap<Integer, String> alphabetIndexer;
		private String Section_Tag;
		private int Section_ID;

		@SuppressWarnings("unchecked")
		public SectionSimpleAdapter(Context context, List<? extends Map<String, ?>> data,   
	            int resource, String[] from, int[] to, String section_tag, int section_id) {


			super(context, data, resource, from, to);
			
			
			
			mContext = context;
			mScroller = new Scroller(mContext);
			
			Section_Tag				= section_tag;
			Section_ID				= section_id;
			this.getSectionByData(data);
		}

		
		@SuppressWarnings("unchecked")
		private void getSectionByData(List<? extends Map<String, ?>> data) {
			int size = 0;
			if(Section_Tag != null)
				size = data.size();
			alphabetIndexer = new HashMap<Integer, String>();
			HashMap<String, String> sectionIndexer = new HashMap<String, String>();
			for (int i = 0; i < size; i++) {
				String section = (String) data.get(i).get(Section_Tag);
				if(section == null)
					section = "";
				if (sectionIndexer.get(section) == null) {
					sectionIndexer.put(section, i + "");
					alphabetIndexer.put(i, section);
				}
			}
		}

		@SuppressWarnings("unchecked")
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			View sectionView = view.findViewById(Section_ID);
			if (sectionView != null) {
				// With one group or none, every row's label is hidden.
				if (alphabetIndexer.size() > 1) {
					// The label on row 0 stays hidden, because sectionHeader already shows the top
					// group's name.
					if (alphabetIndexer.get(position) != null && position != 0 ) {
						sectionView.setVisibility(View.VISIBLE);
					} else {
						sectionView.setVisibility(View.GONE);
					}
					// The header follows the group of the first visible row and is refreshed each
					// time a row is bound during scrolling.
					String	section = (String) ((Map<String, Object>) getItem(listView.getFirstVisiblePosition())).get(Section_Tag);
					sectionHeader.setText(section);
					sectionHeader.setVisibility(View.VISIBLE);
				} else {
					sectionView.setVisibility(View.GONE);
				}
			}
			
   // For rows still on a drawable id, resizing fails and only prints the error; it is tried again
   // when a later redraw rebinds the row.
   try {
	initalimageview(view,position);
} catch (FileNotFoundException e) {
	e.printStackTrace();
} catch (IOException e) {
	e.printStackTrace();
} catch (ClassCastException e)
{
	e.printStackTrace();
}
			
			return view;
		}
	}
	
    /**
     * Each run makes one pass over all rows on the background thread and reposts itself until
     * every row has a final image.
     */
    private Runnable ShowImageLoop	= new Runnable()
    {
	    	 @Override
	     public void run() {  
	        int count		= 0;  
	      
	        
	        
		FileManager fm	= new FileManager(getApplicationContext());
        	String icon_tag = getResources().getString(R.string.XMLTag_Item_Icon);
    		for(int i=0;i<listItem.size();i++)
    		{
    			// count collects only rows that were resolved before this pass, so a row resolved
    			// now is counted on the next pass, and the loop ends one pass after the last
    			// change.
    			if((listItem.get(i).get("ItemImage")).equals(R.drawable.table_load))
    			{
    				// ItemIndex is used instead of i because sorting moved the row away from its
    				// key in the item list.
    				String filepath = getItemListFilePathWithIndexAndField((Integer) listItem.get(i).get("ItemIndex"),icon_tag);//file_path
    				
					if(fm.fileExistsAtPath(filepath))
					{
						try
						{
				          	File file	= new File(filepath);
				          	Uri uri 	= Uri.fromFile( file );
				          	
				          	if(uri !=null)
					          	listItem.get(i).put("ItemImage", uri);
						}
						catch(Exception e)
						{
							Log.e("Error", e.toString());
						}
					}
					else
					{
						// A missing file counts as final only once the icon download has finished;
						// until then the row stays pending and is checked again on the next pass.
						if(isDownloadFinish(icon_tag))
							listItem.get(i).put("ItemImage", R.drawable.table_null);
					}
    			}
    			else
    			{
    				count++;
    			}
    		}
    		
    		// Keeps passes and redraws about one second apart.
    		SystemClock.sleep(1000);
            Message message	= new Message();
    		message.what	= TableUIStateReflash;
            mUI_Handler.sendMessage(message);
            // With listItem empty, count equals size (0 == 0) and the loop stops after one pass. It
            // stops too once stopShowImageHandler has run.
            if(HandlerEnable && count	!=	listItem.size())
            	mThreadHandler.post(ShowImageLoop);
            else
            	HandlerEnable = false;
	     }  
	};
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and can touch the
	 * list view on behalf of the background loop.
	 */
	@SuppressLint("HandlerLeak") 
	private Handler mUI_Handler = new Handler(){
		 @Override
	     public void handleMessage(Message msg) {   
			 switch(msg.what)
			 {
			 case TableUIStateReflash:
				 ((SimpleAdapter)listView.getAdapter()).notifyDataSetChanged();
				 break;
			 }
	         super.handleMessage(msg);   
	     }
	};
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0,// The AdapterView where the click happened   
                View arg1,// The view within the AdapterView that was clicked   
                int index,// The position of the view in the adapter   
                long arg3// The row id of the item that was clicked   
		) {

			String id_tag = getResources().getString(R.string.XMLTag_Item_ID);
			// The click position indexes listItem directly, which holds because the adapter was
			// built on this same sorted list.
			String xid = (String) listItem.get(index).get(id_tag);
			ExecuteEndNodeAtID(xid);
			
		}
	};
}

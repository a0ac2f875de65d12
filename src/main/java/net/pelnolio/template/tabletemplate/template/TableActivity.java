/*
 * Lists the current level's items as rows grouped under section headers and fills in each row's
 * icon once its file appears. onCreate sets the layout and the field-to-view mapping. initUI reads
 * the level's slogan and items into listItem, sorts them by group, attaches a SectionSimpleAdapter
 * and starts a polling loop on a background HandlerThread. The loop updates listItem rows in place
 * and has the UI-thread handler refresh the list after each pass. Tapping a row runs the item
 * whose ID is stored in that row.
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

public class TableActivity extends BaseTemplateActivity 
{

	/**
	 * itemFields and itemObjects pair up by position: each row map key is drawn into the view with
	 * the id at the same index, so both arrays must keep the same length and order.
	 */
	private String[] itemFields;
    private int[] itemObjects;
    private ArrayList<HashMap<String, Object>> listItem;
    private ListView listView;
    private HandlerThread mThread;
    private Handler mThreadHandler;
	/**
	 * Message code for a list refresh, sent by initUI and by each pass of ShowImageLoop.
	 */
	final int TableUIStateReflash = 1 ;
	private TextView sectionHeader;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		listItem = new ArrayList<HashMap<String, Object>>();
		loadView();
	}
	
	
	
	public void loadView()
	{
		setContentView(R.layout.tablelayout_list);
		listView 	= (ListView) findViewById(R.id.ListView01);
		itemObjects 	= new int[]{R.id.table_ItemImage,R.id.table_ItemTitle,R.id.table_ItemSummary,R.id.table_indicator,R.id.table_Section};
        itemFields 		= new String[]{"ItemImage","ItemTitle","ItemSummary","LastImage","ItemGroup"};
        sectionHeader 	= (TextView)findViewById(R.id.table_slogan);
        
	}
	@Override
	public void initUI( Message msg )
	{
		super.initUI(msg);
		setInfoButtonEnable(true,false);
		setListItems();
		// From here sectionHeader refers to the view with id table_Section; setListItems above
		// wrote the slogan into the table_slogan view.
		sectionHeader = (TextView)findViewById(R.id.table_Section);
		listView.setOnItemClickListener( itemClickListener );
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            }
		});
		
		SectionSimpleAdapter listItemAdapter;
		// Built after setListItems because the adapter keeps the list it is given and computes its
		// sections only once, here. SortDataByGroup replaces listItem, so an adapter made earlier
		// would hold the old list.
		listItemAdapter = new SectionSimpleAdapter(
		        this,
		        listItem,//Sourcedata
		        R.layout.tablelayout_list_items,//ListItemLayout
		        itemFields,//storefieldarray
		        itemObjects,//actualobjectarray
		        "ItemGroup",
		        R.id.table_Section
		 );
		
		listView.setAdapter(listItemAdapter);
		// The background thread must exist before the loop is posted to its handler.
		setHandler();
		startShowImageHandler();
		Message uimsg = new Message();
		uimsg.what = TableUIStateReflash;
		mUI_Handler.sendMessage( uimsg );
		ProgressBar pb = (ProgressBar) findViewById(R.id.table_loading);
		pb.setVisibility(View.INVISIBLE);
		
	}
	/**
	 * Created with the activity on the main thread, so refreshes sent from the background loop are
	 * handled on the UI thread.
	 */
	private Handler mUI_Handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
				case TableUIStateReflash:
					((SimpleAdapter)listView.getAdapter()).notifyDataSetChanged();
					break ;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * True while ShowImageLoop is posted or running; it stops the loop from being started twice
	 * and lets stopShowImageHandler end it.
	 */
	private Boolean HandlerEnable = false;
	public void setHandler()
	{
		if ( mThread == null )
		{
			
			mThread = new HandlerThread("Download_Parse_XML");
			mThread.start();
			
		}
		if ( mThreadHandler == null )
		{
			// getLooper waits until the started thread has its looper, so this handler runs posted
			// work on that thread.
			mThreadHandler = new Handler(mThread.getLooper());
		}
	}
	
	public void startShowImageHandler()
	{
		
		if (!HandlerEnable)
		{
			HandlerEnable = true ;
			mThreadHandler.post( ShowImageLoop );
		}
	}
	public void stopShowImageHandler()
	{
		if ( HandlerEnable )
		{
			HandlerEnable = false ;
			// Removes only a pending post; a pass already running finishes, then sees the flag off
			// and does not post again.
			mThreadHandler.removeCallbacks(ShowImageLoop);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The loop's thread ends with the screen.
		if ( mThread != null )
			mThread.quit();
	}
	
	 private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() 
	 {
        public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) 
        {
            String id_tag = getResources().getString( R.string.XMLTag_Item_ID );
            // index is the row's position after sorting; the ID is read from that row's own map,
            // so it matches the tapped row.
            String xid = (String)listItem.get( index ).get( id_tag );
            ExecuteEndNodeAtID( xid );       
     
		}
		
	};
	
	/**
	 * Groups rows by ItemGroup, keeping groups in the order their first row appears and rows in
	 * their original order within a group, e.g. A, B, A, none becomes A, A, B, none. A null group
	 * joins the empty group.
	 */
	public void SortDataByGroup()
	{
		ArrayList<HashMap<String, Object>> sortdata = new  ArrayList<HashMap<String, Object>>();
		
		LinkedHashMap<String , ArrayList<HashMap<String, Object>>> groupDatas = new LinkedHashMap<String , ArrayList<HashMap<String, Object>>>();
		
		for ( int i = 0; i < listItem.size() ; i++)
		{
			HashMap<String, Object> data = listItem.get(i);
			String group_name = (String) data.get("ItemGroup");


			
			if ( group_name == null ) group_name = "";
			
			ArrayList<HashMap<String, Object>> groupData = groupDatas.get( group_name );
			if ( groupData == null )
			{
				groupData = new ArrayList<HashMap<String, Object>>();
				groupDatas.put( group_name , groupData);
			}
			groupData.add(data);
			
			
		}
		
		for( String group_name :groupDatas.keySet() )
		{
			ArrayList<HashMap<String, Object>> groupData = groupDatas.get( group_name );
			if ( groupData == null ) 
				continue;
			for ( int i = 0;i < groupData.size() ; i++)
			{
				HashMap<String, Object> data = groupData.get( i );
				
				
				if (data != null) sortdata.add( data );
			}
			
			
			
		}
		
		// The old list is emptied before being replaced, so anything still holding the old
		// reference sees an empty list.
		listItem.clear();
		listItem = sortdata;
		
	}
	
	
	public void setListItems() 
	{
			String id_tag 		= getResources().getString( R.string.XMLTag_Item_ID );
	        String name_tag 	= getResources().getString( R.string.XMLTag_Item_Name );
	        String summary_tag 	= getResources().getString( R.string.XMLTag_Item_Summary);
	        String slogan_tag 	= getResources().getString( R.string.XMLTag_Level_Slogan);
	        String group_tag 	= getResources().getString( R.string.XMLTag_Item_Group);
	        
	        
	        LinkedHashMap<String,String> item_level 	= getLevel();
	       
	        
	        
	        // A level without a slogan hides the header view; an empty slogan is still written to
	        // it.
	        String strSlogan = item_level.get( slogan_tag );
	        if ( strSlogan == null ) 
	        {
	        	 strSlogan = "";
	        	 sectionHeader.setVisibility(View.GONE);
	        }
	        sectionHeader.setText( strSlogan );
	        	
	        
	        LinkedHashMap<String, String> item_list = getItemList();
	        listItem.clear();
	        // Item list keys are read as the strings "0", "1" and so on, up to the map's size.
	        for( int i=0;i<item_list.size();i++)
	        {
	        	
	           HashMap<String, Object> map = new HashMap<String, Object>();
	           String xid = item_list.get( i + "" );
	           LinkedHashMap<String,String> item = getDataManager().getDataAttrItemByID( xid );
	           
	           
	           String title 	= item.get( name_tag );
	           String summary 	= item.get( summary_tag );
	           
		       // Decodes entities, e.g. "&amp;" to "&". A null summary stays null and becomes ""
		       // below.
		       summary = StringEscapeUtils.unescapeHtml4(summary);
	           
	           String group = item.get( group_tag );
	           if ( title == null ) title = "";
	           if ( summary == null ) summary = "";
	           // A single-space group counts as no group.
	           if ( group == null || " ".equals(group)) group = "";
	           
	           
	           
	           // Every row starts with the loading image; ShowImageLoop polls only rows still
	           // holding it.
	           map.put("ItemImage",R.drawable.table_load);
	           map.put("ItemTitle",title);
	           map.put("ItemSummary",summary);
	           map.put("LastImage",R.drawable.table_indicator);
	           map.put("ItemGroup",group);
	           map.put( id_tag, xid);
	           // the row's key in the item list, since SortDataByGroup moves the row
	           map.put( "ItemIndex", i );
	           listItem.add(map);
	        }
	       
	       SortDataByGroup();
	    }
	
	// Polls for downloaded icons and re-posts itself until every row has an image
	private Runnable ShowImageLoop = new Runnable()
	{
		public void run()
		{
			FileManager fm = new FileManager( getApplicationContext() );
			String icon_tag = getResources().getString( R.string.XMLTag_Item_Icon );
			
			// Counts rows already resolved when this pass starts, so the loop ends one pass after
			// the last image is set; e.g. with 3 rows all resolved in pass one, count is 0, then 3
			// in pass two, which stops.
			int count = 0 ;
			for ( int i = 0; i < listItem.size() ; i++ )
			{
				if ( listItem.get( i ).get( "ItemImage").equals( R.drawable.table_load ) )
				{
					String filepath = getItemListFilePathWithIndexAndField( (Integer) listItem.get( i ).get( "ItemIndex" ) , icon_tag);
					
					if ( fm.fileExistsAtPath( filepath ))
					{
						try{
							File file = new File( filepath );
							
								Uri uri = Uri.fromFile( file );
							
							if ( uri!=null ) listItem.get( i ).put("ItemImage", uri );
						}
						catch( Exception e ){
							Log.e("Error", e.toString() );
						}
					}
					else
					{
						// Once the icon download is finished, a row with no file gets the empty
						// image, so it is no longer polled.
						if ( isDownloadFinish( icon_tag ) )
						{
							listItem.get( i ).put("ItemImage",R.drawable.table_null );
						}
					}
					
				}
				else
				{
					count++;
				}
			}
			// Passes run one second apart on the background thread, and a UI refresh follows each
			// pass.
			SystemClock.sleep( 1000 );
			Message msg = new Message();
			msg.what = TableUIStateReflash ;
			mUI_Handler.sendMessage( msg );
			
			// It stops too once stopShowImageHandler has run.
			if ( HandlerEnable && count != listItem.size() )
				mThreadHandler.post( ShowImageLoop );
			else
				HandlerEnable = false ;
		}
	};
	
	public class SectionSimpleAdapter extends SimpleAdapter
	{

		/**
		 * Maps the position of each section's first row to its section name, e.g. groups A, A, B
		 * give {0: A, 2: B}.
		 */
		private HashMap<Integer,String> alphabetIndexer;
	
		
		private int Section_ID ;
		private String Section_Tag;
		
		public SectionSimpleAdapter( Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, String section_tag, int section_id)
		{
			super(context, data, resource, from, to);
			Section_Tag = section_tag;
			Section_ID = section_id;
			getSectionByData( data ); 
		}
		
		
		private void getSectionByData( List<? extends Map<String, ?>> data )
		{
			int size = 0 ;
			// With no section tag, no sections are recorded and every header stays hidden.
			if ( Section_Tag != null ) size =  data.size();
			
			alphabetIndexer = new HashMap<Integer,String>();
			HashMap<String,String> sectionIndexer = new HashMap<String,String>();
			for ( int i = 0; i < size; i++ )
			{

				String section = (String) data.get(i).get( Section_Tag );
				if ( section == null ) section = "";
				
				if (sectionIndexer.get(section) == null)
				{
					sectionIndexer.put(section, i+"");
					alphabetIndexer.put(i, section);
				}
			}
			
			
		}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			
			View view = super.getView( position, convertView ,parent );
			View headerView = view.findViewById( Section_ID );
			if ( headerView != null )
			{
				if ( alphabetIndexer.size() > 1 )
				{
					// A header is shown only at the first row of a section, never at position 0,
					// and only when there are at least two sections.
					if ( (alphabetIndexer.get(position) != null) && ( position != 0 ) )
						headerView.setVisibility( View.VISIBLE );
					else
						headerView.setVisibility( View.GONE );
					
					// The top header shows the section of the first visible row, so it is reset
					// each time a row is drawn.
					Map<String, ?> data = (Map<String, ?>)getItem( listView.getFirstVisiblePosition() );
					String section = (String) data.get( Section_Tag );
					
					sectionHeader.setText(section);
					sectionHeader.setVisibility( View.VISIBLE );
				}
				else
				{
					headerView.setVisibility( View.GONE );
				}
				
				
			}
			return view;
		}
	}
}

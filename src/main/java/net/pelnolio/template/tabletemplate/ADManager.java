/*
 * Holds ad entries in a static, process-wide map keyed by ad group id, where each group is an
 * ordered map from item id to that item's attribute values. Groups are filled from an XML document
 * by parseXMLDocumentToDatas or from a JSON file by readDataByID, and written out by saveDataByID
 * through FileManager. The getters pick an item by its position in insertion order and read one
 * attribute, whose key comes from a string resource. Because the map and the Google Analytics
 * tracker are static, every instance shares them. Each construction starts a new tracker session,
 * which setGoogleAnalyticsWithIDAndIndex then reports page views to.
 */
package net.pelnolio.template.tabletemplate;

import android.content.Context;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

import net.pelnolio.project.iphotoday.R;
import net.pelnolio.source.FileManager;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ADManager {
	
	/**
	 * Used for every resource lookup: XML tag names, the attribute list, save paths, analytics
	 * headers and log text.
	 */
	private Context context;
	private static GoogleAnalyticsTracker googleAnalyticsTracker;
	
	/**
	 * Three levels: group id to item id to attribute name to value. Insertion order is what the
	 * index-based lookups rely on.
	 */
	private static LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>> adDatas = new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>>();
	
	public ADManager(Context ctx) {
		context = ctx;
		
		//Google Analytics init.
		String googleAnalyticsAccountID = ctx.getResources().getString(R.string.GoogleAnalyticsAccountID);
		googleAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
		// Runs on every construction, so the most recent instance's context and account string
		// drive the shared session.
		googleAnalyticsTracker.startNewSession(googleAnalyticsAccountID, 10, ctx);
	}
	
	// return data by ID
	//--------------------------------------------------------------------------
	public LinkedHashMap<String, LinkedHashMap<String, String>> getDatasByID(String adid) {
		// Get-or-create: an unknown adid gets an empty group inserted, so even a read adds a key
		// and raises getLength. A null adid logs and returns null without inserting anything.
		LinkedHashMap<String, LinkedHashMap<String, String>> datas = null;
		
		if (adid != null) {
			datas = adDatas.get(adid);		
			if (datas == null) {
				datas = new LinkedHashMap<String, LinkedHashMap<String, String>>();
				adDatas.put(adid, datas);
			}
		}
		else {
			Log.e(context.getResources().getString(R.string.Error_Tag), context.getResources().getString(R.string.Error_PutDataError));
		}
		
		return datas;
	}	
	
	// return data list by AdId and Index
	//--------------------------------------------------------------------------
	public LinkedHashMap<String, String> getDataByIDAndIndex(String adid, int index) {
		// Goes through getDatasByID, so an unknown adid is registered as an empty group and the
		// call returns null.
		LinkedHashMap<String, LinkedHashMap<String, String>> datas = getDatasByID(adid);
		LinkedHashMap<String, String> map = null;
		if (datas == null) return map;
		
		Set<String> keylist = datas.keySet();
		// An index past the end gives null, while a negative index throws. With items added as x,
		// y, z, index 1 yields y's attributes.
		if (index < keylist.size()) {
			// The key set is copied to an array on each call, so the cost grows with group size.
			Object[] idlist = keylist.toArray();
			String index_id = (String)idlist[index];
			map = datas.get(index_id);
		}
		return map;
	}
	
	// return case attribute by AdId and Index
	//--------------------------------------------------------------------------
	public String getDataAttrCaseByIDAndIndex(String adid, int index) {
		LinkedHashMap<String, String> data = getDataByIDAndIndex(adid, index);
		String value = null;
		// Null when the item is missing. An attribute the XML node lacked reads as an empty
		// string, and a key not listed in the XMLTagAttr_AD array is never stored, so it reads as
		// null; the other attribute getters behave the same way.
		if (data != null) {
			String tag_case = context.getResources().getString(R.string.XMLTag_AD_Case);
			value = data.get(tag_case);
		}
		return value;
	}	

	// return ID attribute by AdId and Index
	//--------------------------------------------------------------------------
	public String getDataAttrIDByIDAndIndex(String adid, int index) {
		LinkedHashMap<String, String> data = getDataByIDAndIndex(adid, index);
		String value = null;
		if (data != null) {
			String tag_id = context.getResources().getString(R.string.XMLTag_AD_ID);
			value = data.get(tag_id);
		}
		return value;
	}		
	
	// return date string by AdId and Index
	//--------------------------------------------------------------------------
	public String getDataAttrDateStringByIDAndIndex(String adid, int index) {
		LinkedHashMap<String, String> data = getDataByIDAndIndex(adid, index);
		String value = null;
		if (data != null) {
			String tag_date = context.getResources().getString(R.string.XMLTag_AD_Date);
			value = data.get(tag_date);
		}
		return value;
	}	
		
	// return length of data array
	//--------------------------------------------------------------------------
	public int getLength() {
		// Counts groups, including empty ones created by lookups, not items.
		return adDatas.size();
	}
		
	// return length of data array by AdId
	//--------------------------------------------------------------------------
	public int getDataLengthByID(String adid) {
		LinkedHashMap<String, LinkedHashMap<String, String>> data = getDatasByID(adid);
		// A null adid gives 0, and an unknown one is created empty and also gives 0.
		return (data != null) ? data.size() : 0;
	}	
	
	// return Date by AdId and Index
	//--------------------------------------------------------------------------
	public Date getDataDateByID(String adid, int index) {
		String str_date = getDataAttrDateStringByIDAndIndex(adid, index);
		Date date = null;
		if (str_date != null) {
			try {
				// Parsed in the device's default time zone. An unparsable or empty value, which is
				// what a missing attribute yields, logs and returns null.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				date = sdf.parse(str_date);
			}
			catch (Exception e) {
				String error_tag = context.getResources().getString(R.string.Error_Tag);
				String error_msg = context.getResources().getString(R.string.Error_ParseStringToDate);
				Log.e(error_tag, error_msg);
			}	
		}
		return date;
	}		
	
	// return Icon URL string by AdId and Index
	//--------------------------------------------------------------------------
	public String getDataAttrIconByIDAndIndex(String adid, int index) {
		LinkedHashMap<String, String> data = getDataByIDAndIndex(adid, index);
		String value = null;
		if (data != null) {
			String tag_icon = context.getResources().getString(R.string.XMLTag_AD_Icon);
			value = data.get(tag_icon);
		}
		return value;
	}	
	
	// return Duration string by AdId and Index
	//--------------------------------------------------------------------------
	public String getDataAttrDurationStringByIDAndIndex(String adid, int index) {
		LinkedHashMap<String, String> data = getDataByIDAndIndex(adid, index);
		String value = null;
		if (data != null) {
			String tag_duration = context.getResources().getString(R.string.XMLTag_AD_Duration);
			value = data.get(tag_duration);
		}
		return value;
	}	
	
	// return Duration value by AdId and Index
	//--------------------------------------------------------------------------
	public int getDataAttrDurationByIDAndIndex(String adid, int index) {
		String str_duration = getDataAttrDurationStringByIDAndIndex(adid, index);
		int value = 0;
		// Null or empty gives 0. Any other non-numeric text makes Integer.valueOf throw
		// NumberFormatException to the caller.
		if (str_duration != null && !str_duration.equals("")) value = Integer.valueOf(str_duration);
		return value;
	}		
	
	// load from xml document
	//--------------------------------------------------------------------------
	public void parseXMLDocumentToDatas(Document doc, String adid) {
		try {	
			//remove old ad datas by id
			adDatas.remove(adid);
			
			//collect ad nodes
			String ad_tag = context.getResources().getString(R.string.XMLTag_AD);
			NodeList nodelist = doc.getElementsByTagName(ad_tag);
			// Called after the removal, so this yields a fresh empty group. A document with no ad
			// nodes still leaves the id present but empty, and only DOMException is caught around
			// the whole load.
			LinkedHashMap<String, LinkedHashMap<String, String>> adData = getDatasByID(adid);
			if (nodelist != null) {
				String ad_tag_id = context.getResources().getString(R.string.XMLTag_AD_ID);
				String[] ad_attrs = context.getResources().getStringArray(R.array.XMLTagAttr_AD);
					
				for(int i = 0; i < nodelist.getLength(); i++) {
					Node node = nodelist.item(i);
					NamedNodeMap node_attr = node.getAttributes();
					
					// Nodes without the id attribute, or with an empty one, are skipped.
					Node id_node = node_attr.getNamedItem(ad_tag_id);
					if (id_node != null) {
						String ad_id = id_node.getNodeValue();
						if (!ad_id.equals("")) {
							Log.i("ADManager", "=========== ad_id = " + ad_id);
						
							LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
							// Every attribute named in the resource array is stored, a missing one
							// as an empty string, so all items share one key set. The id appears
							// among the values only if the array lists it.
							for(String ad_attr: ad_attrs) {
								Node value_node = node_attr.getNamedItem(ad_attr);
									if (value_node != null) data.put(ad_attr, value_node.getNodeValue());
									else data.put(ad_attr, "");
							}
							
							// A repeated id replaces the earlier node's values but keeps its first
							// position, because LinkedHashMap keeps the original insertion order
							// for an existing key.
							adData.put(ad_id, data);
						}
					}
				}
			}		
		}
		catch (DOMException e) {
			Log.e("DOMException", e.toString());
		}	
	}		
		
	// saving ad data by id
	//--------------------------------------------------------------------------
	public void saveDataByID(String adid) {
		String datapath = context.getResources().getString(R.string.BaseDataSavePath);
		String adpath = context.getResources().getString(R.string.ADSavePath);
		FileManager fm = new FileManager(context);
		
		// TypeAppPathData points at external storage when a card is mounted, so a save made with
		// the card in and a read made without it look in different places.
		String filepath = fm.getAppPath(FileManager.TypeAppPath.TypeAppPathData) + "/" + datapath + "/" + adpath;
		// Creates ADSavePath together with any missing ancestors.
		if (!fm.fileExistsAtPath(filepath)) fm.createDirectoryAtPath(filepath, true);
		
		String file = filepath + "/" + adid;
		// Writes the group to a file named by adid. An adid never loaded serializes as the JSON
		// text null.
		fm.writeToJsonFile(adDatas.get(adid), file);
	}	
	
	// reading ad data by id from saved file
	//--------------------------------------------------------------------------
	public void readDataByID(String adid) {
		String datapath = context.getResources().getString(R.string.BaseDataSavePath) + "/" + context.getResources().getString(R.string.ADSavePath);
		FileManager fm = new FileManager(context);
		
		// Builds the same layout as saveDataByID in one string. A missing file leaves the
		// in-memory group untouched.
		String filepath = fm.getAppPath(FileManager.TypeAppPath.TypeAppPathData) + "/" + datapath + "/" + adid;
		if (fm.fileExistsAtPath(filepath)) { 
			// The anonymous subclass captures the full nested type for Gson, so the maps come back
			// as ordered LinkedHashMaps.
			TypeToken<LinkedHashMap<String, LinkedHashMap<String, String>>> idToken = new TypeToken<LinkedHashMap<String, LinkedHashMap<String, String>>>(){};
			LinkedHashMap<String, LinkedHashMap<String, String>> save_data = (LinkedHashMap<String, LinkedHashMap<String, String>>)fm.ObjectWithContentsOfJsonFile(idToken, filepath);
			
			// A failed read returns null, which is stored here. The next getDatasByID call then
			// replaces it with an empty group.
			adDatas.put(adid, save_data);
		}		
	}
	
	// set google analytics with adid and index
	//--------------------------------------------------------------------------
	public void setGoogleAnalyticsWithIDAndIndex(String adid, int index) {
		String item_id = getDataAttrIDByIDAndIndex(adid, index);
		String item_case = getDataAttrCaseByIDAndIndex(adid, index);
		
		// Both values must exist. Empty strings still pass, giving segments such as //7.
		if (item_id != null && item_case != null){
			String GoogleAnalyticsPageHeader = context.getResources().getString(R.string.GoogleAnalyticsPageHeader);
			String GoogleAnalyticsADPageHeader = context.getResources().getString(R.string.GoogleAnalyticsADPageHeader);
			
			// With case banner and id 7, the path is the two header strings followed by /banner/7.
			String googlePath = GoogleAnalyticsPageHeader + GoogleAnalyticsADPageHeader + "/" + item_case + "/" + item_id;
			googleAnalyticsTracker.trackPageView(googlePath);
		}
	}	
}

/*
 * Keeps an in-memory cache of feed data keyed by id. Each id maps to three sections named by
 * string resources: level attributes, item attributes and an ordered item list. parseXMLToData
 * downloads an XML feed, fills the parent's sections, creates a child entry for each listed item
 * and flags which children need refreshing by comparing dates. parseXMLToDataFromIDSource and
 * parseXMLToDataFromItemlistIndex then descend into a child's own source URL. saveDatasByID and
 * readDatasByID persist a parent and its listed children as JSON files. The cache and tracker are
 * static and shared by all instances, while each instance keeps its own Context.
 */
package net.pelnolio.template.tabletemplate;

import android.content.Context;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.pelnolio.project.iphotoday.R;
import net.pelnolio.source.FileManager;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DataManager {
	
	/**
	 * Shared by every instance and laid out as id, then section tag, then attribute name, then
	 * value; the 100 only sets the initial table size.
	 */
	private static LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>> datas = new LinkedHashMap<String, LinkedHashMap<String,LinkedHashMap<String,String>>>(100);
	private Context context;
	/**
	 * Static, so every instance reports through one tracker, and each constructor call starts a
	 * new session on it.
	 */
	private static GoogleAnalyticsTracker googleAnalyticsTracker;
	/**
	 * Set to 1 only while parseXMLToDataFromIDSource holds the class lock, and reset to 0 in its
	 * finally block; it is public so other code can poll it.
	 */
	public static int dataslock=0;

	/**
	 * Each construction starts a fresh analytics session on the shared tracker, using the account
	 * id from resources.
	 */
	public DataManager(Context context) {
		super();
		this.context = context;
		
		//初始化googleAnalyticsTracker
		String googleAnalyticsAccountID = context.getResources().getString(R.string.GoogleAnalyticsAccountID);
		googleAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
		googleAnalyticsTracker.startNewSession(googleAnalyticsAccountID, 10, this.context);
    }
	
	/**
	 * Removing before putting moves an existing id to the end of the LinkedHashMap iteration
	 * order, where a plain put would keep its old position. A null id or null data is ignored.
	 */
	public void putDataByID(String xid, 
							LinkedHashMap<String, LinkedHashMap<String, String>> data){
		if(xid!=null&&data!=null){
			datas.remove(xid);
			datas.put(xid, data);
		}
	}
	/**
	 * Returns the live shared map, so changes the caller makes are seen by every instance.
	 */
	public LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>> getdatas(){
		return datas;
	}
	
	/**
	 * For a non-null id this never returns null: a missing entry is created with empty Level, Item
	 * and ItemList sections and stored, so a lookup also inserts. A null id logs an error and
	 * returns null.
	 */
	public LinkedHashMap<String, LinkedHashMap<String, String>> getDataByID(String xid){
		LinkedHashMap<String, LinkedHashMap<String, String>> data = null;
		
		if(xid!=null){
			data = datas.get(xid);
			if(data == null){
				data = new LinkedHashMap<String, LinkedHashMap<String,String>>();
				//生成attrLevelData
				data.put(context.getResources().getString(R.string.XMLTag_Level), new LinkedHashMap<String, String>());
				//生成attrItemData
				data.put(context.getResources().getString(R.string.XMLTag_Item), new LinkedHashMap<String, String>());
				//生成itemlist
				data.put(context.getResources().getString(R.string.XMLTag_ItemList), new LinkedHashMap<String, String>());

				//装入datas
				datas.put(xid, data);
			}
		}else{
			//log the error ,value xid is null!
			Log.e(context.getResources().getString(R.string.Error_Tag), 
					context.getResources().getString(R.string.Error_PutDataError));
		}
		
		return data;
	}
	
	/**
	 * This getter and the two after it go through getDataByID, so an unknown id gives an empty
	 * section that is now cached.
	 */
	public LinkedHashMap<String, String> getDataAttrItemByID(String xid){
		LinkedHashMap<String, LinkedHashMap<String, String>> data = getDataByID(xid);
		String tag = context.getResources().getString(R.string.XMLTag_Item);
		LinkedHashMap<String, String> map = data.get(tag);
		return map;
	}
	
	public LinkedHashMap<String, String> getDataAttrLevelByID(String xid){
		LinkedHashMap<String, LinkedHashMap<String, String>> data = getDataByID(xid);
		String tag = context.getResources().getString(R.string.XMLTag_Level);
		LinkedHashMap<String, String> map = data.get(tag);
		return map;
	}
	
	public LinkedHashMap<String, String> getDataAttrItemListByID(String xid){
		LinkedHashMap<String, LinkedHashMap<String, String>> data = getDataByID(xid);
		String tag = context.getResources().getString(R.string.XMLTag_ItemList);
		LinkedHashMap<String, String> map = data.get(tag);
		return map;
	}
	
	/**
	 * Returns an empty string for a missing attribute, while the single-attribute getters below
	 * return null.
	 */
	public String getDataItemAttr(String xid,String tag){
		
		LinkedHashMap<String, LinkedHashMap<String, String>> data = getDataByID(xid);
		LinkedHashMap<String, String> data_item = data.get(context.getResources().getString(R.string.XMLTag_Item));
		String str_attr = data_item.get(tag);
		
		if(str_attr==null){
			str_attr = "";
		}
		return str_attr;
	}
	
	/**
	 * Returns the raw stored string, or null when the Item section has no date attribute.
	 */
	public String getDataDateStringByID(String xid){
		LinkedHashMap<String, LinkedHashMap<String, String>> data = getDataByID(xid);
		LinkedHashMap<String, String> data_item = data.get(context.getResources().getString(R.string.XMLTag_Item));
		String tag_date = context.getResources().getString(R.string.XMLTag_Item_Date);
		String str_date = data_item.get(tag_date);
		return str_date;
	}
	

	public String getDataTypeByID(String xid){
		
		LinkedHashMap<String, LinkedHashMap<String, String>> data = getDataByID(xid);
		LinkedHashMap<String, String> data_item = data.get(context.getResources().getString(R.string.XMLTag_Item));
		String tag_type = context.getResources().getString(R.string.XMLTag_Item_Type);
		String str_type = data_item.get(tag_type);
		return str_type;
	}
	
	public String getDataNameByID(String xid){
		
		LinkedHashMap<String, LinkedHashMap<String, String>> data = getDataByID(xid);
		LinkedHashMap<String, String> data_item = data.get(context.getResources().getString(R.string.XMLTag_Item));
		String tag_share_name = context.getResources().getString(R.string.XMLTag_Item_Name);
		String str_share_name = data_item.get(tag_share_name);
		return str_share_name;
	}
	
	public String getDataShareLinkByID(String xid){
		
		LinkedHashMap<String, LinkedHashMap<String, String>> data = getDataByID(xid);
		LinkedHashMap<String, String> data_item = data.get(context.getResources().getString(R.string.XMLTag_Item));
		String tag_share_link = context.getResources().getString(R.string.XMLTag_Item_ShareLink);
		String str_share_link = data_item.get(tag_share_link);
		return str_share_link;
	}
	
	public String getDataShareHeadByID(String xid){
		
		LinkedHashMap<String, LinkedHashMap<String, String>> data = getDataByID(xid);
		LinkedHashMap<String, String> data_item = data.get(context.getResources().getString(R.string.XMLTag_Item));
		String tag_share_head = context.getResources().getString(R.string.XMLTag_Item_ShareHead);
		String str_share_head = data_item.get(tag_share_head);
		return str_share_head;
	}
	public String getDataSourceByID(String xid){
		LinkedHashMap<String, LinkedHashMap<String, String>> data = getDataByID(xid);
		LinkedHashMap<String, String> data_item = data.get(context.getResources().getString(R.string.XMLTag_Item));
		String tag_source = context.getResources().getString(R.string.XMLTag_Item_Source);
		String str_source = data_item.get(tag_source);
		return str_source;
	}
	
	
	/**
	 * Expects the pattern yyyy-MM-dd HH:mm:ss. A missing string returns null without logging, and
	 * an unparsable one is logged and also returns null.
	 */
	public Date getDataDateByID(String xid){
		
		Date date = null;
		String str_date = getDataDateStringByID(xid);
		
		if(str_date!=null){
			try{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				date = sdf.parse(str_date);
			}catch(Exception e){
				
				String error_tag = context.getResources().getString(R.string.Error_Tag);
				String error_msg = context.getResources().getString(R.string.Error_ParseStringToDate);
				Log.e(error_tag,error_msg);
			}
		}
		return date;
	}
	
	//xmlItemEndNode
	public String getDataEndNodeStringByID(String xid){
		LinkedHashMap<String, String> item = getDataAttrItemByID(xid);
		String endnode_tag = context.getResources().getString(R.string.XMLTag_Item_EndNode);
		String endnode = item.get(endnode_tag);
		if(endnode == null || endnode.equals("") ){
			endnode = "0";
		}
		
		return endnode;
	}
	public int getDataEndNodeByID(String xid){
		
		String endnode = getDataEndNodeStringByID(xid);
		// Integer.valueOf throws NumberFormatException when the stored value is present but is not
		// a decimal integer.
		return Integer.valueOf(endnode);
	}
	
	/**
	 * Stores the flag as "1" or "0" under the doUpdate tag, the form that getDataUpdateStatusByID
	 * reads back.
	 */
	public void setDataUpdateStatusByID(String xid,Boolean bolUpdate){
		
		LinkedHashMap<String, LinkedHashMap<String, String>> data = getDataByID(xid);
		LinkedHashMap<String, String> data_item = data.get(context.getResources().getString(R.string.XMLTag_Item));
		
		String doUpdate = "0";
		if(bolUpdate) doUpdate = "1";
		
		String tag_doUpdate = context.getResources().getString(R.string.XMLTag_Item_doUpdate);
		data_item.put(tag_doUpdate, doUpdate);
	}
	
	public Boolean getDataUpdateStatusByID(String xid){
		
		LinkedHashMap<String, LinkedHashMap<String, String>> data = getDataByID(xid);
		LinkedHashMap<String, String> data_item = data.get(context.getResources().getString(R.string.XMLTag_Item));
		
		
		String tag_doUpdate = context.getResources().getString(R.string.XMLTag_Item_doUpdate);
		String doUpdate = data_item.get(tag_doUpdate);

		Boolean bolUpdate = false;
		// Defaults to true; only a stored value other than null, empty or "1", such as "0", means
		// no update is needed.
		if(doUpdate == null || doUpdate.equals("") || doUpdate.equals("1")){
			bolUpdate = true;
		}
		
		return bolUpdate;
	}

	/**
	 * Item list keys are the positions "0", "1" and so on, as written by parseXMLToData, so index
	 * 2 of a three-item list looks up key "2". A negative index finds no key and does nothing.
	 */
	public void parseXMLToDataFromItemlistIndex(String xid,int index){
		LinkedHashMap<String, String> itemlist = getDataAttrItemListByID(xid);
		if(index<itemlist.size()){
			String id  = itemlist.get("" + index);
			if(id!=null && !id.equals("")){
				parseXMLToDataFromIDSource(id);
			}
		}
	}
	
	public void parseXMLToDataFromIDSource(String xid){
		// One parse at a time across every instance; the lock is let go even when the parse throws.
		synchronized(DataManager.class){
		dataslock=1;
		try{
		
		LinkedHashMap<String, String> item =  getDataAttrItemByID(xid);
		
		int int_endnode = getDataEndNodeByID(xid);
		
		// Only entries whose EndNode is 0 or unset and whose Source URL is non-empty are fetched,
		// and the child's own id is the cache key.
		if(int_endnode == 0){
			//解析资料
			String src_tag = context.getResources().getString(R.string.XMLTag_Item_Source);
			String src = item.get(src_tag);
			if(src!=null&&!src.equals("") ){
				parseXMLToData(src, xid);
			}
		}
		
		}finally{
		dataslock=0;
		}
		}
	}
	
	//Main
	public void parseXMLToData(String xmlurl){
		
		// Entry point for the top-level feed. Forcing the default index's flag to true makes the
		// overload skip its saved-file shortcut, so the feed is always fetched.
		String index_tag = context.getResources().getString(R.string.XMLDefaultIndexValue);
		setDataUpdateStatusByID(index_tag, true);
		parseXMLToData(xmlurl,context.getResources().getString(R.string.XMLDefaultIndexValue));
	}
	
	/**
	 * Tracks a page view, then downloads and parses the XML into the cache, unless the entry is
	 * marked up to date and a saved file exists. Only the first Level element is read, and items
	 * are handled only when one exists. Parse, I/O and DOM errors are logged and leave any values
	 * already written in place.
	 */
	public void parseXMLToData(String xmlurl,String xid){
		
		//传递参数XML至GoogleAnalytics开始
		try{
			URL xml_url = new URL(xmlurl);
			String GoogleAnalyticsPageHeader = 
				context.getResources().getString(R.string.GoogleAnalyticsPageHeader);
			// getFile returns the URL path plus any query string, so only that part follows the
			// configured header.
			String googlePath = GoogleAnalyticsPageHeader + xml_url.getFile();
			Log.i("DataManager", "googlePath:"+googlePath);
			googleAnalyticsTracker.trackPageView(googlePath);
		}catch(Exception e){
			// Analytics failures are logged and do not stop the parse.
			Log.e("DataManager", "Google Analytics Error "+e);
		}
		//传递参数XML至GoogleAnalytics结束
		
		LinkedHashMap<String, LinkedHashMap<String, String>> data = getDataByID(xid);
		
		//是否更新的状态
		//用来判断读取的XML是否已经存在于本地
		if(!getDataUpdateStatusByID(xid)){
			
			FileManager fm = new FileManager(context);
			String path = getSaveDataPathByID(xid);
			if(fm.fileExistsAtPath(path)){
				return;
			}
		}
		
		//解析
		DocumentBuilderFactory factory = 
			DocumentBuilderFactory.newInstance();
		//不載入外部實體
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e){
			// If the parser rejects these features, only a warning is logged and parsing continues
			// with the parser's defaults.
			Log.w("ParserConfigurationException", e.toString());
		}
		
		try {
			DocumentBuilder db = factory.newDocumentBuilder();
			InputSource is = new InputSource();
			
			is.setByteStream(new URL(xmlurl).openStream());

			Document doc = db.parse(is);
    		try{
    			//xmlLevel
    			String level_tag = context.getResources().getString(R.string.XMLTag_Level);
    			String[] level_attrs = context.getResources().getStringArray(R.array.XMLTagAttr_Level);
    			
    			LinkedHashMap<String, String> level_data = data.get(level_tag);
    			NodeList nodelist = doc.getElementsByTagName(level_tag);
    			if(nodelist!=null && nodelist.getLength()>0){
    			
	    			NamedNodeMap node_attr = nodelist.item(0).getAttributes();
	    			// Every attribute named in the resource array is written, with an empty string
	    			// for any the element lacks, so the section always holds the full key set.
	    			for(String level_attr:level_attrs){
	    				Node value_node = node_attr.getNamedItem(level_attr);
	    				if(value_node!=null){
	    					Log.i(level_tag + " " + level_attr, value_node.getNodeValue());
	    					level_data.put(level_attr, value_node.getNodeValue());
	    				}else{
	    					level_data.put(level_attr, "");
	    				}
	    			}
	    			
	    			//xmlItem
	    			String item_tag = context.getResources().getString(R.string.XMLTag_Item);
	    			nodelist = doc.getElementsByTagName(item_tag);
	    		    			
	    			if(nodelist!=null){
	        			
	        			//itemlist
	        			String item_list_tag = context.getResources().getString(R.string.XMLTag_ItemList);
	        			
	        			//id
	        			String item_tag_id = context.getResources().getString(R.string.XMLTag_Item_ID);
	        			String item_tag_date = context.getResources().getString(R.string.XMLTag_Item_Date);
	        			
	        			//xmlItem屬性
	        			String[] item_attrs = context.getResources().getStringArray(R.array.XMLTagAttr_Item);
	        			LinkedHashMap<String, String> item_data;
	        			LinkedHashMap<String, String> item_list = data.get(item_list_tag);
	        			
	        			//清空原本 item_list
	        			item_list.clear();
	        			
	        			Node  value_node;
	        			// Items with no id attribute or an empty id are skipped and take no
	        			// position in the list.
	        			for(int i=0;i<nodelist.getLength();i++){
	        				node_attr = nodelist.item(i).getAttributes();
	        				
	        				//id
	        				value_node = node_attr.getNamedItem(item_tag_id);
	        				if(value_node!=null){										
	        					String item_id = value_node.getNodeValue();
	        					
	        					if(!item_id.equals("")){
	        					
		        					//建立itemlist
		        					item_list.put(""+item_list.size(), item_id);
		        					
		        					//比較時間
		        					//預設 doUpdate 為true
		        					Boolean bolUpdate = true;
		        					
		        					// The child's flag starts true. It turns false only when both
		        					// the feed date and the saved date parse and the feed date is
		        					// strictly earlier, so equal dates still mark an update.
		        					// Looking up the saved date creates an empty entry for an id
		        					// seen for the first time.
		        					Node node_item_date = node_attr.getNamedItem(item_tag_date);
		        					
		        					if(node_item_date!=null && !node_item_date.getNodeValue().equals("")){
		        						try{
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											Date item_date = sdf.parse(node_item_date.getNodeValue());
											Date save_date = getDataDateByID(item_id);
											
											if(item_date!=null&&save_date!=null){
												if(item_date.compareTo(save_date) < 0){
													bolUpdate = false;
												}
											}
										}catch(Exception e){											
											String error_tag = context.getResources().getString(R.string.Error_Tag);
											String error_msg = context.getResources().getString(R.string.Error_ParseStringToDate);
											Log.e(error_tag,error_msg);
										}
		        					}	
		        					//是否更新的狀態
									setDataUpdateStatusByID(item_id, bolUpdate);
		        					
		        					//建立item資料
									item_data = getDataByID(item_id).get(item_tag);
		        					//將所有Attrs都写入item
		        					for(String item_attr:item_attrs){
			        					// A missing attribute is stored as an empty string,
			        					// overwriting any older value for that key.
			        					value_node = node_attr.getNamedItem(item_attr);
			        					if(value_node!=null){
			        						item_data.put(item_attr, value_node.getNodeValue());
			        					}else{
			        						item_data.put(item_attr, "");
			        					}
			        				}	
	        					}
	        				}
	        			}
	        			
	        			//設置不更新才打開檔案 
	        			setDataUpdateStatusByID(xid, false);
	        				        			
	        			//解析XML中包含的廣告
	        			ADManager adManager = new ADManager(context);
	        			// By now the parent is marked not to update, so a later call for the same
	        			// id returns early when a saved file exists. The ad parser receives the
	        			// same parsed document.
	        			adManager.parseXMLDocumentToDatas(doc, xid);
	    			}	    			
    			}
    		}catch(DOMException e){
    			Log.e("DOMException", e.toString());
    		}
		} catch (ParserConfigurationException e){
			Log.e("ParserConfigurationException", e.toString());
		} catch (SAXException e){
			Log.e("SAXException", e.toString());
		} catch (IOException e){
			Log.e("IOException", e.toString());
		}
	}
	
	/**
	 * Builds appDataPath/BaseDataSavePath/DataSavePath/xid, the same layout that saveDataByID
	 * writes to and readDataByID reads from.
	 */
	private String getSaveDataPathByID(String xid){
		FileManager fm = new FileManager(context);
		String datapath = context.getResources().getString(R.string.BaseDataSavePath) + "/" + 
						  context.getResources().getString(R.string.DataSavePath);
		String filepath = fm.getAppPath(FileManager.TypeAppPath.TypeAppPathData) + "/" + datapath + "/" + xid;
		
		return filepath;
	}
	
	//保存
	private void saveDataByID(String xid){
		// The directory is created before the id is checked, so a rejected id still leaves the
		// directory in place.
		String datapath = context.getResources().getString(R.string.BaseDataSavePath) + "/" + 
		  				  context.getResources().getString(R.string.DataSavePath);
		
		//建立目錄
		FileManager fm = new FileManager(context);
		String filepath = fm.getAppPath(FileManager.TypeAppPath.TypeAppPathData) + "/" + datapath;
		if(!fm.fileExistsAtPath(filepath)){
			fm.createDirectoryAtPath(filepath, true);
		}
		
		String file = filepath + "/" + xid;
		if(!isPathInsideDirectory(filepath, file)){
			Log.e("DataManager", "Invalid data id: " + xid);
			return;
		}
		// Writes the shared map's current entry for this id as JSON.
		fm.writeToJsonFile(datas.get(xid), file);
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * trailing separator in the prefix stops a sibling such as data2 from matching data. For
	 * example, xid "../x" resolves outside and is rejected, and an empty xid resolves to the
	 * directory itself, which lacks the trailing separator and is also rejected. Any failure to
	 * resolve counts as outside.
	 */
	private static boolean isPathInsideDirectory(String directory, String path){
		try{
			String base = new File(directory).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}catch(IOException e){
			return false;
		}
	}
	
	//保存 （多重保存）
	public void saveDatasByID(String xid){
		// Saves the parent first, then each child named in its item list. Children's own lists are
		// not followed, so only one level is written.
		saveDataByID(xid);
		
		LinkedHashMap<String, String> item_list = getDataAttrItemListByID(xid);
		
		if(item_list!=null&&item_list.size()>=1){
			for(String key:item_list.keySet()){
				String item_id = item_list.get(key);
				saveDataByID(item_id);
			}
		}
	}
	
	//讀取
	@SuppressWarnings({ "unchecked", "serial" })
	private void readDataByID(String xid){
		String datapath = 
			context.getResources().getString(R.string.BaseDataSavePath) + "/" + 
		    context.getResources().getString(R.string.DataSavePath);
		FileManager fm = new FileManager(context);
		String dirpath = 
			fm.getAppPath(FileManager.TypeAppPath.TypeAppPathData) + "/" + datapath;
		String filepath = dirpath + "/" + xid;

		if(!isPathInsideDirectory(dirpath, filepath)){
			Log.e("DataManager", "Invalid data id: " + xid);
			return;
		}

		if(fm.fileExistsAtPath(filepath)){
			TypeToken<LinkedHashMap<String, LinkedHashMap<String, String>>> idToken = 
				new TypeToken<LinkedHashMap<String, LinkedHashMap<String, String>>>(){};
			LinkedHashMap<String, LinkedHashMap<String, String>> save_data = 
				(LinkedHashMap<String, LinkedHashMap<String, String>>) 
					fm.ObjectWithContentsOfJsonFile(idToken,filepath);
			// Replaces the whole cached entry with the file's contents; when no file exists, the
			// cache is left unchanged.
			datas.put(xid, save_data);
		}
	}
	
	//讀取 （多重读取）
	public void readDatasByID(String xid){
		// The item list is read after the parent loads, so the children read are the ones listed
		// in the saved file. If nothing loaded, the lookup creates an empty entry and no children
		// are read.
		readDataByID(xid);
		
		LinkedHashMap<String, String> item_list = getDataAttrItemListByID(xid);
		
		if(item_list!=null&&item_list.size()>=1){
			for(String key:item_list.keySet()){
				String item_id = item_list.get(key);
				readDataByID(item_id);
			}
		}
	}
}

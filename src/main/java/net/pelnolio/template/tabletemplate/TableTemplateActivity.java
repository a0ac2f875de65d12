/*
 * Shows a loading screen, prepares cache folders and one downloader per configured data field,
 * then runs a worker thread that loads cached data, parses the index XML and queues the file
 * downloads. If the parse yields no items for the current id, the worker asks the UI thread for a
 * retry/close dialog. Otherwise it waits until the icon downloader finishes and sends each stored
 * ad image to the UI thread for its duration. It then opens ChannelTabActivity with the incoming
 * extras and finishes. Both threads share id, both managers and the downloader map.
 */
package net.pelnolio.template.tabletemplate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.pelnolio.project.iphotoday.R;
import net.pelnolio.source.FileManager;

public class TableTemplateActivity extends Activity {
	/**
	 * Built while the activity is constructed, so it is bound to the main looper; messages sent
	 * from the worker run here on the UI thread.
	 */
	private Handler mUI_Handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TypeUpdateUI.CheckNetworkDialog:
				ShowCheckNetworkDialog();
				break;

			case TypeUpdateUI.ADProcess:
				ADProcess(msg.arg1);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Message codes for mUI_Handler: 1 shows ad image arg1, 2 shows the network dialog.
	 */
	public interface TypeUpdateUI {
		public int CheckNetworkDialog = 2;
		public int ADProcess = 1;
	}

	public Bundle bundlePush;
	public ImageView loadingView;
	public DataManager dataManager;
	public ADManager adManager;

	private HandlerThread mThread;
	private Handler mThreadHandler;
	private String id;
	private String mDeviceID;
	private String xml_url;

	private LinkedHashMap<String, DataDownloader> dataDownloaders;

	public void onCreate(Bundle savedInstanceState) {
		Log.i("Activity", "TableTemplateActivity oncreate()");
		// Passing null means no saved state from an earlier instance reaches the base class.
		super.onCreate(null);
		setContentView(R.layout.loadinglayout);
		initView();
		// Must come before initDownloader, which builds downloader names from id.
		initVariable();
		bundlePush = getIntent().getExtras();
		Log.i("TableTemplate", "ed_TableTemplate_bundle:" + bundlePush);
		// Expired cache files are purged only when a network is present, so offline runs keep what
		// is stored. A non-numeric ResourceLifeTime makes Long.valueOf throw.
		if (isNetworkAvailable()) {
			FileManager fm = new FileManager(getApplicationContext());
			Long expired = Long.valueOf(getResources().getString(
					R.string.ResourceLifeTime));
			String dataPath = fm.getAppPath(FileManager.TypeAppPath.TypeAppPathData) + "/"
					+ getResources().getString(R.string.BaseDataSavePath) + "/"
					+ getResources().getString(R.string.DataSavePath);
			String resourcePath = fm
					.getAppPath(FileManager.TypeAppPath.TypeAppPathData)
					+ "/"
					+ getResources().getString(R.string.ResourceSavePath);
			fm.deleteFileFromDirectoryWhenExpired(resourcePath, expired, true);
			fm.deleteFileFromDirectoryWhenExpired(dataPath, expired, true);
		}

		// The downloaders come first: the worker hands them the files to fetch.
		initDownloader();
		initXMLThread();
	}

	private void initVariable() {
		id = getResources().getString(R.string.XMLDefaultIndexValue);
		dataManager = new DataManager(getApplicationContext());
		adManager = new ADManager(getApplicationContext());

		List<String> Langs = Arrays.asList(getResources().getStringArray(
				R.array.LOCALE_LANGUAGE));
		String[] Lang_urls = getResources().getStringArray(
				R.array.LOCALE_LANGUAGE_URL);
		// The default locale string, such as en_US, is looked up in LOCALE_LANGUAGE, and the same
		// position in LOCALE_LANGUAGE_URL is used. A locale not in the list (index -1) or a URL
		// array too short falls back to IndexXML.
		int lang_index = Langs.indexOf(Locale.getDefault().toString());
		if (lang_index >= 0 && lang_index < Lang_urls.length) {
			xml_url = Lang_urls[lang_index];
		} else {
			xml_url = getResources().getString(R.string.IndexXML);
		}
	}

	/**
	 * Each call starts a new worker thread, which ends when its parse is done; the Retry button
	 * calls this again.
	 */
	private void initXMLThread() {
		mThread = new HandlerThread("Download_Parse_XML");
		mThread.start();
		// Posting to this handler runs parseXML on the worker; on Retry mThread is replaced by a
		// new thread after the old one has quit.
		mThreadHandler = new Handler(mThread.getLooper());
		mThreadHandler.post(parseXML);
	}

	private void initView() {
		loadingView = (ImageView) findViewById(R.id.imageView1);
	}

	private void initDownloader() {
		FileManager fm = new FileManager(getApplicationContext());
		String dataPath = fm.getAppPath(FileManager.TypeAppPath.TypeAppPathData) + "/"
				+ getResources().getString(R.string.ResourceSavePath);
		// Folders are created before the downloaders are given paths inside them.
		if (!fm.fileExistsAtPath(dataPath)) {
			fm.createDirectoryAtPath(dataPath, true);
		}

		String[] datafields = getResources().getStringArray(
				R.array.ItemDataDownloadFields);
		dataDownloaders = new LinkedHashMap<String, DataDownloader>();
		for (int i = 0; i < datafields.length; i++) {
			String field = datafields[i];
			String basePath = dataPath + "/" + field;
			if (!fm.fileExistsAtPath(basePath))
				fm.createDirectoryAtPath(basePath, true);
			// An id of 5 with field icon gives the downloader name 5_icon.
			String name = id + "_" + field;
			// LinkedHashMap keeps the order of ItemDataDownloadFields, so StartDownload starts
			// fields in that order.
			dataDownloaders.put(field, new DataDownloader(name, basePath));
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// Only checks that an active network exists; getActiveNetworkInfo returns null when there
		// is none.
		return activeNetInfo != null;
	}

	private void setFileToDownloader() {
		String icon_tag = getResources().getString(R.string.XMLTag_AD_Icon);
		// Ad icons go to the downloader keyed by XMLTag_AD_Icon, so that tag must be among
		// ItemDataDownloadFields or get returns null.
		for (int i = 0; i < adManager.getDataLengthByID(id); i++) {
			String source = adManager.getDataAttrIconByIDAndIndex(id, i);
			String xid = adManager.getDataAttrIDByIDAndIndex(id, i);
			dataDownloaders.get(icon_tag).putSource(xid, source);
		}

		LinkedHashMap<String, String> list = getItemList();
		// Every item is given a source for every configured field, taken from its attribute map; a
		// field the item lacks yields a null source.
		for (String key : list.keySet()) {
			String xid = list.get(key);
			LinkedHashMap<String, String> data = dataManager
					.getDataAttrItemByID(xid);
			for (String field : dataDownloaders.keySet()) {
				String source = data.get(field);
				dataDownloaders.get(field).putSource(xid, source);
			}
		}
	}

	public void StartDownload() {
		for (String field : dataDownloaders.keySet()) {
			// Skipping finished or running downloaders lets this be called again on Retry without
			// restarting them.
			if (!dataDownloaders.get(field).isFinish()
					&& !dataDownloaders.get(field).isDownloading()) {
				dataDownloaders.get(field).startDownload();
			}
		}
	}

	private Runnable parseXML = new Runnable() {
		public void run() {
			// Cached data is read before the network parse, and the size check below sees whatever
			// the manager holds afterwards.
			dataManager.readDatasByID(id);
			adManager.readDataByID(id);
			dataManager.parseXMLToData(xml_url);

			// With no items the dialog is shown and NextViewProcess is skipped; the worker still
			// quits at the end.
			if (dataManager.getDataAttrItemListByID(id).size() < 1) {
				mUI_Handler
						.sendEmptyMessage(TypeUpdateUI.CheckNetworkDialog);
			} else {
				String icon_tag = getResources().getString(
						R.string.XMLTag_Item_Icon);
				setFileToDownloader();
				StartDownload();
				dataManager.saveDatasByID(id);
				adManager.saveDataByID(id);

				try {
					// Wait for the icons, then show each downloaded ad for its duration
					while (true) {
						// Polls every 500 ms with no time limit; isDownloadFinish is false for a
						// field without a downloader, so icon_tag must name a configured field.
						if (isDownloadFinish(icon_tag)) {
							break;
						}
						SystemClock.sleep(500);
					}

					// Ads whose file is missing are skipped with no wait. For example, three
					// stored ads with durations 2, 0 and 5 keep the screen about 7 seconds.
					for (int index = 0; index < adManager
							.getDataLengthByID(id); index++) {
						FileManager fm = new FileManager(
								getApplicationContext());
						String xid = adManager.getDataAttrIDByIDAndIndex(id,
								index);
						String adpath = fm
								.getAppPath(FileManager.TypeAppPath.TypeAppPathData)
								+ "/"
								+ getResources().getString(
										R.string.ResourceSavePath) + "/"
								+ icon_tag + "/" + xid;
						if (fm.fileExistsAtPath(adpath)) {
							Message msg = new Message();
							// Only the index is sent; ADProcess rebuilds the path on the UI
							// thread.
							msg.arg1 = index;
							msg.what = TypeUpdateUI.ADProcess;
							mUI_Handler.sendMessage(msg);
							int duration = adManager
									.getDataAttrDurationByIDAndIndex(id, index);

							adManager.setGoogleAnalyticsWithIDAndIndex(id,
									index);
							// Duration is taken as seconds.
							SystemClock.sleep(1000 * duration);
						}
					}
				} catch (Exception e) {
					Log.e("parseXML Error ", e.toString());
				}
				NextViewProcess();
			}
			// Quits the worker's own looper so the thread ends after one parse on either branch.
			Looper.myLooper().quit();
		}
	};


	public String getID() {
		return id;
	}

	public LinkedHashMap<String, String> getItemList() {
		return dataManager.getDataAttrItemListByID(id);
	}
	
	public LinkedHashMap<String, String> getItem() {
		return dataManager.getDataAttrItemByID(id);
	}
	
	public LinkedHashMap<String, String> getLevel() {
		return dataManager.getDataAttrLevelByID(id);
	}
	
	public String getItemListFilePathWithIndexAndField(int index,String field) {
		FileManager fm = new FileManager(getApplicationContext());
		LinkedHashMap<String, String> item_list = getItemList();
		// Item list keys are decimal strings from 0; a missing key gives a null xid and a path
		// ending in /null.
		String xid = item_list.get("" + index);
		String dataPath = fm.getAppPath(FileManager.TypeAppPath.TypeAppPathData) + "/"
				+ getResources().getString(R.string.ResourceSavePath)
				+ "/" + field + "/" + xid;
		return dataPath;
	}

	public Boolean isDownloadFinish(String field) {
		DataDownloader downloader = dataDownloaders.get(field);
		// Returns false rather than throwing when no downloader exists for the field.
		return (downloader != null) ? downloader.isFinish() : false;
	}


	public void ADProcess(int index) {
		try {
			String icon_tag = getResources().getString(R.string.XMLTag_Item_Icon);
			FileManager fm = new FileManager(getApplicationContext());
			String xid = adManager
					.getDataAttrIDByIDAndIndex(id, index);
			String adpath = fm
					.getAppPath(FileManager.TypeAppPath.TypeAppPathData)
					+ "/"
					+ getResources().getString(R.string.ResourceSavePath)
					+ "/" + icon_tag + "/" + xid;
			
			// Runs on the UI thread; any failure is logged so a bad ad file does not crash the
			// activity.
			Drawable bm = BitmapDrawable.createFromPath(adpath);
			loadingView.setImageDrawable(bm);
		} catch (Exception e) {
			Log.e("ADProcess Error", e.toString());
		}
	}

	public void ShowCheckNetworkDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(
				R.string.CheckNetworkStatusDialog_Title));
		alert.setMessage(getResources().getString(
				R.string.CheckNetworkStatusDialog_Message));
		// Retry starts a fresh worker, as the previous one has already quit.
		alert.setPositiveButton(getResources().getString(
				R.string.CheckNetworkStatusDialog_Retry),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						initXMLThread();
					}
				});
		alert.setNegativeButton(
				getResources().getString(
						R.string.CheckNetworkStatusDialog_Close),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		alert.show();
	}

	public void NextViewProcess() {
		Intent it = new Intent();

		it.setClass(this, ChannelTabActivity.class);
		Log.i("TableTemplate", "it_getExtras1:" + it.getExtras());
		if(bundlePush!=null){
			// Extras received by this activity are forwarded unchanged; finishing afterwards keeps
			// this screen off the back stack.
			it.putExtras(bundlePush);
		}
		startActivity(it);
		Log.i("TableTemplate", "it_getExtras2:" + it.getExtras());
		TableTemplateActivity.this.finish();
	}
	

}

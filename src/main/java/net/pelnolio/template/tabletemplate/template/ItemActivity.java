/*
 * Shows one content item's page in a web view and lets the user step through the sibling items
 * that share its parent, using arrow images or a horizontal fling. onCreate builds the ordered
 * sibling list and picks the first item to show, and LoadURLFromDisplayID loads that item's
 * source, hides the page and disables the controls. Each page turn also posts a delayed ShowAD
 * message: customUIUpdate then shows a random ad image for the parent, and a runnable waits for
 * the ad's duration before posting ShowWebView. Progress callbacks reveal the page at 80 percent
 * when the parent has no ads, and always at 100 percent.
 */
package net.pelnolio.template.tabletemplate.template;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.pelnolio.project.iphotoday.R;
import net.pelnolio.source.FileManager;

public class ItemActivity extends BaseTemplateActivity {
	/**
	 * Message codes that customUIUpdate dispatches on.
	 */
	static final int TypeUpdateUI_ShowAD = 1;
	static final int TypeUpdateUI_ShowWebView = 2;
	/**
	 * Static, so every instance shares it; onCreate starts its session before LoadURLFromDisplayID
	 * records a page view.
	 */
	private static GoogleAnalyticsTracker googleAnalyticsTracker;
	public WebView webView;
	public ImageView BackgroundImage,prevButton,nextButton;
	public ProgressBar LoadingAnimation;
	public ImageButton shareButton;
	GestureDetector gestureDetector;
	/**
	 * Id of the item on screen. onCreate fills it from getID() only while it is null, each page
	 * turn replaces it, and the share button reads it.
	 */
	public String display_id = null;
	/**
	 * Index into the parent's ads, chosen by ShowADProcess and read by the delay runnable; it
	 * stays -1 until the first ad is chosen.
	 */
	public int ad_index = -1;
	/**
	 * Sibling item ids, in the iteration order of the parent's LinkedHashMap.
	 */
	public ArrayList<String> itemlist;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("Activity","ItemActivity oncreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itemlayout);
		// LoadView has to run first, because it creates shareButton and looks up the views that
		// the next calls use.
		LoadView();
		setNavigationBarRightButton(shareButton);
		itemlist = new ArrayList<String>();
		LinkedHashMap<String,String> datalist = getDataManager().getDataAttrItemListByID(getPrevID());
		String ACCOUNT_ID = getApplicationContext().getResources().getString(R.string.GoogleAnalyticsAccountID);
		googleAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
		googleAnalyticsTracker.startNewSession(ACCOUNT_ID, 10, getApplicationContext());
		// Keeps only children whose end-node value is positive, so the arrows page through end
		// items only.
		for (String key : datalist.keySet()) {
			String xid = datalist.get(key);
			int endnode = getDataManager().getDataEndNodeByID(xid);
			if(endnode>0){
				itemlist.add(xid);
			}
		}
		if(display_id==null){
			display_id = getID();
		}
		
		LoadURLFromDisplayID();
		gestureDetector = new GestureDetector(getApplicationContext(),simpleOnGestureListener);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		webView.reload();
	}
	
	public void LoadView(){
		LoadingAnimation = (ProgressBar)findViewById(R.id.item_loading);
		webView = (WebView) findViewById(R.id.webView1);
		prevButton = (ImageView)findViewById(R.id.item_backbutton);
		nextButton = (ImageView)findViewById(R.id.item_nextbutton);
		BackgroundImage = (ImageView)findViewById(R.id.item_BackgroundImage);
		prevButton.setOnClickListener(PrevButtonEvent);
		nextButton.setOnClickListener(NextButtonEvent);
		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(webViewClient);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setPluginsEnabled(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setSupportZoom(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setUseWideViewPort(false);
		webView.setOnTouchListener(WebViewTouchEvent);
		// ShareButton
		shareButton = new ImageButton(this);
		shareButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.share_button));
		shareButton.setOnClickListener(ShareButtonEvent);
	}
	
	
	public void LoadURLFromDisplayID(){
		// Clears the previous item's page before the new source is requested.
		webView.loadUrl("about:blank");
		String src_tag = getResources().getString(R.string.XMLTag_Item_Source);
		LinkedHashMap<String, String> item = getDataManager().getDataAttrItemByID(display_id);
		String src = item.get(src_tag);
		// If an item has no source tag, a blank page loads and no page view is tracked.
		if(src==null){
			src = "about:blank";
		}else{
			try {
				URL xml_url = new URL(src);
				String GoogleAnalyticsPageHeader = getApplicationContext().getResources().getString(R.string.GoogleAnalyticsPageHeader);
				String googlePath = GoogleAnalyticsPageHeader + xml_url.getFile();
				Log.i("ItemActivity","google path:"+googlePath);
				googleAnalyticsTracker.trackPageView(googlePath);
			} catch (Exception e) {
				Log.e("ItemActivity","Google Analytics Error "+e);
			}
		}
		webView.loadUrl(src);
		// These stay disabled and hidden until the progress callback or the ad runnable turns them
		// back on.
		shareButton.setEnabled(false);
		prevButton.setEnabled(false);
		nextButton.setEnabled(false);
		LoadingAnimation.setVisibility(View.VISIBLE);
		webView.setVisibility(View.INVISIBLE);
		// With three items, index 0 hides prev and index 2 hides next, while a single item hides
		// both. An id missing from the list gives -1, which leaves both arrows visible unless the
		// list is empty.
		int index = itemlist.indexOf(display_id);
		if(index==0){
			prevButton.setVisibility(View.INVISIBLE);
		}else{
			prevButton.setVisibility(View.VISIBLE);
		}
		if(index==itemlist.size()-1){
			nextButton.setVisibility(View.INVISIBLE);
		}else{
			nextButton.setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override
	public void customUIUpdate(Message msg) {
		// Any other code is ignored.
		switch(msg.what)
		{
		case TypeUpdateUI_ShowAD:
			ShowADProcess();
			break;
		case TypeUpdateUI_ShowWebView:
			ShowWebViewAndButton();
			break;
		}
	}
	
	public void ShowADProcess(){
		String prev_id = getPrevID();
		// With no parent id or no ads for it, nothing happens here, and onProgressChanged reveals
		// the page instead.
		if(prev_id!=null){
			int size = getADManager().getDataLengthByID(prev_id);
			if(size!=0){
				FileManager fm = new FileManager(getApplicationContext());
				String icon_tag = getResources().getString(R.string.XMLTag_AD_Icon);
				// Math.random() is in [0,1), so the truncated product runs from 0 to size-1. With
				// size 3 and 0.7, 2.1 becomes 2.
				ad_index = (int) (Math.random() * Double.valueOf(size));
				String xid = getADManager().getDataAttrIDByIDAndIndex(prev_id, ad_index);
				String adpath = fm.getAppPath(FileManager.TypeAppPath.TypeAppPathData)+"/"+getResources().getString(R.string.ResourceSavePath)+"/"+icon_tag+"/"+xid;
				// The path is app data dir/ResourceSavePath/icon tag/ad id. If the file is
				// missing, the previous background image stays.
				if(fm.fileExistsAtPath(adpath)){
					Drawable bm = BitmapDrawable.createFromPath(adpath);
					BackgroundImage.setImageDrawable(bm);
				}
				PostRunnableToThread("dalayADAndShowWebViewRunnable_"+getID(), dalayADAndShowWebViewRunnable);
			}
		}
	}
	
	/**
	 * Does not enable sharing; only full progress does that.
	 */
	public void ShowWebViewAndButton(){
		webView.setVisibility(View.VISIBLE);
		prevButton.setEnabled(true);
		nextButton.setEnabled(true);
	}
	
	private final WebViewClient webViewClient = new WebViewClient(){

		@Override
        public boolean shouldOverrideUrlLoading(WebView view,String url) {
			Uri uri = Uri.parse(url);
			// Schemes are lowercased before the comparison, so "HTTP" matches, but the vnd.youtube
			// and template prefix checks are case-sensitive.
			if(uri.getScheme().toLowerCase().compareTo("market")==0){
				Intent intent =new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
			}
			if(uri.getScheme().toLowerCase().compareTo("http")==0 || uri.getScheme().toLowerCase().compareTo("https")==0){
				Intent intent =new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
			}
			if (url.startsWith("vnd.youtube")) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(url)));
			}
			if(url.startsWith("template")){
				Log.i("itemact","ed_loaded_url:"+url);
				view.loadUrl(url.replace("template://http//", "http://"));
			}
			// Returning true means the web view never follows a link by itself. Only the template
			// branch loads inside it, while market, http, https and vnd.youtube links are handed to
			// other apps.
			return true;
		}
	};
	
	private final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
	    // Thresholds in pixels, measured on raw screen coordinates.
	    final float FlingXDistance = 20;
	    final float FlingYDistance = 20;
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
			// A fling counts only when vertical travel stays under 20. A leftward move, such as x
			// 300 to 250 (50), goes to the next item, and a rightward move, such as 250 to 300
			// (-50, abs 50), goes to the previous one. Both call the listeners directly, so the
			// arrows' enabled state does not block them.
			if(Math.abs(e1.getRawY()-e2.getRawY())<FlingYDistance ){
				if((e1.getRawX() - e2.getRawX()) > FlingXDistance){
					NextButtonEvent.onClick(null);
				}else if(Math.abs(e1.getRawX()-e2.getRawX())>FlingXDistance){
					PrevButtonEvent.onClick(null);
				
				}
			}
			return true;
		}
	};
	private final WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			String prev_id = getPrevID();
			// The ad count is looked up on every progress tick. Without ads the page shows at 80
			// percent, without waiting for the full load.
			int size = getADManager().getDataLengthByID(prev_id);
			if(size==0){
				if(progress>=80){
					if(webView.getVisibility()==View.INVISIBLE){
						ShowWebViewAndButton();
					}
				}
			}
			// A fully loaded page enables sharing and the arrows and hides the spinner.
			if(progress==100){
				// At 100 the page is shown even if an ad delay is still running.
				shareButton.setEnabled(true);
				LoadingAnimation.setVisibility(View.INVISIBLE);
				ShowWebViewAndButton();
				webView.requestFocus();
			}
			super.onProgressChanged(view, progress);
		}
	};
	
	private final View.OnClickListener ShareButtonEvent = new View.OnClickListener() {
		public void onClick(View v) {
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String share_link = getDataManager().getDataShareLinkByID(display_id);
			String share_head = getDataManager().getDataShareHeadByID(display_id);
			String item_title = getDataManager().getDataNameByID(display_id);
			// For head "News" and title "Sun", the subject is "[News]:Sun", and the text carries
			// only the share link.
			String share_title = "["+share_head+"]:"+item_title;
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, share_link);
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, share_title);
			startActivity(Intent.createChooser(sharingIntent, "分享"));
		}
	};
	private final View.OnClickListener PrevButtonEvent = new View.OnClickListener() {
		public void onClick(View v) {
			// Index 0 stays 0 and a missing id stays -1, and both are caught by the check below.
			int index = itemlist.indexOf(display_id);
			if (index==0){
				index = 0;
			}else if (index>0){
				index = index -1;
			}
			// At either end, or for a page that is not among its siblings, the index does not
			// change, so no ad is scheduled and nothing reloads.
			if (index==itemlist.indexOf(display_id)){
				return;
			}
			// The ad message fires one second later, after the new load has started and hidden the
			// page.
			sendMessageWhatToUpdateUIDelayed(TypeUpdateUI_ShowAD, 1000);
			String xid = itemlist.get(index);
			display_id = xid;
			LoadURLFromDisplayID();
			Animation tran = AnimationUtils.loadAnimation(ItemActivity.this, R.anim.item_page_prev_move);
			webView.startAnimation(tran);
		}
	};
	
	private final View.OnClickListener NextButtonEvent = new View.OnClickListener() {
		public void onClick(View v) {
			int index = itemlist.indexOf(display_id);
			// An empty list gives -1 == -1 and returns. A missing id in a non-empty list becomes
			// index 0, so the first item loads.
			if (index==itemlist.size()-1){
				index = itemlist.size()-1;
			}else{
				index = index +1;
			}
			if (index==itemlist.indexOf(display_id)){
				return;
			}
			sendMessageWhatToUpdateUIDelayed(TypeUpdateUI_ShowAD, 1000);
			String xid = itemlist.get(index);
			display_id = xid;
			LoadURLFromDisplayID();
			Animation tran = AnimationUtils.loadAnimation(ItemActivity.this, R.anim.item_page_next_move);
			webView.startAnimation(tran);
		}
	};
	
	private final View.OnTouchListener WebViewTouchEvent = new View.OnTouchListener() {
		@SuppressWarnings("deprecation")
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the web view still scroll and handle taps after the detector
			// sees the event.
			gestureDetector.onTouchEvent(event);
			return false;
		}
	};
	
	private final Runnable dalayADAndShowWebViewRunnable = new Runnable() {
		public void run() {
			try {
				// The duration is in seconds for the same ad index, so 3 becomes a 3000 ms sleep.
				// Any exception is only logged, and ShowWebView is not sent, which leaves the
				// reveal to full progress.
				int duration = getADManager().getDataAttrDurationByIDAndIndex(getPrevID(), ad_index);
				SystemClock.sleep(duration*1000);
				sendMessageWhatToUpdateUI(TypeUpdateUI_ShowWebView);
			} catch (Exception e) {
				Log.e("ItemActivity","DelayADAndShowWebViewProcess Error :"+e);
			}
		}
	};
	
}

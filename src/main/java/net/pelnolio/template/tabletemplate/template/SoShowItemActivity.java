/*
 * Shows one item's web page, with an ad image tied to the previous ID shown behind it first.
 * onCreate reads the entry list of the previous ID and keeps, in itemlist, those whose end-node
 * value is positive. It then starts an analytics session, loads the item's source hidden behind a
 * spinner, and asks for the ad step. ShowADProcess picks a random ad, shows its stored image and
 * posts a runnable that sleeps for that ad's duration before asking for the page to be shown;
 * customUIUpdate routes both messages. The WebChromeClient can reveal the page sooner: at 80%
 * progress when there are no ads, and always at 100%.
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
import android.view.View;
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

public class SoShowItemActivity extends BaseTemplateActivity

{
	/**
	 * Message codes passed to sendMessageWhatToUpdateUI and matched in customUIUpdate; the two
	 * values must stay distinct.
	 */
	static final int TypeUpdateUI_ShowAD 			= 1 	;
	static final int TypeUpdateUI_ShowWebView 	= 2		;
	public String display_id = null;
	
	public ProgressBar LoadingAnimation ;
	public WebView webView;
	public ImageView BackgroundImage;
	public ImageButton shareButton;
	/**
	 * Index of the ad picked by ShowADProcess. The delay runnable reads it again to get that ad's
	 * duration. It is -1 until an ad is picked.
	 */
	public int ad_index = -1;
	
	public ArrayList<String> itemlist ;
	
	/**
	 * Static, so one tracker is shared across instances; onCreate sets it before
	 * LoadURLFromDisplayID uses it.
	 */
	private static GoogleAnalyticsTracker googleAnalyticsTracker;
	GestureDetector gestureDetector;
	
	private WebViewClient webViewClient = new WebViewClient()
	{
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url){
			// Market, http and vnd.youtube links go to other apps; any other URL is loaded into
			// this WebView. Returning true stops the WebView from loading it again itself. The
			// scheme is lower-cased, so "HTTP" matches, but "https" does not match the http check.
			Uri uri = Uri.parse(url);
			
			if (uri.getScheme().toLowerCase().compareTo("market") == 0){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);	
			}
			
			else if (uri.getScheme().toLowerCase().compareTo("http") == 0)
			{
				Intent intent =new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
			}
			
			else if (url.startsWith("vnd.youtube"))
		    {   
		        // ACTION_VIEW indicate that activity expected to show/view content
		    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		    }
		    
		    else if( url.startsWith("template"))
		    {
		    	Log.i("itemact","ed_loaded_url:" + url);
		    	url = url.replace("template://http//", "http://");
		    	view.loadUrl( url);
		    }
		    else{
		    	view.loadUrl( url);	
		    }
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
		  // When the page that finished is the OAuth dialog, the WebView is sent to a fixed
		  // redirect address instead of the default handling.
		  if (url.startsWith("https://www.facebook.com/dialog/oauth")) {

			// fill this with YOUR control URL

		    String redirectUrl = "http://www.redirect.example/MyApp/";

		    view.loadUrl(redirectUrl);

		  } else {

		    super.onPageFinished(view, url);

		  }
		}

	};          
	

	private WebChromeClient webChromeClient = new WebChromeClient(){
		
		
		@Override
		public void onProgressChanged(WebView view, int progress)
		{
			
			// With no ads there is no delay runnable to reveal the page, so it is shown once it is
			// 80% loaded; the visibility check keeps the reveal from repeating on later steps.
			int size = getADManager().getDataLengthByID( getPrevID() );
			if ( size == 0 && progress >= 80 )
			{
				if ( webView.getVisibility() == View.INVISIBLE )
					ShowWebViewAndButton();
			}
			
			// A fully loaded page is always revealed and the spinner hidden, even while an ad's
			// delay is still running.
			if ( progress == 100 )
			{
				LoadingAnimation.setVisibility( View.INVISIBLE );
				webView.setVisibility( View.VISIBLE );
				webView.requestFocus();
			}
			super.onProgressChanged(view, progress);
		}
		
	};
	
	@Override
	protected void onPause(){
		super.onPause();
		webView.reload();
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		Log.i("Activity","SoshowItemActivity oncreate()");
		super.onCreate( savedInstanceState );
		setContentView(R.layout.soshowitemlayout);
		// LoadView must run first: it creates shareButton, which the next line hands to the
		// navigation bar, and it wires the WebView clients before any URL loads.
		LoadView();
		setNavigationBarRightButton(shareButton);
		
		itemlist = new ArrayList<String>();		
		LinkedHashMap<String, String> datalist = getDataManager().getDataAttrItemListByID( getPrevID() );
		String googleAnalyticsAccountID = getApplicationContext().getResources().getString(R.string.GoogleAnalyticsAccountID);
        googleAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
        // The tracker must be started here, before LoadURLFromDisplayID records a page view with
        // it; 10 is the library's dispatch period argument.
        googleAnalyticsTracker.startNewSession(googleAnalyticsAccountID, 10, getApplicationContext());
		
		for( String key : datalist.keySet() )
		{
			String xid = datalist.get( key );
			
			int endnode = getDataManager().getDataEndNodeByID( xid );
			
			if ( endnode > 0 )
				itemlist.add( xid );
		}
		
		
		if ( display_id == null )
			display_id = getID();
		LoadURLFromDisplayID();
		// one of the parent's ad images first, for its duration
		sendMessageWhatToUpdateUI( TypeUpdateUI_ShowAD );
		
	}
	public void LoadView()
	{
		LoadingAnimation = (ProgressBar) findViewById( R.id.item_loading);
		webView = (WebView) findViewById(R.id.webView1) ;
		BackgroundImage = (ImageView) findViewById( R.id.item_BackgroundImage);
		webView.setWebChromeClient( webChromeClient );
		webView.setWebViewClient( webViewClient );
		
		WebSettings settings = webView.getSettings();
		settings.setAppCacheEnabled( true );
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setJavaScriptEnabled( true );
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setPluginsEnabled(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setSupportMultipleWindows( false );
		settings.setSupportZoom( false );
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		settings.setUseWideViewPort( false );
		settings.setCacheMode( WebSettings.LOAD_NO_CACHE );
		shareButton = new ImageButton(this);
		shareButton.setVisibility(View.GONE);
		
	}
	public void LoadURLFromDisplayID()
	{
		webView.loadUrl("about:blank");
		String src_tag = getResources().getString(R.string.XMLTag_Item_Source);
		LinkedHashMap<String,String> item = getDataManager().getDataAttrItemByID(display_id);
		String src = item.get(src_tag);
		// An item without a source attribute shows a blank page and records no page view.
		if (src == null)
			src = "about:blank";
		else
		{
			try
			{
				URL xml_url = new URL( src );
				String GoogleAnalyticsPageHeader = getApplicationContext().getResources().getString(R.string.GoogleAnalyticsPageHeader);
				String googlePath = GoogleAnalyticsPageHeader + xml_url.getFile();
				
				Log.i("ItemActivity", "google path:" + googlePath );
				googleAnalyticsTracker.trackPageView(googlePath);
				
				
			}
			catch (Exception e )
			{
				Log.e("ItemActivity","Google Analytics Error " + e );
			}
		}				
		webView.loadUrl(src);
		// The page stays hidden behind the spinner until the progress callback or the ad timer
		// reveals it.
		LoadingAnimation.setVisibility( View.VISIBLE );
		webView.setVisibility(View.INVISIBLE);
		
		itemlist.indexOf( display_id );
		
		
	}
	
	@Override
	public void customUIUpdate( Message msg)
	{
		switch( msg.what )
		{
			case TypeUpdateUI_ShowAD:
				ShowADProcess();
				break;
			case TypeUpdateUI_ShowWebView:
				ShowWebViewAndButton();
				break;
		}
	}
	
	
	public void ShowADProcess()
	{
		String prev_id = getPrevID();
		if ( prev_id == null )
			return;
		
		// With no previous ID or no ads, the method returns before posting the delay runnable, so
		// only page progress reveals the WebView.
		int size = getADManager().getDataLengthByID( prev_id );
		if ( size == 0)
			return;
		
		FileManager fm = new FileManager( getApplicationContext() );
		String icon_tag = getResources().getString(R.string.XMLTag_AD_Icon);
		// Random index from 0 to size-1, e.g. size 3 and a random value of 0.7 give 2.1, cast to
		// 2.
		ad_index = (int) (Math.random()*Double.valueOf(size));
		String xid = getADManager().getDataAttrIDByIDAndIndex(prev_id, ad_index);
		// The image path is the app's data path, the resource folder, the icon tag folder and the
		// ad's ID; if no file exists there the background is left as it was.
		String adpath = fm.getAppPath( FileManager.TypeAppPath.TypeAppPathData ) + "/" 
				+ getResources().getString(R.string.ResourceSavePath) + "/"
				+ icon_tag + "/"
				+ xid; 
		
		if ( fm.fileExistsAtPath( adpath ) )
		{
			Drawable bm = BitmapDrawable.createFromPath( adpath );
			BackgroundImage.setImageDrawable( bm );
		}
		
		
		
		PostRunnableToThread( "dalayADAndShowWebViewRunnable_" + getID() , dalayADAndShowWebViewRunnable );
		
	}
	
	private Runnable dalayADAndShowWebViewRunnable = new Runnable()
	{
		public void run()
		{
			try
			{
				// The duration is in seconds, e.g. 5 sleeps 5000 ms, blocking the thread the
				// runnable runs on. The show message then goes back through customUIUpdate; on any
				// error it is logged and no show message is sent.
				int duration = getADManager().getDataAttrDurationByIDAndIndex(getPrevID(),ad_index);
				SystemClock.sleep( duration * 1000 );
				sendMessageWhatToUpdateUI( TypeUpdateUI_ShowWebView );
			}
			catch (Exception e )
			{
				Log.e("ItemActivity" , "DelayADAndShowWebViewProcess Error :" + e );
			}
		}
	};
	
	public void ShowWebViewAndButton()
	{
		 
		 webView.setVisibility( View.VISIBLE );
	}
	
}

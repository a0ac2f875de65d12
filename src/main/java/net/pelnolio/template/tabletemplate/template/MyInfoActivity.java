/*
 * Shows the current level's about page in a WebView, with a progress spinner made visible when a
 * load starts and hidden when a page finishes.
 */
package net.pelnolio.template.tabletemplate.template;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.LinkedHashMap;

import net.pelnolio.project.iphotoday.R;

public class MyInfoActivity extends BaseTemplateActivity{
	
	public ProgressBar LoadingAnimation;
	public WebView webView;
	
	public void onCreate (Bundle savedInstanceState) {
		Log.i("Activity", "MyInfoActivity oncreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itemlayout);
		LoadView();
	}
	
	public void LoadView(){
		LoadingAnimation = (ProgressBar) findViewById(R.id.item_loading);
		webView = (WebView)findViewById(R.id.webView1);
		
		webView.setWebViewClient(webViewClient);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginsEnabled(true);
	}
	
	private WebViewClient webViewClient = new WebViewClient() {
		public void onPageFinished(WebView view, String url) {
			LoadingAnimation.setVisibility(View.INVISIBLE);
		}
	};
	
	public void LoadURLFromDisplayID(){
		// Blanking first clears any previous page; with no about attribute the view stays on the
		// blank page.
		webView.loadUrl("about:blank");
		
    	String about_tag = getResources().getString(R.string.XMLTag_Level_About);
    	LinkedHashMap<String, String> level = getDataManager().getDataAttrLevelByID(getID());
    	String src = level.get(about_tag);
    	
    	if(src == null ) src = "about:blank";
    	webView.loadUrl(src);
		LoadingAnimation.setVisibility(View.VISIBLE);
		webView.setVisibility(View.VISIBLE);
	}

	@Override
	public void initUI(Message msg) {
		LoadURLFromDisplayID();
	}

}

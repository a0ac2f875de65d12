/*
 * Shows one page from a list of web pages in a WebView and lets the user step through the list
 * with prev/next buttons or horizontal swipes. onCreate reads the sibling URLs, share links, share
 * headers and names from intent extras keyed by position strings "0", "1", and so on. It builds
 * itemlist in that order and loads the entry named by the "src" extra. Every page change goes
 * through LoadURLFromDisplayID, which hides the page and locks the buttons until the
 * WebChromeClient progress callback unlocks them. The current page is tracked only by display_id,
 * whose position in itemlist is looked up on each use.
 */
package net.pelnolio.template.tabletemplate.template;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.pelnolio.project.iphotoday.R;

public class NewcomingActivity extends Activity {
	public WebView webView;
	public ProgressBar LoadingAnimation;
	public FrameLayout navigationBar;
	public ImageView nextButton, prevButton, BackgroundImage;
	public ImageButton navigationRightButton,shareButton;

	public Bundle bundlesrc;

	/**
	 * Page URLs keyed by position string; the number of entries sets how many keys are read into
	 * itemlist.
	 */
	public HashMap<String, String> onsamelevelsrc;

	/**
	 * Share link, share header and title for each page, keyed by the same position strings as
	 * onsamelevelsrc.
	 */
	public HashMap<String, String> onsamelevelsharelnk;
	public HashMap<String, String> onsamelevelsharehead;
	public HashMap<String, String> onsamelevelname;
	public ArrayList<String> itemlist = new ArrayList<String>(); // 本頁要做幾頁

	GestureDetector gestureDetector;
	/**
	 * URL of the page shown now; navigation finds the current position with
	 * itemlist.indexOf(display_id), so a value not in the list gives -1.
	 */
	public String display_id = null;
	private static GoogleAnalyticsTracker googleAnalyticsTracker;

	static final int TypeUpdateUI_ShowAD = 1;
	static final int TypeUpdateUI_ShowWebView = 2;

	public int ad_index = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("Activity", "ItemActivity oncreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newcoming);
		bundlesrc = this.getIntent().getExtras();
		if (bundlesrc != null) {
			onsamelevelsrc = (HashMap<String, String>) bundlesrc
					.getSerializable("onsamelevelsrc");
			onsamelevelsharelnk = (HashMap<String, String>) bundlesrc
					.getSerializable("onsamelevelsharelnk");
			onsamelevelsharehead = (HashMap<String, String>) bundlesrc
					.getSerializable("onsamelevelsharehead");
			onsamelevelname = (HashMap<String, String>) bundlesrc
					.getSerializable("onsamelevelname");
			Log.i("NewcomingActivity", "onsamelevelsrc:" + onsamelevelsrc);

			display_id = bundlesrc.getString("src");

		}
		

		// LoadView must run first: it creates shareButton, which the next line places on the
		// navigation bar, and the views that LoadURLFromDisplayID touches.
		LoadView();
		this.setNavigationBarRightButton(shareButton);


		String googleAnalyticsAccountID = this.getApplicationContext()
				.getResources().getString(R.string.GoogleAnalyticsAccountID);
		// Started before the first load because LoadURLFromDisplayID records a page view on this
		// shared static tracker.
		googleAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
		googleAnalyticsTracker.startNewSession(googleAnalyticsAccountID, 10,
				this.getApplicationContext());

		LinkedHashMap<String, String> linkedsrc = new LinkedHashMap<String, String>();
		// Keys are read as "0" to size-1, so three entries with keys "0", "1", "2" give itemlist
		// in that order; a missing key among them adds a null entry.
		for (int i = 0; i < onsamelevelsrc.size(); i++)
			linkedsrc.put(Integer.toString(i),
					onsamelevelsrc.get(Integer.toString(i)));

		Log.i("NewcomingActivity", "onsamelevelsrc_to_linkedsrc:" + linkedsrc);

	
		
		
		
		for (String key : linkedsrc.keySet()) {

			String src = linkedsrc.get(key);
			
			itemlist.add(src);
		}
		
		
		
		// itemlist must be filled before this call, since it sets prev/next visibility from the
		// position of display_id.
		LoadURLFromDisplayID(display_id);

		gestureDetector = new GestureDetector(
				this.getApplicationContext(),
				simpleOnGestureListener);

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen reloads the page and then finishes, so the activity is never kept in
		// the background and the caller always receives RESULT_OK.
		webView.reload();
		this.setResult(Activity.RESULT_OK);
		this.finish();

	}

	public void LoadView() {
		LoadingAnimation = (ProgressBar) findViewById(R.id.item_loading);
		navigationBar = (FrameLayout) findViewById(R.id.NavigationBar);
		webView = (WebView) findViewById(R.id.webView1);
		prevButton = (ImageView) findViewById(R.id.item_backbutton);
		nextButton = (ImageView) findViewById(R.id.item_nextbutton);
		BackgroundImage = (ImageView) findViewById(R.id.item_BackgroundImage);

		prevButton.setOnClickListener(PrevButtonEvent);
		nextButton.setOnClickListener(NextButtonEvent);

	

		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(webViewClient);
		// 允許快取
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

		// Feeds touches to gestureDetector so swipes on the page can change pages.
		webView.setOnTouchListener(WebViewTouchEvent);

		// Built in code rather than taken from the layout; onCreate adds it to the navigation bar.
		shareButton = new ImageButton(this);
		shareButton.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.share_button));
		
		
		shareButton.setOnClickListener(ShareButtonEvent);

	}

	public void LoadURLFromDisplayID(String src) {
		// 當ＵＲＬ還在開啟的時候，用預設載一個空時，把ＵＲＬ載到一個空的網頁，不然有些網頁會繼續loading
		webView.loadUrl("about:blank");

		// A null URL loads a blank page and skips the page-view record.
		if (src == null) {
			src = "about:blank";
		} else {
			try {
				URL xml_url = new URL(src);
				String GoogleAnalyticsPageHeader = this
						.getApplicationContext().getResources()
						.getString(R.string.GoogleAnalyticsPageHeader);
				// The tracked path is the configured header plus the URL's path and query, as
				// URL.getFile returns them.
				String googlePath = GoogleAnalyticsPageHeader
						+ xml_url.getFile();
				Log.i("ItemActivity", "google path:" + googlePath);

				googleAnalyticsTracker.trackPageView(googlePath);

			} catch (Exception e) {
				// A malformed URL or tracking failure is only logged; the page still loads below.
				Log.e("ItemActivity", "Google Analytics Error " + e);
			}
		}

		webView.loadUrl(src);
		// 預設不顯示

		
		shareButton.setEnabled(false);
		// Buttons stay disabled and the page hidden until onProgressChanged reports at least 80.
		prevButton.setEnabled(false);
		nextButton.setEnabled(false);

		LoadingAnimation.setVisibility(View.VISIBLE);
		webView.setVisibility(View.INVISIBLE);

		// Position comes from display_id, not the src argument, so callers set display_id first.
		// Position 0 hides prev and size-1 hides next; with one item both are hidden, and an id
		// missing from a non-empty list (-1) shows both.
		int index = itemlist.indexOf(display_id);
		if (index == 0) {
			prevButton.setVisibility(View.INVISIBLE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
		}

		if (index == itemlist.size() - 1) {
			nextButton.setVisibility(View.INVISIBLE);
		} else {
			nextButton.setVisibility(View.VISIBLE);

		}


	}

	/**
	 * Only TypeUpdateUI_ShowWebView acts; any other what value is ignored.
	 */
	public void customUIUpdate(Message msg) {
		switch (msg.what) {
		case TypeUpdateUI_ShowWebView:
			ShowWebViewAndButton();
			break;
		}

	}

	/**
	 * Reveals the page and unlocks navigation but leaves the spinner and the share button to the
	 * progress-100 step.
	 */
	public void ShowWebViewAndButton() {
		webView.setVisibility(View.VISIBLE);
	

		prevButton.setEnabled(true);
		nextButton.setEnabled(true);


	}

	private GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		// Thresholds are in raw screen pixels.
		final float FlingXDistance = 20;
		final float FlingYDistance = 20;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// 兩個點的Ｙ向量距離，不能超過一定距離
			if (Math.abs(e1.getRawY() - e2.getRawY()) < FlingYDistance) {

				// Dragging left by more than 20 goes to the next page: start x 300 and end x 250
				// give 50. Any other horizontal move over 20, which here can only be rightward,
				// goes back.
				if ((e1.getRawX() - e2.getRawX() > FlingXDistance)) {
					Log.i("NewcomingActivity", "onFling_next");

					// Calls the button listeners directly, so a swipe obeys the same end-of-list
					// limits as a tap.
					NextButtonEvent.onClick(null);
				} else if (Math.abs(e1.getRawX() - e2.getRawX()) > FlingXDistance) {
					PrevButtonEvent.onClick(null);

				}
			}
			return true;
		}
	};

	private WebChromeClient webChromeClient = new WebChromeClient() {

		@Override
		public void onProgressChanged(WebView view, int progress) {

			// At 80 percent the page is shown early; the visibility check stops this from
			// repeating on later progress calls.
			if (progress >= 80 && webView.getVisibility() == View.INVISIBLE) {
				ShowWebViewAndButton();
			}
			// Only a full load enables sharing and hides the spinner.
			if (progress == 100) {
				
				shareButton.setEnabled(true);
				LoadingAnimation.setVisibility(View.INVISIBLE);
				webView.setVisibility(View.VISIBLE);
				webView.requestFocus();

			}

			super.onProgressChanged(view, progress);
		}

	};
	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Uri uri = Uri.parse(url);
			if (uri.getScheme().toLowerCase().compareTo("market") == 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
			}

			if (uri.getScheme().toLowerCase().compareTo("http") == 0
					|| uri.getScheme().toLowerCase().compareTo("https") == 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
			}


			if (url.startsWith("vnd.youtube")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}

			if (url.startsWith("template")) {

				Log.i("itemact", "ed_loaded_url:" + url);

				view.loadUrl(url.replace("template://http//", "http://"));

			}

			return true;
		}
	};

	private View.OnClickListener ShareButtonEvent = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			// Share data is looked up by the current position as a string key, the same keys used
			// to build itemlist. With header News and title Today, the subject becomes
			// [News]:Today.
			int index = itemlist.indexOf(display_id);
			String share_link = onsamelevelsharelnk.get(Integer
					.toString(index));
			String share_head = onsamelevelsharehead.get(Integer
					.toString(index));
			String item_title = onsamelevelname.get(Integer.toString(index));
			String share_title = "[" + share_head + "]:" + item_title;
			sharingIntent.putExtra(Intent.EXTRA_TEXT, share_link);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, share_title);
			startActivity(Intent.createChooser(sharingIntent, "分享"));
		}

	};

	private View.OnClickListener PrevButtonEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			int index = itemlist.indexOf(display_id);
			int prev_index;
			// At the first position, or when display_id is not in the list (-1), prev_index equals
			// index and nothing happens.
			if (index <= 0)
				prev_index = index;
			else
				prev_index = index - 1;

			if (index != prev_index) {
				String xid;
				xid = itemlist.get(prev_index);
				display_id = xid;
				// display_id is set before loading because LoadURLFromDisplayID derives button
				// visibility from it.
				LoadURLFromDisplayID(display_id);
				Animation tran = AnimationUtils.loadAnimation(
						NewcomingActivity.this, R.anim.item_page_prev_move);
				webView.startAnimation(tran);
			}

		}
	};

	private View.OnClickListener NextButtonEvent = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i("NewcomingActivity", "next_itemlist:" + itemlist);
			int index = itemlist.indexOf(display_id);
			int next_index;

			Log.i("NewcomingActivity", "next_nowat:" + index);

			// At the last position nothing happens. When display_id is not in the list, -1 becomes
			// 0 and the first page loads; an empty list gives size-1 = -1, equal to index, so
			// nothing loads.
			if (index == itemlist.size() - 1)
				next_index = itemlist.size() - 1;
			else
				next_index = index + 1;

			if (index != next_index) {
				Log.i("NewcomingActivity", "next_next_index:" + next_index);
				String xid = itemlist.get(next_index);
				Log.i("NewcomingActivity", "next_xid:" + xid);
				display_id = xid;
				LoadURLFromDisplayID(display_id);
				Animation tran = AnimationUtils.loadAnimation(
						NewcomingActivity.this, R.anim.item_page_next_move);
				webView.startAnimation(tran);

			}
		}
	};

	private View.OnTouchListener WebViewTouchEvent = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false after feeding the detector lets the WebView still scroll and handle
			// taps.
			gestureDetector.onTouchEvent(event);
			return false;
		}
	};

	/**
	 * Removes any button placed earlier before adding the new one, so this method leaves at most
	 * one on the bar; passing null only removes the old one.
	 */
	public void setNavigationBarRightButton(ImageButton btn) {
		if (navigationRightButton != null)
			navigationBar.removeView(navigationRightButton);

		if (btn != null) {

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

			btn.setLayoutParams(lp);

			// Add this button
			navigationBar.addView(btn);

			navigationRightButton = btn;
		}
	}

}

/*
 * Hosts a WebView for the URL given in the "url" extra and routes navigation between itself,
 * HomeActivity and other apps. Pages under HttpUrl.WEBPATH get the AndroidForJs object under the
 * name "MEAP". Results for request codes 1 to 4 come back into the page as JavaScript callbacks,
 * and code 200 is passed to AndroidForJs. oldUrl, taken from the "oldurl" extra or else
 * HttpUrl.WEBURL, is where back leads once the WebView history is empty. JPush is stopped while a
 * chat page loads and resumed for every other page.
 */
package com.calmelin.testing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.calmelin.testing.app.AppManager;
import com.calmelin.testing.utils.AndroidForJs;
import com.calmelin.testing.utils.HttpUrl;

public class PublicWebView extends Activity {

	private WebView webview;
	private ImageButton back;
	private boolean showTitle;
	private long exitTime = 0;
	private LinearLayout public_webview_top;
	private ProgressBar progressBar;
	/**
	 * Back target used when the WebView has no history; "level=1" in it selects HomeActivity over
	 * another PublicWebView.
	 */
	String oldUrl = "";
	
	@Override
	@SuppressLint("JavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.public_webview);
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		oldUrl = intent.hasExtra("oldurl") ? intent.getStringExtra("oldurl") : HttpUrl.WEBURL;

		webview = (WebView) findViewById(R.id.mpublic_webview_webview);
		
		//禁止长按事件
		webview.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the WebView's own long-press handling
				// does not run.
				return true;
			}
		});
		webview.setVerticalScrollBarEnabled(false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		// The bridge is added only when the first URL is under WEBPATH; pages reached later in
		// this same activity keep whatever was set here.
		if (url.startsWith(HttpUrl.WEBPATH))
			webview.addJavascriptInterface(new AndroidForJs(PublicWebView.this,webview), "MEAP");
		webview.loadUrl(url);
		webview.setWebViewClient(new MyWebViewClient());
		// Registers this screen in the app-wide AppManager list.
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the ACTION_DOWN of back is consumed; other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			handled = true;
			// The page history is used up before leaving this screen.
			if (webview.canGoBack()) {
				webview.goBack();

			} else {
				// With no history left, an oldUrl containing "level=1" reopens HomeActivity;
				// otherwise a new PublicWebView loads oldUrl with WEBURL as its back target, so
				// the next back from there goes to WEBURL.
				if (oldUrl.contains("level=1")) {
					Bundle bundle = new Bundle();
					bundle.putString("url", oldUrl);
					Intent intent = new Intent(PublicWebView.this,
							HomeActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				} else {
					 Bundle bundle = new Bundle();
					 bundle.putString("url", oldUrl);
					 bundle.putString("oldurl", HttpUrl.WEBURL);
					 Intent intent = new Intent(PublicWebView.this,
					 PublicWebView.class);
					 intent.putExtras(bundle);
					 startActivity(intent);
					 finish();
					 overridePendingTransition(R.anim.slide_in_right,
					 R.anim.slide_out_left);
				}

			}
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code selects the page callback: codes 1 and 2 both call CallBackImage, 3
		// calls CallBackScanCode and 4 calls CallBackVoice, each only on RESULT_OK.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			String imgURL = data.getExtras().getString("imgURL");
			webview.loadUrl("javascript:CallBackImage('" + escapeJs(imgURL) + "')");
		}
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			String imgSizeURL = data.getExtras().getString("imgSizeURL");
			webview.loadUrl("javascript:CallBackImage('" + escapeJs(imgSizeURL) + "')");
		}
		if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
			String code = data.getExtras().getString("result");
			webview.loadUrl("javascript:CallBackScanCode('" + escapeJs(code) + "')");
		}
		if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
			String audioURL = data.getExtras().getString("audioURL");
			webview.loadUrl("javascript:CallBackVoice('" + escapeJs(audioURL) + "')");
		}
		// Code 200 is forwarded whatever the result; a cancelled or failed pick passes null to
		// AndroidForJs.photoPicked.
		if (requestCode == 200) {
			AndroidForJs.photoPicked(resultCode == Activity.RESULT_OK ? data : null);
		}

	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		// A null value stays null, and the concatenation then sends the text null to the page.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again; for example, a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Keeps app pages inside this WebView, hands other URLs to the system, and moves level-1 and
	 * Home/Index pages to HomeActivity.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error shows the description and replaces the page with the bundled
			// error.html.
			Toast.makeText(PublicWebView.this, "Oh no! " + description,
					Toast.LENGTH_SHORT).show();
			view.loadUrl("file:///android_asset/error.html");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// The push toggle here and in onPageStarted covers both link clicks and loads started
			// in other ways.
			if (url.contains("ExpertDoctor/Chat/Chat")
					|| url.contains("Index/Chat/Chat")) {
				JPushInterface.stopPush(getApplicationContext());
			} else {
				JPushInterface.resumePush(getApplicationContext());
			}

			// Any URL outside WEBPATH, including mailto:, geo: and tel:, goes to the system
			// ACTION_VIEW handler while this page stays.
			if (url.startsWith("mailto:") || url.startsWith("geo:")
					|| url.startsWith("tel:") || !url.startsWith(HttpUrl.WEBPATH)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} else if (url.contains("level=1")) {
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				Intent intent = new Intent(PublicWebView.this,
						HomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			} else if (url.contains("Home/Index/")) {
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				Intent intent = new Intent(PublicWebView.this,
						HomeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}

			else {
				// Remaining app URLs load in this WebView.
				view.loadUrl(url);
				return false;
			}
			// Returning true marks the URL as handled here, so the WebView does not load it.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (url.contains("ExpertDoctor/Chat/Chat")
					|| url.contains("Index/Chat/Chat")) {
				JPushInterface.stopPush(getApplicationContext());
			} else {
				JPushInterface.resumePush(getApplicationContext());
			}

		}
	}

}

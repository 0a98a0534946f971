/*
 * Hosts the main portal page in a WebView and bridges it to native features. onCreate starts push,
 * appends the push registration ID to the URL as clientid, exposes AndroidForJs as "MEAP" only to
 * portal pages, and loads the page. MyWebViewClient sends non-portal links to the system, loads
 * "/Home" links in place, restarts this activity for "level=1" links and opens PublicWebView for
 * the rest; chat pages pause push. onActivityResult returns results from native screens to the
 * page through JavaScript callbacks, and Back must be pressed twice within 2 seconds to exit.
 */
package com.calmelin.testing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.calmelin.testing.app.AppManager;
import com.calmelin.testing.utils.AndroidForJs;
import com.calmelin.testing.utils.HttpUrl;
import com.calmelin.testing.utils.NetworkUtils;
import com.calmelin.testing.utils.StringUtils;
import com.calmelin.testing.widget.CustomAlertDialog;
import com.calmelin.testing.widget.MyWebView;
import com.umeng.update.UmengUpdateAgent;

import org.json.JSONObject;

/**
 * 
 * 首页面
 * 
 */
public class HomeActivity extends Activity {

	private MyWebView webview;
	private boolean showTitle;
	private ProgressBar progressBar;
	private ProgressBar progressbar;
	private ImageButton back;
	public String clientid;
	private LinearLayout public_webview_top;
	// 退出时的时间
	private long exitTime = 0;
	String oldUrl = "";
	CustomAlertDialog pd;

	@Override
	@SuppressLint("JavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		JPushInterface.setLatestNotificationNumber(this, 1);
        
		// Up to 100 immediate retries, stopping at the first non-empty ID; otherwise the URL gets
		// whatever the last call returned.
		for(int m=0;m<100;m++)
		{
			clientid = JPushInterface.getRegistrationID(getApplicationContext());
			if(clientid!="" && clientid.length()>0)
			{break;}
		}

		webview = (MyWebView) findViewById(R.id.public_webview_webview);
		// 获得跳转传的参数
		String url=this.getIntent().getStringExtra("url");
		// Keeps the URL without clientid; it is passed on to PublicWebView as "oldurl".
		oldUrl=url;
		// 极光
		if(url.contains("?")) {
			url += "&clientid=" + clientid;
		}
		else{
			url += "?clientid=" + clientid;
		}
		

		LayoutInflater inflater = LayoutInflater.from(this);
		progressbar = (ProgressBar) inflater.inflate(R.layout.progressbar,
				null);
		progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 6, 0, 0));
		webview.setVerticalScrollBarEnabled(false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		// 在js中调用本地java方法，只给门户自己的页面
		if (url.startsWith(HttpUrl.WEBPATH))
			webview.addJavascriptInterface(new AndroidForJs(this, webview), "MEAP");

		webview.loadUrl(url);
		webview.setWebViewClient(new MyWebViewClient());

		/** Umeng更新 */
		if (NetworkUtils.isWifi(this)) {
			UmengUpdateAgent.setUpdateCheckConfig(false);
			UmengUpdateAgent.update(this);
		}
		//将Activity添加到堆栈中
		AppManager.getAppManager().addActivity(HomeActivity.this);
	}

	// 菜单点击跳转方法
	private class MyWebViewClient extends WebViewClient {
		@Override
		// 网页加载错误时调用
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			Toast.makeText(HomeActivity.this, "Oh no! " + description,
					Toast.LENGTH_SHORT).show();
			// The local error page receives the failing URL HTML-encoded as backurl.
			view.loadUrl("file:///android_asset/error.html?backurl="
					+ StringUtils.htmlencode(failingUrl));
		}

		@Override
		// 网频加载时系统调用
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Chat pages stop push and all others resume it; onPageStarted repeats the test so
			// pages reached without a link click keep push in the same state.
			if (url.contains("ExpertDoctor/Chat/Chat") || url.contains("Index/Chat/Chat")) {

				JPushInterface.stopPush(getApplicationContext());
			} else {
				JPushInterface.resumePush(getApplicationContext());
			}


			
			// 重定向url；门户以外的链接交给系统打开，不进带MEAP的页面
			if (url.startsWith("mailto:") || url.startsWith("geo:")
					|| url.startsWith("tel:") || !url.startsWith(HttpUrl.WEBPATH)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} else {
				// 返回菜单跳转
				if (url != null && url.contains("/Home")) {
					view.loadUrl(url);
				} else if (url.contains("level=1")) { // 菜单选项跳转
					// Intent跳转homeactivity，并携带参数url
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					Intent intent = new Intent(HomeActivity.this,
							HomeActivity.class);
					intent.putExtras(bundle);

					HomeActivity.this.startActivity(intent);

					// Finishing replaces this activity instead of stacking a new one on it.
					HomeActivity.this.finish();
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				} else {
					// Intent跳转PublicWebView，并携带参数url
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					bundle.putString("oldurl", oldUrl);
					Intent intent = new Intent(HomeActivity.this,
							PublicWebView.class);
					intent.putExtras(bundle);

					HomeActivity.this.startActivity(intent);

					HomeActivity.this.finish();
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				}
			}
			// Always true, so the WebView never loads a URL on its own; only the "/Home" branch
			// loads, through loadUrl.
			return true;
		}

		@Override
		// 网页加载结束时系统调用
		public void onPageFinished(WebView view, String url) {
			// 重新设置打开js
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			if (url.contains("ExpertDoctor/Chat/Chat") || url.contains("Index/Chat/Chat")) {

				JPushInterface.stopPush(getApplicationContext());
			} else {
				JPushInterface.resumePush(getApplicationContext());
			}

		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {  
            // exitTime starts at 0, so the first press always shows the toast; e.g. presses at 0
            // ms and 1500 ms exit, while a second press at 2500 ms only shows the toast again and
            // resets the timer.
            if ((System.currentTimeMillis() - exitTime) > 2000) {  
                Toast.makeText(getApplicationContext(), "再按一次退出程序",  
                        Toast.LENGTH_SHORT).show();  
                exitTime = System.currentTimeMillis();  
            } else {  
            	//关闭所有的Activity，直接退出程序
            	AppManager.getAppManager().AppExit(this);
            }
            // Consuming Back means it never goes through WebView history or finishes this activity
            // alone.
            return true;  
        }
        return super.onKeyDown(keyCode, event);  
    }  


	/** 处理JS接口返回值 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 1 to 4 each need RESULT_OK and read one string extra; JSONObject.quote makes it an
		// escaped JavaScript string literal, e.g. ab"c becomes "ab\"c", so quotes in the value
		// cannot break the call.
		super.onActivityResult(requestCode, resultCode, data);

		// 拍照
		if (requestCode == 1 && resultCode == RESULT_OK) {

			String imgURL = data.getExtras().getString("imgURL");
			webview.loadUrl("javascript:CallBackImage(" + JSONObject.quote(imgURL) + ")");
		}

		// 选择照片
		if (requestCode == 2 && resultCode == RESULT_OK) {

			String imgSizeURL = data.getExtras().getString("imgSizeURL");
			webview.loadUrl("javascript:CallBackImage(" + JSONObject.quote(imgSizeURL) + ")");
		}

		// 扫码
		if (requestCode == 3 && resultCode == RESULT_OK) {

			String code = data.getExtras().getString("result");
			webview.loadUrl("javascript:CallBackScanCode(" + JSONObject.quote(code) + ")");
		}

		// 语音
		if (requestCode == 4 && resultCode == RESULT_OK) {

			String audioURL = data.getExtras().getString("audioURL");
			webview.loadUrl("javascript:CallBackVoice(" + JSONObject.quote(audioURL) + ")");
		}

		// 相册选图，交回给等待中的openLocalPhoto
		if (requestCode == 200) {
			// Forwards null when the picker did not return RESULT_OK, so the waiting request is
			// completed on cancel as well.
			AndroidForJs.photoPicked(resultCode == RESULT_OK ? data : null);
		}

	}

	
}

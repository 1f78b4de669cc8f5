/*
 * Shows one web page inside an activity, set up from string extras on the launching intent.
 * onCreate reads the flags and finds the title bar, progress bar and web view. When JavaScript is
 * on, it applies a setting provider, by default a script bridge named "bonus". It then records the
 * start URL's host and loads the URL through loadUrl. loadUrl adds the login token header, keeps
 * same-host links inside the view, sends other links to an outside viewer and drives the progress
 * bar. Back steps through web history when allowed before finishing with result code 601, and
 * resuming after a pause reloads the current page unless that is turned off.
 */
package com.melmevia.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.melmevia.R;
import com.melmevia.apputils.LoginInfo;
import com.melmevia.apputils.ServerAction;
import com.melmevia.ctrls.TitleBarLayout;
import com.melmevia.utils.AppUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityWebView extends ActivityBase
{
	/**
	 * Set by onPause and cleared only when onResume reloads, so together with mUrlReLoad it
	 * decides whether coming back to the activity reloads the page.
	 */
	protected boolean mPaused;
	protected boolean mUrlReLoad;	
	
	private WebView       mWebView;
	private ProgressBar   mLoadProgBar;
	/**
	 * When true, back first moves through the web view's history and finishes the activity only
	 * once that history is empty.
	 */
	private boolean       mBackInWeb;
	/**
	 * Host of the start URL. It stays null when no URL was given, and then isOwnPage is false for
	 * every link, so all link clicks leave the view.
	 */
	private String        mHost;
	
	public static final String PARAM_URL = "url";
	public static final String PARAM_TITLE = "title";		
	/**
	 * The option extras are strings compared against "true" or "false", not boolean extras.
	 */
	public static final String PARAM_LOAD_NO_CACHE = "load_no_catch";
	
	public static final String PARAM_ENABLE_BACK_IN_WEB = "enable_back_in_web";
	
	public static final String PARAM_ENABLE_TITLE = "enable_title";
	public static final String PARAM_ENABLE_JS    = "enable_js";
	public static final String PARAM_SETTING_PROVIDER = "setting_provider";
	
	public static final String PARAM_URL_RELOAD = "url_reload";
	
	/**
	 * Applied only when JavaScript is enabled. Because it is read with getSerializableExtra, a
	 * provider passed in the intent must be Serializable.
	 */
	public interface WebViewSettingProvider
	{
		void settingWebView(ActivityBase act, WebView webView);
	}
	
	/**
	 * Used when the intent carries no provider, it exposes DefaultJSInterface to page scripts
	 * under the global name "bonus".
	 */
	private class DefaultWebViewSetting implements  WebViewSettingProvider, Serializable
	{
		@SuppressLint("AddJavascriptInterface")
		@Override
		public void settingWebView(ActivityBase act, WebView webView) 
		{
			webView.addJavascriptInterface(new DefaultJSInterface(), "bonus");
		}	
	}
	
	private class DefaultJSInterface 
	{
		/**
		 * Built lazily by setJSResult and handed back as the activity result by Close.
		 */
		Intent resultIntent;
		
		@JavascriptInterface
		public void processAction(String strAction)
    	{
			try 
			{
				// Input that is not valid JSON is printed and ignored, so no server action runs.
				JSONObject json = new JSONObject(strAction);
				
				ServerAction sa = ServerAction.parse(json);
				
				ActivityWebView.this.processServerAction(sa);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
    	}		
		
		@JavascriptInterface
		public void goStore(String packageName)
		{
			ActivityWebView.this.toGooglePlayStore(packageName);
		}
		
		@JavascriptInterface
		public void Close()
		{
			// If the page never stored a value, the activity finishes without this method setting
			// a result.
			if(resultIntent != null)
				ActivityWebView.this.setResult(601, resultIntent);
			
			ActivityWebView.this.finish();
		}
		
		@JavascriptInterface 
		public void goHomePage(int pageIndex)
		{
			ActivityWebView.this.backHomepage(pageIndex);
		}
		
		@JavascriptInterface 
		public void goGoodDetailPage(int gstatus, int gid)
		{
			ActivityWebView.this.showGoodDetail(gid, 0, false);
		}
		
		@JavascriptInterface
		public void goGoodTypePage(int typeid, String title)
		{
			ActivityWebView.this.showGoodsByType(typeid, title);
		}
		
		@JavascriptInterface 
		public void goSearchResultPage(String keyword)
		{
			ActivityWebView.this.showSearchResult(keyword);
		}
		
		@JavascriptInterface
		public void goChargePage()
		{
			ActivityWebView.this.showChargePage(0, true);
		}
		
		@JavascriptInterface
		public void setJSResult(String key, String value)
		{
			// Values build up across calls until Close, and a repeated key replaces the earlier
			// value.
			if(resultIntent == null)
				resultIntent = new Intent();
			
			resultIntent.putExtra(key, value);
		}		
	};
	
	WebViewSettingProvider webViewSettingProvider;
	
	TitleBarLayout tbLayout;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_web_view);
		
		tbLayout = (TitleBarLayout)findViewById(getTitleBarId());
		mLoadProgBar = (ProgressBar)findViewById(R.id.webvw_progressbar);
		mWebView = (WebView)findViewById(R.id.webvw_bulletin);
		
		// All three views must exist in the layout, because later code uses them without null
		// checks.
		if(tbLayout == null || mLoadProgBar == null || mWebView == null)
			throw new UnknownError("ActivityWebView.onCreate --- findViewById failed.");
		
		Intent intent = getIntent();
		String url = intent.getStringExtra(PARAM_URL);				
		
		boolean isEableJS = true;
		boolean isLoadNoCache = false;
		boolean isEnableTitle = true;
		
		String sEnableTitle = intent.getStringExtra(PARAM_ENABLE_TITLE);		
		// A missing extra shows the title bar, while any other value than "true" hides it; for
		// example, "yes" hides it.
		if (sEnableTitle == null || sEnableTitle.equals("true")) 
			isEnableTitle = true;
		else
			isEnableTitle = false;
		
		if (isEnableTitle)
		{
			String title = intent.getStringExtra(PARAM_TITLE);
			
			// An empty title keeps whatever title the layout already has.
			if (!TextUtils.isEmpty(title))
				tbLayout.setTitle(title);
		}
		else
		{
			tbLayout.setVisibility(View.GONE);
		}
		
		String enableJS = intent.getStringExtra(PARAM_ENABLE_JS);
		
		// JavaScript is off unless the extra is exactly "true", so without it neither the provider
		// nor the bridge is installed.
		if(enableJS != null && enableJS.equals("true"))
			isEableJS = true;
		else
			isEableJS = false;
		
		
		String loadNoCache = intent.getStringExtra(PARAM_LOAD_NO_CACHE);
		if(loadNoCache != null && loadNoCache.equals("true"))
			isLoadNoCache = true;
		else
			isLoadNoCache = false;
		
		String backInWeb = intent.getStringExtra(PARAM_ENABLE_BACK_IN_WEB);
		
		// Web back navigation is on unless the extra is exactly "false".
		mBackInWeb = (backInWeb == null || !backInWeb.equals("false"));
		
		
		if(isEableJS)
		{		
	        mWebView.getSettings().setJavaScriptEnabled(true);
	        
	        webViewSettingProvider = (WebViewSettingProvider)intent.getSerializableExtra(PARAM_SETTING_PROVIDER);
			
	        if(webViewSettingProvider == null)
	        	webViewSettingProvider = new DefaultWebViewSetting();
	        
			webViewSettingProvider.settingWebView(ActivityWebView.this, mWebView);
		}
        
		if (isLoadNoCache)
		{
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			// Passing true also removes cached files from disk, not only from memory.
			mWebView.clearCache(true);
		}
		
		String urlReload = intent.getStringExtra(PARAM_URL_RELOAD);		
		mUrlReLoad = (urlReload == null || !urlReload.equals("false"));
		
		mPaused = false;
		if(!TextUtils.isEmpty(url))
		{
			// The host is recorded before the first load so that isOwnPage can judge the links on
			// that page. An empty URL loads nothing and leaves mHost null.
			mHost = Uri.parse(url).getHost();
			loadUrl(url);
		}
	}
	
	public void onPause()
	{
		super.onPause();
		
		mPaused = true;
	}
	
	public void onResume()
	{
		super.onResume();
		
		if(mPaused && mUrlReLoad)
		{
			mPaused = false;
			// This uses the current URL, so a page reached inside the view is what reloads, and
			// going through loadUrl builds the token header again.
			String url = mWebView.getUrl();
			
			if(!TextUtils.isEmpty(url))
			{
				loadUrl(url);
			}
		}
	}
	
	void loadUrl(String url)
	{
        // Built once for each loadUrl call and captured by the client below, so later same-host
        // link loads reuse the token as it was at this call.
        final HashMap<String, String> addHeaders = new HashMap<String, String>();
        
		// Logged-in users pass their token to the page as a request header
		LoginInfo loginfo = AppUtils.getLoginInfo();
		String sToken = loginfo.getOptToken();
		// The token header is added only when the user is logged in and the token is not empty.
		if(loginfo.isLogined() && !sToken.isEmpty()){		
			
			addHeaders.put("X-Client-Token", sToken);			
		}

		
        mWebView.loadUrl(url,addHeaders );
        
        // A new client replaces the old one on every loadUrl call, each holding that call's
        // headers.
        mWebView.setWebViewClient(new WebViewClient()
		{
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) 
            {
        		// Pages of another host open in the browser, away from the token and the JS bridge
        		if(!isOwnPage(url))
        			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        		else
        			view.loadUrl(url, addHeaders);
    			// The method returns true in both branches, so the WebView never loads a clicked
    			// link by itself.
    			return true;
            }
		});
        
        mWebView.setWebChromeClient(new WebChromeClient() 
        {
	        public void onProgressChanged(WebView view, int progress) 
	        {
		        // At 100 the bar is hidden; any lower value shows it again, so the next load
		        // brings it back.
		        if(progress == 100) 
		        {
		        	mLoadProgBar.setProgress(100);
		        	mLoadProgBar.setVisibility(View.GONE);
		        }
		        else
		        {
		        	mLoadProgBar.setVisibility(View.VISIBLE);
		        	
		        	mLoadProgBar.setProgress(progress);
		        	mLoadProgBar.invalidate();
		        }
	        }
        });
	}
	
	private boolean isOwnPage(String url)
	{
		// Hosts must match exactly, so a subdomain of the start host counts as foreign, and a URL
		// without a host never matches.
		return mHost != null && mHost.equals(Uri.parse(url).getHost());
	}
	
	/**
	 * Back button on the title bar. Unlike onBackPressed, it calls clickBackReport and finishes
	 * directly.
	 */
	private void OnBack()
	{
		if(mBackInWeb && mWebView.canGoBack())
			mWebView.goBack();
		else
		{
			setResult(601, null);
			
		    clickBackReport();
			
			finish();
		}
	}
	
	@Override
	protected boolean processSelfServerAction(ServerAction sa)
	{
		return true;
	}
	
	public void onBackPressed() 
	{
		if(mBackInWeb && mWebView.canGoBack())
			mWebView.goBack();
		else 
		{
			setResult(601, null);
			
			super.onBackPressed();
		}
    }
	
	@Override
	public void onTitleBarClick(View v)
	{		
		// The title bar is looked up again through findViewById here instead of reading the field.
		TitleBarLayout tbLayout = (TitleBarLayout)findViewById(getTitleBarId());

		if(tbLayout == null)
			return;
				
		if(v.getId() == tbLayout.getBackBtnId())
		{
			OnBack();
			return;			
		}
		else if(v.getId() == R.id.btn_tb_right)
		{
			// The right button closes the page at once, whatever the web history holds.
			setResult(601, null);
			
			clickBackReport();
			
			finish();			
		}		
	}
}

/*
 * Signs the user in to Sina Weibo with OAuth in a WebView, saves the resulting credentials and
 * then moves on to another screen. Each onStart clears the sign-in state and starts a WeiboThread,
 * which fetches a request token on a background thread and loads its authorization page in the
 * WebView. After every page load, the page HTML is sent through the "Methods" JavaScript bridge to
 * getHTML, which uses getPin to look for a six-digit PIN. A PIN found there is stored in
 * oauthVerifier and signalled through uiHandler. That handler swaps the token and PIN for an
 * access token on a new thread, verifies the user, saves the tokens and opens the next activity.
 */
package com.syratix.android.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.syratix.android.photo.pojo.LocalPhoto;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weibo4android.User;
import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

public class RequestWeiboActivity extends Activity {
	
	private String TAG = "REQUESTWEIBO";
	private TextView loginMsg;
	private RelativeLayout loginmask;
	private String oauthVerifier;
	private User sinaUser;
	private RequestToken requestToken;
	/**
	 * Created in a field initializer on the UI thread, so its looper is the main looper; uiHandler
	 * and the posts in getHTML run there.
	 */
	private Handler handler = new Handler();
	private Handler uiHandler;
	private Button back;
	/**
	 * "setting" means the user came from settings. Any other value, or none, means the upload
	 * flow. This decides whether the uploads are read and which activity opens after sign-in.
	 */
	private String from;
	private ArrayList<LocalPhoto> photos;
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().hasExtra("from")) {
			from = getIntent().getExtras().getString("from");
		}
		if (!"setting".equals(from)) {
			// The list is kept only so it can be passed on to PushMsgSNSActivity once sign-in
			// succeeds.
			photos = (ArrayList<LocalPhoto>) getIntent().getSerializableExtra("uploads");
		}
		setContentView(R.layout.p_sina);
		context = this;
		loginMsg = (TextView)findViewById(R.id.login_sina_message);
		loginmask = (RelativeLayout)findViewById(R.id.login_form_mask);
		back = (Button)findViewById(R.id.btn_request_cancel);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}
	
	/**
	 * Extracts the first six-digit PIN found in the given page HTML.
	 * @param str page HTML
	 * @return the PIN, or an empty string if none was found
	 */
	 public String getPin(String str) {
		String pin = "";
		
		// Any run of six digits matches, even inside a longer number: "12345678" gives "123456".
		String regEx = "[0-9]{6}"; 

        Pattern pattern = Pattern.compile(regEx); 
        Matcher m = pattern.matcher(str);
        boolean result = m.find();
        if(result) 
            pin = m.group(0);
        
        return pin;
	 }
	
	/**
	 * Login in Sina Oauth Window Thread
	 *
	 */
	private class WeiboThread extends Thread {
		@Override
		public void run()
		{
			// Views and the WebView are changed on the UI thread only; this thread does the
			// network calls.
			runOnUiThread(new Runnable() {
				public void run() {
					loginMsg.setVisibility(View.VISIBLE);
					loginmask.setVisibility(View.GONE);
					loginMsg.bringToFront();
				}
			});
			
			// The message arrives on the main looper, so the token exchange is handed to a
			// thread of its own.
			uiHandler = new Handler(handler.getLooper()) {
				@Override
				public void handleMessage(Message msg)
				{
					new Thread() {
						public void run()
						{
							sinaUser = null;
							AccessToken accessToken = null;
							// At most four attempts (i = 0 to 3), stopping at the first non-null
							// token. A 401 is only logged; other errors print their stack trace.
							for (int i = 0; accessToken == null && i <= 3; i++) {
								try {
									accessToken = requestToken.getAccessToken(oauthVerifier);
								} catch (WeiboException te) {
									if (401 == te.getStatusCode()) {
										Log.d(TAG, "Unable to get the access token.");
									} else {
										te.printStackTrace();
									}
								}
							}
					
							if(null != accessToken) {
				    			Weibo weibo = new Weibo();
				    			// 设置accessToken和accessTokenSecret
				    			weibo.setOAuthAccessToken(accessToken.getToken(), accessToken.getTokenSecret());
				    			weibo.setOAuthConsumer(
				    					"YOUR_SINA_APP_KEY",
										"YOUR_SINA_APP_SECRET");
				    			try {
									sinaUser = weibo.verifyCredentials();
								} catch (WeiboException e) {
									e.printStackTrace();
								}
		    			
				    			// Preferences are written only after verifyCredentials returns a
				    			// user. Both "setting_sina" and "sinapush" are set to true along
				    			// with the screen name and both token parts.
				    			if(null !=sinaUser) {
				    				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				    				SharedPreferences.Editor editor = sp.edit();
				    				editor.putString("sina_screen_name", sinaUser.getScreenName());
				    				editor.putString("sina_access_token_secret", accessToken.getTokenSecret());
				    				editor.putString("sina_access_token", accessToken.getToken());
				    				editor.putBoolean("setting_sina", true);
				    				editor.putBoolean("sinapush", true);
				    				editor.commit();
		    				
				    			}
							}
					
							// With no verified user, nothing further happens and the activity
							// stays on the sign-in page.
							if(null !=sinaUser) {
						
								if ("setting".equals(from)) {
									Intent intent = new Intent();
									intent.setClass(getApplicationContext(), SettingActivity.class);
									startActivity(intent);
									finish();
							
								} else {
									Intent intent = new Intent();
									intent.putExtra("uploads", photos);
									intent.setClass(getApplicationContext(), PushMsgSNSActivity.class);
									startActivity(intent);
									finish();
								}
						
							}
					
						}
					}.start();
				}
			};
			
			try {
    			System.setProperty("weibo4j.oauth.consumerKey", "YOUR_SINA_APP_KEY");
    			System.setProperty("weibo4j.oauth.consumerSecret",
    			"YOUR_SINA_APP_SECRET");
    			System.setProperty("weibo4j.debug", "false");
    			Weibo weibo = new Weibo();
    			final WebView web = (WebView) findViewById(R.id.login_sina);

    			weibo.setOAuthConsumer("YOUR_SINA_APP_KEY",
    					"YOUR_SINA_APP_SECRET");

    			// This call and getAuthenticationURL use the network, so they run on this thread
    			// and not the UI thread. A WeiboException ends this run without loading any page.
    			requestToken = weibo.getOAuthRequestToken();
    			final String oauthUrl = requestToken.getAuthenticationURL();
    			Log.d(TAG,
    					"requestToken.getAuthenticationURL():" + oauthUrl);
    			runOnUiThread(new Runnable() {
    				public void run() {
	    			web.getSettings().setJavaScriptEnabled(true);
	    			web.getSettings().setSupportZoom(true);
	    			web.getSettings().setBuiltInZoomControls(true);
	    			web.getSettings().setSavePassword(false);
	    			web.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
	    			// The name "Methods" must match the script injected in onPageFinished, or
	    			// getHTML is never called.
	    			web.addJavascriptInterface(new JavaScriptInterface(),
							"Methods");
	    			WebViewClient wvc = new WebViewClient(){
	    	        	@Override public void onPageFinished(WebView view, String url) {
	    	            super.onPageFinished(view, url);
	    	            loginMsg.setVisibility(View.GONE);
	    	            // The page's HTML comes back later, in getHTML, which checks it for the PIN.
	    	            view.loadUrl("javascript:window.Methods.getHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
	    			}

	    	        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	        super.onReceivedError(view, errorCode, description, failingUrl);
	    	        Toast.makeText(getApplicationContext(), "onReceivedError", Toast.LENGTH_LONG).show();
	    	        // A load error restarts the whole flow in a new WeiboThread, which overwrites
	    	        // requestToken and uiHandler with fresh ones.
	    	        WeiboThread weiboThread = new WeiboThread();
					weiboThread.start();
	    	        }
	    			};
	    			web.setWebViewClient(wvc);
	    			web.loadUrl(oauthUrl);
    				}
    			});
    			
				} catch (WeiboException e) {
					e.printStackTrace();
				}
		}
	}
	
	public class JavaScriptInterface {
		
		@JavascriptInterface
		public void getHTML(String html) {
			
			// getPin returns an empty string when the page holds no six-digit number, and the
			// check below treats that as no PIN.
			RequestWeiboActivity.this.oauthVerifier = getPin(html);
			// Called off the UI thread, once the page has finished loading.
			handler.post(new Runnable() {
				public void run() {
					// Only a non-blank PIN shows the mask and sends message 0 to uiHandler. Pages
					// without one leave the WebView as it is.
					if (null !=oauthVerifier && !"".equals(oauthVerifier.trim())) {
						loginMsg.setVisibility(View.VISIBLE);
						loginmask.setVisibility(View.VISIBLE);
						loginmask.bringToFront();
						loginMsg.setText(getResources().getString(R.string.label_login_sina_msg_mask));
						loginMsg.bringToFront();
						uiHandler.sendEmptyMessage(0);
					}
				}
			});
		}
	}
	
	/**
	 * Each start begins the sign-in afresh: a new request token and its page.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Cleared so that a PIN or token from an earlier start is not reused with the new request
		// token.
		oauthVerifier = null;
		requestToken = null;
		WeiboThread weiboThread = new WeiboThread();
		weiboThread.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}

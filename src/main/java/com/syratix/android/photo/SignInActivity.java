package com.syratix.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

/**
 * Base of the Tencent Weibo and Qzone sign-in screens: the site's authorization page is shown in a
 * WebView, the verifier it shows (the text of its element with verifierId) is read from the page
 * HTML and handed to signIn on a worker thread. Goes back to SettingActivity when started from
 * "setting", else on to the site's push screen with the photos.
 */
public abstract class SignInActivity extends Activity {

	protected String TAG;
	protected TextView loginMsg;
	private RelativeLayout loginmask;
	private String verifier;
	protected Handler handler = new Handler();
	private String from;
	private ArrayList<LocalPhoto> photos;

	private final int layout;
	private final int webViewId;
	private final int messageId;
	private final int loginMessage;
	private final int maskMessage;
	private final String verifierId;
	private final Class<? extends Activity> pushScreen;

	protected SignInActivity(String tag, int layout, int webViewId, int messageId, int loginMessage,
			int maskMessage, String verifierId, Class<? extends Activity> pushScreen) {
		this.TAG = tag;
		this.layout = layout;
		this.webViewId = webViewId;
		this.messageId = messageId;
		this.loginMessage = loginMessage;
		this.maskMessage = maskMessage;
		this.verifierId = verifierId;
		this.pushScreen = pushScreen;
	}

	/** Loads the site's authorization page, through showAuthorizePage. */
	protected abstract void requestAuthorization();

	/**
	 * Exchanges the verifier for the account's tokens and keeps them in the default preferences;
	 * false when the site refused.
	 */
	protected abstract boolean signIn(String verifier);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().hasExtra("from")) {
			from = getIntent().getExtras().getString("from");
		}
		if (!"setting".equals(from)) {
			photos = (ArrayList<LocalPhoto>) getIntent().getSerializableExtra("uploads");
		}
		setContentView(layout);
		loginMsg = (TextView)findViewById(messageId);
		loginmask = (RelativeLayout)findViewById(R.id.login_form_mask);
		Button back = (Button)findViewById(R.id.btn_request_cancel);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		loginMsg.setText(getResources().getString(loginMessage));
		loginMsg.setVisibility(View.VISIBLE);
		loginmask.setVisibility(View.GONE);
		loginMsg.bringToFront();
		requestAuthorization();
	}
	
	/**
	 * Extracts the verifier the authorization page shows (the text of its verifierId element).
	 * @param str page HTML
	 * @return the verifier, or an empty string if none was found
	 */
	public String getVerifier(String str) {
		String found = "";
		if (str == null) {
			return found;
		}
		Pattern pattern = Pattern.compile("\\bid=[\"']?" + verifierId + "[\"']?[^>]*>\\s*([0-9A-Za-z]+)\\s*<");
		Matcher m = pattern.matcher(str);
		if (m.find()) {
			found = m.group(1);
		}
		return found;
	}
	
	/**
	 * Takes the verifier on the main looper (message 0) and signs in with it on a worker thread,
	 * which sends back 1 when signed in, 2 when refused; then goes on.
	 */
	private Handler uiHandler = new Handler(handler.getLooper()) {
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 0) {
				final String found = verifier;
				verifier = null;
				if (null == found) {
					return;
				}
				new Thread() {
					@Override
					public void run() {
						uiHandler.sendEmptyMessage(signIn(found) ? 1 : 2);
					}
				}.start();
			} else if (msg.what == 1) {
				if ("setting".equals(from)) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), SettingActivity.class);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent();
					intent.putExtra("uploads", photos);
					intent.setClass(getApplicationContext(), pushScreen);
					startActivity(intent);
					finish();
				}
			} else {
				loginMsg.setVisibility(View.GONE);
				loginmask.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_tryagain), Toast.LENGTH_LONG).show();
			}
		}
	};
	
	protected void showAuthorizePage(String oauthUrl) {
		Log.d(TAG, "authorize url:" + oauthUrl);
		WebView web = (WebView) findViewById(webViewId);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setSupportZoom(true);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setSavePassword(false);
		web.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		web.addJavascriptInterface(new JavaScriptInterface(), "Methods");
		WebViewClient wvc = new WebViewClient(){
			@Override public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loginMsg.setVisibility(View.GONE);
				// The page's HTML comes back later, in getHTML, which checks it for the verifier.
				view.loadUrl("javascript:window.Methods.getHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}
			
			@Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
			}
		};
		web.setWebViewClient(wvc);
		web.loadUrl(oauthUrl);
	}
	
	public class JavaScriptInterface {
		
		/** Called off the UI thread, once the page has finished loading. */
		@JavascriptInterface
		public void getHTML(String html) {
			final String found = getVerifier(html);
			if (!"".equals(found)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						verifier = found;
						loginMsg.setVisibility(View.VISIBLE);
						loginmask.setVisibility(View.VISIBLE);
						loginmask.bringToFront();
						loginMsg.setText(getResources().getString(maskMessage));
						loginMsg.bringToFront();
						uiHandler.sendEmptyMessage(0);
					}
				});
			}
		}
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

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

import net.javawind.t_api.beans.OAuth;
import net.javawind.t_api.commons.OAuthClient;
import net.javawind.t_api.commons.T_API;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Signs in to Tencent Weibo: the authorization page is shown in a WebView, the verifier it shows
 * is read from the page HTML, then exchanged for an access token. Goes back to SettingActivity
 * when started from "setting", else on to PushMsgTencentActivity with the photos.
 */
public class RequestTencentActivity extends Activity {
	
	private String TAG = "REQUESTTENCENT";
	private TextView loginMsg;
	private RelativeLayout loginmask;
	private String oauthVerifier;
	private OAuth oauth;
	private Handler handler = new Handler();
	private Button back;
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
			photos = (ArrayList<LocalPhoto>) getIntent().getSerializableExtra("uploads");
		}
		setContentView(R.layout.p_tencent);
		context = this;
		loginMsg = (TextView)findViewById(R.id.login_tencent_message);
		loginmask = (RelativeLayout)findViewById(R.id.login_form_mask);
		back = (Button)findViewById(R.id.btn_request_cancel);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		loginMsg.setText(getResources().getString(R.string.label_login_tencent_msg));
		loginMsg.setVisibility(View.VISIBLE);
		loginmask.setVisibility(View.GONE);
		loginMsg.bringToFront();
		TencentThread tencentThread = new TencentThread();
		tencentThread.start();
	}
	
	/**
	 * Extracts the verifier the authorization page shows (the text of its oauth_verifier element).
	 * @param str page HTML
	 * @return the verifier, or an empty string if none was found
	 */
	public String getVerifier(String str) {
		String verifier = "";
		if (str == null) {
			return verifier;
		}
		Pattern pattern = Pattern.compile("\\bid=[\"']?oauth_verifier[\"']?[^>]*>\\s*([0-9A-Za-z]+)\\s*<");
		Matcher m = pattern.matcher(str);
		if (m.find()) {
			verifier = m.group(1);
		}
		return verifier;
	}
	
	/**
	 * Handles the verifier on the main looper: exchanges it for an access token, reads the
	 * account, keeps both and goes on.
	 */
	private Handler uiHandler = new Handler(handler.getLooper()) {
		@Override
		public void handleMessage(Message msg)
		{
			String verifier = oauthVerifier;
			oauthVerifier = null;
			if (null == oauth || null == verifier) {
				return;
			}
			OAuth accessOAuth = null;
			oauth.setOauth_verifier(verifier);
			for (int i = 0; accessOAuth == null && i <= 3; i++) {
				try {
					accessOAuth = new OAuthClient().accessToken(oauth);
				} catch (Exception e) {
					Log.d(TAG, "Unable to get the access token: " + e.getMessage());
				}
			}
			
			String screenName = null;
			if (null != accessOAuth) {
				screenName = accessOAuth.getName();
				try {
					String info = new T_API().user_info(accessOAuth, "json");
					Object json = JSONValue.parse(info);
					if (json instanceof JSONObject && "ok".equals(String.valueOf(((JSONObject) json).get("msg")))) {
						JSONObject data = (JSONObject) ((JSONObject) json).get("data");
						if (data != null && data.get("nick") != null && data.get("nick").toString().length() > 0) {
							screenName = data.get("nick").toString();
						} else if (data != null && data.get("name") != null) {
							screenName = data.get("name").toString();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (null != accessOAuth && null != screenName) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("tencent_screen_name", screenName);
				editor.putString("tencent_access_token_secret", accessOAuth.getOauth_token_secret());
				editor.putString("tencent_access_token", accessOAuth.getOauth_token());
				editor.putBoolean("setting_tencent", true);
				editor.putBoolean("tencentpush", true);
				editor.commit();
				
				if ("setting".equals(from)) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), SettingActivity.class);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent();
					intent.putExtra("uploads", photos);
					intent.setClass(getApplicationContext(), PushMsgTencentActivity.class);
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
	
	/**
	 * Gets a request token on a worker thread, then shows its authorization page in the WebView
	 * on the main looper.
	 */
	private class TencentThread extends Thread {
		@Override
		public void run()
		{
			try {
				final OAuth requestOAuth = new OAuthClient().requestToken(
						new OAuth("YOUR_TENCENT_APP_KEY", "YOUR_TENCENT_APP_SECRET", "null"));
				final String oauthUrl = new OAuthClient().getAuthorizeURL(requestOAuth);
				Log.d(TAG, "authorize url:" + oauthUrl);
				handler.post(new Runnable() {
					@Override
					public void run() {
						oauth = requestOAuth;
						showAuthorizePage(oauthUrl);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				handler.post(new Runnable() {
					@Override
					public void run() {
						loginMsg.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
	
	private void showAuthorizePage(String oauthUrl) {
		WebView web = (WebView) findViewById(R.id.login_tencent);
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
				view.loadUrl("javascript:window.Methods.getHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
				
				if (null != oauthVerifier && !"".equals(oauthVerifier.trim())) {
					loginMsg.setVisibility(View.VISIBLE);
					loginmask.setVisibility(View.VISIBLE);
					loginmask.bringToFront();
					loginMsg.setText(getResources().getString(R.string.label_login_tencent_msg_mask));
					loginMsg.bringToFront();
					uiHandler.sendEmptyMessage(0);
				}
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
		
		@JavascriptInterface
		public void getHTML(String html) {
			String verifier = getVerifier(html);
			if (!"".equals(verifier)) {
				RequestTencentActivity.this.oauthVerifier = verifier;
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

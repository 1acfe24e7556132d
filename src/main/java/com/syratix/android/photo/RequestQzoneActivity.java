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
import com.syratix.android.qzone.QZone;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Signs in to Qzone: the authorization page is shown in a WebView, the code it shows is read from
 * the page HTML, then exchanged through QZone for an access token, the openid and the nickname.
 * Goes back to SettingActivity when started from "setting", else on to PushMsgQzoneActivity with
 * the photos.
 */
public class RequestQzoneActivity extends Activity {
	
	private String TAG = "REQUESTQZONE";
	/** The app id PushMsgQzoneActivity posts with; the token is issued for it. */
	private static final String QZONE_APP_ID = "210762";
	private static final String QZONE_APP_KEY = "YOUR_QZONE_APP_KEY";
	private TextView loginMsg;
	private RelativeLayout loginmask;
	private String authCode;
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
		setContentView(R.layout.p_qzone);
		context = this;
		loginMsg = (TextView)findViewById(R.id.login_qzone_message);
		loginmask = (RelativeLayout)findViewById(R.id.login_form_mask);
		back = (Button)findViewById(R.id.btn_request_cancel);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		loginMsg.setText(getResources().getString(R.string.label_login_qzone_msg));
		loginMsg.setVisibility(View.VISIBLE);
		loginmask.setVisibility(View.GONE);
		loginMsg.bringToFront();
		showAuthorizePage(QZone.getAuthorizeURL(QZONE_APP_ID, QZone.REDIRECT_URI, QZone.SCOPE));
	}
	
	/**
	 * Extracts the authorization code the page shows (the text of its code element).
	 * @param str page HTML
	 * @return the code, or an empty string if none was found
	 */
	public String getCode(String str) {
		String code = "";
		if (str == null) {
			return code;
		}
		Pattern pattern = Pattern.compile("\\bid=[\"']?code[\"']?[^>]*>\\s*([0-9A-Za-z]+)\\s*<");
		Matcher m = pattern.matcher(str);
		if (m.find()) {
			code = m.group(1);
		}
		return code;
	}
	
	/**
	 * Handles the code on the main looper: exchanges it for an access token, gets the openid and
	 * the nickname, keeps them and goes on.
	 */
	private Handler uiHandler = new Handler(handler.getLooper()) {
		@Override
		public void handleMessage(Message msg)
		{
			String code = authCode;
			authCode = null;
			if (null == code) {
				return;
			}
			String accessToken = null;
			String openid = null;
			String screenName = null;
			try {
				accessToken = QZone.getAccessToken(QZONE_APP_ID, QZONE_APP_KEY, code, QZone.REDIRECT_URI);
				if (null != accessToken) {
					openid = QZone.getOpenID(accessToken);
				}
				if (null != openid) {
					String info = QZone.getUserInfo(accessToken, openid, QZONE_APP_ID, "json");
					Log.d(TAG, "get_user_info:" + info);
					Object json = JSONValue.parse(QZone.unwrapCallback(info));
					if (json instanceof JSONObject && "0".equals(String.valueOf(((JSONObject) json).get("ret")))
							&& ((JSONObject) json).get("nickname") != null) {
						screenName = ((JSONObject) json).get("nickname").toString();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (null != accessToken && null != openid && null != screenName) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("qzone_screen_name", screenName);
				editor.putString("qzone_openid", openid);
				editor.putString("qzone_access_token", accessToken);
				editor.putBoolean("setting_qzone", true);
				editor.putBoolean("qzonepush", true);
				editor.commit();
				
				if ("setting".equals(from)) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), SettingActivity.class);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent();
					intent.putExtra("uploads", photos);
					intent.setClass(getApplicationContext(), PushMsgQzoneActivity.class);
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
	
	private void showAuthorizePage(String oauthUrl) {
		Log.d(TAG, "authorize url:" + oauthUrl);
		WebView web = (WebView) findViewById(R.id.login_qzone);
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
				
				if (null != authCode && !"".equals(authCode.trim())) {
					loginMsg.setVisibility(View.VISIBLE);
					loginmask.setVisibility(View.VISIBLE);
					loginmask.bringToFront();
					loginMsg.setText(getResources().getString(R.string.label_login_qzone_msg_mask));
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
			String code = getCode(html);
			if (!"".equals(code)) {
				RequestQzoneActivity.this.authCode = code;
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

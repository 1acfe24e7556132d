/*
 * Signs in to Tencent Weibo over OAuth. requestAuthorization gets a request token on
 * TencentThread, then, back on the main looper, keeps it in oauth and shows its authorization
 * page. SignInActivity later calls signIn on a worker thread with the verifier read from that
 * page. signIn exchanges the verifier for an access token, looks up the nickname and saves the
 * token, secret and name to the default preferences.
 */
package com.syratix.android.photo;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import net.javawind.t_api.beans.OAuth;
import net.javawind.t_api.commons.OAuthClient;
import net.javawind.t_api.commons.T_API;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Signs in to Tencent Weibo: the verifier the authorization page shows is exchanged for an access
 * token. Goes back to SettingActivity when started from "setting", else on to
 * PushMsgTencentActivity with the photos.
 */
public class RequestTencentActivity extends SignInActivity {
	
	/**
	 * The request token. It is null until TencentThread's posted runnable sets it, and signIn
	 * returns false while it is null.
	 */
	private OAuth oauth;

	public RequestTencentActivity() {
		super("REQUESTTENCENT", R.layout.p_tencent, R.id.login_tencent, R.id.login_tencent_message,
				R.string.label_login_tencent_msg, R.string.label_login_tencent_msg_mask, "oauth_verifier",
				PushMsgTencentActivity.class);
	}

	@Override
	protected void requestAuthorization() {
		TencentThread tencentThread = new TencentThread();
		tencentThread.start();
	}

	/**
	 * Exchanges the verifier for an access token, reads the account and keeps both.
	 */
	@Override
	protected boolean signIn(String verifier) {
		if (null == oauth) {
			return false;
		}
		OAuth accessOAuth = null;
		oauth.setOauth_verifier(verifier);
		// Up to four tries, with i from 0 to 3, stopping at the first token. A failure is only
		// logged, so after four failures accessOAuth stays null and signIn returns false.
		for (int i = 0; accessOAuth == null && i <= 3; i++) {
			try {
				accessOAuth = new OAuthClient().accessToken(oauth);
			} catch (Exception e) {
				Log.d(TAG, "Unable to get the access token: " + e.getMessage());
			}
		}
		
		String screenName = null;
		if (null != accessOAuth) {
			// The token's name is kept when user_info fails or has neither field.
			screenName = accessOAuth.getName();
			try {
				String info = new T_API().user_info(accessOAuth, "json");
				Object json = JSONValue.parse(info);
				// This is read only when msg is "ok". A non-empty nick is preferred, and an empty
				// or missing nick falls back to name.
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
		
		if (null == accessOAuth || null == screenName) {
			return false;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("tencent_screen_name", screenName);
		editor.putString("tencent_access_token_secret", accessOAuth.getOauth_token_secret());
		editor.putString("tencent_access_token", accessOAuth.getOauth_token());
		editor.putBoolean("setting_tencent", true);
		editor.putBoolean("tencentpush", true);
		// commit writes synchronously, so the values are stored by the time true is returned.
		editor.commit();
		return true;
	}
	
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
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Set on the main thread before the page loads, so it is in place before
						// the page can yield a verifier.
						oauth = requestOAuth;
						showAuthorizePage(oauthUrl);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Hides the loading message, since no authorization page will follow.
						loginMsg.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
}

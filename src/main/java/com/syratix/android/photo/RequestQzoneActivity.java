package com.syratix.android.photo;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syratix.android.qzone.QZone;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Signs in to Qzone: the code the authorization page shows is exchanged through QZone for an
 * access token, the openid and the nickname. Goes back to SettingActivity when started from
 * "setting", else on to PushMsgQzoneActivity with the photos.
 */
public class RequestQzoneActivity extends SignInActivity {
	
	/** The app id PushMsgQzoneActivity posts with; the token is issued for it. */
	private static final String QZONE_APP_ID = "210762";
	private static final String QZONE_APP_KEY = "YOUR_QZONE_APP_KEY";

	public RequestQzoneActivity() {
		super("REQUESTQZONE", R.layout.p_qzone, R.id.login_qzone, R.id.login_qzone_message,
				R.string.label_login_qzone_msg, R.string.label_login_qzone_msg_mask, "code",
				PushMsgQzoneActivity.class);
	}

	@Override
	protected void requestAuthorization() {
		showAuthorizePage(QZone.getAuthorizeURL(QZONE_APP_ID, QZone.REDIRECT_URI, QZone.SCOPE));
	}

	/**
	 * Exchanges the code for an access token, gets the openid and the nickname and keeps them.
	 */
	@Override
	protected boolean signIn(String code) {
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
		
		if (null == accessToken || null == openid || null == screenName) {
			return false;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("qzone_screen_name", screenName);
		editor.putString("qzone_openid", openid);
		editor.putString("qzone_access_token", accessToken);
		editor.putBoolean("setting_qzone", true);
		editor.putBoolean("qzonepush", true);
		editor.commit();
		return true;
	}
}

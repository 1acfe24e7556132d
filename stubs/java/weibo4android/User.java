/*
 * Stand-in for weibo4android.User of the Sina Weibo Java SDK (only what the app uses): the user a
 * Sina open API reply describes.
 */
package weibo4android;

import org.json.simple.JSONObject;

public class User implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final String screenName;

	User(JSONObject json) throws WeiboException {
		if (json == null || json.get("screen_name") == null) {
			throw new WeiboException("no user in reply: " + json);
		}
		this.screenName = json.get("screen_name").toString();
	}

	public String getScreenName() {
		return screenName;
	}
}

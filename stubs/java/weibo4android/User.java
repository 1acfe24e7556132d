/*
 * Stand-in for weibo4android.User of the Sina Weibo Java SDK (only what the app uses): the user a
 * Sina open API reply describes.
 */
package weibo4android;

import org.json.simple.JSONObject;

public class User implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final long id;
	private final String screenName;
	private final String name;

	User(JSONObject json) throws WeiboException {
		if (json == null || json.get("id") == null || json.get("screen_name") == null) {
			throw new WeiboException("no user in reply: " + json);
		}
		this.id = Long.parseLong(json.get("id").toString());
		this.screenName = json.get("screen_name").toString();
		this.name = json.get("name") == null ? screenName : json.get("name").toString();
	}

	public long getId() {
		return id;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getName() {
		return name;
	}
}

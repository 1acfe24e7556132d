/*
 * Stand-in for weibo4android.Status of the Sina Weibo Java SDK (only what the app uses): a status
 * (post) as the Sina open API returns it.
 */
package weibo4android;

import org.json.simple.JSONObject;

public class Status implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final long id;

	Status(JSONObject json) throws WeiboException {
		if (json == null || json.get("id") == null) {
			throw new WeiboException("no status in reply: " + json);
		}
		this.id = Long.parseLong(json.get("id").toString());
	}

	public long getId() {
		return id;
	}
}

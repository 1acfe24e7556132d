/*
 * Stand-in for weibo4android.http.RequestToken of the Sina Weibo Java SDK (only what the app
 * uses): an OAuth request token, the page where the user authorizes it, and its exchange for an
 * access token with the PIN that page shows.
 */
package weibo4android.http;

import java.util.HashMap;
import java.util.Map;

import weibo4android.Weibo;
import weibo4android.WeiboException;

public class RequestToken implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final String token;
	private final String tokenSecret;
	private final String consumerKey;
	private final String consumerSecret;

	public RequestToken(String token, String tokenSecret, String consumerKey, String consumerSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	/** The page where the user signs in and is shown the PIN. */
	public String getAuthenticationURL() {
		return Weibo.OAUTH_BASE + "authorize?oauth_token=" + HttpClient.encode(token);
	}

	/** Exchanges this token and the PIN (oauth_verifier) for an access token. */
	public AccessToken getAccessToken(String pin) throws WeiboException {
		Map<String, String> extra = new HashMap<String, String>();
		extra.put("oauth_verifier", pin == null ? "" : pin);
		String reply = new HttpClient(consumerKey, consumerSecret).post(Weibo.OAUTH_BASE + "access_token", null,
				token, tokenSecret, extra);
		Map<String, String> m = HttpClient.parseForm(reply);
		if (m.get("oauth_token") == null || m.get("oauth_token_secret") == null) {
			throw new WeiboException("no access token in reply: " + reply, 200);
		}
		return new AccessToken(m.get("oauth_token"), m.get("oauth_token_secret"));
	}
}

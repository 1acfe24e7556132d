/*
 * Stand-in for weibo4android.Weibo of the Sina Weibo Java SDK (only what the app uses): OAuth
 * sign-in (request token, access token), the signed-in user, and a status with a picture, sent to
 * the Sina open API at http://api.t.sina.com.cn over plain HTTP.
 */
package weibo4android;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import weibo4android.http.HttpClient;
import weibo4android.http.RequestToken;

public class Weibo implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	public static final String BASE = "http://api.t.sina.com.cn/";
	public static final String OAUTH_BASE = BASE + "oauth/";

	private String consumerKey;
	private String consumerSecret;
	private String token;
	private String tokenSecret;

	/** The consumer defaults to the weibo4j.oauth.consumerKey / consumerSecret system properties. */
	public Weibo() {
		consumerKey = System.getProperty("weibo4j.oauth.consumerKey");
		consumerSecret = System.getProperty("weibo4j.oauth.consumerSecret");
	}

	public void setOAuthConsumer(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public void setOAuthAccessToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	/** Asks for a request token (out-of-band: the authorization page shows a PIN). */
	public RequestToken getOAuthRequestToken() throws WeiboException {
		Map<String, String> extra = new LinkedHashMap<String, String>();
		extra.put("oauth_callback", "oob");
		String reply = client().post(OAUTH_BASE + "request_token", null, null, null, extra);
		Map<String, String> m = HttpClient.parseForm(reply);
		if (m.get("oauth_token") == null || m.get("oauth_token_secret") == null) {
			throw new WeiboException("no request token in reply: " + reply, 200);
		}
		return new RequestToken(m.get("oauth_token"), m.get("oauth_token_secret"), consumerKey, consumerSecret);
	}

	/** The signed-in user (account/verify_credentials). */
	public User verifyCredentials() throws WeiboException {
		requireToken();
		return new User(json(client().get(BASE + "account/verify_credentials.json", token, tokenSecret, null)));
	}

	/** Posts a status with one picture (statuses/upload). */
	public Status uploadStatus(String status, File picture) throws WeiboException {
		requireToken();
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("status", status);
		return new Status(json(client().multipart(BASE + "statuses/upload.json", fields, "pic", picture, token,
				tokenSecret)));
	}

	private HttpClient client() {
		return new HttpClient(consumerKey, consumerSecret);
	}

	private void requireToken() throws WeiboException {
		if (token == null || tokenSecret == null) {
			throw new WeiboException("no access token set", 401);
		}
	}

	private static JSONObject json(String text) throws WeiboException {
		Object o = JSONValue.parse(text);
		if (!(o instanceof JSONObject)) {
			throw new WeiboException("not a JSON object: " + text, 200);
		}
		return (JSONObject) o;
	}
}

/*
 * Stand-in for weibo4android.http.AccessToken of the Sina Weibo Java SDK (only what the app uses):
 * the OAuth access token and secret a user's sign-in yields.
 */
package weibo4android.http;

public class AccessToken implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final String token;
	private final String tokenSecret;
	private final String userId;

	public AccessToken(String token, String tokenSecret) {
		this(token, tokenSecret, null);
	}

	public AccessToken(String token, String tokenSecret, String userId) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	/** The Sina user id the token belongs to, if the reply named it. */
	public String getUserId() {
		return userId;
	}
}

/*
 * Stand-in for weibo4android.http.AccessToken of the Sina Weibo Java SDK (only what the app uses):
 * the OAuth access token and secret a user's sign-in yields.
 */
package weibo4android.http;

public class AccessToken implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final String token;
	private final String tokenSecret;

	public AccessToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}

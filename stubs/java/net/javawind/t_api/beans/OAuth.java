/*
 * Stand-in for net.javawind.t_api.beans.OAuth of the Tencent Weibo Java SDK (only what the app
 * uses): the app's consumer key and secret, the callback, and the OAuth token, secret and verifier
 * a sign-in goes through.
 */
package net.javawind.t_api.beans;

public class OAuth implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private String oauth_consumer_key;
	private String oauth_consumer_secret;
	private String oauth_callback;
	private String oauth_token;
	private String oauth_token_secret;
	private String oauth_verifier;
	private String name;

	public OAuth(String consumerKey, String consumerSecret, String callback) {
		this.oauth_consumer_key = consumerKey;
		this.oauth_consumer_secret = consumerSecret;
		this.oauth_callback = callback;
	}

	public String getOauth_consumer_key() {
		return oauth_consumer_key;
	}

	public String getOauth_consumer_secret() {
		return oauth_consumer_secret;
	}

	public String getOauth_callback() {
		return oauth_callback;
	}

	public String getOauth_token() {
		return oauth_token;
	}

	public void setOauth_token(String oauth_token) {
		this.oauth_token = oauth_token;
	}

	public String getOauth_token_secret() {
		return oauth_token_secret;
	}

	public void setOauth_token_secret(String oauth_token_secret) {
		this.oauth_token_secret = oauth_token_secret;
	}

	public String getOauth_verifier() {
		return oauth_verifier;
	}

	public void setOauth_verifier(String oauth_verifier) {
		this.oauth_verifier = oauth_verifier;
	}

	/** The account name the access token reply named, if any. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

/*
 * Stand-in for the OAuth sign-in client of the Tencent Weibo Java SDK (net.javawind.t_api), only
 * what the app uses: a request token, the page where the user authorizes it (it shows the
 * verifier), and the exchange of token and verifier for an access token, at http://open.t.qq.com.
 */
package net.javawind.t_api.commons;

import net.javawind.t_api.beans.OAuth;

import java.util.Map;

public class OAuthClient {

	/** Gets a request token and sets it (token and secret) on oauth. */
	public OAuth requestToken(OAuth oauth) throws Exception {
		Map<String, String> params = QHttp.oauthParams(oauth, false);
		String callback = oauth.getOauth_callback();
		params.put("oauth_callback", callback == null || "null".equals(callback) ? "null" : callback);
		Map<String, String> m = QHttp.parseForm(QHttp.get(QHttp.BASE + "cgi-bin/request_token", params));
		if (m.get("oauth_token") == null || m.get("oauth_token_secret") == null) {
			throw new Exception("no request token in reply: " + m);
		}
		oauth.setOauth_token(m.get("oauth_token"));
		oauth.setOauth_token_secret(m.get("oauth_token_secret"));
		return oauth;
	}

	/** The page where the user authorizes the request token set on oauth. */
	public String getAuthorizeURL(OAuth oauth) {
		return QHttp.BASE + "cgi-bin/authorize?oauth_token=" + QHttp.encode(oauth.getOauth_token());
	}

	/**
	 * Exchanges the request token and the verifier set on oauth for an access token, which
	 * replaces them on oauth (token, secret, and the account name).
	 */
	public OAuth accessToken(OAuth oauth) throws Exception {
		Map<String, String> params = QHttp.oauthParams(oauth, true);
		params.put("oauth_verifier", oauth.getOauth_verifier() == null ? "" : oauth.getOauth_verifier());
		Map<String, String> m = QHttp.parseForm(QHttp.get(QHttp.BASE + "cgi-bin/access_token", params));
		if (m.get("oauth_token") == null || m.get("oauth_token_secret") == null) {
			throw new Exception("no access token in reply: " + m);
		}
		oauth.setOauth_token(m.get("oauth_token"));
		oauth.setOauth_token_secret(m.get("oauth_token_secret"));
		oauth.setOauth_verifier(null);
		oauth.setName(m.get("name"));
		return oauth;
	}
}

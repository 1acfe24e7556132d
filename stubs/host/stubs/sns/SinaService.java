/*
 * Stand-in for the Sina Weibo open API (http://api.t.sina.com.cn), OAuth 1.0 with out-of-band PIN:
 *   /oauth/request_token            -> oauth_token=..&oauth_token_secret=..
 *   /oauth/authorize?oauth_token=   -> sign-in page (HTML form); approved with action=allow and
 *                                      account=<screen name> it shows the 6-digit PIN
 *   /oauth/access_token             -> oauth_token=..&oauth_token_secret=..&user_id=.. (only for
 *                                      that request token with its PIN; else 401)
 *   /account/verify_credentials.json -> the user (id, screen_name, name)
 *   /statuses/upload.json           -> multipart status + pic; kept in posts()
 * OAuth parameters come in an "Authorization: OAuth ..." header or as parameters, signed with
 * PLAINTEXT ("consumer secret&token secret"). Errors are JSON with error_code and an HTTP status.
 */
package stubs.sns;

import org.json.simple.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SinaService extends SnsService {

	public static final String HOST = "api.t.sina.com.cn";
	/** Screen name used when the authorization page is approved without an account. */
	public static final String DEFAULT_ACCOUNT = "sinauser";

	private static final SinaService INSTANCE = new SinaService();

	private static final class RequestToken {
		String secret;
		String consumerKey;
		String consumerSecret;
		String pin;
		String account;
		boolean used;
	}

	private static final class AccessToken {
		String secret;
		String consumerSecret;
		String account;
		long userId;
	}

	private final Map<String, RequestToken> requestTokens = new HashMap<String, RequestToken>();
	private final Map<String, AccessToken> accessTokens = new HashMap<String, AccessToken>();
	private final Map<String, Long> userIds = new HashMap<String, Long>();
	private long nextUserId = 1404376560L;
	private long nextStatusId = 3000000001L;

	private SinaService() {
		super(HOST);
	}

	/** Starts the service once per JVM (port 80 of api.t.sina.com.cn's address). */
	public static void start() {
		INSTANCE.startServer();
	}

	/** Forgets tokens, PINs and posts. */
	public static void reset() {
		synchronized (INSTANCE) {
			INSTANCE.clear();
		}
	}

	/** Statuses accepted by /statuses/upload.json, oldest first. */
	public static List<Post> posts() {
		return INSTANCE.postsCopy();
	}

	/** True if the token is an access token this service issued. */
	public static boolean isIssued(String accessToken) {
		synchronized (INSTANCE) {
			return INSTANCE.accessTokens.containsKey(accessToken);
		}
	}

	@Override
	protected void clear() {
		requestTokens.clear();
		accessTokens.clear();
		posts.clear();
	}

	@Override
	protected Reply serve(Request r) {
		String path = r.path;
		if (path.equals("/oauth/request_token")) {
			return requestToken(r);
		} else if (path.equals("/oauth/authorize")) {
			return authorize(r);
		} else if (path.equals("/oauth/access_token")) {
			return accessToken(r);
		} else if (path.equals("/account/verify_credentials.json")) {
			return verifyCredentials(r);
		} else if (path.equals("/statuses/upload.json")) {
			return upload(r);
		}
		return error(404, "40400", "Not Found", path);
	}

	private Reply requestToken(Request r) {
		String consumerKey = r.get("oauth_consumer_key");
		String consumerSecret = consumerSecretOf(r);
		// Only a PLAINTEXT signature passes this check, so a request signed with HMAC-SHA1, the
		// method the real Sina API verifies, gets a 401 here.
		if (empty(consumerKey) || consumerSecret == null || !plaintextSignatureOk(r, consumerSecret, "")) {
			return error(401, "40107", "consumer key or signature missing", r.path);
		}
		RequestToken rt = new RequestToken();
		rt.secret = randomLetters(32);
		rt.consumerKey = consumerKey;
		rt.consumerSecret = consumerSecret;
		String token = randomLetters(32);
		requestTokens.put(token, rt);
		return text(200, "oauth_token=" + token + "&oauth_token_secret=" + rt.secret + "&oauth_callback_confirmed=true");
	}

	private Reply authorize(Request r) {
		String token = r.get("oauth_token");
		RequestToken rt = token == null ? null : requestTokens.get(token);
		if (rt == null || rt.used) {
			return page(400, "新浪微博", "<p>授权失败：oauth_token 无效或已使用。</p>");
		}
		String action = r.get("action");
		if ("deny".equals(action)) {
			return page(200, "新浪微博", "<p>已拒绝授权。</p>");
		}
		if ("allow".equals(action)) {
			if (rt.pin == null) {
				// The account is taken as typed and no password is asked for. The real
				// authorization page signs the user in with account and password before it shows
				// the PIN.
				String account = r.get("account", r.get("userId", DEFAULT_ACCOUNT)).trim();
				if (account.isEmpty()) {
					account = DEFAULT_ACCOUNT;
				}
				rt.account = account;
				rt.pin = randomDigits(6);
			}
			return page(200, "新浪微博 - 授权成功",
					"<p>获取到的授权码：<span id=\"pin\">" + rt.pin + "</span></p>"
					+ "<p>" + html(rt.account) + "，你已成功授权，请回到应用中完成登录。</p>");
		}
		return page(200, "新浪微博 - 授权",
				"<form method=\"get\" action=\"/oauth/authorize\">"
				+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + html(token) + "\"/>"
				+ "<p>应用请求访问你的微博帐号。</p>"
				+ "<p>帐号：<input type=\"text\" name=\"account\" value=\"" + DEFAULT_ACCOUNT + "\"/></p>"
				+ "<button type=\"submit\" name=\"action\" value=\"allow\">授权</button>"
				+ "<button type=\"submit\" name=\"action\" value=\"deny\">取消</button>"
				+ "</form>");
	}

	private Reply accessToken(Request r) {
		String token = r.get("oauth_token");
		String verifier = r.get("oauth_verifier");
		RequestToken rt = token == null ? null : requestTokens.get(token);
		if (rt == null || rt.used || rt.pin == null || !rt.pin.equals(verifier)
				|| !rt.consumerKey.equals(r.get("oauth_consumer_key"))
				|| !plaintextSignatureOk(r, rt.consumerSecret, rt.secret)) {
			return error(401, "40113", "token or verifier refused", r.path);
		}
		rt.used = true;
		AccessToken at = new AccessToken();
		at.secret = randomLetters(32);
		at.consumerSecret = rt.consumerSecret;
		at.account = rt.account;
		Long id = userIds.get(rt.account);
		if (id == null) {
			id = nextUserId++;
			userIds.put(rt.account, id);
		}
		at.userId = id;
		String access = randomLetters(32);
		accessTokens.put(access, at);
		return text(200, "oauth_token=" + access + "&oauth_token_secret=" + at.secret + "&user_id=" + id);
	}

	private AccessToken check(Request r) {
		String token = r.get("oauth_token");
		AccessToken at = token == null ? null : accessTokens.get(token);
		if (at == null || !plaintextSignatureOk(r, at.consumerSecret, at.secret)) {
			return null;
		}
		return at;
	}

	@SuppressWarnings("unchecked")
	private JSONObject user(AccessToken at) {
		JSONObject user = new JSONObject();
		user.put("id", at.userId);
		user.put("screen_name", at.account);
		user.put("name", at.account);
		return user;
	}

	private Reply verifyCredentials(Request r) {
		AccessToken at = check(r);
		if (at == null) {
			return error(401, "40109", "token refused", r.path);
		}
		return json(200, user(at).toJSONString());
	}

	@SuppressWarnings("unchecked")
	private Reply upload(Request r) {
		AccessToken at = check(r);
		if (at == null) {
			return error(401, "40109", "token refused", r.path);
		}
		String status = r.get("status");
		Part pic = r.files.get("pic");
		if (empty(status)) {
			return error(400, "40025", "status is empty", r.path);
		}
		if (pic == null || pic.data.length == 0) {
			return error(400, "40045", "pic is missing", r.path);
		}
		String token = r.get("oauth_token");
		posts.add(new Post(at.account, token, status, pic.fileName, pic.data));
		JSONObject s = new JSONObject();
		s.put("id", nextStatusId++);
		s.put("text", status);
		// Date.toString writes a zone name such as CST, whereas the real API writes created_at
		// with a numeric offset such as +0800.
		s.put("created_at", new java.util.Date().toString());
		s.put("user", user(at));
		return json(200, s.toJSONString());
	}

	@SuppressWarnings("unchecked")
	private static Reply error(int status, String code, String message, String request) {
		JSONObject o = new JSONObject();
		o.put("error_code", status);
		o.put("error", code + ":" + message);
		o.put("request", request);
		return json(status, o.toJSONString());
	}
}

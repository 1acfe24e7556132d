/*
 * Stand-in for the Tencent Weibo open API (http://open.t.qq.com), OAuth 1.0 with a verifier:
 *   /cgi-bin/request_token           -> oauth_token=..&oauth_token_secret=..
 *   /cgi-bin/authorize?oauth_token=  -> sign-in page (HTML form); approved with action=allow and
 *                                       account=<name> it shows the verifier in
 *                                       <span id="oauth_verifier">
 *   /cgi-bin/access_token            -> oauth_token=..&oauth_token_secret=..&name=.. (only for
 *                                       that request token with its verifier; else 401)
 *   /api/user/info                   -> {"ret":0,"msg":"ok","data":{"name":..,"nick":..}}
 *   /api/t/add_pic                   -> multipart content + pic; kept in posts()
 * API replies are JSON with ret/msg/errcode; a refused token gets ret 3, msg "check sign error".
 */
package stubs.sns;

import org.json.simple.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Imitates the Tencent Weibo OAuth 1.0 sign-in and two API calls, keeping every token, verifier
 * and post in this one instance's maps. A request token is approved on a generated page and
 * exchanged once, with its verifier, for an access token. That token and its secret then sign
 * /api/user/info and /api/t/add_pic. Any name typed on the page becomes an account, and all state
 * is gone after reset().
 */
public class TencentService extends SnsService {

	public static final String HOST = "open.t.qq.com";
	/** Account name used when the authorization page is approved without an account. */
	public static final String DEFAULT_ACCOUNT = "tencentuser";

	private static final TencentService INSTANCE = new TencentService();

	private static final class RequestToken {
		String secret;
		String consumerKey;
		String consumerSecret;
		String verifier;
		String account;
		boolean used;
	}

	private static final class AccessToken {
		String secret;
		String consumerKey;
		String consumerSecret;
		String account;
	}

	private final Map<String, RequestToken> requestTokens = new HashMap<String, RequestToken>();
	private final Map<String, AccessToken> accessTokens = new HashMap<String, AccessToken>();
	private long nextId = 20000000001L;

	private TencentService() {
		super(HOST);
	}

	/** Starts the service once per JVM (port 80 of open.t.qq.com's address). */
	public static void start() {
		INSTANCE.startServer();
	}

	/** Forgets tokens, verifiers and posts. */
	public static void reset() {
		synchronized (INSTANCE) {
			INSTANCE.clear();
		}
	}

	/** Posts accepted by /api/t/add_pic, oldest first. */
	public static List<Post> posts() {
		return INSTANCE.postsCopy();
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
		if (path.equals("/cgi-bin/request_token")) {
			return requestToken(r);
		} else if (path.equals("/cgi-bin/authorize")) {
			return authorize(r);
		} else if (path.equals("/cgi-bin/access_token")) {
			return accessToken(r);
		} else if (path.equals("/api/user/info")) {
			return userInfo(r);
		} else if (path.equals("/api/t/add_pic")) {
			return addPic(r);
		}
		return reply(4, "no such api: " + path, 0, null);
	}

	private Reply requestToken(Request r) {
		String consumerKey = r.get("oauth_consumer_key");
		String consumerSecret = consumerSecretOf(r);
		if (empty(consumerKey) || consumerSecret == null || !plaintextSignatureOk(r, consumerSecret, "")) {
			return text(401, "error: consumer key or signature missing");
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
			return page(400, "腾讯微博", "<p>授权失败：oauth_token 无效或已使用。</p>");
		}
		String action = r.get("action");
		if ("deny".equals(action)) {
			return page(200, "腾讯微博", "<p>已拒绝授权。</p>");
		}
		if ("allow".equals(action)) {
			if (rt.verifier == null) {
				// Any typed name is accepted with no password and without the account existing,
				// whereas the real sign-in page checks the user's credentials. A second approval
				// keeps the first verifier and account.
				String account = r.get("account", DEFAULT_ACCOUNT).trim();
				rt.account = account.isEmpty() ? DEFAULT_ACCOUNT : account;
				rt.verifier = randomDigits(6);
			}
			return page(200, "腾讯微博 - 授权成功",
					"<p>授权码：<span id=\"oauth_verifier\">" + rt.verifier + "</span></p>"
					+ "<p>" + html(rt.account) + "，你已成功授权，请回到应用中完成登录。</p>");
		}
		return page(200, "腾讯微博 - 授权",
				"<form method=\"get\" action=\"/cgi-bin/authorize\">"
				+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + html(token) + "\"/>"
				+ "<p>应用请求访问你的腾讯微博帐号。</p>"
				+ "<p>帐号：<input type=\"text\" name=\"account\" value=\"" + DEFAULT_ACCOUNT + "\"/></p>"
				+ "<button type=\"submit\" name=\"action\" value=\"allow\">授权</button>"
				+ "<button type=\"submit\" name=\"action\" value=\"deny\">取消</button>"
				+ "</form>");
	}

	private Reply accessToken(Request r) {
		String token = r.get("oauth_token");
		String verifier = r.get("oauth_verifier");
		RequestToken rt = token == null ? null : requestTokens.get(token);
		if (rt == null || rt.used || rt.verifier == null || !rt.verifier.equals(verifier)
				|| !rt.consumerKey.equals(r.get("oauth_consumer_key"))
				|| !plaintextSignatureOk(r, rt.consumerSecret, rt.secret)) {
			return text(401, "error: token or verifier refused");
		}
		rt.used = true;
		AccessToken at = new AccessToken();
		at.secret = randomLetters(32);
		at.consumerKey = rt.consumerKey;
		at.consumerSecret = rt.consumerSecret;
		at.account = rt.account;
		String access = randomLetters(32);
		accessTokens.put(access, at);
		return text(200, "oauth_token=" + access + "&oauth_token_secret=" + at.secret + "&name=" + urlEncode(at.account));
	}

	private AccessToken check(Request r) {
		String token = r.get("oauth_token");
		AccessToken at = token == null ? null : accessTokens.get(token);
		if (at == null || !at.consumerKey.equals(r.get("oauth_consumer_key"))
				|| !plaintextSignatureOk(r, at.consumerSecret, at.secret)) {
			return null;
		}
		return at;
	}

	@SuppressWarnings("unchecked")
	private Reply userInfo(Request r) {
		AccessToken at = check(r);
		if (at == null) {
			return reply(3, "check sign error", 1, null);
		}
		JSONObject data = new JSONObject();
		data.put("name", at.account);
		data.put("nick", at.account);
		return reply(0, "ok", 0, data);
	}

	@SuppressWarnings("unchecked")
	private Reply addPic(Request r) {
		AccessToken at = check(r);
		if (at == null) {
			return reply(3, "check sign error", 1, null);
		}
		String content = r.get("content");
		Part pic = r.files.get("pic");
		if (empty(content)) {
			return reply(1, "content is empty", 0, null);
		}
		if (pic == null || pic.data.length == 0) {
			return reply(1, "pic is missing", 0, null);
		}
		posts.add(new Post(at.account, r.get("oauth_token"), content, pic.fileName, pic.data));
		JSONObject data = new JSONObject();
		data.put("id", String.valueOf(nextId++));
		data.put("time", System.currentTimeMillis() / 1000);
		return reply(0, "ok", 0, data);
	}

	@SuppressWarnings("unchecked")
	private static Reply reply(int ret, String msg, int errcode, JSONObject data) {
		JSONObject o = new JSONObject();
		o.put("ret", ret);
		o.put("msg", msg);
		o.put("errcode", errcode);
		o.put("data", data);
		return json(200, o.toJSONString());
	}
}

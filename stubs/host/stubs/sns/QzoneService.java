/*
 * Stand-in for the Qzone open API (http://graph.qq.com), OAuth 2.0 authorization code:
 *   /oauth2.0/authorize?response_type=code&client_id=&redirect_uri=&scope=
 *                            -> sign-in page (HTML form); approved with action=allow and
 *                               account=<nickname> it shows the code in <span id="code">
 *   /oauth2.0/token?grant_type=authorization_code&client_id=&client_secret=&code=&redirect_uri=
 *                            -> access_token=..&expires_in=..&refresh_token=.. (only for that code,
 *                               client and redirect_uri; else callback( {"error":..} );)
 *   /oauth2.0/me?access_token= -> callback( {"client_id":..,"openid":..} );
 *   /user/get_user_info      -> {"ret":0,"msg":"","nickname":..}
 *   /photo/upload_pic        -> multipart picture + title + photodesc;
 *                               {"ret":0,"albumid":..,"lloc":..,"sloc":..,"height":..,"width":..}
 *   /shuoshuo/add_topic      -> richtype, richval ("albumid,lloc,type,height,width" of an uploaded
 *                               photo), con; kept in posts()
 * API calls carry access_token, oauth_consumer_key (the app id) and openid; a refused token gets
 * ret 100016.
 */
package stubs.sns;

import org.json.simple.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QzoneService extends SnsService {

	public static final String HOST = "graph.qq.com";
	/** Nickname used when the authorization page is approved without an account. */
	public static final String DEFAULT_ACCOUNT = "qzoneuser";

	private static final QzoneService INSTANCE = new QzoneService();

	/** One picture taken by /photo/upload_pic. */
	public static final class Upload {
		public final String openid;
		public final String nickname;
		public final String albumid;
		public final String lloc;
		public final String sloc;
		public final String title;
		public final String desc;
		public final String pictureName;
		public final byte[] picture;
		public final int width;
		public final int height;

		Upload(String openid, String nickname, String albumid, String lloc, String sloc, String title,
				String desc, String pictureName, byte[] picture, int width, int height) {
			this.openid = openid;
			this.nickname = nickname;
			this.albumid = albumid;
			this.lloc = lloc;
			this.sloc = sloc;
			this.title = title;
			this.desc = desc;
			this.pictureName = pictureName;
			this.picture = picture;
			this.width = width;
			this.height = height;
		}
	}

	private static final class Code {
		String clientId;
		String redirectUri;
		String account;
		boolean used;
	}

	private static final class Token {
		String clientId;
		String openid;
		String account;
	}

	private final Map<String, Code> codes = new HashMap<String, Code>();
	private final Map<String, Token> tokens = new HashMap<String, Token>();
	private final Map<String, String> appKeys = new HashMap<String, String>();
	private final Map<String, String> albums = new HashMap<String, String>();
	private final List<Upload> uploads = new ArrayList<Upload>();
	private long nextTopic = 1;

	private QzoneService() {
		super(HOST);
	}

	/** Starts the service once per JVM (port 80 of graph.qq.com's address). */
	public static void start() {
		INSTANCE.startServer();
	}

	/** Forgets codes, tokens, app keys, uploads and posts. */
	public static void reset() {
		synchronized (INSTANCE) {
			INSTANCE.clear();
		}
	}

	/** Topics accepted by /shuoshuo/add_topic, oldest first, with the picture they refer to. */
	public static List<Post> posts() {
		return INSTANCE.postsCopy();
	}

	/** Pictures accepted by /photo/upload_pic, oldest first. */
	public static List<Upload> uploads() {
		synchronized (INSTANCE) {
			return Collections.unmodifiableList(new ArrayList<Upload>(INSTANCE.uploads));
		}
	}

	/** The openid this service gives an account. */
	public static String openidFor(String account) {
		// The openid depends on the account alone, so every app id sees the same openid for one
		// account; the real service gives each app its own openid for a user.
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(account.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void clear() {
		codes.clear();
		tokens.clear();
		appKeys.clear();
		albums.clear();
		uploads.clear();
		posts.clear();
	}

	@Override
	protected Reply serve(Request r) {
		String path = r.path;
		if (path.equals("/oauth2.0/authorize")) {
			return authorize(r);
		} else if (path.equals("/oauth2.0/token")) {
			return token(r);
		} else if (path.equals("/oauth2.0/me")) {
			return me(r);
		} else if (path.equals("/user/get_user_info")) {
			return userInfo(r);
		} else if (path.equals("/photo/upload_pic")) {
			return uploadPic(r);
		} else if (path.equals("/shuoshuo/add_topic")) {
			return addTopic(r);
		}
		return ret(404, "no such api: " + path);
	}

	private Reply authorize(Request r) {
		String clientId = r.get("client_id");
		if (!"code".equals(r.get("response_type")) || empty(clientId)) {
			return page(400, "QQ空间", "<p>授权失败：缺少 response_type=code 或 client_id。</p>");
		}
		String action = r.get("action");
		if ("deny".equals(action)) {
			return page(200, "QQ空间", "<p>已拒绝授权。</p>");
		}
		if ("allow".equals(action)) {
			// Any account name is approved here without signing in, and a blank one becomes
			// DEFAULT_ACCOUNT; the real authorization page makes the user sign in to a QQ account
			// before it grants a code.
			String account = r.get("account", DEFAULT_ACCOUNT).trim();
			Code c = new Code();
			c.clientId = clientId;
			c.redirectUri = r.get("redirect_uri", "");
			c.account = account.isEmpty() ? DEFAULT_ACCOUNT : account;
			String code = randomLetters(32);
			codes.put(code, c);
			String state = r.get("state");
			return page(200, "QQ空间 - 授权成功",
					"<p>授权码：<span id=\"code\">" + code + "</span></p>"
					+ (state == null ? "" : "<p>state：<span id=\"state\">" + html(state) + "</span></p>")
					+ "<p>" + html(c.account) + "，你已成功授权，请回到应用中完成登录。</p>");
		}
		StringBuilder form = new StringBuilder();
		form.append("<form method=\"get\" action=\"/oauth2.0/authorize\">");
		for (String name : new String[] { "response_type", "client_id", "redirect_uri", "scope", "state", "display" }) {
			if (r.get(name) != null) {
				form.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
						.append(html(r.get(name))).append("\"/>");
			}
		}
		form.append("<p>应用请求使用你的QQ空间帐号发表说说和上传照片。</p>")
				.append("<p>帐号：<input type=\"text\" name=\"account\" value=\"" + DEFAULT_ACCOUNT + "\"/></p>")
				.append("<button type=\"submit\" name=\"action\" value=\"allow\">授权并登录</button>")
				.append("<button type=\"submit\" name=\"action\" value=\"deny\">取消</button>")
				.append("</form>");
		return page(200, "QQ空间 - 授权", form.toString());
	}

	private Reply token(Request r) {
		String code = r.get("code");
		Code c = code == null ? null : codes.get(code);
		String clientId = r.get("client_id");
		String secret = r.get("client_secret");
		if (!"authorization_code".equals(r.get("grant_type")) || c == null || c.used
				|| !c.clientId.equals(clientId) || empty(secret)
				|| !c.redirectUri.equals(r.get("redirect_uri", ""))) {
			return callbackError(100019, "code to access token error");
		}
		String known = appKeys.get(clientId);
		if (known == null) {
			// The first client_secret sent for an app id becomes its key, so any secret is
			// accepted the first time; the real service checks it against the key registered for
			// the app.
			appKeys.put(clientId, secret);
		} else if (!known.equals(secret)) {
			return callbackError(100013, "client_secret is wrong");
		}
		c.used = true;
		Token t = new Token();
		t.clientId = clientId;
		t.account = c.account;
		t.openid = openidFor(c.account);
		String access = randomLetters(32);
		tokens.put(access, t);
		return text(200, "access_token=" + access + "&expires_in=7776000&refresh_token=" + randomLetters(32));
	}

	@SuppressWarnings("unchecked")
	private Reply me(Request r) {
		String access = r.get("access_token");
		Token t = access == null ? null : tokens.get(access);
		if (t == null) {
			return callbackError(100016, "access token check failed");
		}
		JSONObject o = new JSONObject();
		o.put("client_id", t.clientId);
		o.put("openid", t.openid);
		return text(200, "callback( " + o.toJSONString() + " );\n");
	}

	private Token check(Request r) {
		String access = r.get("access_token");
		Token t = access == null ? null : tokens.get(access);
		if (t == null || !t.openid.equals(r.get("openid")) || !t.clientId.equals(r.get("oauth_consumer_key"))) {
			return null;
		}
		return t;
	}

	@SuppressWarnings("unchecked")
	private Reply userInfo(Request r) {
		Token t = check(r);
		if (t == null) {
			return ret(100016, "access token check failed");
		}
		JSONObject o = new JSONObject();
		o.put("ret", 0);
		o.put("msg", "");
		o.put("nickname", t.account);
		o.put("figureurl", "");
		return json(200, o.toJSONString());
	}

	@SuppressWarnings("unchecked")
	private Reply uploadPic(Request r) {
		Token t = check(r);
		if (t == null) {
			return ret(100016, "access token check failed");
		}
		Part picture = r.files.get("picture");
		if (picture == null || picture.data.length == 0) {
			return ret(1, "picture is missing");
		}
		String albumid = albums.get(t.openid);
		if (albumid == null) {
			albumid = randomLetters(24);
			albums.put(t.openid, albumid);
		}
		int[] size = imageSize(picture.data);
		String lloc = randomLetters(40);
		String sloc = randomLetters(40);
		uploads.add(new Upload(t.openid, t.account, albumid, lloc, sloc, r.get("title", ""),
				r.get("photodesc", ""), picture.fileName, picture.data, size[0], size[1]));
		JSONObject o = new JSONObject();
		o.put("ret", 0);
		o.put("msg", "");
		o.put("albumid", albumid);
		o.put("lloc", lloc);
		o.put("sloc", sloc);
		o.put("large_url", "http://" + HOST + "/photo/" + lloc);
		o.put("small_url", "http://" + HOST + "/photo/" + sloc);
		o.put("width", size[0]);
		o.put("height", size[1]);
		return json(200, o.toJSONString());
	}

	@SuppressWarnings("unchecked")
	private Reply addTopic(Request r) {
		Token t = check(r);
		if (t == null) {
			return ret(100016, "access token check failed");
		}
		String con = r.get("con");
		if (empty(con)) {
			return ret(1, "con is empty");
		}
		Upload photo = null;
		String richtype = r.get("richtype");
		if (!empty(richtype)) {
			if (!"1".equals(richtype)) {
				return ret(1, "richtype not supported: " + richtype);
			}
			String[] rich = r.get("richval", "").split(",");
			if (rich.length < 2) {
				return ret(1, "richval is wrong");
			}
			for (Upload u : uploads) {
				if (u.openid.equals(t.openid) && u.albumid.equals(rich[0]) && u.lloc.equals(rich[1])) {
					photo = u;
				}
			}
			if (photo == null) {
				return ret(1, "richval names no uploaded photo");
			}
		}
		posts.add(new Post(t.account, r.get("access_token"), con, photo == null ? null : photo.pictureName,
				photo == null ? null : photo.picture));
		JSONObject o = new JSONObject();
		o.put("ret", 0);
		o.put("msg", "");
		o.put("tid", String.valueOf(nextTopic++));
		return json(200, o.toJSONString());
	}

	@SuppressWarnings("unchecked")
	private static Reply ret(int ret, String msg) {
		JSONObject o = new JSONObject();
		o.put("ret", ret);
		o.put("msg", msg);
		return json(200, o.toJSONString());
	}

	@SuppressWarnings("unchecked")
	private static Reply callbackError(int code, String description) {
		JSONObject o = new JSONObject();
		o.put("error", code);
		o.put("error_description", description);
		return text(200, "callback( " + o.toJSONString() + " );\n");
	}

	/** Width and height of a JPEG, PNG or GIF; 0, 0 for anything else. */
	static int[] imageSize(byte[] d) {
		if (d.length >= 24 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
			return new int[] { int32(d, 16), int32(d, 20) };
		}
		if (d.length >= 10 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
			return new int[] { (d[6] & 0xff) | (d[7] & 0xff) << 8, (d[8] & 0xff) | (d[9] & 0xff) << 8 };
		}
		if (d.length >= 4 && (d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8) {
			int i = 2;
			while (i + 9 < d.length) {
				if ((d[i] & 0xff) != 0xFF) {
					i++;
					continue;
				}
				int marker = d[i + 1] & 0xff;
				if (marker == 0xFF) {
					i++;
					continue;
				}
				if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
					i += 2;
					continue;
				}
				int length = (d[i + 2] & 0xff) << 8 | (d[i + 3] & 0xff);
				if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
					int height = (d[i + 5] & 0xff) << 8 | (d[i + 6] & 0xff);
					int width = (d[i + 7] & 0xff) << 8 | (d[i + 8] & 0xff);
					return new int[] { width, height };
				}
				i += 2 + length;
			}
		}
		return new int[] { 0, 0 };
	}

	private static int int32(byte[] d, int at) {
		return (d[at] & 0xff) << 24 | (d[at + 1] & 0xff) << 16 | (d[at + 2] & 0xff) << 8 | (d[at + 3] & 0xff);
	}
}

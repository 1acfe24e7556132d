package com.syratix.android.qzone;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls of the Qzone open API (http://graph.qq.com) the app uses: OAuth 2.0 sign-in (authorization
 * page, code for access token, openid, user info), uploading a picture and posting a topic. The
 * API calls return the reply text, as the service sends it.
 */
public class QZone {
	public static final String BASE = "http://graph.qq.com/";
	/** The authorization page shows the code to the user instead of redirecting. */
	public static final String REDIRECT_URI = "oob";
	public static final String SCOPE = "get_user_info,upload_pic,add_topic";

	private static final int CONNECT_TIMEOUT = 20000;
	private static final int READ_TIMEOUT = 60000;

	/**
	 * The page where the user signs in and allows the app; after that it shows the authorization
	 * code.
	 */
	public static String getAuthorizeURL(String appid, String redirectUri, String scope) {
		return BASE + "oauth2.0/authorize?response_type=code&client_id=" + encode(appid) + "&redirect_uri="
				+ encode(redirectUri) + "&scope=" + encode(scope) + "&display=mobile";
	}

	/**
	 * Exchanges the code the authorization page showed for an access token.
	 * @return the access token, or null if the service refused the code
	 */
	public static String getAccessToken(String appid, String appkey, String code, String redirectUri)
			throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("grant_type", "authorization_code");
		params.put("client_id", appid);
		params.put("client_secret", appkey);
		params.put("code", code);
		params.put("redirect_uri", redirectUri);
		String reply = get(BASE + "oauth2.0/token", params);
		return parseForm(reply).get("access_token");
	}

	/**
	 * The openid of the user the access token belongs to.
	 * @return the openid, or null if the service refused the token
	 */
	public static String getOpenID(String token) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("access_token", token);
		Object json = JSONValue.parse(unwrapCallback(get(BASE + "oauth2.0/me", params)));
		if (json instanceof JSONObject && ((JSONObject) json).get("openid") != null) {
			return ((JSONObject) json).get("openid").toString();
		}
		return null;
	}

	/**
	 * The signed-in user's profile; the reply carries ret (0 on success) and nickname.
	 */
	public static String getUserInfo(String token, String openid, String appid, String format) throws IOException {
		Map<String, String> params = apiParams(token, openid, appid, format);
		return get(BASE + "user/get_user_info", params);
	}

	/**
	 * Uploads a picture to the user's album. The reply carries ret (0 on success), albumid, lloc,
	 * sloc, width and height.
	 */
	public static String uploadPic(String token, String openid, String appid, String title, String desc,
			String format, File picture) throws IOException {
		if (picture == null || !picture.isFile()) {
			throw new IOException("no such picture: " + picture);
		}
		Map<String, String> params = apiParams(token, openid, appid, format);
		params.put("title", title);
		params.put("photodesc", desc);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.RFC6532);
		ContentType text = ContentType.create("text/plain", Consts.UTF_8);
		for (Map.Entry<String, String> e : params.entrySet()) {
			builder.addTextBody(e.getKey(), e.getValue() == null ? "" : e.getValue(), text);
		}
		builder.addBinaryBody("picture", picture, ContentType.create(mimeOf(picture)), picture.getName());
		HttpEntity entity = builder.build();
		HttpURLConnection c = open(BASE + "photo/upload_pic", "POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", entity.getContentType().getValue());
		OutputStream out = c.getOutputStream();
		try {
			entity.writeTo(out);
		} finally {
			out.close();
		}
		return read(c);
	}

	/**
	 * Posts a topic (shuoshuo). richtype "1" with richval "albumid,lloc,type,height,width" attaches
	 * a picture uploaded by uploadPic. The reply carries ret (0 on success).
	 */
	public static String postTopic(String token, String openid, String appid, String richtype, String richval,
			String con, String format) throws IOException {
		Map<String, String> params = apiParams(token, openid, appid, format);
		params.put("richtype", richtype);
		params.put("richval", richval);
		params.put("con", con);
		return post(BASE + "shuoshuo/add_topic", params);
	}

	/** Cuts a reply such as callback( {...} ); down to the JSON object. */
	public static String unwrapCallback(String reply) {
		String s = reply.trim();
		if (s.startsWith("callback")) {
			int start = s.indexOf('{');
			int end = s.lastIndexOf('}');
			if (start >= 0 && end > start) {
				return s.substring(start, end + 1);
			}
		}
		return s;
	}

	private static Map<String, String> apiParams(String token, String openid, String appid, String format) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("access_token", token);
		params.put("oauth_consumer_key", appid);
		params.put("openid", openid);
		params.put("format", format);
		return params;
	}

	private static String get(String url, Map<String, String> params) throws IOException {
		return read(open(url + "?" + form(params), "GET"));
	}

	private static String post(String url, Map<String, String> params) throws IOException {
		HttpURLConnection c = open(url, "POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = c.getOutputStream();
		try {
			out.write(form(params).getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return read(c);
	}

	private static HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(CONNECT_TIMEOUT);
		c.setReadTimeout(READ_TIMEOUT);
		return c;
	}

	/** The reply text; an HTTP error status becomes an IOException carrying the reply. */
	private static String read(HttpURLConnection c) throws IOException {
		try {
			int code = c.getResponseCode();
			InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
			String body = "";
			if (in != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				in.close();
				body = new String(out.toByteArray(), "UTF-8");
			}
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + c.getURL() + ": " + body);
			}
			return body;
		} finally {
			c.disconnect();
		}
	}

	private static String form(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	private static Map<String, String> parseForm(String text) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String pair : text.trim().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return m;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (IOException e) {
			return s;
		}
	}

	private static String mimeOf(File file) {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".png")) {
			return "image/png";
		} else if (name.endsWith(".gif")) {
			return "image/gif";
		}
		return "image/jpeg";
	}
}

/*
 * Stand-in for weibo4android.http.HttpClient of the Sina Weibo Java SDK: sends the OAuth 1.0
 * requests of the other stand-in classes to the Sina open API over plain HTTP. Requests carry an
 * "Authorization: OAuth ..." header signed with PLAINTEXT (consumer secret & token secret);
 * pictures go as multipart/form-data (httpmime).
 */
package weibo4android.http;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import weibo4android.WeiboException;

public class HttpClient {
	private static final SecureRandom RANDOM = new SecureRandom();
	private final String consumerKey;
	private final String consumerSecret;

	public HttpClient(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	/** GET url, signed with the token (null for none); the reply text, or WeiboException. */
	public String get(String url, String token, String tokenSecret, Map<String, String> oauthExtra)
			throws WeiboException {
		HttpURLConnection c = open(url, "GET", token, tokenSecret, oauthExtra);
		return read(c);
	}

	/** POST of form fields, signed with the token (null for none). */
	public String post(String url, Map<String, String> form, String token, String tokenSecret,
			Map<String, String> oauthExtra) throws WeiboException {
		HttpURLConnection c = open(url, "POST", token, tokenSecret, oauthExtra);
		StringBuilder body = new StringBuilder();
		if (form != null) {
			for (Map.Entry<String, String> e : form.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
			}
		}
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new WeiboException("cannot reach " + url + ": " + e, e, -1);
		}
		return read(c);
	}

	/** POST of text fields and one file as multipart/form-data, signed with the token. */
	public String multipart(String url, Map<String, String> fields, String fileField, File file,
			String token, String tokenSecret) throws WeiboException {
		if (file == null || !file.isFile()) {
			throw new WeiboException("no such picture: " + file);
		}
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.RFC6532);
		ContentType text = ContentType.create("text/plain", Consts.UTF_8);
		for (Map.Entry<String, String> e : fields.entrySet()) {
			builder.addTextBody(e.getKey(), e.getValue(), text);
		}
		builder.addBinaryBody(fileField, file, ContentType.create(mimeOf(file)), file.getName());
		HttpEntity entity = builder.build();
		HttpURLConnection c = open(url, "POST", token, tokenSecret, null);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", entity.getContentType().getValue());
		try (OutputStream out = c.getOutputStream()) {
			entity.writeTo(out);
		} catch (IOException e) {
			throw new WeiboException("cannot reach " + url + ": " + e, e, -1);
		}
		return read(c);
	}

	private HttpURLConnection open(String url, String method, String token, String tokenSecret,
			Map<String, String> oauthExtra) throws WeiboException {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(method);
			c.setConnectTimeout(20000);
			c.setReadTimeout(60000);
			c.setRequestProperty("Authorization", authorization(token, tokenSecret, oauthExtra));
			return c;
		} catch (IOException e) {
			throw new WeiboException("cannot reach " + url + ": " + e, e, -1);
		}
	}

	private String authorization(String token, String tokenSecret, Map<String, String> extra) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("oauth_consumer_key", consumerKey == null ? "" : consumerKey);
		if (token != null) {
			p.put("oauth_token", token);
		}
		// The request is signed with PLAINTEXT, which sends the encoded consumer secret and token
		// secret joined by "&" as the signature. The weibo4android HttpClient signs with
		// HMAC-SHA1, computed over the request method, URL and parameters.
		p.put("oauth_signature_method", "PLAINTEXT");
		p.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		p.put("oauth_nonce", String.valueOf(Math.abs(RANDOM.nextLong())));
		p.put("oauth_version", "1.0");
		if (extra != null) {
			p.putAll(extra);
		}
		p.put("oauth_signature", encode(consumerSecret == null ? "" : consumerSecret) + "&"
				+ encode(tokenSecret == null ? "" : tokenSecret));
		StringBuilder sb = new StringBuilder("OAuth ");
		boolean first = true;
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!first) {
				sb.append(", ");
			}
			first = false;
			sb.append(e.getKey()).append("=\"").append(encode(e.getValue())).append('"');
		}
		return sb.toString();
	}

	private static String read(HttpURLConnection c) throws WeiboException {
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
				body = new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
			if (code != 200) {
				throw new WeiboException(body, code);
			}
			return body;
		} catch (IOException e) {
			throw new WeiboException("cannot reach " + c.getURL() + ": " + e, e, -1);
		} finally {
			c.disconnect();
		}
	}

	/** Percent-encoding as OAuth uses it (RFC 3986). */
	public static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (IOException e) {
			return s;
		}
	}

	/** Parses a reply such as "oauth_token=a&oauth_token_secret=b". */
	public static Map<String, String> parseForm(String text) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String pair : text.trim().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (IOException e) {
					m.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return m;
	}

	private static String mimeOf(File file) {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".png")) {
			return "image/png";
		} else if (name.endsWith(".gif")) {
			return "image/gif";
		} else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		return "application/octet-stream";
	}
}

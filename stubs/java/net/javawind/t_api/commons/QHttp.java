/*
 * Stand-in helper for the Tencent Weibo Java SDK stand-ins (net.javawind.t_api): sends OAuth 1.0
 * requests to the Tencent open API at http://open.t.qq.com over plain HTTP. The OAuth parameters
 * go with the request's own parameters, signed with PLAINTEXT (consumer secret & token secret);
 * pictures go as multipart/form-data (httpmime).
 */
package net.javawind.t_api.commons;

import net.javawind.t_api.beans.OAuth;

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

class QHttp {
	static final String BASE = "http://open.t.qq.com/";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The OAuth parameters of a request, signed with the token set on oauth (if any). */
	static Map<String, String> oauthParams(OAuth oauth, boolean withToken) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("oauth_consumer_key", nz(oauth.getOauth_consumer_key()));
		if (withToken) {
			p.put("oauth_token", nz(oauth.getOauth_token()));
		}
		p.put("oauth_signature_method", "PLAINTEXT");
		p.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		p.put("oauth_nonce", String.valueOf(Math.abs(RANDOM.nextLong())));
		p.put("oauth_version", "1.0");
		p.put("oauth_signature", encode(nz(oauth.getOauth_consumer_secret())) + "&"
				+ encode(withToken ? nz(oauth.getOauth_token_secret()) : ""));
		return p;
	}

	static String get(String url, Map<String, String> params) throws IOException {
		HttpURLConnection c = open(url + (url.indexOf('?') < 0 ? "?" : "&") + form(params), "GET");
		return read(c);
	}

	static String multipart(String url, Map<String, String> params, String fileField, File file) throws IOException {
		if (file == null || !file.isFile()) {
			throw new IOException("no such picture: " + file);
		}
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.RFC6532);
		ContentType text = ContentType.create("text/plain", Consts.UTF_8);
		for (Map.Entry<String, String> e : params.entrySet()) {
			builder.addTextBody(e.getKey(), e.getValue(), text);
		}
		builder.addBinaryBody(fileField, file, ContentType.create(mimeOf(file)), file.getName());
		HttpEntity entity = builder.build();
		HttpURLConnection c = open(url, "POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", entity.getContentType().getValue());
		try (OutputStream out = c.getOutputStream()) {
			entity.writeTo(out);
		}
		return read(c);
	}

	/** Parses a reply such as "oauth_token=a&oauth_token_secret=b". */
	static Map<String, String> parseForm(String text) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String pair : text.trim().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
		return m;
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (IOException e) {
			return s;
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IOException e) {
			return s;
		}
	}

	private static String form(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode(e.getKey())).append('=').append(encode(nz(e.getValue())));
		}
		return sb.toString();
	}

	private static HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(20000);
		c.setReadTimeout(60000);
		return c;
	}

	/** The reply text; a reply with an HTTP error status becomes an IOException. */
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
				body = new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
			if (code != 200) {
				throw new IOException("HTTP " + code + " from " + c.getURL() + ": " + body);
			}
			return body;
		} finally {
			c.disconnect();
		}
	}

	private static String nz(String s) {
		return s == null ? "" : s;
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

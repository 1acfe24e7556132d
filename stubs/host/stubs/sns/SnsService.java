/*
 * Shared part of the sign-in service stand-ins (Sina Weibo, Tencent Weibo, Qzone) that the app's
 * push screens talk to. Each service is a small JDK HttpServer on port 80 of the address its host
 * name resolves to (stubs/hosts, passed as -Djdk.net.hosts.file). It keeps its request tokens,
 * verifiers, access tokens and the posts it accepted in memory, so a run can see what was posted.
 */
package stubs.sns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SnsService {

	/** One post a service accepted: who posted, the text, and the picture sent with it. */
	public static final class Post {
		/** Screen name (Sina), account name (Tencent) or nickname (Qzone) of the poster. */
		public final String account;
		/** The access token the post came with. */
		public final String token;
		public final String text;
		/** File name the picture was sent under, or null for a post without a picture. */
		public final String pictureName;
		public final byte[] picture;
		public final long time;

		Post(String account, String token, String text, String pictureName, byte[] picture) {
			this.account = account;
			this.token = token;
			this.text = text;
			this.pictureName = pictureName;
			this.picture = picture;
			this.time = System.currentTimeMillis();
		}

		@Override
		public String toString() {
			return account + ": " + text + (pictureName == null ? "" : " [" + pictureName + ", "
					+ (picture == null ? 0 : picture.length) + " bytes]");
		}
	}

	/** A file part of a multipart request. */
	protected static final class Part {
		public final String fileName;
		public final String contentType;
		public final byte[] data;

		Part(String fileName, String contentType, byte[] data) {
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}
	}

	/** A parsed request: parameters from the query, the body and an OAuth header, and files. */
	protected static final class Request {
		public final String method;
		public final String path;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, Part> files = new LinkedHashMap<String, Part>();

		Request(String method, String path) {
			this.method = method;
			this.path = path;
		}

		public String get(String name) {
			return params.get(name);
		}

		public String get(String name, String def) {
			String v = params.get(name);
			return v == null ? def : v;
		}
	}

	/** A reply to send back. */
	protected static final class Reply {
		public final int status;
		public final String contentType;
		public final String body;

		Reply(int status, String contentType, String body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private final String host;
	private HttpServer server;
	protected final List<Post> posts = new ArrayList<Post>();

	protected SnsService(String host) {
		this.host = host;
	}

	/** Binds port 80 of the host's address; does nothing if already running. */
	protected synchronized void startServer() {
		if (server != null) {
			return;
		}
		try {
			InetAddress address = InetAddress.getByName(host);
			HttpServer s = HttpServer.create(new InetSocketAddress(address, 80), 0);
			ExecutorService executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, host + "-stand-in");
				t.setDaemon(true);
				return t;
			});
			s.setExecutor(executor);
			s.createContext("/", this::handle);
			s.start();
			server = s;
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the " + host + " stand-in on port 80", e);
		}
	}

	/** Forgets every token, verifier and post. */
	protected abstract void clear();

	/** Answers one parsed request; runs under the service's lock. */
	protected abstract Reply serve(Request request);

	protected synchronized List<Post> postsCopy() {
		return Collections.unmodifiableList(new ArrayList<Post>(posts));
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = parse(exchange);
			synchronized (this) {
				reply = serve(request);
			}
		} catch (Exception e) {
			reply = new Reply(500, "text/plain", "server error: " + e);
		}
		byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// ---- request parsing ----

	private static Request parse(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		Request request = new Request(exchange.getRequestMethod(), uri.getPath());
		decodeForm(uri.getRawQuery(), request.params);
		byte[] body = readAll(exchange.getRequestBody());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
			parseMultipart(body, boundary(contentType), request);
		} else if (body.length > 0) {
			decodeForm(new String(body, StandardCharsets.ISO_8859_1), request.params);
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("OAuth ")) {
			for (String pair : authorization.substring(6).split(",")) {
				int eq = pair.indexOf('=');
				if (eq < 0) {
					continue;
				}
				String name = pair.substring(0, eq).trim();
				String value = pair.substring(eq + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				request.params.put(name, urlDecode(value));
			}
		}
		return request;
	}

	private static void decodeForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(urlDecode(name), urlDecode(value));
		}
	}

	private static String boundary(String contentType) {
		for (String piece : contentType.split(";")) {
			piece = piece.trim();
			if (piece.toLowerCase().startsWith("boundary=")) {
				String b = piece.substring("boundary=".length());
				if (b.startsWith("\"") && b.endsWith("\"") && b.length() >= 2) {
					b = b.substring(1, b.length() - 1);
				}
				return b;
			}
		}
		throw new IllegalArgumentException("multipart without boundary");
	}

	private static void parseMultipart(byte[] body, String boundary, Request request) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start = skipLineEnd(body, start);
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			} else if (end >= 1 && body[end - 1] == '\n') {
				end -= 1;
			}
			readPart(body, start, end, request);
			pos = next;
		}
	}

	private static void readPart(byte[] body, int start, int end, Request request) {
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int headerEnd = indexOf(body, blank, start);
		int dataStart;
		if (headerEnd < 0 || headerEnd > end) {
			return;
		}
		dataStart = headerEnd + blank.length;
		String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
		String name = null;
		String fileName = null;
		String type = null;
		for (String line : headers.split("\r\n")) {
			String lower = line.toLowerCase();
			if (lower.startsWith("content-disposition:")) {
				name = headerParam(line, "name");
				fileName = headerParam(line, "filename");
			} else if (lower.startsWith("content-type:")) {
				type = line.substring("content-type:".length()).trim();
			}
		}
		if (name == null) {
			return;
		}
		byte[] data = new byte[Math.max(0, end - dataStart)];
		System.arraycopy(body, dataStart, data, 0, data.length);
		if (fileName != null) {
			request.files.put(name, new Part(fileName, type, data));
		} else {
			String charset = "UTF-8";
			if (type != null && type.toLowerCase().contains("charset=")) {
				charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
			}
			try {
				request.params.put(name, new String(data, charset));
			} catch (java.io.UnsupportedEncodingException e) {
				request.params.put(name, new String(data, StandardCharsets.UTF_8));
			}
		}
	}

	private static String headerParam(String line, String param) {
		for (String piece : line.split(";")) {
			piece = piece.trim();
			int eq = piece.indexOf('=');
			if (eq > 0 && piece.substring(0, eq).trim().equalsIgnoreCase(param)) {
				String v = piece.substring(eq + 1).trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private static int skipLineEnd(byte[] body, int pos) {
		if (pos < body.length && body[pos] == '\r') {
			pos++;
		}
		if (pos < body.length && body[pos] == '\n') {
			pos++;
		}
		return pos;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	// ---- helpers for the services ----

	protected static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	protected static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** Letters only, so a token on a page never looks like a PIN or verifier. */
	protected static String randomLetters(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			sb.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
		}
		return sb.toString();
	}

	protected static String randomDigits(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			sb.append((char) ('0' + RANDOM.nextInt(10)));
		}
		return sb.toString();
	}

	protected static String html(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	protected static Reply page(int status, String title, String body) {
		return new Reply(status, "text/html", "<html><head><meta charset=\"utf-8\"><title>" + html(title)
				+ "</title></head><body>" + body + "</body></html>");
	}

	protected static Reply text(int status, String body) {
		return new Reply(status, "text/plain", body);
	}

	protected static Reply json(int status, String body) {
		return new Reply(status, "application/json", body);
	}

	protected static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * Checks an OAuth 1.0 PLAINTEXT signature: "consumer secret&token secret", each part
	 * percent-encoded, as the client stand-ins send it.
	 */
	protected static boolean plaintextSignatureOk(Request r, String consumerSecret, String tokenSecret) {
		String method = r.get("oauth_signature_method");
		String signature = r.get("oauth_signature");
		if (!"PLAINTEXT".equals(method) || signature == null) {
			return false;
		}
		int amp = signature.indexOf('&');
		if (amp < 0) {
			return false;
		}
		String cs = urlDecode(signature.substring(0, amp));
		String ts = urlDecode(signature.substring(amp + 1));
		return (consumerSecret == null || consumerSecret.equals(cs)) && tokenSecret.equals(ts);
	}

	/** The consumer secret part of a PLAINTEXT signature, or null. */
	protected static String consumerSecretOf(Request r) {
		String signature = r.get("oauth_signature");
		if (signature == null || signature.indexOf('&') < 0) {
			return null;
		}
		return urlDecode(signature.substring(0, signature.indexOf('&')));
	}

	// ---- the browser's part, for runs ----

	/** Fetches a page with GET, as the WebView would, and returns its text (error pages too). */
	public static String fetch(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(20000);
		int code = c.getResponseCode();
		InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
		String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
		c.disconnect();
		return text;
	}

	/**
	 * Does the user's part on an authorization page the app loaded: approves it as the given
	 * account ("allow" on the page's form) and returns the page that shows the verifier.
	 */
	public static String approve(String authorizationUrl, String account) throws IOException {
		String sep = authorizationUrl.indexOf('?') < 0 ? "?" : "&";
		return fetch(authorizationUrl + sep + "action=allow&account=" + urlEncode(account));
	}
}

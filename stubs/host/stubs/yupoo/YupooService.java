// Stand-in for the Yupoo web service (www.yupoo.com): an HTTP server on port 80 and an HTTPS server
// on port 443 of the address the host name www.yupoo.com resolves to (runs map it to loopback with
// -Djdk.net.hosts.file). Its TLS certificate is made at start with the JDK's keytool, and this JVM
// is told to trust it (javax.net.ssl.trustStore), as a phone trusts the real site's. Both serve
//   /api/rest/            the REST methods (GET query or POST form), answered by YupooApi
//   /api/upload/          photo uploads (multipart POST: text fields, file part "photo")
//                         (these two over HTTPS only; plain HTTP gets 403)
//   /services/auth/       sign-in page for a frob: GET ?frob=..., POST frob, username, password
//   /services/auth/mini/  sign-in page that shows a mini token: POST username, password
//   /photos/u<id>/<key>_<size>.jpg   the pictures; /buddyicons/<id>.png   user icons
package stubs.yupoo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.conscrypt.Conscrypt;

public final class YupooService {
    private static YupooService instance;
    private YupooApi api = new YupooApi();
    private HttpServer server, secure;

    private YupooService() {
    }

    /** Starts the service unless it runs (later calls return the running one, until stop()). */
    public static synchronized YupooService start() {
        if (instance == null) {
            try {
                HttpServer server = HttpServer.create(
                        new InetSocketAddress(InetAddress.getByName(YupooApi.HOST), 80), 0);
                YupooService service = new YupooService();
                server.createContext("/", service::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "yupoo-stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                service.server = server;
                HttpsServer secure = HttpsServer.create(
                        new InetSocketAddress(InetAddress.getByName(YupooApi.HOST), 443), 0);
                secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
                secure.createContext("/", service::handle);
                secure.setExecutor(server.getExecutor());
                secure.start();
                service.secure = secure;
                instance = service;
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("Yupoo stand-in cannot listen on " + YupooApi.HOST + ":80 and :443", e);
            }
        }
        return instance;
    }

    /** Stops listening, as a service that cannot be reached; the next start() serves afresh. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance.secure.stop(0);
            instance = null;
        }
    }

    private static SSLContext tls;

    /** The site's TLS identity for www.yupoo.com, made once per JVM; the JVM trusts it. */
    private static SSLContext tls() throws IOException, GeneralSecurityException {
        if (tls == null) {
            File dir = Files.createTempDirectory("yupoo-tls").toFile();
            String keys = new File(dir, "keys.p12").getPath(), cert = new File(dir, "cert.pem").getPath();
            String trust = new File(dir, "trust.p12").getPath(), password = "stand-in";
            keytool("-genkeypair", "-keystore", keys, "-storetype", "PKCS12", "-storepass", password, "-alias",
                    "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
                    "CN=" + YupooApi.HOST, "-ext", "SAN=dns:" + YupooApi.HOST);
            keytool("-exportcert", "-keystore", keys, "-storepass", password, "-alias", "site", "-rfc", "-file", cert);
            keytool("-importcert", "-noprompt", "-keystore", trust, "-storetype", "PKCS12", "-storepass", password,
                    "-alias", "site", "-file", cert);
            System.setProperty("javax.net.ssl.trustStore", trust);
            System.setProperty("javax.net.ssl.trustStorePassword", password);
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keys)) {
                store.load(in, password.toCharArray());
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(store, password.toCharArray());
            // Conscrypt (which Robolectric brings, and puts first among the JVM's providers inside a
            // test) serves the TLS: the JDK's own TLS server fails once Conscrypt is put first.
            tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
            tls.init(managers.getKeyManagers(), null, null);
        }
        return tls;
    }

    private static void keytool(String... args) throws IOException {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0)
                throw new IOException("keytool " + args[0] + ": " + out);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Forgets every account, token, photo, album, comment, contact and favorite. */
    public synchronized void reset() {
        api = new YupooApi();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            if (type.startsWith("application/x-www-form-urlencoded"))
                p.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
            boolean post = "POST".equals(ex.getRequestMethod());
            if (path.startsWith("/api/") && !(ex instanceof HttpsExchange)) {
                send(ex, 403, "text/plain; charset=utf-8", "API calls over HTTPS only".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/rest/") || path.equals("/api/rest")) {
                send(ex, 200, "text/xml; charset=utf-8", rest(p, false, null, null));
            } else if (path.equals("/api/upload/") || path.equals("/api/upload")) {
                Object[] file = new Object[2];
                Map<String, String> fields = type.startsWith("multipart/form-data") ? multipart(body, type, file) : p;
                if (file[0] != null)
                    fields.put("photo", (String) file[0]); // the signature covers the file's name
                send(ex, 200, "text/xml; charset=utf-8", rest(fields, true, (String) file[0], (byte[]) file[1]));
            } else if (path.equals("/services/auth/") || path.equals("/services/auth/mini/")) {
                signInPage(ex, path.endsWith("mini/"), post, p);
            } else {
                Matcher icon = Pattern.compile("/buddyicons/(\\d+)\\.png").matcher(path);
                byte[] picture;
                synchronized (this) {
                    picture = api.picture(path);
                }
                if (picture != null)
                    send(ex, 200, "image/jpeg", picture);
                else if (icon.matches())
                    send(ex, 200, "image/png", icon(Integer.parseInt(icon.group(1))));
                else
                    send(ex, 404, "text/html; charset=utf-8", page("找不到页面", "<p>找不到页面</p>"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** One REST call or upload, answered as <rsp stat="ok">BODY</rsp> or <rsp stat="fail"><err/></rsp>. */
    private synchronized byte[] rest(Map<String, String> p, boolean upload, String fileName, byte[] file) {
        String rsp;
        try {
            api.checkSignature(p);
            String body = upload ? api.upload(p, fileName, file) : api.call(p);
            rsp = "<rsp stat=\"ok\">" + body + "</rsp>";
        } catch (YupooApi.Fail f) {
            rsp = "<rsp stat=\"fail\">" + YupooApi.el("err", null, "code", f.code, "msg", f.getMessage()) + "</rsp>";
        }
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + rsp).getBytes(StandardCharsets.UTF_8);
    }

    private synchronized void signInPage(HttpExchange ex, boolean mini, boolean post, Map<String, String> p)
            throws IOException {
        String frob = p.get("frob");
        if (!mini && !api.hasFrob(frob)) {
            send(ex, 404, "text/html; charset=utf-8", page("授权失败", "<p>无效的授权请求 (frob)</p>"));
            return;
        }
        String error = "";
        if (post) {
            try {
                if (mini) {
                    String token = api.signInForMiniToken(p.get("username"), p.get("password"));
                    send(ex, 200, "text/html; charset=utf-8", page("迷你令牌",
                            "<p>请在应用中输入你的迷你令牌：<b id=\"mini_token\">" + token + "</b></p>"));
                } else {
                    api.signInForFrob(frob, p.get("username"), p.get("password"));
                    send(ex, 200, "text/html; charset=utf-8", page("授权成功",
                            "<p id=\"authorized\">授权成功，请回到应用继续。</p>"));
                }
                return;
            } catch (YupooApi.Fail f) {
                error = "<p class=\"error\">" + YupooApi.esc(f.getMessage()) + "</p>";
            }
        }
        String hidden = mini ? "" : "<input type=\"hidden\" name=\"frob\" value=\"" + YupooApi.esc(frob) + "\"/>";
        send(ex, error.isEmpty() ? 200 : 403, "text/html; charset=utf-8", page("登录 Yupoo", error
                + "<form method=\"post\" action=\"" + (mini ? "/services/auth/mini/" : "/services/auth/") + "\">"
                + hidden + "<p>用户名 <input name=\"username\"/></p>"
                + "<p>密码 <input type=\"password\" name=\"password\"/></p>"
                + "<p><input type=\"submit\" value=\"登录并授权\"/></p></form>"));
    }

    private static byte[] page(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** A 48x48 icon in a colour of the user's own. */
    private static byte[] icon(int id) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((id * 0.618f) % 1, 0.5f, 0.9f));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> p = new HashMap<>();
        if (encoded != null && !encoded.isEmpty())
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
                p.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        return p;
    }

    /** The text fields of a multipart body; the part named "photo" goes to file as {file name, bytes}. */
    private static Map<String, String> multipart(byte[] body, String type, Object[] file) {
        Map<String, String> fields = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find())
            return fields;
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[body.length + 2]; // lets the first delimiter start with CRLF too
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        for (int at = indexOf(all, delimiter, 0); at >= 0; ) {
            int start = at + delimiter.length + 2, next = indexOf(all, delimiter, start);
            int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next)
                break;
            String head = new String(all, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(all, headEnd + 4, next);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
            Matcher fileName = Pattern.compile("\\bfilename=\"([^\"]*)\"").matcher(head);
            String field = name.find() ? name.group(1) : "";
            if (field.equals("photo") && fileName.find()) {
                file[0] = fileName.group(1);
                file[1] = content;
            } else {
                fields.put(field, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}

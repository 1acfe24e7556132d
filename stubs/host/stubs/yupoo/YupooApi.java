// Stand-in for the Yupoo web service (www.yupoo.com): the REST methods and the service's state,
// kept in memory. YupooService puts it on the network.
package stubs.yupoo;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Holds the whole imitated Yupoo service in memory, so everything is lost with the instance:
 * accounts, tokens, frobs, mini tokens, photos, albums and comments, all numbered from one
 * counter. call() answers a REST method and upload() stores a picture. The sign-in page helpers
 * fill in frobs and mini tokens, which getToken and getFullToken then consume once. Only the
 * placeholder key in API_KEYS is accepted. Resized pictures are made on first request and kept.
 */
final class YupooApi {
    static final String HOST = "www.yupoo.com";
    static final long FILE_SIZE_MAX = 10L << 20;
    static final long BANDWIDTH_MAX = 200L << 20;
    /** The secrets of the one registered application key. The library signs with both names. */
    private static final Map<String, List<String>> API_KEYS =
            Map.of("YOUR_API_KEY", List.of("YOUR_API_SECRET", "YOUR_SECRET_KEY"));
    /** Picture sizes served for every photo: label and longest edge (0 = as uploaded). */
    private static final String[] SIZES = {"thumb", "small", "medish", "original"};
    private static final int[] EDGES = {100, 240, 500, 0};
    private static final String[] PERM_ROWS = {"view", "comment", "addmeta", "blogthis", "viewexif"};
    private static final String[] PERM_COLS = {"ispublic", "iscontact", "isfriends", "isfamily"};
    private static final int VIEW = 0, COMMENT = 1, ADDMETA = 2;
    private static final Pattern PICTURE = Pattern.compile("/photos/u(\\d+)/([0-9a-f]+)_(\\w+)\\.jpg");

    /** A refusal, answered as <err code msg/>. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Account {
        int id;
        String username, password, email, nickname;
        final Map<Integer, int[]> contacts = new LinkedHashMap<>(); // user id -> {is_friend, is_family}
        final LinkedHashSet<Integer> favorites = new LinkedHashSet<>();
        String month = "";
        long usedThisMonth;
    }

    private static final class Pic {
        int id, views;
        Account owner;
        Integer albumId;
        String key, secret, title, description, format;
        byte[] bytes;
        long posted;
        final int[][] perms = new int[PERM_ROWS.length][PERM_COLS.length];
        final byte[][] sized = new byte[SIZES.length][];
        final int[][] dims = new int[SIZES.length][];
    }

    private static final class Album {
        int id;
        Account owner;
        String title, description;
    }

    private static final class Comment {
        int id;
        Pic pic;
        Account author;
        String text;
        long created;
    }

    private final SecureRandom random = new SecureRandom();
    private int lastId = 10000;
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Account[]> frobs = new HashMap<>(); // frob -> {account that signed in, or null}
    private final Map<String, Account> miniTokens = new HashMap<>();
    private final TreeMap<Integer, Pic> pics = new TreeMap<>();
    private final TreeMap<Integer, Album> albums = new TreeMap<>();
    private final TreeMap<Integer, Comment> comments = new TreeMap<>();

    // ---- requests -------------------------------------------------------------------------------

    /** Checks api_key and api_sig (MD5 of secret + sorted names and values, api_sig left out). */
    void checkSignature(Map<String, String> p) throws Fail {
        List<String> secrets = API_KEYS.get(p.get("api_key"));
        if (secrets == null)
            throw new Fail("100", "无效的 API Key");
        StringBuilder pairs = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet())
            if (!e.getKey().equals("api_sig"))
                pairs.append(e.getKey()).append(e.getValue());
        for (String secret : secrets)
            if (md5(secret + pairs).equals(p.get("api_sig")))
                return;
        throw new Fail("101", "签名无效 (api_sig)");
    }

    /** Answers one REST method: the body that goes inside <rsp stat="ok">. */
    String call(Map<String, String> p) throws Fail {
        Account me = caller(p);
        String method = String.valueOf(p.get("method"));
        switch (method) {
        case "yupoo.auth.register":
            return auth(register(p.get("username"), p.get("password"), p.get("email")), null);
        case "yupoo.auth.login":
            return auth(login(p.get("username"), p.get("password")), null);
        case "yupoo.auth.checkToken":
            return auth(signedIn(me), p.get("auth_token"));
        case "yupoo.auth.getFrob": {
            String frob = hex(8);
            frobs.put(frob, new Account[1]);
            return el("frob", esc(frob));
        }
        case "yupoo.auth.getToken": {
            Account[] signed = frobs.get(need(p, "frob"));
            if (signed == null)
                throw new Fail("107", "无效的 frob");
            if (signed[0] == null)
                throw new Fail("108", "该 frob 尚未经用户登录授权");
            frobs.remove(p.get("frob"));
            return auth(signed[0], null);
        }
        case "yupoo.auth.getFullToken": {
            Account a = miniTokens.remove(need(p, "mini_token").trim());
            if (a == null)
                throw new Fail("109", "无效或已使用的迷你令牌");
            return auth(a, null);
        }

        case "yupoo.albums.getList": {
            Account user = user(p, me);
            StringBuilder b = new StringBuilder();
            for (Album a : albums.descendingMap().values())
                if (a.owner == user)
                    b.append(albumEl(a, me));
            return el("albums", b.toString());
        }
        case "yupoo.albums.create": {
            Album a = new Album();
            a.owner = signedIn(me);
            a.title = need(p, "title");
            a.description = p.getOrDefault("description", "");
            a.id = ++lastId;
            albums.put(a.id, a);
            return el("albums", albumEl(a, me));
        }
        case "yupoo.albums.getPhotos": {
            Album a = albums.get(num(p, "album_id", -1));
            if (a == null)
                throw new Fail("111", "相册不存在");
            return el("photos", paged("album", stream(me, x -> Integer.valueOf(a.id).equals(x.albumId)), p, this::photoEl,
                    "id", a.id, "title", a.title));
        }

        case "yupoo.photos.getInfo": {
            Pic x = pic(p, me);
            if (me != x.owner)
                x.views++;
            return photoInfo(x, me);
        }
        case "yupoo.photos.setMeta": {
            Pic x = pic(p, me);
            if (!may(signedIn(me), x, ADDMETA))
                throw new Fail("114", "你无权修改这张照片的标题和描述");
            x.title = need(p, "title");
            x.description = p.getOrDefault("description", "");
            return "";
        }
        case "yupoo.photos.getContext": {
            Pic x = pic(p, me);
            List<Pic> list = stream(me, y -> y.owner == x.owner); // the owner's photo stream, newest first
            int i = list.indexOf(x);
            return el("context", contextEl("prev", i > 0 ? list.get(i - 1) : null)
                    + contextEl("next", i + 1 < list.size() ? list.get(i + 1) : null));
        }
        case "yupoo.photos.getContactsPhotos": {
            Account a = signedIn(me);
            boolean single = "1".equals(p.get("single_photo"));
            TreeSet<Integer> seen = new TreeSet<>();
            List<Pic> list = stream(me, y -> a.contacts.containsKey(y.owner.id) && (!single || seen.add(y.owner.id)));
            return el("photos", paged("result", list, p, this::photoEl));
        }
        case "yupoo.photos.delete": {
            Pic x = ownPic(p, me, "只能删除自己的照片");
            pics.remove(x.id);
            comments.values().removeIf(c -> c.pic == x);
            for (Account a : accounts.values())
                a.favorites.remove(x.id);
            return "";
        }
        case "yupoo.photos.getPerms": {
            Pic x = ownPic(p, me, "只有照片的主人能查看权限设置");
            StringBuilder b = new StringBuilder();
            for (int r = 0; r < PERM_ROWS.length; r++) {
                Object[] attrs = new Object[PERM_COLS.length * 2];
                for (int c = 0; c < PERM_COLS.length; c++) {
                    attrs[2 * c] = PERM_COLS[c];
                    attrs[2 * c + 1] = x.perms[r][c];
                }
                b.append(el(PERM_ROWS[r], null, attrs));
            }
            return el("photo", el("perms", b.toString()), "id", x.id);
        }
        case "yupoo.photos.setPerms": {
            Pic x = ownPic(p, me, "只有照片的主人能修改权限设置");
            int[][] perms = new int[PERM_ROWS.length][];
            for (int r = 0; r < PERM_ROWS.length; r++)
                perms[r] = p.containsKey(PERM_ROWS[r]) ? groups(PERM_ROWS[r], p.get(PERM_ROWS[r])) : x.perms[r];
            for (int r = 0; r < PERM_ROWS.length; r++)
                x.perms[r] = perms[r];
            return "";
        }
        case "yupoo.photos.getSizes": {
            Pic x = pic(p, me);
            StringBuilder b = new StringBuilder();
            for (int s = 0; s < SIZES.length; s++) {
                sized(x, s);
                String url = "http://" + HOST + "/" + dir(x) + "/" + x.key + "_" + SIZES[s] + ".jpg";
                b.append(el("size", null, "label", SIZES[s], "width", x.dims[s][0], "height", x.dims[s][1],
                        "source", url, "url", url));
            }
            return el("sizes", b.toString());
        }
        case "yupoo.photos.getNotInAlbum": {
            Account a = signedIn(me);
            long minUp = num(p, "min_upload_date", 0), maxUp = num(p, "max_upload_date", Integer.MAX_VALUE);
            long minTaken = date(p, "min_taken_date", 0), maxTaken = date(p, "max_taken_date", Long.MAX_VALUE);
            return el("photos", paged("result", stream(me, y -> y.owner == a && y.albumId == null
                    && y.posted / 1000 >= minUp && y.posted / 1000 <= maxUp
                    && y.posted >= minTaken && y.posted <= maxTaken), p, this::photoEl));
        }

        case "yupoo.photos.comments.getList": {
            Pic x = pic(p, me);
            List<Comment> list = new ArrayList<>();
            for (Comment c : comments.values())
                if (c.pic == x)
                    list.add(c);
            return el("comments", paged("result", list, p, c -> el("comment", esc(c.text), "id", c.id,
                    "author", c.author.id, "authorname", c.author.username, "authoricon", icon(c.author),
                    "datecreate", c.created / 1000), "photo_id", x.id));
        }
        case "yupoo.photos.comments.add": {
            Pic x = pic(p, me);
            if (!may(signedIn(me), x, COMMENT))
                throw new Fail("114", "你无权评论这张照片");
            Comment c = new Comment();
            c.pic = x;
            c.author = me;
            c.text = need(p, "comment_text");
            c.created = System.currentTimeMillis();
            c.id = ++lastId;
            comments.put(c.id, c);
            return el("comments", el("comment", null, "id", c.id));
        }
        case "yupoo.photos.comments.edit": {
            Comment c = comment(p);
            if (c.author != signedIn(me))
                throw new Fail("114", "只能编辑自己的评论");
            c.text = need(p, "comment_text");
            return "";
        }
        case "yupoo.photos.comments.delete": {
            Comment c = comment(p);
            if (c.author != signedIn(me) && c.pic.owner != me)
                throw new Fail("114", "只能删除自己的评论或自己照片上的评论");
            comments.remove(c.id);
            return "";
        }

        case "yupoo.contacts.getList":
            return el("contacts", paged("result", new ArrayList<>(signedIn(me).contacts.entrySet()), p,
                    e -> contactEl(accounts.get(e.getKey()), e.getValue())));
        case "yupoo.contacts.getPublicList":
            return el("contacts", paged("result", new ArrayList<>(user(p, me).contacts.keySet()), p,
                    id -> contactEl(accounts.get(id), null)));
        case "yupoo.contacts.getContact": {
            Account other = account(need(p, "user_id"));
            int[] rel = signedIn(me).contacts.get(other.id);
            if (rel == null)
                throw new Fail("116", "该用户不在你的联系人中");
            return el("contacts", contactEl(other, rel));
        }
        case "yupoo.contacts.add": {
            Account other = account(need(p, "user_id"));
            if (other == signedIn(me))
                throw new Fail("102", "不能把自己加为联系人");
            int[] rel = {flag(p, "is_friend"), flag(p, "is_family")};
            me.contacts.put(other.id, rel);
            return el("contacts", contactEl(other, rel));
        }
        case "yupoo.contacts.remove":
            if (signedIn(me).contacts.remove(account(need(p, "user_id")).id) == null)
                throw new Fail("116", "该用户不在你的联系人中");
            return "";

        case "yupoo.favorites.add":
            signedIn(me).favorites.add(pic(p, me).id);
            return "";
        case "yupoo.favorites.getList": {
            List<Integer> ids = new ArrayList<>(user(p, me).favorites);
            List<Pic> list = new ArrayList<>();
            for (int i = ids.size() - 1; i >= 0; i--) // most recently added first
                if (may(me, pics.get(ids.get(i)), VIEW))
                    list.add(pics.get(ids.get(i)));
            return el("photos", paged("result", list, p, this::photoEl));
        }
        case "yupoo.favorites.remove":
            if (!signedIn(me).favorites.remove(num(p, "photo_id", -1)))
                throw new Fail("117", "这张照片不在你的收藏中");
            return "";

        case "yupoo.interestingness.getList": {
            List<Pic> list = stream(null, y -> true); // public photos only, however the caller is
            list.sort((a, b) -> Integer.compare(interest(b), interest(a)));
            return el("photos", paged("result", list, p, this::photoEl));
        }

        case "yupoo.people.getPhotos": {
            Account user = user(p, me);
            return el("photos", paged("result", stream(me, y -> y.owner == user), p, this::photoEl));
        }
        case "yupoo.people.findById": {
            Account a = account(need(p, "user_id"));
            return el("person", el("user", null, "id", a.id) + el("username", esc(a.username))
                    + el("nickname", esc(a.nickname)) + el("icon", esc(icon(a))) + el("vip", "0"));
        }
        case "yupoo.people.getUploadStatus": {
            Account a = signedIn(me);
            if (a != account(need(p, "user_id")))
                throw new Fail("114", "只能查看自己的上传情况");
            return el("uploadstatus", el("user", null, "id", a.id) + el("username", esc(a.username))
                    + el("bandwidth", null, "max", BANDWIDTH_MAX, "used", usedThisMonth(a))
                    + el("filesize", null, "max", FILE_SIZE_MAX));
        }
        default:
            throw new Fail("103", "未知的方法: " + method);
        }
    }

    /** A multipart upload: text fields (signature already checked) and the picture. */
    String upload(Map<String, String> p, String fileName, byte[] data) throws Fail {
        Account me = signedIn(caller(p));
        if (data == null || data.length == 0)
            throw new Fail("115", "没有收到照片文件");
        String format = format(data);
        if (format == null)
            throw new Fail("115", "不支持的文件格式，请上传 JPG、PNG、GIF 或 BMP 图片");
        if (data.length > FILE_SIZE_MAX)
            throw new Fail("115", "照片文件超过 " + (FILE_SIZE_MAX >> 20) + "MB");
        if (usedThisMonth(me) + data.length > BANDWIDTH_MAX)
            throw new Fail("115", "本月上传流量已用完");
        Pic x = new Pic();
        String album = p.get("album_id");
        if (album != null && !album.isEmpty()) {
            Album a = albums.get(num(p, "album_id", -1));
            if (a == null)
                throw new Fail("111", "相册不存在");
            if (a.owner != me)
                throw new Fail("114", "只能上传到自己的相册");
            x.albumId = a.id;
        }
        int[] view = {"0".equals(p.get("is_public")) ? 0 : 1, flag(p, "is_contact"), flag(p, "is_friend"),
                flag(p, "is_family")};
        for (int r = 0; r < PERM_ROWS.length; r++) // comments, blogging and exif follow the visibility
            x.perms[r] = r == ADDMETA ? new int[PERM_COLS.length] : view.clone();
        String name = fileName == null ? "" : fileName.replaceFirst("^.*[/\\\\]", "");
        String title = p.get("title"); // the file name only when no title is given
        x.title = title != null && !title.isEmpty() ? title
                : name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        x.description = p.getOrDefault("description", "");
        x.owner = me;
        x.bytes = data;
        x.format = format;
        x.key = hex(6);
        x.secret = hex(4);
        x.posted = System.currentTimeMillis();
        x.id = ++lastId;
        pics.put(x.id, x);
        me.usedThisMonth += data.length;
        return el("photoid", String.valueOf(x.id));
    }

    // ---- sign-in pages --------------------------------------------------------------------------

    boolean hasFrob(String frob) {
        return frob != null && frobs.containsKey(frob);
    }

    /** The user signed in on the frob's page: the application may now exchange the frob. */
    void signInForFrob(String frob, String username, String password) throws Fail {
        if (!hasFrob(frob))
            throw new Fail("107", "无效的 frob");
        frobs.get(frob)[0] = login(username, password);
    }

    /** The user signed in on the mini-token page: a one-time code to type into the application. */
    String signInForMiniToken(String username, String password) throws Fail {
        Account a = login(username, password);
        String mini;
        do
            mini = String.format("%03d-%03d-%03d", random.nextInt(1000), random.nextInt(1000), random.nextInt(1000));
        while (miniTokens.containsKey(mini));
        miniTokens.put(mini, a);
        return mini;
    }

    /** The picture at a path that Photo.getMedishUrl() (or getSizes) names, or null. */
    byte[] picture(String path) {
        Matcher m = PICTURE.matcher(path);
        if (!m.matches())
            return null;
        int s = Arrays.asList(SIZES).indexOf(m.group(3));
        for (Pic x : pics.values())
            if (s >= 0 && x.key.equals(m.group(2)) && m.group(1).equals(String.valueOf(x.owner.id)))
                return sized(x, s);
        return null;
    }

    // ---- accounts -------------------------------------------------------------------------------

    private Account register(String username, String password, String email) throws Fail {
        if (username == null || username.trim().isEmpty())
            throw new Fail("102", "请填写用户名");
        if (password == null || password.isEmpty())
            throw new Fail("102", "请填写密码");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new Fail("102", "请填写有效的邮箱地址");
        for (Account a : accounts.values())
            if (a.username.equalsIgnoreCase(username.trim()))
                throw new Fail("105", "用户名已被注册");
        Account a = new Account();
        a.username = a.nickname = username.trim();
        a.password = password;
        a.email = email;
        a.id = ++lastId;
        accounts.put(a.id, a);
        return a;
    }

    private Account login(String username, String password) throws Fail {
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty())
            throw new Fail("102", "请填写用户名和密码");
        for (Account a : accounts.values())
            if (a.username.equalsIgnoreCase(username.trim()) && a.password.equals(password))
                return a;
        throw new Fail("104", "用户名或密码错误");
    }

    private String auth(Account a, String token) {
        if (token == null) {
            token = hex(16);
            tokens.put(token, a);
        }
        return el("auth", el("token", token) + el("user", null, "id", a.id, "username", a.username,
                "nickname", a.nickname));
    }

    private Account caller(Map<String, String> p) throws Fail {
        String token = p.get("auth_token");
        if (token == null || token.isEmpty())
            return null;
        Account a = tokens.get(token);
        if (a == null)
            throw new Fail("106", "无效的 auth_token，请重新登录");
        return a;
    }

    private static Account signedIn(Account me) throws Fail {
        if (me == null)
            throw new Fail("106", "该操作需要登录 (缺少 auth_token)");
        return me;
    }

    private Account account(String id) throws Fail {
        Account a = null;
        try {
            a = accounts.get(Integer.valueOf(id.trim()));
        } catch (NumberFormatException e) {
            // unknown below
        }
        if (a == null)
            throw new Fail("113", "用户不存在");
        return a;
    }

    /** The user named by user_id, or the caller when it is left out. */
    private Account user(Map<String, String> p, Account me) throws Fail {
        String id = p.get("user_id");
        return id == null || id.isEmpty() ? signedIn(me) : account(id);
    }

    private long usedThisMonth(Account a) {
        String month = new SimpleDateFormat("yyyyMM").format(System.currentTimeMillis());
        if (!month.equals(a.month)) {
            a.month = month;
            a.usedThisMonth = 0;
        }
        return a.usedThisMonth;
    }

    // ---- photos ---------------------------------------------------------------------------------

    /** Whether the viewer (null: not signed in) may do what permission row r covers on the photo. */
    private static boolean may(Account viewer, Pic x, int r) {
        if (x == null)
            return false;
        if (viewer == x.owner || x.perms[r][0] == 1)
            return true;
        int[] rel = viewer == null ? null : x.owner.contacts.get(viewer.id);
        return rel != null && (x.perms[r][1] == 1 || x.perms[r][2] == 1 && rel[0] == 1 || x.perms[r][3] == 1 && rel[1] == 1);
    }

    /** The photos the viewer may see that match, newest first. */
    private List<Pic> stream(Account viewer, Predicate<Pic> which) {
        List<Pic> list = new ArrayList<>();
        for (Pic x : pics.descendingMap().values())
            if (may(viewer, x, VIEW) && which.test(x))
                list.add(x);
        return list;
    }

    private Pic pic(Map<String, String> p, Account me) throws Fail {
        Pic x = pics.get(num(p, "photo_id", -1));
        if (!may(me, x, VIEW))
            throw new Fail("110", "照片不存在");
        return x;
    }

    private Pic ownPic(Map<String, String> p, Account me, String refusal) throws Fail {
        Pic x = pic(p, me);
        if (x.owner != signedIn(me))
            throw new Fail("114", refusal);
        return x;
    }

    private Comment comment(Map<String, String> p) throws Fail {
        Comment c = comments.get(num(p, "comment_id", -1));
        if (c == null)
            throw new Fail("112", "评论不存在");
        return c;
    }

    private int interest(Pic x) {
        int n = x.views;
        for (Comment c : comments.values())
            n += c.pic == x ? 2 : 0;
        for (Account a : accounts.values())
            n += a.favorites.contains(x.id) ? 3 : 0;
        return n;
    }

    private static String dir(Pic x) {
        return "photos/u" + x.owner.id;
    }

    /** The picture in size s, scaled down to the size's longest edge when it is larger. */
    private static byte[] sized(Pic x, int s) {
        if (x.sized[s] != null)
            return x.sized[s];
        BufferedImage src = null;
        try {
            src = ImageIO.read(new ByteArrayInputStream(x.bytes));
        } catch (IOException | RuntimeException e) {
            // a picture this JDK cannot decode is served as it came
        }
        x.sized[s] = x.bytes;
        x.dims[s] = new int[] {src == null ? 0 : src.getWidth(), src == null ? 0 : src.getHeight()};
        int longest = Math.max(x.dims[s][0], x.dims[s][1]);
        if (src != null && EDGES[s] > 0 && longest > EDGES[s]) {
            int w = Math.max(1, x.dims[s][0] * EDGES[s] / longest), h = Math.max(1, x.dims[s][1] * EDGES[s] / longest);
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(dst, "jpg", out);
                x.sized[s] = out.toByteArray();
                x.dims[s] = new int[] {w, h};
            } catch (IOException e) {
                // keep the picture as it came
            }
        }
        return x.sized[s];
    }

    private static String format(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8)
            return "jpg";
        if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G')
            return "png";
        if (d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F')
            return "gif";
        if (d.length > 2 && d[0] == 'B' && d[1] == 'M')
            return "bmp";
        return null;
    }

    // ---- XML ------------------------------------------------------------------------------------

    private String photoEl(Pic x) {
        return el("photo", null, photoAttrs(x));
    }

    private String contextEl(String name, Pic x) {
        return x == null ? el(name, null) : el(name, null, photoAttrs(x));
    }

    private static Object[] photoAttrs(Pic x) {
        return new Object[] {"id", x.id, "owner", x.owner.id, "ownername", x.owner.username, "ownernick",
                x.owner.nickname, "title", x.title, "bucket", "u" + x.owner.id, "key", x.key, "host", HOST,
                "dir", dir(x), "filename", x.key};
    }

    private String photoInfo(Pic x, Account me) {
        int ncomments = 0, nfavorites = 0;
        for (Comment c : comments.values())
            ncomments += c.pic == x ? 1 : 0;
        for (Account a : accounts.values())
            nfavorites += a.favorites.contains(x.id) ? 1 : 0;
        int[] v = x.perms[VIEW];
        String inner = el("owner", null, "id", x.owner.id, "username", x.owner.username, "nickname", x.owner.nickname)
                + el("title", esc(x.title)) + el("description", esc(x.description))
                + el("visibility", null, "ispublic", v[0], "iscontacts", v[1], "isfriends", v[2], "isfamily", v[3])
                + el("editability", null, "cancomment", me != null && may(me, x, COMMENT) ? 1 : 0,
                        "canaddmeta", me != null && may(me, x, ADDMETA) ? 1 : 0)
                + el("dates", null, "posted", x.posted / 1000)
                + el("statistics", null, "comments", ncomments, "views", x.views, "notes", 0, "favorites", nfavorites);
        return el("photo", inner, "id", x.id, "bucket", "u" + x.owner.id, "key", x.key, "host", HOST, "dir", dir(x),
                "filename", x.key, "secret", x.secret, "license", 0, "originalformat", x.format,
                "isfavorite", me != null && me.favorites.contains(x.id) ? 1 : 0);
    }

    private String albumEl(Album a, Account me) {
        List<Pic> list = stream(me, x -> Integer.valueOf(a.id).equals(x.albumId));
        Pic c = list.isEmpty() ? null : list.get(0); // the newest photo is the cover
        String cover = c == null ? "" : el("cover", null, "id", c.id, "bucket", "u" + c.owner.id, "key", c.key,
                "host", HOST, "dir", dir(c), "filename", c.key);
        return el("album", el("title", esc(a.title)) + el("description", esc(a.description)) + cover,
                "id", a.id, "owner", a.owner.id, "ownername", a.owner.username, "ownernick", a.owner.nickname,
                "photos", list.size());
    }

    private static String contactEl(Account a, int[] rel) {
        Object[] attrs = {"id", a.id, "username", a.username, "nickname", a.nickname, "icon", icon(a)};
        return rel == null ? el("contact", null, attrs)
                : el("contact", null, concat(attrs, "is_friend", rel[0], "is_family", rel[1]));
    }

    private static String icon(Account a) {
        return "http://" + HOST + "/buddyicons/" + a.id + ".png";
    }

    /** One page of items in an element carrying page, pages, perpage and total. */
    private <T> String paged(String tag, List<T> items, Map<String, String> p, Function<T, String> fmt,
            Object... extra) throws Fail {
        int per = num(p, "per_page", 100), page = num(p, "page", 1);
        per = per > 0 ? per : 100;
        page = page > 0 ? page : 1;
        int total = items.size(), pages = (total + per - 1) / per;
        StringBuilder b = new StringBuilder();
        for (T t : items.subList((int) Math.min(total, (page - 1L) * per), (int) Math.min(total, (long) page * per)))
            b.append(fmt.apply(t));
        return el(tag, b.toString(), concat(extra, "page", page, "pages", pages, "perpage", per, "total", total));
    }

    static String el(String name, String inner, Object... attrs) {
        StringBuilder b = new StringBuilder("<").append(name);
        for (int i = 0; i < attrs.length; i += 2)
            b.append(' ').append(attrs[i]).append("=\"").append(esc(String.valueOf(attrs[i + 1]))).append('"');
        return inner == null ? b.append("/>").toString()
                : b.append('>').append(inner).append("</").append(name).append('>').toString();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Object[] concat(Object[] a, Object... b) {
        Object[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    // ---- parameters -----------------------------------------------------------------------------

    private static String need(Map<String, String> p, String name) throws Fail {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty())
            throw new Fail("102", "缺少参数 " + name);
        return v;
    }

    private static int num(Map<String, String> p, String name, int otherwise) throws Fail {
        String v = p.get(name);
        try {
            return v == null || v.isEmpty() ? otherwise : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new Fail("102", "参数 " + name + " 无效");
        }
    }

    private static int flag(Map<String, String> p, String name) throws Fail {
        return num(p, name, 0) == 1 ? 1 : 0;
    }

    private static long date(Map<String, String> p, String name, long otherwise) throws Fail {
        String v = p.get(name);
        try {
            return v == null || v.isEmpty() ? otherwise : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v).getTime();
        } catch (ParseException e) {
            throw new Fail("102", "参数 " + name + " 无效");
        }
    }

    /** A setPerms value: "none", or a comma list of ispublic, iscontact, isfriends, isfamily. */
    private static int[] groups(String row, String value) throws Fail {
        int[] g = new int[PERM_COLS.length];
        for (String part : value.split(",")) {
            int c = Arrays.asList(PERM_COLS).indexOf(part.trim());
            if (c >= 0)
                g[c] = 1;
            else if (!part.trim().equals("none"))
                throw new Fail("102", "参数 " + row + " 无效: " + part);
        }
        return g;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

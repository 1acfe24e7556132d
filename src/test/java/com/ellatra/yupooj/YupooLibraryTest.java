/*
 * Drives the yupooj library's calls end to end against a YupooService started once for the whole
 * class. Before each test the service is reset and two accounts are registered, so every test
 * begins from the same state with fresh tokens. Refused calls go through refusal, which turns a
 * YupooException into its error message and fails the test when nothing is thrown. upload writes a
 * real JPEG into a temporary folder and sends it through Uploader. The last test stops the service
 * to check that a failed connection also surfaces as YupooException, then starts the service
 * again.
 */
package com.ellatra.yupooj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellatra.yupooj.model.Album;
import com.ellatra.yupooj.model.Comment;
import com.ellatra.yupooj.model.Contact;
import com.ellatra.yupooj.model.Perms;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.Size;
import com.ellatra.yupooj.model.UploadStatus;
import com.ellatra.yupooj.model.User;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.yupoo.YupooService;

/** The library's public calls against the Yupoo stand-in. */
public class YupooLibraryTest {
    /**
     * Static, so one service serves every test; startService sets it, and the unreachable-service
     * test starts a new one into it after stopping.
     */
    private static YupooService service;

    /**
     * A fresh folder for each test; upload writes its files here, and the people test reads their
     * lengths back.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test method, so these action objects and any paging
     * totals they keep never carry over between tests.
     */
    private final AuthAction auth = new AuthAction();
    private final PhotoAction photos = new PhotoAction();
    private final ContactAction contacts = new ContactAction();
    /**
     * Registered anew before each test; their tokens drive every authenticated call.
     */
    private User ann, bob;

    @BeforeClass
    public static void startService() {
        service = YupooService.start();
    }

    @Before
    public void twoAccounts() throws Exception {
        // Clears the service before registering, because the same two names are registered for
        // every test and a name already taken is refused.
        service.reset();
        ann = auth.register("ann", "ann-pw", "ann@example.com");
        bob = auth.register("bob", "bob-pw", "bob@example.com");
    }

    @Test
    public void registerLoginCheckTokenAndRefusals() throws Exception {
        // Login gives back the same user id that register returned, and checkToken maps the token
        // back to its user name.
        User in = auth.login("ann", "ann-pw");
        assertEquals(ann.getUserID(), in.getUserID());
        assertEquals("ann", auth.checkToken(in.getAuthToken()).getUserName());
        assertEquals("用户名或密码错误", refusal(() -> auth.login("ann", "bob-pw")));
        // ANN is refused as taken, so the service compares user names without regard to case.
        assertEquals("用户名已被注册", refusal(() -> auth.register("ANN", "x", "x@example.com")));
        assertEquals("无效的 auth_token，请重新登录", refusal(() -> auth.checkToken("no-such-token")));
    }

    @Test
    public void frobAndMiniTokenNeedTheUserToSignIn() throws Exception {
        // A new frob cannot be exchanged for a token until a user signs in for it in the browser.
        String frob = auth.getFrob();
        assertEquals("该 frob 尚未经用户登录授权", refusal(() -> auth.getToken(frob)));
        // the browser's part: a wrong password leaves the frob unauthorised, the right one authorises it
        assertTrue(post("/services/auth/", "frob", frob, "username", "bob", "password", "nope").contains("用户名或密码错误"));
        // After the failed sign-in the frob is still refused; only the message is left unchecked.
        refusal(() -> auth.getToken(frob));
        assertTrue(post("/services/auth/", "frob", frob, "username", "bob", "password", "bob-pw").contains("授权成功"));
        User viaFrob = auth.getToken(frob);
        assertEquals(bob.getUserID(), viaFrob.getUserID());
        assertEquals("bob", auth.checkToken(viaFrob.getAuthToken()).getUserName());
        // A frob can be exchanged once: a second getToken with it is refused.
        assertEquals("无效的 frob", refusal(() -> auth.getToken(frob)));

        // The mini sign-in page puts the mini token in an element with id mini_token; the group
        // captures its digits and dashes.
        Matcher mini = Pattern.compile("id=\"mini_token\">([0-9-]+)<")
                .matcher(post("/services/auth/mini/", "username", "ann", "password", "ann-pw"));
        assertTrue(mini.find());
        assertEquals(ann.getUserID(), auth.getFullToken(mini.group(1)).getUserID());
        // A mini token, likewise, is accepted only once.
        refusal(() -> auth.getFullToken(mini.group(1)));
    }

    @Test
    public void albumsAndUploads() throws Exception {
        AlbumAction albums = new AlbumAction();
        // Created in this order, so home is the newer album and lists first.
        Album trip = albums.create(ann.getAuthToken(), "旅行", "海边");
        Album home = albums.create(ann.getAuthToken(), "家", null);
        // Each upload returns the new photo's id; the trailing arguments are name/value pairs for
        // the upload form.
        String first = upload(ann, "beach.jpg", 800, 600, "album_id", trip.getId(), "description", "海");
        String second = upload(ann, "sun.jpg", 40, 30, "album_id", trip.getId(), "title", "日出");

        ArrayList<Album> list = albums.getList(ann.getAuthToken(), ann.getUserID());
        assertEquals(home.getId(), list.get(0).getId()); // newest first
        assertEquals("旅行", list.get(1).getTitle());
        assertEquals("海边", list.get(1).getDescription());
        assertEquals(2, list.get(1).getPhotosNum());
        // The cover is the later upload, second.
        assertEquals(second, list.get(1).getCoverId());

        // Page 2 at one photo per page: the page holds first, the older upload, so photos list
        // newest first; with no title sent, its title is the file name without its extension.
        ArrayList<Photo> page2 = albums.getPhotos(ann.getAuthToken(), trip.getId(), 2, 1);
        assertEquals(2, albums.getPhotosTotal());
        assertEquals(2, albums.getPhotosPage());
        assertEquals(first, page2.get(0).getPhotoid());
        assertEquals("beach", page2.get(0).getTitle());
        assertEquals("日出", photos.getInfo(ann.getAuthToken(), second).getTitle());
        assertEquals("海", photos.getInfo(ann.getAuthToken(), first).getDescription());
        // the medium picture is served at the address the photo names
        assertEquals(500, ImageIO.read(new URL(page2.get(0).getMedishUrl())).getWidth());
        // A null token still reads the album, and an album without photos gives an empty list
        // rather than a refusal.
        assertEquals(0, albums.getPhotos(null, home.getId(), 1, 10).size());

        assertEquals("只能上传到自己的相册", refusal(() -> upload(bob, "b.jpg", 10, 10, "album_id", trip.getId())));
        // A token the service does not know is refused even for an empty file with no parameters.
        assertEquals("无效的 auth_token，请重新登录", refusal(() -> new Uploader().upload(
                folder.newFile("c.jpg"), new HashMap<String, String>(), "no-such-token")));
    }

    @Test
    public void infoMetaContextSizesNotInAlbumAndDelete() throws Exception {
        // Uploaded in this order, so newer is the later photo.
        String older = upload(ann, "one.jpg", 640, 480), newer = upload(ann, "two.jpg", 20, 20);
        photos.setMeta(ann.getAuthToken(), older, "日落", "海边的日落");
        // bob reads ann's public photo: the owner's new title and description show, and the view
        // counter reads 1.
        Photo info = photos.getInfo(bob.getAuthToken(), older);
        assertEquals("日落", info.getTitle());
        assertEquals("海边的日落", info.getDescription());
        assertEquals(ann.getUserID(), info.getOwner().getUserID());
        assertEquals(1, info.getStat().getViews());
        assertEquals(1, info.getIsPublic());
        assertEquals("你无权修改这张照片的标题和描述", refusal(() -> photos.setMeta(bob.getAuthToken(), older, "x", null)));

        // context[0] is the newer neighbour; older is the first upload, so nothing comes before it
        // and the second entry has a null id.
        Photo[] context = photos.getContext(null, older);
        assertEquals(newer, context[0].getPhotoid());
        assertNull(context[1].getPhotoid());

        Size medish = null;
        for (Size s : photos.getSize(null, older))
            if (s.getLabel().equals("medish"))
                medish = s;
        // The 640x480 photo keeps its 4:3 shape at width 500: 500 * 480 / 640 = 375.
        assertEquals(500, medish.getWidth());
        assertEquals(375, medish.getHeight());
        assertEquals("照片不存在", refusal(() -> photos.getSize(null, "999999")));

        // One photo per page, page 1: a single photo comes back while getTotal still counts both
        // photos that sit in no album.
        assertEquals(1, photos.getNotInAlbum(ann.getAuthToken(), null, null, null, null, 1, 1).size());
        assertEquals(2, photos.getTotal());
        assertEquals("只能删除自己的照片", refusal(() -> photos.delete(bob.getAuthToken(), older)));
        photos.delete(ann.getAuthToken(), older);
        assertEquals("照片不存在", refusal(() -> photos.getInfo(ann.getAuthToken(), older)));
        // After the deletion only newer remains, so a page of 10 holds exactly one.
        assertEquals(1, photos.getNotInAlbum(ann.getAuthToken(), null, null, null, null, 10, 1).size());
    }

    @Test
    public void permsContactsAndContactsPhotos() throws Exception {
        // Private but open to friends; the second upload sends no permissions and is public.
        String forFriends = upload(ann, "f.jpg", 10, 10, "is_public", "0", "is_friend", "1");
        String open = upload(ann, "o.jpg", 10, 10);
        Perms view = photos.getPerms(ann.getAuthToken(), forFriends).get("view");
        assertEquals(0, view.getIspublic());
        assertEquals(1, view.getIsfriends());
        // Until ann adds bob as a friend, her friends-only photo is reported to him as missing.
        assertEquals("照片不存在", refusal(() -> photos.getInfo(bob.getAuthToken(), forFriends)));

        // The flags are friend 1, family 0, as getIsFriend and getIsFamily then confirm.
        Contact added = contacts.add(ann.getAuthToken(), bob.getUserID(), 1, 0);
        assertEquals(1, added.getIsFriend());
        assertEquals(forFriends, photos.getInfo(bob.getAuthToken(), forFriends).getPhotoid());
        assertEquals("bob", contacts.getList(ann.getAuthToken(), 1, 10).get(0).getUserName());
        assertEquals(0, contacts.getContact(ann.getAuthToken(), bob.getUserID()).getIsFamily());
        // The public contact list is read without a token.
        assertEquals(bob.getUserID(), contacts.getPublicContact(null, ann.getUserID(), 1, 10).get(0).getUserID());

        // With bob now listing ann as a contact, both of her photos he may see appear in his
        // contacts feed.
        contacts.add(bob.getAuthToken(), ann.getUserID(), 0, 0);
        assertEquals(2, photos.getContactsPhotos(bob.getAuthToken(), 1, 10, 0).size());
        // A last argument of 1 keeps only the newest photo of each contact: open, uploaded after
        // forFriends.
        ArrayList<Photo> newestOfEach = photos.getContactsPhotos(bob.getAuthToken(), 1, 10, 1);
        assertEquals(1, newestOfEach.size());
        assertEquals(open, newestOfEach.get(0).getPhotoid());

        // Restricting open to family hides it from bob, who is only a friend, so his feed keeps
        // just forFriends.
        photos.setPerms(ann.getAuthToken(), open, "isfamily", null, null, null, null);
        assertEquals(1, photos.getPerms(ann.getAuthToken(), open).get("view").getIsfamily());
        assertEquals(1, photos.getContactsPhotos(bob.getAuthToken(), 1, 10, 0).size());

        // Removing bob also ends his friend access, so none of ann's photos reach his feed.
        contacts.remove(ann.getAuthToken(), bob.getUserID());
        assertEquals(0, contacts.getList(ann.getAuthToken(), 1, 10).size());
        assertEquals("该用户不在你的联系人中", refusal(() -> contacts.getContact(ann.getAuthToken(), bob.getUserID())));
        assertEquals(0, photos.getContactsPhotos(bob.getAuthToken(), 1, 10, 0).size());
    }

    @Test
    public void comments() throws Exception {
        CommentAction comments = new CommentAction();
        String photo = upload(ann, "c.jpg", 10, 10);
        // add returns the comment id that edit and delete take.
        String id = comments.add(bob.getAuthToken(), photo, "真好看");
        List<Comment> list = comments.getList(null, photo, 1, 10);
        assertEquals("真好看", list.get(0).getContent());
        assertEquals(bob.getUserID(), list.get(0).getAuthorId());
        // After getList the action reports which photo the list belongs to.
        assertEquals(photo, comments.getPhotoId());

        comments.edit(bob.getAuthToken(), id, "真的很好看");
        assertEquals("真的很好看", comments.getList(null, photo, 1, 10).get(0).getContent());
        assertEquals("只能编辑自己的评论", refusal(() -> comments.edit(ann.getAuthToken(), id, "改")));
        comments.delete(ann.getAuthToken(), id); // the photo's owner may remove it
        assertEquals(0, comments.getList(null, photo, 1, 10).size());
        // Once deleted, the comment is gone for its author as well.
        assertEquals("评论不存在", refusal(() -> comments.delete(bob.getAuthToken(), id)));
        assertEquals("照片不存在", refusal(() -> comments.add(bob.getAuthToken(), "999999", "?")));
    }

    @Test
    public void favoritesAndInterestingness() throws Exception {
        FavoriteAction favorites = new FavoriteAction();
        String liked = upload(ann, "l.jpg", 10, 10), plain = upload(ann, "p.jpg", 10, 10);
        // A private upload, which must stay out of the interestingness ranking and its total.
        upload(ann, "private.jpg", 10, 10, "is_public", "0");
        favorites.add(bob.getAuthToken(), liked);
        assertEquals(liked, favorites.getList(null, bob.getUserID(), 1, 10).get(0).getPhotoid());

        InterestingnessAction interesting = new InterestingnessAction();
        ArrayList<Photo> ranked = interesting.getList(null, 1, 10); // the favourite first, no private photo
        assertEquals(2, interesting.getTotals());
        assertEquals(liked, ranked.get(0).getPhotoid());
        assertEquals(plain, ranked.get(1).getPhotoid());
        // getInfo tells the viewer whether the photo is among their favourites.
        assertEquals(1, photos.getInfo(bob.getAuthToken(), liked).getIsfavorite());

        favorites.remove(bob.getAuthToken(), liked);
        assertEquals(0, favorites.getList(null, bob.getUserID(), 1, 10).size());
        assertEquals("这张照片不在你的收藏中", refusal(() -> favorites.remove(bob.getAuthToken(), liked)));
    }

    @Test
    public void people() throws Exception {
        PeopleAction people = new PeopleAction();
        String open = upload(ann, "o.jpg", 10, 10);
        upload(ann, "hidden.jpg", 10, 10, "is_public", "0");
        // To bob only ann's public photo shows, and getTotals counts just that one; ann herself
        // sees both.
        assertEquals(open, people.getPhotos(bob.getAuthToken(), ann.getUserID(), 1, 10).get(0).getPhotoid());
        assertEquals(1, people.getTotals());
        assertEquals(2, people.getPhotos(ann.getAuthToken(), ann.getUserID(), 1, 10).size());

        UploadStatus status = people.getUploadStatus(ann.getAuthToken(), ann.getUserID());
        // Bandwidth used must equal the summed sizes of the two files just uploaded.
        long sent = new File(folder.getRoot(), "o.jpg").length() + new File(folder.getRoot(), "hidden.jpg").length();
        assertEquals(sent, status.getBandWidthUsed());
        assertTrue(status.getBandWidthMax() > sent && status.getFileSizeMax() > 0);
        assertEquals("只能查看自己的上传情况", refusal(() -> people.getUploadStatus(bob.getAuthToken(), ann.getUserID())));

        User found = people.findPeopleById(null, ann.getUserID());
        assertEquals("ann", found.getUserName());
        assertEquals("用户不存在", refusal(() -> people.findPeopleById(null, "424242")));
    }

    @Test
    public void aServiceThatCannotBeReachedIsReportedNotTakenForAnAnswer() throws Exception {
        // Stops the running service; the finally block starts it again so later tests still have
        // one.
        YupooService.stop();
        try {
            // Each call goes through a different action method; every one must throw
            // YupooException carrying the connection error rather than return as if the service
            // had answered.
            for (Call call : new Call[] { () -> auth.login("ann", "ann-pw"),
                    () -> new AlbumAction().getList(ann.getAuthToken(), ann.getUserID()),
                    () -> photos.getInfo(ann.getAuthToken(), "1"), () -> photos.delete(ann.getAuthToken(), "1"),
                    () -> new CommentAction().getList(null, "1", 1, 10), () -> contacts.remove(ann.getAuthToken(), "2"),
                    () -> new FavoriteAction().add(bob.getAuthToken(), "1"),
                    () -> new InterestingnessAction().getList(null, 1, 10),
                    () -> new PeopleAction().getPhotos(null, ann.getUserID(), 1, 10) })
                assertTrue(refusal(call).contains("Connection refused"));
        } finally {
            service = YupooService.start();
        }
    }

    /**
     * Lets lambdas that throw checked exceptions be handed to refusal.
     */
    private interface Call {
        void run() throws Exception;
    }

    /** The service's message for a call that must be refused. */
    private static String refusal(Call call) throws Exception {
        try {
            call.run();
        } catch (YupooException e) {
            return e.getErrorMessage();
        }
        fail("the service did not refuse");
        // fail always throws, so this return is never reached; Java still requires it because
        // fail's signature does not show that.
        return null;
    }

    /** Uploads a w x h JPEG named name with the given upload parameters (name, value, ...). */
    private String upload(User user, String name, int w, int h, String... params) throws Exception {
        // newFile throws if the name already exists in the folder, so every upload within one test
        // needs its own file name.
        File file = folder.newFile(name);
        // A black RGB image of w by h pixels, written out as JPEG.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("photo", name);
        // Reads the varargs two at a time as name and value; a later pair overwrites an earlier
        // one with the same name.
        for (int i = 0; i < params.length; i += 2)
            map.put(params[i], params[i + 1]);
        return new Uploader().upload(file, map, user.getAuthToken());
    }

    /** Posts a sign-in form the way a browser would; returns the page. */
    private static String post(String path, String... fields) throws Exception {
        // Posts to the sign-in pages by path on the service's host.
        HttpPost request = new HttpPost("https://www.yupoo.com" + path);
        List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
        for (int i = 0; i < fields.length; i += 2)
            form.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
        // A new client for each call, so no cookies carry over from one sign-in post to the next;
        // the page text is returned whatever the status.
        HttpResponse response = new DefaultHttpClient().execute(request);
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
}

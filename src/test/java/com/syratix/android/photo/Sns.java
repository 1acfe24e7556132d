package com.syratix.android.photo;

import static com.syratix.android.photo.Steps.next;
import static com.syratix.android.photo.Steps.tapSetting;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.phone.Phone;
import stubs.sns.SnsService;

/** Steps the SNS tests share: the album, the push menu, the browser's part of a sign-in. */
final class Sns {
	/** A phone with two pictures in DCIM/Camera; the album opened from the albums screen. */
	static PhotosActivity openAlbum() throws Exception {
		Phone.setUp();
		Phone.addPicture(picture("sea.jpg"), 0x3a7bd5);
		Phone.addPicture(picture("forest.jpg"), 0x2e8b57);
		AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
		ListView list = albums.findViewById(R.id.album_list_view);
		Phone.idleUntil(() -> list.getChildCount() > 0, 20000);
		list.performItemClick(list.getChildAt(0), 0, 0);
		PhotosActivity photos = next(albums, PhotosActivity.class);
		GridView grid = photos.findViewById(R.id.gridView1);
		Phone.idleUntil(() -> grid.getChildCount() == 2, 20000);
		return photos;
	}

	/** Edit mode, both photos checked, push menu, "SNS". */
	static PushMsgSNSActivity pushFromAlbum() throws Exception {
		PhotosActivity photos = openAlbum();
		GridView grid = photos.findViewById(R.id.gridView1);
		photos.findViewById(R.id.editbutton).performClick();
		for (int i = 0; i < 2; i++)
			grid.performItemClick(grid.getChildAt(i), i, i);
		photos.findViewById(R.id.btn_pushto).performClick();
		return pickSns(photos);
	}

	/** Taps "SNS" in the push menu the screen opened. */
	static PushMsgSNSActivity pickSns(Activity screen) {
		Steps.pick(screen, R.string.menu_pushtosns);
		return next(screen, PushMsgSNSActivity.class);
	}

	/** The browser's part: the page the screen loaded, allowed as account, handed back. */
	static void signIn(Activity screen, int webView, String account) throws Exception {
		WebView web = screen.findViewById(webView);
		Phone.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 20000);
		String url = shadowOf(web).getLastLoadedUrl();
		Object methods = shadowOf(web).getJavascriptInterface("Methods");
		// the sign-in page as it loads, then the page the user's "allow" brings, with the verifier;
		// the page's script hands its HTML back after the page has finished loading
		for (String page : new String[] { SnsService.fetch(url), SnsService.approve(url, account) }) {
			shadowOf(web).getWebViewClient().onPageFinished(web, url);
			methods.getClass().getMethod("getHTML", String.class).invoke(methods, page);
			idle();
		}
		Phone.idleUntil(screen::isFinishing, 20000);
	}

	/** Waits for the notice with the id, then clears it as the user would; its text. */
	static String notice(int id) {
		NotificationManager manager = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Phone.idleUntil(() -> shadowOf(manager).getNotification(id) != null, 30000);
		String text = shadowOf(manager).getNotification(id).tickerText.toString();
		manager.cancel(id);
		return text;
	}

	/**
	 * Settings: checking the site's box signs in and comes back to settings, checked with the
	 * name; unchecking it, confirmed, signs out.
	 */
	static void settingSignsInAndOut(String key, Class<? extends Activity> request, int webView, String token)
			throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		tapSetting(settings, key);
		Activity signIn = next(settings, request);
		signIn(signIn, webView, "dan");
		settings = next(signIn, SettingActivity.class);
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
		assertTrue(box.isChecked());
		assertEquals("已绑定：dan", box.getSummaryOn().toString());
		tapSetting(settings, key);
		Steps.confirm();
		assertFalse(box.isChecked());
		assertEquals("undefine", prefs().getString(token, null));
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(Phone.app());
	}

	static File picture(String name) {
		return new File(Phone.card(), "DCIM/Camera/" + name);
	}

	static byte[] bytes(String name) throws Exception {
		return Files.readAllBytes(picture(name).toPath());
	}

	/** One post per photo from account with the texts, each with its picture's bytes. */
	static void assertPosted(List<SnsService.Post> posts, String account, String... texts) throws Exception {
		List<String> got = new ArrayList<>();
		Set<String> pictures = new HashSet<>();
		for (SnsService.Post post : posts) {
			assertEquals(account, post.account);
			assertArrayEquals(bytes(post.pictureName), post.picture);
			got.add(post.text);
			pictures.add(post.pictureName);
		}
		Collections.sort(got);
		assertEquals(Arrays.asList(texts), got);
		assertEquals(texts.length, pictures.size());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

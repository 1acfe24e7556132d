/*
 * Drives the Tencent Weibo path through the app's screens: signing in from a photo viewer's push
 * button and posting, signing out from the push screen, and the settings switch. Before each test
 * TencentService is started and then reset. Sns and Steps carry the steps shared between screens,
 * each step handing on the activity the last one opened.
 */
package com.syratix.android.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.CheckBoxPreference;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import stubs.phone.Phone;
import stubs.sns.TencentService;

/** Signing in to Tencent Weibo and posting each photo. */
@RunWith(Phone.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the push screens show the photos' thumbnails
public class TencentWeiboTest {

	@Before
	public void service() {
		TencentService.start();
		TencentService.reset();
	}

	@Test
	public void signInFromTheViewersPushMenuThenPostThePhoto() throws Exception {
		PhotosActivity album = Sns.openAlbum();
		GridView grid = album.findViewById(R.id.gridView1);
		// Tapping the first thumbnail opens the viewer on that photo.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		PhotoFrameFlipperActivity viewer = Steps.next(album, PhotoFrameFlipperActivity.class);
		viewer.findViewById(R.id.btn_frame_push).performClick();
		PushMsgSNSActivity sns = Sns.pickSns(viewer);
		sns.findViewById(R.id.msg_tencent_account).performClick();
		RequestTencentActivity request = Steps.next(sns, RequestTencentActivity.class);
		Sns.signIn(request, R.id.login_tencent, "bob");

		PushMsgTencentActivity push = Steps.next(request, PushMsgTencentActivity.class);
		// After sign-in the push screen names the account the sign-in used, here bob.
		assertEquals("当前账号：bob", Steps.text(push, R.id.tencent_screen_name));
		Steps.type(push, R.id.tencent_msg_content, "Hello");
		push.findViewById(R.id.btn_tencent_push_msg).performClick();
		assertEquals("发布腾讯微博完成...", Sns.notice(100100100));
		// Only one photo was pushed from the viewer, so the single post is the typed text with the
		// suffix (1/1).
		Sns.assertPosted(TencentService.posts(), "bob", "Hello(1/1)");
	}

	@Test
	public void logoutOnThePushScreenSignsOut() throws Exception {
		// With a token, a secret and setting_tencent stored, the app counts as signed in. The push
		// therefore leads straight to the Tencent push screen and skips the sign-in.
		Sns.prefs().edit().putString("tencent_access_token", "a").putString("tencent_access_token_secret", "b")
				.putBoolean("setting_tencent", true).commit();
		PushMsgSNSActivity sns = Sns.pushFromAlbum();
		sns.findViewById(R.id.msg_tencent_check).performClick();
		Steps.type(sns, R.id.msg_content, "Hello");
		sns.findViewById(R.id.btn_push_msg).performClick();
		PushMsgTencentActivity push = Steps.next(sns, PushMsgTencentActivity.class);
		push.findViewById(R.id.tencent_logout).performClick();
		// Logout writes the literal "undefine" over the token rather than removing the key.
		assertEquals("undefine", Sns.prefs().getString("tencent_access_token", null));
		RequestTencentActivity request = Steps.next(push, RequestTencentActivity.class);
		// The sign-in screen is handed the pending uploads, here the two photos from the album
		// push, so they can still be posted after signing in again.
		assertEquals(2, ((ArrayList<?>) request.getIntent().getSerializableExtra("uploads")).size());
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Logout also unchecks the Tencent switch in the settings.
		assertFalse(((CheckBoxPreference) settings.findPreference("setting_tencent")).isChecked());
	}

	@Test
	public void settingSignsInAndOut() throws Exception {
		// The shared settings check, given Tencent's preference key, sign-in screen, login button
		// and token key.
		Sns.settingSignsInAndOut("setting_tencent", RequestTencentActivity.class, R.id.login_tencent,
				"tencent_access_token");
	}
}

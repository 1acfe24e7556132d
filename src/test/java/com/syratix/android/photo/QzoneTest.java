/*
 * Tests the Qzone sign-in and push screens against the QzoneService stub, which is started and
 * reset before each test. The first test signs in from the push menu's row and posts both photos.
 * The second logs out on the push screen, which clears the token and the setting and leads back to
 * sign-in. The third hands the setting's sign-in and sign-out check to Sns.settingSignsInAndOut.
 */
package com.syratix.android.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.CheckBoxPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import stubs.phone.Phone;
import stubs.sns.QzoneService;

/** Signing in to Qzone and posting each photo. */
@RunWith(Phone.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the push screens show the photos' thumbnails
public class QzoneTest {

	@Before
	public void service() {
		QzoneService.start();
		// Resetting makes the uploads and posts asserted below this test's only.
		QzoneService.reset();
	}

	@Test
	public void signInFromThePushMenuThenPostEveryPhoto() throws Exception {
		PushMsgSNSActivity sns = Sns.pushFromAlbum();
		sns.findViewById(R.id.msg_qzone_account).performClick();
		RequestQzoneActivity request = Steps.next(sns, RequestQzoneActivity.class);
		Sns.signIn(request, R.id.login_qzone, "cat");
		// The stored openid must be the one the stub issues for "cat".
		assertEquals(QzoneService.openidFor("cat"), Sns.prefs().getString("qzone_openid", null));

		PushMsgQzoneActivity push = Steps.next(request, PushMsgQzoneActivity.class);
		assertEquals("当前账号：cat", Steps.text(push, R.id.qzone_screen_name));
		Steps.type(push, R.id.qzone_msg_content, "Hello");
		push.findViewById(R.id.btn_qzone_push_msg).performClick();
		// the first commit's notice says Tencent for Qzone too
		assertEquals("发布腾讯微博完成...", Sns.notice(100100100));
		// One upload per photo, two in all, each posted with the text.
		assertEquals(2, QzoneService.uploads().size());
		Sns.assertPosted(QzoneService.posts(), "cat", "Hello", "Hello");
	}

	@Test
	public void logoutOnThePushScreenSignsOut() throws Exception {
		// Starts signed in, with the setting on.
		Sns.prefs().edit().putString("qzone_access_token", "a").putString("qzone_openid", "b")
				.putBoolean("setting_qzone", true).commit();
		PushMsgSNSActivity sns = Sns.pushFromAlbum();
		sns.findViewById(R.id.msg_qzone_check).performClick();
		Steps.type(sns, R.id.msg_content, "Hello");
		sns.findViewById(R.id.btn_push_msg).performClick();
		PushMsgQzoneActivity push = Steps.next(sns, PushMsgQzoneActivity.class);
		push.findViewById(R.id.qzone_logout).performClick();
		// Logout writes "undefine" as the token instead of removing the key.
		assertEquals("undefine", Sns.prefs().getString("qzone_access_token", null));
		RequestQzoneActivity request = Steps.next(push, RequestQzoneActivity.class);
		// The sign-in screen keeps the two uploads, so a push can go on after signing in again.
		assertEquals(2, ((ArrayList<?>) request.getIntent().getSerializableExtra("uploads")).size());
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Logout also turns the Qzone setting off.
		assertFalse(((CheckBoxPreference) settings.findPreference("setting_qzone")).isChecked());
	}

	@Test
	public void settingSignsInAndOut() throws Exception {
		Sns.settingSignsInAndOut("setting_qzone", RequestQzoneActivity.class, R.id.login_qzone,
				"qzone_access_token");
	}
}

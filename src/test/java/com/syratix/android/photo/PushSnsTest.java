/*
 * Tests the SNS push screen opened from an album holding two photos, with three stub site services
 * started before each test. The tokens stored in preferences decide each site's row: an account
 * name with its box checked, or a link label that opens the site's request screen. The screen
 * refuses to push without a checked site or a text. With tokens the stubs never issued, every
 * site's push fails, the notices report 0 photos sent and 2 failed, and no stub records anything.
 */
package com.syratix.android.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubs.phone.Phone;
import stubs.sns.QzoneService;
import stubs.sns.SinaService;
import stubs.sns.TencentService;

/** The push menu's "SNS" screen, the checks before a push, and tokens no site issued. */
@RunWith(Phone.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the push screens show the photos' thumbnails
public class PushSnsTest {

	@Before
	public void services() {
		// Started before each test; posts() and uploads() later read what each stub received.
		SinaService.start();
		TencentService.start();
		QzoneService.start();
	}

	@Test
	public void snsScreenShowsThePhotosAndEachSitesAccountOrLink() throws Exception {
		// A stored token, secret, screen name and push flag make the row show the account and
		// start checked.
		Sns.prefs().edit().putString("sina_access_token", "a").putString("sina_access_token_secret", "b")
				.putString("sina_screen_name", "ann").putBoolean("sinapush", true).commit();
		PushMsgSNSActivity sns = Sns.pushFromAlbum();
		// The message counts the two photos of the album.
		assertEquals("共 2 张照片待上传", Steps.text(sns, R.id.msg_upload_photos));
		assertNotNull(((BitmapDrawable) ((ImageView) sns.findViewById(R.id.msg_preview_images)).getDrawable()).getBitmap());
		assertEquals("当前账号：ann", Steps.text(sns, R.id.msg_weibo_account));
		assertTrue(((CheckBox) sns.findViewById(R.id.msg_weibo_check)).isChecked());
		assertEquals(sns.getString(R.string.label_link_qzone), Steps.text(sns, R.id.msg_qzone_account));
		assertEquals(sns.getString(R.string.label_link_tencent), Steps.text(sns, R.id.msg_tencent_account));
		// Tapping an unlinked site's row opens its request screen with the same 2 uploads.
		sns.findViewById(R.id.msg_tencent_account).performClick();
		RequestTencentActivity request = Steps.next(sns, RequestTencentActivity.class);
		assertEquals(2, ((ArrayList<?>) request.getIntent().getSerializableExtra("uploads")).size());
	}

	@Test
	public void pushNeedsASiteAndAText() throws Exception {
		PushMsgSNSActivity sns = Sns.pushFromAlbum();
		Steps.type(sns, R.id.msg_content, "Hello");
		sns.findViewById(R.id.btn_push_msg).performClick();
		// A text with no site checked gives the choose-a-site toast.
		assertEquals(sns.getString(R.string.error_pushsomething_first), ShadowToast.getTextOfLatestToast());
		sns.findViewById(R.id.msg_tencent_check).performClick();
		Steps.type(sns, R.id.msg_content, "");
		sns.findViewById(R.id.btn_push_msg).performClick();
		// Once a site is checked, an empty text gives the say-something toast.
		assertEquals(sns.getString(R.string.error_saysomething_first), ShadowToast.getTextOfLatestToast());
		// Neither refusal starts a screen or closes this one.
		assertNull(shadowOf(sns).getNextStartedActivity());
		assertFalse(sns.isFinishing());
	}

	@Test
	public void tokensTheSitesDidNotIssueFailAndTheNoticesSaySo() throws Exception {
		Sns.prefs().edit().putString("sina_access_token", "a").putString("sina_access_token_secret", "b")
				.putString("tencent_access_token", "c").putString("tencent_access_token_secret", "d")
				.putString("qzone_access_token", "e").putString("qzone_openid", "f").commit();
		PushMsgSNSActivity sns = Sns.pushFromAlbum();
		// A click toggles each box on.
		for (int check : new int[] { R.id.msg_weibo_check, R.id.msg_tencent_check, R.id.msg_qzone_check })
			sns.findViewById(check).performClick();
		Steps.type(sns, R.id.msg_content, "Hello");
		sns.findViewById(R.id.btn_push_msg).performClick();
		// The first site's failure is read from the notice with id 100100101.
		assertEquals("发布新浪微博出错(0张照片发送成功,2张照片发送失败)，请再试一次...", Sns.notice(100100101));

		// Qzone's screen, started last, is on top; Tencent's is under it
		PushMsgQzoneActivity qzone = Steps.next(sns, PushMsgQzoneActivity.class);
		PushMsgTencentActivity tencent = Steps.next(sns, PushMsgTencentActivity.class);
		Steps.type(qzone, R.id.qzone_msg_content, "Hello");
		qzone.findViewById(R.id.btn_qzone_push_msg).performClick();
		// Both remaining screens report under id 100100100, so each check is made right after its
		// own push.
		assertEquals("发布腾讯微博出错(0张照片发送成功,2张照片发送失败)，请再试一次...", Sns.notice(100100100));
		Steps.type(tencent, R.id.tencent_msg_content, "Hello");
		tencent.findViewById(R.id.btn_tencent_push_msg).performClick();
		assertEquals("发布腾讯微博出错(0张照片发送成功,2张照片发送失败)，请再试一次...", Sns.notice(100100100));
		// The made-up tokens reach no stub: nothing was posted or uploaded.
		assertTrue(SinaService.posts().isEmpty() && TencentService.posts().isEmpty() && QzoneService.uploads().isEmpty());
	}
}

/*
 * Tests Sina Weibo from the album: pushing two checked photos with no account goes first to the
 * sign-in screen. Leaving that screen and coming back reloads its page. Once the browser steps in
 * Sns.signIn finish, the push screen returns showing the account and posts one message per photo.
 * The second test reuses the shared settings sign-in and sign-out check from Sns. Before each test
 * the stub Sina service is started and reset.
 */
package com.syratix.android.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.phone.Phone;
import stubs.sns.SinaService;

/** Signing in to Sina Weibo (the PIN page) and posting. */
@RunWith(Phone.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the push screens show the photos' thumbnails
public class SinaWeiboTest {

	@Before
	public void service() {
		SinaService.start();
		SinaService.reset();
	}

	@Test
	public void pushToSinaSignsInFirstThenPostsEveryPhoto() throws Exception {
		// The album opened with both of its photos checked.
		PushMsgSNSActivity sns = Sns.pushFromAlbum();
		sns.findViewById(R.id.msg_weibo_check).performClick();
		Steps.type(sns, R.id.msg_content, "Hello");
		// With no Sina account stored, pushing starts the sign-in screen instead of posting.
		sns.findViewById(R.id.btn_push_msg).performClick();
		// The controller is kept so the test can drive the screen's lifecycle below.
		ActivityController<RequestWeiboActivity> opened = Steps.open(sns, RequestWeiboActivity.class);
		RequestWeiboActivity request = opened.get();
		// leaving the sign-in and coming back to it starts it afresh, on a new page
		WebView web = request.findViewById(R.id.login_sina);
		Phone.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 20000);
		String first = shadowOf(web).getLastLoadedUrl();
		// After a full stop and restart, the wait below passes only once a URL different from the
		// first has loaded.
		opened.pause().stop().restart().resume();
		Phone.idleUntil(() -> !first.equals(shadowOf(web).getLastLoadedUrl()), 20000);
		Sns.signIn(request, R.id.login_sina, "ann");
		// The token stored in preferences must be one the stub service actually issued.
		assertTrue(SinaService.isIssued(Sns.prefs().getString("sina_access_token", null)));

		// After sign-in, the app goes back to the push screen with the box still checked.
		sns = Steps.next(request, PushMsgSNSActivity.class);
		assertEquals("当前账号：ann", Steps.text(sns, R.id.msg_weibo_account));
		assertTrue(((CheckBox) sns.findViewById(R.id.msg_weibo_check)).isChecked());
		Steps.type(sns, R.id.msg_content, "Hello");
		sns.findViewById(R.id.btn_push_msg).performClick();
		assertEquals("发布新浪微博完成...", Sns.notice(100100101));
		// Two photos give the texts "(1/2)" and "(2/2)"; assertPosted sorts them and requires one
		// distinct picture per post.
		Sns.assertPosted(SinaService.posts(), "ann", "Hello(1/2)", "Hello(2/2)");
	}

	@Test
	public void settingSignsInAndOut() throws Exception {
		// Signs in as "dan" through the Sina sign-in screen, then checks that the token key is
		// reset on sign-out.
		Sns.settingSignsInAndOut("setting_sina", RequestWeiboActivity.class, R.id.login_sina, "sina_access_token");
	}
}

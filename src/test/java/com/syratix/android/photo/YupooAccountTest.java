/*
 * Exercises the Yupoo register and login screens reached from the launcher. Each test starts from
 * a reset service with ann registered, opens the login screen through edit mode's "update from
 * internet", and checks the toasts for incomplete or wrong input before a good submission. A good
 * login must store ann's id, name, nickname and a token the service still accepts. It must also
 * set setting_yupoo, so that the next tap skips the login screen.
 */
package com.syratix.android.photo;

import static com.syratix.android.photo.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.ellatra.yupooj.AuthAction;
import com.ellatra.yupooj.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.phone.Phone;
import stubs.yupoo.YupooService;

/** Register and log in from the launcher's "update from internet". */
@RunWith(Phone.Runner.class)
public class YupooAccountTest {
	/**
	 * Registered before each test, so the name ann is already taken when registering and her
	 * password is known when logging in.
	 */
	private User ann;

	@Before
	public void setUp() throws Exception {
		YupooService.start().reset();
		Phone.setUp();
		ann = new AuthAction().register("ann", "ann-pw", "ann@example.com");
	}

	/** The launcher in edit mode, "update from internet" tapped without a token. */
	private static LoginActivity loginFromLauncher() {
		AlbumsActivity albums = start(AlbumsActivity.class, new Intent(Intent.ACTION_MAIN));
		tap(albums, R.id.btn_album_top_edit);
		tap(albums, R.id.update_from_internet);
		return next(albums, LoginActivity.class);
	}

	@Test
	public void registerTellsEmptyFieldsAndTakenNamesThenGoesOnToLogin() throws Exception {
		LoginActivity login = loginFromLauncher();
		tap(login, R.id.btn_login_register);
		RegisterYupooActivity register = next(login, RegisterYupooActivity.class);
		type(register, R.id.register_username, "ann");
		type(register, R.id.register_password, "secret-1");
		// The email is still empty, so the missing-fields toast shows.
		assertEquals("请填写用户名和密码等全部项目", toast(() -> tap(register, R.id.btn_register_button)));
		type(register, R.id.register_email, "bea@example.com");
		// All fields are filled, but ann is already registered.
		assertEquals("用户名已被注册", toast(() -> tap(register, R.id.btn_register_button)));

		type(register, R.id.register_username, "bea");
		tap(register, R.id.btn_register_button);
		// After a successful registration the screen moves on to login.
		await(register, LoginActivity.class);
		assertEquals(View.VISIBLE, register.findViewById(R.id.register_success).getVisibility());
		// The new account works on the service with the password typed on the register screen.
		assertEquals("bea", new AuthAction().login("bea", "secret-1").getUserName());
	}

	@Test
	public void loginTellsEmptyFieldsAndWrongPasswordsThenKeepsTheAccount() throws Exception {
		LoginActivity login = loginFromLauncher();
		type(login, R.id.login_username, "ann");
		// Only the username is filled in.
		assertEquals("请填写用户名和密码等全部项目", toast(() -> tap(login, R.id.btn_login_button)));
		type(login, R.id.login_password, "bob-pw");
		// The right user with the wrong password gets the wrong-credentials toast.
		assertEquals("用户名或密码错误", toast(() -> tap(login, R.id.btn_login_button)));

		SyncActivity sync = login(login, "ann", "ann-pw", SyncActivity.class);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Phone.app());
		assertEquals(ann.getUserID(), sp.getString("yupoo_user_id", null));
		assertEquals("ann", sp.getString("yupoo_user_name", null));
		assertEquals(ann.getNickName(), sp.getString("yupoo_user_nick", null));
		// The stored token is checked against the service, not just read from the preferences.
		assertEquals("ann", new AuthAction().checkToken(sp.getString("yupoo_auth_token", null)).getUserName());
		assertEquals("当前账号：" + ann.getNickName(), text(sync, R.id.sync_current_user));

		// signed in, "update from internet" goes straight to the sync screen
		AlbumsActivity albums = start(AlbumsActivity.class, new Intent(Intent.ACTION_MAIN));
		tap(albums, R.id.btn_album_top_edit);
		tap(albums, R.id.update_from_internet);
		// With a token stored, the same taps open the sync screen directly.
		next(albums, SyncActivity.class);
		assertTrue(sp.getBoolean("setting_yupoo", false));
	}
}

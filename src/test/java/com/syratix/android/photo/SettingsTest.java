/*
 * Tests the settings screen, reached from the albums screen's settings button. The first test
 * picks a connection choice from the option's list dialog, then checks that the stored value and
 * the row's summary follow it, and that About shows the version and closes on cancel. The second
 * test checks the Yupoo box: checking it goes through the login screen and back to settings.
 * Unchecking it asks first: cancelling keeps everything, and confirming resets the account keys to
 * "undefine". Each test starts and resets the stub Yupoo service before setting up the phone, and
 * registers ann so the login can succeed.
 */
package com.syratix.android.photo;

import static com.syratix.android.photo.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ellatra.yupooj.AuthAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.phone.Phone;
import stubs.yupoo.YupooService;

/** Settings: the Yupoo account, the connection option and About. */
@RunWith(Phone.Runner.class)
public class SettingsTest {
	/**
	 * The app's default preferences, so the test reads exactly what the screens commit.
	 */
	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Phone.app());

	@Before
	public void setUp() throws Exception {
		YupooService.start().reset();
		Phone.setUp();
		// Registered straight on the service, so the login screen later has an account to accept.
		new AuthAction().register("ann", "ann-pw", "ann@example.com");
	}

	private static SettingActivity settingsFromLauncher() {
		// ACTION_MAIN starts the albums screen as the launcher would; next then fails unless the
		// settings button started SettingActivity.
		AlbumsActivity albums = start(AlbumsActivity.class, new Intent(Intent.ACTION_MAIN));
		tap(albums, R.id.btn_album_top_setting);
		return next(albums, SettingActivity.class);
	}

	/** The summary the row of the preference with key shows. */
	private static String summary(SettingActivity settings, String key) {
		ListView list = settings.getListView();
		// Builds the row from the adapter at the preference's list position, so the summary is
		// read even if that row is not on screen.
		View view = list.getAdapter().getView(settingRow(settings, key), null, list);
		return ((TextView) view.findViewById(android.R.id.summary)).getText().toString();
	}

	@Test
	public void connectionSummaryFollowsTheChoiceAndAboutShowsTheVersion() {
		SettingActivity settings = settingsFromLauncher();
		// Before any choice is made, the summary shows the WiFi-only text.
		assertEquals("当前：仅WiFi", summary(settings, "connection_option"));
		tapSetting(settings, "connection_option");
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		// Position 1 is the second choice, which the check below expects to be stored as "3g".
		choices.getListView().performItemClick(null, 1, 1);
		Phone.idleUntil(() -> true, 0);
		assertEquals("3g", sp.getString("connection_option", null));
		assertEquals("当前：WiFi和3G", summary(settings, "connection_option"));

		// About must be the very next screen that settings starts.
		tapSetting(settings, "setting_about");
		AboutActivity about = next(settings, AboutActivity.class);
		assertEquals("版本：1.0", text(about, R.id.about_version));
		tap(about, R.id.btn_about_cancel);
		assertTrue(about.isFinishing());
	}

	@Test
	public void yupooCheckboxSignsInWhenCheckedAndOutAfterAskingWhenUnchecked() {
		SettingActivity settings = settingsFromLauncher();
		// The box is unchecked at this point, so tapping it opens the login screen instead of
		// toggling the box.
		tapSetting(settings, "setting_yupoo");
		LoginActivity login = next(settings, LoginActivity.class);
		// Login returns to a new settings instance, so the variable is replaced; the earlier
		// screen is no longer the one shown.
		settings = login(login, "ann", "ann-pw", SettingActivity.class);
		CheckBoxPreference yupoo = (CheckBoxPreference) settings.findPreference("setting_yupoo");
		assertTrue(yupoo.isChecked());
		// The summary is built from whatever nickname the service stored, so it is read back
		// rather than hard-coded.
		assertEquals("已绑定：" + sp.getString("yupoo_user_nick", null), summary(settings, "setting_yupoo"));

		tapSetting(settings, "setting_yupoo");
		// Cancelling the sign-out question leaves the box, its preference and the token all
		// untouched.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(yupoo.isChecked());
		assertTrue(sp.getBoolean("setting_yupoo", false));
		// "undefine" is what the keys hold after sign-out, so any other token means the account is
		// still signed in.
		assertFalse("undefine".equals(sp.getString("yupoo_auth_token", "undefine")));

		tapSetting(settings, "setting_yupoo");
		// Confirming resets all four account keys and the summary.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(yupoo.isChecked());
		for (String key : new String[] { "yupoo_auth_token", "yupoo_user_id", "yupoo_user_name", "yupoo_user_nick" })
			assertEquals("undefine", sp.getString(key, null));
		assertEquals("未绑定", summary(settings, "setting_yupoo"));
	}
}

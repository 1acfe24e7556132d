/*
 * Checks that TestActivity logs the app's running services under the tag "services". A user is
 * registered on the Yupoo stub and their token, id and name are stored in the default preferences.
 * DownloadServices is then started and run, and the single log line must begin with a count of 1
 * followed by that service's class name.
 */
package com.syratix.android.photo;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.ellatra.yupooj.AuthAction;
import com.ellatra.yupooj.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import stubs.phone.Phone;
import stubs.yupoo.YupooService;

@RunWith(Phone.Runner.class)
public class ServicesLogTest {

	/** With the download service running (a signed-in sync), TestActivity logs it. */
	@Test
	public void testScreenLogsTheRunningServices() throws Exception {
		// The stub is started and reset before the phone is set up, so the registration below is
		// its only user.
		YupooService.start().reset();
		Phone.setUp();
		User ann = new AuthAction().register("ann", "ann-pw", "ann@example.com");
		PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
				.putString("yupoo_auth_token", ann.getAuthToken()).putString("yupoo_user_id", ann.getUserID())
				.putString("yupoo_user_name", ann.getUserName()).commit();
		Phone.app().startService(new Intent(Phone.app(), DownloadServices.class));
		// Runs the started service so that it is still running when the activity lists services.
		Phone.runServices();

		Robolectric.buildActivity(TestActivity.class).setup();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("services");
		// Exactly one log item under the tag.
		assertEquals(1, logs.size());
		assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("running services: 1\n" + DownloadServices.class.getName()));
	}
}

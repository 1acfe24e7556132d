/*
 * Tests sync from the Yupoo account to the card. Photos are uploaded through the client library.
 * One test checks that sync stores each photo as key.jpg in a folder per album, with unfiled
 * photos in a shared folder, and that afterwards the albums screen lists those folders. Other
 * tests check that a failed download is retried on the next sync and that Stop ends the download
 * service. The last test checks which network types each connection option allows. There the Sync
 * button is touched for real, and the test looks at whether the service started. Each test resets
 * the stub service and the phone first.
 */
package com.syratix.android.photo;

import static com.syratix.android.photo.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellatra.yupooj.AlbumAction;
import com.ellatra.yupooj.AuthAction;
import com.ellatra.yupooj.PhotoAction;
import com.ellatra.yupooj.Uploader;
import com.ellatra.yupooj.model.User;
import com.syratix.android.photo.utils.Utility;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.phone.Phone;
import stubs.yupoo.YupooService;

/** Sync the account's photos to the card, and the networks it may run on. */
@RunWith(Phone.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the albums screen draws the synced pictures' thumbnails
public class SyncTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		YupooService.start().reset();
		Phone.setUp();
	}

	/** Uploads a picture of name to the account, into albumId (null: none); returns its key. */
	private String upload(User user, String name, String albumId) throws Exception {
		File file = folder.newFile(name);
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", file);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("photo", name);
		// With no album_id, the photo ends up among the account's unfiled photos.
		if (albumId != null)
			params.put("album_id", albumId);
		String id = new Uploader().upload(file, params, user.getAuthToken());
		return new PhotoAction().getInfo(user.getAuthToken(), id).getKey();
	}

	@Test
	public void syncBringsEveryPhotoOfTheAccountToTheCardAndTheAlbumsScreen() throws Exception {
		User ann = new AuthAction().register("ann", "ann-pw", "ann@example.com");
		String trip = new AlbumAction().create(ann.getAuthToken(), "Trip", null).getId();
		// Two photos go into Trip and one into no album, so sync should produce a folder with 2
		// files and one with 1.
		List<String> keys = Arrays.asList(upload(ann, "a.jpg", trip), upload(ann, "b.jpg", trip), upload(ann, "c.jpg", null));

		AlbumsActivity albums = start(AlbumsActivity.class, new Intent(Intent.ACTION_MAIN));
		tap(albums, R.id.btn_album_top_edit);
		tap(albums, R.id.update_from_internet);
		SyncActivity sync = login(next(albums, LoginActivity.class), "ann", "ann-pw", SyncActivity.class);
		tap(sync, R.id.btn_sync_update);
		// Read right after the tap, before any idling, so the preparing text is still shown.
		assertEquals("正在准备同步又拍网照片……", text(sync, R.id.sync_current_photo));
		ProgressBar progress = sync.findViewById(R.id.sync_progress_bar);
		String done = "下载完成,共下载3张照片";
		// The wait ends only when the count is 3 of 3, the text and the notification both show the
		// finished message, and the download service has stopped.
		Phone.idleUntil(() -> progress.getMax() == 3 && progress.getProgress() == 3
				&& done.equals(text(sync, R.id.sync_current_photo)) && done.equals(notice(100100100))
				&& !Utility.isRunningServices(Phone.app(), DownloadServices.class.getName()), 20000);
		assertTrue("Sync shows again", sync.findViewById(R.id.btn_sync_update).isShown());
		assertFalse(sync.findViewById(R.id.btn_sync_stop).isShown());
		// The screens' loader threads must not stay parked in loopers of their own after sync.
		noWorkerLeftLooping(); // the albums, login and sync screens' loaders

		File root = new File(Phone.card(), "Yupoo/Albums");
		// list returns null for a missing folder, so the comparisons below fail if either folder
		// was not created.
		String[] inTrip = new File(root, "Trip").list(), loose = new File(root, "未分类照片").list();
		assertEquals(new HashSet<String>(Arrays.asList(keys.get(0) + ".jpg", keys.get(1) + ".jpg")),
				new HashSet<String>(Arrays.asList(inTrip)));
		assertEquals(Arrays.asList(keys.get(2) + ".jpg"), Arrays.asList(loose));

		albums = start(AlbumsActivity.class, new Intent(Intent.ACTION_MAIN));
		// Sets are compared because the row order is not fixed here.
		assertEquals(new HashSet<String>(Arrays.asList("Trip (2)", "未分类照片 (1)")),
				new HashSet<String>(albumRows(albums)));
	}

	@Test
	public void aFailedDownloadIsTriedAgainOnTheNextSync() throws Exception {
		User ann = new AuthAction().register("ann", "ann-pw", "ann@example.com");
		String key = upload(ann, "a.jpg", null);
		// Storing the token and user id directly stands for a sign-in, so the sync screen opens
		// without login.
		PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
				.putString("yupoo_auth_token", ann.getAuthToken()).putString("yupoo_user_id", ann.getUserID()).commit();
		File album = new File(Phone.card(), "Yupoo/Albums/未分类照片");
		album.getParentFile().mkdirs();
		// A plain file takes the unfiled album's folder path, so saving the photo there fails.
		assertTrue(album.createNewFile()); // a file where the album's folder goes: the download fails
		SyncActivity sync = start(SyncActivity.class, new Intent());
		// Both runs wait for the same finished text, so that text does not show whether the file
		// arrived; the file check at the end does.
		Runnable synced = () -> {
			tap(sync, R.id.btn_sync_update);
			Phone.idleUntil(() -> "下载完成,共下载1张照片".equals(text(sync, R.id.sync_current_photo))
					&& !Utility.isRunningServices(Phone.app(), DownloadServices.class.getName()), 20000);
		};
		synced.run();
		// The blocking file must still be there after the first run; it is then removed.
		assertTrue(album.isFile() && album.delete());
		synced.run();
		// The second sync downloads the photo that failed before.
		assertTrue(new File(album, key + ".jpg").isFile());
	}

	@Test
	public void stopEndsTheSync() throws Exception {
		User ann = new AuthAction().register("ann", "ann-pw", "ann@example.com");
		upload(ann, "a.jpg", null);
		PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
				.putString("yupoo_auth_token", ann.getAuthToken()).putString("yupoo_user_id", ann.getUserID()).commit();
		SyncActivity sync = start(SyncActivity.class, new Intent());
		tap(sync, R.id.btn_sync_update);
		// Stop is tapped right after Sync; the service must stop within 5 seconds and the Sync
		// button must show again.
		tap(sync, R.id.btn_sync_stop);
		Phone.idleUntil(() -> !Utility.isRunningServices(Phone.app(), DownloadServices.class.getName()), 5000);
		assertTrue(sync.findViewById(R.id.btn_sync_update).isShown());
	}

	@Test
	public void syncMayStartOnlyOnNetworksTheConnectionOptionAllows() {
		PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("yupoo_auth_token", "t").commit();
		int mobile = ConnectivityManager.TYPE_MOBILE;
		// The cases cover the options: wifi allows neither 2G nor 3G, 3g allows UMTS but not GPRS
		// or LTE, and 2g allows GPRS. With no network, sync is refused.
		allows("wifi", mobile, TelephonyManager.NETWORK_TYPE_GPRS, "当前网络：2G，设置不允许在2G网络下同步", false);
		allows("wifi", mobile, TelephonyManager.NETWORK_TYPE_UMTS, "当前网络：3G，设置不允许在3G网络下同步", false);
		allows("3g", mobile, TelephonyManager.NETWORK_TYPE_UMTS, "当前网络：3G", true);
		allows("3g", mobile, TelephonyManager.NETWORK_TYPE_GPRS, "当前网络：2G，设置不允许在2G网络下同步", false);
		allows("3g", mobile, TelephonyManager.NETWORK_TYPE_LTE, "当前网络：其他移动网络，设置不允许在此网络下同步", false);
		allows("2g", mobile, TelephonyManager.NETWORK_TYPE_GPRS, "当前网络：2G", true);
		allows("2g", -1, 0, "当前没有可用的网络", false);

		// shown on a network it may not sync on, then come back to on WiFi: Sync is allowed again
		PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("connection_option", "wifi").commit();
		Phone.network(mobile, TelephonyManager.NETWORK_TYPE_GPRS);
		ActivityController<SyncActivity> shown = Robolectric.buildActivity(SyncActivity.class, new Intent()).setup();
		// Opened on GPRS under wifi, the Sync button is not clickable.
		assertFalse(shown.get().findViewById(R.id.btn_sync_update).isClickable());
		Phone.network(ConnectivityManager.TYPE_WIFI, 0);
		// Stopping and restarting the screen makes it check the network again and enable Sync on
		// WiFi.
		shown.pause().stop().restart().resume();
		assertTrue(shown.get().findViewById(R.id.btn_sync_update).isClickable());
		assertTrue(((TextView) shown.get().findViewById(R.id.sync_current_network)).getCurrentTextColor() != Color.RED);
	}

	/** Opens the sync screen under option on network type/subType (-1: none) and touches Sync. */
	private static void allows(String option, int type, int subType, String network, boolean allowed) {
		PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("connection_option", option).commit();
		// A negative type stands for no network at all.
		if (type < 0)
			Phone.offline();
		else
			Phone.network(type, subType);
		SyncActivity sync = start(SyncActivity.class, new Intent());
		TextView shown = sync.findViewById(R.id.sync_current_network);
		assertEquals(network, shown.getText().toString());
		// A case is allowed exactly when the network text is not red; the message names the option
		// and the network.
		assertEquals(option + " " + network, allowed, shown.getCurrentTextColor() != Color.RED);

		View button = sync.findViewById(R.id.btn_sync_update);
		long now = SystemClock.uptimeMillis();
		// A real touch, unlike performClick, goes through the view's clickable state, so a Sync
		// the screen disabled starts nothing.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
		// Runs the queued click so a service start, if any, is recorded.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Null here means the touch started no service, which is what the disallowed cases
		// require.
		Intent started = shadowOf(Phone.app()).getNextStartedService();
		if (allowed)
			assertEquals(DownloadServices.class.getName(), started.getComponent().getClassName());
		else
			assertNull(option + " " + network, started);
	}
}

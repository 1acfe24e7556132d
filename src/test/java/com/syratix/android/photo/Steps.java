package com.syratix.android.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.phone.Phone;

/** The user's part on the account screens: go on to the next screen, type, tap, wait. */
final class Steps {
	private Steps() {
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the screen from asked to start, with its intent, as Android would. */
	static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	static <T extends Activity> T next(Activity from, Class<T> screen) {
		return open(from, screen).get();
	}

	/** Waits until from starts a screen (worker threads post to the main looper). */
	static <T extends Activity> T await(Activity from, Class<T> screen) {
		Intent[] started = new Intent[1];
		Phone.idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, 20000);
		assertEquals(screen.getName(), started[0].getComponent().getClassName());
		return start(screen, started[0]);
	}

	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	static void tap(Activity screen, int id) {
		View view = screen.findViewById(id);
		assertTrue(screen.getResources().getResourceEntryName(id) + " is not shown", view.isShown());
		view.performClick();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Does action and waits for the toast it shows; returns the toast's text. */
	static String toast(Runnable action) {
		int shown = ShadowToast.shownToastCount();
		action.run();
		Phone.idleUntil(() -> ShadowToast.shownToastCount() > shown, 20000);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The albums screen's rows as "title (count)", once it has loaded. */
	static List<String> albumRows(AlbumsActivity albums) {
		ListView list = albums.findViewById(R.id.album_list_view);
		Phone.idleUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount(), 20000);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.album_title)).getText() + " "
					+ ((TextView) row.findViewById(R.id.album_photo_count)).getText());
		}
		return rows;
	}

	/** Opens the album at row album of the albums screen, goes to edit mode and checks photos. */
	static PhotosActivity checkPhotos(AlbumsActivity albums, int album, int... photos) {
		ListView list = albums.findViewById(R.id.album_list_view);
		Phone.idleUntil(() -> list.getChildCount() > album, 20000);
		list.performItemClick(list.getChildAt(album), album, list.getItemIdAtPosition(album));
		PhotosActivity screen = next(albums, PhotosActivity.class);
		GridView grid = screen.findViewById(R.id.gridView1);
		Phone.idleUntil(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getCount(), 20000);
		tap(screen, R.id.editbutton);
		for (int i : photos)
			grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
		return screen;
	}

	/** The push menu's "Yupoo" on the checked photos; returns the upload screen it starts. */
	static UploadToYupooActivity pushToYupoo(PhotosActivity photos) {
		push(photos, R.id.btn_pushto, R.string.menu_pushtoyupoo);
		return next(photos, UploadToYupooActivity.class);
	}

	/** Taps the push button and, in the menu it opens, the item with the title. */
	static void push(Activity screen, int button, int title) {
		screen.findViewById(button).performClick();
		pick(screen, title);
	}

	/** Taps the item with the title in the menu the screen opened. */
	static void pick(Activity screen, int title) {
		Phone.idleUntil(() -> true, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(screen.getString(title))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no " + screen.getString(title) + " in the menu");
	}

	/** The position of the settings row of the preference with key. */
	static int settingRow(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey()))
				return i;
		}
		throw new AssertionError("no row " + key);
	}

	/** Taps the settings row of the preference with key, as the user would. */
	static void tapSetting(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		int i = settingRow(settings, key);
		list.setSelection(i);
		Phone.idleUntil(() -> true, 0);
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
		Phone.idleUntil(() -> true, 0);
	}

	/** Answers the latest dialog with its button. */
	static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no dialog", dialog != null && dialog.isShowing());
		dialog.getButton(button).performClick();
		Phone.idleUntil(() -> true, 0);
	}

	/** Waits until no worker thread of the app is left in a looper of its own, where it would stay. */
	static void noWorkerLeftLooping() {
		Phone.idleUntil(() -> {
			for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				boolean looping = false, app = false;
				for (StackTraceElement frame : thread.getValue()) {
					looping |= frame.getClassName().equals("android.os.Looper");
					app |= frame.getClassName().startsWith("com.syratix.android.photo.");
				}
				if (looping && app && thread.getKey() != Thread.currentThread())
					return false;
			}
			return true;
		}, 5000);
	}

	static void confirm() {
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** The title the app's notification posted under id shows; null: none. */
	static String notice(int id) {
		NotificationManager manager = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(id);
		if (notification == null)
			return null;
		View view = notification.contentView.apply(Phone.app(), new FrameLayout(Phone.app()));
		return ((TextView) view.findViewById(R.id.notice_title)).getText().toString();
	}

	/** Signs in on the login screen; returns the screen it goes back to. */
	static <T extends Activity> T login(LoginActivity login, String name, String password, Class<T> back) {
		type(login, R.id.login_username, name);
		type(login, R.id.login_password, password);
		tap(login, R.id.btn_login_button);
		return await(login, back);
	}
}

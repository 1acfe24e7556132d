package com.syratix.android.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;

import stubs.phone.Phone;

/** The user's part on the app's screens: start, go on to the next screen, tap, confirm. */
final class Screens {
	private Screens() {
	}

	/** A phone whose card holds pictures in two albums: DCIM/Camera (three), Yupoo/Albums/Trip (two). */
	static File[] twoAlbums() throws IOException {
		Phone.setUp();
		File camera = new File(Phone.card(), "DCIM/Camera");
		File trip = new File(Phone.card(), "Yupoo/Albums/Trip");
		Phone.addPicture(new File(camera, "sea.jpg"), 0x3a7bd5);
		Phone.addPicture(new File(camera, "forest.jpg"), 0x2e8b57);
		Phone.addPicture(new File(camera, "sunset.jpg"), 0xe0703a);
		Phone.addPicture(new File(trip, "hill.jpg"), 0x8e6bbf);
		Phone.addPicture(new File(trip, "lake.jpg"), 0x4fb0c6);
		return new File[] { camera, trip };
	}

	/** The launcher starts the albums screen. */
	static ActivityController<AlbumsActivity> launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(AlbumsActivity.class, launcher).setup();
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

	/** The user comes back to a screen another one covered. */
	static void back(ActivityController<?> screen) {
		screen.pause().stop().restart().start().resume();
	}

	/** Opens the push menu of button and taps its item, as the user does on the context menu. */
	static void push(View button, int item) {
		ContextMenuBuilder menu = new ContextMenuBuilder(button.getContext());
		button.createContextMenu(menu);
		menu.performIdentifierAction(item, 0);
	}

	/** Waits for the list to show rows, then returns its position showing text (-1: none). */
	static int find(final AdapterView<?> list, String text) {
		Phone.idleUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount(), 10000);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shows(list.getChildAt(i), text))
				return i;
		}
		return -1;
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			return text.equals(((TextView) view).getText().toString());
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text))
					return true;
			}
		}
		return false;
	}

	static void tap(AdapterView<?> list, int position) {
		Phone.idleUntil(() -> list.getChildCount() > position, 10000);
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
		Phone.idleUntil(() -> true, 0);
	}

	/** Answers the latest dialog with its OK button. */
	static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

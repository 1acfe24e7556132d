package com.syratix.android.photo;


import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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

	/** The user comes back to a screen another one covered. */
	static void back(ActivityController<?> screen) {
		screen.pause().stop().restart().start().resume();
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
}

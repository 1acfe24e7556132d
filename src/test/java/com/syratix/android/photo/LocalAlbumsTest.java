/*
 * Drives the photo app's album screens under the Phone runner, checking both what the views show
 * and what ends up in the card's folders. Each test starts from two albums from Screens.twoAlbums:
 * Camera with three photos and Trip with two. The tests cover listing with counts, opening an
 * album, the exit question on Back and the settings menu, then edit mode's delete and add-album
 * flow, and how the list joins the media store with the card's folders. Because the screens load
 * in the background, the tests wait with Phone.idleUntil for an expected state rather than
 * assuming it is already there.
 */
package com.syratix.android.photo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import stubs.phone.Phone;

@RunWith(Phone.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalAlbumsTest {
	private File camera, trip;

	@Before
	public void phone() throws Exception {
		// camera is the first album folder and trip the second; the tests later check these
		// folders on the card.
		File[] albums = Screens.twoAlbums();
		camera = albums[0];
		trip = albums[1];
	}

	/** The launcher lists the albums with counts, opens one, asks on Back, has settings. */
	@Test
	public void albumsShowWithCountsAndOpen() {
		AlbumsActivity albums = Screens.launch().get();
		ListView list = albums.findViewById(R.id.album_list_view);
		// Each row shows its photo count in parentheses.
		assertEquals("(3)", count(list, Screens.find(list, "Camera")));
		assertEquals("(2)", count(list, Screens.find(list, "Trip")));

		Screens.tap(list, Screens.find(list, "Camera"));
		PhotosActivity photos = Steps.next(albums, PhotosActivity.class);
		assertEquals("Camera", ((TextView) photos.findViewById(R.id.album_name)).getText().toString());
		GridView grid = photos.findViewById(R.id.gridView1);
		// The grid fills in the background, so the test waits up to ten seconds for its three
		// cells.
		Phone.idleUntil(() -> grid.getChildCount() == 3, 10000);

		albums.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(albums.getString(R.string.label_exit_program_msg), shadowOf(ask).getMessage().toString());
		// Declining the exit question keeps the activity running.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(albums.isFinishing());

		// Fires the settings menu item directly through the options panel.
		assertTrue(albums.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_setting, 0));
		assertEquals(SettingActivity.class.getName(), shadowOf(albums).getNextStartedActivity().getComponent().getClassName());

		albums.findViewById(R.id.btn_album_top_edit).performClick();
		// In edit mode the update-from-internet control leads to sign-in.
		albums.findViewById(R.id.update_from_internet).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(albums).getNextStartedActivity().getComponent().getClassName());
	}

	private static String count(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.album_photo_count)).getText().toString();
	}

	/** Edit mode deletes an album, and a new album receives the photos chosen for it. */
	@Test
	public void editModeDeletesAndAddsAlbums() throws Exception {
		// An album folder with no pictures in it.
		File empty = new File(Phone.card(), "Yupoo/Albums/Empty");
		empty.mkdirs();
		ActivityController<AlbumsActivity> screen = Screens.launch();
		AlbumsActivity albums = screen.get();
		ListView list = albums.findViewById(R.id.album_list_view);
		Screens.find(list, "Trip");
		albums.findViewById(R.id.btn_album_top_edit).performClick();
		// Edit mode's delete buttons appear only after the list redraws, so the test waits for
		// them.
		Phone.idleUntil(() -> list.getChildAt(0).findViewById(R.id.btn_delete_album).getVisibility() == View.VISIBLE, 10000);
		// two deletions in quick succession: the second row is tapped before the list shows the first
		View tripRow = list.getChildAt(Screens.find(list, "Trip")), emptyRow = list.getChildAt(Screens.find(list, "Empty"));
		for (View row : new View[] { tripRow, emptyRow }) {
			row.findViewById(R.id.btn_delete_album).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Waits up to five seconds (500 x 10 ms) for the folder to disappear before tapping
			// the next row.
			for (int i = 0; i < 500 && (row == tripRow ? trip : empty).exists(); i++)
				Thread.sleep(10);
		}
		Phone.idleUntil(() -> Screens.find(list, "Trip") < 0 && Screens.find(list, "Empty") < 0, 10000);
		assertFalse(trip.exists() || empty.exists());
		// Only Camera is left.
		assertEquals(1, list.getAdapter().getCount());

		albums.findViewById(R.id.btn_album_top_setting).performClick();
		AddAlbumActivity add = Steps.next(albums, AddAlbumActivity.class);
		((EditText) add.findViewById(R.id.autocomplete_title)).setText("Party");
		add.findViewById(R.id.btn_album_save).performClick();
		Phone.idleUntil(() -> shadowOf(add).peekNextStartedActivity() != null, 10000);
		TargetAlbumsActivity targets = Steps.next(add, TargetAlbumsActivity.class);
		ListView choices = targets.findViewById(R.id.select_album_list_view);
		Screens.tap(choices, Screens.find(choices, "Camera"));
		TargetPhotosActivity chosen = Steps.next(targets, TargetPhotosActivity.class);
		GridView grid = chosen.findViewById(R.id.gridview);
		// Picks the first and third of Camera's three photos.
		Screens.tap(grid, 0);
		Screens.tap(grid, 2);
		chosen.findViewById(R.id.btn_photos_top_finish).performClick();
		Phone.idleUntil(chosen::isFinishing, 10000);

		File party = new File(Phone.card(), "Yupoo/Albums/Party");
		// The two chosen photos were moved, not copied: Party holds two and Camera keeps one.
		assertEquals(2, party.list().length);
		assertEquals(1, camera.list().length);
		// Coming back to the list refreshes it with the new album and counts.
		Screens.back(screen);
		assertEquals(-1, Screens.find(list, "Trip"));
		assertEquals("(2)", count(list, Screens.find(list, "Party")));
		assertEquals("(1)", count(list, Screens.find(list, "Camera")));

		// with no album folder to list (a file stands where it goes), the add screen still opens
		File yupoo = new File(Phone.card(), "Yupoo");
		// Deletes the tree deepest entries first, since a folder can only be deleted once empty; a
		// plain file then takes the Yupoo name.
		Files.walk(yupoo.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		assertTrue(yupoo.createNewFile());
		albums.findViewById(R.id.btn_album_top_edit).performClick();
		albums.findViewById(R.id.btn_album_top_setting).performClick();
		assertFalse(Steps.next(albums, AddAlbumActivity.class).isFinishing());
	}

	/**
	 * The list joins the media store's albums with the card's album folders: a folder without
	 * pictures shows with count 0, one the media store reports shows once; no pictures, no albums.
	 */
	@Test
	public void albumsJoinMediaStoreWithCardFolders() {
		new File(Phone.card(), "Yupoo/Albums/Empty").mkdirs();
		ActivityController<AlbumsActivity> screen = Screens.launch();
		ListView list = screen.get().findViewById(R.id.album_list_view);
		// Empty shows with (0), and three rows in all means the media store's albums are not
		// listed twice.
		assertEquals("(0)", count(list, Screens.find(list, "Empty")));
		assertEquals(3, list.getAdapter().getCount());

		// Removes every image from the media store; on returning, the list shows the no-albums
		// message in its loading text.
		Phone.app().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
		Screens.back(screen);
		TextView loading = screen.get().findViewById(R.id.loading_text);
		Phone.idleUntil(() -> loading.getText().toString().equals(screen.get().getString(R.string.error_noalbums)), 10000);
		assertEquals(View.VISIBLE, loading.getVisibility());
	}
}

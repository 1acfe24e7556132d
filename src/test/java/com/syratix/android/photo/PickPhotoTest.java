/*
 * Checks the pick flow that another app starts with ACTION_PICK on images. The album chooser
 * finishes and forwards its result to the photo chooser. The photo chooser refuses to finish with
 * nothing chosen; otherwise it returns RESULT_OK with a file Uri whose path is the chosen
 * picture's path.
 */
package com.syratix.android.photo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.syratix.android.photo.pojo.LocalPhoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.phone.Phone;

@RunWith(Phone.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickPhotoTest {

	/** Another app picks a photo: album, photos, finish gives RESULT_OK and the picture's URI. */
	@Test
	public void pickReturnsAPicturesUri() throws Exception {
		// Sets up its own card: two pictures in Trip and one in Camera.
		Phone.setUp();
		File trip = new File(Phone.card(), "Yupoo/Albums/Trip");
		Phone.addPicture(new File(trip, "hill.jpg"), 0x8e6bbf);
		Phone.addPicture(new File(trip, "lake.jpg"), 0x4fb0c6);
		Phone.addPicture(new File(Phone.card(), "DCIM/Camera/sea.jpg"), 0x3a7bd5);

		SelectAlbumActivity albums = Steps.start(SelectAlbumActivity.class, new Intent(Intent.ACTION_PICK).setType("image/*"));
		ListView list = albums.findViewById(R.id.select_album_list_view);
		Screens.tap(list, Screens.find(list, "Trip"));
		// Choosing an album closes the chooser right away.
		assertTrue(albums.isFinishing());
		Intent next = shadowOf(albums).peekNextStartedActivity();
		// FLAG_ACTIVITY_FORWARD_RESULT sends the photo screen's result to the app that started the
		// album screen; peek leaves the intent queued for Steps.next.
		assertNotEquals("the pick's result goes to the asking app", 0, next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		SelectPhotosActivity photos = Steps.next(albums, SelectPhotosActivity.class);
		photos.findViewById(R.id.btn_photos_top_finish).performClick();
		assertEquals(photos.getString(R.string.error_choosephotos_first), ShadowToast.getTextOfLatestToast());
		// With nothing chosen, finish shows a toast and the screen stays open.
		assertFalse(photos.isFinishing());

		GridView grid = photos.findViewById(R.id.gridview);
		Screens.tap(grid, 1); // not the album's first photo
		photos.findViewById(R.id.btn_photos_top_finish).performClick();
		assertTrue(photos.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
		// The result's data is a file Uri, so its path is the picture's file path.
		File picked = new File(shadowOf(photos).getResultIntent().getData().getPath());
		assertEquals(((LocalPhoto) grid.getItemAtPosition(1)).getImageUri(), picked.getPath());
		// The picked picture lies directly in the Trip folder and still exists.
		assertEquals(trip, picked.getParentFile());
		assertTrue(picked.exists());
	}
}

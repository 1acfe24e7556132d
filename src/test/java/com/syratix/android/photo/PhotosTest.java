/*
 * Tests the album grid screen and Utility.moveFiles on a card holding the two albums from
 * Screens.twoAlbums. open reaches an album through the launcher screen, which it keeps in the
 * albums field and brings back to the front on later calls, and then waits until the grid shows
 * the expected count. The first two tests use edit mode: they check the toast shown when nothing
 * is chosen, the target-album and target-photo screens, the files on disk and the media-store
 * rows. The last two tests call moveFiles directly, with a MovedPhoto built by move from albums
 * that album looks up by title.
 */
package com.syratix.android.photo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import com.syratix.android.photo.pojo.LocalAlbum;
import com.syratix.android.photo.pojo.LocalPhoto;
import com.syratix.android.photo.pojo.MovedPhoto;
import com.syratix.android.photo.utils.Constants;
import com.syratix.android.photo.utils.ImageDBUtil;
import com.syratix.android.photo.utils.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import stubs.phone.Phone;

@RunWith(Phone.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {
	private File camera, trip;
	/**
	 * Null until the first open in a test, since JUnit makes a new instance for each test; later
	 * opens reuse the same launcher screen.
	 */
	private ActivityController<AlbumsActivity> albums;

	@Before
	public void phone() throws Exception {
		File[] albums = Screens.twoAlbums();
		camera = albums[0];
		trip = albums[1];
	}

	/** Opens an album from the launcher screen, its grid loaded. */
	private ActivityController<PhotosActivity> open(String album, int photos) {
		if (albums == null)
			albums = Screens.launch();
		else
			Screens.back(albums);
		ListView list = albums.get().findViewById(R.id.album_list_view);
		Screens.tap(list, Screens.find(list, album));
		ActivityController<PhotosActivity> screen = Steps.open(albums.get(), PhotosActivity.class);
		shows(screen, photos);
		return screen;
	}

	private static GridView grid(ActivityController<PhotosActivity> screen) {
		return screen.get().findViewById(R.id.gridView1);
	}

	private static void shows(ActivityController<PhotosActivity> screen, int photos) {
		// Waits up to 10000 ms for the grid to lay out exactly the expected number of photos.
		Phone.idleUntil(() -> grid(screen).getChildCount() == photos, 10000);
	}

	/** "add to" moves checked photos to the chosen album, "add photos" brings some in, push. */
	@Test
	public void photosMoveBetweenAlbumsAndPush() {
		ActivityController<PhotosActivity> cam = open("Camera", 3);
		PhotosActivity photos = cam.get();
		photos.findViewById(R.id.editbutton).performClick();
		photos.findViewById(R.id.btn_addto).performClick();
		// Nothing is checked yet, so add-to only shows a toast.
		assertEquals(photos.getString(R.string.error_choosephotos_first), ShadowToast.getTextOfLatestToast());
		// In edit mode a tap checks photo 0; its title is read to find its file in Trip.
		Screens.tap(grid(cam), 0);
		String moved = ((LocalPhoto) grid(cam).getAdapter().getItem(0)).getImageTitle();
		photos.findViewById(R.id.btn_addto).performClick();
		TargetAlbumsActivity targets = Steps.next(photos, TargetAlbumsActivity.class);
		ListView choices = targets.findViewById(R.id.select_album_list_view);
		// The current album is not offered as a target.
		assertEquals(-1, Screens.find(choices, "Camera"));
		Screens.tap(choices, Screens.find(choices, "Trip"));
		Steps.confirm();
		Phone.idleUntil(targets::isFinishing, 10000);
		assertTrue(new File(trip, moved + ".jpg").exists());
		Steps.noWorkerLeftLooping();
		Screens.back(cam);
		// Camera drops from 3 photos to 2 after the move.
		shows(cam, 2);

		ActivityController<PhotosActivity> tripScreen = open("Trip", 3);
		photos = tripScreen.get();
		photos.findViewById(R.id.editbutton).performClick();
		// The back button here brings photos in: pick a source album, then photos from it.
		photos.findViewById(R.id.btn_photos_back).performClick();
		targets = Steps.next(photos, TargetAlbumsActivity.class);
		choices = targets.findViewById(R.id.select_album_list_view);
		assertEquals(-1, Screens.find(choices, "Trip"));
		Screens.tap(choices, Screens.find(choices, "Camera"));
		TargetPhotosActivity chosen = Steps.next(targets, TargetPhotosActivity.class);
		Screens.tap((GridView) chosen.findViewById(R.id.gridview), 1);
		chosen.findViewById(R.id.btn_photos_top_finish).performClick();
		Phone.idleUntil(chosen::isFinishing, 10000);
		// Taking one photo out leaves Camera with 1 file, and Trip grows to 4.
		assertEquals(1, camera.list().length);
		Screens.back(tripScreen);
		shows(tripScreen, 4);

		photos.findViewById(R.id.editbutton).performClick();
		// Index 3 is the last photo in the four-photo Trip grid.
		Screens.tap(grid(tripScreen), 3);
		Steps.push(photos, R.id.btn_pushto, R.string.menu_pushtosns);
		Intent push = shadowOf(photos).getNextStartedActivity();
		assertEquals(PushMsgSNSActivity.class.getName(), push.getComponent().getClassName());
		assertEquals(1, ((ArrayList<?>) push.getSerializableExtra("uploads")).size());
	}

	/** Deleting checked photos takes their files and media rows; the unchecked stay. */
	@Test
	public void deletingCheckedPhotos() {
		ActivityController<PhotosActivity> screen = open("Camera", 3);
		PhotosActivity photos = screen.get();
		photos.findViewById(R.id.editbutton).performClick();
		photos.findViewById(R.id.btn_delete).performClick();
		assertEquals(photos.getString(R.string.error_choosephotos_first), ShadowToast.getTextOfLatestToast());
		Screens.tap(grid(screen), 0);
		Screens.tap(grid(screen), 2);
		// The items are captured before the delete because the adapter changes afterwards.
		LocalPhoto[] shown = new LocalPhoto[3];
		for (int i = 0; i < 3; i++)
			shown[i] = (LocalPhoto) grid(screen).getAdapter().getItem(i);
		photos.findViewById(R.id.btn_delete).performClick();
		Steps.confirm();
		shows(screen, 1);
		assertFalse(new File(shown[0].getImageUri()).exists() || new File(shown[2].getImageUri()).exists());
		// Each deleted photo has 0 rows, so the sum is 0; the unchecked photo keeps its 1 row.
		assertEquals(0, rows(shown[0]) + rows(shown[2]));
		assertTrue(new File(shown[1].getImageUri()).exists());
		assertEquals(1, rows(shown[1]));

		Screens.tap(grid(screen), 0);
		photos.findViewById(R.id.btn_delete).performClick();
		Steps.confirm();
		Phone.idleUntil(photos::isFinishing, 10000);
		// Deleting the album's last photo closes the screen and removes the Camera folder.
		assertFalse(camera.exists());
	}

	private static int rows(LocalPhoto photo) {
		// Counts media rows with that _id, which is 0 or 1; try-with-resources closes the cursor.
		try (Cursor c = Phone.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, "_id=?", new String[] { photo.getId() }, null)) {
			return c.getCount();
		}
	}

	/** Mode 1: the new album's folder is made, and the moved photos show as that album. */
	@Test
	public void moveFilesIntoANewAlbum() {
		// The Party folder does not exist before the move; MODE_ADDTOEMPTY_ALBUM has to create it.
		File party = new File(Phone.card(), "Yupoo/Albums/Party");
		ArrayList<LocalPhoto> chosen = photosOf("Camera");
		// Two of Camera's three photos move, so 1 stays behind.
		chosen.remove(0);
		LocalAlbum target = new LocalAlbum();
		target.setAlbumTitle("Party");
		target.setAlbumUri(party.getAbsolutePath());
		Utility.moveFiles(Phone.app(), move(target, album("Camera", chosen)), Constants.MODE_ADDTOEMPTY_ALBUM);
		assertEquals(2, party.list().length);
		assertEquals(1, camera.list().length);
		// The counts come from the media store, so the rows must follow the files.
		assertEquals(2, album("Party", null).getCount());
		assertEquals(1, album("Camera", null).getCount());
	}

	/** Modes 2 and 3: photos of several albums join the target; what the target holds stays. */
	@Test
	public void moveFilesKeepsWhatTheTargetHolds() throws Exception {
		File beach = new File(Phone.card(), "DCIM/Beach");
		// Beach's hill.jpg has the same name as Trip's.
		Phone.addPicture(new File(beach, "hill.jpg"), 0xffd700);
		// Trip's hill.jpg size is recorded to prove the same-name source does not overwrite it.
		long size = new File(trip, "hill.jpg").length();
		ArrayList<LocalPhoto> tripPhotos = photosOf("Trip");
		MovedPhoto move = move(album("Trip", null), album("Camera", photosOf("Camera")));
		move.getSourceAlbums().put("beach", album("Beach", photosOf("Beach")));
		// Sources are Camera (keyed by bucket id), Beach and Trip itself; 2 + 3 + 1 = 6 photos end
		// up in Trip.
		move.getSourceAlbums().put("trip", album("Trip", tripPhotos));
		Utility.moveFiles(Phone.app(), move, Constants.MODE_ADDTOCURRENT_ALBUM);
		assertEquals(6, trip.list().length);
		assertEquals(size, new File(trip, "hill.jpg").length());
		// The clashing Beach picture is stored under a numbered name.
		assertTrue(new File(trip, "hill_1.jpg").exists());
		assertEquals(6, album("Trip", null).getCount());
		for (LocalPhoto photo : tripPhotos)
			assertEquals(photo.getImageUri(), ImageDBUtil.getExternalPhoto(Phone.app(), photo.getId()).getImageUri());
	}

	private static MovedPhoto move(LocalAlbum target, LocalAlbum source) {
		MovedPhoto move = new MovedPhoto();
		move.setTargetAlbum(target);
		move.setSourceAlbums(new HashMap<String, LocalAlbum>());
		// Keyed by the source's bucket id, so a second put with the same key would replace it.
		move.getSourceAlbums().put(source.getBucketId(), source);
		return move;
	}

	/** The album of the media store titled so, with images as the chosen photos. */
	private static LocalAlbum album(String title, ArrayList<LocalPhoto> images) {
		// Takes the first album whose title matches; images may be null when only the album's id
		// or count is needed.
		for (LocalAlbum album : ImageDBUtil.getExternalAlbumsWithCover(Phone.app())) {
			if (album.getAlbumTitle().equals(title)) {
				album.setImages(images);
				return album;
			}
		}
		// No album with that title means the setup went wrong.
		throw new AssertionError("no album " + title);
	}

	private static ArrayList<LocalPhoto> photosOf(String title) {
		return ImageDBUtil.getExternalPhotos(Phone.app(), album(title, null).getBucketId());
	}
}

/*
 * Drives the two photo viewer screens, the flipper and the gallery, the way a user would, on a
 * card that the @Before fills with two albums. Each test reaches a viewer in its own way: from the
 * album grid, from a VIEW intent on a file, or from a notice-style intent. It then checks the
 * title shown, the zoom scale, the photo id handed to the upload screen, and what delete and move
 * do to files and media rows. Touches are built by gesture, which keeps the gesture's down time in
 * a static field, so each gesture must begin with ACTION_DOWN. swipe and doubleTap build on
 * gesture, and play advances the clock so animations finish before anything is asserted.
 */
package com.syratix.android.photo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syratix.android.photo.pojo.LocalPhoto;
import com.syratix.android.photo.utils.ImageDBUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import stubs.phone.Phone;

@RunWith(Phone.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerTest {
	/**
	 * Album folders from Screens.twoAlbums: camera starts with three pictures and trip with two,
	 * and later assertions count their files.
	 */
	private File camera, trip;
	/**
	 * Set by each test before title is called, in grid order or in the order ImageDBUtil returns
	 * them; title(i) and the pushed-id checks index into it.
	 */
	private ArrayList<LocalPhoto> photos;

	@Before
	public void phone() throws Exception {
		// Index 0 is the camera folder and index 1 the trip folder; the setup runs again before
		// every test, so each test starts from the same five pictures.
		File[] albums = Screens.twoAlbums();
		camera = albums[0];
		trip = albums[1];
	}

	/** From the album's grid: fling on and back, double tap and pinch zoom, push, delete. */
	@Test
	public void flipperFromTheGrid() {
		AlbumsActivity albums = Screens.launch().get();
		ListView list = albums.findViewById(R.id.album_list_view);
		Screens.tap(list, Screens.find(list, "Camera"));
		PhotosActivity album = Steps.next(albums, PhotosActivity.class);
		GridView grid = album.findViewById(R.id.gridView1);
		// Waits up to 10000 ms until all three Camera photos are laid out, so the adapter items
		// read next match what is on screen.
		Phone.idleUntil(() -> grid.getChildCount() == 3, 10000);
		photos = new ArrayList<LocalPhoto>();
		for (int i = 0; i < 3; i++)
			photos.add((LocalPhoto) grid.getAdapter().getItem(i));
		// Photo 0 is the one opened, so the viewer's first title must be title(0).
		Screens.tap(grid, 0);
		PhotoFrameFlipperActivity viewer = Steps.next(album, PhotoFrameFlipperActivity.class);
		assertEquals(title(0), shown(viewer));

		ViewFlipper flipper = viewer.findViewById(R.id.flipper);
		// Going from x 300 to 20 flings left to the next photo; the title is checked right away,
		// and the flipper's child index is awaited before the next gesture.
		swipe(viewer, 300, 20);
		assertEquals(title(1), shown(viewer));
		Phone.idleUntil(() -> flipper.getDisplayedChild() == 1, 10000);
		swipe(viewer, 20, 300);
		assertEquals(title(0), shown(viewer));
		Phone.idleUntil(() -> flipper.getDisplayedChild() == 0, 10000);

		// fitted is the fit-to-screen scale, read before any zoom; both zoom checks are measured
		// against it.
		ImageView image = viewer.findViewById(R.id.zero);
		float fitted = scale(image);
		// The first double tap zooms to an absolute scale of 1.5, not a multiple of fitted; the
		// second double tap returns to fitted.
		doubleTap(viewer);
		assertEquals(1.5f, scale(image), 0.001f);
		doubleTap(viewer);
		assertEquals(fitted, scale(image), 0.001f);
		gesture(viewer, 0, MotionEvent.ACTION_DOWN, 100, 200);
		// The second finger's pointer index 1 is packed into the action's high bits with
		// ACTION_POINTER_INDEX_SHIFT.
		gesture(viewer, 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200, 200, 200);
		// Moving the second finger from 200 to 300 widens the finger gap from 100 to 200 px, so
		// the pinch should double the scale to 2 × fitted.
		gesture(viewer, 20, MotionEvent.ACTION_MOVE, 100, 200, 300, 200);
		assertEquals(2 * fitted, scale(image), 0.001f);

		assertEquals(photos.get(0).getId(), pushed(viewer));

		// Confirming the delete must remove both the file and its media-store row; the Camera
		// folder drops from 3 files to 2.
		viewer.findViewById(R.id.btn_frame_del).performClick();
		Steps.confirm();
		assertFalse(new File(photos.get(0).getImageUri()).exists());
		assertNull(ImageDBUtil.getExternalPhoto(viewer, photos.get(0).getId()));
		assertEquals(2, camera.list().length);

		// the buttons act on the photo shown: the next one after a delete, the one flung to
		assertEquals(title(1), shown(viewer));
		assertEquals(photos.get(1).getId(), pushed(viewer));
		swipe(viewer, 300, 20);
		assertEquals(title(2), shown(viewer));
		assertEquals(photos.get(2).getId(), pushed(viewer));
		// Photo 2 moves to Trip while photo 1, still shown before the fling, stays in Camera.
		moveTo(viewer, "Trip");
		assertTrue(new File(trip, title(2) + ".jpg").exists());
		assertTrue(new File(camera, title(1) + ".jpg").exists());

		// deleting the last photo of the list steps back to the one left; deleting that closes
		viewer.findViewById(R.id.btn_frame_del).performClick();
		Steps.confirm();
		// Photo 2 was last in the list, so the viewer stays open and steps back to photo 1.
		assertFalse(viewer.isFinishing());
		assertEquals(title(1), shown(viewer));
		viewer.findViewById(R.id.btn_frame_del).performClick();
		Steps.confirm();
		assertTrue(viewer.isFinishing());
	}

	/** A VIEW intent on a picture: the photo is shown and moved to another album; an unknown one closes. */
	@Test
	public void flipperOnAPictureMovesIt() throws Exception {
		File hill = new File(trip, "hill.jpg");
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(hill), "image/jpeg");
		PhotoFrameFlipperActivity viewer = Steps.start(PhotoFrameFlipperActivity.class, view);
		assertEquals("hill", shown(viewer));
		// moveTo returns the offered albums; Trip is missing from them because it already holds
		// the picture.
		assertEquals(-1, Screens.find(moveTo(viewer, "Camera"), "Trip"));
		assertFalse(hill.exists());
		assertTrue(new File(camera, "hill.jpg").exists());

		// a picture the media store doesn't know yet closes either viewer instead of crashing it
		File unknown = new File(trip, "copy.jpg");
		// Files.copy without REPLACE_EXISTING throws if copy.jpg already exists, so this relies on
		// the fresh card from @Before.
		Files.copy(new File(camera, "hill.jpg").toPath(), unknown.toPath());
		// The same intent is reused with only its data changed; the image/jpeg type stays.
		view.setData(Uri.fromFile(unknown));
		// (Android starts no screen that finished in onCreate)
		assertTrue(Robolectric.buildActivity(PhotoFrameFlipperActivity.class, view).create().get().isFinishing());
		// The same unknown picture is given to the gallery form.
		assertTrue(Robolectric.buildActivity(PhotoFrameActivity.class, view).create().get().isFinishing());
	}

	/** The gallery form as the upload notice opens it: fling, delete, move, push. */
	@Test
	public void galleryFromTheUploadNotice() {
		// Loads the whole Camera bucket, found through sea.jpg's path; the notice below points at
		// photos.get(1).
		photos = ImageDBUtil.getExternalPhotos(Phone.app(), ImageDBUtil.getExternalPhotoByUri(Phone.app(),
				new File(camera, "sea.jpg").getAbsolutePath()).getBucketId());
		Intent notice = new Intent(Phone.app(), PhotoFrameActivity.class)
				.putExtra("bucketid", photos.get(0).getBucketId()).putExtra("photoid", photos.get(1).getId());
		// The viewer opens on the photo whose id the notice carries, index 1 here.
		PhotoFrameActivity viewer = Steps.start(PhotoFrameActivity.class, notice);
		assertEquals(title(1), shown(viewer));
		Gallery gallery = viewer.findViewById(R.id.gallery1);
		// Swipes go to the Gallery view itself, not the activity.
		swipe(gallery, 300, 20);
		assertEquals(title(2), shown(viewer));
		// A second fling from index 2, the last of three, keeps the selection at position 2.
		swipe(gallery, 300, 20);
		assertEquals(2, gallery.getSelectedItemPosition());
		assertEquals(photos.get(2).getId(), pushed(viewer));

		viewer.findViewById(R.id.btn_frame_del).performClick();
		Steps.confirm();
		// Lets the gallery finish removing the item before the file and the count (3 to 2) are
		// checked.
		play();
		assertFalse(new File(photos.get(2).getImageUri()).exists());
		assertEquals(2, gallery.getCount());

		// After deleting index 2, the shown photo is index 1, so index 1 is the one moved to Trip.
		moveTo(viewer, "Trip");
		assertTrue(new File(trip, title(1) + ".jpg").exists());

		Steps.push(viewer, R.id.btn_frame_push, R.string.menu_pushtosns);
		Intent push = shadowOf(viewer).getNextStartedActivity();
		assertEquals(PushMsgSNSActivity.class.getName(), push.getComponent().getClassName());
		// The SNS push carries only the shown photo.
		assertEquals(1, ((ArrayList<?>) push.getSerializableExtra("uploads")).size());
	}

	/** The push menu's "Yupoo" in the viewer: the id of the photo it hands to the upload screen. */
	private static String pushed(Activity viewer) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
		// screen that the latest push started.
		Steps.push(viewer, R.id.btn_frame_push, R.string.menu_pushtoyupoo);
		Intent upload = shadowOf(viewer).getNextStartedActivity();
		assertEquals(UploadToYupooActivity.class.getName(), upload.getComponent().getClassName());
		return ((LocalPhoto) ((ArrayList<?>) upload.getSerializableExtra("uploads")).get(0)).getId();
	}

	/** "Add to" in the viewer, onto the album named target; returns the album choices it offered. */
	private static ListView moveTo(Activity viewer, String target) {
		viewer.findViewById(R.id.btn_frame_addto).performClick();
		TargetAlbumsActivity targets = Steps.next(viewer, TargetAlbumsActivity.class);
		ListView choices = targets.findViewById(R.id.select_album_list_view);
		Screens.tap(choices, Screens.find(choices, target));
		Steps.confirm();
		// Waits until the album chooser closes after the confirm; the returned list still holds
		// the rows it showed.
		Phone.idleUntil(targets::isFinishing, 10000);
		return choices;
	}

	private String title(int index) {
		return photos.get(index).getImageTitle();
	}

	private static String shown(Activity viewer) {
		return ((TextView) viewer.findViewById(R.id.imagetitle)).getText().toString();
	}

	private static float scale(ImageView image) {
		float[] values = new float[9];
		// Copies the 3×3 image matrix; MSCALE_X is its horizontal scale factor.
		image.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private static void swipe(Object target, float fromX, float toX) {
		gesture(target, 0, MotionEvent.ACTION_DOWN, fromX, 200);
		// Three events 20 ms apart at y 200, the middle one halfway: 300 → 160 → 20.
		gesture(target, 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200);
		gesture(target, 40, MotionEvent.ACTION_UP, toX, 200);
		play();
	}

	/** Lets the screen's animations play out as the phone's clock goes on. */
	private static void play() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs at most 500 steps of 10 ms (5 s of clock), one task per step so animations see time
		// pass, and stops early once the looper is idle.
		for (int i = 0; i < 500 && !looper.isIdle(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			looper.runOneTask();
		}
		// A further second lets delayed tasks run.
		looper.idleFor(Duration.ofSeconds(1));
	}

	private static void doubleTap(Activity target) {
		for (int i = 0; i < 2; i++) {
			// Each tap is a 50 ms press; 100 ms of idle separates the two taps.
			gesture(target, 0, MotionEvent.ACTION_DOWN, 160, 200);
			gesture(target, 50, MotionEvent.ACTION_UP, 160, 200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Lets the taps' delayed handling and any animation run before the scale is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Set only on ACTION_DOWN, so every later event of the same gesture shares that down time and
	 * gets an event time of down + ms.
	 */
	private static long down;

	/** A touch event of one or more fingers (x, y pairs) at ms after the gesture began. */
	private static void gesture(Object target, long ms, int action, float... xy) {
		// One finger per (x, y) pair; an odd last value is dropped by the integer division.
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers.length];
		for (int i = 0; i < fingers.length; i++) {
			fingers[i] = new MotionEvent.PointerProperties();
			fingers[i].id = i;
			fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		if (action == MotionEvent.ACTION_DOWN)
			down = SystemClock.uptimeMillis();
		// Meta and button state 0, precision 1, device 0, edge flags 0, touchscreen source, no
		// flags.
		MotionEvent event = MotionEvent.obtain(down, down + ms, action, fingers.length, fingers, at, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		// Sending to an Activity goes through its dispatch and so reaches its gesture handling; a
		// View gets the event directly.
		if (target instanceof Activity)
			((Activity) target).dispatchTouchEvent(event);
		else
			((View) target).dispatchTouchEvent(event);
	}
}

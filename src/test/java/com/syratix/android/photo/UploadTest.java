/*
 * Runs a whole Yupoo upload: it registers an account with one album, puts three pictures on the
 * card, checks two of them and goes through sign-in to the upload screen. It then reads the
 * service back through the yupooj client to confirm the titles, the description and public
 * viewing. The notice's intent must reopen the source album. A second upload with the service
 * stopped must end in the failure notice. YupooService.start and Phone.setUp run before any
 * picture is added, because setUp mounts the card and registers the media store the pictures go
 * into.
 */
package com.syratix.android.photo;

import static com.syratix.android.photo.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.Spinner;

import com.ellatra.yupooj.AlbumAction;
import com.ellatra.yupooj.AuthAction;
import com.ellatra.yupooj.PhotoAction;
import com.ellatra.yupooj.model.Perms;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.User;
import com.syratix.android.photo.pojo.LocalPhoto;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import stubs.phone.Phone;
import stubs.yupoo.YupooService;

/** Upload checked photos to the account, signing in on the way. */
@RunWith(Phone.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the photos and upload screens draw thumbnails
public class UploadTest {

	@Test
	public void uploadWithoutATokenSignsInAndSendsTheCheckedPhotosToTheChosenAlbum() throws Exception {
		YupooService.start().reset();
		Phone.setUp();
		User ann = new AuthAction().register("ann", "ann-pw", "ann@example.com");
		String trip = new AlbumAction().create(ann.getAuthToken(), "Trip", null).getId();
		File camera = new File(Phone.card(), "DCIM/Camera");
		Phone.addPicture(new File(camera, "sea.jpg"), 0x3a7bd5);
		Phone.addPicture(new File(camera, "forest.jpg"), 0x2e8b57);
		Phone.addPicture(new File(camera, "sunset.jpg"), 0xe0703a);

		PhotosActivity photos = checkPhotos(start(AlbumsActivity.class, new Intent(Intent.ACTION_MAIN)), 0, 0, 2);
		GridView grid = photos.findViewById(R.id.gridView1);
		// The checked names are read back from grid positions 0 and 2, so the test does not depend
		// on the order in which the grid lists the three pictures.
		Set<String> checked = new HashSet<String>();
		for (int i : new int[] { 0, 2 })
			checked.add(new File(((LocalPhoto) grid.getItemAtPosition(i)).getImageUri()).getName().replace(".jpg", ""));
		// There is no token yet, so pushing to Yupoo first opens the login screen.
		LoginActivity login = next(pushToYupoo(photos), LoginActivity.class);
		UploadToYupooActivity upload = login(login, "ann", "ann-pw", UploadToYupooActivity.class);
		// Two of the three pictures were checked, so the screen counts 2.
		assertEquals("共 2 张照片待上传", text(upload, R.id.yupoo_upload_photos));

		Spinner albums = upload.findViewById(R.id.file_upload_album_selector);
		// The album list loads off the main thread; wait up to 20 s for the spinner's adapter.
		Phone.idleUntil(() -> albums.getAdapter() != null, 20000);
		// Trip, the account's only album, is listed at position 1, not 0.
		assertEquals("Trip", albums.getItemAtPosition(1));
		noWorkerLeftLooping();
		albums.setSelection(1);
		type(upload, R.id.yupoo_desc_content, "holiday");
		tap(upload, R.id.btn_upload_yupoo);
		NotificationManager manager = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The upload reports through notification 2334345; the same id later carries the failure
		// text.
		Phone.idleUntil(() -> shadowOf(manager).getNotification(2334345) != null, 20000);
		assertEquals("上传照片到又拍网完成", notice(2334345));

		ArrayList<Photo> sent = new AlbumAction().getPhotos(ann.getAuthToken(), trip, 1, 10);
		Set<String> titles = new HashSet<String>();
		for (Photo p : sent) {
			titles.add(p.getTitle());
			// Each uploaded photo carries the description typed on the upload screen.
			assertEquals("holiday", new PhotoAction().getInfo(ann.getAuthToken(), p.getPhotoid()).getDescription());
			Perms view = new PhotoAction().getPerms(ann.getAuthToken(), p.getPhotoid()).get("view");
			// Each photo is public to view.
			assertEquals(1, view.getIspublic());
		}
		// Exactly the checked pictures arrived, none of the unchecked one.
		assertEquals(checked, titles);

		// the notice opens the album the photos came from, though the upload went through sign-in
		Intent opens = shadowOf(shadowOf(manager).getNotification(2334345).contentIntent).getSavedIntent();
		GridView album = start(PhotosActivity.class, opens).findViewById(R.id.gridView1);
		Phone.idleUntil(() -> album.getAdapter() != null, 20000);
		// The reopened album lists all three pictures, not just the two that were uploaded.
		assertEquals(3, album.getCount());

		// an upload that doesn't reach the service is told as failed, not as done
		upload = pushToYupoo(photos);
		Spinner again = upload.findViewById(R.id.file_upload_album_selector);
		Phone.idleUntil(() -> again.getAdapter() != null, 20000);
		// The service stops only after the album list has loaded, so that only the upload itself
		// fails to reach it.
		YupooService.stop();
		try {
			tap(upload, R.id.btn_upload_yupoo);
			Phone.idleUntil(() -> "上传照片到又拍网失败".equals(notice(2334345)), 20000);
		} finally {
			// Restarted in finally so the service is running again even if the wait fails.
			YupooService.start();
		}
	}
}

package com.syratix.android.photo;

import static com.syratix.android.photo.Steps.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.ellatra.yupooj.AlbumAction;
import com.ellatra.yupooj.AuthAction;
import com.ellatra.yupooj.PhotoAction;
import com.ellatra.yupooj.model.Album;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.User;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import stubs.phone.Phone;
import stubs.yupoo.YupooService;

/**
 * The "done when", as a user runs it from the launcher: register, log in, upload two
 * photos into a new remote album; then on a phone with none of them, sync brings both to the card
 * and the albums screen lists the album.
 */
@RunWith(Phone.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the screens draw the pictures' thumbnails
public class StoryTest {

	@Test
	public void registerLoginUploadIntoANewAlbumThenSyncOnAFreshPhone() throws Exception {
		YupooService.start().reset();
		Phone.setUp();
		File camera = new File(Phone.card(), "DCIM/Camera");
		Phone.addPicture(new File(camera, "sea.jpg"), 0x3a7bd5);
		Phone.addPicture(new File(camera, "forest.jpg"), 0x2e8b57);

		AlbumsActivity albums = start(AlbumsActivity.class, new Intent(Intent.ACTION_MAIN));
		tap(albums, R.id.btn_album_top_edit);
		tap(albums, R.id.update_from_internet);
		LoginActivity login = next(albums, LoginActivity.class);
		tap(login, R.id.btn_login_register);
		RegisterYupooActivity register = next(login, RegisterYupooActivity.class);
		type(register, R.id.register_username, "ann");
		type(register, R.id.register_password, "ann-pw");
		type(register, R.id.register_email, "ann@example.com");
		tap(register, R.id.btn_register_button);
		login(await(register, LoginActivity.class), "ann", "ann-pw", SyncActivity.class);

		albums = start(AlbumsActivity.class, new Intent(Intent.ACTION_MAIN));
		UploadToYupooActivity upload = pushToYupoo(checkPhotos(albums, 0, 0, 1));
		tap(upload, R.id.create_new_album);
		AddAlbumToYupooActivity add = next(upload, AddAlbumToYupooActivity.class);
		type(add, R.id.autocomplete_title, "Holiday");
		tap(add, R.id.btn_album_save);
		upload = await(add, UploadToYupooActivity.class);
		Spinner chosen = upload.findViewById(R.id.file_upload_album_selector);
		Phone.idleUntil(() -> chosen.getAdapter() != null, 20000);
		assertEquals("Holiday", chosen.getSelectedItem());
		((RadioButton) upload.findViewById(R.id.radio_btn_visibility_limited)).performClick();
		tap(upload, R.id.photo_visibility_is_friend);
		tap(upload, R.id.btn_upload_yupoo);
		Phone.idleUntil(() -> "上传照片到又拍网完成".equals(notice(2334345)), 20000);

		User ann = new AuthAction().login("ann", "ann-pw");
		Album holiday = new AlbumAction().getList(ann.getAuthToken(), ann.getUserID()).get(0);
		assertEquals("Holiday", holiday.getTitle());
		assertEquals(2, holiday.getPhotosNum());
		for (Photo p : new AlbumAction().getPhotos(ann.getAuthToken(), holiday.getId(), 1, 10))
			assertEquals(1, new PhotoAction().getPerms(ann.getAuthToken(), p.getPhotoid()).get("view").getIsfriends());

		// a phone with none of them: no pictures, no media rows, the app never signed in
		for (File f : camera.listFiles())
			f.delete();
		Phone.app().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
		PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().clear().commit();
		AlbumsActivity empty = start(AlbumsActivity.class, new Intent(Intent.ACTION_MAIN));
		Phone.idleUntil(() -> empty.findViewById(R.id.loading_text).isShown()
				&& "没有找到相册".equals(text(empty, R.id.loading_text)), 20000);

		tap(empty, R.id.btn_album_top_edit);
		tap(empty, R.id.update_from_internet);
		SyncActivity sync = login(next(empty, LoginActivity.class), "ann", "ann-pw", SyncActivity.class);
		tap(sync, R.id.btn_sync_update);
		File synced = new File(Phone.card(), "Yupoo/Albums/Holiday");
		Phone.idleUntil(() -> synced.list() != null && synced.list().length == 2
				&& "下载完成,共下载2张照片".equals(notice(100100100)), 20000);
		assertEquals(Arrays.asList("Holiday (2)"), albumRows(start(AlbumsActivity.class, new Intent(Intent.ACTION_MAIN))));
	}
}

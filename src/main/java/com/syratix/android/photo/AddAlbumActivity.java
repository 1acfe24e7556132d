/*
 * Lets the user name a new folder under the storage album path and passes it on as an empty move
 * target. onCreate fills the title box's suggestions with the names already in that folder. Add
 * works on a background thread: it creates the folder if needed, wraps it in a LocalAlbum inside a
 * MovedPhoto with no sources and a total of zero, then starts TargetAlbumsActivity in add-to-empty
 * mode and finishes. Cancel only finishes.
 */
package com.syratix.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.mobclick.android.MobclickAgent;
import com.syratix.android.photo.pojo.LocalAlbum;
import com.syratix.android.photo.pojo.MovedPhoto;
import com.syratix.android.photo.utils.Constants;
import com.syratix.android.photo.utils.Utility;

import java.io.File;
import java.util.HashMap;

public class AddAlbumActivity extends Activity {
	private Button cancel;

	private Button add;

	private String addedTitle;

	private AutoCompleteTextView albumTitle;

	private LocalAlbum targetAlbum;

	/**
	 * Set to true in onCreate and passed to getStorageAlbumPath when the new folder's path is
	 * built.
	 */
	private boolean isInCard;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_add_album);
		isInCard = true;
		cancel = (Button) findViewById(R.id.btn_album_cancel_add);
		add = (Button) findViewById(R.id.btn_album_save);
		albumTitle = (AutoCompleteTextView) findViewById(R.id.autocomplete_title);
		String path = Utility.getStorageAlbumPath(true);
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		String[] strs = file.list();
		// Without a card to list (unmounted or read-only) there are no suggestions.
		if (strs == null) {
			strs = new String[0];
		}
		// Each existing folder name becomes a suggestion; choosing one makes Add reuse that
		// folder, since mkdirs is skipped when the folder already exists.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.c_local_file_item,strs );
		albumTitle.setAdapter(adapter);
		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}

		});
		add.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Thread thread = new Thread() {

					public void run() {
						// An empty title does nothing and shows no message.
						if (albumTitle.length() > 0) {
							addedTitle = albumTitle.getText().toString();
							//add new album in local storage
							File f = new File(Utility.getStorageAlbumPath(isInCard)+File.separator+addedTitle) ;
							
							if(!f.exists()){
								f.mkdirs();
							}
							
							targetAlbum = new LocalAlbum();
							targetAlbum.setAlbumTitle(addedTitle);
							targetAlbum.setAlbumUri(f.getAbsolutePath());
							// The value 1 sets this album apart from bare folders, which
							// AlbumsActivity lists with from 0.
							targetAlbum.setFrom(1);
							
							MovedPhoto movePhotos = new MovedPhoto();
							movePhotos.setTargetAlbum(targetAlbum );
							movePhotos.setSourceAlbums(new HashMap<>());
							movePhotos.setTotal(0);
							
							Intent intent = new Intent(AddAlbumActivity.this,
									TargetAlbumsActivity.class);
							intent.putExtra("mode", Constants.MODE_ADDTOEMPTY_ALBUM);
							intent.putExtra("tempmove", movePhotos);
							startActivity(intent);
							// Finishing drops this form from the back stack, so backing out of the
							// target screen does not return here.
							finish();
							
						}
					}

				};
				thread.start();
			}

		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}

/*
 * Shows the album list, merging albums reported by the MediaProvider with plain folders under the
 * storage album path, and switches between a browse mode (state 1) and an edit mode (state 2).
 * onStart sets the mode from the intent, applies its look, and starts a thread that builds the
 * list and hands it to a main-looper handler. That handler binds or refreshes LocalAlbumAdapter.
 * The edit button, onKeyDown and onStart each apply the same per-mode changes to the button,
 * bottom bar, setting icon, title, list margin and item listener. The update button opens
 * SyncActivity or LoginActivity depending on whether a token is stored.
 */
package com.syratix.android.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.syratix.android.photo.adapter.LocalAlbumAdapter;
import com.syratix.android.photo.pojo.LocalAlbum;
import com.syratix.android.photo.utils.ImageDBUtil;
import com.syratix.android.photo.utils.Utility;
import com.syratix.android.photo.utils.YPFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AlbumsActivity extends Activity {

	private RelativeLayout bottomLayout;

	private Button updateFromInternet;

	private String authToken;

	private TextView title;

	/**
	 * 1 is browse and 2 is edit; onStart treats any value other than 1 as edit, while the edit
	 * button turns any value other than 1 into 1.
	 */
	private int state;

	private ImageButton setting;

	private Button edit;

	private TextView loadingTextView;

	/**
	 * Filled once in onCreate with the screen's metrics and handed to each new LocalAlbumAdapter.
	 */
	private DisplayMetrics dm;

	private LocalAlbumAdapter localAlbumAdapter;

	/**
	 * Rebuilt by the loader thread on each onStart and read afterwards by its main-looper handler.
	 */
	private ArrayList<LocalAlbum> albums;

	private Handler handler = new Handler();

	private ListView albumListView;

	/**
	 * Browse-mode listener, swapped out in edit mode; it opens PhotosActivity with the album's
	 * bucket id, title and uri. The class given to the Intent constructor is replaced by setClass,
	 * so PhotosActivity is the target.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LocalAlbum selectedAlbum = (LocalAlbum) parent.getItemAtPosition(position);
			Intent intent = new Intent(AlbumsActivity.this, LocalAlbum.class);
			intent.setClass(AlbumsActivity.this, PhotosActivity.class);
			intent.putExtra("bucketid", selectedAlbum.getBucketId());
			intent.putExtra("bucketname", selectedAlbum.getAlbumTitle());
			intent.putExtra("albumUri", selectedAlbum.getAlbumUri());
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.p_albums);
		title = (TextView) findViewById(R.id.label_all_album);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottom_update);
		setting = (ImageButton) findViewById(R.id.btn_album_top_setting);
		edit = (Button) findViewById(R.id.btn_album_top_edit);
		loadingTextView = (TextView) findViewById(R.id.loading_text);
		albumListView = (ListView) findViewById(R.id.album_list_view);

		edit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (state == 1) {
					state = 2;
					edit.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue));
					edit.setText(getResources().getString(R.string.btn_finish));
					bottomLayout.setVisibility(View.VISIBLE);
					setting.setImageDrawable(getResources().getDrawable(R.drawable.addalbum));
					title.setText(getResources().getString(R.string.label_edit));
					// Raises the list's bottom by the intrinsic height of the bottom bar drawable,
					// leaving room for the bar now shown.
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) albumListView.getLayoutParams();
					params.setMargins(0, 0, 0, getApplicationContext().getResources()
							.getDrawable(R.drawable.buttom_bar).getIntrinsicHeight());
					// A listener that does nothing, so tapping a row in edit mode opens no photos.
					albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						}

					});
				} else {
					state = 1;
					edit.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_black));
					edit.setText(getResources().getString(R.string.btn_edit));
					bottomLayout.setVisibility(View.GONE);
					setting.setImageDrawable(getResources().getDrawable(R.drawable.setting));
					title.setText(getResources().getString(R.string.app_name));
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) albumListView.getLayoutParams();
					params.setMargins(0, 0, 0, 0);
					albumListView.setOnItemClickListener(itemClickListener);
				}
				// The adapter exists only once the loader has delivered albums in browse mode, so
				// it may still be null here.
				if (localAlbumAdapter != null) {
					localAlbumAdapter.notifyDataSetChanged();
					localAlbumAdapter.setState(state);
				}

			}

		});
		setting.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// In edit mode the same button shows the add-album icon and opens AddAlbumActivity
				// instead of settings.
				if (state == 1) {
					Intent intent = new Intent(AlbumsActivity.this, SettingActivity.class);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				} else {
					Intent intent = new Intent(AlbumsActivity.this, AddAlbumActivity.class);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}

			}

		});

		updateFromInternet = (Button) findViewById(R.id.update_from_internet);
		updateFromInternet.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// The default "undefine" stands for no saved token; with a token, SyncActivity
				// opens with isLogin false, otherwise the login screen opens.
				authToken = sp.getString("yupoo_auth_token", "undefine");
				if (!authToken.equals("undefine")) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("isLogin", false);
					Intent intent = new Intent(AlbumsActivity.this, SyncActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				} else {
					Intent intent = new Intent(AlbumsActivity.this, LoginActivity.class);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}

		});
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

	}

	protected void onStart() {
		super.onStart();
		// onNewIntent stores each new intent, so a state extra sent with a later launch is read
		// here the next time onStart runs; without the extra the screen opens in browse mode.
		if (getIntent().hasExtra("state")) {
			state = getIntent().getExtras().getInt("state");
		} else {
			state = 1;
		}

		if (state == 1) {
			edit.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_black));
			edit.setText(getResources().getString(R.string.btn_edit));
			bottomLayout.setVisibility(View.GONE);
			setting.setImageDrawable(getResources().getDrawable(R.drawable.setting));
			title.setText(getResources().getString(R.string.app_name));
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) albumListView.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			albumListView.setOnItemClickListener(itemClickListener);
		} else {
			edit.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_blue));
			edit.setText(getResources().getString(R.string.btn_finish));
			bottomLayout.setVisibility(View.VISIBLE);
			setting.setImageDrawable(getResources().getDrawable(R.drawable.addalbum));
			title.setText(getResources().getString(R.string.label_edit));
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) albumListView.getLayoutParams();
			params.setMargins(0, 0, 0, getApplicationContext().getResources().getDrawable(R.drawable.buttom_bar)
					.getIntrinsicHeight());
		}
		// Runs on every onStart, so an album folder created in AddAlbumActivity appears on return.
		Thread thread = new Thread() {

			public void run() {
				Looper.prepare();
				// get external albums from MediaProvider
				albums = ImageDBUtil.getExternalAlbumsWithCover(getApplicationContext());

				// get albums from sdcard
				String dir = Utility.getStorageAlbumPath(true);
				File f = new File(dir);
				if (!f.exists()) {
					f.mkdirs();
				}
				// Folders are merged by absolute path: a folder whose path equals a MediaProvider
				// album uri is skipped, and any other is added with count 0, cover id 0 and from
				// 0. For example, with Trips already known and folders Trips and New on disk, only
				// New is appended.
				File[] files = YPFile.listDirs(f);
				// When the MediaProvider query gives null, the folders are not listed either, and
				// the handler shows the no-albums text.
				if (albums != null) {
					HashMap<String, LocalAlbum> map = new HashMap<String, LocalAlbum>();
					for (int m = 0; m < albums.size(); m++) {
						map.put(albums.get(m).getAlbumUri(), albums.get(m));
					}
					if (files != null) {
						for (int n = 0; n < files.length; n++) {
							String uri = files[n].getAbsolutePath();
							if (map.get(uri) != null) {
								continue;
							} else {
								LocalAlbum lb = new LocalAlbum();
								lb.setAlbumTitle(files[n].getName());
								lb.setAlbumUri(uri);
								lb.setCount(0);
								lb.setCoverid(0);
								lb.setFrom(0);
								albums.add(lb);
							}
						}
					}
				}

				// Bound to the main looper through the activity's handler, so the adapter and
				// views are touched on the main thread.
				Handler handler1 = new Handler(handler.getLooper()) {

					@Override
					public void handleMessage(Message msg) {
						if (albums != null) {
							// Browse mode binds a fresh adapter; edit mode only refreshes an
							// adapter that already exists and binds none.
							if (state == 1) {
								localAlbumAdapter = new LocalAlbumAdapter(AlbumsActivity.this, dm, albums);
								albumListView.setAdapter(localAlbumAdapter);
								albumListView.setItemsCanFocus(true);
							} else {
								if (localAlbumAdapter != null) {
									localAlbumAdapter.notifyDataSetChanged();
									localAlbumAdapter.setState(state);
								}
							}
							// An empty merged list shows the no-albums text; otherwise the loading
							// text is hidden.
							if (albums.size() <= 0) {
								loadingTextView.setText(getResources().getString(R.string.error_noalbums));
								loadingTextView.setVisibility(View.VISIBLE);
							} else {
								loadingTextView.setVisibility(View.GONE);
							}
						} else {
							loadingTextView.setText(getResources().getString(R.string.error_noalbums));
							loadingTextView.setVisibility(View.VISIBLE);
						}
					}
				};
				handler1.sendEmptyMessage(0);
				// The result goes to the main looper; this thread's own looper has no work, so it is
				// quit and loop() returns at once, letting the thread end.
				Looper.myLooper().quit();
				Looper.loop();
			}

		};
		thread.start();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtval = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back in edit mode returns to browse mode instead of leaving.
			if (state == 2) {
				state = 1;
				edit.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_black));
				edit.setText(getResources().getString(R.string.btn_edit));
				bottomLayout.setVisibility(View.GONE);
				setting.setImageDrawable(getResources().getDrawable(R.drawable.setting));
				title.setText(getResources().getString(R.string.app_name));
				if (localAlbumAdapter != null) {
					localAlbumAdapter.notifyDataSetChanged();
					localAlbumAdapter.setState(state);
				}
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) albumListView.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				albumListView.setOnItemClickListener(itemClickListener);
			} else if (event.getRepeatCount() == 0) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setTitle(getResources().getString(R.string.label_exit_program))
						.setMessage(getResources().getString(R.string.label_exit_program_msg))
						.setPositiveButton(getResources().getString(R.string.btn_ok),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										// Confirming ends the whole process by its own pid, not
										// just this activity.
										int nPid = android.os.Process.myPid();
										android.os.Process.killProcess(nPid);
									}
								})
						.setNegativeButton(getResources().getString(R.string.btn_cancel),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								}).create();
				alertBuilder.show();
			}

			// Back is always consumed, so the default back handling never finishes the activity;
			// other keys return false.
			rtval = true;
		}
		return rtval;
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.layout.menu_main_buttom, menu);
		MenuItem menuItem = menu.findItem(R.id.menu_setting);
		// The settings menu item opens SettingActivity in either mode, unlike the top button.
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem menuItem) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), SettingActivity.class);
				startActivity(intent);
				return true;
			}
		});
		return true;
	}

	protected void onNewIntent(Intent intent) {
		// Only stores the intent; onStart reads its state extra the next time it runs.
		setIntent(intent);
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

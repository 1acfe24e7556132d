/*
 * Shows the photos of one media-store bucket in a grid and lets the user pick some in an edit
 * mode, then move them to another album, push them to an upload or social screen, or delete them.
 * onStart turns edit mode off and starts a RefreshAlbums thread, which loads the photo list and
 * hands it back to the main thread through a Handler on the main looper. The photos list, the
 * checkNum counter and the needcheck flag are shared by the click handlers, the refresh thread and
 * the delete thread. Each photo's checked flag holds its selection. onRestart clears isFirst, so
 * later refreshes update the existing adapter instead of building a new one.
 */
package com.syratix.android.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.syratix.android.photo.adapter.LocalPhotosAdapter;
import com.syratix.android.photo.pojo.LocalAlbum;
import com.syratix.android.photo.pojo.LocalPhoto;
import com.syratix.android.photo.pojo.MovedPhoto;
import com.syratix.android.photo.utils.Constants;
import com.syratix.android.photo.utils.ImageDBUtil;
import com.syratix.android.photo.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/***
 * 显示相册中的图片
 * 
 * 
 */
public class PhotosActivity extends Activity {
	private String TAG = "PHOTOS";

	private GridView gridView;
	/**
	 * Created with the activity, so its looper is the main one; worker threads borrow that looper
	 * to post grid updates back to the UI thread.
	 */
	private Handler handler = new Handler();
	private LocalPhotosAdapter localPhotosAdapter;

	private String bucketid;
	private TextView albumTitle;
	private String bucketname;
	private String albumUri;

	private Button btnBack, albumEdit;
	private RelativeLayout editBar;
	private Button addto, pushto, delete;
	/**
	 * Filled by RefreshAlbums and replaced with a copy by the delete thread; stays null until the
	 * first load finishes.
	 */
	private ArrayList<LocalPhoto> photos;
	/**
	 * True while the edit (selection) mode is on; grid taps then toggle checkboxes instead of
	 * opening a photo.
	 */
	public boolean needcheck;
	/**
	 * Number of checked photos, moved up and down by grid taps and reset to 0 whenever edit mode
	 * ends; the addto, pushto and delete buttons act only while it is above 0.
	 */
	private int checkNum;

	private DisplayMetrics screenPix;

	/**
	 * Chooses whether the next refresh creates the adapter and grid listener (true) or only
	 * updates the existing adapter (false).
	 */
	private boolean isFirst;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// A missing extra counts as true; an explicit false makes the very first refresh take the
		// update-only branch.
		if (intent.hasExtra("isFirst"))
			isFirst = intent.getBooleanExtra("isFirst", true);
		else
			isFirst = true;
		bucketid = intent.getStringExtra("bucketid");
		bucketname = intent.getStringExtra("bucketname");
		albumUri = intent.getStringExtra("albumUri");
		setContentView(R.layout.p_photos);

		gridView = (GridView) findViewById(R.id.gridView1);
		albumTitle = (TextView) findViewById(R.id.album_name);

		editBar = (RelativeLayout) findViewById(R.id.editbar);
		albumEdit = (Button) findViewById(R.id.editbutton);
		addto = (Button) findViewById(R.id.btn_addto);
		pushto = (Button) findViewById(R.id.btn_pushto);
		delete = (Button) findViewById(R.id.btn_delete);
		btnBack = (Button) findViewById(R.id.btn_photos_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In edit mode this button carries the add-photo label and opens the target-album
				// screen with this album as the target, no source albums and a total of 0; outside
				// edit mode it simply closes the screen.
				if (needcheck) {
					MovedPhoto movePhotos = new MovedPhoto();
					LocalAlbum album = new LocalAlbum();
					album.setBucketId(bucketid);
					album.setAlbumTitle(bucketname);
					album.setAlbumUri(albumUri);
					movePhotos.setTargetAlbum(album);
					HashMap<String, LocalAlbum> sourceAlbums = new HashMap<String, LocalAlbum>();
					movePhotos.setSourceAlbums(sourceAlbums);
					movePhotos.setTotal(0);
					Intent intent = new Intent(PhotosActivity.this,
							TargetAlbumsActivity.class);
					intent.putExtra("mode", Constants.MODE_ADDTOCURRENT_ALBUM);
					intent.putExtra("tempmove", movePhotos);

					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);

				} else
					finish();
			}

		});

		addto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Scans every photo for its checked flag, so the list sent matches what the grid
				// shows; this bucket is the only source album, keyed by its bucket id, and the
				// total is checkNum.
				if (checkNum > 0) {
					ArrayList<LocalPhoto> selected = new ArrayList<LocalPhoto>();
					for (int i = 0; i < photos.size(); i++) {
						LocalPhoto lp = photos.get(i);
						if (lp.isChecked())
							selected.add(lp);
					}

					MovedPhoto movePhotos = new MovedPhoto();
					LocalAlbum album = new LocalAlbum();
					album.setBucketId(bucketid);
					album.setAlbumTitle(bucketname);
					album.setAlbumUri(albumUri);
					album.setImages(selected);
					HashMap<String, LocalAlbum> sourceAlbums = new HashMap<String, LocalAlbum>();
					sourceAlbums.put(bucketid, album);
					movePhotos.setSourceAlbums(sourceAlbums);
					movePhotos.setTotal(checkNum);
					Intent intent = new Intent(PhotosActivity.this,
							TargetAlbumsActivity.class);
					intent.putExtra("mode", Constants.MODE_PHOTOTOCHOOSE_ALBUM);
					intent.putExtra("tempmove", movePhotos);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
				} else
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.error_choosephotos_first),
							Toast.LENGTH_LONG).show();

			}
		});
		pushto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkNum > 0) {
					// Shows the menu built by the context-menu listener registered on this same
					// button below.
					openContextMenu(v);
				} else
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.error_choosephotos_first),
							Toast.LENGTH_LONG).show();

			}

		});
		pushto.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View menuview,
					ContextMenuInfo menuInfo) {
				// The count is checked again here because registering this listener also lets a
				// long press open the menu, bypassing the click check above.
				if (checkNum > 0) {
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.layout.menu_pop_push, menu);
					menu.setHeaderTitle(getResources().getString(
							R.string.menu_push));
					// The selection is captured once, when the menu is built; both item listeners
					// below read this snapshot, not later changes to the checks.
					final ArrayList<LocalPhoto> selected = new ArrayList<LocalPhoto>();
					for (int i = 0; i < photos.size(); i++) {
						LocalPhoto lp = photos.get(i);
						if (lp.isChecked())
							selected.add(lp);
					}
					MenuItem yupooItem = menu
							.findItem(R.id.menu_pushtoyupoo);
					yupooItem
							.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

								@Override
								public boolean onMenuItemClick(MenuItem arg0) {
									if (selected.size() > 0) {
										Intent intent = new Intent();

										intent.putExtra("uploads", selected);
										intent.putExtra("bucketid", bucketid);
										intent.putExtra("ifrom", "album");
										intent.setClass(getApplicationContext(),
												UploadToYupooActivity.class);
										startActivity(intent);
										overridePendingTransition(
												android.R.anim.fade_in,
												android.R.anim.fade_out);
									} else
										Toast.makeText(
												getApplicationContext(),
												getResources()
														.getString(
																R.string.error_choosephotos_first),
												Toast.LENGTH_LONG).show();

									// Returning false leaves the menu item unconsumed, so normal
									// menu handling still runs after the screen is started.
									return false;
								}
							});
					MenuItem snsItem = menu
							.findItem(R.id.menu_pushtosns);
					snsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem arg0) {
							if (selected.size() > 0) {
								Intent intent = new Intent(
										getApplicationContext(),
										PushMsgSNSActivity.class);
								intent.putExtra("uploads", selected);

								startActivity(intent);
								overridePendingTransition(
										android.R.anim.fade_in,
										android.R.anim.fade_out);
							} else
								Toast.makeText(
										getApplicationContext(),
										getResources()
												.getString(
														R.string.error_choosephotos_first),
										Toast.LENGTH_LONG).show();

							return false;
						}
					});

				} else
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.error_choosephotos_first),
							Toast.LENGTH_LONG).show();
			}
		});

		// Starts with no selection; onStart resets it again each time the screen becomes visible.
		checkNum = 0;

		// 获取当前屏幕的大小,这是显示图片所需要的
		screenPix = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(screenPix);

		albumTitle.setText(bucketname);
		albumEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Entering edit mode raises the edit bar above the grid and sets the grid's bottom
				// margin to the bar drawable's intrinsic height, so the last row is not hidden
				// behind the bar.
				if (!needcheck) {
					editBar.setVisibility(View.VISIBLE);
					editBar.bringToFront();
					btnBack.setText(getResources().getString(
							R.string.btn_addphoto));
					needcheck = true;
					if (localPhotosAdapter != null) {
						localPhotosAdapter.notifyDataSetChanged();
						localPhotosAdapter.setCheckable(needcheck);
					}
					albumTitle.setText(getResources().getString(
							R.string.label_select_photos_pls));
					albumEdit.setText(getResources()
							.getString(R.string.btn_finish));
					albumEdit.setBackgroundResource(R.drawable.bg_btn_blue);

					MarginLayoutParams params = (MarginLayoutParams) gridView
							.getLayoutParams();
					params.setMargins(
							0,
							0,
							0,
							getApplicationContext()
									.getResources()
									.getDrawable(R.drawable.buttom_bar)
									.getIntrinsicHeight());
				} else {
					// Leaving edit mode clears every checked flag and the count together, so the
					// two stay in step, then hands the list back to the adapter.
					editBar.setVisibility(View.GONE);
					needcheck = false;
					btnBack.setText(getResources().getString(R.string.btn_album));
					if (photos != null) {
						for (int i = 0; i < photos.size(); i++) {
							LocalPhoto p = photos.get(i);
							p.setChecked(false);
						}
					}
					checkNum = 0;
					if (localPhotosAdapter != null) {
						localPhotosAdapter.notifyDataSetChanged();
						localPhotosAdapter.setCheckable(needcheck);
						localPhotosAdapter.setLocalImages(photos);
					}

					albumTitle.setText(bucketname);
					albumEdit.setText(getResources()
							.getString(R.string.btn_edit));
					albumEdit.setBackgroundResource(R.drawable.bg_btn_black);
					MarginLayoutParams params = (MarginLayoutParams) gridView
							.getLayoutParams();
					params.setMargins(0, 0, 0, 0);
				}

			}
		});
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkNum > 0) {
					new AlertDialog.Builder(PhotosActivity.this)
							.setTitle("提示")
							.setMessage(
									getResources().getString(
											R.string.label_delete_alert))
							.setIcon(R.drawable.icon)
							.setPositiveButton(
									getResources().getString(R.string.btn_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// The result is set before the worker starts, so the
											// caller sees RESULT_OK even if no file is removed.
											setResult(RESULT_OK);
											dialog.dismiss();
											Thread thread = new Thread() {
												public void run() {
													// This thread removes from a copy, which the grid
													// gets on the main thread below, so the grid never
													// reads a list that is being changed.
													photos = new ArrayList<LocalPhoto>(photos);
													int n = photos.size();
													if (checkNum > 0) {
														// Walks from the end because delImg removes items
														// from photos; going downward keeps the lower
														// indices valid. Example: three photos with 0 and 2
														// checked gives i=2 removed (size 2), i=1 skipped,
														// i=0 removed.
														for (int i = n - 1; i >= 0; i--) {
															LocalPhoto p = photos
																	.get(i);
															if (p.isChecked()) {
																delImg(p);
																checkNum--;
															}
														}
														// A count still above zero means it disagreed with
														// the checked flags; the mismatch is logged and the
														// count forced to 0.
														if (checkNum > 0) {
															Utility.log(TAG,
																	"checkNum wrong");
															checkNum = 0;
														}
														// When the last photo is gone, the album path itself
														// is deleted and the screen closes.
														if (photos.size() <= 0) {
															new File(albumUri)
																	.delete();
															PhotosActivity.this
																	.finish();
														}
													}
													// Bound to the main looper, so the adapter is
													// updated on the UI thread after the deletions
													// finish.
													Handler handler1 = new Handler(
															handler.getLooper()) {
														public void handleMessage(
																Message msg) {
															localPhotosAdapter
																	.setLocalImages(photos);
															localPhotosAdapter
																	.notifyDataSetChanged();
														}
													};
													handler1.sendEmptyMessage(0);
												}
											};
											thread.start();
										}
									})
							.setNegativeButton(
									getResources()
											.getString(R.string.btn_cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).show();

				} else
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.error_choosephotos_first),
							Toast.LENGTH_LONG).show();

			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Every return to the screen starts outside edit mode with a zero count and no bottom
		// margin, then reloads the photos.
		needcheck = false;
		checkNum = 0;
		editBar.setVisibility(View.GONE);
		btnBack.setText(getResources().getString(R.string.btn_album));
		albumEdit.setText(getResources().getString(R.string.btn_edit));
		albumEdit.setBackgroundResource(R.drawable.bg_btn_black);
		albumTitle.setText(bucketname);
		MarginLayoutParams params = (MarginLayoutParams) gridView
				.getLayoutParams();
		params.setMargins(0, 0, 0, 0);
		RefreshAlbums refreshAlbum = new RefreshAlbums(isFirst);
		refreshAlbum.start();

	}

	/**
	 * Deletes the image file, then the media-store row whose _id matches, then its thumbnail rows
	 * by IMAGE_ID, and finally drops the photo from photos. If any step throws, the error is
	 * printed and the photo stays in the list, while the caller still lowers checkNum.
	 */
	private void delImg(LocalPhoto photo) {
		ContentResolver mResolver = getContentResolver();
		try {

			// 删除文件
			Utility.log(TAG, "photo.getImageUri()" + photo.getImageUri());
			new File(photo.getImageUri()).delete();
			mResolver.delete(Media.EXTERNAL_CONTENT_URI, "_id="
					+ photo.getId(), null);
			mResolver.delete(
					MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
					MediaStore.Images.Thumbnails.IMAGE_ID + "="
							+ photo.getId(), null);
			photos.remove(photo);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/***
	 * 加载相册缓存线程
	 * 
	 */
	private class RefreshAlbums extends Thread {
		/**
		 * Copied at construction, so a later change to the activity's isFirst does not affect a
		 * refresh already running.
		 */
		private boolean isFirst;

		public RefreshAlbums(boolean isFirst) {
			this.isFirst = isFirst;
		}

		public void run() {
			// Runs off the main thread; the result may be null, and every returned photo starts
			// unchecked.
			photos = ImageDBUtil.getExternalPhotos(getApplicationContext(),
					bucketid);
			if (photos != null) {
				for (int i = 0; i < photos.size(); i++) {
					LocalPhoto p = photos.get(i);
					p.setChecked(false);
				}

			}

			Handler handler1 = new Handler(handler.getLooper()) {
				public void handleMessage(Message msg) {
					// The first load builds the adapter with the screen width and the current mode
					// and installs the tap listener; later loads only refresh the adapter that
					// already exists.
					if (isFirst) {
						if (photos != null) {
							localPhotosAdapter = new LocalPhotosAdapter(
									getApplicationContext(), photos,
									screenPix.widthPixels, needcheck);
							gridView.setAdapter(localPhotosAdapter);
							gridView.setOnItemClickListener(new OnItemClickListener() {
								public void onItemClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									// 图片显示
									if (needcheck) {
										// Toggles the row's checkbox, copies its state onto the
										// photo and moves checkNum up or down by one to match.
										CheckBox checkBox = (CheckBox) view
												.findViewById(R.id.image_item_checkbox);
										checkBox.toggle();
										((LocalPhoto) parent
												.getAdapter().getItem(position))
												.setChecked(checkBox
														.isChecked());
										if (checkBox.isChecked())
											checkNum++;
										else
											checkNum--;
									} else {
										// Outside edit mode a tap opens the flipper screen on this
										// photo, identified by bucket id and photo id.
										Intent mIntent = new Intent();
										mIntent.putExtra("bucketid", bucketid);
										mIntent.putExtra("photoid",
												photos.get(position).getId());
										mIntent.setClass(PhotosActivity.this,
												PhotoFrameFlipperActivity.class);
										startActivity(mIntent);
										overridePendingTransition(
												android.R.anim.fade_in,
												android.R.anim.fade_out);
									}
								}
							});

						}
					} else {
						if (localPhotosAdapter != null) {
							localPhotosAdapter.notifyDataSetChanged();
							localPhotosAdapter.setCheckable(needcheck);
							localPhotosAdapter.setLocalImages(photos);
						}
					}

				}
			};
			handler1.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onRestart runs before onStart when the user comes back to a stopped screen, so that
		// refresh reuses the current adapter.
		isFirst = false;

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In edit mode, Back only leaves edit mode, with the same resets as the Finish button, and
		// consumes the key; otherwise the default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && needcheck) {
			needcheck = false;
			editBar.setVisibility(View.GONE);
			btnBack.setText(getResources().getString(R.string.btn_album));
			if (photos != null) {
				for (int i = 0; i < photos.size(); i++) {
					LocalPhoto p = photos.get(i);
					p.setChecked(false);
				}
			}
			checkNum = 0;
			if (localPhotosAdapter != null) {
				localPhotosAdapter.notifyDataSetChanged();
				localPhotosAdapter.setCheckable(needcheck);
				localPhotosAdapter.setLocalImages(photos);
			}
			albumTitle.setText(bucketname);
			albumEdit.setText(getResources().getString(R.string.btn_edit));
			albumEdit.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_btn_black));
			MarginLayoutParams params = (MarginLayoutParams) gridView
					.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the resume to MobclickAgent; onPause reports the matching pause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}

/*
 * Shows the photos of one album in a grid with checkboxes and returns one chosen photo to the
 * caller. onStart reads the bucket id, name and URI from the current intent, resets the checked
 * count and starts RefreshAlbums. RefreshAlbums loads the bucket's photos off the UI thread, then
 * on the main looper installs LocalPhotosAdapter and the tap handler. checkNum is kept in step
 * with the photos' checked flags by taps, select-all and invert. Finish uses it to decide whether
 * to return a result.
 */
package com.syratix.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.syratix.android.photo.adapter.LocalPhotosAdapter;
import com.syratix.android.photo.pojo.LocalPhoto;
import com.syratix.android.photo.utils.ImageDBUtil;

import java.util.ArrayList;

/**
 * Add Photos From local Album
 */
public class SelectPhotosActivity extends Activity {

	private ArrayList<LocalPhoto> photos;
	private GridView gridView;
	private LocalPhotosAdapter localPhotosAdapter;
	DisplayMetrics screenPix;
	private TextView albumTitle;

	private Button btnFinish;
	private Button selectAll;
	private Button reSelect;
	private TextView loadingView;
	/**
	 * Count of checked photos. Each handler that changes a checked flag also updates this count,
	 * and Finish reads only the count.
	 */
	private int checkNum;
	private int totalNum;
	private String bucketName;
	private String bucketid;
	private String albumUri;

	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_out_select_photos);
		gridView = (GridView) findViewById(R.id.gridview);
		albumTitle = (TextView) findViewById(R.id.label_all_photos);
		btnFinish = (Button) findViewById(R.id.btn_photos_top_finish);
		selectAll = (Button) findViewById(R.id.selectall);
		reSelect = (Button) findViewById(R.id.reselectall);
		loadingView = (TextView)findViewById(R.id.select_loading_view);
		ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) gridView
				.getLayoutParams();
		// The bottom margin equals the intrinsic height of the buttom_bar drawable, which keeps
		// the grid's last row above the bottom bar.
		margin.setMargins(0, 0, 0, getApplicationContext().getResources()
				.getDrawable(R.drawable.buttom_bar).getIntrinsicHeight());
		Button btnBack = (Button) findViewById(R.id.btn_local_photo_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		screenPix = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(screenPix);
		
		btnFinish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A positive count is taken to mean some photo is checked. The loop returns the
				// first checked photo in list order, so with several checked, only the earliest is
				// used.
				if (checkNum > 0) {
					// the first checked photo is the one returned
					LocalPhoto photo = null;
					for (LocalPhoto checked : photos) {
						if (checked.isChecked()) {
							photo = checked;
							break;
						}
					}
					Uri photoUri = Uri.parse(photo.getImageUri());
					Intent intentData = getIntent();

					String action = intentData.getAction();
					Log.d("Photos",String.valueOf(action));
					// The result carries the action of this activity's intent, with the photo URI
					// as its data.
					Intent intent = new Intent(action, photoUri);
					setResult(RESULT_OK, intent);
					finish();
				}  else {
					Toast.makeText(getApplicationContext(), SelectPhotosActivity.this.getResources().getString(R.string.error_choosephotos_first), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		selectAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (photos != null) {
					int photosSize = photos.size();
					int checkedCount = 0;
					// Every photo is marked checked and the count becomes the list size: 12 photos
					// give checkNum 12.
					for(int i=0; i<photosSize; i++) {
						LocalPhoto photo = photos.get(i);
						photo.setChecked(true);
						checkedCount++;
					}
					checkNum = checkedCount;
					
					if (null !=localPhotosAdapter) {
						localPhotosAdapter.notifyDataSetChanged();
						localPhotosAdapter.setLocalImages(photos);
					}
				}
				
			}
		});
		
		reSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (photos != null) {
					int photosSize = photos.size();
					int checkedCount = 0;
					for(int i=0; i<photosSize; i++) {
						LocalPhoto photo = photos.get(i);
						// Each flag is flipped and the count rebuilt from scratch: 3 of 10 checked
						// becomes 7.
						photo.setChecked(!photo.isChecked());
						if (photo.isChecked()) {
							checkedCount++;
						}
					}
					checkNum = checkedCount;
					if (null !=localPhotosAdapter) {
						localPhotosAdapter.notifyDataSetChanged();
						localPhotosAdapter.setLocalImages(photos);
					}
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reset on each start because RefreshAlbums reloads the list and installs a new adapter.
		checkNum = 0;
		Intent intent = getIntent();
		// Extras come from getIntent, which onNewIntent keeps up to date.
		bucketid = intent.getStringExtra("bucketid");
		bucketName = intent
				.getStringExtra("bucketName");
		albumUri = intent.getStringExtra("albumUri");
		loadingView.setVisibility(View.GONE);
		
		albumTitle.setText(bucketName);
		RefreshAlbums refreshAlbum = new RefreshAlbums(true);

		refreshAlbum.start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only stores the intent. The next onStart reads the new bucket from it and reloads the
		// grid.
		setIntent(intent);
	}

	private class RefreshAlbums extends Thread {

		private boolean isFirst;

		public RefreshAlbums(boolean isFirst) {
			this.isFirst = isFirst;

		}

		public void run() {
			// The photo query runs on this worker thread. Views are only touched inside the
			// handler below, which runs on the main looper.
			photos = ImageDBUtil.getExternalPhotos(SelectPhotosActivity.this.getApplicationContext(),
					bucketid);
			final Handler uiHandler = new Handler(handler.getLooper()) {

				public void handleMessage(Message msg) {

					if (photos != null) {
						localPhotosAdapter = new LocalPhotosAdapter(getApplicationContext(), photos, screenPix.widthPixels, true);
						gridView.setAdapter(localPhotosAdapter);
						gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(
									AdapterView<?> adapterView, View view,
									int position, long id) {
								CheckBox checkBox = (CheckBox) view
										.findViewById(R.id.image_item_checkbox);
								// Toggles the checkbox in the tapped cell and copies its state
								// onto the LocalPhoto, so the list and the grid agree. The count
								// then moves by exactly one.
								checkBox.toggle();
								((LocalPhoto) adapterView.getAdapter()
										.getItem(position))
										.setChecked(checkBox.isChecked());

								if (checkBox.isChecked()) {
									checkNum++;
								} else {
									checkNum--;
								}

							}
						});
					} else {
						// A null photo list leaves the grid empty and shows error_noalbums in the
						// loading view.
						loadingView.setVisibility(View.VISIBLE);
						loadingView.setText(SelectPhotosActivity.this.getResources()
								.getString(R.string.error_noalbums));
					}
				}
			};
			uiHandler.sendEmptyMessage(0);
		}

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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}

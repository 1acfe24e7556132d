/*
 * Shows the photos of one media bucket in a grid so the user can tick which ones to move. It keeps
 * a count of ticked photos in this bucket and a running total across albums, both carried in a
 * MovedPhoto passed between screens by intent. onStart reads the bucket, mode and MovedPhoto from
 * the intent and starts RefreshAlbums, which loads photos off the UI thread and then posts back to
 * the main looper to restore earlier ticks, show the counts and attach the grid adapter. Back
 * returns to TargetAlbumsActivity with the updated MovedPhoto. Finish runs Utility.moveFiles on a
 * worker thread and then closes the screen.
 */
package com.syratix.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.syratix.android.photo.adapter.LocalPhotosAdapter;
import com.syratix.android.photo.pojo.LocalAlbum;
import com.syratix.android.photo.pojo.LocalPhoto;
import com.syratix.android.photo.pojo.MovedPhoto;
import com.syratix.android.photo.utils.Constants;
import com.syratix.android.photo.utils.ImageDBUtil;
import com.syratix.android.photo.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 显示本地相册图片选择
 *
 */
public class TargetPhotosActivity extends Activity {

	/** 选择的相片 */
	private LocalPhotosAdapter localPhotosAdapter;
	/** 相库列表 */
	private GridView gridView;
	private ArrayList<LocalPhoto> photos;
	private TextView albumTitle;
	private Button btnFinish;
	private Button selectAll;
	private Button reSelect;
	private TextView loadingText;
	private TextView selectinfo;
	/**
	 * checkNum counts ticked photos in this bucket only; totalNum counts ticked photos across all
	 * source albums and is seeded from the MovedPhoto total.
	 */
	private int checkNum;
	private int totalNum;
	/**
	 * Read from the intent in onCreate (true when the extra is absent) and cleared in onRestart.
	 */
	private boolean isFirst;

	private String bucketid;
	private String bucketName;
	private String albumUri;
	private LocalAlbum needToAddAlbum;
	private MovedPhoto tempMoveOBJ;
	/**
	 * Picks between collecting source photos (any value other than MODE_PHOTOTOCHOOSE_ALBUM) and
	 * choosing this bucket as the move target.
	 */
	private int mode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_select_photos);
		if(getIntent().hasExtra("isFirst")){
			isFirst = getIntent().getBooleanExtra("isFirst", true);
		}else{
			isFirst = true;
		}
		gridView = (GridView) this.findViewById(R.id.gridview);
		needToAddAlbum = new LocalAlbum();
		selectinfo = (TextView) this.findViewById(R.id.info);
		albumTitle = (TextView) this.findViewById(R.id.label_all_photos);
		btnFinish = (Button) this.findViewById(R.id.btn_photos_top_finish);
		selectAll = (Button) this.findViewById(R.id.selectall);
		reSelect = (Button) this.findViewById(R.id.reselectall);
		loadingText = (TextView) this.findViewById(R.id.select_loading_view);
		Button btnBack = (Button) this.findViewById(R.id.btn_local_photo_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// In source-collecting mode, this bucket's entry in the source map is replaced
				// with only the photos ticked now, so the albums screen sees the current selection
				// and total.
				if(Constants.MODE_PHOTOTOCHOOSE_ALBUM != mode){
					needToAddAlbum = getAddedAlbum();
					HashMap<String, LocalAlbum> albums = tempMoveOBJ.getSourceAlbums();
					albums.remove(bucketid);
					albums.put(bucketid, needToAddAlbum);
					tempMoveOBJ.setSourceAlbums(albums);
					tempMoveOBJ.setTotal(totalNum);
					Intent intent = new Intent(TargetPhotosActivity.this, TargetAlbumsActivity.class);
					intent.putExtra("tempmove", tempMoveOBJ);
					intent.putExtra("mode", mode);
					startActivity(intent);
					finish();
				}else{
					Intent intent = new Intent(TargetPhotosActivity.this, TargetAlbumsActivity.class);
					intent.putExtra("tempmove", tempMoveOBJ);
					intent.putExtra("mode", mode);
					startActivity(intent);
					finish();
				}
			}
		});
		// The screen width is handed to the adapter later to size the grid cells.
		screenPix = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().
        getMetrics(screenPix);
        
		btnFinish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingText.setVisibility(View.VISIBLE);
				loadingText.bringToFront();
				loadingText.setText(getResources().getString(R.string.label_move_photo_title));
				// The move runs on a worker thread so file work does not block the UI; the loading
				// text stays visible until it ends.
				Thread thread = new Thread() {
					
					@Override
					public void run() {
				if(Constants.MODE_PHOTOTOCHOOSE_ALBUM != mode){
					needToAddAlbum = getAddedAlbum();
					HashMap<String, LocalAlbum> albums = tempMoveOBJ.getSourceAlbums();
					albums.remove(bucketid);
					albums.put(bucketid, needToAddAlbum);
					tempMoveOBJ.setSourceAlbums(albums);
					tempMoveOBJ.setTotal(totalNum);
				}else{
					// In album-choosing mode this bucket becomes the destination instead of a
					// source.
					LocalAlbum targetAlbum = new LocalAlbum();
					targetAlbum.setBucketId(bucketid);
					targetAlbum.setAlbumTitle(bucketName);
					targetAlbum.setAlbumUri(albumUri);
					tempMoveOBJ.setTargetAlbum(targetAlbum);
				}
				// Built on the worker thread, so it is bound to the main looper taken from the
				// activity's handler; hiding the text and finishing then happen on the UI thread.
				Handler handler1 = new Handler(handler.getLooper()){

					@Override
					public void handleMessage(Message msg) {
						loadingText.setVisibility(View.GONE);
						finish();
					}
				};
				// Files are moved only when both sources and a target exist, but the screen closes
				// either way.
				if(tempMoveOBJ != null && tempMoveOBJ.getSourceAlbums() != null
							&& tempMoveOBJ.getTargetAlbum() != null){
						Utility.moveFiles(getApplicationContext(),tempMoveOBJ, mode);
				}
				handler1.sendEmptyMessage(0);
					}
				};
				thread.start();
			}

		});
		selectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (photos != null) {
					int n = photos.size();
					for (int i = 0; i < n; i++) {
						LocalPhoto p = photos.get(i);
						p.setChecked(true);
					}
					// The total moves by the change in this bucket's count: with a total of 10, 3
					// ticked here and 8 photos, it becomes 10 - 3 + 8 = 15.
					totalNum = totalNum - checkNum + n;
					checkNum = n;
					if(Constants.MODE_PHOTOTOCHOOSE_ALBUM != mode){
						String countPhoto = getResources()
								.getString(R.string.label_select_count_photos_in_album);
						countPhoto = String.format(countPhoto,
								checkNum + "",totalNum + "",
								tempMoveOBJ.getTargetAlbum().getAlbumTitle());
						selectinfo.setText(countPhoto);
					}else{
						// In album-choosing mode only the carried total is shown, not the live
						// counts.
						String countPhoto = getResources().getString(R.string.label_select_count_photos_in_no_album);
						countPhoto = String.format(countPhoto, tempMoveOBJ.getTotal()+"");
						selectinfo.setText(countPhoto);
					}
					if(localPhotosAdapter != null){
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
					int n = photos.size();
					int tempNum = 0;
					for (int i = 0; i < n; i++) {
						LocalPhoto p = photos.get(i);
						// Every tick is inverted and the new ticks are counted: 8 photos with 3
						// ticked gives 5 ticked, and a total of 10 becomes 10 - 3 + 5 = 12.
						p.setChecked(!p.isChecked());
						if(p.isChecked()){
							tempNum++;
						}
					}
					totalNum = totalNum - checkNum + tempNum;
					checkNum = tempNum;
					if(Constants.MODE_PHOTOTOCHOOSE_ALBUM != mode){
						String countPhoto = getResources()
								.getString(R.string.label_select_count_photos_in_album);
							countPhoto = String.format(countPhoto,
									checkNum + "", totalNum + "",tempMoveOBJ.getTargetAlbum().getAlbumTitle());
						selectinfo.setText(countPhoto);
					}else{
						String countPhoto = getResources().getString(R.string.label_select_count_photos_in_no_album);
						countPhoto = String.format(countPhoto, tempMoveOBJ.getTotal()+"");
						selectinfo.setText(countPhoto);
					}
					if(localPhotosAdapter != null){
						localPhotosAdapter.notifyDataSetChanged();
						localPhotosAdapter.setLocalImages(photos);
					}
				}
				
			}
		});
	}
	DisplayMetrics screenPix;
	private Handler handler = new Handler();

	@Override
	protected void onStart() {
		super.onStart();
		// Reset because the restore loop in RefreshAlbums adds to it on each start.
		checkNum = 0;
		Intent intent = getIntent();
		// Extras are read here rather than in onCreate so that an intent delivered through
		// onNewIntent is picked up.
		mode = intent.getIntExtra("mode", Constants.MODE_ADDTOEMPTY_ALBUM);
		bucketid = intent.getStringExtra("bucketid");
		bucketName = intent.getStringExtra("bucketName");
		albumUri = intent.getStringExtra("albumUri");
		tempMoveOBJ = (MovedPhoto) intent.getSerializableExtra("tempmove");
		loadingText.setVisibility(View.GONE);
		albumTitle.setText(bucketName);
		RefreshAlbums refreshAlbum = new RefreshAlbums(isFirst);
        refreshAlbum.start();
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only replaces the stored intent; the next onStart reads its extras and reloads.
		setIntent(intent);
	}

	/**
	 * Builds an album for this bucket holding only the ticked photos, with an empty list when no
	 * photos have loaded yet.
	 */
	private LocalAlbum getAddedAlbum(){
		LocalAlbum album = new LocalAlbum();
		ArrayList<LocalPhoto> checkedPhotos = new ArrayList<LocalPhoto>();
		if(photos != null){
			for(int i = 0; i < photos.size() ; i++){
				LocalPhoto p = photos.get(i);
				if(p.isChecked()){
					checkedPhotos.add(p);
				}
			}
		}
		album.setBucketId(bucketid);
		album.setAlbumTitle(bucketName);
		album.setAlbumUri(albumUri);
		album.setImages(checkedPhotos);
		return album;
	}
	/**
	 * 刷新相册
	 */
	private class RefreshAlbums extends Thread {

		private boolean isFirst;
		
		public RefreshAlbums(boolean isFirst) {
			this.isFirst = isFirst;
		}
		@Override
        public void run() {
			// Queried on this background thread; a null result leads to the no-albums message.
			photos = ImageDBUtil.getExternalPhotos(getApplicationContext(),bucketid);
			// Bound to the main looper so that every view change below runs on the UI thread.
			Handler handler = new Handler(TargetPhotosActivity.this.handler.getLooper()){

				@Override
				public void handleMessage(Message msg) {
					if (photos != null) {
						if(tempMoveOBJ != null){
							HashMap<String, LocalAlbum> localAlbums = tempMoveOBJ.getSourceAlbums();
							LocalAlbum sourceAlbum = localAlbums.get(String.valueOf(bucketid));
							if(sourceAlbum != null){
								ArrayList<LocalPhoto> images = sourceAlbum.getImages();
								if( images!= null && photos != null){
									// Restores earlier ticks by matching each previously chosen
									// photo's id against the freshly loaded list and raising
									// checkNum once per match.
									for(int n = 0; n < images.size();n++){
										LocalPhoto p = images.get(n);
										for( int m = 0; m < photos.size(); m++){
											if(p.getId().equals(photos.get(m).getId())){
												photos.get(m).setChecked(true);
												checkNum++;
											}
										}
									}
								}
							}
							// The total is taken from the carried value, not summed from the ticks
							// restored here.
							totalNum = tempMoveOBJ.getTotal();
							if(Constants.MODE_PHOTOTOCHOOSE_ALBUM != mode){
								String countPhoto = getResources().getString(R.string.label_select_count_photos_in_album);
								countPhoto = String.format(countPhoto, checkNum + "",totalNum + "", tempMoveOBJ.getTargetAlbum().getAlbumTitle());
								selectinfo.setText(countPhoto);
							}else{
								String countPhoto = getResources().getString(R.string.label_select_count_photos_in_no_album);
								countPhoto = String.format(countPhoto, tempMoveOBJ.getTotal()+"");
								selectinfo.setText(countPhoto);
							}
						}
						if (photos != null) {
							localPhotosAdapter = new LocalPhotosAdapter(
									getApplicationContext(), photos, screenPix.widthPixels, true);
							gridView.setAdapter(localPhotosAdapter);
							gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
						            @Override
						            public void onItemClick(AdapterView<?> parent,
						                    View view, int position, long id) {
						            	// Toggles the cell's checkbox and copies its state into
						            	// the LocalPhoto, then moves both counters by one so that
						            	// they stay in step with the model.
						            	CheckBox checkBox = (CheckBox) view.findViewById(R.id.image_item_checkbox);
						    				checkBox.toggle();
						    				((LocalPhoto) parent.getAdapter().getItem(position)).setChecked(checkBox.isChecked());
						    				if (checkBox.isChecked()) {
						    					checkNum ++;
						    					totalNum ++;
						    					if(Constants.MODE_PHOTOTOCHOOSE_ALBUM != mode){
						    						String countPhoto = getResources().getString(R.string.label_select_count_photos_in_album);
						    						countPhoto = String.format(countPhoto, checkNum + "",totalNum + "", tempMoveOBJ.getTargetAlbum().getAlbumTitle());
						    						selectinfo.setText(countPhoto);
						    					}else{
						    						String countPhoto = getResources().getString(R.string.label_select_count_photos_in_no_album);
						    						countPhoto = String.format(countPhoto, tempMoveOBJ.getTotal()+"");
						    						selectinfo.setText(countPhoto);
						    					}
						    				} else {
						    					checkNum --;
						    					totalNum --;
						    					if(Constants.MODE_PHOTOTOCHOOSE_ALBUM != mode){
						    						String countPhoto = getResources().getString(R.string.label_select_count_photos_in_album);
						    						countPhoto = String.format(countPhoto, checkNum + "",totalNum + "", tempMoveOBJ.getTargetAlbum().getAlbumTitle());
						    						selectinfo.setText(countPhoto);
						    					}else{
						    						String countPhoto = getResources().getString(R.string.label_select_count_photos_in_no_album);
						    						countPhoto = String.format(countPhoto, tempMoveOBJ.getTotal()+"");
						    						selectinfo.setText(countPhoto);
						    					}
						    				}
						
						            }
						
						        });
						}
					} else {
						// No photos could be loaded, so the loading view is reused to show the
						// error.
						loadingText.setVisibility(View.VISIBLE);
						loadingText.setText(getResources().getString(R.string.error_noalbums));
					}
				}
			};
			handler.sendEmptyMessage(0);
		}
	}
	
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Cleared when the activity returns from being stopped.
    	isFirst = false;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Session tracking for the analytics library, paired with the call in onPause.
    	MobclickAgent.onResume(this); 
    }
    
  	@Override
  	public void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
  	}
}

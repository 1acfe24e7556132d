/*
 * Full-screen viewer that pages through the photos of one MediaStore bucket, using three
 * ImageViews inside a ViewFlipper that take turns as the user flings. onCreate finds the bucket
 * and photo list, either from the file path of a VIEW intent or from the "bucketid" and "photoid"
 * extras, and wires the buttons on the top and bottom bars. onStart finds the opened photo's index
 * and shows it through BitmapDisplayer, which puts up a thumbnail at once and later swaps in a
 * screen-sized decode made on a background thread. currentIndex is shared by gestures, deletion
 * and the lifecycle callbacks, and is saved to the "currentIndex" preference in onPause, onStart
 * and quit. A double tap switches between the fit-to-screen matrix from resetImage and a 1.5x
 * zoom; touches the gesture detector does not consume go to the inherited onImageTouch.
 */
package com.syratix.android.photo;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.syratix.android.photo.pojo.LocalAlbum;
import com.syratix.android.photo.pojo.LocalPhoto;
import com.syratix.android.photo.pojo.MovedPhoto;
import com.syratix.android.photo.utils.Constants;
import com.syratix.android.photo.utils.ImageDBUtil;
import com.syratix.android.photo.utils.Utility;
import com.syratix.android.photo.widget.YPTouchActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class PhotoFrameFlipperActivity extends YPTouchActivity {

	private static final String TAG ="FlipperActivity";
	private ViewFlipper viewFlipper;
	
	/**
	 * Both are set in onStart from the default display. They are the target size for
	 * Utility.decodeFile, and the width sets the fling threshold.
	 */
	private int screenWidth;
	private int screenHeight;
	private Handler handler = new Handler();

	/**
	 * Status codes for BitmapDisplayer: TORIGHT makes it call showNext, TOLEFT calls showPrevious,
	 * and INIT only shows the image without flipping.
	 */
	private static final int INIT = 0;
	private static final int TOLEFT = 1;
	private static final int TORIGHT = 2;
	
	/**
	 * onCreate loads these from the opposite-named resources: slideLeftIn holds slide_right_in,
	 * slideRightIn holds slide_left_in, and the same for the out pair.
	 */
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	/**
	 * Takes the values 0, 1 and 2, which select the ImageView zero, one or two. Flings advance it
	 * in the same direction as the showNext and showPrevious calls.
	 */
	private int currentView = 0;
	/**
	 * Position in photos. maxIndex is photos.size() - 1, recomputed in onStart and lowered by one
	 * on each deletion, so it is -1 once the list is empty.
	 */
	private int currentIndex = 0;
	private int maxIndex = 0;
	
	/**
	 * Set by resetImage to its fit scale and handed to the base class through getMinZoomScale.
	 */
	private float mMinZoomScale = 1.0f;

	private RelativeLayout titleBar;
	private Button btnBack;
	private RelativeLayout imageBar;
	private Button btnPush;
	private Button btnDel;
	private Button btnAddto;
	private TextView imageTitle;
	
	private String photoid;
	private String bucketid;
	/**
	 * The photo currently shown; add-to, push and delete all act on it.
	 */
	private LocalPhoto localPhoto;
	private ArrayList<LocalPhoto> photos;

	class MyGestureDetector extends SimpleOnGestureListener {
		private int i = 0;

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// The bars are looked up again only if the fields are null. Both are toggled based on
			// the bottom bar's visibility, so they always show or hide together.
			if (imageBar == null){
				imageBar = (RelativeLayout) findViewById(R.id.bottom_bar);
			}
			
			if (titleBar == null){
				titleBar = (RelativeLayout) findViewById(R.id.frame_top_menu);
			}
			
			
			if (imageBar.getVisibility() == View.GONE) {
				imageBar.setVisibility(View.VISIBLE);
				titleBar.setVisibility(View.VISIBLE);
			}
			else {
				imageBar.setVisibility(View.GONE);
				titleBar.setVisibility(View.GONE);
			}
			return super.onSingleTapUp(e);
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Starts from view zero; the switch then picks the view that matches currentView.
			ImageView imageView = (ImageView) findViewById(R.id.zero);
			switch (currentView) {
			case 0:
				imageView = (ImageView) findViewById(R.id.zero);
				break;
			case 1:
				imageView = (ImageView) findViewById(R.id.one);
				break;
			case 2:
				imageView = (ImageView) findViewById(R.id.two);
				break;
			}
			
			// doubleResizeImage sets isResized to true and resetImage sets it to false, so
			// repeated double taps alternate between zoomed and fitted.
			if (isResized)
				resetImage(imageView, imageView.getDrawable());
			else 
				doubleResizeImage(imageView, imageView.getDrawable());
			
			return true;
		}
		

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// right to left
				if (e1.getX() - e2.getX() > screenWidth / 3) {
					viewFlipper.setInAnimation(slideLeftIn);
					viewFlipper.setOutAnimation(slideRightOut);
					// Wraps around, so flinging past the last photo returns to index 0.
					if (currentIndex == maxIndex)
						currentIndex = 0;
					else
						currentIndex++;
					int sourceId;
					// The next view in the rotation receives the new photo, e.g. currentView 2
					// becomes 0 and R.id.zero is loaded.
					if (currentView == 0) {
						currentView = 1;
						sourceId = R.id.one;
					}
					else if (currentView == 1) {
						currentView = 2;
						sourceId = R.id.two;
					}
					else {
						currentView = 0;
						sourceId = R.id.zero;
					}
					// The flipper moves with showNext only after the full-size decode finishes, so
					// the thumbnail fills the incoming view first.
					BitmapDisplayer bd = new BitmapDisplayer(currentIndex, sourceId, TORIGHT);
					PhotoFrameFlipperActivity.this.runOnUiThread(bd);
					Utility.log("ImageViewFlipper", "Current View: " + currentView);
					// localPhoto and the title change right away, before the full image arrives.
					localPhoto = photos.get(currentIndex);
					imageTitle.setText(localPhoto.getImageTitle());
					return true;
				}
				// left to right
				else if (e2.getX() - e1.getX() > screenWidth / 3) {
					viewFlipper.setInAnimation(slideRightIn);
					viewFlipper.setOutAnimation(slideLeftOut);
					// Wraps backward, e.g. with 5 photos index 0 becomes 4.
					if (currentIndex == 0)
						currentIndex = maxIndex;
					else
						currentIndex--;
					int sourceId;
					// Rotates in reverse, 0 to 2 to 1 to 0, to match showPrevious.
					if (currentView == 0) {
						currentView = 2;
						sourceId = R.id.two;
					}
					else if (currentView == 2) {
						currentView = 1;
						sourceId = R.id.one;
					}
					else {
						currentView = 0;
						sourceId = R.id.zero;
					}
					BitmapDisplayer bd = new BitmapDisplayer(currentIndex, sourceId, TOLEFT);
					PhotoFrameFlipperActivity.this.runOnUiThread(bd);
					System.gc();
					Utility.log("ImageViewFlipper", "Current View: " + currentView);
					localPhoto = photos.get(currentIndex);
					imageTitle.setText(localPhoto.getImageTitle());
					return true;
				}
			}
			catch (Exception e) {
				// Any exception is printed and the fling is reported as unhandled, the same as a
				// swipe below the threshold.
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * onTouchEvent passes every activity touch through this detector, with MyGestureDetector as
	 * its listener.
	 */
	private GestureDetector gestureDetector;
	OnTouchListener gestureListener;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.p_photo_frame_flipper);
		
		Intent it = getIntent();
		String action = it.getAction();

		titleBar = (RelativeLayout) findViewById(R.id.frame_top_menu);
		// Draws the top bar above the flipper, which fills the screen.
		titleBar.bringToFront();
		
		btnBack = (Button) findViewById(R.id.btn_frame_top_back);
		btnBack.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}

		});
		
		imageTitle = (TextView) findViewById(R.id.imagetitle);
		imageBar = (RelativeLayout) findViewById(R.id.bottom_bar);
		btnDel = (Button) findViewById(R.id.btn_frame_del);
		btnAddto = (Button) findViewById(R.id.btn_frame_addto);
		btnPush = (Button) findViewById(R.id.btn_frame_push);
		viewFlipper = (ViewFlipper) findViewById(R.id.flipper);

		// Each field takes the opposite-named resource, so a right-to-left fling plays
		// slide_right_in on the incoming view.
		slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

		// For a VIEW intent, the bucket comes from the opened file. A file unknown to MediaStore
		// is inserted and a media scan is requested before the lookup is retried; if it is still
		// unknown, photos stays null and the activity quits.
		if (action != null && action.equals("android.intent.action.VIEW")) {
			Uri uri = it.getData();
			localPhoto = ImageDBUtil.getExternalPhotoByUri(getApplicationContext(), uri.getPath());
			if (localPhoto!=null) {
				bucketid = localPhoto.getBucketId();
				photos = ImageDBUtil.getExternalPhotos(getApplicationContext(), localPhoto.getBucketId());
				
			}
			else {
				try {
					MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(),
							uri.getPath(), uri.getLastPathSegment(), "");
				} catch (FileNotFoundException e) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_tryagain),	Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
				getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
				localPhoto = ImageDBUtil.getExternalPhotoByUri(getApplicationContext(), uri.getPath());
				if (localPhoto != null) {
					bucketid = localPhoto.getBucketId();
					photos = ImageDBUtil.getExternalPhotos(getApplicationContext(), localPhoto.getBucketId());
				}
			}
		}
		else {
			// The photo is looked up by id separately from the list. If it is missing, localPhoto
			// is null, onStart's search matches nothing, and the stored index is used.
			bucketid = it.getStringExtra("bucketid");
			photoid = it.getStringExtra("photoid");
			photos = ImageDBUtil.getExternalPhotos(getApplicationContext(), bucketid);
			localPhoto = ImageDBUtil.getExternalPhoto(getApplicationContext(),	photoid);
			
		}
		if (photos == null) {
			// quit only calls finish, so the listener setup below still runs.
			quit();
		}
		
		
		btnAddto.setOnClickListener(new OnClickListener() {

			public void onClick(View arg) {
				// Describes a move of just the current photo: a single source album keyed by its
				// bucket id, holding one image, with a total of 1.
				MovedPhoto movePhotos = new MovedPhoto();
				LocalAlbum album = new LocalAlbum();
				album.setBucketId(localPhoto.getBucketId());
				album.setAlbumTitle(localPhoto.getBucketName());
				String img_url = localPhoto.getImageUri();
				// The album path is the image path cut after the last folder named like the
				// bucket, e.g. "/sdcard/DCIM/Camera/a.jpg" with bucket "Camera" gives
				// "/sdcard/DCIM/Camera". If no such folder is found, the path becomes
				// File.separator.
				int lastIndex = img_url.lastIndexOf(File.separator + localPhoto.getBucketName() + File.separator) + 1;
				// lastIndexOf returns -1 when the folder is absent, and adding 1 gives 0.
				// Otherwise it gives the index where the bucket name starts, e.g. "/Camera/" found
				// at 12 gives 13, and substring(0, 13 + 6) ends just after "Camera".
				if (lastIndex>0)
					album.setAlbumUri(img_url.substring(0,lastIndex+localPhoto.getBucketName().length()));
				else album.setAlbumUri(File.separator);
				Utility.log("PHOTO_FRAME", "PHOTO_FRAME:album_url:" + album.getAlbumUri()+"]bucketid:["+album.getBucketId());
				ArrayList<LocalPhoto> images = new ArrayList<LocalPhoto>();
				images.add(localPhoto);
				album.setImages(images);
				HashMap<String, LocalAlbum> sourceAlbums = new HashMap<String, LocalAlbum>();
				sourceAlbums.put(localPhoto.getBucketId(), album);
				movePhotos.setSourceAlbums(sourceAlbums);
				// 1 represent current view
				movePhotos.setTotal(1);
				
				// The MovedPhoto goes to TargetAlbumsActivity under "tempmove", with the mode
				// constant under "mode".
				Intent intent = new Intent(PhotoFrameFlipperActivity.this, TargetAlbumsActivity.class);
				intent.putExtra("mode", Constants.MODE_PHOTOTOCHOOSE_ALBUM);
				intent.putExtra("tempmove", movePhotos);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				
				
			}

		});

		
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		btnPush.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opens the menu built by the OnCreateContextMenuListener registered on this same
				// button.
				openContextMenu(v);
				return;
			}
		});
		btnPush.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.layout.menu_pop_push, menu);
				menu.setHeaderTitle(getResources().getString(R.string.menu_push));
				// Captured by both item listeners. It holds the photo that was current when the
				// menu was built, or nothing if localPhoto was null, in which case a toast is
				// shown instead of starting an activity.
				final ArrayList<LocalPhoto> selectedPhotos = new ArrayList<LocalPhoto>();
				
				if (localPhoto!=null)
					selectedPhotos.add(localPhoto);
				MenuItem pushToYupoo = menu.findItem(R.id.menu_pushtoyupoo);
				pushToYupoo.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						if (selectedPhotos.size() > 0) {
							Intent intent = new Intent();
							intent.putExtra("uploads", selectedPhotos);
							intent.putExtra("bucketid", bucketid);
							intent.putExtra("ifrom", "frame");
							intent.setClass(getApplicationContext(), UploadToYupooActivity.class);
							startActivity(intent);
							overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
						}
						else
							Toast.makeText(getApplicationContext(),	getResources().getString(R.string.error_choosephotos_first), Toast.LENGTH_LONG).show();
						// Returning false leaves the click unconsumed, so normal menu item
						// handling continues.
						return false;
					}
				});

				MenuItem pushToSNS = menu.findItem(R.id.menu_pushtosns);
				pushToSNS.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem menuItem) {
						if (selectedPhotos.size() > 0) {
							Intent intent = new Intent(getApplicationContext(), PushMsgSNSActivity.class);
							intent.putExtra("uploads", selectedPhotos);
							startActivity(intent);
							overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
						}
						else
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_choosephotos_first), Toast.LENGTH_LONG).show();
						return false;
					}
				});
			}

		});
		
		btnDel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The photo is deleted only after the user confirms with the positive button;
				// cancel does nothing.
				new AlertDialog.Builder(PhotoFrameFlipperActivity.this)
						.setTitle(
								getResources().getString(
										R.string.label_delete_alert))
						.setMessage("删除这张图片？")
						.setIcon(R.drawable.icon)
						.setPositiveButton(
								getResources().getString(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// RESULT_OK tells the caller the album changed.
										setResult(RESULT_OK);
										// The list shrinks by one, so maxIndex follows. E.g. with
										// 3 photos, deleting index 2 gives maxIndex 1 and moves
										// currentIndex to 1; deleting the only photo gives
										// maxIndex -1 and quit.
										delImg(currentIndex);
										maxIndex--;
										// If the current position is past the new last index,
										// the activity closes when no photo remains, otherwise
										// it steps back to the last one.
										if (currentIndex > maxIndex) {
											if (maxIndex<0) {
												quit();
												return;
											}
											currentIndex = maxIndex;	
										}
										if (currentIndex == 0)
											currentIndex = 0;
										// Reruns the display path directly on the photo now at
										// currentIndex, which the buttons then act on.
										localPhoto = photos.get(currentIndex);
										onStart();
									}
								})
						.setNegativeButton(
								getResources().getString(
										R.string.btn_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {

									}
								}).show();
			}

		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the position so onResume can restore it; onStart overwrites it again whenever the
		// shown photo is found.
		SharedPreferences sp = getSharedPreferences("currentIndex",	Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putInt("currentIndex", currentIndex);
		edit.commit();
	}
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = getSharedPreferences("currentIndex", Context.MODE_PRIVATE);
		// onResume runs after onStart, which has just saved the index it found, so the value read
		// back here normally matches.
		if (sp.contains("currentIndex")) {
			currentIndex = sp.getInt("currentIndex", 0);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		
		// Points currentIndex at localPhoto, the photo shown (at first the one this activity was
		// opened with), and saves it, so the following onResume reads back the same value. If the
		// id is not in the list, the index from the last onPause or quit is kept.
		if (photos!= null) {
			SharedPreferences sp = getSharedPreferences("currentIndex",	Context.MODE_PRIVATE);
			// Linear search comparing ids with equals; the first match wins.
			for (int i=0;i < photos.size();i++) {
				if (localPhoto == null) continue;
				if (photos.get(i).getId().equals(localPhoto.getId())) {
					Editor edit = sp.edit();
					edit.putInt("currentIndex", i);
					edit.commit();
					currentIndex = i;
					imageTitle.setText(localPhoto.getImageTitle());
					break;
				}
			}
		}
		
		maxIndex = photos.size() - 1;
		
		Utility.log("currentIndex","Index: " + currentIndex);
		
		WindowManager wm = getWindowManager();
		Display d = wm.getDefaultDisplay();
		
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
		

		// Fade animations for the first image; flings later replace them with slides.
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		
		// The first image always goes into R.id.zero with INIT, so nothing is flipped.
		BitmapDisplayer bd = new BitmapDisplayer(currentIndex, R.id.zero, INIT);
		PhotoFrameFlipperActivity.this.runOnUiThread(bd);
		
		
		System.gc();
	}

	/**
	 * Deletes the file, then the MediaStore image row by _ID and its thumbnail rows by IMAGE_ID,
	 * then removes the entry from photos. If any step throws, the exception is printed and the
	 * remaining steps, including the list removal, are skipped.
	 */
	private void delImg(int index) {
		ContentResolver mResolver = getContentResolver();

		try {
			LocalPhoto delImg = photos.get(index);

			File delPhoto = new File(delImg.getImageUri());
			delPhoto.delete();
			mResolver
					.delete(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Images.Media._ID + "="
									+ delImg.getId(), null);
			mResolver
					.delete(
							MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
							MediaStore.Images.Thumbnails.IMAGE_ID + "="
									+ delImg.getId(), null);
			photos.remove(delImg);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new matrix: a (1, 1) translation, then a 1.5x scale in both orientation branches.
	 * The centering offset is computed with scale still 1, i.e. from the unscaled image size. E.g.
	 * a 480 wide screen and a 480 wide image give dx = 240 - 240 = 0.
	 */
	public void doubleResizeImage(ImageView view, Drawable imgD) {
		Display mDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = mDisplay.getOrientation();
		boolean portrait = (rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180);
	
		
		matrix = new Matrix();
		matrix.setTranslate(1f, 1f);
		
		float scale = 1f;
		if (portrait) {
			matrix.postScale(1.5f, 1.5f);
			view.setImageMatrix(matrix);
		}
		else if (!portrait) {
			matrix.postScale(1.5f, 1.5f);
			view.setImageMatrix(matrix);
		}
		
		float dx = getWindowManager().getDefaultDisplay().getWidth() / 2f - scale * imgD.getIntrinsicWidth() / 2f;
		float dy = getWindowManager().getDefaultDisplay().getHeight() / 2f - scale * imgD.getIntrinsicHeight() / 2f;
		matrix.postTranslate(dx, dy);
		view.setImageMatrix(matrix);
		
		

		isResized = true;
	}
	

	@Override
	public void resetImage(ImageView view, Drawable imgD) {
		Display mDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = mDisplay.getOrientation();
		boolean portrait = (rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180);
	
		matrix = new Matrix();
		matrix.setTranslate(1f, 1f);
		float scale = 1f;
		mMinZoomScale = 1f;
		if (portrait) {
			scale = (float)getWindowManager().getDefaultDisplay().getWidth() / imgD.getIntrinsicWidth();
			mMinZoomScale = scale;
			matrix.postScale(scale,	scale);
			view.setImageMatrix(matrix);
		}
		else if (!portrait) {
			scale = (float)getWindowManager().getDefaultDisplay().getHeight() / imgD.getIntrinsicHeight();
			mMinZoomScale = scale;
			matrix.postScale(scale, scale);
			view.setImageMatrix(matrix);
		}
		float dx = getWindowManager().getDefaultDisplay().getWidth() / 2f - scale * imgD.getIntrinsicWidth() / 2f;
		float dy = getWindowManager().getDefaultDisplay().getHeight() / 2f - scale * imgD.getIntrinsicHeight() / 2f;
		matrix.postTranslate(dx, dy);
		view.setImageMatrix(matrix);
		
		isResized = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches the detector does not consume go to onImageTouch for the ImageView matching
		// currentView. The method always returns true.
		if (!gestureDetector.onTouchEvent(event)) {
			ImageView imageView = (ImageView) findViewById(R.id.zero);
			switch (currentView) {
			case 0:
				imageView = (ImageView) findViewById(R.id.zero);
				break;
			case 1:
				imageView = (ImageView) findViewById(R.id.one);
				break;
			case 2:
				imageView = (ImageView) findViewById(R.id.two);
				break;
			}
			onImageTouch(imageView, event);
		}
		return true;
	}
	
	@Override
	public float getMinZoomScale() {
		return mMinZoomScale;
	}

	/**
	 * Shows a toast only when maxIndex is exactly 0, then resets the stored index to 0 so a later
	 * launch starts at the first photo.
	 */
	public void quit() {
		if (maxIndex == 0) {
			Toast.makeText(getApplicationContext(), "相册中没有照片啦...", Toast.LENGTH_LONG)
					.show();
		}
		SharedPreferences sp = getSharedPreferences("currentIndex", Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putInt("currentIndex", 0);
		edit.commit();
		finish();
	}
	
	/**
	 * Loads photos[index] into one ImageView and then flips according to status. The view is
	 * looked up once in the constructor.
	 */
	private class BitmapDisplayer implements Runnable {

		int status = 0;
		ImageView imageViewBD;
		int index;
		
		public BitmapDisplayer(int index,int sourceId, int status) {
			this.index = index;
			this.imageViewBD = (ImageView)PhotoFrameFlipperActivity.this.findViewById(sourceId);
			this.status = status;
		}

		/**
		 * Runs on the UI thread. It starts the worker, then sets and fits the MINI_KIND thumbnail
		 * at once, so the view has an image while the full decode runs.
		 */
		public void run() {
			// decode the full image in the background, show the thumbnail meanwhile
			Thread thread = new Thread() {

				@Override
				public void run() {
					// Runs on the worker thread. index was fixed at construction, so a later
					// change to currentIndex does not affect this load.
					File file = new File(photos.get(index).getImageUri());
					final Bitmap image = Utility.decodeFile(file, screenWidth, screenHeight);
					
					// Bound to the looper of the activity's handler field, which is created with
					// the activity on the main thread, so the view update and the flip run there.
					Handler handlerInThread = new Handler(handler.getLooper()) {

						@Override
						public void handleMessage(Message msg) {
							imageViewBD.setImageBitmap(image);
							resetImage(imageViewBD, imageViewBD.getDrawable());
							if (status == TORIGHT) {
								viewFlipper.showNext();
							}
							else if (status == TOLEFT) {
								viewFlipper.showPrevious();
							}
							else Utility.log(TAG, "INIT:" + INIT);
						}

					};
					handlerInThread.sendEmptyMessage(0);
				}
			};
			thread.start();
			// The photo id is parsed as a long for the thumbnail query, so ids must be numeric
			// strings.
			imageViewBD.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(),
					Long.parseLong(photos.get(index).getId()), MediaStore.Images.Thumbnails.MINI_KIND, null));
			resetImage(imageViewBD, imageViewBD.getDrawable());
			
		}
	}

}

/*
 * Binds a list of LocalAlbum objects to album rows in one of two modes chosen by state. With state
 * 1 a row shows the cover, title, photo count and arrow. Any other value shows the delete button
 * and moving image, and shifts the cover right by the delete icon's width. Pressing delete asks
 * for confirmation, then a background thread runs delAlbum to remove the album's photo files and
 * their MediaStore image and thumbnail rows, deletes the album path, and posts to the main looper
 * to drop the album from albums and refresh. setState does not refresh by itself, so a new mode
 * shows only when rows are bound again.
 */
package com.syratix.android.photo.adapter;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syratix.android.photo.R;
import com.syratix.android.photo.pojo.LocalAlbum;
import com.syratix.android.photo.pojo.LocalPhoto;
import com.syratix.android.photo.utils.ImageDBUtil;

import java.io.File;
import java.util.ArrayList;

public class LocalAlbumAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * The adapter keeps the caller's list reference. getCount and getView read it directly and the
	 * delete handler removes from it, so changes made elsewhere show only after
	 * notifyDataSetChanged.
	 */
	public ArrayList<LocalAlbum> albums;
	private DisplayMetrics dm;
	/**
	 * Kept so the anonymous Handler created inside getView can call notifyDataSetChanged on this
	 * adapter.
	 */
	private LocalAlbumAdapter localAdapter = this;
	/**
	 * 是否是编辑状态
	 */
	private int state;
	/**
	 * 删除图标的间距
	 */
	private static int marginLeft = 0;
	/**
	 * 当前选中的相册
	 */
	private int selectedItem;

	public LocalAlbumAdapter(Context context, DisplayMetrics dm,ArrayList<LocalAlbum> albums) {
		this.context = context;
		this.dm = dm;
		this.albums = albums;
		inflater = LayoutInflater.from(context);
		// Rows start in mode 1, and selectedItem starts at -1, meaning no album.
		state = 1;	
		selectedItem = -1;
		
		Drawable drawable = context.getResources().getDrawable(R.drawable.del);
		// marginLeft is static, so every new adapter overwrites it for all instances. It holds the
		// delete icon's intrinsic width in pixels and becomes the cover's left margin when state
		// is not 1.
		marginLeft = drawable.getIntrinsicWidth();
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		AlbumHolder holder;
		
		
		// A row is inflated only when no recycled view is given. Its six child views are cached in
		// an AlbumHolder stored as the view's tag, so recycled rows skip findViewById.
		if (convertView == null) {
			
			View view = inflater.inflate(R.layout.c_local_album_item, null);
			holder = new AlbumHolder();

			holder.imageCover = (ImageView) view.findViewById(R.id.album_cover_image);
			
			holder.albumtitle = (TextView) view.findViewById(R.id.album_title);
			
			holder.btnDel = (ImageView) view.findViewById(R.id.btn_delete_album);
			
			holder.photoCount = (TextView) view.findViewById(R.id.album_photo_count);
			
			holder.movingImage = (ImageView) view.findViewById(R.id.moving_image);
			
			holder.arrowImage = (ImageView) view.findViewById(R.id.arrow_image);
			
			view.setTag(holder);
			convertView = view;
		} else {
			holder = (AlbumHolder) convertView.getTag();
		}
		
		// album is final so the delete listener keeps the album of the row it was bound with.
		final LocalAlbum album = albums.get(position);
		
		// The square cover side is a quarter of the screen width minus 10 px, so a 720 px wide
		// screen gives 720/4-10 = 170 px. A new params object is built on each bind because the
		// other mode adds a margin to it.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dm.widthPixels/4-10, dm.widthPixels /4-10);
			
		// The visibilities of btnDel, arrowImage and movingImage are set in both branches, because
		// a recycled row may come from the other mode.
		if(state == 1){
			
			holder.btnDel.setVisibility(android.view.View.GONE);
			
			holder.arrowImage.setVisibility(android.view.View.VISIBLE);
			
			holder.movingImage.setVisibility(android.view.View.GONE);
			
			String counts = "(" + album.getCount() + ")";

			holder.photoCount.setText(counts);

			holder.imageCover.setLayoutParams(layoutParams);
			
			holder.imageCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
						
			holder.imageCover.setPadding(8, 8, 8, 8);
			
			holder.imageCover.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.default_set_frame));

			// A cover id of 0 means the album has no cover and the default drawable is shown.
			// Otherwise the MICRO_KIND thumbnail is read from MediaStore synchronously during
			// binding.
			if (album.getCoverid() != 0){
				holder.imageCover.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(
						context.getContentResolver(), album.getCoverid(),
						MediaStore.Images.Thumbnails.MICRO_KIND, null));	
			}else{
				holder.imageCover.setImageDrawable(context.getResources().getDrawable(R.drawable.default_set_cover));
			}
			
			holder.albumtitle.setText(album.getAlbumTitle());
			
			// Caps the title width in pixels; the other branch caps it at 155.
			holder.albumtitle.setMaxWidth(190);
			
			
		}else{
			
			holder.btnDel.setVisibility(android.view.View.VISIBLE);//编辑
			
			// Each bind in this mode attaches a new listener, replacing the one the recycled row
			// had for its previous album.
			holder.btnDel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Deletion starts only from the positive button; the negative button just
					// dismisses the dialog.
					new AlertDialog.Builder(context).setTitle(
							context.getResources().getString(R.string.label_delete_alert)).setMessage(
									context.getResources().getString(R.string.label_delete_alert_msg)).setIcon(
								R.drawable.icon).setPositiveButton(context.getResources().getString(R.string.btn_ok),
										new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int whichButton) {
									//删除数据库中的数据和本地磁盘中的文件
									Thread thread = new Thread(){
										public void run(){
											// The handler is bound to the main looper so the list
											// entry is removed and notifyDataSetChanged runs on the
											// UI thread once the background deletion is done. The
											// album is removed by itself, as an earlier deletion
											// may have moved its position.
											Handler handler = new Handler(context.getMainLooper()){
												public void handleMessage(Message msg){												
													albums.remove(album);
													localAdapter.notifyDataSetChanged();
												}
											};
										
										// Photos and their media records go first, then the album
										// path itself. The refresh is sent only after these.
										delAlbum(context, album.getBucketId());
										
										// getAlbumUri is used as a file path. File.delete removes
										// a directory only when it is empty, so this step depends
										// on delAlbum having removed the photo files first.
										File file = new File(album.getAlbumUri());
										file.delete();
										
										handler.sendEmptyMessage(0);		
										
										}
									};
									thread.start();
									
								}
				                }).setNegativeButton(context.getResources().getString(R.string.btn_cancel), 
				                		new DialogInterface.OnClickListener() {
	                                          public void onClick(DialogInterface dialog, int whichButton) {
									
									dialog.dismiss();
								}
							}).show();
				}
			});
		
			holder.arrowImage.setVisibility(android.view.View.GONE);
			
			holder.movingImage.setVisibility(android.view.View.VISIBLE);
			
			String counts = "(" + album.getCount() + ")";

			holder.photoCount.setText(counts);
			
			holder.albumtitle.setMaxWidth(155);
			
			// Adds 6 px to the delete icon width so the cover starts past the visible delete
			// button.
			layoutParams.setMargins(marginLeft+6, 0, 0, 0);
			holder.imageCover.setLayoutParams(layoutParams);
			
			holder.imageCover.setPadding(8, 8, 8, 8);
			
			holder.imageCover.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.default_set_frame));

			if (album.getCoverid() != 0){
				holder.imageCover.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(
						context.getContentResolver(), album.getCoverid(),
						MediaStore.Images.Thumbnails.MICRO_KIND, null));	
			}else{
				holder.imageCover.setImageDrawable(context.getResources().getDrawable(R.drawable.default_set_cover));
			}
			holder.albumtitle.setText(album.getAlbumTitle());
			
			
		}

		return convertView;
	}
	
	/**
	 * Looks up the bucket's photos through ImageDBUtil. For each photo it deletes the file, then
	 * the MediaStore image row and the thumbnail rows that match the photo's id. A null list
	 * deletes nothing, and the loop goes on to the next photo whatever each delete returns.
	 */
	private void delAlbum(Context context, String bucketid)
	{
		ArrayList<LocalPhoto> photos = ImageDBUtil.getExternalPhotos(context, bucketid);
		ContentResolver resolver = context.getContentResolver();
		if (photos != null)
		{	
			for (int i=0;i<photos.size();i++)
			{
				
				File file = new File(photos.get(i).getImageUri());
				file.delete();
				
				
				// The selection strings are built by concatenation, so id 42 gives "_id=42" for
				// the image row, and thumbnails are matched on their image_id column with the same
				// id.
				resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID+"="+photos.get(i).getId(), null);
				resolver.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.IMAGE_ID+"="+photos.get(i).getId(), null);
			}							
		}
		

	}

	/**
	 * Holds a row's child views, so getView looks them up only when the row is first inflated.
	 */
	static class AlbumHolder {
		
		public ImageView imageCover;
		
		public TextView albumtitle;
		
		public ImageView btnDel;
		
		public TextView photoCount;
		
		public ImageView arrowImage;
		
		public ImageView movingImage;
		
		
	}

	/**
	 * selectedItem is only stored and returned here; getView does not read it.
	 */
	public int getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
	}


}

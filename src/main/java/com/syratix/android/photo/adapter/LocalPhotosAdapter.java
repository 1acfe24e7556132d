/*
 * Shows a grid of LocalPhoto thumbnails. Each thumbnail sits in a square sized from the screen
 * width, and each cell has a checkbox. The checkable flag shows or hides every checkbox, and each
 * photo's own checked flag decides whether its box is ticked. A null list makes the adapter report
 * no items. setLocalImages and setCheckable only replace the fields, so the grid changes after the
 * caller runs notifyDataSetChanged.
 */
package com.syratix.android.photo.adapter;

import android.content.Context;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syratix.android.photo.R;
import com.syratix.android.photo.pojo.LocalPhoto;

import java.util.ArrayList;

/**
 * 用于显示手机上的图片
 * 
 */
public class LocalPhotosAdapter extends BaseAdapter {

	/**
	 * 是否需要checkbox
	 */
	private boolean checkable;

	private Context context;

	private LayoutInflater inflater;

	private ArrayList<LocalPhoto> localImages;

	private int screenWidth;

	/**
	 * screenWidth is in pixels and sets the thumbnail size. checkable decides whether each cell
	 * shows its checkbox.
	 */
	public LocalPhotosAdapter(Context context,
			ArrayList<LocalPhoto> localImages, int screenWidth, boolean checkable) {
		super();
		this.context = context;
		this.localImages = localImages;
		this.screenWidth = screenWidth;
		this.checkable = checkable;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView is never asked for a position.
		return localImages != null ? localImages.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return localImages != null ? localImages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The item id comes from getImageId, while getView loads the thumbnail by getId. A null
		// list gives -1.
		return localImages != null ? localImages.get(position).getImageId() : -1;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		PhotosHolder holder;
		if (convertview == null) {
			convertview = inflater.inflate(R.layout.c_local_photo_item, null);
			holder = new PhotosHolder();
			holder.imageView = (ImageView) convertview
					.findViewById(R.id.image_photo_item_id);
			holder.checkBox = (CheckBox) convertview
					.findViewById(R.id.image_item_checkbox);

			convertview.setTag(holder);
		} else {
			holder = (PhotosHolder) convertview.getTag();
		}

		LocalPhoto localImage = localImages.get(position);
		// The cell side is (screenWidth - 8) / 4 with integer division, plus a 2 px margin on
		// every side. For example, a 720 px screen gives 178 px images.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(screenWidth - 8) / 4, (screenWidth - 8) / 4);
		layoutParams.setMargins(2, 2, 2, 2);
		holder.imageView.setLayoutParams(layoutParams);
		// getId must parse as a long, or parseLong throws NumberFormatException. The MICRO_KIND
		// thumbnail is read synchronously while the cell is bound.
		holder.imageView.setImageBitmap(MediaStore.Images.Thumbnails
				.getThumbnail(context.getContentResolver(),
						Long.parseLong(localImage.getId()),
						MediaStore.Images.Thumbnails.MICRO_KIND, null));
		if (checkable) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		// The tick is set on every bind because a recycled cell would otherwise keep the previous
		// photo's state.
		holder.checkBox.setChecked(localImage.isChecked());
		return convertview;
	}

	public ArrayList<LocalPhoto> getLocalImages() {
		return localImages;
	}

	public void setLocalImages(ArrayList<LocalPhoto> localImages) {
		this.localImages = localImages;
	}

	public boolean isCheckable() {
		return checkable;
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}

	static class PhotosHolder {

		public ImageView imageView;

		public CheckBox checkBox;

	}

}

/*
 * Supplies frame images to a list-style view. Each cell is an ImageView of the given width and
 * height that shows the photo at its position, decoded from its file path by Utility.decodeFile.
 * getView passes a BitmapDisplayer to the activity's runOnUiThread and then calls resetImage.
 * resetImage builds a matrix that scales the current drawable to the screen width in 0 and 180
 * degree rotations, or to the screen height otherwise, and centres the result on the screen. The
 * images list is public and can be replaced through setImages.
 */
package com.syratix.android.photo.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syratix.android.photo.R;
import com.syratix.android.photo.pojo.LocalPhoto;
import com.syratix.android.photo.utils.Utility;

import java.io.File;
import java.util.ArrayList;

public class PhotoFrameAdapter extends BaseAdapter {
	private Context context;
	int mGalleryItemBackground;
	public ArrayList<LocalPhoto> getImages() {
		return images;
	}

	public void setImages(ArrayList<LocalPhoto> images) {
		this.images = images;
	}

	/**
	 * 所有相框图片路径
	 */
	public ArrayList<LocalPhoto> images;
	private LayoutInflater inflater;
	/**
	 * The cell size in pixels, used both for the layout params and as the decode target.
	 */
	int width;
	int height;
	private Activity activity;

	public PhotoFrameAdapter(Context context,
			ArrayList<LocalPhoto> images,int height,int width,Activity activity) {
		super();
		this.context = context;
		this.images = images;
		this.height = height;
		this.width = width;
		inflater = LayoutInflater.from(this.context);
		this.activity=activity;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		ImageView imageView;
		if (convertview == null) {
			convertview = inflater.inflate(R.layout.c_local_photoframe_item,
					null);

			imageView = (ImageView) convertview
					.findViewById(R.id.framephoto_item_iamge);
			// The ImageView itself is stored as the tag, since it is the only child view this
			// adapter uses.
			convertview.setTag(imageView);
		} else {
			imageView = (ImageView) convertview.getTag();
		}

		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
				width, height));
		// runOnUiThread runs the task at once when called on the UI thread, where getView normally
		// runs. The bitmap is therefore decoded and set before resetImage reads the drawable; from
		// another thread the task would only be queued.
		BitmapDisplayer bd=new BitmapDisplayer(position, imageView);
		activity.runOnUiThread(bd);
		resetImage(imageView, imageView.getDrawable());
		return convertview;
	}

	/**
	 * Reads images.get(position) when run, so it decodes from whatever list images holds at that
	 * moment.
	 */
	private class BitmapDisplayer implements Runnable
    {
    	int position;
    	Bitmap bitmap;
    	ImageView imageView;
    	public BitmapDisplayer(int position,ImageView imageView)
    	{
    		this.position       = position;
    		this.imageView      = imageView;
    	}
        public void run()
        {
           File f=new File(images.get(position).getImageUri());		
		bitmap=Utility.decodeFile(f, width, height);
		imageView.setImageBitmap(bitmap);
        }
    }
    
    public void resetImage(ImageView iv, Drawable draw) {
		Display display = ((WindowManager)context.getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		boolean isVertical;
		int rotation = display.getOrientation();
		// Rotations 0 and 180 count as vertical; 90 and 270 count as landscape.
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
			isVertical = true;
		else
			isVertical = false;

		int imageXOrig =draw.getIntrinsicWidth() ;
		int imageYOrig = draw.getIntrinsicHeight() ;

		float scale = 1f;
		Matrix matrix = new Matrix();
		matrix.setTranslate(1f, 1f);

		if (isVertical){
			// In vertical rotations the drawable's width is fitted to the screen width; otherwise
			// its height is fitted to the screen height.
			scale = (float)activity.getWindowManager().getDefaultDisplay().getWidth() / imageXOrig;
			matrix.postScale(scale, scale);
			iv.setImageMatrix(matrix);

		}
		else{
			scale = (float)activity.getWindowManager().getDefaultDisplay().getHeight() / imageYOrig;
			matrix.postScale(scale, scale);
			iv.setImageMatrix(matrix);

		}

		// center the scaled image on the screen
		float xOffset = activity.getWindowManager().getDefaultDisplay().getWidth() / 2f
						- imageXOrig * scale / 2f;
		
		float yOffset = activity.getWindowManager().getDefaultDisplay().getHeight() / 2f
		- imageYOrig * scale / 2f;
		
		// Worked example: a 480x800 vertical screen and a 240x320 drawable give scale 480/240 = 2.
		// setTranslate(1,1) followed by postScale makes the translation (2,2), and postTranslate
		// then adds xOffset 240-240 = 0 and yOffset 400-320 = 80, ending at (2,82).
		matrix.postTranslate(xOffset, yOffset);
		iv.setImageMatrix(matrix);
	}
}

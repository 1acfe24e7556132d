package com.syratix.android.photo.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The photo viewer's gallery: a fling moves exactly one photo on, never past the first or the last.
 */
public class YPTouchGallery extends Gallery {
	private Activity activity;
	private int position;
	private int count;

	public YPTouchGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The gallery starts at position of count photos shown in activity.
	 */
	public void init(Activity activity, int position, int count) {
		this.activity = activity;
		this.position = position;
		this.count = count;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (activity == null || activity.isFinishing())
			return false;
		count = getCount();
		position = getSelectedItemPosition() + (e2.getX() < e1.getX() ? 1 : -1);
		if (position < 0)
			position = 0;
		if (position > count - 1)
			position = count - 1;
		setSelection(position, true);
		return true;
	}
}

package com.syratix.android.photo.widget;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Base of the screens that show one photo at a time: one finger drags the shown ImageView, two
 * fingers pinch it larger or smaller, never below getMinZoomScale().
 */
public class YPTouchActivity extends Activity {
	/** The shown image's matrix; subclasses set it when they fit a new image. */
	protected Matrix matrix = new Matrix();
	/** true while the image is shown larger than fitted. */
	protected boolean isResized;

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;

	/**
	 * Fits the image to the screen; subclasses know the screen's orientation.
	 */
	public void resetImage(ImageView view, Drawable imgD) {
		matrix = new Matrix();
		view.setImageMatrix(matrix);
		isResized = false;
	}

	public float getMinZoomScale() {
		return 1f;
	}

	public void onImageTouch(ImageView view, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					float[] values = new float[9];
					savedMatrix.getValues(values);
					float scale = newDist / oldDist;
					if (values[Matrix.MSCALE_X] * scale < getMinZoomScale()) {
						scale = getMinZoomScale() / values[Matrix.MSCALE_X];
					}
					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, mid.x, mid.y);
					isResized = values[Matrix.MSCALE_X] * scale > getMinZoomScale();
				}
			}
			break;
		}
		view.setImageMatrix(matrix);
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}

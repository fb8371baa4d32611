/*
 * One Matrix, shared by the pinch listener and onTouchEvent, holds the image's whole transform and
 * is pushed to the view after each change. saveScale tracks its zoom separately, so the limits are
 * kept without reading the matrix back. The optional listener hears each pan and each zoom step.
 * onSaveInstanceState wraps the nine matrix values and saveScale around the superclass state in a
 * Bundle, and onRestoreInstanceState unwraps the same keys.
 */
package com.torririo.citymap;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Front image above the map: it can be dragged and pinch-zoomed between the minimum and maximum
 * zoom. A pinch that reaches the maximum zoom returns it to the minimum, keeps that state in
 * Main.mapImageState and hides the image, which uncovers the map.
 */
public class TouchImageViewSecondInsideMap extends ImageView {
	Matrix matrix = new Matrix();
	float minScale = 1f;
	float maxScale = 3f;
	float saveScale = 1f;
	PointF last = new PointF();
	ScaleGestureDetector scaleDetector;
	OnPanAndZoomListener listener;

	public TouchImageViewSecondInsideMap(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The new scale is clamped before use, so the matrix is scaled only by what is
				// left of the range: with saveScale 2, maxScale 3 and a gesture factor of 2,
				// newScale is 3 and factor is 1.5.
				float newScale = Math.max(minScale, Math.min(maxScale, saveScale * detector.getScaleFactor()));
				float factor = newScale / saveScale;
				saveScale = newScale;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				if (listener != null) {
					listener.onZoom(saveScale);
				}
				// Because of the clamp, saveScale can reach maxScale but not pass it, and the
				// listener has already been told of this scale before the reset below.
				if (saveScale >= maxScale) {
					matrix.reset();
					matrix.postScale(minScale, minScale);
					saveScale = minScale;
					setImageMatrix(matrix);
					// The state is taken after the reset, so restoring it later brings back the
					// minimum-zoom matrix.
					Main.mapImageState = onSaveInstanceState();
					setVisibility(GONE);
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning is skipped during a pinch or with more than one finger, but last is still
			// updated below, so the next one-finger move starts from the current point instead of
			// jumping.
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				setImageMatrix(matrix);
				if (listener != null) {
					listener.onPan();
				}
			}
			last.set(event.getX(), event.getY());
			break;
		}
		return true;
	}

	public void setMinZoom(float zoom) {
		minScale = zoom;
	}

	public void setMaxZoom(float zoom) {
		maxScale = zoom;
	}

	public void setOnPanListener(OnPanAndZoomListener listener) {
		this.listener = listener;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		float[] values = new float[9];
		matrix.getValues(values);
		bundle.putFloatArray("matrix", values);
		bundle.putFloat("saveScale", saveScale);
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			matrix.setValues(bundle.getFloatArray("matrix"));
			saveScale = bundle.getFloat("saveScale");
			setImageMatrix(matrix);
			state = bundle.getParcelable("instanceState");
		}
		super.onRestoreInstanceState(state);
	}
}

/*
 * Stand-in for osmbonuspack's MarkerInfoWindow (osmbonuspack is not served by any registry here): a
 * bubble view, inflated from a layout, that is put on the map at a marker's position. Only the
 * members the project uses.
 */
package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MarkerInfoWindow {

	protected View mView;
	protected MapView mMapView;
	protected Marker mMarkerRef;
	private boolean mIsOpen;
	private final int mTitleId, mDescriptionId;

	public MarkerInfoWindow(int layoutResId, MapView mapView) {
		mMapView = mapView;
		mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, null);
		// No touch listener is set, so a tap on the bubble leaves it open. In osmbonuspack a tap
		// closes it.
		mView.setTag(this);
		String packageName = mapView.getContext().getPackageName();
		mTitleId = mapView.getContext().getResources().getIdentifier("bubble_title", "id", packageName);
		mDescriptionId = mapView.getContext().getResources().getIdentifier("bubble_description", "id", packageName);
	}

	/** Puts the bubble on the map at the position, its bottom centre moved by the offsets. */
	public void open(Object item, GeoPoint position, int offsetX, int offsetY) {
		close();
		onOpen(item);
		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, position, MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY);
		mMapView.addView(mView, params);
		mIsOpen = true;
	}

	public void close() {
		if (mIsOpen) {
			mIsOpen = false;
			mMapView.removeView(mView);
		}
	}

	public void onOpen(Object item) {
		Marker marker = (Marker) item;
		mMarkerRef = marker;
		((TextView) mView.findViewById(mTitleId)).setText(marker.getTitle());
		((TextView) mView.findViewById(mDescriptionId)).setText(marker.getSnippet());
	}

	/** Closes every info window that stands on the map. */
	public static void closeAllInfoWindowsOn(MapView mapView) {
		for (int i = mapView.getChildCount() - 1; i >= 0; i--) {
			Object tag = mapView.getChildAt(i).getTag();
			if (tag instanceof MarkerInfoWindow)
				((MarkerInfoWindow) tag).close();
		}
	}
}

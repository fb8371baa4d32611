/*
 * Marker that draws only its icon at its anchor and places the info window relative to that icon.
 * A click pans to the marker first when pan-to-view is on, then opens the window.
 */
package com.torririo.citymap;

import android.graphics.Canvas;
import android.graphics.Rect;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;

public class NMSMarker extends Marker{

	public NMSMarker(MapView map) {
		super(map);
		// Sets the vertical info window anchor to the icon's middle, which feeds the offset
		// formula in showInfoWindow.
		this.mIWAnchorV = 0.5f;
	}

	@Override
	public void draw(Canvas canvas, MapView osmv, boolean shadow) {
		if (shadow)
			return;

		if (mIcon == null)
			return;

		osmv.getProjection().toPixels(this.mPosition, this.mPositionPixels);

		int width = mIcon.getIntrinsicWidth();
		int height = mIcon.getIntrinsicHeight();
		Rect rect = new Rect(0, 0, width, height);

		// Anchors are fractions of the icon size: with U 0.5 and V 1.0 on a 20x30 icon, the rect
		// shifts by (-10, -30), putting the bottom centre on the point.
		rect.offset(-(int) (width * mAnchorU), -(int) (height * mAnchorV));
		mIcon.setBounds(rect);

		// mAlpha runs from 0 to 1 and is scaled to the drawable's 0–255 range.
		mIcon.setAlpha((int) (mAlpha * 255));

		float rotationCombined;
		// Flat icons rotate by the bearing alone; upright icons also include the map orientation.
		if (mFlat)
			rotationCombined = -mBearing;
		else
			rotationCombined = osmv.getMapOrientation() - mBearing;

		drawAt(canvas, mIcon, mPositionPixels.x, mPositionPixels.y, false, rotationCombined);
	}
	
	public boolean isPanToView(){
		return this.mPanToView;
	}
	
	@Override
	protected boolean onMarkerClickDefault(Marker marker, MapView mapView){
		NMSMarker tempMarker=(NMSMarker)marker;
		if(tempMarker.isPanToView()){
			mapView.getController().animateTo(marker.getPosition());
		}
		marker.showInfoWindow();
		return true;
	}
	
	@Override 
	public void showInfoWindow(){
		if (mInfoWindow == null) return;
		int iconWidth = mIcon.getIntrinsicWidth();
		int iconHeight = mIcon.getIntrinsicHeight();
		// Example with a 40-pixel-high icon, mIWAnchorV 0.5 and mAnchorV 1.0: offsetY = 20 - 20 =
		// 0. The code assumes mIcon is set here.
		int offsetX = (int)(iconWidth * mIWAnchorU) - (int)(iconWidth * mAnchorU);
		int offsetY = (int)(iconHeight * mIWAnchorV) - (int)(iconHeight * (mAnchorV-0.5));
		mInfoWindow.open(this, mPosition, offsetX, offsetY);
	}

}

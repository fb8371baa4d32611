/*
 * Stand-in for osmbonuspack's Marker (osmbonuspack is not served by any registry here): an osmdroid
 * overlay that draws an icon at a position by its anchor and opens its info window when tapped.
 * Only the members the project uses.
 */
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * A map overlay that draws an icon at a point by its anchor; a tap on the icon goes to the click
 * listener or, without one, opens the info window and pans there.
 */
public class Marker extends Overlay {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker, MapView mapView);
	}

	protected Drawable mIcon;
	protected GeoPoint mPosition = new GeoPoint(0, 0);
	protected Point mPositionPixels = new Point();
	protected float mAnchorU = 0.5f, mAnchorV = 1.0f;
	protected float mIWAnchorU = 0.5f, mIWAnchorV = 0.0f;
	protected float mAlpha = 1.0f;
	protected float mBearing = 0.0f;
	protected boolean mFlat = false;
	protected boolean mPanToView = true;
	protected MarkerInfoWindow mInfoWindow;
	protected OnMarkerClickListener mOnMarkerClickListener;
	protected String mTitle = "", mSnippet = "";
	protected Object mRelatedObject;
	protected MapView mMapView;

	/**
	 * The icon stays null here until setIcon is called, unlike osmbonuspack, which starts with a
	 * default icon.
	 */
	public Marker(MapView mapView) {
		super(mapView.getContext());
		mMapView = mapView;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public void setPosition(GeoPoint position) {
		mPosition = position.clone();
	}

	public GeoPoint getPosition() {
		return mPosition;
	}

	public void setAnchor(float anchorU, float anchorV) {
		mAnchorU = anchorU;
		mAnchorV = anchorV;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setRelatedObject(Object relatedObject) {
		mRelatedObject = relatedObject;
	}

	public Object getRelatedObject() {
		return mRelatedObject;
	}

	public void setInfoWindow(MarkerInfoWindow infoWindow) {
		mInfoWindow = infoWindow;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void showInfoWindow() {
		if (mInfoWindow == null)
			return;
		int offsetY = -(int) (mIcon.getIntrinsicHeight() * (mAnchorV - mIWAnchorV));
		int offsetX = (int) (mIcon.getIntrinsicWidth() * (mIWAnchorU - mAnchorU));
		mInfoWindow.open(this, mPosition, offsetX, offsetY);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mIcon == null)
			return;
		mapView.getProjection().toPixels(mPosition, mPositionPixels);
		mIcon.setBounds(bounds());
		mIcon.setAlpha((int) (mAlpha * 255));
		drawAt(canvas, mIcon, mPositionPixels.x, mPositionPixels.y, false, mapView.getMapOrientation() - mBearing);
	}

	/** The icon's rectangle relative to the position, by the anchor. */
	private Rect bounds() {
		int width = mIcon.getIntrinsicWidth(), height = mIcon.getIntrinsicHeight();
		Rect rect = new Rect(0, 0, width, height);
		rect.offset(-(int) (width * mAnchorU), -(int) (height * mAnchorV));
		return rect;
	}

	/** Whether a screen point falls on the icon. */
	public boolean hitTest(MotionEvent event, MapView mapView) {
		if (mIcon == null)
			return false;
		Point point = mapView.getProjection().toPixels(mPosition, null);
		return bounds().contains((int) event.getX() - point.x, (int) event.getY() - point.y);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		if (!hitTest(event, mapView))
			return false;
		if (mOnMarkerClickListener == null)
			return onMarkerClickDefault(this, mapView);
		return mOnMarkerClickListener.onMarkerClick(this, mapView);
	}

	protected boolean onMarkerClickDefault(Marker marker, MapView mapView) {
		marker.showInfoWindow();
		if (marker.mPanToView)
			mapView.getController().animateTo(marker.getPosition());
		return true;
	}
}

/*
 * Stand-in for osmbonuspack's RadiusMarkerClusterer (osmbonuspack is not served by any registry
 * here): an overlay of markers that, up to the maximum clustering zoom, gathers the markers lying
 * within a radius on screen into one cluster marker. Only the members the project uses.
 */
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.Iterator;

public class RadiusMarkerClusterer extends Overlay {

	protected final ArrayList<Marker> mItems = new ArrayList<Marker>();
	protected Bitmap mClusterIcon;
	protected Paint mTextPaint;
	protected float mAnchorU = 0.5f, mAnchorV = 0.5f;
	protected float mTextAnchorU = 0.5f, mTextAnchorV = 0.5f;
	protected int mRadiusInPixels = 100;
	protected int mMaxClusteringZoomLevel = 17;
	/** What the last draw showed: a cluster marker or a lone marker each. */
	private final ArrayList<Marker> mShown = new ArrayList<Marker>();

	public RadiusMarkerClusterer(Context context) {
		super(context);
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(15);
		mTextPaint.setFakeBoldText(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setAntiAlias(true);
	}

	public void add(Marker marker) {
		mItems.add(marker);
	}

	public ArrayList<Marker> getItems() {
		return mItems;
	}

	public void setRadius(int radius) {
		mRadiusInPixels = radius;
	}

	public void setMaxClusteringZoomLevel(int zoom) {
		mMaxClusteringZoomLevel = zoom;
	}

	public void setIcon(Bitmap icon) {
		mClusterIcon = icon;
	}

	public Paint getTextPaint() {
		return mTextPaint;
	}

	/** Groups the markers: each one not yet taken starts a cluster that takes those within the radius. */
	protected ArrayList<StaticCluster> clusterer(MapView mapView) {
		ArrayList<StaticCluster> clusters = new ArrayList<StaticCluster>();
		ArrayList<Marker> left = new ArrayList<Marker>(mItems);
		boolean clustering = mapView.getZoomLevel() <= mMaxClusteringZoomLevel;
		while (!left.isEmpty()) {
			Marker first = left.remove(0);
			StaticCluster cluster = new StaticCluster(first.getPosition());
			cluster.add(first);
			Point p = mapView.getProjection().toPixels(first.getPosition(), null);
			for (Iterator<Marker> it = left.iterator(); clustering && it.hasNext();) {
				Marker marker = it.next();
				Point q = mapView.getProjection().toPixels(marker.getPosition(), null);
				if (Math.hypot(p.x - q.x, p.y - q.y) <= mRadiusInPixels) {
					cluster.add(marker);
					it.remove();
				}
			}
			clusters.add(cluster);
		}
		return clusters;
	}

	public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
		Marker marker = new Marker(mapView);
		marker.setPosition(cluster.getPosition());
		marker.setAnchor(mAnchorU, mAnchorV);
		// Only the bare icon is drawn here. osmbonuspack instead draws the cluster's size onto a
		// copy of the icon with the text paint.
		marker.setIcon(new BitmapDrawable(mapView.getContext().getResources(), mClusterIcon));
		return marker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		mShown.clear();
		for (StaticCluster cluster : clusterer(mapView))
			mShown.add(cluster.getSize() == 1 ? cluster.mItems.get(0) : buildClusterMarker(cluster, mapView));
		for (Marker marker : mShown)
			marker.draw(canvas, mapView, false);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		for (int i = mShown.size() - 1; i >= 0; i--) {
			if (mShown.get(i).onSingleTapConfirmed(event, mapView))
				return true;
		}
		return false;
	}
}

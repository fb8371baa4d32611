/*
 * Builds the marker for each osmdroid cluster: a fresh bitmap copied from the shared cluster icon,
 * with the cluster's member count drawn at the text anchor.
 */
package com.torririo.citymap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;

class CITRadiusMarkerClusterer extends	RadiusMarkerClusterer {

		public CITRadiusMarkerClusterer(Context context) {
			super(context);
		}

		@Override
		public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
			Marker m = new Marker(mapView);
			m.setPosition(cluster.getPosition());
			// The icon is a copy of the cluster bitmap with the cluster size drawn on it
			m.setInfoWindow(null);
			m.setAnchor(mAnchorU,mAnchorV);
			// Drawing on a new bitmap of the same size and config leaves mClusterIcon untouched,
			// so each marker gets its own count.
			Bitmap bitmap = Bitmap.createBitmap(mClusterIcon.getWidth(), mClusterIcon.getHeight(), mClusterIcon.getConfig());
		    Canvas canvas = new Canvas(bitmap);
		    canvas.drawBitmap(mClusterIcon, 0, 0, null);
		    String text = cluster.getSize()+"";
		    // Ascent is negative, so with ascent -20 and descent 5 this gives -5, and -5 / 2 in
		    // integer division moves the baseline 2 px down.
		    int textHeight = (int) (mTextPaint.descent() + mTextPaint.ascent()) + 10;
		    canvas.drawText(text, (mTextAnchorU * bitmap.getWidth()), (mTextAnchorV * bitmap.getHeight()) - textHeight / 2, mTextPaint);
		    m.setIcon(new BitmapDrawable(mapView.getContext().getResources(), bitmap));

			return m;
		}

	}

/*
 * MapView that carries an integer pointerId; the info window listeners read it and pass it to
 * MapUtils calls.
 */
package com.torririo.citymap;

import android.content.Context;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;

public class NMSMapView extends MapView{

	public NMSMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase tileProvider,int pointerId) {
		super(context, tileSizePixels, resourceProxy, tileProvider);
		this.pointerId=pointerId;
	}
	
	/**
	 * Set by the constructor; it is public, so other code can replace it.
	 */
	public int pointerId;
}

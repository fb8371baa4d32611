/*
 * Stand-in for osmbonuspack's StaticCluster (osmbonuspack is not served by any registry here): a
 * group of markers shown at the position of the first one. Only the members the project uses.
 */
package org.osmdroid.bonuspack.clustering;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class StaticCluster {

	protected final ArrayList<Marker> mItems = new ArrayList<Marker>();
	protected final GeoPoint mCenter;
	protected Marker mMarker;

	public StaticCluster(GeoPoint center) {
		mCenter = center;
	}

	public void add(Marker marker) {
		mItems.add(marker);
	}

	public int getSize() {
		return mItems.size();
	}

	public GeoPoint getPosition() {
		return mCenter;
	}
}

/*
 * The view tree is printed depth first by print, each level indented two more spaces, with text
 * views showing their text and views that are not VISIBLE marked hidden. Nothing is asserted, so
 * the test fails only if starting, drawing or writing the image throws.
 */
package com.torririo.citymap;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts CityMap as a user would (README: mvn -q test -Dtest=CityMapRun), with the example data or
 * the folder given by -Dcitymap.data=DIR, saves the screen to target/citymap.png and prints what
 * it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class CityMapRun {

	@Test
	public void run() throws Exception {
		Main main = CityMapTestSupport.startMain();
		View root = main.getWindow().getDecorView();
		Bitmap screen = CityMapTestSupport.draw(root);
		OutputStream out = new FileOutputStream("target/citymap.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("CityMap screen (" + root.getWidth() + "x" + root.getHeight() + "), saved to target/citymap.png:");
		print(main.relativeLayout, "  ");
		NMSMapView map = CityMapTestSupport.find(main.relativeLayout, NMSMapView.class);
		// The clusterer's first item is the my-location marker, so one is taken off the count.
		System.out.println("POIs on the map: " + (CityMapTestSupport.pois(map).getItems().size() - 1) + " (and the my-location marker)");
		System.out.println("zoom " + map.getZoomLevel() + ", centre " + map.getMapCenter());
	}

	private static void print(View view, String indent) {
		String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
		String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
		System.out.println(indent + view.getClass().getSimpleName() + text + shown);
		// The map's own children are not listed, so its bubbles and other child views stay out of
		// the printed tree.
		if (view instanceof ViewGroup && !(view instanceof NMSMapView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}

package com.torririo.citymap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 20; i++) {
			root.draw(new Canvas(screen));
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		root.draw(new Canvas(screen));
		OutputStream out = new FileOutputStream("target/citymap.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("CityMap screen (" + root.getWidth() + "x" + root.getHeight() + "), saved to target/citymap.png:");
		print(main.relativeLayout, "  ");
		NMSMapView map = CityMapTestSupport.find(main.relativeLayout, NMSMapView.class);
		CITRadiusMarkerClusterer pois = (CITRadiusMarkerClusterer) map.getOverlays().get(0);
		System.out.println("POIs on the map: " + (pois.getItems().size() - 1) + " (and the my-location marker)");
		System.out.println("zoom " + map.getZoomLevel() + ", centre " + map.getMapCenter());
	}

	private static void print(View view, String indent) {
		String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
		String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
		System.out.println(indent + view.getClass().getSimpleName() + text + shown);
		if (view instanceof ViewGroup && !(view instanceof NMSMapView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}

package com.torririo.citymap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.overlays.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts Main as a user would and hands the engine its data, as the program joins them. */
public final class CityMapTestSupport {

	private CityMapTestSupport() {
	}

	/** Grants the permissions, starts Main, copies the data folder into CityMap/ and lets the engine start. */
	public static Main startMain(File data) throws IOException {
		return startMain(data, null);
	}

	/** As startMain(data), with this POI file in place of the data's. */
	public static Main startMain(File data, String poiJs) throws IOException {
		Main main = launchMain().get();
		File target = new File(Environment.getExternalStorageDirectory(), "CityMap");
		for (File file : data.listFiles()) {
			Files.copy(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		if (poiJs != null)
			Files.write(new File(target, "poi.js").toPath(), poiJs.getBytes());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return main;
	}

	/** Grants the permissions and starts Main, with the engine still to come. */
	public static ActivityController<Main> launchMain() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(Main.class).setup();
	}

	public static Main startMain() throws IOException {
		return startMain(new File(System.getProperty("citymap.data", "examples/CityMap")));
	}

	public static Main startMainWithPois(String... pois) throws IOException {
		return startMain(new File("examples/CityMap"), "var jsonData = {\"Poi\":{\"datas\":[" + String.join(",", pois) + "]}};");
	}

	/** An app of another package that takes the intents matching the filter, as a device may have. */
	public static void installApp(Main main, String packageName, IntentFilter filter) {
		ComponentName app = new ComponentName(packageName, "Main");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	/** A GPS fix, reported by the location service as the device would. */
	public static void giveFix(Main main, double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
	}

	public static RadiusMarkerClusterer pois(NMSMapView map) {
		return (RadiusMarkerClusterer) map.getOverlays().get(0);
	}

	/** The POI marker whose data has this id. */
	public static Marker poi(NMSMapView map, int id) {
		for (Marker marker : pois(map).getItems()) {
			if (((JSONObject) marker.getRelatedObject()).optInt("id", -1) == id)
				return marker;
		}
		return null;
	}

	/** Lets the clock run (animations, scrolling) while drawing the view, then gives its pixels. */
	public static Bitmap draw(View view) throws InterruptedException {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 15; i++) {
			view.draw(new Canvas(bitmap));
			Thread.sleep(20); // the tiles load on osmdroid's own threads
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** A finger's tap on the view at the point. */
	public static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Taps a POI marker on the map, shown alone at zoom 17 and centred. */
	public static void tapPoi(NMSMapView map, int id) throws InterruptedException {
		Marker marker = poi(map, id);
		MapUtils.setZoom(map, 17);
		MapUtils.setCenter(map, marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
		draw((View) map.getParent());
		Point point = map.getProjection().toPixels(marker.getPosition(), null);
		tap(map, point.x, point.y - 5);
	}

	/** The first view of the given class under the root, depth first. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}

/*
 * Drives the map screen of a started Main through Robolectric and checks what it draws, loads and
 * starts. Each test gets a fresh Main and its map view from start(). It then acts through MapUtils
 * calls, POI taps, synthetic touch events or the bubble's own views. It reads back pixels of a
 * software draw, marker data, overlay lists, started intents, toasts and the distance label. The
 * helpers work together: rgb samples a drawn bitmap at a point that onScreen projects from a
 * marker, and bubble looks inside the info window that a POI tap adds as the map's first child.
 */
package com.torririo.citymap;

import static com.torririo.citymap.CityMapTestSupport.draw;
import static com.torririo.citymap.CityMapTestSupport.find;
import static com.torririo.citymap.CityMapTestSupport.giveFix;
import static com.torririo.citymap.CityMapTestSupport.poi;
import static com.torririo.citymap.CityMapTestSupport.pois;
import static com.torririo.citymap.CityMapTestSupport.startMain;
import static com.torririo.citymap.CityMapTestSupport.tapPoi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordaza.engine.Kernel;
import com.lordaza.engine.LordazaButtonUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The map screen's jobs, started through Main and the engine on the example data. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
	Main main;
	NMSMapView map;

	@Before
	public void start() throws Exception {
		// Kernel.location is static and outlives a test, so it is cleared before Main starts;
		// tests that need a position set one with giveFix, and the not-on-map test depends on
		// there being none.
		Kernel.location = null;
		main = startMain();
		map = find(main.relativeLayout, NMSMapView.class);
	}

	/**
	 * Colour at the point moved dy pixels down (negative moves up), with the alpha byte masked off
	 * so it compares with a plain 0xRRGGBB value; an opaque 0xFFCDDCEB reads as 0xCDDCEB.
	 */
	static int rgb(Bitmap bitmap, Point point, int dy) {
		return bitmap.getPixel(point.x, point.y + dy) & 0xFFFFFF;
	}

	/**
	 * Pixel position of the marker in the map's current projection, so it is only right after the
	 * last zoom or centre change; in the assertions draw runs first because Java evaluates
	 * arguments left to right.
	 */
	Point onScreen(Marker marker) {
		return map.getProjection().toPixels(marker.getPosition(), null);
	}

	/**
	 * The first NMImageButton in the layout, whose text the route tests read as the distance.
	 */
	TextView label() {
		return find(main.relativeLayout, LordazaButtonUtils.NMImageButton.class);
	}

	/**
	 * Looks inside the map's first child, which a POI tap adds as its bubble; with no bubble open,
	 * getChildAt(0) returns null and the lookup throws.
	 */
	View bubble(int id) {
		return map.getChildAt(0).findViewById(id);
	}

	/**
	 * One touch event with a finger pointer for each x value, pointer ids 0, 1 and so on in that
	 * order, every pointer at y 150 with pressure 1, and down time and event time both set to the
	 * given time.
	 */
	static MotionEvent fingers(long time, int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 150;
			coords[i].pressure = 1;
		}
		return MotionEvent.obtain(time, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Two fingers moving apart from one span to another, around x 160. */
	static void pinch(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		// Pointer index 1 shifted into the action's index bits, so the POINTER_DOWN and POINTER_UP
		// events refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, 160 - from / 2));
		view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | second, 160 - from / 2, 160 + from / 2));
		// Ten moves 20 ms apart step the span linearly; for 200 to 800, step 5 gives a span of 500
		// with fingers at x -90 and 410, and step 10 reaches 800.
		for (int i = 1; i <= 10; i++) {
			float span = from + (to - from) * i / 10;
			view.dispatchTouchEvent(fingers(t + i * 20, MotionEvent.ACTION_MOVE, 160 - span / 2, 160 + span / 2));
		}
		// The second finger lifts first, so the closing ACTION_UP carries only the first pointer.
		view.dispatchTouchEvent(fingers(t + 300, MotionEvent.ACTION_POINTER_UP | second, 160 - to / 2, 160 + to / 2));
		view.dispatchTouchEvent(fingers(t + 300, MotionEvent.ACTION_UP, 160 - to / 2));
	}

	/**
	 * The corner pixel at (5, 460) lies on map tiles, so its colour changes with the zoom level. A
	 * spreading pinch on the front image hides it. Asking for zoom 13 and then running the main
	 * looper for two seconds is expected to show the image again with the map at zoom 14.
	 */
	@Test
	public void offlineMapShowsTheArchiveTilesUnderTheFrontImage() throws Exception {
		Point corner = new Point(5, 460);
		assertEquals(0xCDDCEB, rgb(draw(main.relativeLayout), corner, 0)); // the zoom 14 tiles
		MapUtils.setZoom(map, 15);
		assertEquals(0xEBE1C8, rgb(draw(main.relativeLayout), corner, 0)); // the zoom 15 tiles

		assertEquals(View.VISIBLE, main.mapimage.getVisibility());
		// A higher child index is drawn later, so the image covers the map.
		assertTrue(main.relativeLayout.indexOfChild(main.mapimage) > main.relativeLayout.indexOfChild(map));
		pinch(main.mapimage, 200, 800);
		assertEquals(View.GONE, main.mapimage.getVisibility());

		MapUtils.setZoom(map, 13);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, main.mapimage.getVisibility());
		assertEquals(14, map.getZoomLevel());
	}

	@Test
	public void poisAreLoadedAsMarkersWithTheirDataAndIcons() throws Exception {
		Marker chainBridge = poi(map, 1);
		// The expected position is written as a sum: 47.4989 - 0.0012 is 47.4977 and 19.0437 +
		// 0.0013 is 19.0450, each within 1e-6.
		assertEquals(47.4989 - 0.0012, chainBridge.getPosition().getLatitude(), 1e-6);
		assertEquals(19.0437 + 0.0013, chainBridge.getPosition().getLongitude(), 1e-6);
		assertEquals("Chain Bridge", chainBridge.getTitle());
		assertEquals("Széchenyi tér", chainBridge.getSnippet());
		JSONObject data = (JSONObject) chainBridge.getRelatedObject();
		assertEquals("en", data.getString("lang"));
		assertFalse(data.getBoolean("isFavourite"));
		assertFalse(data.getBoolean("useNavigationSoftver"));
		assertEquals("locate", ((JSONObject) pois(map).getItems().get(0).getRelatedObject()).getString("type_for_filter"));

		// zoomed out, the nearby POIs are one cluster; at 17 each shows its own icon
		MapUtils.setCenter(map, chainBridge.getPosition().getLatitude(), chainBridge.getPosition().getLongitude());
		// At this zoom the pixel under the bridge shows the cluster icon's colour, not a POI icon.
		assertEquals(0xC83C14, rgb(draw(main.relativeLayout), onScreen(chainBridge), 0));
		MapUtils.setZoom(map, 17);
		// From zoom 17 the sample is taken 12 px above the marker's point, inside its own icon.
		assertEquals(0xD22828, rgb(draw(main.relativeLayout), onScreen(chainBridge), -12)); // category_2.png
		Marker festival = poi(map, 6);
		MapUtils.setCenter(map, festival.getPosition().getLatitude(), festival.getPosition().getLongitude());
		assertEquals(0xF09600, rgb(draw(main.relativeLayout), onScreen(festival), -12)); // icon_6.png
	}

	@Test
	public void onlyTheGivenClonesPoisAreLoaded() throws Exception {
		MapUtils.loadPoiForCityMap(map, "CityMap/poi.js", "false", "3,5", "true", "hu", "8");
		// Overlay index 1 is expected to hold the newly loaded clusterer, from which the count and
		// the fourth item are read.
		CITRadiusMarkerClusterer loaded = (CITRadiusMarkerClusterer) map.getOverlays().get(1);
		assertEquals(6, loaded.getItems().size()); // all but the clone POI of clone 7
		JSONObject hall = (JSONObject) loaded.getItems().get(3).getRelatedObject();
		assertEquals("Vásárcsarnok", loaded.getItems().get(3).getTitle());
		assertTrue(hall.optBoolean("isFavourite"));
		assertTrue(hall.optBoolean("useNavigationSoftver"));
	}

	/**
	 * The bubble shows an action icon at alpha 255 when the POI offers that action and at 125 when
	 * it does not. POI 1 offers only directions and POI 2 a web page. POI 3 shows a logo in place
	 * of the title and offers a call and mail.
	 */
	@Test
	public void tappingAPoiOpensItsBubbleWithTheActionsOfItsType() throws Exception {
		tapPoi(map, 1);
		assertEquals("Chain Bridge", ((TextView) bubble(R.id.bubble_title)).getText().toString());
		assertEquals("Széchenyi tér", ((TextView) bubble(R.id.bubble_description)).getText().toString());
		assertEquals(255, ((ImageView) bubble(R.id.icon_direction)).getImageAlpha());
		assertEquals(125, ((ImageView) bubble(R.id.icon_computer)).getImageAlpha());
		assertEquals(125, ((ImageView) bubble(R.id.icon_phone)).getImageAlpha());

		tapPoi(map, 2);
		assertEquals(255, ((ImageView) bubble(R.id.icon_computer)).getImageAlpha());
		assertEquals(125, ((ImageView) bubble(R.id.icon_email)).getImageAlpha());
		bubble(R.id.icon_computer).performClick();
		assertEquals("http://www.example.org", shadowOf(main).getNextStartedActivity().getDataString());

		tapPoi(map, 3);
		assertEquals(View.VISIBLE, bubble(R.id.logo).getVisibility());
		assertEquals(View.GONE, bubble(R.id.bubble_title).getVisibility());
		bubble(R.id.icon_phone).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+3612345678", call.getDataString());
		// A package with an ACTION_SEND text/plain filter is registered before the mail tap so a
		// mail app can be found for the intent; EXTRA_EMAIL holds the address as an array.
		CityMapTestSupport.installApp(main, "org.example.mail", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
		bubble(R.id.icon_email).performClick();
		assertEquals("market@example.org", shadowOf(main).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/**
	 * The favourite icon flips isFavourite in the POI's JSON data and shows a toast, and after
	 * adding, the icon is drawn at alpha 127; a second tap reopens the bubble before the flag is
	 * flipped back.
	 */
	@Test
	public void favouriteTapGoesThroughTheEngineToThePoi() throws Exception {
		tapPoi(map, 1);
		bubble(R.id.icon_favorite).performClick();
		assertTrue(((JSONObject) poi(map, 1).getRelatedObject()).getBoolean("isFavourite"));
		assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
		assertEquals(127, ((ImageView) bubble(R.id.icon_favorite)).getImageAlpha());

		tapPoi(map, 1);
		bubble(R.id.icon_favorite).performClick();
		assertFalse(((JSONObject) poi(map, 1).getRelatedObject()).getBoolean("isFavourite"));
		assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theDataPageOpensThroughTheEngineAndTheBackKeyClosesIt() throws Exception {
		tapPoi(map, 3);
		bubble(R.id.logo).performClick();
		android.webkit.WebView page = find(main.relativeLayout, android.webkit.WebView.class);
		// The page is loaded as HTML data with the name's accented letters written as entities, so
		// á appears as &aacute;.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("V&aacute;s&aacute;rcsarnok"));
		// A null event is passed, so this holds only while the back handling does not read the
		// event.
		main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertNull(find(main.relativeLayout, android.webkit.WebView.class));
		assertEquals(1, map.getChildCount()); // the bubble stays until the next back
	}

	@Test
	public void routeTapDrawsTheRouteFromTheFixAndShowsTheDistance() throws Exception {
		giveFix(main, 47.4977, 19.0350);
		tapPoi(map, 1);
		bubble(R.id.icon_direction).performClick();
		assertTrue(map.getOverlays().get(1) instanceof CITOSRMRoadManager);
		assertEquals(2, map.getOverlays().size() - 2); // the two end markers
		// Digits with optional grouping by a space, a no-break space or a narrow no-break space,
		// then " m", since the grouping character depends on the locale data.
		assertTrue(label().getText().toString().matches("\\d[\\d\\s\u00a0\u202f]* m"));
		// A last draw checks that the map renders with the route overlays in place; the test fails
		// if it throws.
		draw(main.relativeLayout);
	}

	@Test
	public void withoutAFixTheRouteShowsTheNotOnMapAlert() throws Exception {
		tapPoi(map, 1);
		bubble(R.id.icon_direction).performClick();
		// Without a fix, no route is drawn: the alert's message is the not_on_map string and the
		// overlay list keeps its single entry.
		assertEquals(main.getString(R.string.not_on_map), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, map.getOverlays().size());
	}

	@Test
	public void theRouteDistanceIsTheGreatCircleDistanceInMetres() throws Exception {
		giveFix(main, 47.5, 19.0);
		MapUtils.DrawLine(map, null, "47.509", "19.0");
		// From 47.5,19.0 to 47.509,19.0 is 0.009° of latitude, about 1000.75 m on a sphere of 6
		// 371 km radius, shown as 1 001 with a grouping space; U+202F is folded to U+00A0 so
		// either locale form matches.
		assertEquals("1\u00a0001 m", label().getText().toString().replace('\u202f', '\u00a0'));
		MapUtils.DrawLine(map, null, "47.5", "19.0");
		// Equal ends give zero, printed without grouping.
		assertEquals("0 m", label().getText().toString());
		assertEquals(4, map.getOverlays().size()); // the earlier route is replaced
	}
}

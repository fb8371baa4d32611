/*
 * Before each test Kernel.location is cleared, since it is static and outlives a test, and Main is
 * started with startMain; use keeps the map view found in its layout and is called again when a
 * test restarts Main with its own POI list from poiJson. Tests drive MapUtils as the engine would
 * and read the outcome from the POI markers: a hidden POI is moved to latitude 0, which shown
 * turns into a digit string.
 */
package com.torririo.citymap;

import static com.torririo.citymap.CityMapTestSupport.draw;
import static com.torririo.citymap.CityMapTestSupport.find;
import static com.torririo.citymap.CityMapTestSupport.giveFix;
import static com.torririo.citymap.CityMapTestSupport.poi;
import static com.torririo.citymap.CityMapTestSupport.startMain;
import static com.torririo.citymap.CityMapTestSupport.startMainWithPois;
import static com.torririo.citymap.CityMapTestSupport.tapPoi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lordaza.engine.Kernel;
import com.lordaza.engine.LordazaButtonUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Filters, settings, map controls and the clone sign-in, through Main and the engine. */
@RunWith(RobolectricTestRunner.class)
public class MapControlsTest {
	Main main;
	NMSMapView map;

	@Before
	public void start() throws Exception {
		Kernel.location = null;
		use(startMain());
	}

	void use(Main started) {
		main = started;
		map = find(main.relativeLayout, NMSMapView.class);
	}

	/** Which of the POIs with these ids are shown (not moved to 0,0), as a string of 0 and 1. */
	String shown(int... ids) {
		StringBuilder result = new StringBuilder();
		for (int id : ids)
			result.append(poi(map, id).getPosition().getLatitude() == 0 ? '0' : '1');
		// Each call also asserts that the clusterer's first item is still the locate marker.
		assertEquals("locate", ((JSONObject) CityMapTestSupport.pois(map).getItems().get(0).getRelatedObject()).optString("type_for_filter"));
		return result.toString();
	}

	static String poiJson(int id, String extra) {
		// Every test POI has the same position, names, address and category 1; only the id and the
		// extra fields differ, so a filter can tell them apart only by those fields.
		return "{\"id\":" + id + ",\"name_hu\":\"P\",\"name_en\":\"P\",\"address\":\"\",\"coordinate_x\":47.5,\"coordinate_y\":19.04,\"category_link\":[1]" + extra + "}";
	}

	void installMapsApp() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("google.navigation");
		CityMapTestSupport.installApp(main, "com.google.android.apps.maps", filter);
	}

	static String sha(String text) throws Exception {
		// SHA-1 digest as 40 hex digits with leading zeros kept; the clone sign-in below expects
		// sha(sha(password) + user) in this form.
		return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))));
	}

	@Test
	public void filtersShowOnlyTheMatchingPois() throws Exception {
		// Filters replace one another: category ids 3,9 show POIs 2, 3, 4 and 6, although the
		// group filter had shown only 1 and 2.
		MapUtils.FilterByGroupId(map, "1");
		assertEquals("110000", shown(1, 2, 3, 4, 5, 6));
		MapUtils.FilterByCategoryIds(map, "3,9");
		assertEquals("011101", shown(1, 2, 3, 4, 5, 6));
		// ShowFavourite leaves only that POI, zooms to 17 and opens its bubble as the map's one
		// child; the marker count stays 7, the six POIs and the locate marker.
		MapUtils.ShowFavourite(map, "3");
		assertEquals("001000", shown(1, 2, 3, 4, 5, 6));
		assertEquals(17, map.getZoomLevel());
		assertEquals(1, map.getChildCount()); // its bubble
		assertEquals(7, CityMapTestSupport.pois(map).getItems().size());
	}

	@Test
	public void openNowComparesTheOpenHoursOfTodayWithTheTime() throws Exception {
		Calendar now = Calendar.getInstance();
		String today = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(now.getTime()).toLowerCase();
		// past is a span today that does not hold the current time: 0:00 - 1:00 from two o'clock
		// on, otherwise 22:00 - 23:00.
		String past = now.get(Calendar.HOUR_OF_DAY) >= 2 ? "0:00 - 1:00" : "22:00 - 23:00";
		use(startMainWithPois(
				poiJson(1, ",\"openhours\":\"{\\\"" + today + "\\\":\\\"0:00 - 23:59\\\"}\""),
				poiJson(2, ",\"openhours\":\"{\\\"" + today + "\\\":\\\"" + past + "\\\"}\""),
				poiJson(3, ",\"openhours\":\"{\\\"" + today + "\\\":\\\"0 - 24\\\"}\""),
				poiJson(4, ",\"openhours\":\"{\\\"someday\\\":\\\"0:00 - 23:59\\\"}\""),
				poiJson(5, ",\"openhours\":\"\"")));
		MapUtils.FilterByOpenNow(map, "true");
		// Only POI 1, open all day, and POI 3, whose hours 0 - 24 are accepted, count as open;
		// hours for another day, empty hours and a span not holding now hide the POI, and turning
		// the filter off shows all five again.
		assertEquals("10100", shown(1, 2, 3, 4, 5));
		MapUtils.FilterByOpenNow(map, "false");
		assertEquals("11111", shown(1, 2, 3, 4, 5));
	}

	@Test
	public void happeningNowComparesTheEventDatesWithNow() throws Exception {
		use(startMainWithPois(
				poiJson(1, ",\"event\":{\"start_date\":\"2020-01-01 10:00:00.000\",\"end_date\":\"2099-12-31 22:00:00.000\"}"),
				poiJson(2, ",\"event\":{\"start_date\":\"2020-01-01 10:00:00.000\",\"end_date\":\"2020-12-31 22:00:00.000\"}"),
				poiJson(3, ",\"event\":null")));
		// Only the event whose end date is still to come is shown; an ended event and a null event
		// both hide the POI.
		MapUtils.FilterByHappeningNow(map, "true");
		assertEquals("100", shown(1, 2, 3));
	}

	@Test
	public void settingsRefreshChangesTitlesAndTheNavigationChoice() throws Exception {
		// The language choice switches marker titles to that language's names and stores the
		// language in each POI's data.
		MapUtils.refreshStoredLangAndNavigationSettings(map, "hu", "true");
		assertEquals("Lánchíd", poi(map, 1).getTitle());
		assertEquals("hu", ((JSONObject) poi(map, 1).getRelatedObject()).getString("lang"));

		tapPoi(map, 1);
		// The bubble's direction icon hands navigation to an external maps app that takes
		// google.navigation links, passing the POI's coordinates, and adds no route overlay.
		map.getChildAt(0).findViewById(R.id.icon_direction).performClick();
		assertNull(shadowOf(main).getNextStartedActivity()); // no maps app: nothing starts
		installMapsApp();
		map.getChildAt(0).findViewById(R.id.icon_direction).performClick();
		assertEquals("google.navigation:q=47.4977,19.045", shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals(1, map.getOverlays().size()); // no route of our own
	}

	@Test
	public void externalNavigationStartsTheMapsAppWhenThereIsOne() {
		// Without an app that takes google.navigation links nothing starts; once one is installed,
		// the intent is aimed at that package.
		MapUtils.startNavigationSoftwer("47.5", "19.05");
		assertNull(shadowOf(main).getNextStartedActivity());
		installMapsApp();
		MapUtils.startNavigationSoftwer("47.5", "19.05");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("google.navigation:q=47.5,19.05", intent.getDataString());
		assertEquals("com.google.android.apps.maps", intent.getPackage());
	}

	@Test
	public void mapControlsMoveZoomAndShapeTheMap() throws Exception {
		MapUtils.setZoom(map, 16);
		assertEquals(16, map.getZoomLevel());
		MapUtils.setBackgroundColor(map, 10, 20, 30);
		// Colour 10, 20, 30 is 0x0A141E; more than half of the 320 pixels in row 300 having it
		// shows the background through the missing tiles.
		MapUtils.setCenter(map, 47.55, 19.11); // no tiles there: the background shows
		android.graphics.Bitmap screen = draw(main.relativeLayout);
		int background = 0;
		for (int x = 0; x < 320; x++)
			background += (screen.getPixel(x, 300) & 0xFFFFFF) == 0x0A141E ? 1 : 0;
		assertTrue(background > 160);
		MapUtils.setCenter(map, 47.49, 19.05);
		draw(main.relativeLayout);
		assertEquals(47.49, map.getMapCenter().getLatitude(), 0.0005);
		// After setBaseLimit the map keeps its centre inside the given box, so asking for 47.6
		// leaves the latitude below 47.5.
		MapUtils.setBaseLimit(map, 47.50, 19.06, 47.48, 19.03);
		MapUtils.setCenter(map, 47.6, 19.2);
		draw(main.relativeLayout);
		assertTrue(map.getMapCenter().getLatitude() < 47.5);
		// DrawLine zooms to 17 and centres on the given point.
		MapUtils.DrawLine(map, "47.495", "19.04");
		draw(main.relativeLayout);
		assertEquals(17, map.getZoomLevel());
		assertEquals(19.04, map.getMapCenter().getLongitude(), 0.0005);

		tapPoi(map, 1);
		// closeAllInfoBox removes the bubble that tapPoi opened, leaving the map with no child
		// views.
		MapUtils.closeAllInfoBox(map);
		assertEquals(0, map.getChildCount());

		// The top margin is applied to both the map and main.mapimage, so the two move together.
		MapUtils.setViewPositionY(map, 100);
		assertEquals(100, ((RelativeLayout.LayoutParams) map.getLayoutParams()).topMargin);
		assertEquals(100, ((RelativeLayout.LayoutParams) main.mapimage.getLayoutParams()).topMargin);
		MapUtils.setBrowserHeight(map, 200);
		assertEquals(200, map.getLayoutParams().height);
	}

	@Test
	public void locateMeButtonPutsTheMyLocationMarkerOnTheFixOrTheCityCentre() {
		// The locate button is found as the second-last child of the layout, which depends on the
		// order the views are added in.
		View locate = main.relativeLayout.getChildAt(main.relativeLayout.getChildCount() - 2);
		assertTrue(locate instanceof LordazaButtonUtils.NMImageButton);
		locate.performClick();
		Marker me = CityMapTestSupport.pois(map).getItems().get(0);
		// Without a fix the locate marker goes to latitude 47.496111 and the map zooms to 17;
		// after giveFix the next click uses the fix instead.
		assertEquals(47.496111, me.getPosition().getLatitude(), 1e-6);
		assertEquals(17, map.getZoomLevel());
		giveFix(main, 47.51, 19.02);
		locate.performClick();
		assertEquals(47.51, CityMapTestSupport.pois(map).getItems().get(0).getPosition().getLatitude(), 1e-6);
	}

	@Test
	public void cloneSignInChecksTheShaAndThenShowsTheClonePoi() throws Exception {
		// getImageForMap with "true" and the expected hash returns main.mapimage and opens a
		// sign-in dialog; a wrong password leaves the dialog open with its error text shown.
		String expected = sha(sha("secret") + "anna");
		assertSame(main.mapimage, MapUtils.getImageForMap("true", expected, map, "4"));
		signIn("anna", "wrong");
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(again.isShowing());
		assertEquals(View.VISIBLE, again.findViewById(R.id.dialog_error_text).getVisibility());
		signIn("anna", "secret");
		// A correct sign-in is kept in the default shared preferences, so it outlasts the dialog.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("clone_is_authenticated", false));

		// After sign-in, category 9 shows only POI 4, the id given to getImageForMap, with its
		// bubble open, and the front image is hidden.
		MapUtils.FilterByCategoryIds(map, "9");
		assertEquals("000100", shown(1, 2, 3, 4, 5, 6));
		assertEquals(17, map.getZoomLevel());
		assertEquals(1, map.getChildCount());
		assertEquals(View.GONE, main.mapimage.getVisibility());

		// The latest dialog is still the earlier sign-in one, now closed.
		MapUtils.getImageForMap("true", expected, map, "4"); // signed in: no dialog again
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	void signIn(String user, String password) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.username)).setText(user);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		// Running the main looper lets the click's check and any posted work finish before the
		// test reads the dialog again.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}

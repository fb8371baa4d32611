/*
 * Starts Main through the support helpers and checks start-up: the map with seven POIs, the front
 * image and progress dialog hidden, and the CityMap folder on external storage. Other tests feed
 * GPS fixes across a pause, stop and restart, and start with a plain file where the folder should
 * be. One test starts twice to see that a stale file is removed only the first time.
 */
package com.torririo.citymap;

import static com.torririo.citymap.CityMapTestSupport.find;
import static com.torririo.citymap.CityMapTestSupport.startMain;
import static com.torririo.citymap.CityMapTestSupport.tapPoi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.lordaza.engine.Kernel;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void mainStartsTheEngineWhichShowsTheMapWithItsPois() throws Exception {
		Main main = startMain();
		NMSMapView map = find(main.relativeLayout, NMSMapView.class);
		assertNotNull(map);
		assertEquals(7, CityMapTestSupport.pois(map).getItems().size());
		assertEquals(View.GONE, main.image.getVisibility());
		assertFalse(main.barProgressDialog.isShowing());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "CityMap").isDirectory());

		tapPoi(map, 1);
		assertEquals(1, map.getChildCount());
		// The back key closes the open bubble, leaving the map with no child views.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, map.getChildCount());
	}

	@Test
	public void gpsFixesReachTheKernel() throws Exception {
		ActivityController<Main> started = CityMapTestSupport.launchMain();
		Main main = started.get();
		CityMapTestSupport.giveFix(main, 47.5, 19.05);
		assertEquals(47.5, Kernel.location.getLatitude(), 0);

		MapUtils.startQRCodeReader();
		// Fixes given after the restart still reach Kernel.location, so updates continue once Main
		// is shown again.
		started.pause().stop().restart(); // the scanner covers Main, then Main comes back
		CityMapTestSupport.giveFix(main, 47.6, 19.05);
		assertEquals(47.6, Kernel.location.getLatitude(), 0);
	}

	@Test
	public void aDataPathThatIsNoFolderDoesNotStopTheStart() throws Exception {
		File notAFolder = new File(Environment.getExternalStorageDirectory(), "CityMap");
		notAFolder.getParentFile().mkdirs();
		notAFolder.createNewFile();
		Main main = CityMapTestSupport.launchMain().get();
		// With a file in place of the folder, Main still comes up but its progress dialog stays
		// showing, unlike a normal start.
		assertTrue(main.barProgressDialog.isShowing());
	}

	@Test
	public void theDataFolderIsEmptiedOnlyOnTheFirstRun() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "CityMap");
		folder.mkdirs();
		File stale = new File(folder, "stale.txt");
		stale.createNewFile();
		startMain();
		assertFalse(stale.exists());
		stale.createNewFile();
		// The second start within the same test leaves the recreated file in place.
		startMain();
		assertTrue(stale.exists());
	}
}

package com.torririo.citymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void mainStartsTheEngineWhichShowsTheMapWithItsPois() throws Exception {
		Main main = CityMapTestSupport.startMain();
		NMSMapView map = CityMapTestSupport.find(main.relativeLayout, NMSMapView.class);
		assertNotNull(map);
		CITRadiusMarkerClusterer pois = (CITRadiusMarkerClusterer) map.getOverlays().get(0);
		assertEquals(7, pois.getItems().size());
		assertEquals(View.GONE, main.image.getVisibility());
		assertFalse(main.barProgressDialog.isShowing());
	}
}

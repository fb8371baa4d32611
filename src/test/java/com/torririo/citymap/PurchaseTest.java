/*
 * Checks the purchase path from the free-version popup to PurchaseActivity, and the billing answer
 * that decides each purchase. The billing service answers from one static code, 3 (billing
 * unavailable) by default. setResponseForTest changes that code, and the @After method restores it
 * for later tests in the same process. A failed answer leaves the screen open, shows the code in a
 * toast and stores nothing. An answer of 0 finishes the screen and sets isApplicationAlreadyBought
 * in the default preferences.
 */
package com.torririo.citymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	@After
	public void storeAnswersUnpaidAgain() {
		InAppBillingService.setResponseForTest(InAppBillingService.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
	}

	@Test
	public void theFreeVersionPopupOpensThePurchaseScreenWhichBuysOnlyWhenTheStoreSaysSo() throws Exception {
		Main main = CityMapTestSupport.startMain();
		MapUtils.showFreeVersionpopup(1); // the engine's popup
		assertFalse(main.stopTheApp);
		Intent request = shadowOf(main).getNextStartedActivity();
		// The started intent is resolved through the package manager to check which activity it
		// reaches, and the same intent then builds that screen.
		assertEquals(PurchaseActivity.class.getName(), request.resolveActivity(main.getPackageManager()).getClassName());
		PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, request).setup().get();

		screen.findViewById(R.id.purchase_buy_button).performClick();
		assertFalse(screen.isFinishing());
		assertEquals("Purchase failed (response: 3)", ShadowToast.getTextOfLatestToast());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("isApplicationAlreadyBought"));

		InAppBillingService.setResponseForTest(0);
		screen.findViewById(R.id.purchase_buy_button).performClick();
		assertTrue(screen.isFinishing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("isApplicationAlreadyBought", false));
	}
}

package com.torririo.citymap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.InAppBillingService;
import com.torririo.citymap.billing.IabResult;

/**
 * Purchase screen: the buy button asks the store for the full version; a bought app is stored
 * through MapUtils and the screen closes, a failure is shown to the user.
 */
public class PurchaseActivity extends Activity {
	static final String SKU_FULL_VERSION = "full_version";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase);
		setTitle(R.string.purchase_title);
		findViewById(R.id.purchase_buy_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buyFullVersion();
			}
		});
	}

	void buyFullVersion() {
		// The bundle's response code alone decides the outcome; 0 counts as success, as in
		// IabResult.
		Bundle answer = InAppBillingService.getBuyIntent(3, getPackageName(), SKU_FULL_VERSION, "inapp", "");
		int response = answer.getInt(InAppBillingService.RESPONSE_CODE);
		// Any nonzero code becomes a failure message that carries the code, e.g. "Purchase failed
		// (response: 7)".
		IabResult result = new IabResult(response, response == 0 ? "Purchase successful" : "Purchase failed (response: " + response + ")");
		if (result.isSuccess()) {
			// The bought state is stored before the screen closes; on failure the screen stays
			// open for another try.
			MapUtils.setApplicationAlreadyBought(true);
			finish();
		} else {
			Toast.makeText(this, result.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}

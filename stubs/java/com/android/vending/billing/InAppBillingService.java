/*
 * Stand-in for Google Play's in-app billing service (no store is reachable here): every purchase is
 * answered BILLING_UNAVAILABLE (3). Only a test's own call to setResponseForTest makes it answer
 * otherwise.
 */
package com.android.vending.billing;

import android.os.Bundle;

public final class InAppBillingService {

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static int sResponse = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;

	private InAppBillingService() {
	}

	/** For tests only: the answer that the following purchases get. */
	public static void setResponseForTest(int response) {
		sResponse = response;
	}

	public static Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt(RESPONSE_CODE, sResponse);
		return answer;
	}
}

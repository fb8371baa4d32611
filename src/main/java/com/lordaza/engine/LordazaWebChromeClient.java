package com.lordaza.engine;

import android.app.Activity;
import android.webkit.WebChromeClient;

/**
 * Chrome client of the engine's web views, made for the activity that shows them.
 */
public class LordazaWebChromeClient extends WebChromeClient {
	Activity activity;

	/**
	 * Keeps the activity in which the web views are shown.
	 */
	public LordazaWebChromeClient(Activity activity) {
		this.activity = activity;
	}
}

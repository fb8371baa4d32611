package com.torririo.citymap.qrcode;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Uses for catching exceptions
 *
 */
public class LogException {

	/**
	 * Let toString() a exception
	 * Show log
	 * @param caughtException Exception occurred in class
	 */
	public static void exception(Exception caughtException) {
		// Captures the full stack trace as text so it lands in a single debug log entry.
		StringWriter errors = new StringWriter();
		caughtException.printStackTrace(new PrintWriter(errors));
		Log.d("COUGHT_EXCEPTION", errors.toString());
	}
}

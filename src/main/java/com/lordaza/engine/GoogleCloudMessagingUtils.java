/*
 * Registers the device for push messages and reports the resulting registration id to a server,
 * all inside one background task. The task calls the blocking register call, builds a plain-http
 * GET URL from the host, id and app id, and sends it.
 */
package com.lordaza.engine;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.net.HttpURLConnection;
import java.net.URL;

public class GoogleCloudMessagingUtils
{
	public static void regDeviceIdForNotification(final String PROJECT_ID, final String REG_URI, final String APP_ID)
	{
		new AsyncTask()
		{
			String deviceId = "";
			
			@Override
			protected String doInBackground(Object... params)
			{
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(Kernel.context);
				try
				{
					// This call blocks on the network, so it must run off the main thread, as it
					// does here in doInBackground.
					deviceId = gcm.register(PROJECT_ID);
					
					String url = "http://" + REG_URI;
					
					url += "/Api/citymap/Packages?id=" + deviceId;
					url += "&os=ANDROID";
					url += "&appid=" + APP_ID;
					
					HttpURLConnection httpURLConnection = (HttpURLConnection)new URL(url).openConnection();
					httpURLConnection.setRequestMethod("GET");
					httpURLConnection.connect();
					// Reading the input stream forces the request to complete. HttpURLConnection
					// throws here for error status codes, and that exception is logged.
					httpURLConnection.getInputStream();
				} catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace();}
				// If registration throws, the empty initial value is returned.
				return deviceId;
			}
			
			protected void onPostExecute(String msg)
			{
			}
		}.execute(null, null, null);
	}

}

/*
 * Handles each incoming push-message intent on a worker thread. It copies every intent extra into
 * a JSON object and overwrites CityMap/notification.json on external storage with it. It then
 * posts a status-bar notification showing the URL-decoded "message" extra, and finally passes the
 * intent to GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.lordaza.engine;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.torririo.citymap.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;

import org.json.JSONObject;

public class GcmMessageHandler extends IntentService
{
	public GcmMessageHandler()
	{
		super("GcmMessageHandler");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		JSONObject jObj = new JSONObject();
		// Each extra is copied on its own, so a value that JSONObject rejects is logged and
		// skipped while the remaining keys are still copied.
		for (String key : extras.keySet())
		{
			try {jObj.put(key, extras.get(key));}
			catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace();}
		}
		
		Log.i("GCM", "Received : (" + messageType + ")  " + extras.toString());
		
		// The file is truncated and rewritten on every message, so it only ever holds the latest
		// payload. If the CityMap directory is absent, opening the stream throws; the error is
		// logged and the notification is still shown.
		String fileName = Environment.getExternalStorageDirectory().getPath() + "/CityMap/notification.json";
		try
		{
			File file = new File(fileName);
			FileOutputStream outputStream = new FileOutputStream(file);
			outputStream.write(jObj.toString().getBytes());
			outputStream.close();
		} catch (Exception e) {Log.e("LORDAZA-JEXCEPTION", e.toString()); e.printStackTrace();}
		
		// String.valueOf turns a missing "message" extra into the text "null". Decoding turns "+"
		// into a space and "%20" into a space.
		showNotificationWithUri("Citymap", URLDecoder.decode(String.valueOf(extras.get("message"))), "Citymap - update", "com.torririo.citymap");
		
		// This runs last so the wakeful hand-off covers the file write and the notification.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	public void showNotificationWithUri(String title, String message, String tickerText, String packageName)
	{
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());
		
		Context context = getApplicationContext();
		PackageManager pm = getPackageManager();
		// The tap target is the launch intent of the given package, with request code 0 and no
		// flags.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,  pm.getLaunchIntentForPackage(packageName), 0);
		
		// FLAG_INSISTENT repeats the sound until the user responds. FLAG_AUTO_CANCEL removes the
		// notification once it is tapped.
		notification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, title, message, contentIntent);
		// Because the id is fixed at 1, each new message replaces the previous notification
		// instead of adding another.
		notificationManager.notify(1, notification);
	}
}
